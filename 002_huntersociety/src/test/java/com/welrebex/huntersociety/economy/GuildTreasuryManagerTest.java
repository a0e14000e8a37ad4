package com.welrebex.huntersociety.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.guild.GuildMultiplayerManager;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The guild treasury, called as the hub's DEPOSIT_GUILD_TREASURY and WITHDRAW_GUILD_TREASURY branches call it. */
class GuildTreasuryManagerTest {
    @TempDir
    Path runDir;

    @Test
    void goldMovesBetweenThePlayerAndThePlayerGuildTreasury() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterSocietySavedData society = game.society();
            ServerPlayer dev = game.player;
            GuildData guild = game.foundGuild(dev, "Shadow Army", 50_000);
            ServerPlayer mira = GameHarness.join(game.server, "Mira");
            game.hunter(mira, 3, 20, 5_000);
            assertEquals("Guild membership required.", GuildTreasuryManager.deposit(mira, guild, 1_000, society));

            assertEquals("Deposited 30000 Gold into Guild Treasury.", GuildTreasuryManager.deposit(dev, guild, 30_000, society));
            assertEquals(20_000L, PlayerGuildFunds.balance(dev));
            assertEquals(30_000L, GuildTreasuryManager.balance(guild, society));
            assertEquals("Not enough personal SLR Gold.", GuildTreasuryManager.deposit(dev, guild, 25_000, society));
            assertEquals("Guild Treasury does not have enough Gold.", GuildTreasuryManager.withdraw(dev, guild, 40_000, society));
            assertEquals("Withdrew 10000 Gold from Guild Treasury.", GuildTreasuryManager.withdraw(dev, guild, 10_000, society));
            assertEquals(30_000L, PlayerGuildFunds.balance(dev));
            assertEquals(20_000L, GuildTreasuryManager.balance(guild, society));

            GuildMultiplayerManager.invitePlayer(dev, "Mira");
            GuildMultiplayerManager.acceptInvite(mira);
            assertEquals("Deposited 1000 Gold into Guild Treasury.", GuildTreasuryManager.deposit(mira, guild, 1_000, society));
            assertEquals("Only the Guild Master can withdraw Guild Treasury funds.", GuildTreasuryManager.withdraw(mira, guild, 500, society));
            assertEquals(21_000L, society.getGuildEconomyAccount(guild.id).treasury);
            assertEquals(31_000L, society.getGuildEconomyAccount(guild.id).totalDeposits);

            GuildData npc = game.guilds().allGuilds().stream().filter(g -> society.hasProfile(g.id)).findFirst().orElseThrow();
            assertEquals("Player guild treasury unavailable.", GuildTreasuryManager.deposit(dev, npc, 1_000, society));
        }
    }
}

package com.welrebex.huntersociety.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.economy.EconomyBalance;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.solocraft.guild.GuildData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crystal storage, called as the hub's DEPOSIT/SELL/WITHDRAW_GUILD_CRYSTALS branches call it. */
class GuildStorageManagerTest {
    @TempDir
    Path runDir;

    @Test
    void crystalsAreStoredSoldIntoTheTreasuryAndWithdrawn() {
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerPlayer dev = game.player;
            GuildData guild = game.foundGuild(dev, "Shadow Army", 0);
            dev.getInventory().add(new ItemStack(GuildStorageManager.crystalForRank(3), 12));
            dev.getInventory().add(new ItemStack(GuildStorageManager.crystalForRank(6), 3));

            assertEquals("Deposited 15 Mana Crystals into Guild Storage.", GuildStorageManager.depositPlayerCrystals(dev, guild, game.guilds()));
            assertEquals(0, GuildStorageManager.countPlayerCrystals(dev, 3));
            assertEquals(12, GuildStorageManager.countCrystals(guild, 3));
            assertEquals(3, GuildStorageManager.countCrystals(guild, 6));

            long proceeds = 5 * EconomyBalance.crystalValue(3);
            assertEquals("Sold 5 C-Rank Mana Crystals for " + proceeds + " Gold. Funds were added to Guild Treasury.",
                    GuildStorageManager.sellCrystalsToTreasury(dev, guild, 3, 5, game.guilds(), game.society()));
            assertEquals(proceeds, GuildTreasuryManager.balance(guild, game.society()));
            assertEquals(proceeds, game.society().getGuildEconomyAccount(guild.id).totalCrystalSales);

            assertEquals("Withdrew 7 C-Rank Mana Crystals.", GuildStorageManager.withdrawCrystals(dev, guild, 3, 64, game.guilds()));
            assertEquals(7, GuildStorageManager.countPlayerCrystals(dev, 3));
            assertEquals(0, GuildStorageManager.countCrystals(guild, 3));
            assertEquals("No matching Mana Crystals could be withdrawn. Your inventory may be full.",
                    GuildStorageManager.withdrawCrystals(dev, guild, 5, 1, game.guilds()));
            assertEquals("No matching Mana Crystals are stored.",
                    GuildStorageManager.sellCrystalsToTreasury(dev, guild, 2, 1, game.guilds(), game.society()));

            ServerPlayer mira = GameHarness.join(game.server, "Mira");
            assertEquals("Guild Master access required.", GuildStorageManager.depositPlayerCrystals(mira, guild, game.guilds()));
        }
    }
}

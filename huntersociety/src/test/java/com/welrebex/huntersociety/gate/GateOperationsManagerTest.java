package com.welrebex.huntersociety.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.GateMiningOperation;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.guild.GuildStorageManager;
import com.welrebex.huntersociety.hunter.HunterProfileBootstrap;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.solocraft.entity.PortalEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;
import net.solocraft.init.SololevelingModEntities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gate mining as the server's ticks run it (the gates tab's actions are driven through the hub in HubWorldActionsTest). */
class GateOperationsManagerTest {
    @TempDir
    Path runDir;

    @Test
    void aMiningCrewMinesOnTheServerTicks() {
        try (GameHarness game = GameHarness.start(runDir)) {
            GuildData guild = game.foundGuild(game.player, "Iron Lions", 0);
            GuildSavedData slr = game.guilds();
            HunterSocietySavedData society = game.society();
            GuildTeam team = new GuildTeam(UUID.randomUUID(), "Alpha");
            guild.teams.add(team);
            // Three C-Rank members; only the first is a Tanker.
            for (int i = 0; i < 3; i++) {
                GuildHunter hunter = new GuildHunter(UUID.randomUUID(), "Hunter " + i, "C", i == 0 ? "Tanker" : "Fighter");
                guild.hunters.add(hunter);
                team.memberIds.add(hunter.id);
            }
            // The members need Society profiles before the crew can be assigned.
            HunterProfileBootstrap.ensureGuildProfiles(game.server.overworld(), guild, society);
            GuildHunter first = guild.getHunter(team.memberIds.get(0));
            String teamKey = team.id.toString();

            // Mining rights on a C-Rank Gate are paid from the treasury; each 6000-tick cycle mines
            // crystals, and what a full Guild Storage cannot take waits on the Gate for collection.
            PortalEntity mine = SololevelingModEntities.PORTAL_1.get().spawn(game.server.overworld(),
                    game.player.blockPosition().offset(-6, 0, 0), MobSpawnType.MOB_SUMMONED);
            String mineKey = mine.getUUID().toString();
            society.getOrCreateGuildEconomyAccount(guild.id).treasury = 10_000;
            // Every slot holds a full stack of 64 crystals, so Guild Storage cannot take any more.
            for (int slot = 0; slot < guild.storageItems.size(); slot++) {
                guild.storageItems.set(slot, new ItemStack(GuildStorageManager.crystalForRank(1), 64));
            }
            GateOperationsManager.claim(game.player, guild, mineKey, slr);
            // Starting the crew marks its members as mining.
            GateOperationsManager.toggleMining(game.player, guild, mineKey, teamKey);
            assertEquals("mining", first.status);
            // Game time starts at 0, which the timer reads as unset: it starts on the first runtime pass at 100.
            game.tick(6100);
            // The full storage refuses the collection, so the crystals stay on the Gate.
            assertEquals("Guild storage is full.", GateOperationsManager.collectCrystals(game.player, guild, mineKey, slr));
            GateMiningOperation operation = society.getGateMiningOperation(mine.getUUID());
            assertEquals(2, operation.stored);
            assertEquals(70, operation.reserve);
            // The treasury is charged 860 and 60, leaving 9080.
            assertEquals(10_000 - 860 - 60, society.getOrCreateGuildEconomyAccount(guild.id).treasury);
        }
    }
}

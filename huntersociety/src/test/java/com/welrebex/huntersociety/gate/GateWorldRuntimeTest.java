package com.welrebex.huntersociety.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.solocraft.entity.PortalEntity;
import net.solocraft.guild.GuildData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateWorldRuntimeTest {
    @TempDir
    Path runDir;

    @Test
    void anNpcGuildRaidsALoadedGateButSkipsGatesASigilReserved() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // The NPC Guilds must exist before any of them can raid.
            game.bootstrap();
            // Ten E-Rank Gates 40 blocks apart; a sigil opened all but three.
            for (int i = 0; i < 10; i++) gate(game, i, i >= 3);
            game.player.moveTo(5000, 64, 0, 0, 0);

            // The three free Gates are the players' reserve, so no NPC raid starts.
            game.tick(401);
            assertTrue(game.entities(PortalEntity.class).stream().noneMatch(GateWorldRuntime::isLiveNpcRaid));

            // Ten more free Gates leave some for the NPC Guilds; each pass (every 400 ticks) may start one raid.
            for (int i = 10; i < 20; i++) gate(game, i, false);
            // Up to five passes (2000 ticks), since a pass may start no raid.
            for (int i = 0; i < 5 && game.entities(PortalEntity.class).stream().noneMatch(GateWorldRuntime::isLiveNpcRaid); i++) game.tick(400);
            List<PortalEntity> raided = game.entities(PortalEntity.class).stream().filter(GateWorldRuntime::isLiveNpcRaid).toList();
            // Exactly one raid, however many passes ran.
            assertEquals(1, raided.size());
            PortalEntity gate = raided.get(0);
            assertFalse(PlayerCreatedGateProtection.isProtectedFromNpcRaid(gate));
            assertEquals("NPC_GUILD", GateEntryManager.occupiedPartyType(gate));
            GuildData guild = game.guilds().getGuild(GateEntryManager.occupiedGuildId(gate));
            assertEquals("live_gate_raiding", game.society().getProfile(guild.id).lastOutcome);
            List<SocietyHunterProfile> team = GateEntryManager.occupiedHunterIds(gate).stream().map(game.society()::getHunterProfile).toList();
            assertTrue(team.size() >= 3);
            assertTrue(team.stream().allMatch(h -> "hs_gate_raid".equals(guild.getHunter(h.hunterId).status)));
            long raids = team.stream().mapToLong(h -> h.raids).sum();

            // By its due tick (at most 2832 ticks for an E-Rank Gate) the raid is settled for each Hunter.
            game.tick(3200);
            assertEquals(raids + team.size(), team.stream().mapToLong(h -> h.raids).sum());
        }
    }

    /** Spawns an E-Rank Gate with the admin command at x = 40 * index, after a sigil use when reserved. */
    private static void gate(GameHarness game, int index, boolean reserved) {
        // 40 blocks apart is beyond the 32-block sigil radius, so a reservation catches only the
        // Gate spawned where the player stands.
        game.player.moveTo(index * 40, 64, 0, 0, 0);
        if (reserved) PlayerCreatedGateProtectionTest.use(game.player, new ItemStack(PlayerCreatedGateProtectionTest.SIGIL));
        game.command("/hs admin gate spawn E");
    }
}

/*
 * Exercises the natural gate spawning through GateSpawnerUtil in a started game. The first test
 * samples sites for twenty seeds before and after one natural gate opens. It checks the ring of
 * distances around the player, the spacing from the open gate and that each site sits on the
 * surface. The second test checks the weights for each gate kind and draws a hundred natural gates
 * while an S-rank gate is open. It expects no S-rank gate among them and exactly one chat alert
 * per A-rank gate.
 */
package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.entity.PortalEntity;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.util.GateSpawnerUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateSpawningMixinsTest {
    @TempDir
    Path runDir;

    /** SLR's natural spawn asks findDryGateSite for a site near a player, then opens the gate there. */
    @Test
    void naturalGateSitesRingThePlayerAndKeepApartFromOpenGates() {
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerLevel level = game.server.overworld();
            // Before the world's first natural gate the ring is 64 to 180 blocks wide.
            for (int seed = 0; seed < 20; seed++) {
                double distance = horizontalDistance(game.player, GateSpawnerUtil.findDryGateSite(level, game.player, RandomSource.create(seed)));
                // The bounds are one block wider than the stated ring, so small offsets between
                // the block centre and the player's position still pass.
                assertTrue(distance >= 63.0D && distance <= 181.0D, "first ring: " + distance);
            }
            BlockPos first = GateSpawnerUtil.findDryGateSite(level, game.player, RandomSource.create(99));
            // The same seed, 99, picks the site and then spawns the gate there. This is the
            // world's first natural gate, which widens the ring for later sites.
            GateSpawnerUtil.spawnEligibleNaturalGate(level, game.player, first, RandomSource.create(99));
            // get(0) relies on this being the only portal in the world at this point.
            PortalEntity gate = game.entities(PortalEntity.class).get(0);
            // Afterwards it is 120 to 420 blocks, and a site stays 96 blocks clear of any open gate.
            for (int seed = 0; seed < 20; seed++) {
                BlockPos site = GateSpawnerUtil.findDryGateSite(level, game.player, RandomSource.create(seed));
                double distance = horizontalDistance(game.player, site);
                assertTrue(distance >= 119.0D && distance <= 421.0D, "later ring: " + distance);
                assertTrue(horizontalDistance(gate, site) >= 96.0D, "spacing: " + horizontalDistance(gate, site));
                // Each site's Y must equal the MOTION_BLOCKING_NO_LEAVES heightmap at its column,
                // so the gate stands on the top surface.
                assertEquals(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, site.getX(), site.getZ()), site.getY());
            }
        }
    }

    @Test
    void naturalGateRanksFollowTheSocietyRarity() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // The weights SLR draws a natural gate's kind by: procedural gates E..S, then the themed portals.
            List<Integer> procedural = new ArrayList<>();
            for (ProceduralDungeonRank rank : ProceduralDungeonRank.values()) {
                procedural.add(new GateSpawnerUtil.NaturalGateChoice(rank, true, false, SololevelingModEntities.PORTAL).weight());
            }
            // The weights follow ProceduralDungeonRank.values() order, E to S. For example, an E
            // gate is drawn 35 times as often as an S gate.
            assertEquals(List.of(35, 25, 18, 12, 9, 1), procedural);
            assertEquals(7, new GateSpawnerUtil.NaturalGateChoice(ProceduralDungeonRank.S, false, false, SololevelingModEntities.PORTAL_BERU).weight());
            assertEquals(2, new GateSpawnerUtil.NaturalGateChoice(ProceduralDungeonRank.A, false, false, SololevelingModEntities.PORTAL_LAB).weight());

            // While an S-rank gate is open no natural S-rank gate is drawn, and each A-rank gate is announced.
            game.command("/hs admin gate spawn S");
            // Reading chat here discards the messages from the admin S-rank spawn, so the count
            // below sees only alerts from the loop.
            game.chat();
            ServerLevel level = game.server.overworld();
            RandomSource random = RandomSource.create(7);
            int aRank = 0;
            for (int i = 0; i < 100; i++) {
                List<PortalEntity> before = game.entities(PortalEntity.class);
                // Sites are spaced 20 blocks apart along x, from 300 to 2280, so the hundred gates
                // never share a spot.
                GateSpawnerUtil.spawnEligibleNaturalGate(level, game.player, new BlockPos(300 + 20 * i, 64, 300), random);
                List<PortalEntity> opened = game.entities(PortalEntity.class);
                opened.removeAll(before);
                // gateRank uses 1 = E through 6 = S, so rank < 6 excludes S and 5 marks an A-rank
                // gate.
                int rank = GuildGateHelper.gateRank(opened.get(0));
                assertTrue(rank < 6, "S-rank gate drawn");
                if (rank == 5) aRank++;
            }
            assertTrue(aRank > 0);
            long alerts = game.chat().stream().filter(line -> line.contains("A-Rank Gate detected: ")).count();
            // The count must match exactly: each A-rank gate opened gives one alert, and no other
            // gate gives one.
            assertEquals(aRank, alerts);
        }
    }

    /**
     * Distance in the x–z plane from the entity to the centre of the block, ignoring height. For
     * example, a site at x 10, z 0 seen from an entity at (0.5, 0.5) gives dx = 10, dz = 0 and a
     * distance of 10.
     */
    private static double horizontalDistance(Entity from, BlockPos site) {
        double dx = site.getX() + 0.5D - from.getX();
        double dz = site.getZ() + 0.5D - from.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}

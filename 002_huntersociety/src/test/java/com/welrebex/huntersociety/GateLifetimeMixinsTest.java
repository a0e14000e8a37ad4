package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.compat.GateTimeCompatibility;
import java.nio.file.Path;
import java.util.List;
import net.solocraft.entity.DungeonMonsterEntity;
import net.solocraft.entity.PortalEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateLifetimeMixinsTest {
    @TempDir
    Path runDir;

    @Test
    void gateLivesOutItsLifetimeAndAForcedBreakReleasesItsMonsters() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.command("/hs admin gate spawn E");
            PortalEntity gate = game.entities(PortalEntity.class).get(0);
            double lifetime = GateTimeCompatibility.gateLifetimeTicks();
            gate.getPersistentData().putDouble("PortalLife", lifetime - 2.0D);
            game.tick(1);
            assertFalse(gate.isRemoved());
            assertEquals(lifetime - 1.0D, gate.getPersistentData().getDouble("PortalLife"));

            // The forced break takes effect on the gate's next tick, and the marker is used up by it.
            assertTrue(game.command("/hs admin gate break") > 0);
            game.tick(1);
            assertTrue(gate.isRemoved());
            assertFalse(gate.getPersistentData().getBoolean("hs_force_gate_break"));
            // An E-rank gate releases two monsters; the expired gate's break incident claims them.
            List<DungeonMonsterEntity> monsters = game.entities(DungeonMonsterEntity.class);
            assertEquals(2, monsters.size());
            for (DungeonMonsterEntity monster : monsters) {
                assertEquals("E", monster.getPersistentData().getString("slr_procedural_mob_rank"));
                assertEquals(gate.getUUID(), monster.getPersistentData().getUUID("hs_gate_break_id"));
            }
        }
    }
}

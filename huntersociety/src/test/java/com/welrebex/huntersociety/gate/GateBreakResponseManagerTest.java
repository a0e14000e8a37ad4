/*
 * Follows a Dungeon Break from the broken Gate to its containment. The Gate's lifetime is pushed
 * to its end and the force-break marker is set. One tick later the Gate is gone, its monsters are
 * loose, a GATE_BREAK operation is recorded as ACTIVE and flagged responders are spawned. The
 * responders fight until no monster is alive, the record turns SUCCESS, and they despawn after a
 * linger. The second test moves a monster far outside the scan and checks that the break is still
 * announced as contained exactly once.
 */
package com.welrebex.huntersociety.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.DungeonMonsterEntity;
import net.solocraft.entity.HunterEntity;
import net.solocraft.entity.PortalEntity;
import net.solocraft.init.SololevelingModEntities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateBreakResponseManagerTest {
    @TempDir
    Path runDir;

    @Test
    void brokenGateIsAnsweredByAGuildUnitThatClearsIt() {
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerLevel level = game.server.overworld();
            PortalEntity gate = SololevelingModEntities.PORTAL.get().spawn(level,
                    game.player.blockPosition().offset(10, 0, 0), MobSpawnType.MOB_SUMMONED);
            // Both the escaped monsters and the responders are searched for in a box 48 blocks
            // wider than the Gate on every side.
            AABB area = gate.getBoundingBox().inflate(48.0D);
            // The chat is cleared after spawning so the alert check reads only the break messages.
            game.chat();

            // The Gate reaches the end of its lifetime and breaks, using up the one-shot marker: its monsters come out.
            gate.getPersistentData().putDouble("PortalLife", 23_999.0D);
            gate.getPersistentData().putBoolean("hs_force_gate_break", true);
            game.tick(1);
            assertTrue(gate.isRemoved());
            assertFalse(gate.getPersistentData().getBoolean("hs_force_gate_break"));
            List<DungeonMonsterEntity> monsters = level.getEntitiesOfClass(DungeonMonsterEntity.class, area, m -> true);
            // An E-Rank Goblin Den break releases exactly 2 monsters into the search box.
            assertEquals(2, monsters.size());
            String alert = game.chatText();
            assertTrue(alert.contains("DUNGEON BREAK [E-Rank]: E-Rank Goblin Den Gate has broken at 10, 64, 0! Monsters are escaping!"), alert);
            assertTrue(alert.contains("to contain the Dungeon Break."), alert);
            GuildOperationRecord record = game.society().operationHistory().stream()
                    .filter(r -> "GATE_BREAK".equals(r.type)).findFirst().orElseThrow();
            assertEquals("ACTIVE", record.outcome);
            List<HunterEntity> responders = level.getEntitiesOfClass(HunterEntity.class, area,
                    h -> h.getPersistentData().getBoolean("hs_gate_break_responder"));
            assertTrue(responders.size() >= 3, "an E-Rank break needs at least 3 responders");

            // The responders fight the escaped monsters; with none left the break is contained.
            for (int i = 0; i < 60 && !"SUCCESS".equals(record.outcome); i++) game.tick(10);
            assertTrue(monsters.stream().noneMatch(DungeonMonsterEntity::isAlive));
            assertEquals("SUCCESS", record.outcome);
            // The success is credited to the profile of the guild named in the operation record.
            assertEquals(1L, game.society().getProfile(record.guildId).emergencySuccesses);
            assertTrue(game.chatText().contains("The Dungeon Break at E-Rank Goblin Den Gate has been contained."));

            // After a short linger the responders leave.
            game.tick(250);
            assertTrue(responders.stream().allMatch(HunterEntity::isRemoved));
        }
    }

    @Test
    void aMonsterStrayingBeyondTheScanDoesNotReopenTheContainedBreak() {
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerLevel level = game.server.overworld();
            PortalEntity gate = SololevelingModEntities.PORTAL.get().spawn(level,
                    game.player.blockPosition().offset(10, 0, 0), MobSpawnType.MOB_SUMMONED);
            gate.getPersistentData().putDouble("PortalLife", 23_999.0D);
            gate.getPersistentData().putBoolean("hs_force_gate_break", true);
            game.tick(1);
            // One monster strays 300 blocks away, beyond the 192-block scan around the Gate, and lives on.
            level.getEntitiesOfClass(DungeonMonsterEntity.class, gate.getBoundingBox().inflate(48.0D), m -> true)
                    .get(0).setPos(310.0D, 64.0D, 0.0D);
            game.chat();

            game.tick(1500);
            // Exactly one containment message across 1500 ticks shows that the far monster neither
            // blocks containment nor reopens the break.
            assertEquals(1, game.chat().stream().filter(line -> line.contains("has been contained.")).count());
        }
    }
}

/*
 * Checks that a gate's PortalLife counter runs against the limit from
 * GateTimeCompatibility.gateLifetimeTicks. A gate set two ticks short of that limit survives one
 * tick, and its counter rises by exactly one.
 */
package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welrebex.huntersociety.compat.GateTimeCompatibility;
import java.nio.file.Path;
import net.solocraft.entity.PortalEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateLifetimeMixinsTest {
    @TempDir
    Path runDir;

    @Test
    void gateLivesOutTheSocietysLifetimeNotSlrs() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.command("/hs admin gate spawn E");
            PortalEntity gate = game.entities(PortalEntity.class).get(0);
            double lifetime = GateTimeCompatibility.gateLifetimeTicks();
            // With a lifetime of L, the counter starts at L - 2 and should read L - 1 after one
            // tick while the gate is still present.
            gate.getPersistentData().putDouble("PortalLife", lifetime - 2.0D);
            game.tick(1);
            assertFalse(gate.isRemoved());
            assertEquals(lifetime - 1.0D, gate.getPersistentData().getDouble("PortalLife"));
        }
    }
}

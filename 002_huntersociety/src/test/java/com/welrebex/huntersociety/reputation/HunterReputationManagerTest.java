package com.welrebex.huntersociety.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterReputationManagerTest {
    @TempDir
    Path runDir;

    @Test
    void negativeReputationRecoversAfterThreeQuietCycles() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // A hostile act in this cycle left the player at -3, and no recovery has run yet.
            SocietyPlayerProfile profile = game.society().getOrCreatePlayerProfile(game.player.getUUID());
            profile.publicReputation = -3;
            profile.lastHostileCycle = game.society().getSimulationCycle();
            game.tick(200);
            assertEquals(-3, profile.publicReputation);
            for (int day = 0; day < 3; day++) game.command("/hs admin simulate");
            game.tick(200);
            assertEquals(-2, profile.publicReputation);
        }
    }
}

/*
 * Tests the player's public reputation. Hitting and then killing an E-rank, non-canonical,
 * non-national society hunter must lower it by 2 and then by 8 more, count the assault and the
 * kill, and report each in chat. A second test puts the player at -3 with a hostile act in the
 * current cycle. It expects one point of recovery only after three admin simulate days followed by
 * a tick.
 */
package com.welrebex.huntersociety.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import java.nio.file.Path;
import net.solocraft.entity.HunterEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterReputationManagerTest {
    @TempDir
    Path runDir;

    @Test
    void assaultingAndKillingASocietyHunterCostsPublicReputation() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            HunterEntity hunter = game.materialize(p -> "E".equals(p.rank) && !p.canonical && !p.nationalLevel);
            String name = HunterPresenceManager.profileFor(game.society(), hunter).name;
            // A Hunter that targets the player can be hit at once.
            hunter.setTarget(game.player);
            // Chat is read once here before the hit; the later check takes index 1 of the next
            // read as the reputation line.
            game.chat();

            hunter.hurt(game.player.damageSources().playerAttack(game.player), 2.0F);
            SocietyPlayerProfile profile = game.society().getPlayerProfile(game.player.getUUID());
            assertEquals(-2, profile.publicReputation);
            assertEquals(1L, profile.hunterAssaults);
            // The second line, after the self-defense notice.
            assertEquals("[Hunter Society] You attacked a Hunter. Public reputation -2 (now NEUTRAL).", game.chat().get(1));

            hunter.hurt(game.player.damageSources().playerAttack(game.player), 10_000.0F);
            assertFalse(hunter.isAlive());
            // The -2 for the assault plus the -8 for the kill gives -10.
            assertEquals(-10, profile.publicReputation);
            assertEquals(1L, profile.hunterKills);
            assertEquals("[Hunter Society] You killed " + name + ". Public reputation -8.", game.chatText());
        }
    }
    @Test
    void negativeReputationRecoversAfterThreeQuietCycles() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // A hostile act in this cycle left the player at -3, and no recovery has run yet.
            SocietyPlayerProfile profile = game.society().getOrCreatePlayerProfile(game.player.getUUID());
            profile.publicReputation = -3;
            profile.lastHostileCycle = game.society().getSimulationCycle();
            // Ticking within the same hostile cycle leaves the value at -3.
            game.tick(200);
            assertEquals(-3, profile.publicReputation);
            // Three simulate runs advance three cycles, and the tick after them applies a single
            // step, from -3 to -2.
            for (int day = 0; day < 3; day++) game.command("/hs admin simulate");
            game.tick(200);
            assertEquals(-2, profile.publicReputation);
        }
    }
}

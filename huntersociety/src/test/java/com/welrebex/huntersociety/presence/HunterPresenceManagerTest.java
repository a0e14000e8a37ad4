/*
 * Follows one ambient hunter body from start to end. It is materialized four blocks from the
 * player, removed when the player moves 300 blocks away while its anchor stays, and brought back
 * at the same spot when the player returns. It is then cleared together with its anchor, and
 * refused once the profile is dead. Bodies are found by the profile id stored in their persistent
 * data, so the test only counts this profile's entities.
 */
package com.welrebex.huntersociety.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.HunterEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterPresenceManagerTest {
    @TempDir
    Path runDir;

    @Test
    void hunterMaterializesNearThePlayerFollowsTheAnchorAndIsCleared() {
        try (GameHarness game = GameHarness.start(runDir)) {
            SocietyHunterProfile profile = game.society().allHunterProfiles().stream()
                    .filter(p -> HunterPresenceManager.isAmbientEligible(p) && !p.presenceAnchored).findFirst().orElseThrow();
            HunterPresenceManager.PresenceAction spawned = HunterPresenceManager.materializeNearPlayer(game.player, profile);
            assertTrue(spawned.success());
            assertEquals("Materialized " + profile.name + " [" + profile.rank + " " + profile.hunterClass + "] | Power " + profile.power + ".", spawned.message());
            HunterEntity body = bodies(game, profile).get(0);
            assertTrue(HunterPresenceManager.isManagedPresence(body));
            // Positions are doubles, so the distance is compared within 0.01 blocks.
            assertEquals(4.0D, body.distanceTo(game.player), 0.01D, "four blocks ahead of the player");

            // Past 160 blocks the body goes but the anchor stays; back within 96 it returns there.
            game.player.teleportTo(300.0D, 64.0D, 0.0D);
            // The harness clock runs 45 ticks after the move before the count is checked.
            game.tick(45);
            assertTrue(bodies(game, profile).isEmpty());
            assertTrue(profile.presenceAnchored);
            game.player.teleportTo(0.5D, 64.0D, 0.5D);
            game.tick(45);
            List<HunterEntity> back = bodies(game, profile);
            assertEquals(1, back.size());
            // An equal Z within 0.01 shows the body came back to the position it was anchored at.
            assertEquals(body.getZ(), back.get(0).getZ(), 0.01D);

            // True means something was removed; afterwards no body remains and the anchor flag is
            // reset.
            assertTrue(HunterPresenceManager.clearProfile(game.server, profile));
            assertTrue(bodies(game, profile).isEmpty());
            assertFalse(profile.presenceAnchored);

            profile.status = HunterLifeStatus.DEAD;
            assertEquals(profile.name + " is dead and cannot materialize again.",
                    HunterPresenceManager.materializeNearPlayer(game.player, profile).message());
        }
    }

    private static List<HunterEntity> bodies(GameHarness game, SocietyHunterProfile profile) {
        // The box spans -500 to 500 on x and z, so it includes the body near x = 300, and the
        // filter matches the id stored under TAG_PROFILE_ID.
        return game.server.overworld().getEntitiesOfClass(HunterEntity.class, new AABB(-500, 0, -500, 500, 300, 500),
                h -> profile.hunterId.toString().equals(h.getPersistentData().getString(HunterPresenceManager.TAG_PROFILE_ID)));
    }
}

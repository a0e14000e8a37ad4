/*
 * Checks that meeting a canonical Hunter records a contact on the player's profile, and that a
 * repeat meeting inside the cooldown counts for nothing. materialize spawns a canonical Hunter
 * near the player, profileFor finds that Hunter's Society profile, and ticks give the contact scan
 * a chance to run.
 */
package com.welrebex.huntersociety.contact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.CanonicalContactRecord;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CanonicalContactManagerTest {
    @TempDir
    Path runDir;

    @Test
    void aCanonicalHunterNearThePlayerBecomesAContactOnce() {
        try (GameHarness game = GameHarness.start(runDir)) {
            SocietyHunterProfile hunter = HunterPresenceManager.profileFor(game.society(), game.materialize(p -> p.canonical));
            // The chat is cleared first, so the only message read after the ticks is the
            // new-contact notice.
            game.chat();
            game.tick(20);
            assertEquals("New contact: " + hunter.name, game.chatText());
            CanonicalContactRecord contact = game.society().getPlayerProfile(game.player.getUUID()).canonicalContact(hunter.hunterId);
            assertEquals(1, contact.encounters);
            // A first encounter starts the contact at 10 relation points.
            assertEquals(10, contact.relationPoints);

            // A repeat meeting within the cooldown does not count.
            game.tick(40);
            // After 40 more ticks beside the same Hunter, both the encounter count and the chat
            // stay unchanged.
            assertEquals(1, contact.encounters);
            assertTrue(game.chat().isEmpty());
        }
    }
}

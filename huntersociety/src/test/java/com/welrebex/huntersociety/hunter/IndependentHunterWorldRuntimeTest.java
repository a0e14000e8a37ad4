/*
 * Spawns an E-rank Gate through the admin command and then advances the game in 100-tick steps
 * until independent hunters hold a live raid on it. It checks that every party member is RAIDING
 * and linked to that Gate, then keeps ticking until no member is linked any more. The party's
 * summed raid counters, read between the two phases, tie them together: each member must gain
 * exactly one raid.
 */
package com.welrebex.huntersociety.hunter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.gate.GateEntryManager;
import java.nio.file.Path;
import java.util.List;
import net.solocraft.entity.PortalEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndependentHunterWorldRuntimeTest {
    @TempDir
    Path runDir;

    @Test
    void independentHuntersFormAPartyRaidALoadedGateAndReturn() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            game.command("/hs admin gate spawn E");
            // Takes the first portal the harness reports; every check below relies on it being the
            // Gate the command just spawned.
            PortalEntity gate = game.entities(PortalEntity.class).get(0);

            // Hunters seek a contract, form a party for the Gate, travel there and enter it.
            for (int i = 0; i < 60 && !IndependentHunterWorldRuntime.isLiveIndependentRaid(gate); i++) game.tick(100);
            // The loop above stops as soon as the raid is live and gives up after 60 x 100 = 6,000
            // ticks, so this is the assertion that fails if no party forms in that time.
            assertTrue(IndependentHunterWorldRuntime.isLiveIndependentRaid(gate));
            assertEquals("INDEPENDENT_RAID", GateEntryManager.occupiedPartyType(gate));
            List<SocietyHunterProfile> party = GateEntryManager.occupiedHunterIds(gate).stream().map(game.society()::getHunterProfile).toList();
            // The test needs at least two hunters, so a single hunter entering alone does not
            // pass.
            assertTrue(party.size() >= 2);
            for (SocietyHunterProfile hunter : party) {
                assertEquals(HunterOperationalState.RAIDING, hunter.operationalState);
                assertEquals(gate.getUUID(), hunter.independentActivityGateId);
                assertEquals("independent_gate_raiding", hunter.lastOutcome);
            }
            // Baseline taken while the raid is still open, before it resolves.
            long raids = party.stream().mapToLong(hunter -> hunter.raids).sum();

            // The raid resolves at its due tick and the party returns, letting go of the Gate.
            for (int i = 0; i < 40 && party.stream().anyMatch(hunter -> gate.getUUID().equals(hunter.independentActivityGateId)); i++) game.tick(100);
            assertTrue(party.stream().noneMatch(hunter -> gate.getUUID().equals(hunter.independentActivityGateId)));
            // Each member gains exactly one raid: a party of 3 that summed 10 before must sum 13
            // now.
            assertEquals(raids + party.size(), party.stream().mapToLong(hunter -> hunter.raids).sum());
            // Once the party has let go, the Gate no longer counts as a live independent raid.
            assertFalse(IndependentHunterWorldRuntime.isLiveIndependentRaid(gate));
        }
    }
}

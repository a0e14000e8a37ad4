/*
 * Walks through solo entry to a C-Rank Gate. Right-clicking the Gate opens a prompt, and
 * screenSnapshot reads it as a tag. Buttons are pressed through HunterSocietyNetwork.gateAction
 * with the Gate's UUID key. The checks cover the prompt for an under-levelled Hunter before and
 * after their power is raised, an E-Rank refusal with a permit offer, and free solo entry while
 * the game rule is off. Finally the permit is bought, which charges the gold, records the entry on
 * the player and moves them behind the Gate.
 */
package com.welrebex.huntersociety.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.gameplay.HunterSocietyGameRules;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.solocraft.entity.PortalEntity;
import net.solocraft.init.SololevelingModEntities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateEntryManagerTest {
    @TempDir
    Path runDir;

    @Test
    void soloEntryIsAssessedByRankPowerRuleAndPermit() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.client();
            PortalEntity gate = SololevelingModEntities.PORTAL_1.get().spawn(game.server.overworld(),
                    game.player.blockPosition().offset(3, 0, 0), MobSpawnType.MOB_SUMMONED);
            // gateAction finds the Gate by this UUID string.
            String key = gate.getUUID().toString();

            // A C-Rank Hunter below the level table needs a party, unless power reaches 110% of the team power.
            game.hunter(game.player, 3, 10, 0);
            CompoundTag prompt = prompt(game, gate);
            assertEquals("C-Rank Stone Cave Gate", prompt.getString("gateLabel"));
            assertFalse(prompt.getBoolean("soloAllowed"));
            assertEquals("TEAM_REQUIRED", prompt.getString("soloState"));
            // Raising Strength to 20,000 lifts hunterPower to at least 110% of targetPower, which
            // allows solo entry without changing rank or level.
            game.vars(game.player).Strength = 20_000;
            prompt = prompt(game, gate);
            assertTrue(prompt.getBoolean("soloAllowed"), prompt.getString("soloReason"));
            // The threshold is rounded to a whole number before comparing, for example a target of
            // 1,000 needs 1,100.
            assertTrue(prompt.getLong("hunterPower") >= Math.round(prompt.getLong("targetPower") * 1.10D));

            // An E-Rank Hunter is refused solo entry and offered a permit for the C-Rank price.
            game.hunter(game.player, 1, 1, 100);
            // Strength goes back to 0 so that rank alone decides the outcome for the E-Rank
            // Hunter.
            game.vars(game.player).Strength = 0;
            HunterSocietyNetwork.gateAction(key, "solo");
            CompoundTag refused = game.screenSnapshot();
            assertEquals("Your Hunter rank is below this Gate. A raid party is required.", refused.getString("feedback"));
            assertEquals("UNDERQUALIFIED", refused.getString("soloState"));
            assertTrue(refused.getBoolean("soloPermitAvailable"));
            assertEquals(4000L, refused.getLong("soloPermitCost"));
            // With 100 gold the 4,000 permit is offered but marked unaffordable.
            assertFalse(refused.getBoolean("soloPermitAffordable"));
            // A refused entry leaves no active-gate record on the player.
            assertFalse(game.player.getPersistentData().hasUUID("hs_active_gate"));

            // With the game rule off, anyone may enter solo and no permit is offered.
            game.server.overworld().getGameRules().getRule(HunterSocietyGameRules.SOLO_POWER_REQUIREMENT).set(false, game.server);
            prompt = prompt(game, gate);
            assertTrue(prompt.getBoolean("soloAllowed"));
            assertEquals("FREE_SOLO", prompt.getString("soloState"));
            assertFalse(prompt.getBoolean("soloPermitAvailable"));
            // The rule is turned back on so that the permit purchase below still faces the power
            // requirement.
            game.server.overworld().getGameRules().getRule(HunterSocietyGameRules.SOLO_POWER_REQUIREMENT).set(true, game.server);

            // The permit needs the gold; bought, it is charged and the Hunter enters the Gate.
            HunterSocietyNetwork.gateAction(key, "solo_permit");
            assertEquals("Insufficient Gold for the Special Solo Authorization.", game.screenSnapshot().getString("feedback"));
            // A failed purchase charges nothing, so the gold stays at 100.
            assertEquals(100.0D, game.vars(game.player).golds);
            game.vars(game.player).golds = 5000;
            HunterSocietyNetwork.gateAction(key, "solo_permit");
            // A successful entry closes the prompt, so no snapshot remains.
            assertNull(game.screenSnapshot());
            // 5,000 gold less the 4,000 permit leaves 1,000.
            assertEquals(1000.0D, game.vars(game.player).golds);
            CompoundTag data = game.player.getPersistentData();
            assertEquals(gate.getUUID(), data.getUUID("hs_active_gate"));
            assertEquals("SOLO", data.getString("hs_active_gate_party_type"));
            // The permit cost is stored with the active-gate record alongside the SOLO party type.
            assertEquals(4000L, data.getLong("hs_active_gate_permit_cost"));
            assertTrue(game.player.getX() > gate.getX() + 5000, "the Hunter is in the dungeon behind the Gate");
        }
    }

    /** Closes any open prompt and right-clicks the Gate again, as a player walking back to it does. */
    private static CompoundTag prompt(GameHarness game, PortalEntity gate) {
        // Any prompt still open is cancelled first, so the interaction opens a fresh one
        // reflecting the current stats and rules.
        if (game.screenSnapshot() != null) HunterSocietyNetwork.gateAction(gate.getUUID().toString(), "cancel");
        game.player.gameMode.interactOn(gate, InteractionHand.MAIN_HAND);
        return game.screenSnapshot();
    }
}

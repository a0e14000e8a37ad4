/*
 * Drives the gate entry screen end to end through the game harness with a live client. A portal
 * entity is spawned beside the player and right-clicked on the server, which opens GateEntryScreen
 * on the client. The helpers then read the screen's snapshot tag and button list, and click
 * buttons at their drawn rectangles so each choice reaches the server as player input would. After
 * each click the tests check the new snapshot, the offered actions and the server-side effects:
 * the party lobby, the raid start data or the cancellation. Every helper needs mc.screen to hold a
 * GateEntryScreen when it is called.
 */
package com.welrebex.huntersociety.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.gate.GateRaidPartyManager;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.solocraft.init.SololevelingModEntities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateEntryScreenTest {
    @TempDir
    Path runDir;

    /** An E-Rank gate two blocks from the player, right-clicked as the player does. */
    private static Entity openGate(GameHarness game) {
        // The gate is created in the server overworld, not the client level, so the right click
        // below goes through the server's interaction path.
        Entity gate = SololevelingModEntities.PORTAL.get().create(game.server.overworld());
        // Two blocks along x at the player's height keeps the gate within interaction reach.
        gate.moveTo(game.player.getX() + 2, game.player.getY(), game.player.getZ(), 0.0F, 0.0F);
        game.server.overworld().addFreshEntity(gate);
        // Callers read mc.screen right after this returns, with no tick in between, so the screen
        // is expected to be open once the interaction is done.
        game.player.gameMode.interactOn(gate, InteractionHand.MAIN_HAND);
        return gate;
    }

    private static CompoundTag shown(Minecraft mc) {
        // assertInstanceOf fails the test if the screen was closed or replaced, so every snapshot
        // read also proves the gate screen is still open.
        return (CompoundTag) ScreenInput.get(assertInstanceOf(GateEntryScreen.class, mc.screen), "snapshot");
    }

    /** The actions of the buttons the screen draws, "!" in front of a disabled one. */
    private static List<String> offered(Minecraft mc) {
        List<String> actions = new ArrayList<>();
        // The list is read back from the screen, so its order matches what is drawn; for example,
        // an invite already sent shows as "!invite:<uuid>".
        for (Object button : (List<?>) ScreenInput.call(mc.screen, "buttons")) {
            actions.add(((Boolean) ScreenInput.call(button, "enabled") ? "" : "!") + ScreenInput.call(button, "action"));
        }
        return actions;
    }

    /** Clicks the button the screen draws for the action. */
    private static void click(Minecraft mc, String action) {
        for (Object button : (List<?>) ScreenInput.call(mc.screen, "buttons")) {
            if (ScreenInput.call(button, "action").equals(action)) {
                // The click goes to the button's own x, y, w and h, and it is asserted, so a
                // rectangle that misses fails here rather than as an unchanged snapshot later.
                assertTrue(ScreenInput.clickRect(mc, (Integer) ScreenInput.call(button, "x"), (Integer) ScreenInput.call(button, "y"),
                        (Integer) ScreenInput.call(button, "w"), (Integer) ScreenInput.call(button, "h")));
                return;
            }
        }
        // Listing what was offered makes a missing action readable in the failure message.
        throw new AssertionError("no button for " + action + " in " + offered(mc));
    }

    @Test
    void aGateSnapshotOpensTheScreenItsChoicesReachTheServerAndTheRaidStartClosesIt() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.hunter(game.player, 6, 100, 1000);
            // A second online player makes the lobby offer an invite button for them.
            ServerPlayer ally = GameHarness.join(game.server, "Ally");
            Minecraft mc = game.client();
            Entity gate = openGate(game);

            CompoundTag snapshot = shown(mc);
            assertEquals(gate.getUUID().toString(), snapshot.getString("gateKey"));
            assertEquals("E-Rank Goblin Den Gate", snapshot.getString("gateLabel"));
            assertTrue(snapshot.getBoolean("soloAllowed"));
            // Order of a fresh prompt: cancel first, then solo, public team and creating a player
            // party.
            assertEquals(List.of("cancel", "solo", "public_team", "create_player_party"), offered(mc));
            ScreenInput.assertDrawn(mc);

            click(mc, "create_player_party");
            // The server's answer replaces the snapshot, so it is read again after every click.
            snapshot = shown(mc);
            assertTrue(snapshot.getBoolean("playerLobbyLeader"));
            assertTrue(GateRaidPartyManager.hasLobby(gate));
            ScreenInput.assertDrawn(mc);

            // invite:<uuid> is 43 characters long and has to pass the payload codec.
            String invite = "invite:" + ally.getUUID();
            // The ally is offered an invite only once the lobby exists.
            assertTrue(offered(mc).contains(invite), offered(mc).toString());
            click(mc, invite);
            assertEquals("Raid invitation sent to Ally.", shown(mc).getString("feedback"));
            // Once sent, the same invite stays listed but disabled.
            assertTrue(offered(mc).contains("!" + invite));

            // Start stays disabled until the leader has toggled ready.
            assertTrue(offered(mc).contains("!start_player_party"));
            click(mc, "toggle_party_ready");
            assertEquals("You are READY.", shown(mc).getString("feedback"));
            click(mc, "start_player_party");
            assertNull(mc.screen);
            // The raid started: the player is on the gate's raid and was taken into the dungeon.
            assertEquals(gate.getUUID(), game.player.getPersistentData().getUUID("hs_active_gate"));
            // The stored party type tells this start apart from a solo or public-team start.
            assertEquals("PLAYER_PARTY", game.player.getPersistentData().getString("hs_active_gate_party_type"));
        }
    }

    @Test
    void closingCancelsAtTheServerAndAVanishedGateOnlyOffersClose() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.hunter(game.player, 1, 5, 0);
            Minecraft mc = game.client();
            Entity gate = openGate(game);
            assertInstanceOf(GateEntryScreen.class, mc.screen);

            // Escape sends cancel, which clears the prompt throttle: the next right click prompts again at once.
            mc.pressKey(InputConstants.KEY_ESCAPE);
            // Escape closes the screen on the client as well as sending the cancel.
            assertNull(mc.screen);
            // A second right click this soon opens the screen again only because the cancel
            // cleared the throttle.
            game.player.gameMode.interactOn(gate, InteractionHand.MAIN_HAND);
            assertInstanceOf(GateEntryScreen.class, mc.screen);

            // The screen stays open while the gate is removed, so the next action refers to a gate
            // the server no longer finds.
            gate.discard();
            click(mc, "create_player_party");
            assertEquals("That Gate is no longer available.", shown(mc).getString("feedback"));
            // Once the gate is gone, only cancel remains.
            assertEquals(List.of("cancel"), offered(mc));
            ScreenInput.assertDrawn(mc);
            // Close sends nothing for a gone gate; a sent cancel would come back as another invalid prompt.
            click(mc, "cancel");
            assertNull(mc.screen);
        }
    }
}

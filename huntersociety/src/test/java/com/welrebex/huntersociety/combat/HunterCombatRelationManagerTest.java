/*
 * Drives a running game through GameHarness to check when a player and a materialized society
 * hunter may fight, and when they become allies. Each test starts its own harness in a fresh
 * temporary run directory and closes it when its try block ends. spawnHunter places a hunter with
 * an admin command. hit moves the player to a fixed spot facing the hunter and reports the health
 * the hunter lost. button takes the command behind a clickable chat label, so the tests can run
 * that command as the player would by clicking.
 */
package com.welrebex.huntersociety.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.solocraft.entity.DungeonMonsterEntity;
import net.solocraft.entity.HunterEntity;
import net.solocraft.init.SololevelingModEntities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterCombatRelationManagerTest {
    /**
     * JUnit gives each test a new empty directory here, so each harness starts with no world left
     * over from another test.
     */
    @TempDir
    Path runDir;

    /**
     * Two blocked hits in a row raise a chat prompt. Its [Yes] button runs a one-use /hscombat
     * confirm token. Hits are still blocked during the countdown that follows, then damage lands
     * and the player's standing with the hunter drops.
     */
    @Test
    void twoBlockedHitsRaiseThePromptAndConfirmStartsTheFight() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = spawnHunter(game);
            SocietyHunterProfile profile = HunterPresenceManager.profileFor(game.society(), hunter);
            // hit returns the health lost, so 0.0 means the hit was cancelled; the second such
            // hit, straight after the first, is what raises the prompt.
            assertEquals(0.0F, hit(game, hunter));
            assertEquals(0.0F, hit(game, hunter));
            assertTrue(game.chatText().contains("Start a fight with"));
            String confirm = button(game, "[Yes]");
            assertTrue(confirm.startsWith("/hscombat confirm "), confirm);

            // game.command returns the command's result: 1 here, and 0 when the same token is run
            // again below.
            assertEquals(1, game.command(confirm));
            assertTrue(game.chatText().contains("confirmed. The fight begins in 3 seconds."));
            // Hits during the countdown are still blocked.
            assertEquals(0.0F, hit(game, hunter));
            // 60 ticks are the announced 3 seconds, at 20 ticks per second.
            game.tick(60);
            assertTrue(game.chatText().contains("has begun!"));
            assertTrue(hit(game, hunter) > 0.0F);
            // The opinion is read after the first landed hit, so the kill's cost below is measured
            // from this value.
            int opinion = profile.playerOpinion(game.player.getUUID());
            assertTrue(opinion < 0);
            // The token was used up.
            assertEquals(0, game.command(confirm));

            // A hit costs at most 8 opinion; the kill costs 30 more.
            hunter.hurt(game.player.damageSources().playerAttack(game.player), 10_000.0F);
            assertFalse(hunter.isAlive());
            // The bound of 38 is the 8 of one hit plus the 30 of the kill, both counted from the
            // opinion read after the first landed hit.
            assertTrue(profile.playerOpinion(game.player.getUUID()) <= opinion - 38);
        }
    }

    /**
     * Answering [No] drops the prompt. The [Yes] token taken earlier stops working, and even after
     * a full 60-tick countdown the hunter still takes no damage.
     */
    @Test
    void cancelDropsThePrompt() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = spawnHunter(game);
            hit(game, hunter);
            hit(game, hunter);
            String confirm = button(game, "[Yes]");
            game.chat();

            assertEquals(1, game.command(button(game, "[No]")));
            assertTrue(game.chatText().contains("Attack cancelled."));
            // The [Yes] command saved before the cancel is now refused.
            assertEquals(0, game.command(confirm));
            game.tick(60);
            assertEquals(0.0F, hit(game, hunter));
        }
    }

    /**
     * Two patterns never raise a prompt: hits made while facing away, and two hits more than 60
     * ticks apart. A third hit, straight after the second, does raise one, but its token is
     * refused 201 ticks later.
     */
    @Test
    void hitsNotAimedOrTooFarApartNeverPromptAndAPromptExpires() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = spawnHunter(game);
            // Facing away from the hunter.
            for (int i = 0; i < 2; i++) {
                // Yaw 180 turns the player away from the hunter, which stands 3 blocks toward +Z;
                // hit uses yaw 0 from the same spot, which faces the hunter.
                game.player.moveTo(hunter.getX(), hunter.getY(), hunter.getZ() - 3.0D, 180.0F, 0.0F);
                // hurt returns false, so the hit that is not aimed is blocked outright, and it
                // does not count toward a prompt either.
                assertFalse(hunter.hurt(game.player.damageSources().playerAttack(game.player), 2.0F));
            }
            // More than 60 ticks between the two hits.
            hit(game, hunter);
            // 61 ticks puts the second hit just past the 60-tick window, so this pair does not
            // count.
            game.tick(61);
            hit(game, hunter);
            assertFalse(game.chatText().contains("Start a fight with"));

            // This hit comes right after the previous one, so this pair does raise the prompt.
            hit(game, hunter);
            String confirm = button(game, "[Yes]");
            assertNotNull(confirm);
            // Once 201 ticks have passed the prompt has run out, so the confirm command returns 0
            // and no confirmation message appears.
            game.tick(201);
            assertEquals(0, game.command(confirm));
            assertFalse(game.chatText().contains("confirmed"));
        }
    }

    /**
     * A dungeon monster with an Owner UUID in its persistent data cannot hurt a society hunter;
     * after the tag is removed, the same attack lands.
     */
    @Test
    void anOwnedMobThatIsNoShadowCannotHurtAHunter() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = spawnHunter(game);
            DungeonMonsterEntity mob = SololevelingModEntities.DUNGEON_MONSTER.get().create(game.server.overworld());
            mob.moveTo(hunter.getX() + 1.0D, hunter.getY(), hunter.getZ(), 0.0F, 0.0F);
            game.server.overworld().addFreshEntity(mob);
            // The tag is added after the mob is already in the world, so it is read at the moment
            // of the hit, not at spawn.
            mob.getPersistentData().putUUID("Owner", game.player.getUUID());
            assertFalse(hunter.hurt(mob.damageSources().mobAttack(mob), 2.0F));
            mob.getPersistentData().remove("Owner");
            assertTrue(hunter.hurt(mob.damageSources().mobAttack(mob), 2.0F));
        }
    }

    /**
     * Pressing G toggles Alliance Mode. With it on, interacting with a hunter makes the two allies
     * both ways, and a second interaction ends the alliance.
     */
    @Test
    void allianceModeAndAnInteractionMakeAHunterATemporaryAlly() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = spawnHunter(game);
            // Without Alliance Mode the click changes nothing.
            game.player.gameMode.interactOn(hunter, InteractionHand.MAIN_HAND);
            assertFalse(game.player.isAlliedTo(hunter));

            game.client().pressKey(InputConstants.KEY_G);
            // One tick lets the server handle the key press before the chat is checked.
            game.tick(1);
            assertTrue(game.chatText().contains("Alliance Mode ON"));
            game.player.gameMode.interactOn(hunter, InteractionHand.MAIN_HAND);
            assertTrue(game.chatText().contains("is now your temporary ally."));
            assertTrue(game.player.isAlliedTo(hunter));
            assertTrue(hunter.isAlliedTo(game.player));

            game.player.gameMode.interactOn(hunter, InteractionHand.MAIN_HAND);
            assertTrue(game.chatText().contains("is no longer your temporary ally."));
            assertFalse(game.player.isAlliedTo(hunter));
        }
    }

    /**
     * respawn with true is the return from the End and keeps the ally. respawn with false, death,
     * and a logout followed by a fresh join each end the alliance.
     */
    @Test
    void deathRespawnAndLogoutEndAlliancesButReturningFromTheEndKeepsThem() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterEntity hunter = spawnHunter(game);
            game.client().pressKey(InputConstants.KEY_G);
            game.tick(1);
            game.player.gameMode.interactOn(hunter, InteractionHand.MAIN_HAND);
            game.server.getPlayerList().respawn(game.player, true);
            assertTrue(game.player.isAlliedTo(hunter));
            game.server.getPlayerList().respawn(game.player, false);
            assertFalse(game.player.isAlliedTo(hunter));

            // Respawning ended Alliance Mode too, so it is switched on again before the death.
            game.client().pressKey(InputConstants.KEY_G);
            game.tick(1);
            game.player.gameMode.interactOn(hunter, InteractionHand.MAIN_HAND);
            assertTrue(game.player.isAlliedTo(hunter));
            // 1000 damage kills the player, and the death alone ends the alliance.
            game.player.hurt(hunter.damageSources().mobAttack(hunter), 1000.0F);
            assertFalse(game.player.isAlliedTo(hunter));

            // The dead player is respawned, so the alliance can be set up again for the logout
            // case.
            game.server.getPlayerList().respawn(game.player, false);
            game.client().pressKey(InputConstants.KEY_G);
            game.tick(1);
            game.player.gameMode.interactOn(hunter, InteractionHand.MAIN_HAND);
            game.server.getPlayerList().remove(game.player);
            // Joining again as "Dev" yields a new player object, which must not carry over the old
            // alliance.
            assertFalse(GameHarness.join(game.server, "Dev").isAlliedTo(hunter));
        }
    }

    /** Materializes the weakest ordinary society hunter in front of the player with /hs admin presence spawn. */
    private static HunterEntity spawnHunter(GameHarness game) {
        // Canonical hunters are left out and the lowest power is picked. orElseThrow fails the
        // test if no hunter can materialize.
        SocietyHunterProfile profile = game.society().allHunterProfiles().stream()
                .filter(p -> !p.canonical && HunterPresenceManager.canMaterialize(p))
                .min(Comparator.comparingLong((SocietyHunterProfile p) -> p.power))
                .orElseThrow();
        assertEquals(1, game.command("/hs admin presence spawn " + profile.name));
        game.chat();
        // The spawn command stores the new entity id on the profile, and the hunter's entity is
        // looked up from there.
        return (HunterEntity) game.server.overworld().getEntity(profile.presenceEntityId);
    }

    /** The player steps three blocks in front of the hunter, looks at it and hits it; returns the health it lost. */
    private static float hit(GameHarness game, HunterEntity hunter) {
        // Yaw 0 faces +Z, so from 3 blocks on the -Z side the player looks straight at the hunter;
        // using the same spot every time keeps the hits aimed.
        game.player.moveTo(hunter.getX(), hunter.getY(), hunter.getZ() - 3.0D, 0.0F, 0.0F);
        float before = hunter.getHealth();
        // The boolean from hurt is ignored; the change in health is what tells a blocked hit (0)
        // from one that landed.
        hunter.hurt(game.player.damageSources().playerAttack(game.player), 2.0F);
        return before - hunter.getHealth();
    }

    /** The command the latest prompt's button with this label runs when clicked. */
    private static String button(GameHarness game, String label) {
        // Messages are scanned from newest to oldest, so the latest prompt's button wins over
        // older ones with the same label.
        List<Component> messages = game.player.getChatMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            for (Component part : messages.get(i).getSiblings()) {
                // Buttons are sibling components of a message; the click event's value is the
                // command that clicking would run.
                if (part.getString().equals(label)) return part.getStyle().getClickEvent().getValue();
            }
        }
        // Null when no message carries a part with this label.
        return null;
    }
}

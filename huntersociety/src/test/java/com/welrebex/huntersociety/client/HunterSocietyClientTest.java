/*
 * Tests client-side behaviour through the harness with a real client: the G key's alliance mode
 * and hunter name colours, the HQ planner's HUD legend, and the chat rewrite of a portal alert.
 * hunterPair creates a server hunter, which the test gives a guild profile or a target, and a
 * client copy with the same UUID whose custom-name colour the assertions read. Effects that need
 * the server to answer are checked after game.tick, and HUD checks probe single pixels of
 * mc.render() images.
 */
package com.welrebex.huntersociety.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import com.welrebex.huntersociety.registry.HunterSocietyItems;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.HunterEntity;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.util.GateSpawnerUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterSocietyClientTest {
    @TempDir
    Path runDir;

    private static String lastClientLine(Minecraft mc) {
        List<Component> lines = mc.getChatMessages();
        // The last element of the client's chat list is taken as the newest line.
        return lines.get(lines.size() - 1).getString();
    }

    /** A hunter near the player on the server, and the client's copy of it (same UUID, a custom name). */
    private static HunterEntity[] hunterPair(GameHarness game, Minecraft mc, int offset) {
        ServerLevel level = game.server.overworld();
        // The server hunter is the one whose persistent data and target the test sets to decide
        // its relation.
        HunterEntity server = SololevelingModEntities.HUNTER.get().create(level);
        server.moveTo(game.player.getX() + offset, game.player.getY(), game.player.getZ(), 0.0F, 0.0F);
        level.addFreshEntity(server);
        HunterEntity client = SololevelingModEntities.HUNTER.get().create(mc.level);
        // The shared UUID ties the client copy to the server hunter; the client copy is a separate
        // entity in mc.level.
        client.setUUID(server.getUUID());
        client.moveTo(server.getX(), server.getY(), server.getZ(), 0.0F, 0.0F);
        // The custom name gives nameColour something to read; without it getCustomName would be
        // null and nameColour would fail.
        client.setCustomName(Component.literal("Hunter " + offset));
        mc.level.addFreshEntity(client);
        return new HunterEntity[]{server, client};
    }

    private static int nameColour(HunterEntity hunter) {
        // Throws if the name style has no colour, so a name left uncoloured fails the test instead
        // of matching.
        return hunter.getCustomName().getStyle().getColor().getValue();
    }

    @Test
    void keyGTogglesAllianceModeAndColoursHunterNamesByRelation() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Minecraft mc = game.client();
            // A hunter of the player's guild is an ally; one targeting the player is hostile; a stranger is neutral.
            SocietyHunterProfile member = game.society().allHunterProfiles().stream()
                    .filter(profile -> profile.slrGuildId != null).findFirst().orElseThrow();
            game.society().getOrCreatePlayerProfile(game.player.getUUID()).guildId = member.slrGuildId;
            HunterEntity[] ally = hunterPair(game, mc, 3);
            // The profile id tag on the server hunter links it to the guildmate profile.
            ally[0].getPersistentData().putString(HunterPresenceManager.TAG_PROFILE_ID, member.hunterId.toString());
            HunterEntity[] hostile = hunterPair(game, mc, 5);
            hostile[0].setTarget(game.player);
            HunterEntity[] neutral = hunterPair(game, mc, 7);

            mc.pressKey(InputConstants.KEY_G);
            // The key press is checked only after one game tick, which lets the toggle and the
            // recolouring take effect.
            game.tick(1);
            assertEquals("Alliance Mode ON: select a Hunter to make them a temporary ally", lastClientLine(mc));
            assertTrue(HunterSocietyClient.allianceModeActive());
            assertEquals(ChatFormatting.GREEN.getColor(), nameColour(ally[1]));
            assertEquals(ChatFormatting.RED.getColor(), nameColour(hostile[1]));
            assertEquals(ChatFormatting.WHITE.getColor(), nameColour(neutral[1]));

            // A second press of G turns the mode off again.
            mc.pressKey(InputConstants.KEY_G);
            game.tick(1);
            assertEquals("Alliance Mode OFF", lastClientLine(mc));
            assertFalse(HunterSocietyClient.allianceModeActive());
        }
    }

    @Test
    void plannerDataReachesTheHudWhileThePlannerIsHeld() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.hunter(game.player, 3, 30, 100_000);
            Minecraft mc = game.client();
            // A result above zero means the command succeeded; on failure the assertion shows the
            // chat text.
            assertTrue(game.command("/hs guild create Planners") > 0, game.chatText());
            // Placing the guild computer establishes the headquarters.
            BlockPos ground = game.player.blockPosition().offset(2, -1, 0);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HunterSocietyItems.GUILD_COMPUTER.get()));
            game.player.gameMode.useItemOn(game.player, game.server.overworld(), game.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(new Vec3(ground.getX() + 0.5, ground.getY() + 1.0, ground.getZ() + 0.5), Direction.UP, ground));
            assertTrue(game.chatText().contains("Guild HQ established"));

            // The legend panel stands right-aligned at the top (HeadquartersPlannerRenderer.renderHud): 154 wide from
            // x = 427 - 162, rows of 12 from y = 26. A pixel right of the row labels shows the selected row's highlight.
            int x = mc.getWindow().getGuiScaledWidth() - 154 - 8;
            game.tick(5);
            BufferedImage empty = mc.render().image();
            // With no planner in hand, no panel is drawn, so the probe pixel is opaque black.
            assertEquals(0xFF000000, empty.getRGB(2 * (x + 120), 2 * (26 + 4)));

            ItemStack planner = new ItemStack(HunterSocietyItems.HQ_PLANNER.get());
            game.player.setItemInHand(InteractionHand.MAIN_HAND, planner);
            // Five ticks give the server time to send the planner snapshot to the client before
            // rendering.
            game.tick(5);
            BufferedImage territory = mc.render().image();
            int selectedRow = territory.getRGB(2 * (x + 120), 2 * (26 + 4));
            // The second row is 12 lower, so its probe is at y = 26 + 12 + 4 = 42 scaled.
            int otherRow = territory.getRGB(2 * (x + 120), 2 * (26 + 12 + 4));
            assertNotEquals(0xFF000000, otherRow);
            // The rows are drawn behind the probes, and the selected row differs from the others.
            assertNotEquals(otherRow, selectedRow);

            // Sneak-use cycles the mode to TRAINING; the next snapshot moves the highlight to the second row.
            game.player.setShiftKeyDown(true);
            // Shift held while using the planner is the sneak-use that cycles the mode.
            game.player.gameMode.useItem(game.player, game.server.overworld(), planner, InteractionHand.MAIN_HAND);
            game.tick(5);
            BufferedImage training = mc.render().image();
            // The colours swap: the first row now shows the plain colour and the second shows the
            // highlight.
            assertEquals(otherRow, training.getRGB(2 * (x + 120), 2 * (26 + 4)));
            assertEquals(selectedRow, training.getRGB(2 * (x + 120), 2 * (26 + 12 + 4)));
        }
    }

    @Test
    void theChatFormatterRewritesAPortalAlert() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Minecraft mc = game.client();
            ServerLevel level = game.server.overworld();
            // The player stands near the origin, so a gate at x = 100, z = 0 lies due east at
            // about 100 blocks.
            game.player.moveTo(0.5, game.player.getY(), 0.5, 0.0F, 0.0F);
            game.tick(1);
            GateSpawnerUtil.spawnEligibleNaturalGate(level, game.player, new BlockPos(100, game.player.blockPosition().getY(), 0), level.getRandom());
            // The server-side chat text still carries the original alert; only the client's copy
            // is rewritten.
            assertTrue(game.chatText().startsWith("A portal appeared at X: 100"));
            assertTrue(mc.getChatMessages().stream().anyMatch(line ->
                    line.getString().equals("[Hunter Association]  •  Gate detected  •  100m E")), mc.getChatMessages().toString());
            // The original wording must not reach the client chat alongside the rewrite.
            assertTrue(mc.getChatMessages().stream().noneMatch(line -> line.getString().startsWith("A portal appeared")));
        }
    }
}

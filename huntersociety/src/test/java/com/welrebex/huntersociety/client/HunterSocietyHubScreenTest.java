/*
 * Drives the Hunter Society hub screen, opened by the H key with a tablet or by using a guild
 * computer. Navigation entries, tabs and buttons are clicked at positions recomputed from the
 * screen's own layout fields, using the same arithmetic its render and click code uses. shown()
 * reads the screen's snapshot tag, and comparing its view with
 * HunterSocietyHubService.buildSnapshot confirms the client holds what the server built for that
 * tab. The tests cover refusal without a tablet, tab navigation, a career-path action, closing
 * once the tablet is gone, and a deposit confirmed with Enter. Each click helper assumes the intro
 * was skipped first.
 */
package com.welrebex.huntersociety.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.registry.HunterSocietyItems;
import com.welrebex.huntersociety.ui.HunterSocietyHubService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterSocietyHubScreenTest {
    @TempDir
    Path runDir;

    private static CompoundTag shown(Minecraft mc) {
        // assertInstanceOf also checks that the hub is still the open screen.
        return (CompoundTag) ScreenInput.get(assertInstanceOf(HunterSocietyHubScreen.class, mc.screen), "snapshot");
    }

    /** The first click while the opening card animates only skips it; (0, 0) is outside the panel. */
    private static void skipIntro(Minecraft mc) {
        // Without this skip, the first real click would only end the animation.
        mc.click(0, 0);
    }

    /** Clicks a primary navigation entry where renderNav draws it (contentX + 2, steps of width + 4). */
    private static void clickSection(Minecraft mc, String label) {
        HunterSocietyHubScreen hub = (HunterSocietyHubScreen) mc.screen;
        // Entries are laid out left to right from here.
        int x = ScreenInput.intField(hub, "contentX") + 2;
        for (Object spec : (List<?>) ScreenInput.call(hub, "primaryNav")) {
            // Each entry's x is the sum of the widths before it plus a gap of 4 after each; widths
            // 50 and 60 put the third entry at contentX + 2 + 54 + 64 = contentX + 120.
            int w = (Integer) ScreenInput.call(hub, "primaryItemWidth", spec);
            if (((HunterSocietyHubNavigation.SectionSpec) spec).label().equals(label)) {
                // The primary row starts at navTop and is navRowH tall.
                assertTrue(ScreenInput.clickRect(mc, x, ScreenInput.intField(hub, "navTop"), w, ScreenInput.intField(hub, "navRowH")));
                return;
            }
            x += w + 4;
        }
        throw new AssertionError("no section " + label);
    }

    /** Clicks a secondary tab where renderNav draws it (contentX + 6, one row below, steps of width + 3). */
    private static void clickSubTab(Minecraft mc, String label) {
        HunterSocietyHubScreen hub = (HunterSocietyHubScreen) mc.screen;
        // Secondary tabs start 6 in from the content edge and sit one navRowH below the primary
        // row.
        int x = ScreenInput.intField(hub, "contentX") + 6;
        int rowH = ScreenInput.intField(hub, "navRowH");
        for (Object spec : (List<?>) ScreenInput.call(hub, "secondaryTabs")) {
            int w = (Integer) ScreenInput.call(hub, "secondaryItemWidth", spec);
            if (((HunterSocietyHubNavigation.TabSpec) spec).label().equals(label)) {
                assertTrue(ScreenInput.clickRect(mc, x, ScreenInput.intField(hub, "navTop") + rowH, w, rowH));
                return;
            }
            // Secondary tabs step by width + 3, not width + 4 as the primary entries do.
            x += w + 3;
        }
        throw new AssertionError("no tab " + label);
    }

    @Test
    void keyHWithATabletOpensTheHubOnTheOverviewAndTabsShowTheirSnapshots() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.hunter(game.player, 3, 30, 1000);
            // With the career path already set to RANKER, the hub opens on the overview; the next
            // test, with no path set, opens on "path".
            game.society().getOrCreatePlayerProfile(game.player.getUUID()).careerPath = PlayerCareerPath.RANKER;
            Minecraft mc = game.client();

            // Without a tablet the server refuses and says so.
            mc.pressKey(InputConstants.KEY_H);
            game.tick(1);
            // The refusal opens no screen, only a chat line.
            assertNull(mc.screen);
            assertEquals("[Hunter Society] You need a Hunter Tablet in your inventory to open the Hunter Network.",
                    mc.getChatMessages().get(mc.getChatMessages().size() - 1).getString());

            game.player.getInventory().add(new ItemStack(HunterSocietyItems.HUNTER_TABLET.get()));
            mc.pressKey(InputConstants.KEY_H);
            game.tick(1);
            HunterSocietyHubScreen hub = assertInstanceOf(HunterSocietyHubScreen.class, mc.screen);
            assertEquals("overview", hub.currentTab());
            CompoundTag opened = shown(mc);
            assertEquals("RANKER", opened.getString("hubMode"));
            assertEquals("TABLET", opened.getString("accessMode"));
            // The view must equal one built directly on the server for the same tab and TABLET
            // access, so the client shows exactly what the service produced.
            assertEquals(HunterSocietyHubService.buildSnapshot(game.player, "overview", 1, "", "", "TABLET").getCompound("view"),
                    opened.getCompound("view"));
            skipIntro(mc);
            ScreenInput.assertDrawn(mc);

            clickSection(mc, "Rankings");
            assertEquals("ranking", hub.currentTab());
            CompoundTag ranking = shown(mc).getCompound("view");
            assertEquals(HunterSocietyHubService.buildSnapshot(game.player, "ranking", 1, "", "", "TABLET").getCompound("view"), ranking);
            // Tag type 10 is the NBT compound type, so this reads the list of compound rows.
            assertTrue(ranking.getList("hunterRows", 10).size() > 0);
            ScreenInput.assertDrawn(mc);

            clickSubTab(mc, "Contacts");
            assertEquals("contacts", hub.currentTab());
            // The tab name in the snapshot changes as well as the screen's current tab.
            assertEquals("contacts", shown(mc).getString("tab"));
            ScreenInput.assertDrawn(mc);

            clickSection(mc, "Guilds");
            // The Guilds section opens on its directory tab.
            assertEquals("directory", shown(mc).getString("tab"));
            assertTrue(shown(mc).getCompound("view").getList("rows", 10).size() > 0);
            ScreenInput.assertDrawn(mc);
        }
    }

    @Test
    void aButtonSendsItsHubActionAndTheScreenShowsTheAnswerUntilTheTabletIsGone() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.hunter(game.player, 3, 30, 1000);
            game.player.getInventory().add(new ItemStack(HunterSocietyItems.HUNTER_TABLET.get()));
            Minecraft mc = game.client();
            mc.pressKey(InputConstants.KEY_H);
            game.tick(1);
            HunterSocietyHubScreen hub = assertInstanceOf(HunterSocietyHubScreen.class, mc.screen);
            // With no career path chosen, the hub opens on the path choice.
            assertEquals("path", hub.currentTab());
            skipIntro(mc);
            ScreenInput.assertDrawn(mc);

            // BECOME A RANKER sits at the foot of the right-hand card, as renderPathChoice lays it out.
            int x = ScreenInput.intField(hub, "contentX") + 10;
            int y = ScreenInput.intField(hub, "contentY") + 10;
            int cardW = Math.max(110, (ScreenInput.intField(hub, "contentW") - 20 - 10) / 2);
            int cardH = Math.max(138, Math.min(220,
                    ScreenInput.intField(hub, "panelY") + ScreenInput.intField(hub, "panelH") - 18 - y));
            assertTrue(ScreenInput.clickRect(mc, x + cardW + 10 + 14, y + cardH - 30, cardW - 28, 20));

            assertEquals("Ranker path selected. Build your Hunter career and choose which guild deserves you.",
                    shown(mc).getString("feedback"));
            // Choosing a path moves the hub to the overview.
            assertEquals("overview", hub.currentTab());

            // With the tablet gone, Refresh gets a closeHub answer: the hub closes and says why.
            game.player.getInventory().items.replaceAll(stack -> ItemStack.EMPTY);
            // Refresh is 76 wide at the right edge of the content area, 10 below the page header.
            int refreshX = ScreenInput.intField(hub, "contentX") + ScreenInput.intField(hub, "contentW") - 76;
            assertTrue(ScreenInput.clickRect(mc, refreshX, ScreenInput.intField(hub, "pageHeaderY") + 10, 76, 18));
            // The closeHub answer closes the screen on the client.
            assertNull(mc.screen);
            assertEquals("[Hunter Society] Hunter Society session closed: access device unavailable.",
                    mc.getChatMessages().get(mc.getChatMessages().size() - 1).getString());
        }
    }
    @Test
    void enterConfirmsTheTallerAmountDialog() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.foundGuild(game.player, "Enter Guild", 10_000);
            Minecraft mc = game.client();
            // The treasury is kept from a guild computer: placed on the ground, then used.
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HunterSocietyItems.GUILD_COMPUTER.get()));
            // The first use targets the top of (0, 63, 0) to place the computer at y = 64; the
            // second targets that block, and using the computer opens the hub.
            for (int y = 63; y <= 64; y++) {
                game.player.gameMode.useItemOn(game.player, game.player.level(), game.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(new Vec3(0.5, y + 1, 0.5), Direction.UP, new BlockPos(0, y, 0)));
            }
            HunterSocietyHubScreen hub = assertInstanceOf(HunterSocietyHubScreen.class, mc.screen);
            skipIntro(mc);
            clickSection(mc, "Guild");
            clickSubTab(mc, "Finances");
            // Deposit sits at the foot of the treasury box, as clickFinances lays it out.
            int y = ScreenInput.intField(hub, "contentY") + 18 + 24 + 64 + 118 - 28;
            // Half of the content width minus 54, but never under 72; a contentW of 300 gives 123.
            int bw = Math.max(72, (ScreenInput.intField(hub, "contentW") - 24 - 24 - 6) / 2);
            assertTrue(ScreenInput.clickRect(mc, ScreenInput.intField(hub, "contentX") + 24, y, bw, 20));
            // Eight backspaces clear whatever amount the field was prefilled with, up to eight
            // characters.
            for (int i = 0; i < 8; i++) mc.pressKey(InputConstants.KEY_BACKSPACE);
            mc.type("1234");
            mc.pressKey(InputConstants.KEY_RETURN);
            // The typed amount, confirmed with Enter, moves exactly 1234 into the treasury of the
            // player's guild.
            assertEquals(1234, GuildTreasuryManager.balance(game.guilds().getGuildForPlayer(game.player.getUUID()), game.society()));
        }
    }
}

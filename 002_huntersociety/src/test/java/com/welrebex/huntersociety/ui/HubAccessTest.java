package com.welrebex.huntersociety.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.client.HunterSocietyHubScreen;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening the hub and keeping its session: the tablet, the guild computer, and what each access allows. */
class HubAccessTest {
    @TempDir
    Path runDir;

    @Test
    void tabletOpensTheHubOnOverviewAndNoTabletIsRefused() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Minecraft client = game.client();
            HunterSocietyNetwork.requestTabletOpen();
            assertNull(client.screen);
            assertTrue(game.chatText().contains("You need a Hunter Tablet in your inventory to open the Hunter Network."));

            game.hunter(game.player, 2, 10, 0);
            Hub.openTablet(game);
            Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            client.setScreen(null);
            HunterSocietyNetwork.requestTabletOpen();
            assertInstanceOf(HunterSocietyHubScreen.class, client.screen);
            CompoundTag opened = Hub.last();
            assertEquals("overview", opened.getString("tab"));
            assertEquals("TABLET", opened.getString("accessMode"));
            assertEquals("RANKER", opened.getString("hubMode"));
            assertEquals("Portable Hunter Network connected.", opened.getString("feedback"));
            assertEquals("Dev", opened.getCompound("player").getString("name"));
            assertTrue(Hub.view(opened).contains("transferAttempts"));
        }
    }

    @Test
    void sessionClosesWhenTheTabletIsGone() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Minecraft client = game.client();
            Hub.openTablet(game);
            Hub.takeTablets(game.player);
            CompoundTag closed = Hub.request("overview");
            assertTrue(closed.getBoolean("closeHub"));
            assertEquals("Hunter Society session closed: access device unavailable.", closed.getString("feedback"));
            assertNull(client.screen);

            // The session is gone: an action gets the same close order, even with a tablet back.
            Hub.giveTablet(game.player);
            CompoundTag refused = Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            assertTrue(refused.getBoolean("closeHub"));
            assertEquals("UNCHOSEN", game.society().getOrCreatePlayerProfile(game.player.getUUID()).careerPath.name());
        }
    }

    @Test
    void computerOnlyActionsAreRefusedOnATabletAndTheComputerFallsBackToIt() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Access Guild");
            CompoundTag refused = Hub.act("management", "RENAME_GUILD", "Other Name", 0, "");
            assertEquals("Guild Computer access required for this administrative action.", refused.getString("feedback"));
            assertEquals("Access Guild", refused.getCompound("player").getString("guildName"));
            assertEquals("overview", refused.getString("tab"));

            Hub.placeAndUseComputer(game);
            CompoundTag renamed = Hub.act("management", "RENAME_GUILD", "Other Name", 0, "");
            assertEquals("COMPUTER", renamed.getString("accessMode"));
            assertEquals("management", renamed.getString("tab"));
            assertEquals("Other Name", renamed.getCompound("player").getString("guildName"));

            // Walking more than 8 blocks away drops the computer link back to the tablet the player carries.
            game.player.teleportTo(20, 64, 20);
            assertEquals("TABLET", Hub.request("management").getString("accessMode"));
            game.player.teleportTo(0.5, 64, 3.5);
            assertEquals("TABLET", Hub.request("overview").getString("accessMode"));
            Hub.takeTablets(game.player);
            assertTrue(Hub.request("overview").getBoolean("closeHub"));
        }
    }
}

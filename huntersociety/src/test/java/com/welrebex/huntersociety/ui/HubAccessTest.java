package com.welrebex.huntersociety.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening the hub and keeping its session: the tablet, the guild computer, and what each access allows. */
class HubAccessTest {
    @TempDir
    Path runDir;

    @Test
    void aClosedSessionRefusesActionsEvenWithTheTabletBack() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.openTablet(game);
            // Without any tablet the session is closed, and the next request gets only the close
            // order.
            Hub.takeTablets(game.player);
            assertTrue(Hub.request("overview").getBoolean("closeHub"));

            // The session is gone: an action gets the same close order, even with a tablet back.
            Hub.giveTablet(game.player);
            CompoundTag refused = Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            assertTrue(refused.getBoolean("closeHub"));
            // The refused action changed nothing: the path is still UNCHOSEN.
            assertEquals("UNCHOSEN", game.society().getOrCreatePlayerProfile(game.player.getUUID()).careerPath.name());
        }
    }

    @Test
    void computerOnlyActionsAreRefusedOnATabletAndTheComputerFallsBackToIt() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Access Guild");
            // On a tablet the rename is refused, the old name stays and the hub falls back to
            // overview.
            CompoundTag refused = Hub.act("management", "RENAME_GUILD", "Other Name", 0, "");
            assertEquals("Guild Computer access required for this administrative action.", refused.getString("feedback"));
            assertEquals("Access Guild", refused.getCompound("player").getString("guildName"));
            assertEquals("overview", refused.getString("tab"));

            // Using the computer switches the session to COMPUTER access, so the same action now
            // goes through.
            Hub.placeAndUseComputer(game);
            CompoundTag renamed = Hub.act("management", "RENAME_GUILD", "Other Name", 0, "");
            assertEquals("COMPUTER", renamed.getString("accessMode"));
            assertEquals("management", renamed.getString("tab"));
            assertEquals("Other Name", renamed.getCompound("player").getString("guildName"));

            // Walking more than 8 blocks away drops the computer link back to the tablet the player carries.
            game.player.teleportTo(20, 64, 20);
            assertEquals("TABLET", Hub.request("management").getString("accessMode"));
            // Coming back within range doesn't restore the link; the computer must be used again.
            game.player.teleportTo(0.5, 64, 3.5);
            assertEquals("TABLET", Hub.request("overview").getString("accessMode"));
        }
    }
}

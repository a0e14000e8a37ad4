package com.welrebex.huntersociety.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tutorial prompt shows once per game session (HunterSocietyTutorialState keeps that in static fields). The
 * tutorial's RESET PROGRESS button allows it again and leaving the world restarts the 60-tick wait, so the test
 * starts from there whatever ran before it in the test JVM.
 */
class HunterSocietyTutorialTest {
    @TempDir
    Path runDir;

    /** The saved progress, read from the file the tutorial state writes to. */
    private static Properties saved() throws IOException {
        // FILE is a static field; the check pins only its last two path parts.
        Path file = (Path) ScreenInput.get(HunterSocietyTutorialState.class, "FILE");
        assertEquals(Path.of("config", "hunter_society_tutorial.properties"), file.subpath(file.getNameCount() - 2, file.getNameCount()));
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** Clicks RESET PROGRESS under the chapter list, which clears the saved progress at once. */
    private static void resetProgress(Minecraft mc) {
        Screen tutorial = mc.screen;
        // The panel is held to 900 x 520 with a 10 margin per side. The sidebar is a quarter of
        // it, clamped to 174..230, so a 427-wide screen gives panelW 407 and sidebar 174.
        int panelW = Math.min(900, tutorial.width - 20);
        int panelH = Math.min(520, tutorial.height - 20);
        int sidebarW = Math.min(230, Math.max(174, panelW / 4));
        // RESET PROGRESS is inset 10, sits 38 above the panel foot and is 24 high.
        assertTrue(ScreenInput.clickRect(mc, (tutorial.width - panelW) / 2 + 10, (tutorial.height - panelH) / 2 + panelH - 38, sidebarW - 20, 24));
    }

    @Test
    void thePromptOpensTheWelcomeScreenAfterJoiningAndProgressIsSavedUnderTheConfigFolder() throws IOException {
        try (GameHarness game = GameHarness.start(runDir)) {
            Minecraft mc = game.client();
            // The tutorial is opened directly, with no parent screen, only to reach the reset
            // button.
            mc.setScreen(new HunterSocietyTutorialScreen(null));
            resetProgress(mc);
            // 30 ticks is short of the 60-tick wait, so the prompt has not opened yet.
            game.tick(30);
            // Leaving the world and joining again starts the 60-tick wait over.
            mc = Minecraft.start(game.player);
            // After 59 ticks no screen is open yet; the 60th tick opens the welcome screen.
            game.tick(59);
            assertNull(mc.screen);
            game.tick(1);
            HunterSocietyTutorialWelcomeScreen welcome = assertInstanceOf(HunterSocietyTutorialWelcomeScreen.class, mc.screen);
            ScreenInput.assertDrawn(mc);

            // START is the third of the buttons along the foot of the welcome panel.
            int w = Math.min(560, welcome.width - 36);
            int h = Math.min(300, welcome.height - 36);
            // The margins take 44 and two 8-wide gaps take 16 of the width; the rest is split into
            // three buttons.
            int bw = (w - 44 - 16) / 3;
            assertTrue(ScreenInput.clickRect(mc, (welcome.width - w) / 2 + 14 + (bw + 8) * 2, (welcome.height - h) / 2 + h - 42, bw, 26));
            HunterSocietyTutorialScreen tutorial = assertInstanceOf(HunterSocietyTutorialScreen.class, mc.screen);
            ScreenInput.assertDrawn(mc);

            // NEXT (bottom right of the chapter column) completes "getting_started" and turns to "hunters".
            int panelW = Math.min(900, tutorial.width - 20);
            int panelH = Math.min(520, tutorial.height - 20);
            // NEXT is 72 wide and ends 22 inside the panel's right edge.
            int chapterRight = (tutorial.width - panelW) / 2 + panelW - 22;
            assertTrue(ScreenInput.clickRect(mc, chapterRight - 72, (tutorial.height - panelH) / 2 + panelH - 38, 72, 24));
            // Index 1 is the second chapter, "hunters".
            assertEquals(1, ScreenInput.intField(tutorial, "selected"));
            ScreenInput.assertDrawn(mc);

            Properties progress = saved();
            assertEquals("getting_started", progress.getProperty("completedChapters"));
            assertEquals("0", progress.getProperty("completedVersion"));
            assertEquals("false", progress.getProperty("disabled"));

            resetProgress(mc);
            // Reset writes an empty chapter list at once, without closing the screen.
            assertEquals("", saved().getProperty("completedChapters"));
        }
    }
}

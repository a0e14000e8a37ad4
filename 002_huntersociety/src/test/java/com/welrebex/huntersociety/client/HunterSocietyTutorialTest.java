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
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tutorial prompt shows once per game session (HunterSocietyTutorialState keeps it, and the file it saves to, in
 * static fields), so this class runs first in the test JVM (junit-platform.properties orders classes by @Order).
 */
@Order(1)
class HunterSocietyTutorialTest {
    @TempDir
    Path runDir;

    private static Properties saved(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void thePromptOpensTheWelcomeScreenAfterJoiningAndProgressIsSavedUnderTheConfigFolder() throws IOException {
        try (GameHarness game = GameHarness.start(runDir)) {
            Minecraft mc = game.client();
            game.tick(30);
            // Leaving the world and joining again starts the 60-tick wait over.
            mc = Minecraft.start(game.player);
            game.tick(59);
            assertNull(mc.screen);
            game.tick(1);
            HunterSocietyTutorialWelcomeScreen welcome = assertInstanceOf(HunterSocietyTutorialWelcomeScreen.class, mc.screen);
            ScreenInput.assertDrawn(mc);

            // START is the third of the buttons along the foot of the welcome panel.
            int w = Math.min(560, welcome.width - 36);
            int h = Math.min(300, welcome.height - 36);
            int bw = (w - 44 - 16) / 3;
            assertTrue(ScreenInput.clickRect(mc, (welcome.width - w) / 2 + 14 + (bw + 8) * 2, (welcome.height - h) / 2 + h - 42, bw, 26));
            HunterSocietyTutorialScreen tutorial = assertInstanceOf(HunterSocietyTutorialScreen.class, mc.screen);
            ScreenInput.assertDrawn(mc);

            // NEXT (bottom right of the chapter column) completes "getting_started" and turns to "hunters".
            int panelW = Math.min(900, tutorial.width - 20);
            int panelH = Math.min(520, tutorial.height - 20);
            int sidebarW = Math.min(230, Math.max(174, panelW / 4));
            int chapterRight = (tutorial.width - panelW) / 2 + panelW - 22;
            int footY = (tutorial.height - panelH) / 2 + panelH - 38;
            assertTrue(ScreenInput.clickRect(mc, chapterRight - 72, footY, 72, 24));
            assertEquals(1, ScreenInput.intField(tutorial, "selected"));
            ScreenInput.assertDrawn(mc);

            Path file = runDir.resolve("config").resolve("hunter_society_tutorial.properties");
            Properties progress = saved(file);
            assertEquals("getting_started", progress.getProperty("completedChapters"));
            assertEquals("0", progress.getProperty("completedVersion"));
            assertEquals("false", progress.getProperty("disabled"));

            // RESET PROGRESS (under the chapter list) clears the saved chapters at once.
            assertTrue(ScreenInput.clickRect(mc, (tutorial.width - panelW) / 2 + 10, footY, sidebarW - 20, 24));
            assertEquals("", saved(file).getProperty("completedChapters"));
        }
    }
}

/*
 * Opens the tutorial welcome screen once the player has been in a world long enough; it is called
 * from the client tick. joinedTicks counts ticks since both the player and the level became
 * present, is capped at 100, and resets whenever either is missing. At 60 ticks or more, with no
 * screen open, it asks HunterSocietyTutorialState and marks the session prompted before opening
 * the screen, so the next tick doesn't open it again.
 */
package com.welrebex.huntersociety.client;

import net.minecraft.client.Minecraft;

public final class HunterSocietyTutorialManager {
    private static int joinedTicks;
    private static boolean hadWorld;

    private HunterSocietyTutorialManager() {
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            joinedTicks = 0;
            hadWorld = false;
            return;
        }
        if (!hadWorld) {
            hadWorld = true;
            joinedTicks = 0;
        }
        if (joinedTicks < 100) {
            joinedTicks++;
        }
        if (joinedTicks < 60 || minecraft.screen != null) {
            return;
        }
        if (!HunterSocietyTutorialState.shouldPrompt()) {
            return;
        }
        HunterSocietyTutorialState.markPromptedThisSession();
        minecraft.setScreen(new HunterSocietyTutorialWelcomeScreen(null));
    }
}

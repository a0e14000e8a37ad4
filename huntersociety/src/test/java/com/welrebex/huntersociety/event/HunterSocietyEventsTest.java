/*
 * Drives the server lifecycle through harness ticks and checks three things. The NPC guild
 * bootstrap creates the core guilds at start and the rest over later ticks. The Society simulation
 * cycle advances once per game day. The tablet access mode is set by using the item and cleared
 * when the player leaves.
 */
package com.welrebex.huntersociety.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.hq.HunterSocietyAccessManager;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterSocietyEventsTest {
    @TempDir
    Path runDir;

    @Test
    void serverEventsRunTheSociety() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // Started: the core NPC guilds exist at once, the rest are queued for the ticks.
            assertEquals(5, game.society().allProfiles().size());
            assertEquals(0, game.society().getSimulationCycle());

            // The counter limits the wait to 400 ticks, so a bootstrap that never finishes ends
            // the loop and the size check fails instead of the test hanging.
            int ticks = 0;
            while (!NpcGuildBootstrap.isComplete(game.server) && ticks++ < 400) game.tick(1);
            // Cycle 1 appears only on the tick after the bootstrap completes.
            game.tick(1);
            assertEquals(200, game.society().allProfiles().size());
            assertEquals(1, game.society().getSimulationCycle());
            // A Society day is 24,000 ticks of game time.
            game.tick(23_998);
            assertEquals(1, game.society().getSimulationCycle());
            game.tick(1);
            assertEquals(2, game.society().getSimulationCycle());

            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("hunter_society", "hunter_tablet"))));
            // Using the hunter_tablet item sets the player's access mode to TABLET.
            game.player.gameMode.useItem(game.player, game.player.serverLevel(), game.player.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertEquals(HunterSocietyAccessManager.TABLET, HunterSocietyAccessManager.currentMode(game.player));
            // Removing the player from the player list resets their access mode to NONE.
            game.server.getPlayerList().remove(game.player);
            assertEquals(HunterSocietyAccessManager.NONE, HunterSocietyAccessManager.currentMode(game.player));
        }
    }
}

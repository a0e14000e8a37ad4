package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.gameplay.HunterSocietyGameRules;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path runDir;

    @Test
    void loaderStartsTheModAndItsContent() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertTrue(HunterSocietyGameRules.soloPowerRequirement(game.server.overworld()));
            for (String item : new String[]{"hunter_tablet", "hq_planner", "guild_storage_linker", "guild_computer"}) {
                assertNotNull(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("hunter_society", item)), item);
            }
            assertNotNull(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("hunter_society", "guild_computer")));
            assertTrue(game.command("/hs help") > 0);
            System.out.println(game.chatText());
            assertTrue(game.command("/hs guild status") > 0);
            System.out.println(game.chatText());
            game.tick(40);
            System.out.println(game.chatText());
        }
    }
}

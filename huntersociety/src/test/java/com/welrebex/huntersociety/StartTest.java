package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.gameplay.HunterSocietyGameRules;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path runDir;

    /**
     * The start as the game runs it: the loader constructs the mod and fires the registration events. The game rule
     * is registered through the accessor mixins, whose bodies throw until the mixin agent applies them. (The payloads
     * are registered too; every hub and gate test sends them.)
     */
    @Test
    void loaderRegistersTheGameRuleAndContent() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // The rule is readable and true, so its registration went through.
            assertTrue(HunterSocietyGameRules.soloPowerRequirement(game.server.overworld()));
            // These are exact sets: a stray or missing entry under the mod's namespace fails the
            // test.
            assertEquals(Set.of("hunter_tablet", "hq_planner", "guild_storage_linker", "guild_computer"),
                    modPaths(BuiltInRegistries.ITEM));
            assertEquals(Set.of("guild_computer"), modPaths(BuiltInRegistries.BLOCK));
            assertEquals(Set.of("hunter_society"), modPaths(BuiltInRegistries.CREATIVE_MODE_TAB));
        }
    }

    /**
     * Paths of the registry's ids in the mod's namespace; vanilla and SLR entries drop out.
     */
    private static Set<String> modPaths(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(HunterSociety.MOD_ID))
                .map(ResourceLocation::getPath).collect(Collectors.toSet());
    }
}

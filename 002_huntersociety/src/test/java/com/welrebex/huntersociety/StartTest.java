package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.gameplay.HunterSocietyGameRules;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path runDir;

    /**
     * The start as the game runs it: the loader constructs the mod and fires the registration events. The game rule
     * is registered through the accessor mixins, whose bodies throw until the mixin agent applies them.
     */
    @Test
    void loaderRegistersTheGameRuleContentAndPayloads() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertTrue(HunterSocietyGameRules.soloPowerRequirement(game.server.overworld()));
            assertEquals(Set.of("hunter_tablet", "hq_planner", "guild_storage_linker", "guild_computer"),
                    modPaths(BuiltInRegistries.ITEM));
            assertEquals(Set.of("guild_computer"), modPaths(BuiltInRegistries.BLOCK));
            assertEquals(Set.of("hunter_society"), modPaths(BuiltInRegistries.CREATIVE_MODE_TAB));

            // Each payload goes through its registered codec in its own direction; an unregistered payload or one
            // sent the wrong way throws.
            CompoundTag data = new CompoundTag();
            List<CustomPacketPayload> toServer = List.of(
                    new HunterSocietyNetwork.HubOpenRequestPayload("tablet"),
                    new HunterSocietyNetwork.HubRequestPayload("overview", 1, ""),
                    new HunterSocietyNetwork.HubActionPayload("BOOTSTRAP", "", 0L, "", "overview", 1, ""),
                    new HunterSocietyNetwork.GateEntryActionPayload("", "cancel"),
                    new HunterSocietyNetwork.CombatControlPayload("ally"));
            List<CustomPacketPayload> toClient = List.of(
                    new HunterSocietyNetwork.HubOpenDataPayload(data),
                    new HunterSocietyNetwork.HubDataPayload(data),
                    new HunterSocietyNetwork.GateEntryDataPayload(data),
                    new HunterSocietyNetwork.PlannerDataPayload(data),
                    new HunterSocietyNetwork.CombatRelationDataPayload(data));
            for (CustomPacketPayload payload : toServer) NetworkRegistry.deliver(payload, true, null);
            for (CustomPacketPayload payload : toClient) NetworkRegistry.deliver(payload, false, null);
        }
    }

    private static Set<String> modPaths(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(HunterSociety.MOD_ID))
                .map(ResourceLocation::getPath).collect(Collectors.toSet());
    }
}

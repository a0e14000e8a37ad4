/*
 * Registers one creative-mode tab whose icon and contents all come from HunterSocietyItems, so the
 * item register must be active for the tab to resolve its entries.
 */
package com.welrebex.huntersociety.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HunterSocietyCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "hunter_society");

    public static final Supplier<CreativeModeTab> HUNTER_SOCIETY = CREATIVE_MODE_TABS.register(
            "hunter_society",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.hunter_society.hunter_society"))
                    .icon(() -> new ItemStack(HunterSocietyItems.HUNTER_TABLET.get()))
                    .displayItems((parameters, output) -> {
                        // Entries appear in the tab in exactly this order.
                        output.accept(HunterSocietyItems.HUNTER_TABLET.get());
                        output.accept(HunterSocietyItems.HQ_PLANNER.get());
                        output.accept(HunterSocietyItems.GUILD_STORAGE_LINKER.get());
                        output.accept(HunterSocietyItems.GUILD_COMPUTER.get());
                    })
                    .build()
    );

    private HunterSocietyCreativeTabs() {
    }
}

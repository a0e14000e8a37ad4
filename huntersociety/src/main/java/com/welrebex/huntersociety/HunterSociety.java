/*
 * Mod entry point that NeoForge constructs with the mod event bus. It initialises the game rules,
 * attaches the block, item and creative-tab registers to that bus, and hooks network registration.
 */
package com.welrebex.huntersociety;

import com.mojang.logging.LogUtils;
import com.welrebex.huntersociety.gameplay.HunterSocietyGameRules;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.registry.HunterSocietyBlocks;
import com.welrebex.huntersociety.registry.HunterSocietyCreativeTabs;
import com.welrebex.huntersociety.registry.HunterSocietyItems;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(HunterSociety.MOD_ID)
public final class HunterSociety
{
    public static final String MOD_ID = "hunter_society";
    public static final Logger LOGGER = LogUtils.getLogger();

    public HunterSociety(IEventBus modEventBus)
    {
        HunterSocietyGameRules.init();
        HunterSocietyBlocks.BLOCKS.register(modEventBus);
        HunterSocietyItems.ITEMS.register(modEventBus);
        HunterSocietyCreativeTabs.CREATIVE_MODE_TABS.register(modEventBus);
        // Network registration runs later, when the bus fires the event this listener accepts, not
        // during construction.
        modEventBus.addListener(HunterSocietyNetwork::register);
        LOGGER.info("Loading Solo Leveling: Hunter Society 0.17.0.14");
    }
}

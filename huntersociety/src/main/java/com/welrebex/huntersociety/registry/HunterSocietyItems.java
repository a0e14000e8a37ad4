/*
 * Registers four items under "hunter_society": three items built from their own classes'
 * constructors and a plain BlockItem for the guild computer block, each limited to a stack size of
 * one.
 */
package com.welrebex.huntersociety.registry;

import com.welrebex.huntersociety.item.GuildStorageLinkerItem;
import com.welrebex.huntersociety.item.HeadquartersPlannerItem;
import com.welrebex.huntersociety.item.HunterTabletItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HunterSocietyItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hunter_society");

    public static final DeferredItem<HunterTabletItem> HUNTER_TABLET = ITEMS.registerItem(
            "hunter_tablet",
            HunterTabletItem::new,
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<HeadquartersPlannerItem> HQ_PLANNER = ITEMS.registerItem(
            "hq_planner",
            HeadquartersPlannerItem::new,
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<GuildStorageLinkerItem> GUILD_STORAGE_LINKER = ITEMS.registerItem(
            "guild_storage_linker",
            GuildStorageLinkerItem::new,
            new Item.Properties().stacksTo(1)
    );

    /**
     * registerSimpleBlockItem wraps the deferred block from HunterSocietyBlocks, so the block
     * register must also be attached to the event bus for this item to resolve its block.
     */
    public static final DeferredItem<BlockItem> GUILD_COMPUTER = ITEMS.registerSimpleBlockItem(
            "guild_computer",
            HunterSocietyBlocks.GUILD_COMPUTER,
            new Item.Properties().stacksTo(1)
    );

    private HunterSocietyItems() {
    }
}

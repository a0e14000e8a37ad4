// Stand-in for the host mod's (SLR) item registry: the items callers name through holders, plus the plain SLR
// items the society's shop catalog and hunter equipment look up by id.
package net.solocraft.init;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.solocraft.SololevelingMod;
import net.solocraft.item.HunterIDItem;

public class SololevelingModItems {
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems(SololevelingMod.MODID);

    public static final DeferredItem<Item> MANA_CRYSTAL_E = crystal("mana_crystal_e", Rarity.COMMON);
    public static final DeferredItem<Item> MANA_CRYSTAL_D = crystal("mana_crystal_d", Rarity.COMMON);
    public static final DeferredItem<Item> MANA_CRYSTAL_C = crystal("mana_crystal_c", Rarity.UNCOMMON);
    public static final DeferredItem<Item> MANA_CRYSTAL_B = crystal("mana_crystal_b", Rarity.UNCOMMON);
    public static final DeferredItem<Item> MANA_CRYSTAL_A = crystal("mana_crystal_a", Rarity.RARE);
    public static final DeferredItem<Item> MANA_CRYSTAL_S = crystal("mana_crystal_s", Rarity.EPIC);
    public static final DeferredItem<Item> GOLIATH_ARMOR_HELMET = gear("goliath_armor_helmet", 900, Rarity.EPIC);
    public static final DeferredItem<Item> GOLIATH_ARMOR_CHESTPLATE = gear("goliath_armor_chestplate", 1300, Rarity.EPIC);
    public static final DeferredItem<Item> GOLIATH_ARMOR_LEGGINGS = gear("goliath_armor_leggings", 1200, Rarity.EPIC);
    public static final DeferredItem<Item> GOLIATH_ARMOR_BOOTS = gear("goliath_armor_boots", 800, Rarity.EPIC);
    public static final DeferredItem<Item> DRAGON_SHORTSWORD = gear("dragon_shortsword", 1800, Rarity.EPIC);
    public static final DeferredItem<Item> MAGIC_READER = REGISTRY.registerItem("magic_reader", Item::new, new Item.Properties().stacksTo(1));
    public static final DeferredItem<HunterIDItem> HUNTER_ID = REGISTRY.registerItem("hunter_id", HunterIDItem::new, new Item.Properties().stacksTo(1));

    /** Weapons by id, durability 1000 (rare) or 2000 (epic). */
    private static final List<String> WEAPONS = List.of("e_tier_sword", "d_tier_sword", "c_tier_sword", "b_tier_sword",
            "a_tier_sword", "s_tier_sword", "dagger_karambit_e", "dagger_knight_d", "dagger_chain_c", "dagger_golden_b",
            "dagger_heat_a", "dagger_duolity_a", "sword_curved_d", "sword_warrior_d", "sword_twinwing_c", "sword_enriched_b",
            "sword_nature_b", "mana_gun", "griamore", "storm_griamore", "spirit_bow", "katana_s", "katana_stier", "frost_blade",
            "hammer", "war_axe", "ice_spear", "emerald_dagger", "gravity_dagger", "mythic_dagger", "teleport_sai");
    private static final List<String> UNIQUE_WEAPONS = List.of("demon_kings_dagger", "demon_kings_long_sword", "barukas_dagger",
            "kasakas_venom_fangs", "kasakas_awakened_venom_fang", "kangs_dagger", "igrislongsword", "kamish_wrath",
            "kamish_wrath_2", "orb_of_avarice", "knight_killer", "radiru_blood_spear");
    private static final List<String> POTIONS = List.of("small_health_potion", "medium_health_potion", "large_health_potion",
            "small_mana_potion", "medium_mana_potion", "large_mana_potion", "small_fatigue_potion", "medium_fatigue_potion",
            "large_fatigue_potion");

    static {
        for (String name : WEAPONS) gear(name, 1000, Rarity.RARE);
        for (String name : UNIQUE_WEAPONS) gear(name, 2000, Rarity.EPIC);
        for (String name : POTIONS) REGISTRY.registerItem(name, Item::new, new Item.Properties().stacksTo(16));
    }

    private static DeferredItem<Item> crystal(String name, Rarity rarity) {
        return REGISTRY.registerItem(name, Item::new, new Item.Properties().rarity(rarity));
    }

    private static DeferredItem<Item> gear(String name, int durability, Rarity rarity) {
        return REGISTRY.registerItem(name, Item::new, new Item.Properties().durability(durability).rarity(rarity));
    }
}

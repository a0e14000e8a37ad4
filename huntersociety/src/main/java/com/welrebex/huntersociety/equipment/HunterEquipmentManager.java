/*
 * Gives each society hunter profile a seeded, repeatable weapon loadout, copies it into the hunter
 * entity's persistent NBT, and on every server tick puts those items into the entity's hands or
 * clears them. ensureLoadout fills in the profile fields. applyProfile writes them to the TAG_*
 * keys, and draw, sheath, triggerCombat and tickEntity read only those keys. applyProfile or
 * setRaidReady must therefore run before draw can equip anything. The blocklist and render-unsafe
 * sets filter item ids both when a loadout is generated and again when items are equipped, so a
 * stale stored id never reaches a hand.
 */
package com.welrebex.huntersociety.equipment;

import com.welrebex.huntersociety.combat.HunterVisibilityManager;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.solocraft.entity.HunterEntity;

/**
 * Visible society equipment assignment and Solo Leveling combat-holding behavior.
 */
public final class HunterEquipmentManager {
    /**
     * NBT keys on the entity's persistent data. The main, off and style keys are written by
     * applyProfile and are the only source draw equips from.
     */
    public static final String TAG_WEAPON_MAIN = "hs_weapon_main";
    public static final String TAG_WEAPON_OFF = "hs_weapon_off";
    public static final String TAG_WEAPON_STYLE = "hs_weapon_style";
    public static final String TAG_WEAPON_TIER = "hs_weapon_tier";
    public static final String TAG_WEAPON_QUALITY = "hs_weapon_quality";
    /**
     * Stores the game-time tick until which weapons stay drawn. An absent key reads as 0, which
     * counts as already expired.
     */
    public static final String TAG_COMBAT_UNTIL = "hs_weapon_combat_until";
    public static final String TAG_WEAPON_DRAWN = "hs_weapon_drawn";
    public static final String TAG_RAID_READY = "hs_weapon_raid_ready";

    /**
     * 100 ticks, which is five seconds at the game's 20 ticks per second. triggerCombat holds
     * weapons drawn for this long.
     */
    private static final long COMBAT_MEMORY_TICKS = 20L * 5L;
    /**
     * Each tick with an engaged target pushes the combat window at least this far ahead.
     */
    private static final long TARGET_MEMORY_TICKS = 32L;
    /**
     * Squared so it can be compared with distanceToSqr without a square root; 144 means 12 blocks.
     */
    private static final double ACTIVE_TARGET_DISTANCE_SQR = 12.0D * 12.0D;

    /**
     * Weapons whose semantic/registered behavior is too broad or risky to assign as ordinary society weapons.
     */
    private static final Set<String> NATURAL_BLACKLIST = Set.of(
            namespacedId("demon_kings_dagger"),
            namespacedId("demon_kings_long_sword"),
            namespacedId("barukas_dagger"),
            namespacedId("kasakas_venom_fangs"),
            namespacedId("kasakas_awakened_venom_fang"),
            namespacedId("kangs_dagger"),
            namespacedId("igrislongsword"),
            namespacedId("kamish_wrath"),
            namespacedId("kamish_wrath_2"),
            namespacedId("orb_of_avarice"),
            namespacedId("knight_killer")
    );

    /** Items that should never be used as visible continuous weapon assignments. */
    private static final Set<String> RENDER_UNSAFE = Set.of(namespacedId("radiru_blood_spear"));

    /**
     * Holds only static helpers and is never instantiated.
     */
    private HunterEquipmentManager() {
    }

    /** Generates or repairs once per spawned/created profile; it does not continuously overwrite a persisted loadout. */
    public static boolean ensureLoadout(SocietyHunterProfile profile) {
        // Returns true only when it writes a loadout. Callers can use that to tell whether the
        // profile changed.
        if (profile == null) return false;
        // A profile is repaired only if a loadout was already assigned. An unassigned profile is
        // simply generated.
        boolean repair = profile.weaponLoadoutAssigned && loadoutNeedsRepair(profile);
        if (profile.weaponLoadoutAssigned && !repair) return false;

        // equipmentPowerBonus is not reset here, so a bonus that is still positive carries through
        // the check further down.
        if (repair) {
            profile.weaponLoadoutAssigned = false;
            profile.weaponStyle = "";
            profile.mainWeaponId = "";
            profile.offWeaponId = "";
            profile.equipmentTier = 0;
            profile.equipmentQuality = 0;
        }

        // The seed comes only from identity, class and rank, so regenerating gives the same
        // loadout. Random draws happen in a fixed order: quality luck, then the dual-wield roll,
        // then pool picks. Reordering them changes every existing hunter's result.
        Random random = new Random(loadoutSeed(profile));
        // Rank score is clamped to 1..6, the tier range that weaponPool and equipmentPowerBonus
        // understand.
        int awakeningTier = Math.max(1, Math.min(6, HunterProgressionRules.rankScore(profile.rank)));
        int quality = equipmentQuality(profile, random);
        int tier = effectiveEquipmentTier(awakeningTier, quality);
        String role = normalizeClass(profile.hunterClass);
        String style;
        String main = "";
        String off = "";

        // Named canonical profiles get fixed styles, tiers and quality, compared
        // case-insensitively. For the first three, loadoutNeedsRepair checks exactly these values,
        // so any drift triggers a rebuild. Quality was already rolled above, so the random
        // sequence stays aligned.
        if (profile.canonical && profile.name != null && profile.name.equalsIgnoreCase("Thomas Andre")) {
            style = "UNARMED"; main = ""; off = ""; tier = 6; quality = 100;
            profile.equipmentPowerBonus = 0L;
        } else if (profile.canonical && profile.name != null && profile.name.equalsIgnoreCase("Go Gunhee")) {
            style = "UNARMED"; main = ""; off = ""; tier = 6; quality = 100;
            profile.equipmentPowerBonus = 0L;
        } else if (profile.canonical && profile.name != null && profile.name.equalsIgnoreCase("Liu Zhigang")) {
            style = "RULER_MANIFESTED"; main = ""; off = ""; tier = 6; quality = 100;
            profile.equipmentPowerBonus = 0L;
        } else if (profile.canonical && profile.name != null && profile.name.equalsIgnoreCase("Kang Taeshik")) {
            style = "DOUBLE_DAGGER"; tier = 5; quality = 100;
            main = namespacedId("dagger_heat_a"); off = namespacedId("dagger_duolity_a");
        } else if (role.equals("assassin")) {
            // There is a 55% chance of dual daggers. Given a non-blank main weapon, there is a 62%
            // chance the off hand copies it instead of drawing again.
            boolean dual = random.nextInt(100) < 55;
            style = dual ? "DOUBLE_DAGGER" : "SINGLE_DAGGER";
            List<String> pool = weaponPool(role, tier);
            main = chooseAllowed(pool, random);
            if (dual) {
                off = (!main.isBlank() && random.nextInt(100) < 62) ? main : chooseAllowed(pool, random);
                // If the second draw finds nothing allowed, the off hand falls back to the main
                // id, which may itself be blank.
                if (off.isBlank()) off = main;
            }
        } else {
            // Every non-assassin role gets one main weapon and an empty off hand. The style only
            // labels the role.
            style = switch (role) {
                case "mage", "healer" -> "FOCUS";
                case "ranger" -> "RANGED";
                case "tanker" -> "HEAVY";
                default -> "MELEE";
            };
            main = chooseAllowed(weaponPool(role, tier), random);
        }

        profile.weaponLoadoutAssigned = true;
        profile.weaponStyle = style;
        // Sanitizing lowercases each id and blanks any blocked one, so stored ids always pass
        // isNaturalAssignmentAllowed.
        profile.mainWeaponId = sanitizeNaturalWeapon(main);
        profile.offWeaponId = sanitizeNaturalWeapon(off);
        profile.equipmentTier = tier;
        profile.equipmentQuality = quality;
        // The bonus is only computed when none is stored yet and the style holds real items.
        // Unarmed and manifested styles keep the 0 set above.
        if (profile.equipmentPowerBonus <= 0L && !"UNARMED".equals(style) && !"RULER_MANIFESTED".equals(style)) {
            profile.equipmentPowerBonus = equipmentPowerBonus(tier, quality);
        }
        // Power is recalculated after the bonus is set so it includes the new bonus.
        HunterProgressionRules.recalculatePower(profile);
        return true;
    }

    /** Copies persisted society identity/equipment to the entity's NBT without granting Solo Leveling skills. */
    public static void applyProfile(HunterEntity hunter, SocietyHunterProfile profile) {
        // ensureLoadout runs first so the tags mirror an assigned loadout, even for a profile
        // loaded before it had one.
        if (hunter == null || profile == null) return;
        ensureLoadout(profile);
        CompoundTag tag = hunter.getPersistentData();
        putOrRemove(tag, TAG_WEAPON_MAIN, profile.mainWeaponId);
        putOrRemove(tag, TAG_WEAPON_OFF, profile.offWeaponId);
        putOrRemove(tag, TAG_WEAPON_STYLE, profile.weaponStyle);
        // Tier and quality are clamped when written, so NBT readers never see negatives or quality
        // above 100.
        tag.putInt(TAG_WEAPON_TIER, Math.max(0, profile.equipmentTier));
        tag.putInt(TAG_WEAPON_QUALITY, Math.max(0, Math.min(100, profile.equipmentQuality)));
        // Hands are cleared only when nothing is holding them drawn: no raid flag, no engaged
        // target and an expired combat window. Otherwise they stay as they are until the next tick
        // decides.
        if (!tag.getBoolean(TAG_RAID_READY) && !hasEngagedTarget(hunter) && hunter.level().getGameTime() >= tag.getLong(TAG_COMBAT_UNTIL)) {
            sheath(hunter);
        }
    }

    /**
     * The raid flag makes tickEntity draw on every tick. Nothing in this class clears it, so hands
     * stay armed until the flag is removed.
     */
    public static void setRaidReady(HunterEntity hunter, SocietyHunterProfile profile) {
        if (hunter == null || profile == null) return;
        applyProfile(hunter, profile);
        hunter.getPersistentData().putBoolean(TAG_RAID_READY, true);
        draw(hunter);
    }

    public static void triggerCombat(HunterEntity hunter) {
        // Runs only on the server, and only for managed hunters. Hand changes made on the client
        // would not persist.
        if (hunter == null || hunter.level().isClientSide) return;
        if (!isEquipmentManaged(hunter)) return;
        long now = hunter.level().getGameTime();
        // This overwrites any later deadline rather than taking the maximum. A window that
        // tickEntity extended beyond now+100 is therefore shortened to now+100.
        hunter.getPersistentData().putLong(TAG_COMBAT_UNTIL, now + COMBAT_MEMORY_TICKS);
        draw(hunter);
    }

    public static void tickEntity(HunterEntity hunter) {
        if (hunter == null || hunter.level().isClientSide  || !isEquipmentManaged(hunter)) return;
        CompoundTag tag = hunter.getPersistentData();
        long now = hunter.level().getGameTime();
        // Concealment takes priority over the raid flag and combat, emptying the hands every tick
        // the hunter is hidden.
        if (HunterVisibilityManager.isConcealed(hunter)) { clearHands(hunter); return; }
        if (tag.getBoolean(TAG_RAID_READY)) { draw(hunter); return; }

        // Uses max so an engaged target never shortens a longer window. Example: triggerCombat at
        // tick 1000 sets 1100; engaged at 1090 gives max(1100, 1122) = 1122.
        if (hasEngagedTarget(hunter)) {
            tag.putLong(TAG_COMBAT_UNTIL, Math.max(tag.getLong(TAG_COMBAT_UNTIL), now + TARGET_MEMORY_TICKS));
        }
        if (now < tag.getLong(TAG_COMBAT_UNTIL)) draw(hunter);
        else sheath(hunter);
    }

    /**
     * Sets the drawn flag to false as well as emptying both hands, so NBT readers see the cleared
     * state.
     */
    public static void clearHands(HunterEntity hunter) {
        if (hunter == null) return;
        hunter.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        hunter.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        hunter.getPersistentData().putBoolean(TAG_WEAPON_DRAWN, false);
    }

    /**
     * Matching ignores case because the set holds lowercase ids. A null id is never blocked.
     */
    public static boolean isNaturallyBlocked(String itemId) {
        return itemId != null && NATURAL_BLACKLIST.contains(itemId.toLowerCase(Locale.ROOT));
    }

    public static boolean isRenderUnsafe(String itemId) {
        return itemId != null && RENDER_UNSAFE.contains(itemId.toLowerCase(Locale.ROOT));
    }

    /**
     * Reads only the NBT tags, never the profile. An empty style or missing ids mean both hands
     * are emptied.
     */
    private static void draw(HunterEntity hunter) {
        CompoundTag tag = hunter.getPersistentData();
        String style = tag.getString(TAG_WEAPON_STYLE);

        // For this style, hands depend on the "hs_ruler_manifested" flag, which this method only
        // reads. When the flag is set, the held items are left untouched and only the drawn state
        // is recorded.
        if ("RULER_MANIFESTED".equals(style)) {
            if (!tag.getBoolean("hs_ruler_manifested")) {
                clearHands(hunter);
            } else {
                tag.putBoolean(TAG_WEAPON_DRAWN, !hunter.getMainHandItem().isEmpty() || !hunter.getOffhandItem().isEmpty());
            }
            return;
        }

        // A blank or missing off-hand id clears the off hand, so single-weapon styles end up with
        // an empty off hand.
        equipIfDifferent(hunter, EquipmentSlot.MAINHAND, tag.getString(TAG_WEAPON_MAIN));
        equipIfDifferent(hunter, EquipmentSlot.OFFHAND, tag.getString(TAG_WEAPON_OFF));
        tag.putBoolean(TAG_WEAPON_DRAWN, !hunter.getMainHandItem().isEmpty() || !hunter.getOffhandItem().isEmpty());
    }

    private static void sheath(HunterEntity hunter) {
        // If both hands are already empty, only the flag is updated, which avoids rewriting empty
        // slots every tick.
        if (hunter.getMainHandItem().isEmpty() && hunter.getOffhandItem().isEmpty()) {
            hunter.getPersistentData().putBoolean(TAG_WEAPON_DRAWN, false);
            return;
        }
        clearHands(hunter);
    }

    /**
     * Replaces a slot only when it holds something other than the wanted item. Calling this every
     * tick leaves an already held stack in place instead of swapping in a new one.
     */
    private static void equipIfDifferent(HunterEntity hunter, EquipmentSlot slot, String itemId) {
        ItemStack current = slot == EquipmentSlot.MAINHAND ? hunter.getMainHandItem() : hunter.getOffhandItem();
        // Blocked or blank ids empty the slot, so a stale tag can never put a disallowed item in a
        // hand.
        if (itemId == null || itemId.isBlank() || !isNaturalAssignmentAllowed(itemId)) {
            if (!current.isEmpty()) hunter.setItemSlot(slot, ItemStack.EMPTY);
            return;
        }
        if (matches(current, itemId)) return;
        ItemStack wanted = stackFor(itemId);
        hunter.setItemSlot(slot, wanted);
    }

    private static ItemStack stackFor(String itemId) {
        ResourceLocation id = resourceLocation(itemId);
        if (id == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        // An id that is not registered gives air, which becomes EMPTY, so unknown weapons leave
        // the hand empty.
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Compares the stack's registry key as a string, ignoring case, with the stored id.
     */
    private static boolean matches(ItemStack stack, String itemId) {
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation current = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return current != null && current.toString().equalsIgnoreCase(itemId);
    }

    /**
     * A target counts as engaged only if it is alive, within 12 blocks and in line of sight. Any
     * one failing means no combat extension.
     */
    private static boolean hasEngagedTarget(HunterEntity hunter) {
        LivingEntity target = hunter.getTarget();
        return target != null && target.isAlive() && hunter.distanceToSqr(target) <= ACTIVE_TARGET_DISTANCE_SQR && hunter.hasLineOfSight(target);
    }

    /**
     * Only hunters carrying one of these three flags are touched by triggerCombat and tickEntity.
     * applyProfile and setRaidReady do not check this.
     */
    private static boolean isEquipmentManaged(HunterEntity hunter) {
        CompoundTag tag = hunter.getPersistentData();
        return tag.getBoolean("hs_managed_presence")
                || tag.getBoolean("hs_raid_helper")
                || tag.getBoolean("hs_support_helper");
    }

    /**
     * Starts at a random index and wraps around, returning the first allowed id. Example: size 3,
     * start 2 checks indices 2, 0, 1. Returns blank if none is allowed.
     */
    private static String chooseAllowed(List<String> pool, Random random) {
        if (pool == null || pool.isEmpty()) return "";
        int start = random.nextInt(pool.size());
        for (int i = 0; i < pool.size(); i++) {
            String id = pool.get((start + i) % pool.size());
            if (isNaturalAssignmentAllowed(id)) return id;
        }
        return "";
    }

    private static String sanitizeNaturalWeapon(String id) {
        return id == null || id.isBlank() || !isNaturalAssignmentAllowed(id) ? "" : id.toLowerCase(Locale.ROOT);
    }

    private static boolean isNaturalAssignmentAllowed(String itemId) {
        return itemId != null && !itemId.isBlank() && !isNaturallyBlocked(itemId) && !isRenderUnsafe(itemId);
    }

    /**
     * The three fixed canonical profiles must match exactly what ensureLoadout assigns them. Every
     * other profile, including the named dagger case, needs repair only when a stored id has
     * become disallowed.
     */
    private static boolean loadoutNeedsRepair(SocietyHunterProfile profile) {
        if (profile == null) return false;
        if (profile.canonical && profile.name != null && profile.name.equalsIgnoreCase("Thomas Andre")) {
            return !"UNARMED".equals(profile.weaponStyle)
                    || !profile.mainWeaponId.isBlank()
                    || !profile.offWeaponId.isBlank()
                    || profile.equipmentPowerBonus != 0L;
        }
        if (profile.canonical && profile.name != null && profile.name.equalsIgnoreCase("Go Gunhee")) {
            return !"UNARMED".equals(profile.weaponStyle)
                    || !profile.mainWeaponId.isBlank()
                    || !profile.offWeaponId.isBlank()
                    || profile.equipmentPowerBonus != 0L;
        }
        if (profile.canonical && profile.name != null && profile.name.equalsIgnoreCase("Liu Zhigang")) {
            return !"RULER_MANIFESTED".equals(profile.weaponStyle)
                    || !profile.mainWeaponId.isBlank()
                    || !profile.offWeaponId.isBlank()
                    || profile.equipmentPowerBonus != 0L;
        }
        return (!profile.mainWeaponId.isBlank() && !isNaturalAssignmentAllowed(profile.mainWeaponId))
                || (!profile.offWeaponId.isBlank() && !isNaturalAssignmentAllowed(profile.offWeaponId));
    }

    /**
     * Quality below 44 drops the tier by one, but never below 1. Example: rank tier 4 with quality
     * 40 gives tier 3.
     */
    private static int effectiveEquipmentTier(int awakeningTier, int quality) {
        if (awakeningTier <= 1) return 1;
        if (quality < 44) return awakeningTier - 1;
        return awakeningTier;
    }

    private static int equipmentQuality(SocietyHunterProfile profile, Random random) {
        // Inputs are clamped so the weighted sum stays bounded. The maximum raw total is
        // 12+34+22+10+10+20 = 108, which is then clamped to 100.
        int level = Math.max(1, Math.min(100, profile.level));
        int potential = Math.max(1, Math.min(100, profile.potential));
        int reputation = Math.max(0, Math.min(100, profile.publicReputation));
        // Long division, with each counter weighted by its divisor, capped at 100 before narrowing
        // to int.
        int career = (int) Math.min(100L, profile.raids / 3L + profile.wins / 2L + profile.trainingSessions / 4L);
        // A luck value of 0..20, drawn first from the seeded Random, so it is the same each time a
        // profile is regenerated.
        int stableLuck = random.nextInt(21);
        // Example: level 50, potential 60, reputation 20, career 0, luck 10 gives 12+17+13+2+0+10
        // = 54.
        int quality = 12
                + (int) Math.round(level * 0.34)
                + (int) Math.round(potential * 0.22)
                + (int) Math.round(reputation * 0.10)
                + (int) Math.round(career * 0.10)
                + stableLuck;
        return Math.max(1, Math.min(100, quality));
    }

    private static long equipmentPowerBonus(int tier, int quality) {
        long base = switch (Math.max(1, Math.min(6, tier))) {
            case 2 -> 20L;
            case 3 -> 45L;
            case 4 -> 100L;
            case 5 -> 220L;
            case 6 -> 520L;
            default -> 8L;
        };
        // The base is scaled by 0.72 at quality 0 up to about 1.28 at 100, with a minimum of 1.
        // Example: tier 4, quality 54 gives round(100 × 1.02) = 102.
        return Math.max(1L, Math.round(base * (0.72 + quality / 180.0)));
    }

    /**
     * Tier is clamped to 1..6. The default arm covers "fighter" and any other role. Every id still
     * passes through chooseAllowed, so a blocked entry would be skipped.
     */
    private static List<String> weaponPool(String role, int tier) {
        int t = Math.max(1, Math.min(6, tier));
        return switch (role) {
            default -> switch (t) {
                case 1 -> List.of(namespacedId("e_tier_sword"));
                case 2 -> List.of(namespacedId("d_tier_sword"), namespacedId("sword_warrior_d"), namespacedId("sword_curved_d"));
                case 3 -> List.of(namespacedId("c_tier_sword"), namespacedId("sword_twinwing_c"));
                case 4 -> List.of(namespacedId("b_tier_sword"), namespacedId("sword_enriched_b"), namespacedId("sword_nature_b"));
                case 5 -> List.of(namespacedId("a_tier_sword"), namespacedId("frost_blade"), namespacedId("dragon_shortsword"));
                default -> List.of(namespacedId("s_tier_sword"), namespacedId("katana_s"), namespacedId("katana_stier"), namespacedId("frost_blade"), namespacedId("dragon_shortsword"));
            };
            case "tanker" -> switch (t) {
                case 1 -> List.of(namespacedId("e_tier_sword"), namespacedId("hammer"));
                case 2 -> List.of(namespacedId("d_tier_sword"), namespacedId("hammer"));
                case 3 -> List.of(namespacedId("c_tier_sword"), namespacedId("hammer"), namespacedId("war_axe"));
                case 4 -> List.of(namespacedId("b_tier_sword"), namespacedId("hammer"), namespacedId("war_axe"));
                case 5 -> List.of(namespacedId("a_tier_sword"), namespacedId("hammer"), namespacedId("war_axe"), namespacedId("ice_spear"));
                default -> List.of(namespacedId("s_tier_sword"), namespacedId("hammer"), namespacedId("war_axe"), namespacedId("ice_spear"));
            };
            case "ranger" -> switch (t) {
                case 1, 2, 3 -> List.of(namespacedId("spirit_bow"));
                case 4, 5 -> List.of(namespacedId("spirit_bow"), namespacedId("mana_gun"));
                default -> List.of(namespacedId("spirit_bow"), namespacedId("mana_gun"));
            };
            case "mage" -> switch (t) {
                case 1, 2, 3 -> List.of(namespacedId("griamore"));
                case 4 -> List.of(namespacedId("griamore"));
                case 5 -> List.of(namespacedId("griamore"), namespacedId("ice_spear"));
                default -> List.of(namespacedId("storm_griamore"), namespacedId("griamore"), namespacedId("ice_spear"));
            };
            case "healer" -> switch (t) {
                case 1, 2, 3, 4 -> List.of(namespacedId("griamore"));
                default -> List.of(namespacedId("griamore"), namespacedId("ice_spear"));
            };
            case "assassin" -> switch (t) {
                case 1 -> List.of(namespacedId("dagger_karambit_e"));
                case 2 -> List.of(namespacedId("dagger_knight_d"), namespacedId("dagger_karambit_e"));
                case 3 -> List.of(namespacedId("dagger_chain_c"), namespacedId("dagger_knight_d"));
                case 4 -> List.of(namespacedId("dagger_golden_b"), namespacedId("dagger_chain_c"));
                case 5 -> List.of(namespacedId("dagger_heat_a"), namespacedId("dagger_duolity_a"), namespacedId("emerald_dagger"), namespacedId("gravity_dagger"));
                default -> List.of(namespacedId("mythic_dagger"), namespacedId("gravity_dagger"), namespacedId("emerald_dagger"), namespacedId("teleport_sai"), namespacedId("dagger_duolity_a"), namespacedId("dagger_heat_a"));
            };
        };
    }

    /**
     * Uses the hunterId bits when present, otherwise the name hash, otherwise 0. Class and rank
     * hashes are mixed in with different rotations and a fixed constant. Class is lowercased and
     * rank uppercased, so letter case in either does not change the seed.
     */
    private static long loadoutSeed(SocietyHunterProfile profile) {
        long id = profile.hunterId == null
                ? (profile.name == null ? 0L : profile.name.hashCode())
                : profile.hunterId.getMostSignificantBits() ^ Long.rotateLeft(profile.hunterId.getLeastSignificantBits(), 23);
        long role = profile.hunterClass == null ? 0L : profile.hunterClass.toLowerCase(Locale.ROOT).hashCode();
        long rank = profile.rank == null ? 0L : profile.rank.toUpperCase(Locale.ROOT).hashCode();
        return id ^ Long.rotateLeft(role, 11) ^ Long.rotateLeft(rank, 37) ^ 0x534c485345515550L;
    }

    /**
     * Null or unknown classes become "fighter", which matches the default arms in ensureLoadout
     * and weaponPool.
     */
    private static String normalizeClass(String value) {
        String role = value == null ? "fighter" : value.trim().toLowerCase(Locale.ROOT);
        return switch (role) {
            case "fighter", "tanker", "assassin", "mage", "ranger", "healer" -> role;
            default -> "fighter";
        };
    }

    /**
     * Removes the key for blank values, so a loadout emptied by repair doesn't leave an old id in
     * NBT.
     */
    private static void putOrRemove(CompoundTag tag, String key, String value) {
        if (value == null || value.isBlank()) tag.remove(key);
        else tag.putString(key, value);
    }

    /**
     * The id needs a colon that is neither first nor last. "sololeveling:x" parses, while ":x",
     * "x:" and an id without a colon return null.
     */
    private static ResourceLocation resourceLocation(String id) {
        if (id == null || id.isBlank()) return null;
        int colon = id.indexOf(':');
        if (colon <= 0 || colon >= id.length() - 1) return null;
        return ResourceLocation.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
    }

    /**
     * All weapon ids and set entries are built in the "sololeveling" namespace, which is what
     * makes them match registry keys.
     */
    private static String namespacedId(String path) { return "sololeveling:" + path; }
}

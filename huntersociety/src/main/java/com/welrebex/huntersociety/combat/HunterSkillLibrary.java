/*
 * Holds a fixed catalogue of combat skills, grouped by hunter class and, for mages, by
 * specialization. It gives each hunter profile a personality, strategy, mage specialization and
 * skill loadout, all drawn from a seed built from the profile's id and class. ensureCombatProfile
 * fills any blank fields and recomputes the loadout on every call, storing it as skill names
 * joined by '|'. skillsFor runs that step first, then maps the stored names back to Skill records
 * through the shared name index. The static initializer fills the three shared maps when the class
 * is initialized, before any static method can read them.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Static-only holder; the private constructor stops instances from being created.
 */
public final class HunterSkillLibrary {

    /**
     * Not read within this class; each Skill carries it for the combat code.
     */
    public enum Kind {
        STRIKE,
        HEAVY_STRIKE,
        DASH_STRIKE,
        RANGED,
        AOE,
        CONTROL,
        DEFENSE,
        TAUNT,
        HEAL,
        GROUP_HEAL,
        BUFF,
        STEALTH,
        ESCAPE,
        ULTIMATE
    }

    /**
     * One catalogue entry; only name and minimumRank are read here, minimumRank being compared
     * against the profile's rank score, while cooldown, fatigue, the idealMinRange to
     * idealMaxRange distance band, potency and the major flag are carried unchanged for callers.
     */
    public record Skill(String name, Kind kind, int minimumRank, int baseCooldownTicks, int fatigueCost,
            double idealMinRange, double idealMaxRange, double potency, boolean major) {
    }

    /**
     * Maps each of fighter, tanker, assassin, ranger and healer to its immutable pool in
     * registration order; mage has no entry here and draws from MAGE_POOLS instead.
     */
    private static final Map<String, List<Skill>> CLASS_POOLS = new LinkedHashMap<>();
    /**
     * Maps each specialization to its pool; deterministicSelection falls back to arcane for a
     * blank or unknown specialization.
     */
    private static final Map<String, List<Skill>> MAGE_POOLS = new LinkedHashMap<>();
    /**
     * Maps each lowercased skill name to its Skill across both pool maps, and is used to decode
     * stored loadouts and to resolve canonical lists; a name registered twice keeps the later
     * entry.
     */
    private static final Map<String, Skill> BY_NAME = new LinkedHashMap<>();

    private HunterSkillLibrary() {
    }

    /**
     * Returns true when any stored field was filled or replaced; the fatigue clamp at the end does
     * not affect the result. Personality, strategy and specialization are set only when blank and
     * are never overwritten, but the loadout is rebuilt on every call, so a change in level, rank,
     * class or specialization changes it here.
     */
    public static boolean ensureCombatProfile(SocietyHunterProfile profile) {
        if (profile == null) {
            return false;
        }
        boolean changed = false;
        // Each choice below gets its own Random, seeded with this value XORed by a different
        // constant, so the draws don't consume each other's sequence and repeat identically for
        // the same id and class.
        long seed = combatSeed(profile);
        String role = normalizeClass(profile.hunterClass);
        if (profile.combatPersonality == null || profile.combatPersonality.isBlank()) {
            profile.combatPersonality = choosePersonality(role, new Random(seed ^ 0x504552534f4e414cL));
            changed = true;
        }
        if (profile.combatStrategy == null || profile.combatStrategy.isBlank()) {
            profile.combatStrategy = chooseStrategy(role, new Random(seed ^ 0x5354524154454759L));
            changed = true;
        }
        // Only mages are assigned a specialization; a non-mage keeps whatever value it had, and
        // deterministicSelection ignores it.
        if (role.equals("mage") && (profile.mageSpecialization == null || profile.mageSpecialization.isBlank())) {
            Random random = new Random(seed ^ 0x4d41474553504543L);
            profile.mageSpecialization = List.of("fire", "storm", "arcane", "barrier", "curse").get(random.nextInt(5));
            changed = true;
        }
        // Uses the same seed constant as the public desiredSkillCount, so both return the same
        // count for the same profile.
        int desired = desiredSkillCount(profile, new Random(seed ^ 0x534b494c4c434e54L));
        List<Skill> selected = deterministicSelection(profile, desired);
        String encoded = encode(selected);
        // Compared as strings so that an unchanged loadout leaves the profile unmarked; a null
        // stored loadout never equals the encoding, so it is replaced.
        if (!encoded.equals(profile.combatSkillLoadout)) {
            profile.combatSkillLoadout = encoded;
            changed = true;
        }
        if (!profile.combatProfileAssigned) {
            profile.combatProfileAssigned = true;
            changed = true;
        }
        // Keeps fatigue within 0 to 100, e.g. -5 becomes 0 and 130 becomes 100.
        profile.combatFatigue = Math.max(0, Math.min(100, profile.combatFatigue));
        return changed;
    }

    /**
     * Calls ensureCombatProfile first, so reading a profile's skills can also change the profile.
     * Any token that doesn't match a registered name after trimming and lowercasing is dropped
     * without an error.
     */
    public static List<Skill> skillsFor(SocietyHunterProfile profile) {
        if (profile == null) {
            return List.of();
        }
        ensureCombatProfile(profile);
        if (profile.combatSkillLoadout == null || profile.combatSkillLoadout.isBlank()) {
            return List.of();
        }
        List<Skill> skills = new ArrayList<>();
        // split takes a regex, so the pipe has to be escaped.
        for (String token : profile.combatSkillLoadout.split("\\|")) {
            Skill skill = BY_NAME.get(token.trim().toLowerCase(Locale.ROOT));
            if (skill != null) {
                skills.add(skill);
            }
        }
        return skills;
    }

    /**
     * Rebuilds the same seeded Random that ensureCombatProfile uses, so callers get the count
     * without the profile being changed.
     */
    public static int desiredSkillCount(SocietyHunterProfile profile) {
        return desiredSkillCount(profile, new Random(combatSeed(profile) ^ 0x534b494c4c434e54L));
    }

    private static int desiredSkillCount(SocietyHunterProfile profile, Random random) {
        int level = Math.max(1, Math.min(100, profile.level));
        // Adds one slot per 20 levels, up to four extra: level 1 gives 1, level 21 gives 2, level
        // 41 gives 3, level 61 gives 4, and level 81 or higher gives 5.
        int base = 1 + Math.min(4, (level - 1) / 20);
        // A seeded coin flip may add one more, so the count runs from 1 to 6 and reaches 6 only at
        // level 81 or higher.
        int extra = random.nextBoolean() ? 1 : 0;
        return Math.max(1, Math.min(6, base + extra));
    }

    /**
     * Canonical profiles receive their fixed list and ignore the desired count; all other profiles
     * get a seeded random pick from their pool.
     */
    private static List<Skill> deterministicSelection(SocietyHunterProfile profile, int desired) {
        List<Skill> canonical = canonicalSelection(profile);
        if (!canonical.isEmpty()) {
            return canonical;
        }
        String role = normalizeClass(profile.hunterClass);
        // A mage with a blank or unregistered specialization draws from the arcane pool.
        List<Skill> source = role.equals("mage")
                ? MAGE_POOLS.getOrDefault(normalize(profile.mageSpecialization), MAGE_POOLS.get("arcane"))
                : CLASS_POOLS.getOrDefault(role, CLASS_POOLS.get("fighter"));
        // A rank score below 1 is raised to 1, so an unranked hunter still qualifies for every
        // rank-1 skill.
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        List<Skill> available = new ArrayList<>();
        for (Skill skill : source) {
            // The check is inclusive: a rank score of 3 admits skills with minimumRank 1, 2 and 3.
            if (skill.minimumRank <= rank) {
                available.add(skill);
            }
        }
        if (available.isEmpty()) {
            return List.of();
        }
        // The fixed seed gives the same order for the same id and class. The input follows
        // registration order in the static block, so reordering or inserting entries there changes
        // which skills existing hunters receive.
        Collections.shuffle(available, new Random(combatSeed(profile) ^ 0x534b494c4c534545L));
        // Copies the sublist so the result is not a view of the shuffled list. For example, a
        // fighter with rank score 2 has six eligible skills, and a desired count of 3 keeps the
        // first three after the shuffle; a desired count larger than the pool returns the whole
        // pool.
        return new ArrayList<>(available.subList(0, Math.min(desired, available.size())));
    }

    /**
     * Checks only profiles flagged canonical, matching names after lowercasing, turning hyphens
     * into spaces and collapsing runs of whitespace, so hyphenated or double-spaced spellings
     * match too. A canonical profile whose name has no match gets an empty list and falls through
     * to the random pick.
     */
    private static List<Skill> canonicalSelection(SocietyHunterProfile profile) {
        if (profile == null || !profile.canonical) {
            return List.of();
        }
        String name = normalize(profile.name).replace("-", " ").replaceAll("\\s+", " ");
        if (name.equals("cha hae in")) {
            return namedSkills("Cross Strike", "Slash Dash", "Sword Dance", "Blade of Light", "Provoking Quake");
        }
        if (name.equals("thomas andre")) {
            return namedSkills("Iron Knuckle", "Breaker Combo", "Ground Slam");
        }
        if (name.equals("go gunhee") || name.equals("go gun hee")) {
            return namedSkills("Iron Knuckle", "Breaker Combo");
        }
        if (name.equals("liu zhigang")) {
            return namedSkills("Cross Strike", "Slash Dash", "Sword Dance");
        }
        if (name.equals("kang taeshik")) {
            return namedSkills("Stealth", "Dagger Rush", "Critical Attack", "Murderious Intent");
        }
        return List.of();
    }

    /**
     * Resolves display names case-insensitively through BY_NAME, keeping argument order; any
     * unregistered name is skipped, so a mismatched entry shortens the list instead of failing.
     */
    private static List<Skill> namedSkills(String... names) {
        List<Skill> result = new ArrayList<>();
        for (String name : names) {
            Skill skill = BY_NAME.get(normalize(name));
            if (skill != null) {
                result.add(skill);
            }
        }
        return result;
    }

    /**
     * Joins display names with '|' in list order, giving an empty string for an empty list;
     * skillsFor splits on that character, so a skill name must not contain it.
     */
    private static String encode(List<Skill> skills) {
        StringBuilder builder = new StringBuilder();
        for (Skill skill : skills) {
            if (!builder.isEmpty()) {
                builder.append('|');
            }
            builder.append(skill.name);
        }
        return builder.toString();
    }

    private static String choosePersonality(String role, Random random) {
        // Each list has five entries with one value listed twice, so that value is drawn with
        // probability 2/5 and each of the others with 1/5. Fighter, assassin, ranger and mage all
        // use the last list.
        List<String> values = role.equals("healer")
                ? List.of("SUPPORTIVE", "PROTECTIVE", "TACTICAL", "CAUTIOUS", "SUPPORTIVE")
                : role.equals("tanker")
                ? List.of("PROTECTIVE", "TACTICAL", "AGGRESSIVE", "PROTECTIVE", "CAUTIOUS")
                : List.of("AGGRESSIVE", "TACTICAL", "CAUTIOUS", "OPPORTUNIST", "TACTICAL");
        return values.get(random.nextInt(values.size()));
    }

    /**
     * Each role has three strategies of equal chance, and fighter takes the default list.
     */
    private static String chooseStrategy(String role, Random random) {
        List<String> values = switch (role) {
            case "assassin" -> List.of("AMBUSH", "HIT_AND_RUN", "COUNTER_ATTACK");
            case "tanker" -> List.of("ANCHOR", "PROTECTOR", "AGGRO_CONTROL");
            case "ranger" -> List.of("KITE", "FOCUS_FIRE", "SUPPORT_FIRE");
            case "mage" -> List.of("BACKLINE", "BURST", "CONTROL");
            case "healer" -> List.of("TRIAGE", "CONSERVE", "GUARDIAN");
            default -> List.of("PRESSURE", "DUELIST", "BREAKER");
        };
        return values.get(random.nextInt(values.size()));
    }

    private static void registerClass(String role, Skill... skills) {
        register(CLASS_POOLS, role, skills);
    }

    private static void registerMage(String specialization, Skill... skills) {
        register(MAGE_POOLS, specialization, skills);
    }

    /**
     * Stores the skills as an immutable pool and indexes each one in BY_NAME under its lowercased
     * name, replacing any earlier skill with that name. Arcane and curse both register one
     * identical name, so BY_NAME ends up holding the curse record.
     */
    private static void register(Map<String, List<Skill>> map, String key, Skill... skills) {
        List<Skill> values = List.of(skills);
        map.put(key, values);
        for (Skill skill : values) {
            BY_NAME.put(skill.name.toLowerCase(Locale.ROOT), skill);
        }
    }

    private static Skill skill(String name, Kind kind, int minimumRank, int cooldown, int fatigue,
            double minRange, double maxRange, double potency, boolean major) {
        return new Skill(name, kind, minimumRank, cooldown, fatigue, minRange, maxRange, potency, major);
    }

    private static long combatSeed(SocietyHunterProfile profile) {
        // Without an id, the seed falls back to the name's hash and then to 0, so id-less profiles
        // with the same name and class share every seeded choice.
        long id = profile.hunterId == null
                ? profile.name == null ? 0L : profile.name.hashCode()
                : profile.hunterId.getMostSignificantBits() ^ Long.rotateLeft(profile.hunterId.getLeastSignificantBits(), 17);
        // Hashes the raw normalized class rather than the result of normalizeClass, so two unknown
        // class strings, both treated as fighter, still get different seeds; changing a profile's
        // class reseeds every choice.
        long role = profile.hunterClass == null ? 0L : normalize(profile.hunterClass).hashCode();
        return id ^ Long.rotateLeft(role, 31) ^ 0x534c4853434f4d42L;
    }

    /**
     * Treats any value outside the six known classes, including null or blank, as fighter.
     */
    private static String normalizeClass(String value) {
        String role = normalize(value);
        return switch (role) {
            case "fighter", "tanker", "assassin", "mage", "ranger", "healer" -> role;
            default -> "fighter";
        };
    }

    /**
     * Turns null into an empty string and lowercases with the root locale, so matches don't depend
     * on the system locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    static {
        // Within each pool the order of entries is the shuffle input, so that order helps decide
        // every non-canonical loadout; skills with minimumRank 5 or 6 can be chosen only at those
        // rank scores.
        registerClass("assassin",
                skill("Critical Strike", Kind.STRIKE, 1, 180, 10, 0, 3.5, 1.05, false),
                skill("Dagger Rush", Kind.DASH_STRIKE, 1, 220, 12, 2, 9, 1.00, false),
                skill("Dagger Throw", Kind.RANGED, 1, 240, 11, 5, 18, 0.88, false),
                skill("Ghost Step", Kind.ESCAPE, 1, 260, 9, 0, 10, 0.25, false),
                skill("Stealth", Kind.STEALTH, 1, 400, 9, 0, 16, 0.35, false),
                skill("Shadow Feint", Kind.ESCAPE, 1, 300, 10, 0, 9, 0.35, false),
                skill("Critical Attack", Kind.HEAVY_STRIKE, 2, 300, 17, 0, 3.5, 1.35, false),
                skill("Flash Cut", Kind.DASH_STRIKE, 2, 340, 18, 2, 10, 1.35, false),
                skill("Night Rend", Kind.HEAVY_STRIKE, 3, 420, 23, 0, 4.0, 1.65, true),
                skill("Murderious Intent", Kind.CONTROL, 3, 520, 20, 0, 10, 0.45, true),
                skill("Mutilation", Kind.ULTIMATE, 5, 820, 36, 0, 4.0, 2.45, true),
                skill("Silent Domain", Kind.STEALTH, 5, 760, 27, 0, 18, 0.8, true),
                skill("Zero Presence", Kind.STEALTH, 6, 980, 34, 0, 20, 1.0, true));

        registerClass("fighter",
                skill("Cross Strike", Kind.STRIKE, 1, 190, 10, 0, 4.0, 1.0, false),
                skill("Slash Dash", Kind.DASH_STRIKE, 1, 230, 11, 2, 10, 0.95, false),
                skill("Ground Slam", Kind.AOE, 1, 300, 16, 0, 5.0, 0.95, false),
                skill("Iron Knuckle", Kind.HEAVY_STRIKE, 1, 260, 15, 0, 3.5, 1.25, false),
                skill("Breaker Combo", Kind.HEAVY_STRIKE, 2, 340, 20, 0, 4.0, 1.5, false),
                skill("Sword Beam", Kind.RANGED, 2, 340, 17, 5, 18, 1.1, false),
                skill("Slash Fury", Kind.AOE, 3, 420, 24, 0, 6.0, 1.35, true),
                skill("Sword Dance", Kind.AOE, 4, 500, 27, 0, 6.0, 1.55, true),
                skill("Blade of Light", Kind.HEAVY_STRIKE, 5, 620, 30, 0, 5.0, 1.95, true),
                skill("Provoking Quake", Kind.TAUNT, 5, 560, 24, 0, 12, 0.65, true),
                skill("Sword of Light", Kind.HEAVY_STRIKE, 5, 680, 33, 0, 5.0, 2.05, true),
                skill("Meteor Fist", Kind.ULTIMATE, 5, 800, 38, 0, 5.0, 2.30, true),
                skill("Titan's Barrage", Kind.ULTIMATE, 6, 1000, 44, 0, 6.0, 2.70, true));

        // This pool has six entries, all open from rank score 2, so a rank-2 tanker with a desired
        // count of 6 receives the whole pool.
        registerClass("tanker",
                skill("Shield Bash", Kind.STRIKE, 1, 220, 9, 0, 4.0, 0.85, false),
                skill("Taunt", Kind.TAUNT, 1, 300, 10, 0, 14, 0.2, false),
                skill("Reinforcement", Kind.DEFENSE, 1, 380, 15, 0, 10, 0.4, false),
                skill("Tank Leap", Kind.DASH_STRIKE, 1, 340, 17, 3, 12, 1.05, false),
                skill("Willpower", Kind.DEFENSE, 1, 520, 20, 0, 8, 0.7, true),
                skill("Protection Mark", Kind.BUFF, 2, 520, 19, 0, 12, 0.65, true));

        registerClass("ranger",
                skill("Hawkeye", Kind.BUFF, 1, 280, 8, 4, 22, 0.3, false),
                skill("Rapid Fire", Kind.RANGED, 1, 210, 11, 6, 24, 0.95, false),
                skill("Evasive Shot", Kind.ESCAPE, 1, 240, 10, 2, 14, 0.7, false),
                skill("Sunder Shot", Kind.RANGED, 1, 300, 14, 7, 26, 1.15, false),
                skill("High Value Target", Kind.BUFF, 2, 380, 14, 7, 28, 0.45, false),
                skill("Typhoon Shot", Kind.RANGED, 3, 460, 21, 7, 28, 1.55, true),
                skill("Arrow Shower", Kind.AOE, 3, 520, 25, 8, 28, 1.3, true),
                skill("Hyper Focus", Kind.BUFF, 4, 600, 22, 5, 30, 0.7, true),
                skill("Fivefold Execution", Kind.ULTIMATE, 6, 940, 41, 8, 30, 2.55, true));

        registerClass("healer",
                skill("Heal Beam", Kind.HEAL, 1, 200, 8, 0, 18, 0.8, false),
                skill("Healing Pulse", Kind.GROUP_HEAL, 1, 300, 14, 0, 12, 0.7, false),
                skill("Camouflage", Kind.STEALTH, 1, 420, 10, 0, 12, 0.3, false),
                skill("Haste Buff", Kind.BUFF, 1, 360, 12, 0, 15, 0.45, false),
                skill("Physical Buff", Kind.BUFF, 1, 400, 14, 0, 15, 0.5, false),
                skill("Purification", Kind.HEAL, 2, 380, 14, 0, 16, 0.9, false),
                skill("Overheal", Kind.HEAL, 2, 460, 19, 0, 16, 1.1, false),
                skill("Blessing Mark", Kind.BUFF, 2, 500, 17, 0, 15, 0.65, false),
                skill("Guardian Step", Kind.ESCAPE, 2, 300, 10, 0, 12, 0.35, false),
                skill("Purifying Wave", Kind.GROUP_HEAL, 3, 560, 23, 0, 14, 1.05, true),
                skill("Sanctuary", Kind.GROUP_HEAL, 4, 720, 31, 0, 16, 1.35, true),
                skill("Guardian Ward", Kind.DEFENSE, 4, 620, 24, 0, 15, 0.9, true),
                skill("Second Wind", Kind.HEAL, 5, 820, 34, 0, 16, 1.55, true),
                skill("Vitality Surge", Kind.GROUP_HEAL, 5, 860, 36, 0, 16, 1.6, true),
                skill("Divine Favor", Kind.ULTIMATE, 6, 1100, 46, 0, 18, 2.1, true));

        registerMage("fire",
                skill("Flame Weaving", Kind.RANGED, 1, 220, 11, 5, 22, 0.95, false),
                skill("Ignition Orb", Kind.RANGED, 1, 280, 14, 6, 24, 1.1, false),
                skill("Flashfire", Kind.ESCAPE, 1, 280, 10, 0, 12, 0.45, false),
                skill("Inferno Lance", Kind.RANGED, 2, 360, 19, 8, 28, 1.45, false),
                skill("Cremation", Kind.AOE, 3, 520, 27, 5, 22, 1.55, true),
                skill("Furnace Dominion", Kind.AOE, 5, 780, 36, 5, 24, 2.0, true),
                skill("Heavenfall", Kind.ULTIMATE, 6, 1120, 48, 8, 30, 2.9, true));

        registerMage("storm",
                skill("Static Needle", Kind.RANGED, 1, 210, 10, 6, 24, 0.9, false),
                skill("Slipstream", Kind.ESCAPE, 1, 260, 9, 0, 13, 0.4, false),
                skill("Thunderclap", Kind.AOE, 1, 300, 15, 0, 8, 0.95, false),
                skill("Lightning Rod", Kind.CONTROL, 2, 380, 18, 5, 22, 1.15, false),
                skill("Chain Lightning", Kind.AOE, 3, 500, 25, 5, 24, 1.55, true),
                skill("Thunderhead", Kind.AOE, 4, 620, 30, 6, 26, 1.8, true),
                skill("Skybreaker", Kind.HEAVY_STRIKE, 5, 760, 36, 8, 28, 2.15, true),
                skill("Tempest Incarnate", Kind.ULTIMATE, 6, 1120, 48, 4, 28, 2.85, true));

        registerMage("arcane",
                skill("Magical Eye", Kind.BUFF, 1, 320, 9, 4, 24, 0.35, false),
                skill("Aether Bolt", Kind.RANGED, 1, 210, 10, 6, 24, 0.95, false),
                skill("Vector Step", Kind.ESCAPE, 1, 260, 9, 0, 14, 0.4, false),
                skill("Polarity Sphere", Kind.CONTROL, 1, 320, 15, 5, 20, 0.9, false),
                skill("Runic Relay", Kind.BUFF, 2, 420, 16, 0, 16, 0.55, false),
                skill("Astral Arsenal", Kind.AOE, 3, 520, 25, 5, 24, 1.5, true),
                skill("Dimensional Rend", Kind.HEAVY_STRIKE, 5, 760, 35, 7, 28, 2.2, true),
                skill("Grand Formula: Convergence", Kind.ULTIMATE, 6, 1160, 49, 8, 30, 2.95, true));

        registerMage("barrier",
                skill("Fracture Bolt", Kind.RANGED, 1, 230, 10, 5, 22, 0.85, false),
                skill("Repulsion Frame", Kind.ESCAPE, 1, 290, 10, 0, 10, 0.45, false),
                skill("Prism Rampart", Kind.DEFENSE, 1, 360, 15, 0, 12, 0.55, false),
                skill("Sealing Prism", Kind.CONTROL, 2, 430, 18, 5, 20, 0.85, false),
                skill("Mirror Ward", Kind.DEFENSE, 3, 520, 22, 0, 12, 0.8, true),
                skill("Resonant Collapse", Kind.AOE, 4, 650, 29, 4, 22, 1.65, true),
                skill("Absolute Bastion", Kind.ULTIMATE, 6, 1080, 44, 0, 16, 1.75, true));

        // This pool has four rank-1 skills and one rank-3 skill, so a desired count of 6 is cut to
        // 4 below rank score 3 and to 5 from then on.
        registerMage("curse",
                skill("Magical Eye", Kind.BUFF, 1, 320, 9, 4, 24, 0.35, false),
                skill("Hex Bolt", Kind.RANGED, 1, 220, 10, 5, 22, 0.9, false),
                skill("Creeping Miasma", Kind.CONTROL, 1, 330, 15, 4, 18, 0.75, false),
                skill("Malefic Burst", Kind.AOE, 1, 340, 17, 4, 18, 1.05, false),
                skill("Culling", Kind.HEAVY_STRIKE, 3, 500, 25, 5, 22, 1.65, true));
    }
}

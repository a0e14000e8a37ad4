package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;

import java.util.Random;

public final class HunterProgressionRules {
    /**
     * Level limit used by awardXp. The other formulas separately clamp level to 1..100.
     */
    public static final int MAX_HUNTER_LEVEL = 100;

    // Base Awakening Power: the innate inherent ability of each rank before training/leveling.
    // Mastery growth and equipment are layered on top; normal hunters cannot reach the next rank's innate ceiling.
    private static final long[] INNATE_POWER_MIN = {0L, 90L, 190L, 390L, 780L, 1_600L, 3_800L};
    /**
     * Indexed by rankScore 1..6 (E..S), with index 0 unused.
     */
    private static final long[] INNATE_POWER_MAX = {0L, 190L, 380L, 780L, 1_550L, 3_200L, 10_500L};
    /**
     * Hard cap on innate power and the power ceiling for hunters that are neither canonical nor
     * national-level.
     */
    private static final long[] NORMAL_POWER_CEILING = {0L, 260L, 520L, 1_050L, 2_100L, 4_200L, 13_000L};

    // XP for one hunter from raiding one Gate, indexed by gate rank.
    private static final long[] RAID_XP = {0L, 90L, 160L, 300L, 560L, 1_000L, 1_700L, 2_600L, 4_000L, 6_500L};

    private HunterProgressionRules() {}

    public static int rankScore(String rank) {
        // Null and unrecognised ranks score as E (1), so every array lookup by score stays in
        // bounds.
        if (rank == null) return 1;
        return switch (rank.toUpperCase()) {
            case "S" -> 6;
            case "A" -> 5;
            case "B" -> 4;
            case "C" -> 3;
            case "D" -> 2;
            default -> 1;
        };
    }

    public static int naturalMinLevel(String rank) {
        return switch (rankScore(rank)) {
            case 2 -> 10;
            case 3 -> 20;
            case 4 -> 35;
            case 5 -> 50;
            case 6 -> 65;
            default -> 1;
        };
    }

    public static int naturalMaxLevel(String rank) {
        return switch (rankScore(rank)) {
            case 2 -> 40;
            case 3 -> 55;
            case 4 -> 70;
            case 5 -> 85;
            case 6 -> 100;
            default -> 30;
        };
    }

    public static int rollInitialLevel(String rank, Random random) {
        int min = naturalMinLevel(rank);
        int max = naturalMaxLevel(rank);
        // Span is inclusive. For example, rank C gives levels 20..55, a span of 36.
        int span = Math.max(1, max - min + 1);
        int roll = random.nextInt(span);
        // Taking the minimum of two rolls skews starting levels toward the low end of the rank's
        // range.
        roll = Math.min(roll, random.nextInt(span));
        return min + roll;
    }

    public static boolean enforceNaturalRankFloor(SocietyHunterProfile profile) {
        if (profile == null) return false;
        int floor = naturalMinLevel(profile.rank);
        if (profile.level >= floor) return false;
        profile.level = floor;
        recalculatePower(profile);
        return true;
    }

    public static long xpForNextLevel(int level) {
        int safeLevel = Math.max(1, Math.min(MAX_HUNTER_LEVEL, level));
        // For example, level 1 needs 137 xp and level 100 needs 23,600.
        return 100L + 35L * safeLevel + 2L * safeLevel * safeLevel;
    }

    public static long gateTeamPower(int gateRank) {
        int safeRank = Math.max(1, Math.min(9, gateRank));
        return GATE_TEAM_POWER[safeRank];
    }

    private static final long[] GATE_TEAM_POWER = {0L, 1_100L, 2_100L, 3_800L, 6_800L, 12_000L, 21_000L, 34_000L, 55_000L, 90_000L};

    public static long raidXp(int gateRank, boolean success) {
        int safeRank = Math.max(1, Math.min(9, gateRank));
        long base = RAID_XP[safeRank];
        // Failed raids pay 35% of the base xp, with a minimum of 20. For example, gate rank 1 pays
        // 90 on success and 32 on failure.
        return success ? base : Math.max(20L, Math.round(base * 0.35));
    }

    public static long trainingXp(int guildLevel, Random random) {
        return 20L + Math.max(1, guildLevel) * 8L + random.nextInt(21);
    }

    /**
     * Backfills the innate Awakening Power and Power Ceiling when they are missing or inconsistent.
     * A stored power value is turned back into innate power by removing mastery and condition; otherwise
     * innate power is generated from rank, potential and class. Canonical/National-Level identities are not
     * capped at the rank's normal ceiling.
     * Returns true when the model was changed.
     */
    public static boolean ensureAwakeningPowerModel(SocietyHunterProfile profile) {
        if (profile == null) return false;
        // An existing model is kept as-is when awakening power is set and the ceiling is not below
        // it.
        if (profile.awakeningPower > 0L && profile.powerCeiling >= profile.awakeningPower) return false;

        int score = rankScore(profile.rank);
        boolean exceptional = profile.canonical || profile.nationalLevel;
        double mastery = masteryFactor(profile.level, profile.potential);
        double condition = conditionFactor(profile);
        long legacyPower = Math.max(0L, profile.power);
        long innate;
        // A stored power is converted back to innate power by dividing out mastery and condition.
        // The divisor has a 0.5 floor so that dead or low-condition hunters do not inflate the
        // result.
        if (legacyPower > 1L) {
            innate = Math.max(1L, Math.round(legacyPower / Math.max(0.5, mastery * condition)));
        } else {
            innate = generatedInnatePower(score, profile.potential, profile.hunterClass);
        }

        if (!exceptional) innate = Math.min(innate, NORMAL_POWER_CEILING[score]);
        profile.awakeningPower = Math.max(1L, innate);
        profile.powerCeiling = calculatePowerCeiling(profile, score, profile.awakeningPower, exceptional);
        return true;
    }

    /**
     * Makes sure the power model can hold the given canonical current power. If the existing model is
     * invalid or its ceiling is below the target, the stored power is raised to the target (adjusted for
     * condition) and the model is rebuilt from it.
     * Returns true when the model was rebuilt.
     */
    public static boolean ensureCanonicalPowerModel(SocietyHunterProfile profile, long canonicalCurrentPower) {
        if (profile == null) return false;
        long target = Math.max(1L, canonicalCurrentPower);
        boolean validModel = profile.awakeningPower > 0L && profile.powerCeiling >= profile.awakeningPower;
        if (validModel && profile.powerCeiling >= target) return false;

        // The target is multiplied by the condition factor, so an injured hunter's stored power is
        // lowered before the model is rebuilt from it.
        long targetEffective = Math.max(1L, Math.round(target * conditionFactor(profile)));
        // Stored power is never lowered here, so the rebuilt model can come out above the target.
        profile.power = Math.max(Math.max(1L, profile.power), targetEffective);
        // Clear the model so it is re-derived from the raised power.
        profile.awakeningPower = 0L;
        profile.powerCeiling = 0L;
        return ensureAwakeningPowerModel(profile);
    }

    public static long recalculatePower(SocietyHunterProfile profile) {
        if (profile == null) return 0L;
        ensureAwakeningPowerModel(profile);
        double mastery = masteryFactor(profile.level, profile.potential);
        long masteryPower = Math.max(1L, Math.round(profile.awakeningPower * mastery));
        long healthyPower = safeAdd(masteryPower, Math.max(0L, profile.equipmentPowerBonus));

        // Training/leveling and equipment may approach, but never exceed, the power ceiling.
        healthyPower = Math.min(healthyPower, Math.max(profile.awakeningPower, profile.powerCeiling));
        long effectivePower = Math.max(1L, Math.round(healthyPower * conditionFactor(profile)));
        profile.power = effectivePower;
        GuildEconomyRules.refreshHunterEconomics(profile);
        return profile.power;
    }

    public static int awardXp(SocietyHunterProfile profile, long rawAmount) {
        if (profile == null || rawAmount <= 0L || profile.level >= MAX_HUNTER_LEVEL) return 0;
        // Potential scales xp by 0.854 to 1.25. For example, potential 50 gives 1.05×.
        double potentialMultiplier = 0.85 + (profile.potential / 250.0);
        long amount = Math.max(1L, Math.round(rawAmount * potentialMultiplier));
        profile.xp += amount;
        int levelsGained = 0;
        // One large award can cross several thresholds, and leftover xp carries into the next
        // level.
        while (profile.level < MAX_HUNTER_LEVEL) {
            long threshold = xpForNextLevel(profile.level);
            if (profile.xp < threshold) break;
            profile.xp -= threshold;
            profile.level++;
            levelsGained++;
        }
        if (profile.level >= MAX_HUNTER_LEVEL) {
            profile.level = MAX_HUNTER_LEVEL;
            profile.xp = 0L;
        }
        recalculatePower(profile);
        return levelsGained;
    }

    public static long adjustedRaidXp(SocietyHunterProfile profile, int gateRank, boolean success) {
        long base = raidXp(gateRank, success);
        int rankGap = gateRank - rankScore(profile.rank);
        // Gates above the hunter's rank give +10% per rank of difference, capped at +35%. Gates at
        // or below the hunter's rank give no penalty.
        if (rankGap > 0) base = Math.round(base * (1.0 + Math.min(0.35, rankGap * 0.10)));
        return base;
    }

    private static long generatedInnatePower(int score, int potential, String hunterClass) {
        int safePotential = Math.max(1, Math.min(100, potential));
        // Potential 1 maps to the bottom of the rank's innate band and potential 100 to the top,
        // before the class multiplier is applied.
        double normalized = (safePotential - 1) / 99.0;
        // The exponent 1.30 bends the curve so that mid potential lands below the band midpoint.
        // For example, potential 50 gives about 0.41 of the band.
        double position = Math.pow(normalized, 1.30);
        long min = INNATE_POWER_MIN[score];
        long max = INNATE_POWER_MAX[score];
        double raw = min + (max - min) * position;
        return Math.max(1L, Math.round(raw * classPowerMultiplier(hunterClass)));
    }

    private static long calculatePowerCeiling(SocietyHunterProfile profile, int score, long innate, boolean exceptional) {
        int safePotential = Math.max(1, Math.min(100, profile.potential));
        // For example, potential 65 allows 1.17× innate power before the rank's normal ceiling is
        // applied.
        double growthAllowance = 1.07 + safePotential / 650.0; // normal range: +7%..+22%
        long personalCeiling = Math.max(innate, Math.round(innate * growthAllowance));
        if (exceptional) return personalCeiling;
        // The result never drops below innate power, even when innate power exceeds the normal
        // ceiling.
        return Math.max(innate, Math.min(NORMAL_POWER_CEILING[score], personalCeiling));
    }

    private static double masteryFactor(int level, int potential) {
        int safeLevel = Math.max(1, Math.min(MAX_HUNTER_LEVEL, level));
        int safePotential = Math.max(1, Math.min(100, potential));
        double progress = (safeLevel - 1) / 99.0;
        double maxMasteryBonus = 0.12 + safePotential / 1000.0; // 0.121..0.22
        // Mastery ranges from 0.90 at level 1 up to 0.90 + bonus at level 100. Low levels
        // therefore sit below innate power.
        return 0.90 + Math.sqrt(Math.max(0.0, progress)) * maxMasteryBonus;
    }

    private static double conditionFactor(SocietyHunterProfile profile) {
        if (profile.status == com.welrebex.huntersociety.data.HunterLifeStatus.DEAD) return 0.01;
        if (profile.status != com.welrebex.huntersociety.data.HunterLifeStatus.INJURED && profile.injuryDaysRemaining <= 0) return 1.0;
        // Injury lowers performance by 4% per extra remaining day, down to a 70% floor.
        return Math.max(0.70, 0.88 - Math.max(0, profile.injuryDaysRemaining - 1) * 0.04);
    }

    private static long safeAdd(long left, long right) {
        // Saturates at Long.MAX_VALUE instead of wrapping around. A non-positive right value is
        // ignored.
        if (right <= 0L) return left;
        if (left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    private static double classPowerMultiplier(String hunterClass) {
        if (hunterClass == null) return 1.0;
        // Exact, case-sensitive match. Class names with other casing get 1.0.
        return switch (hunterClass) {
            case "Fighter" -> 1.04;
            case "Assassin" -> 1.03;
            case "Tanker" -> 1.02;
            case "Mage" -> 1.04;
            case "Ranger" -> 1.02;
            case "Healer" -> 0.88; // support class
            default -> 1.0;
        };
    }
}

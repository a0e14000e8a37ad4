/*
 * Sets how many living hunters each rank should have and how S-ranks are split by country and by
 * class, and makes weighted random rank and class rolls that lean toward those targets. A
 * PopulationSnapshot is built once from the saved living profiles, or by hand for the deprecated
 * overloads. The target methods and the rolls then read it. The rolls never change the snapshot,
 * so its counts move only through record, moveRank and moveSRankClass. Rank rolls start from fixed
 * weight tables, scale them by each rank's distance from its target, and stop S outright when the
 * world or country S budget is used up.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Rank shares, world and country S-rank targets and S-rank class balance for the
 * hunter population, plus the weighted rank and class rolls built on them.
 */
public final class HunterPopulationRules {
    /** Upper cap on Korea's S-rank target. */
    public static final int KOREA_S_RANK_TARGET = 20;
    /**
     * The six rank shares add up to 1.0; targetForRank uses the same numbers as literals, so
     * editing only these constants does not change any target.
     */
    public static final double TARGET_E_SHARE = 0.355;
    public static final double TARGET_D_SHARE = 0.275;
    public static final double TARGET_C_SHARE = 0.205;
    public static final double TARGET_B_SHARE = 0.105;
    public static final double TARGET_A_SHARE = 0.045;
    public static final double TARGET_S_SHARE = 0.015;
    /**
     * The six class shares add up to 1.0 and match the S_RANK_CLASS_SHARES array below.
     */
    public static final double TARGET_S_FIGHTER_SHARE = 0.3;
    public static final double TARGET_S_TANKER_SHARE = 0.15;
    public static final double TARGET_S_ASSASSIN_SHARE = 0.12;
    public static final double TARGET_S_MAGE_SHARE = 0.15;
    public static final double TARGET_S_RANGER_SHARE = 0.15;
    public static final double TARGET_S_HEALER_SHARE = 0.13;

    /**
     * Parallel arrays: index i of the shares array belongs to index i of the class names, and
     * sRankClassTargets and rollClassForSRank walk both in this order.
     */
    private static final String[] S_RANK_CLASSES = {"Fighter", "Tanker", "Assassin", "Mage", "Ranger", "Healer"};
    private static final double[] S_RANK_CLASS_SHARES = {0.30D, 0.15D, 0.12D, 0.15D, 0.15D, 0.13D};

    private HunterPopulationRules() {
    }

    /**
     * Mutable tally of hunters by rank, by country, by S-rank per country and by S-rank class; it
     * is built empty by snapshot or legacySnapshot and then filled through record.
     */
    public static final class PopulationSnapshot {
        private int total;
        /**
         * Indexed by rankIndex, so slot 0 is E and slot 5 is S, the reverse of the S-first order
         * used by the weight arrays.
         */
        private final int[] ranks = new int[6];
        /**
         * Keys are lower-cased normalized country names from countryKey, and class keys are
         * lower-cased canonical class names, so lookups must pass through the same normalizers.
         */
        private final Map<String, Integer> countryPopulation = new HashMap<>();
        private final Map<String, Integer> countrySRanks = new HashMap<>();
        private final Map<String, Integer> sRankClasses = new HashMap<>();

        private PopulationSnapshot() {
        }

        public int total() {
            return total;
        }

        /**
         * Any unrecognised rank text falls back to E through rankIndex, so countRank("X") returns
         * the E count.
         */
        public int countRank(String rank) {
            return ranks[rankIndex(rank)];
        }

        public int countryPopulation(String country) {
            return countryPopulation.getOrDefault(countryKey(country), 0);
        }

        public int countrySRanks(String country) {
            return countrySRanks.getOrDefault(countryKey(country), 0);
        }

        /**
         * Clamped at zero so a Korea count larger than total cannot yield a negative foreign
         * population.
         */
        public int foreignPopulation() {
            return Math.max(0, total - countryPopulation("Korea"));
        }

        public int sRankClassCount(String hunterClass) {
            return sRankClasses.getOrDefault(normalizeHunterClass(hunterClass).toLowerCase(Locale.ROOT), 0);
        }

        public void record(String country, String rank) { record(country, rank, null); }

        /**
         * Every call adds one hunter to total, to its rank slot and to its country; a null or
         * blank country counts toward Korea and a null class counts as Fighter, but the class is
         * only tallied when the rank is S.
         */
        public void record(String country, String rank, String hunterClass) {
            String normalizedRank = normalizeRank(rank);
            String normalizedCountry = normalizedCountry(country);
            total++;
            ranks[rankIndex(normalizedRank)]++;
            String key = countryKey(normalizedCountry);
            countryPopulation.merge(key, 1, Integer::sum);
            if ("S".equals(normalizedRank)) {
                countrySRanks.merge(key, 1, Integer::sum);
                String classKey = normalizeHunterClass(hunterClass).toLowerCase(Locale.ROOT);
                sRankClasses.merge(classKey, 1, Integer::sum);
            }
        }

        /**
         * Changes a hunter's rank without touching total or the country population, so it is meant
         * for a hunter already recorded; the same class is used to leave and enter the S-rank
         * tallies.
         */
        public void moveRank(String country, String fromRank, String toRank, String hunterClass) {
            String from = normalizeRank(fromRank);
            String to = normalizeRank(toRank);
            if (from.equals(to)) return;
            int fromIndex = rankIndex(from);
            int toIndex = rankIndex(to);
            // The source slot is only decremented when positive, so a move from an empty rank
            // still adds one to the target rank.
            if (ranks[fromIndex] > 0) ranks[fromIndex]--;
            ranks[toIndex]++;
            String key = countryKey(country);
            String classKey = normalizeHunterClass(hunterClass).toLowerCase(Locale.ROOT);
            // S tallies are decremented with a floor of zero through compute, so leaving S for a
            // country or class that was never counted leaves it at zero rather than negative.
            if ("S".equals(from)) {
                countrySRanks.compute(key, (k, v) -> Math.max(0, (v == null ? 0 : v) - 1));
                sRankClasses.compute(classKey, (k, v) -> Math.max(0, (v == null ? 0 : v) - 1));
            }
            if ("S".equals(to)) {
                countrySRanks.merge(key, 1, Integer::sum);
                sRankClasses.merge(classKey, 1, Integer::sum);
            }
        }

        public void moveRank(String country, String fromRank, String toRank) {
            moveRank(country, fromRank, toRank, null);
        }

        /**
         * Moves one hunter between S-rank class tallies only; rank and country counts are left as
         * they are.
         */
        public void moveSRankClass(String fromClass, String toClass) {
            String from = normalizeHunterClass(fromClass).toLowerCase(Locale.ROOT);
            String to = normalizeHunterClass(toClass).toLowerCase(Locale.ROOT);
            if (from.equals(to)) return;
            sRankClasses.compute(from, (k, v) -> Math.max(0, (v == null ? 0 : v) - 1));
            sRankClasses.merge(to, 1, Integer::sum);
        }
    }

    /**
     * Counts every non-null profile whose status is not DEAD; a null data object gives an empty
     * snapshot with total 0.
     */
    public static PopulationSnapshot snapshot(HunterSocietySavedData data) {
        PopulationSnapshot snapshot = new PopulationSnapshot();
        if (data == null) return snapshot;
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            if (hunter != null && hunter.status != HunterLifeStatus.DEAD)
                snapshot.record(hunter.country, hunter.rank, hunter.hunterClass);
        }
        return snapshot;
    }

    /**
     * Scales the total population by the rank's share; for example 1000 living hunters give S 15,
     * A 45 and E 355, while an unknown rank uses the E share.
     */
    public static int targetForRank(PopulationSnapshot snapshot, String rank) {
        int total = snapshot == null ? 0 : Math.max(0, snapshot.total());
        if (total <= 0) return 0;
        double share = switch (normalizeRank(rank)) {
            case "S" -> 0.015D;
            case "A" -> 0.045D;
            case "B" -> 0.105D;
            case "C" -> 0.205D;
            case "D" -> 0.275D;
            default -> 0.355D;
        };
        // Rounded and raised to at least 1, so 10 hunters still give an S target of 1 even though
        // 10 × 0.015 = 0.15 rounds to 0.
        return Math.max(1, (int) Math.round(total * share));
    }

    public static int targetForRank(HunterSocietySavedData data, String rank) {
        return targetForRank(snapshot(data), rank);
    }

    public static int worldSRankTarget(PopulationSnapshot snapshot) {
        return targetForRank(snapshot, "S");
    }

    /**
     * Finds the country S-rank ceiling. Korea keeps the fixed 20 cap; foreign
     * countries inherit a population-proportional share of the remaining
     * worldwide S budget.
     */
    public static int countrySRankTarget(PopulationSnapshot snapshot, String country) {
        if (snapshot == null || snapshot.total() <= 0) return 0;
        String normalized = normalizedCountry(country);
        int worldTarget = worldSRankTarget(snapshot);
        int koreaPopulation = snapshot.countryPopulation("Korea");
        // Korea's share is rounded up: with 1000 hunters (world S target 15) and 300 in Korea,
        // ceil(15 × 0.3) = 5, then capped at 20.
        int koreaNaturalShare = koreaPopulation <= 0 ? 0 : (int) Math.ceil(worldTarget * ((double) koreaPopulation / Math.max(1, snapshot.total())));
        int koreaTarget = Math.min(KOREA_S_RANK_TARGET, koreaNaturalShare);
        if ("Korea".equalsIgnoreCase(normalized)) return koreaTarget;
        int foreignBudget = Math.max(0, worldTarget - koreaTarget);
        int foreignPopulation = snapshot.foreignPopulation();
        int localPopulation = snapshot.countryPopulation(normalized);
        if (foreignBudget <= 0 || foreignPopulation <= 0 || localPopulation <= 0) return 0;
        // The remaining budget is split by each foreign country's share of the non-Korean
        // population and rounded up; in the example above the budget is 10, so a country with 140
        // of the 700 foreign hunters gets ceil(10 × 0.2) = 2. Because each country rounds up,
        // country targets can sum above the world target, which canGenerateSRank checks
        // separately.
        int target = (int) Math.ceil(foreignBudget * ((double) localPopulation / foreignPopulation));
        return Math.max(localPopulation >= KOREA_S_RANK_TARGET ? 1 : 0, target);
    }

    public static boolean canGenerateSRank(PopulationSnapshot snapshot, String country) {
        // An empty or missing snapshot has nothing to balance against, so S is allowed.
        if (snapshot == null || snapshot.total() <= 0) return true;
        if (snapshot.countRank("S") >= worldSRankTarget(snapshot)) return false;
        int localTarget = countrySRankTarget(snapshot, country);
        // Both limits must hold, and a country whose target is 0 (no local hunters or no foreign
        // budget left) can never add an S-rank.
        return localTarget > 0 && snapshot.countrySRanks(country) < localTarget;
    }


    /**
     * Target count of the given class within an S-rank pool of the given size,
     * split by the canonical class shares.
     */
    public static int targetSRankClassCount(int totalSRanks, String hunterClass) {
        int total = Math.max(0, totalSRanks);
        if (total <= 0) return 0;
        // normalizeHunterClass always returns one of the six names, so any input maps to some
        // class target.
        String wanted = normalizeHunterClass(hunterClass);
        int[] targets = sRankClassTargets(total);
        for (int i = 0; i < S_RANK_CLASSES.length; i++) {
            if (S_RANK_CLASSES[i].equalsIgnoreCase(wanted)) return targets[i];
        }
        return 0;
    }

    public static int targetSRankClassCount(PopulationSnapshot snapshot, String hunterClass) {
        return targetSRankClassCount(snapshot == null ? 0 : snapshot.countRank("S"), hunterClass);
    }

    /** Brings the next generated S-rank identity toward the canonical 30/15/12/15/15/13 split. */
    public static String rollClassForSRank(PopulationSnapshot snapshot, Random random) {
        if (random == null) return "Fighter";
        int currentS = snapshot == null ? 0 : Math.max(0, snapshot.countRank("S"));
        // Targets are computed for the pool after this new S-rank is added. With an empty snapshot
        // that is a pool of 1, where only Fighter has a target of 1.
        int[] desiredAfter = sRankClassTargets(currentS + 1);
        double[] weights = new double[S_RANK_CLASSES.length];
        for (int i = 0; i < S_RANK_CLASSES.length; i++) {
            int current = snapshot == null ? 0 : snapshot.sRankClassCount(S_RANK_CLASSES[i]);
            int deficit = desiredAfter[i] - current;
            double pressure;
            // A class below its target gets 1.75 plus 0.85 per missing hunter, capped at 5.0 from
            // a deficit of 4 upward. A class exactly on target gets 0.70, and a class over target
            // gets a small factor that shrinks with the excess but never drops below 0.08. With an
            // empty snapshot Fighter weighs 0.3 × 2.6 = 0.78 against a total of 1.27, about a 61%
            // chance.
            if (deficit > 0) pressure = 1.75D + Math.min(3.25D, deficit * 0.85D);
            else if (deficit == 0) pressure = 0.70D;
            else pressure = Math.max(0.08D, 0.28D / (1.0D + Math.abs(deficit)));
            weights[i] = S_RANK_CLASS_SHARES[i] * pressure;
        }
        double total = 0.0D;
        for (double weight : weights) total += Math.max(0.0D, weight);
        if (total <= 0.0D) return "Fighter";
        // Picks the first class whose running weight sum reaches the roll; the trailing Fighter
        // return covers a roll left just above zero by floating-point rounding.
        double roll = random.nextDouble() * total;
        for (int i = 0; i < weights.length; i++) {
            roll -= Math.max(0.0D, weights[i]);
            if (roll <= 0.0D) return S_RANK_CLASSES[i];
        }
        return "Fighter";
    }

    public static String normalizeHunterClass(String value) {
        if (value == null || value.isBlank()) return "Fighter";
        String lower = value.trim().toLowerCase(Locale.ROOT);
        // Checks run in this order, so "support_mage" becomes Healer before the mage test. Text
        // containing both "range" and "mage" becomes Ranger, and "assault" must match exactly.
        if (lower.contains("heal") || lower.contains("support_mage")) return "Healer";
        if (lower.contains("tank")) return "Tanker";
        if (lower.contains("assassin") || lower.equals("assault") || lower.contains("cutthroat")) return "Assassin";
        if (lower.contains("range") || lower.contains("archer")) return "Ranger";
        if (lower.contains("mage") || lower.contains("magic")) return "Mage";
        return "Fighter";
    }

    /**
     * Largest-remainder split: each class first gets the floor of total × share, then leftover
     * slots go one at a time to the largest fractional remainders, ties going to the lower index.
     * For total 1 every floor is 0 and Fighter's remainder 0.3 wins, giving [1,0,0,0,0,0].
     */
    private static int[] sRankClassTargets(int total) {
        int[] targets = new int[S_RANK_CLASSES.length];
        double[] remainders = new double[S_RANK_CLASSES.length];
        int assigned = 0;
        for (int i = 0; i < S_RANK_CLASSES.length; i++) {
            double exact = Math.max(0, total) * S_RANK_CLASS_SHARES[i];
            targets[i] = (int) Math.floor(exact);
            remainders[i] = exact - targets[i];
            assigned += targets[i];
        }
        while (assigned < total) {
            int best = 0;
            for (int i = 1; i < remainders.length; i++) if (remainders[i] > remainders[best]) best = i;
            targets[best]++;
            // Marking a used remainder as -1 stops one class from taking two leftover slots. The
            // leftover count is below six, so the loop ends.
            remainders[best] = -1.0D;
            assigned++;
        }
        return targets;
    }

    /**
     * Weight arrays are in S, A, B, C, D, E order; the level is clamped to 1 through 10 and picks
     * one of five tiers, each summing to 1.0.
     */
    public static String rollRankForGuildLevel(int guildLevel, PopulationSnapshot population, String country, Random random) {
        if (random == null) return "E";
        int level = Math.max(1, Math.min(10, guildLevel));
        double[] weights;
        // A fresh array is built on every call because applyPopulationPressure scales it in place.
        // The lowest tier starts S at weight 0, and the pressure step only multiplies weights.
        if (level <= 2) weights = new double[]{0.000D, 0.003D, 0.027D, 0.120D, 0.300D, 0.550D};
        else if (level <= 4) weights = new double[]{0.0015D, 0.024D, 0.100D, 0.220D, 0.300D, 0.3545D};
        else if (level <= 6) weights = new double[]{0.003D, 0.067D, 0.170D, 0.280D, 0.280D, 0.200D};
        else if (level <= 8) weights = new double[]{0.006D, 0.134D, 0.240D, 0.280D, 0.220D, 0.120D};
        else weights = new double[]{0.010D, 0.200D, 0.270D, 0.260D, 0.180D, 0.080D};
        applyPopulationPressure(weights, population, country);
        return rollWeighted(weights, random);
    }

    public static String rollIndependentRank(PopulationSnapshot population, String country, Random random) {
        if (random == null) return "E";
        // Baseline weights for hunters outside a guild, also in S-to-E order and summing to 1.0.
        double[] weights = new double[]{0.004D, 0.045D, 0.130D, 0.230D, 0.285D, 0.306D};
        applyPopulationPressure(weights, population, country);
        return rollWeighted(weights, random);
    }

    @Deprecated
    public static String rollRankForGuildLevel(int guildLevel, int currentSCount, Random random) {
        PopulationSnapshot snapshot = legacySnapshot(currentSCount);
        return rollRankForGuildLevel(guildLevel, snapshot, "Korea", random);
    }

    @Deprecated
    public static String rollIndependentRank(int currentSCount, Random random) {
        PopulationSnapshot snapshot = legacySnapshot(currentSCount);
        return rollIndependentRank(snapshot, "Korea", random);
    }

    /**
     * Builds an all-Korea population of s S-ranks padded with E-ranks to at least 100, sized so
     * the world S target sits near s + 1. With s = 0 the total is 100 and the S target is
     * round(1.5) = 2. Korea then holds the whole population, so its S target is min(20, world
     * target), and S is blocked once s reaches 20.
     */
    private static PopulationSnapshot legacySnapshot(int currentSCount) {
        PopulationSnapshot snapshot = new PopulationSnapshot();
        int s = Math.max(0, currentSCount);
        int estimatedTotal = Math.max(100, (int) Math.ceil((s + 1) / 0.015D));
        for (int i = 0; i < s; i++) snapshot.record("Korea", "S");
        for (int i = s; i < estimatedTotal; i++) snapshot.record("Korea", "E");
        return snapshot;
    }

    private static void applyPopulationPressure(double[] weights, PopulationSnapshot population, String country) {
        // Leaves the weights unchanged unless there are exactly six of them and a non-empty
        // population.
        if (weights == null || weights.length != 6 || population == null || population.total() <= 0) return;
        String[] ranks = {"S", "A", "B", "C", "D", "E"};
        for (int i = 0; i < ranks.length; i++) {
            String rank = ranks[i];
            // S is zeroed whenever the world or country S budget is full, so the roll can only
            // land on S when canGenerateSRank allows it.
            if ("S".equals(rank) && !canGenerateSRank(population, country)) {
                weights[i] = 0.0D;
                continue;
            }
            int target = Math.max(1, targetForRank(population, rank));
            int current = Math.max(0, population.countRank(rank));
            double multiplier;
            // Below target the weight is multiplied by 1 plus three times the missing fraction, at
            // most 4. With target 15 and 5 present: 1 + (10/15) × 3 = 3.0.
            if (current < target) {
                double deficitRatio = (target - current) / (double) target;
                multiplier = 1.0D + Math.min(3.0D, deficitRatio * 3.0D);
            } else {
                // At or above target the weight is divided by current/target with a floor of 0.35:
                // 30 against a target of 15 gives 0.5, and 60 would give 0.25, raised to 0.35.
                double overRatio = current / (double) target;
                multiplier = Math.max(0.35D, 1.0D / Math.max(1.0D, overRatio));
            }
            weights[i] *= multiplier;
        }
    }

    /**
     * Negative weights count as zero, an all-zero table returns E, and the roll is drawn across
     * the summed weights, so the tables need not add up to 1.
     */
    private static String rollWeighted(double[] weights, Random random) {
        double total = 0.0D;
        for (double weight : weights) total += Math.max(0.0D, weight);
        if (total <= 0.0D) return "E";
        double roll = random.nextDouble() * total;
        String[] ranks = {"S", "A", "B", "C", "D", "E"};
        for (int i = 0; i < weights.length; i++) {
            roll -= Math.max(0.0D, weights[i]);
            if (roll <= 0.0D) return ranks[i];
        }
        return "E";
    }

    /**
     * Compares the stored rank text only without regard to case, without the trimming and E
     * fallback the snapshot uses, and skips DEAD profiles.
     */
    public static int countSocietyRank(HunterSocietySavedData data, String wantedRank) {
        if (data == null || wantedRank == null) return 0;
        int count = 0;
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            if (hunter != null && hunter.status != HunterLifeStatus.DEAD && wantedRank.equalsIgnoreCase(hunter.rank)) count++;
        }
        return count;
    }

    /**
     * Both sides go through countryKey, so a profile with a null or blank country is counted under
     * Korea.
     */
    public static int countSocietyRankByCountry(HunterSocietySavedData data, String wantedRank, String country) {
        if (data == null || wantedRank == null) return 0;
        String wantedCountry = countryKey(country);
        int count = 0;
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            if (hunter != null && hunter.status != HunterLifeStatus.DEAD && wantedRank.equalsIgnoreCase(hunter.rank)
                    && countryKey(hunter.country).equals(wantedCountry)) count++;
        }
        return count;
    }

    public static int countAutonomousRank(HunterSocietySavedData data, String wantedRank) {
        if (data == null || wantedRank == null) return 0;
        int count = 0;
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            // Same as countSocietyRank but leaves out profiles whose canonical flag is set.
            if (hunter != null && hunter.status != HunterLifeStatus.DEAD && !hunter.canonical && wantedRank.equalsIgnoreCase(hunter.rank)) count++;
        }
        return count;
    }

    /**
     * Counts hunters across every guild's hunter list with a case-insensitive rank match; there is
     * no life-status filter here.
     */
    public static int countSlrRank(GuildSavedData data, String wantedRank) {
        if (data == null || wantedRank == null) return 0;
        int count = 0;
        for (GuildData guild : data.allGuilds()) {
            for (GuildHunter hunter : guild.hunters) {
                if (hunter != null && wantedRank.equalsIgnoreCase(hunter.rank)) count++;
            }
        }
        return count;
    }

    /**
     * Slot order E=0 through S=5 for PopulationSnapshot.ranks; anything not S, A, B, C or D lands
     * on E.
     */
    private static int rankIndex(String rank) {
        return switch (normalizeRank(rank)) {
            case "D" -> 1;
            case "C" -> 2;
            case "B" -> 3;
            case "A" -> 4;
            case "S" -> 5;
            default -> 0;
        };
    }

    private static String normalizeRank(String rank) {
        if (rank == null) return "E";
        // Trimmed and upper-cased first, so " s " reads as S while "SS" or "" fall back to E.
        String value = rank.trim().toUpperCase(Locale.ROOT);
        return switch (value) {
            case "S", "A", "B", "C", "D" -> value;
            default -> "E";
        };
    }

    private static String normalizedCountry(String country) {
        String normalized = HunterNameGenerator.normalizeCountry(country);
        // Falls back to Korea whenever the shared country normalizer gives null or blank text.
        return normalized == null || normalized.isBlank() ? "Korea" : normalized;
    }

    /**
     * Lower-cased so that map keys in PopulationSnapshot ignore case, for example "KOREA" and
     * "korea" share one key.
     */
    private static String countryKey(String country) {
        return normalizedCountry(country).toLowerCase(Locale.ROOT);
    }
}

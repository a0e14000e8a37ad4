/*
 * Runs one recruitment search for a guild: it finds the class the roster lacks most, sets how big
 * the roster may grow, and stops early if the roster is full or the guild is in financial crisis.
 * Otherwise it generates a batch of candidates, scores each on class fit, quality, strategy, cost
 * and character, and keeps the best. That candidate is then checked for budget and fit, and
 * finally either accepts or declines the offer by a random roll. Each step writes counters and a
 * record of the last decision onto the guild profile, which the search changes in place. Fixed
 * role-gate cases at the end check the class-priority rules without randomness.
 */
package com.welrebex.huntersociety.market;

import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.GuildStrategy;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.hunter.HunterNameGenerator;
import com.welrebex.huntersociety.hunter.HunterPopulationRules;
import com.welrebex.huntersociety.hunter.HunterProfileBootstrap;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.reputation.HunterReputationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.HunterRecruitManager;

public final class HunterRecruitmentAI {
    public static final int CANDIDATES_PER_SEARCH = 6;
    public static final int MIN_HIRE_SCORE = 62;
    public static final int NEED_MILD_MAX = 49;
    public static final int NEED_IMPORTANT_MAX = 74;
    public static final int NEED_STRONG_MAX = 89;

    private static final List<String> CLASSES = List.of("Tanker", "Healer", "Fighter", "Assassin", "Mage", "Ranger");

    private HunterRecruitmentAI() {
    }

    public static RecruitmentDecision search(GuildData guild, SocietyGuildProfile guildProfile, HunterSocietySavedData societyData, long worldSeed, long cycle, Random random) {
        // The need is computed once and reused by the target, every candidate evaluation and the
        // returned decision. It is also stored on the profile before the early exits, so even a
        // skipped search updates it.
        RecruitmentNeed need = primaryNeed(guild, societyData);
        guildProfile.primaryRecruitmentNeed = need.hunterClass();
        int target = effectiveRosterTarget(guild, guildProfile, societyData, need);
        // effectiveRosterTarget never returns less than the current roster size unless the roster
        // exceeds 50, so this exit fires when the target equals the roster size. Example: baseline
        // 8 with no growth and 8 hunters gives "roster_full".
        if (guild.hunters.size() >= target) {
            return RecruitmentDecision.noSearch(need, "roster_full");
        }
        if (guildProfile.financialHealth == FinancialHealth.CRITICAL) {
            return RecruitmentDecision.noSearch(need, "financial_emergency");
        }

        List<CandidateEvaluation> evaluations = new ArrayList<>();
        HunterPopulationRules.PopulationSnapshot population = HunterPopulationRules.snapshot(societyData);
        Set<String> usedNames = HunterNameGenerator.usedNames(societyData);
        for (int i = 0; i < CANDIDATES_PER_SEARCH; i++) {
            GuildHunter candidate = HunterRecruitManager.generate(guild.level);
            // Guilds with a missing or blank country recruit as if based in Korea.
            String homeCountry = (guildProfile.country != null && !guildProfile.country.isBlank()) ? guildProfile.country : "Korea";
            String country = HunterNameGenerator.rollCountryForGuild(homeCountry, random);
            HunterNameGenerator.GeneratedIdentity identity = HunterNameGenerator.generateUnique(random, country, usedNames);
            candidate.name = identity.name();
            candidate.rank = HunterPopulationRules.rollRankForGuildLevel(guild.level, population, identity.country(), random);
            // S-rank candidates get their class re-rolled from the population snapshot, replacing
            // the class the generator gave them.
            if ("S".equalsIgnoreCase(candidate.rank)) {
                candidate.hunterClass = HunterPopulationRules.rollClassForSRank(population, random);
            }
            SocietyHunterProfile preview = HunterProfileBootstrap.previewHunterProfile(guild, candidate, societyData, worldSeed, cycle);
            CandidateEvaluation evaluation = evaluateCandidate(guild, guildProfile, societyData, candidate, preview, need);
            evaluations.add(evaluation);
            guildProfile.recruitmentCandidatesEvaluated++;
            guildProfile.totalMarketValueSeen += preview.marketValue;
        }
        // The sort is descending by score and stable, so on a tie the candidate generated first
        // wins.
        evaluations.sort((a, b) -> Integer.compare(b.score(), a.score()));
        CandidateEvaluation best = evaluations.get(0);
        // The best candidate is recorded on the profile before any rejection, so these fields
        // describe the last candidate considered even when no offer follows.
        guildProfile.lastMarketCandidate = best.hunter().name;
        guildProfile.lastMarketCandidateClass = best.hunter().hunterClass;
        guildProfile.lastMarketCandidateRank = best.hunter().rank;
        guildProfile.lastMarketScore = best.score();
        guildProfile.lastMarketOffer = best.signingCost();

        // Budget is checked before fit, so a candidate who fails both is counted only as a budget
        // rejection.
        if (!best.financiallySafe()) {
            guildProfile.recruitmentRejectedBudget++;
            guildProfile.lastMarketDecision = "rejected_budget";
            return new RecruitmentDecision(best, need, false, false, "budget", evaluations.size());
        }
        // A role-ineligible candidate is already capped at 52 points, which is below
        // MIN_HIRE_SCORE, so both conditions reject it.
        if (!best.roleEligible() || best.score() < MIN_HIRE_SCORE) {
            guildProfile.recruitmentRejectedFit++;
            guildProfile.lastMarketDecision = "rejected_fit";
            return new RecruitmentDecision(best, need, false, false, "fit", evaluations.size());
        }

        guildProfile.recruitmentOffersMade++;
        double acceptanceChance = candidateAcceptanceChance(guild, guildProfile, best);
        // The offer counter has already gone up, so a declined offer still counts as made.
        boolean candidateAccepted = random.nextDouble() <= acceptanceChance;
        if (!candidateAccepted) {
            guildProfile.recruitmentRejectedCandidate++;
            guildProfile.lastMarketDecision = "candidate_declined";
            return new RecruitmentDecision(best, need, true, false, "candidate_declined", evaluations.size());
        }
        guildProfile.lastMarketDecision = "offer_accepted";
        return new RecruitmentDecision(best, need, true, true, "accepted", evaluations.size());
    }

    public static int effectiveRosterTarget(GuildData guild, SocietyGuildProfile guildProfile, HunterSocietySavedData societyData) {
        RecruitmentNeed need = primaryNeed(guild, societyData);
        return effectiveRosterTarget(guild, guildProfile, societyData, need);
    }

    public static int effectiveRosterTarget(GuildData guild, SocietyGuildProfile guildProfile, HunterSocietySavedData societyData, RecruitmentNeed need) {
        // The base is the profile's target size when it is positive; otherwise it is the current
        // roster size, but at least 5.
        int baseline = guildProfile.targetRosterSize > 0 ? guildProfile.targetRosterSize : Math.max(5, guild.hunters.size());
        int growthSlots = 0;
        if (guild.level >= 5) growthSlots++;
        if (guild.level >= 7) growthSlots++;
        if (guild.level >= 9) growthSlots++;
        if (guildProfile.reputation >= 75) growthSlots++;
        if (guildProfile.reputation >= 90) growthSlots++;
        if (guildProfile.successfulRaids >= 25) growthSlots++;
        if (guildProfile.successfulRaids >= 60) growthSlots++;
        if (guildProfile.officialGuild && guild.level >= 7) growthSlots++;
        // Up to eight growth slots come from level, reputation, raid record and official status.
        // Example: base 8, level 7 (2), reputation 80 (1), 30 raids (1) and official at level 7
        // (1) gives 13.
        int target = Math.min(50, baseline + growthSlots);
        // A critical need (urgency 90 or more) lets a guild already at its target grow by one more
        // seat, unless it is at the 50 cap or in financial crisis.
        if (need != null && need.urgency() >= 90 && guild.hunters.size() >= target && target < 50
                && guildProfile.financialHealth != FinancialHealth.CRITICAL) {
            target++;
        }
        // The target is raised to the current roster size so it never reads as below it, then
        // capped at 50.
        return Math.min(50, Math.max(guild.hunters.size(), target));
    }

    public static RecruitmentNeed primaryNeed(GuildData guild, HunterSocietySavedData societyData) {
        Map<String, Integer> total = new LinkedHashMap<>();
        Map<String, Integer> available = new LinkedHashMap<>();
        for (String clazz : CLASSES) {
            total.put(clazz, 0);
            available.put(clazz, 0);
        }
        for (GuildHunter hunter : guild.hunters) {
            // Hunters with unknown or blank classes are counted as Fighters.
            String clazz = normalizeClass(hunter.hunterClass);
            total.put(clazz, total.getOrDefault(clazz, 0) + 1);
            SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
            // A hunter with no society profile counts as ready.
            if (profile == null || profile.isAvailable()) {
                available.put(clazz, available.getOrDefault(clazz, 0) + 1);
            }
        }
        // An empty roster is treated as size 1, so every class still wants one hunter. Example:
        // with no hunters, Tanker and Healer both reach 20+28+32=80 and Tanker wins because it
        // comes first.
        int size = Math.max(1, guild.hunters.size());
        RecruitmentNeed best = null;
        for (String clazz : CLASSES) {
            int desired = desiredCount(clazz, size);
            int count = total.getOrDefault(clazz, 0);
            int ready = available.getOrDefault(clazz, 0);
            int deficit = Math.max(0, desired - count);
            // Of the seats for this class that are filled, up to the desired count, this counts
            // how many hunters are unavailable.
            int availabilityDeficit = Math.max(0, Math.min(desired, count) - ready);
            int urgency = 20 + deficit * 28 + availabilityDeficit * 16;
            // Support roles with no ready hunter get a large extra boost. Example: a roster of 10
            // with no Healers wants 2, so 20+56+32=108, which is clamped to 100.
            if (("Healer".equals(clazz) || "Tanker".equals(clazz)) && ready == 0) {
                urgency += 32;
            }
            urgency = Math.max(5, Math.min(100, urgency));
            RecruitmentNeed current = new RecruitmentNeed(clazz, urgency, count, ready, desired);
            // Strictly greater keeps the earliest class in CLASSES order on ties.
            if (best == null || current.urgency() > best.urgency()) {
                best = current;
            }
        }
        return best == null ? new RecruitmentNeed("Fighter", 20, 0, 0, 1) : best;
    }

    public static long signingCost(GuildData guild, SocietyGuildProfile guildProfile, SocietyHunterProfile candidate, RecruitmentNeed need) {
        double rate = switch (guildProfile.strategy) {
            case ECONOMIC -> 0.060D;
            case TEAMWORK -> 0.070D;
            case BALANCED -> 0.075D;
            case COMPETITIVE -> 0.085D;
            case ELITE_RAIDS -> 0.090D;
        };
        // The need bonus is 0.00025 per urgency point, so the 0.025 cap is reached only at urgency
        // 100.
        if (candidate.hunterClass != null && candidate.hunterClass.equals(need.hunterClass())) {
            // The class here is compared exactly, without the normalisation the role gate uses.
            rate += Math.min(0.025D, need.urgency() * 0.00025D);
        }
        long marketBased = Math.round(candidate.marketValue * rate);
        // Minimum signing cost scaled by candidate rank and guild level.
        long legacyFloor = 15_000L + (long) HunterProgressionRules.rankScore(candidate.rank) * HunterProgressionRules.rankScore(candidate.rank) * 7_000L + Math.max(1, guild.level) * 8_000L;
        return Math.max(legacyFloor, marketBased);
    }

    private static CandidateEvaluation evaluateCandidate(GuildData guild, SocietyGuildProfile guildProfile, HunterSocietySavedData societyData, GuildHunter candidate, SocietyHunterProfile preview, RecruitmentNeed need) {
        int rank = HunterProgressionRules.rankScore(preview.rank);
        boolean roleEligible = roleGateAllows(preview, need);
        int classFit = classFitScore(candidate.hunterClass, need);
        // Rank adds 6 per rank point, and level and potential each add at most 16. Example: level
        // 40 gives 39/5=7, and potential 70 gives 25/3=8.
        int quality = rank * 6 + Math.max(0, Math.min(16, (preview.level - 1) / 5)) + Math.max(0, Math.min(16, (preview.potential - 45) / 3));
        // The dossier is ensured before the strategy and character fields below are read.
        HunterReputationManager.ensureNpcDossier(preview);
        int strategyFit = strategyFit(guildProfile.strategy, preview, need);
        // Integer division truncates toward zero, so small deviations from 50 add nothing.
        int characterFit = (preview.professionalReputation - 50) / 7
                + (preview.reliability - 50) / 8
                + (preview.guildStanding - 50) / 12;
        if (preview.morality < 25) characterFit -= 6;
        if (preview.greed > 82) characterFit -= 4;
        long signingCost = signingCost(guild, guildProfile, preview, need);
        long reserve = GuildEconomyRules.reserveTarget(guild, societyData);
        long currentPayroll = GuildEconomyRules.dailyPayroll(guild, societyData);
        long futurePayrollCommitment = preview.dailySalary * 30L;
        // The cash kept back is the reserve plus whichever is larger: ten days of current payroll,
        // or fifteen days of the new hunter's salary.
        long protectedCash = reserve + Math.max(currentPayroll * 10L, futurePayrollCommitment / 2L);
        boolean financiallySafe = guildProfile.treasury >= signingCost + protectedCash;
        // With no payroll the share is 0, which earns the small bonus for a cheap hire.
        double salaryShare = currentPayroll <= 0 ? 0D : (double) preview.dailySalary / (double) currentPayroll;
        int affordability = financiallySafe ? 16 : -35;
        if (salaryShare > 0.25D) affordability -= 10;
        else if (salaryShare < 0.08D) affordability += 4;
        int score = classFit + quality + strategyFit + affordability + characterFit;
        // The cap applies before clamping, so an ineligible candidate can never reach
        // MIN_HIRE_SCORE.
        if (!roleEligible) score = Math.min(score, 52);
        score = Math.max(0, Math.min(100, score));
        return new CandidateEvaluation(candidate, preview, score, signingCost, financiallySafe, roleEligible, classFit, quality, strategyFit, affordability);
    }

    /**
     * Rules by urgency: a matching class always passes, and any class passes up to urgency 74.
     * From 75 to 89 a mismatch needs a rank score of at least 5 and potential of at least 80; from
     * 90 it needs at least 6 and 88.
     */
    public static boolean roleGateAllows(SocietyHunterProfile candidate, RecruitmentNeed need) {
        String clazz = normalizeClass(candidate.hunterClass);
        if (clazz.equals(need.hunterClass())) return true;
        if (need.urgency() <= NEED_IMPORTANT_MAX) return true;
        int rank = HunterProgressionRules.rankScore(candidate.rank);
        if (need.urgency() <= NEED_STRONG_MAX) {
            // A potencial extraordinario de rango alto más que compensa un mismatch de clase.
            return rank >= 5 && candidate.potential >= 80;
        }
        return rank >= 6 && candidate.potential >= 88;
    }

    /**
     * Matching scores rise faster in each higher urgency band. Example: a match at 95 scores
     * 55+4=59 and at 100 scores 63, while any mismatch at 90 or more scores -28.
     */
    public static int classFitScore(String hunterClass, RecruitmentNeed need) {
        String clazz = normalizeClass(hunterClass);
        boolean match = clazz.equals(need.hunterClass());
        int urgency = need.urgency();
        if (match) {
            if (urgency <= NEED_MILD_MAX) return 16 + Math.round(urgency * 0.16F);
            if (urgency <= NEED_IMPORTANT_MAX) return 24 + Math.round((urgency - 50) * 0.30F);
            if (urgency <= NEED_STRONG_MAX) return 38 + Math.round((urgency - 75) * 0.55F);
            return 55 + Math.round((urgency - 90) * 0.80F);
        }
        if (urgency <= NEED_MILD_MAX) return 2;
        if (urgency <= NEED_IMPORTANT_MAX) return -5;
        if (urgency <= NEED_STRONG_MAX) return -14;
        return -28;
    }

    private static int strategyFit(GuildStrategy strategy, SocietyHunterProfile preview, RecruitmentNeed need) {
        int rank = HunterProgressionRules.rankScore(preview.rank);
        return switch (strategy) {
            // ECONOMIC favours lower ranks, with a bonus for potential over 50.
            case ECONOMIC -> Math.max(0, 14 - rank) + Math.max(0, (preview.potential - 50) / 7);
            case TEAMWORK -> (preview.hunterClass != null && preview.hunterClass.equals(need.hunterClass())) ? 14 : 6;
            case BALANCED -> 8 + Math.max(0, (preview.potential - 60) / 8);
            case COMPETITIVE -> rank * 2 + Math.max(0, (preview.potential - 55) / 6);
            // Power adds one point per 900, up to 10.
            case ELITE_RAIDS -> rank * 3 + Math.max(0, preview.power / 900 > 10 ? 10 : (int) (preview.power / 900));
        };
    }

    /**
     * Example: level 5, reputation 50, score 70, ambition 50, rank score 4 and not official gives
     * 0.42+0.175+0.11+0.07-0.09-0.105=0.58.
     */
    private static double candidateAcceptanceChance(GuildData guild, SocietyGuildProfile guildProfile, CandidateEvaluation candidate) {
        SocietyHunterProfile hunter = candidate.preview();
        int rank = HunterProgressionRules.rankScore(hunter.rank);
        double chance = 0.42D;
        chance += guild.level * 0.035D;
        chance += guildProfile.reputation * 0.0022D;
        // Score is clamped to 100, so this cap is reached only at a perfect score.
        chance += Math.min(0.10D, candidate.score() * 0.001D);
        chance -= hunter.ambition * 0.0018D;
        // The prestige gap lowers the chance when the candidate's rank score, doubled, is above
        // the guild level.
        int prestigeGap = Math.max(0, rank * 2 - guild.level);
        chance -= prestigeGap * 0.035D;
        if (guildProfile.officialGuild) chance += 0.04D;
        // The chance stays between 15% and 95%, so no offer is certain either way.
        return Math.max(0.15D, Math.min(0.95D, chance));
    }

    /**
     * Example: a roster of 10 wants 2 of every class, and a roster of 14 still wants 2 Tankers and
     * 2 Healers but 3 of each other class.
     */
    private static int desiredCount(String clazz, int rosterSize) {
        return switch (clazz) {
            case "Tanker" -> Math.max(1, (int) Math.ceil(rosterSize / 7.0D));
            case "Healer" -> Math.max(1, (int) Math.ceil(rosterSize / 8.0D));
            default -> Math.max(1, (int) Math.ceil(rosterSize / 6.5D));
        };
    }

    /**
     * Casing is mapped to the entries in CLASSES, so class names can be compared with equals.
     */
    private static String normalizeClass(String value) {
        if (value == null || value.isBlank()) return "Fighter";
        for (String clazz : CLASSES) {
            if (clazz.equalsIgnoreCase(value)) return clazz;
        }
        return "Fighter";
    }

    public record RecruitmentNeed(String hunterClass, int urgency, int total, int available, int desired) {
        public String shortLabel() {
            // For example, "Healer 100%".
            return hunterClass + " " + urgency + "%";
        }
    }

    public record CandidateEvaluation(GuildHunter hunter, SocietyHunterProfile preview, int score, long signingCost,
                                      boolean financiallySafe, boolean roleEligible, int classFit, int quality,
                                      int strategyFit, int affordability) {
    }

    public record RecruitmentDecision(CandidateEvaluation best, RecruitmentNeed need, boolean offerMade,
                                      boolean accepted, String reason, int candidatesEvaluated) {
        public static RecruitmentDecision noSearch(RecruitmentNeed need, String reason) {
            // Searches that never ran carry no candidate and zero evaluations, which hasCandidate
            // reports.
            return new RecruitmentDecision(null, need, false, false, reason, 0);
        }

        public boolean hasCandidate() {
            return best != null;
        }
    }


    /**
     * Casos fijos que defienden la ley de prioridad de rol sin depender de necesidades aleatorias.
     */
    public static RolePriorityDiagnostics rolePriorityDiagnostics() {
        // The urgencies are picked to fall in the mild, strong and critical bands of
        // roleGateAllows.
        RecruitmentNeed mild = new RecruitmentNeed("Fighter", 48, 2, 2, 3);
        RecruitmentNeed strong = new RecruitmentNeed("Tanker", 80, 0, 0, 2);
        RecruitmentNeed critical = new RecruitmentNeed("Healer", 95, 0, 0, 2);

        SocietyHunterProfile ordinaryMismatch = diagnosticCandidate("C", "Mage", 70);
        SocietyHunterProfile strongOpportunity = diagnosticCandidate("A", "Assassin", 84);
        SocietyHunterProfile exceptionalOpportunity = diagnosticCandidate("S", "Assassin", 92);
        SocietyHunterProfile matching = diagnosticCandidate("C", "Healer", 60);

        boolean mildFlexible = roleGateAllows(ordinaryMismatch, mild);
        boolean strongRejectsOrdinary = !roleGateAllows(ordinaryMismatch, strong);
        boolean strongAllowsExceptional = roleGateAllows(strongOpportunity, strong);
        boolean criticalRejectsOrdinary = !roleGateAllows(strongOpportunity, critical);
        boolean criticalAllowsExceptional = roleGateAllows(exceptionalOpportunity, critical);
        // This holds whatever the ranks are: a match at urgency 95 scores 59, and a mismatch
        // scores -28.
        boolean criticalMatchDominates = classFitScore(matching.hunterClass, critical)
                > classFitScore(exceptionalOpportunity.hunterClass, critical);

        // Each flag records whether the gate gave the expected answer, and one pass is counted for
        // each.
        int passed = 0;
        if (mildFlexible) passed++;
        if (strongRejectsOrdinary) passed++;
        if (strongAllowsExceptional) passed++;
        if (criticalRejectsOrdinary) passed++;
        if (criticalAllowsExceptional) passed++;
        if (criticalMatchDominates) passed++;

        return new RolePriorityDiagnostics(
                passed,
                6,
                mildFlexible,
                strongRejectsOrdinary,
                strongAllowsExceptional,
                criticalRejectsOrdinary,
                criticalAllowsExceptional,
                criticalMatchDominates
        );
    }

    private static SocietyHunterProfile diagnosticCandidate(String rank, String hunterClass, int potential) {
        // The fixed IDs and the level, power, salary and value fields fill the profile; the checks
        // only read rank, class and potential.
        SocietyHunterProfile profile = new SocietyHunterProfile(new UUID(0L, 1L), new UUID(0L, 2L), "Diagnostic", rank, hunterClass);
        profile.level = 40;
        profile.power = 2_500L;
        profile.potential = potential;
        profile.dailySalary = 1_000L;
        profile.marketValue = 1_000_000L;
        return profile;
    }

    public record RolePriorityDiagnostics(
            int passed,
            int total,
            boolean mildFlexible,
            boolean strongRejectsOrdinary,
            boolean strongAllowsExceptional,
            boolean criticalRejectsOrdinary,
            boolean criticalAllowsExceptional,
            boolean criticalMatchDominates
    ) {
        /**
         * True only when all six fixed cases behaved as expected.
         */
        public boolean allPassed() {
            return passed == total;
        }
    }
}

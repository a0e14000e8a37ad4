/*
 * Holds one simulated guild's persistent state and converts it to and from a Minecraft
 * CompoundTag. The fields cover raid results, finances, recruitment and transfer market activity,
 * decline and member losses, acquisition negotiation, and mining or emergency work. save writes
 * each field under a key spelled like the field, and load reads the same keys back through the
 * constructor and then assigns the remaining fields. Both directions substitute defaults for null
 * or absent values and clamp many counters, so a save-then-load round trip can change out-of-range
 * values. Enum fields are stored by constant name, and the two private parse helpers turn names
 * back into constants with a fixed fallback.
 */
package com.welrebex.huntersociety.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Every field is public and mutable with no synchronization, so callers change the profile
 * directly, and a value reaches disk only when save runs.
 */
public final class SocietyGuildProfile {
    public UUID slrGuildId;
    public String definitionId;
    /**
     * save calls strategy.name() with no null check, so strategy must be non-null whenever save
     * runs; load always supplies a constant, falling back to BALANCED.
     */
    public GuildStrategy strategy;
    public long treasury;
    public int reputation;
    public long simulatedRaids;
    public long successfulRaids;
    public long eliteRaidSuccesses;
    public long lastActivityTick;
    public int lastGateRank;
    public String lastOutcome;
    public boolean officialGuild;
    /**
     * A value of -1 is set by the constructor and also used by load when the key is absent, rather
     * than the 0 that a missing int would read as.
     */
    public int generationSlot;
    public int targetRosterSize;
    public GuildActivityType currentActivity;
    public int preparationDaysRemaining;
    public int recoveryDaysRemaining;
    public int pendingGateRank;
    public int daysSinceLastRaid;
    public int daysSinceLastRecruitment;
    /**
     * The initializer, the null substitution in save and the fallback in parseFinancialHealth all
     * use STABLE, so a profile never ends up with a null health after construction or load.
     */
    public FinancialHealth financialHealth = FinancialHealth.STABLE;
    public long totalIncome;
    public long totalExpenses;
    public long totalRaidIncome;
    public long totalRaidCosts;
    public long totalPayrollPaid;
    public long totalRecruitmentSpent;
    public long totalTrainingCosts;
    public long totalMedicalCosts;
    public long totalOperatingExpenses;
    public long totalFinanceIncome;
    public long totalUnpaidObligations;
    public int unpaidPayrollDays;
    public long lastDailyIncome;
    public long lastDailyExpenses;
    public long recruitmentCandidatesEvaluated;
    public long recruitmentOffersMade;
    public long recruitmentHires;
    public long recruitmentRejectedFit;
    public long recruitmentRejectedBudget;
    public long recruitmentRejectedCandidate;
    public long totalMarketValueSeen;
    public long totalMarketValueRecruited;
    /**
     * String fields that start with a literal use that same literal as their null fallback in save
     * and their missing-key fallback in load. Keep the three places in step when changing one.
     */
    public String primaryRecruitmentNeed = "Fighter";
    public String lastMarketCandidate = "none";
    public String lastMarketCandidateClass = "none";
    public String lastMarketCandidateRank = "E";
    /**
     * Only load clamps this score to 0..100, while save writes it unchanged. A stored 140 is
     * written as 140 and then read back as 100.
     */
    public int lastMarketScore;
    public long lastMarketOffer;
    public String lastMarketDecision = "none";
    public long transferOffersMade;
    public long transferOffersReceived;
    public long transferPurchases;
    public long transferSales;
    public long transferCounters;
    public long transferRejected;
    public long transferHunterDeclines;
    public long totalTransferSpent;
    public long totalTransferIncome;
    public String lastTransferHunter = "none";
    public String lastTransferCounterparty = "none";
    public long lastTransferAmount;
    public String lastTransferDecision = "none";
    public int raidFailureStreak;
    /**
     * Both save and load clamp this value to 0..100. For example, 120 becomes 100 and -3 becomes
     * 0, so the value on disk never leaves that range.
     */
    public int declinePressure;
    public int declineDays;
    public long membersLost;
    public int guildLevelsLost;
    public long lastMemberDepartureCycle;
    public String lastDepartedHunter = "none";
    public String lastLifecycleOutcome = "stable";
    public String country = "Korea";
    /**
     * -1 serves as the "unset" cycle here and in lastAcquisitionCycle. save writes these two
     * fields without clamping, and load defaults them to -1 when absent, so the -1 value survives
     * a round trip.
     */
    public long acquisitionWindowUntilCycle = -1L;
    public long lastAcquisitionCycle = -1L;
    public int acquisitionsCompleted;
    public String lastAcquisitionPartner = "none";
    public long lastAcquisitionAmount;
    public String lastAcquisitionOutcome = "none";
    /**
     * This field may be null. save omits the key when it is null, and load checks hasUUID before
     * reading, so a null value round-trips as null.
     */
    public UUID acquisitionBuyerGuildId;
    public long acquisitionOfferAmount;
    public long acquisitionCounterAmount;
    public long acquisitionSellerMinimum;
    public int acquisitionRounds;
    public String acquisitionNegotiationStatus = "none";
    public String acquisitionFormerMasterPlan = "AUTO";
    public long miningOperations;
    public long miningCrystals;
    public long emergencyOperations;
    public long emergencySuccesses;
    public long assistedRaids;

    /**
     * Only the identity, strategy, treasury and reputation come from the arguments. lastOutcome,
     * currentActivity and generationSlot get fixed starting values here, and every other field
     * keeps its declaration initializer or the Java default of zero or false. load builds profiles
     * through this constructor and then overwrites the remaining fields.
     */
    public SocietyGuildProfile(UUID slrGuildId, String definitionId, GuildStrategy strategy, long treasury, int reputation) {
        this.slrGuildId = slrGuildId;
        this.definitionId = definitionId;
        this.strategy = strategy;
        this.treasury = treasury;
        this.reputation = reputation;
        this.lastOutcome = "none";
        this.currentActivity = GuildActivityType.IDLE;
        this.generationSlot = -1;
    }

    /**
     * Builds a new tag on each call and writes every field. Null strings and enums become their
     * defaults, and counters are clamped at zero, so a negative in-memory value such as
     * membersLost = -2 is stored as 0. Fields without clamping, such as treasury and reputation,
     * are written exactly as held.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("slrGuildId", slrGuildId);
        tag.putString("definitionId", definitionId);
        // Enums are stored by constant name, so renaming a constant makes old tags fall back to
        // the default in the matching parse step on load.
        tag.putString("strategy", strategy.name());
        tag.putLong("treasury", treasury);
        tag.putInt("reputation", reputation);
        tag.putLong("simulatedRaids", simulatedRaids);
        tag.putLong("successfulRaids", successfulRaids);
        tag.putLong("eliteRaidSuccesses", eliteRaidSuccesses);
        tag.putLong("lastActivityTick", lastActivityTick);
        tag.putInt("lastGateRank", lastGateRank);
        tag.putString("lastOutcome", lastOutcome == null ? "none" : lastOutcome);
        tag.putBoolean("officialGuild", officialGuild);
        tag.putInt("generationSlot", generationSlot);
        tag.putInt("targetRosterSize", targetRosterSize);
        tag.putString("currentActivity", currentActivity == null ? GuildActivityType.IDLE.name() : currentActivity.name());
        tag.putInt("preparationDaysRemaining", preparationDaysRemaining);
        tag.putInt("recoveryDaysRemaining", recoveryDaysRemaining);
        tag.putInt("pendingGateRank", pendingGateRank);
        tag.putInt("daysSinceLastRaid", daysSinceLastRaid);
        tag.putInt("daysSinceLastRecruitment", daysSinceLastRecruitment);
        tag.putString("financialHealth", financialHealth == null ? FinancialHealth.STABLE.name() : financialHealth.name());
        tag.putLong("totalIncome", totalIncome);
        tag.putLong("totalExpenses", totalExpenses);
        tag.putLong("totalRaidIncome", totalRaidIncome);
        tag.putLong("totalRaidCosts", totalRaidCosts);
        tag.putLong("totalPayrollPaid", totalPayrollPaid);
        tag.putLong("totalRecruitmentSpent", totalRecruitmentSpent);
        tag.putLong("totalTrainingCosts", totalTrainingCosts);
        tag.putLong("totalMedicalCosts", totalMedicalCosts);
        tag.putLong("totalOperatingExpenses", totalOperatingExpenses);
        tag.putLong("totalFinanceIncome", totalFinanceIncome);
        tag.putLong("totalUnpaidObligations", totalUnpaidObligations);
        tag.putInt("unpaidPayrollDays", unpaidPayrollDays);
        tag.putLong("lastDailyIncome", lastDailyIncome);
        tag.putLong("lastDailyExpenses", lastDailyExpenses);
        tag.putLong("recruitmentCandidatesEvaluated", recruitmentCandidatesEvaluated);
        tag.putLong("recruitmentOffersMade", recruitmentOffersMade);
        tag.putLong("recruitmentHires", recruitmentHires);
        tag.putLong("recruitmentRejectedFit", recruitmentRejectedFit);
        tag.putLong("recruitmentRejectedBudget", recruitmentRejectedBudget);
        tag.putLong("recruitmentRejectedCandidate", recruitmentRejectedCandidate);
        tag.putLong("totalMarketValueSeen", totalMarketValueSeen);
        tag.putLong("totalMarketValueRecruited", totalMarketValueRecruited);
        tag.putString("primaryRecruitmentNeed", primaryRecruitmentNeed == null ? "Fighter" : primaryRecruitmentNeed);
        tag.putString("lastMarketCandidate", lastMarketCandidate == null ? "none" : lastMarketCandidate);
        tag.putString("lastMarketCandidateClass", lastMarketCandidateClass == null ? "none" : lastMarketCandidateClass);
        tag.putString("lastMarketCandidateRank", lastMarketCandidateRank == null ? "E" : lastMarketCandidateRank);
        tag.putInt("lastMarketScore", lastMarketScore);
        tag.putLong("lastMarketOffer", lastMarketOffer);
        tag.putString("lastMarketDecision", lastMarketDecision == null ? "none" : lastMarketDecision);
        tag.putLong("transferOffersMade", transferOffersMade);
        tag.putLong("transferOffersReceived", transferOffersReceived);
        tag.putLong("transferPurchases", transferPurchases);
        tag.putLong("transferSales", transferSales);
        tag.putLong("transferCounters", transferCounters);
        tag.putLong("transferRejected", transferRejected);
        tag.putLong("transferHunterDeclines", transferHunterDeclines);
        tag.putLong("totalTransferSpent", totalTransferSpent);
        tag.putLong("totalTransferIncome", totalTransferIncome);
        tag.putString("lastTransferHunter", lastTransferHunter == null ? "none" : lastTransferHunter);
        tag.putString("lastTransferCounterparty", lastTransferCounterparty == null ? "none" : lastTransferCounterparty);
        tag.putLong("lastTransferAmount", lastTransferAmount);
        tag.putString("lastTransferDecision", lastTransferDecision == null ? "none" : lastTransferDecision);
        // The lifecycle and acquisition counters below are floored at zero, and declinePressure is
        // also capped at 100, before writing. Memory keeps the unclamped values until the next
        // load.
        tag.putInt("raidFailureStreak", Math.max(0, raidFailureStreak));
        tag.putInt("declinePressure", Math.max(0, Math.min(100, declinePressure)));
        tag.putInt("declineDays", Math.max(0, declineDays));
        tag.putLong("membersLost", Math.max(0, membersLost));
        tag.putInt("guildLevelsLost", Math.max(0, guildLevelsLost));
        // Unlike the acquisition cycles further down, this cycle is floored at 0, so a -1 set in
        // memory is written as 0.
        tag.putLong("lastMemberDepartureCycle", Math.max(0, lastMemberDepartureCycle));
        tag.putString("lastDepartedHunter", lastDepartedHunter == null ? "none" : lastDepartedHunter);
        tag.putString("lastLifecycleOutcome", lastLifecycleOutcome == null ? "stable" : lastLifecycleOutcome);
        // A null or whitespace-only country, for example "  ", is written as "Korea".
        tag.putString("country", country == null || country.isBlank() ? "Korea" : country);
        tag.putLong("acquisitionWindowUntilCycle", acquisitionWindowUntilCycle);
        tag.putLong("lastAcquisitionCycle", lastAcquisitionCycle);
        tag.putInt("acquisitionsCompleted", Math.max(0, acquisitionsCompleted));
        tag.putString("lastAcquisitionPartner", lastAcquisitionPartner == null ? "none" : lastAcquisitionPartner);
        tag.putLong("lastAcquisitionAmount", Math.max(0L, lastAcquisitionAmount));
        tag.putString("lastAcquisitionOutcome", lastAcquisitionOutcome == null ? "none" : lastAcquisitionOutcome);
        // The key is written only for a non-null buyer. This pairs with the hasUUID check in load.
        if (acquisitionBuyerGuildId != null) tag.putUUID("acquisitionBuyerGuildId", acquisitionBuyerGuildId);
        tag.putLong("acquisitionOfferAmount", Math.max(0L, acquisitionOfferAmount));
        tag.putLong("acquisitionCounterAmount", Math.max(0L, acquisitionCounterAmount));
        tag.putLong("acquisitionSellerMinimum", Math.max(0L, acquisitionSellerMinimum));
        tag.putInt("acquisitionRounds", Math.max(0, acquisitionRounds));
        tag.putString("acquisitionNegotiationStatus", acquisitionNegotiationStatus == null ? "none" : acquisitionNegotiationStatus);
        tag.putString("acquisitionFormerMasterPlan", acquisitionFormerMasterPlan == null ? "AUTO" : acquisitionFormerMasterPlan);
        tag.putLong("miningOperations", Math.max(0L, miningOperations));
        tag.putLong("miningCrystals", Math.max(0L, miningCrystals));
        tag.putLong("emergencyOperations", Math.max(0L, emergencyOperations));
        tag.putLong("emergencySuccesses", Math.max(0L, emergencySuccesses));
        tag.putLong("assistedRaids", Math.max(0L, assistedRaids));
        return tag;
    }

    /**
     * CompoundTag getters return 0, false or an empty string for absent keys. Fields whose default
     * is zero can therefore be read directly, while fields with other defaults are guarded with
     * contains. A tag with no "strategy" key reads "" and so falls back to BALANCED.
     */
    public static SocietyGuildProfile load(CompoundTag tag) {
        GuildStrategy strategy;
        // GuildStrategy.valueOf throws IllegalArgumentException for any name that is not an exact
        // constant, including the empty string from a missing key. That exception is caught and
        // replaced with BALANCED instead of failing the whole load.
        try { strategy = GuildStrategy.valueOf(tag.getString("strategy")); }
        catch (IllegalArgumentException ignored) { strategy = GuildStrategy.BALANCED; }
        // Builds the profile through the constructor so the core five values are set first. Every
        // later line overwrites a field the constructor or an initializer has already set.
        SocietyGuildProfile profile = new SocietyGuildProfile(
                tag.getUUID("slrGuildId"), tag.getString("definitionId"), strategy,
                tag.getLong("treasury"), tag.getInt("reputation"));
        profile.simulatedRaids = tag.getLong("simulatedRaids");
        profile.successfulRaids = tag.getLong("successfulRaids");
        profile.eliteRaidSuccesses = tag.contains("eliteRaidSuccesses") ? tag.getLong("eliteRaidSuccesses") : 0;
        profile.lastActivityTick = tag.getLong("lastActivityTick");
        profile.lastGateRank = tag.getInt("lastGateRank");
        profile.lastOutcome = tag.contains("lastOutcome") ? tag.getString("lastOutcome") : "none";
        // A missing key yields false here, because the && stops before getBoolean is called.
        profile.officialGuild = tag.contains("officialGuild") && tag.getBoolean("officialGuild");
        profile.generationSlot = tag.contains("generationSlot") ? tag.getInt("generationSlot") : -1;
        profile.targetRosterSize = tag.contains("targetRosterSize") ? tag.getInt("targetRosterSize") : 0;
        // A missing key is passed as "IDLE", and an unrecognized stored name also becomes IDLE
        // inside parseActivity, so currentActivity is never null after load.
        profile.currentActivity = parseActivity(tag.contains("currentActivity") ? tag.getString("currentActivity") : "IDLE");
        profile.preparationDaysRemaining = tag.getInt("preparationDaysRemaining");
        profile.recoveryDaysRemaining = tag.getInt("recoveryDaysRemaining");
        profile.pendingGateRank = tag.getInt("pendingGateRank");
        profile.daysSinceLastRaid = tag.getInt("daysSinceLastRaid");
        profile.daysSinceLastRecruitment = tag.getInt("daysSinceLastRecruitment");
        profile.financialHealth = parseFinancialHealth(tag.contains("financialHealth") ? tag.getString("financialHealth") : "STABLE");
        // Each money and counter total below is floored at zero on read. A tampered or corrupt
        // negative such as -500 loads as 0 and cannot push totals below zero.
        profile.totalIncome = Math.max(0L, tag.getLong("totalIncome"));
        profile.totalExpenses = Math.max(0L, tag.getLong("totalExpenses"));
        profile.totalRaidIncome = Math.max(0L, tag.getLong("totalRaidIncome"));
        profile.totalRaidCosts = Math.max(0L, tag.getLong("totalRaidCosts"));
        profile.totalPayrollPaid = Math.max(0L, tag.getLong("totalPayrollPaid"));
        profile.totalRecruitmentSpent = Math.max(0L, tag.getLong("totalRecruitmentSpent"));
        profile.totalTrainingCosts = Math.max(0L, tag.getLong("totalTrainingCosts"));
        profile.totalMedicalCosts = Math.max(0L, tag.getLong("totalMedicalCosts"));
        profile.totalOperatingExpenses = Math.max(0L, tag.getLong("totalOperatingExpenses"));
        profile.totalFinanceIncome = Math.max(0L, tag.getLong("totalFinanceIncome"));
        profile.totalUnpaidObligations = Math.max(0L, tag.getLong("totalUnpaidObligations"));
        profile.unpaidPayrollDays = Math.max(0, tag.getInt("unpaidPayrollDays"));
        profile.lastDailyIncome = Math.max(0L, tag.getLong("lastDailyIncome"));
        profile.lastDailyExpenses = Math.max(0L, tag.getLong("lastDailyExpenses"));
        profile.recruitmentCandidatesEvaluated = Math.max(0L, tag.getLong("recruitmentCandidatesEvaluated"));
        profile.recruitmentOffersMade = Math.max(0L, tag.getLong("recruitmentOffersMade"));
        profile.recruitmentHires = Math.max(0L, tag.getLong("recruitmentHires"));
        profile.recruitmentRejectedFit = Math.max(0L, tag.getLong("recruitmentRejectedFit"));
        profile.recruitmentRejectedBudget = Math.max(0L, tag.getLong("recruitmentRejectedBudget"));
        profile.recruitmentRejectedCandidate = Math.max(0L, tag.getLong("recruitmentRejectedCandidate"));
        profile.totalMarketValueSeen = Math.max(0L, tag.getLong("totalMarketValueSeen"));
        profile.totalMarketValueRecruited = Math.max(0L, tag.getLong("totalMarketValueRecruited"));
        // For the string fields below, the default applies only when the key is absent. A key
        // present with an empty string loads as that empty string, not the default.
        profile.primaryRecruitmentNeed = tag.contains("primaryRecruitmentNeed") ? tag.getString("primaryRecruitmentNeed") : "Fighter";
        profile.lastMarketCandidate = tag.contains("lastMarketCandidate") ? tag.getString("lastMarketCandidate") : "none";
        profile.lastMarketCandidateClass = tag.contains("lastMarketCandidateClass") ? tag.getString("lastMarketCandidateClass") : "none";
        profile.lastMarketCandidateRank = tag.contains("lastMarketCandidateRank") ? tag.getString("lastMarketCandidateRank") : "E";
        // Clamped to 0..100, so a stored 250 loads as 100 and a stored -10 loads as 0.
        profile.lastMarketScore = Math.max(0, Math.min(100, tag.getInt("lastMarketScore")));
        profile.lastMarketOffer = Math.max(0L, tag.getLong("lastMarketOffer"));
        profile.lastMarketDecision = tag.contains("lastMarketDecision") ? tag.getString("lastMarketDecision") : "none";
        profile.transferOffersMade = Math.max(0L, tag.getLong("transferOffersMade"));
        profile.transferOffersReceived = Math.max(0L, tag.getLong("transferOffersReceived"));
        profile.transferPurchases = Math.max(0L, tag.getLong("transferPurchases"));
        profile.transferSales = Math.max(0L, tag.getLong("transferSales"));
        profile.transferCounters = Math.max(0L, tag.getLong("transferCounters"));
        profile.transferRejected = Math.max(0L, tag.getLong("transferRejected"));
        profile.transferHunterDeclines = Math.max(0L, tag.getLong("transferHunterDeclines"));
        profile.totalTransferSpent = Math.max(0L, tag.getLong("totalTransferSpent"));
        profile.totalTransferIncome = Math.max(0L, tag.getLong("totalTransferIncome"));
        profile.lastTransferHunter = tag.contains("lastTransferHunter") ? tag.getString("lastTransferHunter") : "none";
        profile.lastTransferCounterparty = tag.contains("lastTransferCounterparty") ? tag.getString("lastTransferCounterparty") : "none";
        profile.lastTransferAmount = Math.max(0L, tag.getLong("lastTransferAmount"));
        profile.lastTransferDecision = tag.contains("lastTransferDecision") ? tag.getString("lastTransferDecision") : "none";
        profile.raidFailureStreak = Math.max(0, tag.getInt("raidFailureStreak"));
        // Uses the same 0..100 clamp as save, so the value is within range after load even if the
        // tag was edited outside save.
        profile.declinePressure = Math.max(0, Math.min(100, tag.getInt("declinePressure")));
        profile.declineDays = Math.max(0, tag.getInt("declineDays"));
        profile.membersLost = Math.max(0, tag.getLong("membersLost"));
        profile.guildLevelsLost = Math.max(0, tag.getInt("guildLevelsLost"));
        profile.lastMemberDepartureCycle = Math.max(0, tag.getLong("lastMemberDepartureCycle"));
        profile.lastDepartedHunter = tag.contains("lastDepartedHunter") ? tag.getString("lastDepartedHunter") : "none";
        profile.lastLifecycleOutcome = tag.contains("lastLifecycleOutcome") ? tag.getString("lastLifecycleOutcome") : "stable";
        profile.country = tag.contains("country") && !tag.getString("country").isBlank()
                ? tag.getString("country") : "";
        // The -1 default is needed here because reading a missing long directly would give 0,
        // which is not the "unset" sentinel.
        profile.acquisitionWindowUntilCycle = tag.contains("acquisitionWindowUntilCycle")
                ? tag.getLong("acquisitionWindowUntilCycle") : -1L;
        profile.lastAcquisitionCycle = tag.contains("lastAcquisitionCycle")
                ? tag.getLong("lastAcquisitionCycle") : -1L;
        // Counts and amounts in this block are floored at zero when present and default to zero
        // when absent.
        profile.acquisitionsCompleted = tag.contains("acquisitionsCompleted")
                ? Math.max(0, tag.getInt("acquisitionsCompleted")) : 0;
        profile.lastAcquisitionPartner = tag.contains("lastAcquisitionPartner")
                ? tag.getString("lastAcquisitionPartner") : "none";
        profile.lastAcquisitionAmount = tag.contains("lastAcquisitionAmount")
                ? Math.max(0L, tag.getLong("lastAcquisitionAmount")) : 0L;
        profile.lastAcquisitionOutcome = tag.contains("lastAcquisitionOutcome")
                ? tag.getString("lastAcquisitionOutcome") : "none";
        // hasUUID guards the read so that a tag without a buyer key leaves the field null rather
        // than reading a UUID that was never written.
        profile.acquisitionBuyerGuildId = tag.hasUUID("acquisitionBuyerGuildId") ? tag.getUUID("acquisitionBuyerGuildId") : null;
        profile.acquisitionOfferAmount = tag.contains("acquisitionOfferAmount") ? Math.max(0L, tag.getLong("acquisitionOfferAmount")) : 0L;
        profile.acquisitionCounterAmount = tag.contains("acquisitionCounterAmount") ? Math.max(0L, tag.getLong("acquisitionCounterAmount")) : 0L;
        profile.acquisitionSellerMinimum = tag.contains("acquisitionSellerMinimum") ? Math.max(0L, tag.getLong("acquisitionSellerMinimum")) : 0L;
        profile.acquisitionRounds = tag.contains("acquisitionRounds") ? Math.max(0, tag.getInt("acquisitionRounds")) : 0;
        profile.acquisitionNegotiationStatus = tag.contains("acquisitionNegotiationStatus") ? tag.getString("acquisitionNegotiationStatus") : "none";
        profile.acquisitionFormerMasterPlan = tag.contains("acquisitionFormerMasterPlan") ? tag.getString("acquisitionFormerMasterPlan") : "AUTO";
        // These activity counters need no contains check, because a missing key already reads as
        // 0, which the floor at zero leaves unchanged.
        profile.miningOperations = Math.max(0L, tag.getLong("miningOperations"));
        profile.miningCrystals = Math.max(0L, tag.getLong("miningCrystals"));
        profile.emergencyOperations = Math.max(0L, tag.getLong("emergencyOperations"));
        profile.emergencySuccesses = Math.max(0L, tag.getLong("emergencySuccesses"));
        profile.assistedRaids = Math.max(0L, tag.getLong("assistedRaids"));
        return profile;
    }

    /**
     * Matching is exact and case-sensitive through Enum.valueOf. Any string that is not a constant
     * name, including "", returns STABLE rather than throwing. load never passes null, since
     * CompoundTag.getString returns "" for a missing key.
     */
    private static FinancialHealth parseFinancialHealth(String value) {
        try { return FinancialHealth.valueOf(value); }
        catch (IllegalArgumentException ignored) { return FinancialHealth.STABLE; }
    }

    /**
     * Mirrors parseFinancialHealth. An exact constant name returns that constant, and anything
     * else, for example a lowercase "idle" or an empty string, returns IDLE.
     */
    private static GuildActivityType parseActivity(String value) {
        try { return GuildActivityType.valueOf(value); }
        catch (IllegalArgumentException ignored) { return GuildActivityType.IDLE; }
    }
}

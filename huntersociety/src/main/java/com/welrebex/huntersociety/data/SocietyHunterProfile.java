/*
 * Holds the saved state of one Hunter in mutable public fields and converts it to and from a
 * Minecraft NBT compound. Affiliation changes go through markFreeAgent, markIndependent and
 * joinGuild, and each of them also wipes any public-contract reservation and independent world
 * activity, so pending work does not carry over into a new affiliation. Availability checks
 * combine life status, remaining injury days and operational state, and public-contract
 * eligibility adds independence and the absence of an unexpired reservation. save writes the
 * fields with null defaults and clamps, and load reads each key with a fallback for older or
 * partial tags. After reading, load reconciles status, injury, presence and affiliation into a
 * consistent combination.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Serializable Hunter profile record.
 */
public final class SocietyHunterProfile {
    /**
     * Identity of the Hunter. save writes it without a null check, and load reads it without first
     * checking that the key exists, so it has to be set before saving.
     */
    public UUID hunterId;
    /**
     * Guild link, null when the Hunter belongs to no guild. isGuildMember requires it to be
     * non-null and isIndependent requires it to be null, and load clears it whenever the stored
     * affiliation is FREE_AGENT or INDEPENDENT.
     */
    public UUID slrGuildId;
    /**
     * The constructor derives this from the guild id: null gives FREE_AGENT and any id gives
     * GUILD_MEMBER. The membership predicates read it together with the guild id rather than on
     * its own.
     */
    public HunterAffiliationStatus affiliationStatus;
    public String formerGuildName;
    /**
     * Zero while the Hunter is not a free agent. markFreeAgent stores the given cycle, raised to 0
     * if it is negative.
     */
    public long freeAgentSinceCycle;

    /**
     * UUID-backed public-contract reservation, matched by the owner + gate pair.
     */
    public UUID publicContractOwnerId;
    /**
     * The reservation counts as held only when both ids are non-null and the expiry tick is past
     * the current tick.
     */
    public UUID publicContractGateId;
    /**
     * Game tick at which the reservation lapses. A stored 0 means no reservation can be active,
     * because the comparison uses a strict greater-than against a now of at least 0.
     */
    public long publicContractReservedUntilTick;
    /**
     * Lifetime counters, forced to be non-negative on both save and load.
     */
    public long publicContracts;
    public long publicContractSuccesses;

    /**
     * References to the Hunter's current independent world-gate activity.
     */
    public UUID independentActivityGroupId;
    /**
     * Gate the activity targets. hasIndependentWorldActivity reports activity if this id or the
     * group id is set, or if either tick is positive.
     */
    public UUID independentActivityGateId;
    public long independentActivityStartedTick;
    /**
     * Tick at which the activity is expected to finish. Together with the start tick, 0 means
     * unset, and load and save clamp both to at least 0.
     */
    public long independentActivityDueTick;
    public int independentActivityGateRank;
    /**
     * save writes "Unknown Hunter" in place of null, and load uses the same fallback when the key
     * is missing.
     */
    public String name;
    public String rank;
    public String hunterClass;
    /**
     * load raises a stored level below 1 to 1. A freshly constructed profile starts at 0 until
     * something assigns it.
     */
    public int level;
    public long xp;
    /**
     * load forces power to at least 1, while awakeningPower and powerCeiling are only kept
     * non-negative.
     */
    public long power;
    public long awakeningPower;
    public long powerCeiling;
    /**
     * load clamps potential to 1..100 and uses 50 when the key is absent. For example, a stored
     * 150 loads as 100 and a stored 0 loads as 1.
     */
    public int potential;
    public long dailySalary;
    public long marketValue;
    /**
     * Non-negative version number. It is saved and loaded as is and has no other use here.
     */
    public int economyVersion;
    public long marketGold;
    public long marketPurchases;
    public long marketSales;
    /**
     * Loaded into 1..100 with a default of 50. loyalty loads into 0..100 with a default of 60, and
     * salarySatisfaction loads into 0..100 with a default of 75. A new profile holds 0 in all
     * three until they are assigned.
     */
    public int ambition;
    public int loyalty;
    public int salarySatisfaction;
    /**
     * Profile-local guild career state.
     */
    public GuildMemberGrade guildGrade = GuildMemberGrade.RECRUIT;
    /**
     * -1 marks "no join recorded". The one-argument joinGuild reuses the stored value and treats
     * -1 as cycle 0.
     */
    public long joinedGuildCycle = -1L;
    public long lastPromotionCycle = -1L;
    /**
     * Saved and loaded only; no method here reads it.
     */
    public boolean contractSalaryCustomized;
    public long contractSignedCycle = -1L;
    /**
     * Clamped to 0..100 on save and on load, where 70 is used if the key is missing.
     */
    public int careerSatisfaction = 70;
    /**
     * The resignation fields from here through resignationPressure are all reset by markFreeAgent
     * and joinGuild. They are cleared when a retired record loads, but markIndependent leaves them
     * untouched.
     */
    public boolean resignationPending;
    public boolean retirementRequested;
    public String resignationReason = "";
    public long resignationRequestedCycle = -1L;
    public long resignationDeadlineCycle = -1L;
    /**
     * Clamped to 0..100 on save and load.
     */
    public int resignationPressure;
    public long raids;
    public long wins;
    public long losses;
    public long trainingSessions;
    public int totalInjuries;
    /**
     * Any positive value makes isAvailable false. It also drives load's repair, which turns status
     * into INJURED whenever days remain.
     */
    public int injuryDaysRemaining;
    /**
     * load falls back to MODERATE when an older tag has injury days but no severity, and to NONE
     * otherwise.
     */
    public InjurySeverity injurySeverity = InjurySeverity.NONE;
    public String injuryType = "";
    /** Clamped to 0.0-1.0 on save and load. */
    public double injuryMortalityRisk;
    /**
     * load raises this to at least the remaining days. For example, a stored 3 with 5 days
     * remaining becomes 5, so the original length is never shorter than what is left.
     */
    public int injuryOriginalDays;
    public long injuryStartedCycle = -1L;
    public int lastGateRank;
    /**
     * Free-form outcome tag. It defaults to "none", and markFreeAgent sets it to
     * "became_free_agent".
     */
    public String lastOutcome;
    public int daysSinceRaid;
    public long createdCycle;
    /**
     * Life status. DEAD and RETIRED exclude the Hunter from every membership predicate and from
     * releaseToIdleIfNotInjured.
     */
    public HunterLifeStatus status;

    /** Activity state, kept separately from {@link #status}. */
    public HunterOperationalState operationalState;
    /**
     * Read before publicReputation on load, because a canonical Hunter without a stored reputation
     * defaults to 90 instead of 50.
     */
    public boolean canonical;
    public boolean nationalLevel;
    public String country = "";
    public String canonicalGuildName = "";
    public int canonicalWorldRank;

    /**
     * Saved and loaded flag with no logic in this class.
     */
    public boolean operatorAffiliationOverride;

    /**
     * Clamped to 0..100 on save and load.
     */
    public int publicReputation = 50;
    public long reputationGained;
    public long reputationLost;
    /** Per-player relationship memory clamped to -100..+100. */
    private final Map<UUID, Integer> playerOpinions = new LinkedHashMap<>();
    public boolean societyDossierAssigned;

    /** Character traits, clamped to 0..100. */
    public int professionalReputation = 50;
    public int guildStanding = 50;
    public int reliability = 60;
    public int morality = 50;
    public int aggression = 50;
    public int greed = 50;
    public int bravery = 50;
    public int discipline = 50;
    /**
     * -1 means no recorded death. Along with deathGameTime, cause and killer, it is only saved and
     * loaded here.
     */
    public long deathCycle = -1L;
    public long deathGameTime = -1L;
    public String deathCause = "";
    public String deathKiller = "";
    public boolean appearanceProfileAssigned;
    public String appearancePresentation = "";
    public String appearanceStyle = "";
    public int appearanceVariant;
    public String appearanceSkinId = "";
    public boolean weaponLoadoutAssigned;
    public String weaponStyle = "";
    public String mainWeaponId = "";
    public String offWeaponId = "";
    public int equipmentTier;
    public int equipmentQuality;
    public long equipmentPowerBonus;
    /**
     * When false, load discards presenceEntityId. Retired and dead records load with it forced to
     * false.
     */
    public boolean presenceAnchored;

    public boolean combatProfileAssigned;
    public String combatPersonality = "";
    public String combatStrategy = "";
    public String combatSkillLoadout = "";
    public String mageSpecialization = "";
    public int combatFatigue;
    public long combatSkillsUsed;
    public long combatMajorSkillsUsed;
    /**
     * Saved only when non-null. On load it is dropped unless the presence is anchored.
     */
    public java.util.UUID presenceEntityId;
    /** Last-known presence position. */
    public double presenceX;
    public double presenceY;
    public double presenceZ;
    public float presenceYaw;
    /**
     * Kept non-negative on save and load, like presenceExpiresTick.
     */
    public long presenceLastSeenTick;
    public boolean presenceAmbient;
    public java.util.UUID presenceGroupId;
    public long presenceExpiresTick;

    public boolean careerAffiliationOverride;
    public String staffRole = "";

    /** Mining activity counters. */
    public long miningOperations;
    public long crystalsMined;
    /**
     * Bounded log of at most 18 entries, oldest first. Callers see it only as an immutable copy.
     */
    private final List<String> careerHistory = new ArrayList<>();

    /**
     * Starts the Hunter ACTIVE and IDLE with lastOutcome "none" and affiliation derived from
     * whether a guild id was given. Other numeric fields keep their Java or declared defaults
     * until load or a caller sets them.
     */
    public SocietyHunterProfile(UUID hunterId, UUID slrGuildId, String name, String rank, String hunterClass) {
        this.hunterId = hunterId;
        this.slrGuildId = slrGuildId;
        this.name = name;
        this.rank = rank;
        this.hunterClass = hunterClass;
        this.affiliationStatus = slrGuildId == null ? HunterAffiliationStatus.FREE_AGENT : HunterAffiliationStatus.GUILD_MEMBER;
        this.formerGuildName = "";
        this.freeAgentSinceCycle = 0L;
        this.lastOutcome = "none";
        this.status = HunterLifeStatus.ACTIVE;
        this.operationalState = HunterOperationalState.IDLE;
    }

    /**
     * Requires all three of ACTIVE status, no remaining injury days and exactly IDLE. A null
     * operational state therefore reads as unavailable here, even though isOperationallyIdle
     * treats null as idle.
     */
    public boolean isAvailable() {
        return status == HunterLifeStatus.ACTIVE && injuryDaysRemaining <= 0
            && operationalState == HunterOperationalState.IDLE;
    }

    /**
     * Treats a null state as idle, so it can be used on a profile whose state was never set.
     */
    public boolean isOperationallyIdle() {
        return operationalState == null || operationalState == HunterOperationalState.IDLE;
    }

    /**
     * Null maps to IDLE, so the field is not left null by this setter.
     */
    public void setOperationalState(HunterOperationalState state) {
        operationalState = state == null ? HunterOperationalState.IDLE : state;
    }

    /**
     * Dead and retired Hunters keep whatever state they had. Any other Hunter goes to RECOVERING
     * if the status is INJURED or injury days remain, and to IDLE otherwise.
     */
    public void releaseToIdleIfNotInjured() {
        if (status == HunterLifeStatus.DEAD || status == HunterLifeStatus.RETIRED) return;
        operationalState = status == HunterLifeStatus.INJURED || injuryDaysRemaining > 0
            ? HunterOperationalState.RECOVERING : HunterOperationalState.IDLE;
    }

    /**
     * Unlike isIndependent and isGuildMember, this does not look at the guild id. Affiliation
     * alone decides, because markFreeAgent and load both clear the id for free agents.
     */
    public boolean isFreeAgent() {
        return status != HunterLifeStatus.DEAD && status != HunterLifeStatus.RETIRED
            && affiliationStatus == HunterAffiliationStatus.FREE_AGENT;
    }

    /**
     * Requires both the INDEPENDENT affiliation and a null guild id, and excludes dead and retired
     * Hunters.
     */
    public boolean isIndependent() {
        return status != HunterLifeStatus.DEAD && status != HunterLifeStatus.RETIRED
            && affiliationStatus == HunterAffiliationStatus.INDEPENDENT && slrGuildId == null;
    }

    /**
     * A negative now is treated as 0. With a reservation until tick 1200, now 1199 counts as
     * reserved, while now 1200 or later counts as expired.
     */
    public boolean hasActivePublicContractReservation(long now) {
        return publicContractOwnerId != null && publicContractGateId != null
            && publicContractReservedUntilTick > Math.max(0L, now);
    }

    /**
     * Compares both ids by equals. It returns false if either argument is null, even when the
     * stored fields are also null.
     */
    public boolean publicContractReservationMatches(UUID ownerId, UUID gateId) {
        return ownerId != null && gateId != null
            && ownerId.equals(publicContractOwnerId) && gateId.equals(publicContractGateId);
    }

    /**
     * Needs an independent, available Hunter whose reservation is missing or has expired at the
     * given tick.
     */
    public boolean isAvailableForPublicContract(long now) {
        return isIndependent() && isAvailable() && !hasActivePublicContractReservation(now);
    }

    /**
     * The ids are stored as given. A negative until-tick becomes 0, which makes
     * hasActivePublicContractReservation false immediately. A reservation with a null owner or
     * gate id is also never active.
     */
    public void reservePublicContract(UUID ownerId, UUID gateId, long untilTick) {
        this.publicContractOwnerId = ownerId;
        this.publicContractGateId = gateId;
        this.publicContractReservedUntilTick = Math.max(0L, untilTick);
    }

    /**
     * Resets all three reservation fields, so hasActivePublicContractReservation returns false for
     * any tick. The lifetime contract counters are left alone.
     */
    public void clearPublicContractReservation() {
        this.publicContractOwnerId = null;
        this.publicContractGateId = null;
        this.publicContractReservedUntilTick = 0L;
    }

    /**
     * True if any of the four fields is set, so a partially cleared record still counts as active.
     * The gate rank is not consulted.
     */
    public boolean hasIndependentWorldActivity() {
        return independentActivityGroupId != null || independentActivityGateId != null
            || independentActivityDueTick > 0L || independentActivityStartedTick > 0L;
    }

    /**
     * Puts all five activity fields back to their unset values, which makes
     * hasIndependentWorldActivity false.
     */
    public void clearIndependentWorldActivity() {
        independentActivityGroupId = null;
        independentActivityGateId = null;
        independentActivityStartedTick = 0L;
        independentActivityDueTick = 0L;
        independentActivityGateRank = 0;
    }

    /**
     * Requires GUILD_MEMBER together with a non-null guild id. A record holding one without the
     * other is not treated as a member.
     */
    public boolean isGuildMember() {
        return status != HunterLifeStatus.DEAD && status != HunterLifeStatus.RETIRED
            && affiliationStatus == HunterAffiliationStatus.GUILD_MEMBER && slrGuildId != null;
    }

    /**
     * Drops the guild link, pending work and resignation state, and records when and from where
     * the Hunter left. A null guild name is stored as "". A loyalty of 90 becomes 75 and one of 10
     * becomes 25. guildGrade, lastPromotionCycle and the contract fields are left as they were.
     */
    public void markFreeAgent(String previousGuildName, long cycle) {
        this.slrGuildId = null;
        this.affiliationStatus = HunterAffiliationStatus.FREE_AGENT;
        clearPublicContractReservation();
        clearIndependentWorldActivity();
        this.formerGuildName = previousGuildName == null ? "" : previousGuildName;
        this.freeAgentSinceCycle = Math.max(0L, cycle);
        this.joinedGuildCycle = -1L;
        this.resignationPending = false;
        this.retirementRequested = false;
        this.resignationReason = "";
        this.resignationRequestedCycle = -1L;
        this.resignationDeadlineCycle = -1L;
        this.resignationPressure = 0;
        this.lastOutcome = "became_free_agent";
        // Loyalty is pulled into the 25..75 range on leaving a guild.
        this.loyalty = Math.max(25, Math.min(75, this.loyalty));
    }

    /**
     * Unlike markFreeAgent, this leaves joinedGuildCycle, the resignation fields, lastOutcome and
     * loyalty unchanged, and it zeroes the free-agent cycle.
     */
    public void markIndependent() {
        this.slrGuildId = null;
        this.affiliationStatus = HunterAffiliationStatus.INDEPENDENT;
        this.freeAgentSinceCycle = 0L;
        this.formerGuildName = "";
        clearPublicContractReservation();
        clearIndependentWorldActivity();
    }

    /**
     * Keeps an already recorded join cycle. A profile with the unset -1 joins at cycle 0.
     */
    public void joinGuild(UUID guildId) { joinGuild(guildId, joinedGuildCycle < 0L ? 0L : joinedGuildCycle); }

    /**
     * Sets the new guild and membership, discards any reservation or independent activity and the
     * free-agent trail, and resets resignation state. A negative cycle is stored as 0. The grade
     * carries over unless it is null, in which case it starts at RECRUIT.
     */
    public void joinGuild(UUID guildId, long cycle) {
        this.slrGuildId = guildId;
        this.affiliationStatus = HunterAffiliationStatus.GUILD_MEMBER;
        clearPublicContractReservation();
        clearIndependentWorldActivity();
        this.freeAgentSinceCycle = 0L;
        this.formerGuildName = "";
        this.joinedGuildCycle = Math.max(0L, cycle);
        if (guildGrade == null) guildGrade = GuildMemberGrade.RECRUIT;
        this.resignationPending = false;
        this.retirementRequested = false;
        this.resignationReason = "";
        this.resignationRequestedCycle = -1L;
        this.resignationDeadlineCycle = -1L;
        this.resignationPressure = 0;
    }


    /**
     * A null player reads as 0, and so does a player with no entry. Stored values are clamped
     * again on read.
     */
    public int playerOpinion(UUID playerId) {
        if (playerId == null) return 0;
        return Math.max(-100, Math.min(100, playerOpinions.getOrDefault(playerId, 0)));
    }

    /**
     * Moving the updated entry to the end makes eviction drop the least recently adjusted players.
     * For example, 95 plus 10 stores 100, and -5 plus 5 reaches 0, which removes the entry. A null
     * player or zero delta does nothing.
     */
    public void adjustPlayerOpinion(UUID playerId, int delta) {
        if (playerId == null || delta == 0) return;
        int next = Math.max(-100, Math.min(100, playerOpinion(playerId) + delta));
        if (next == 0) playerOpinions.remove(playerId);
        else { playerOpinions.remove(playerId); playerOpinions.put(playerId, next); }
        // Trims from the front of the insertion order until 32 entries remain. This also trims a
        // larger map that load filled directly.
        while (playerOpinions.size() > 32) { UUID first = playerOpinions.keySet().iterator().next(); playerOpinions.remove(first); }
    }

    /**
     * Returns an unmodifiable snapshot. Map.copyOf does not keep the internal insertion order.
     */
    public java.util.Map<UUID, Integer> playerOpinions() { return java.util.Map.copyOf(playerOpinions); }

    /**
     * Unmodifiable snapshot in chronological order, so callers cannot bypass the 18-entry cap.
     */
    public List<String> careerHistory() { return List.copyOf(careerHistory); }

    /**
     * Null or blank events are ignored. Past 18 entries the oldest at index 0 is dropped, so
     * adding a 19th removes the first.
     */
    public void addCareerEvent(String event) {
        if (event == null || event.isBlank()) return;
        careerHistory.add(event);
        while (careerHistory.size() > 18) careerHistory.remove(0);
    }

    /**
     * Resets every per-injury field but keeps the totalInjuries count. Any status other than DEAD
     * or RETIRED becomes ACTIVE, and only a RECOVERING state is moved back to IDLE.
     */
    public void clearInjury() {
        injuryDaysRemaining = 0;
        injurySeverity = InjurySeverity.NONE;
        injuryType = "";
        injuryMortalityRisk = 0.0;
        injuryOriginalDays = 0;
        injuryStartedCycle = -1L;
        if (status != HunterLifeStatus.DEAD && status != HunterLifeStatus.RETIRED) status = HunterLifeStatus.ACTIVE;
        if (operationalState == HunterOperationalState.RECOVERING) operationalState = HunterOperationalState.IDLE;
    }

    /**
     * Builds a new compound on each call. Nullable strings and enums are written with the same
     * defaults load uses, and many counters and traits are clamped into range on the way out.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("hunterId", hunterId);
        // Omitted when null, so load's contains check yields null again.
        if (slrGuildId != null) tag.putUUID("slrGuildId", slrGuildId);
        // A null affiliation is written as GUILD_MEMBER.
        tag.putString("affiliationStatus", affiliationStatus == null ? HunterAffiliationStatus.GUILD_MEMBER.name() : affiliationStatus.name());
        tag.putString("formerGuildName", formerGuildName == null ? "" : formerGuildName);
        tag.putLong("freeAgentSinceCycle", freeAgentSinceCycle);
        if (publicContractOwnerId != null) tag.putUUID("publicContractOwnerId", publicContractOwnerId);
        if (publicContractGateId != null) tag.putUUID("publicContractGateId", publicContractGateId);
        // Negative ticks and counters are written as 0, matching the clamps load applies.
        tag.putLong("publicContractReservedUntilTick", Math.max(0L, publicContractReservedUntilTick));
        tag.putLong("publicContracts", Math.max(0L, publicContracts));
        tag.putLong("publicContractSuccesses", Math.max(0L, publicContractSuccesses));
        if (independentActivityGroupId != null) tag.putUUID("independentActivityGroupId", independentActivityGroupId);
        if (independentActivityGateId != null) tag.putUUID("independentActivityGateId", independentActivityGateId);
        tag.putLong("independentActivityStartedTick", Math.max(0L, independentActivityStartedTick));
        tag.putLong("independentActivityDueTick", Math.max(0L, independentActivityDueTick));
        tag.putInt("independentActivityGateRank", Math.max(0, independentActivityGateRank));
        // These three fallbacks match those in load, so a null name, rank or class round-trips to
        // the same value.
        tag.putString("name", name == null ? "Unknown Hunter" : name);
        tag.putString("rank", rank == null ? "E" : rank);
        tag.putString("hunterClass", hunterClass == null ? "Fighter" : hunterClass);
        tag.putInt("level", level);
        tag.putLong("xp", xp);
        tag.putLong("power", power);
        tag.putLong("awakeningPower", Math.max(0L, awakeningPower));
        tag.putLong("powerCeiling", Math.max(0L, powerCeiling));
        tag.putInt("potential", potential);
        tag.putLong("dailySalary", dailySalary);
        tag.putLong("marketValue", marketValue);
        tag.putInt("economyVersion", Math.max(0, economyVersion));
        tag.putLong("marketGold", Math.max(0L, marketGold));
        tag.putLong("marketPurchases", Math.max(0L, marketPurchases));
        tag.putLong("marketSales", Math.max(0L, marketSales));
        tag.putInt("ambition", ambition);
        tag.putInt("loyalty", loyalty);
        tag.putInt("salarySatisfaction", salarySatisfaction);
        // A null grade is saved as RECRUIT, and load passes the string through
        // GuildMemberGrade.safe.
        tag.putString("guildGrade", guildGrade == null ? GuildMemberGrade.RECRUIT.name() : guildGrade.name());
        tag.putLong("joinedGuildCycle", joinedGuildCycle);
        tag.putLong("lastPromotionCycle", lastPromotionCycle);
        tag.putBoolean("contractSalaryCustomized", contractSalaryCustomized);
        tag.putLong("contractSignedCycle", contractSignedCycle);
        // Clamped here as well as on load, so an out-of-range value set by a caller is corrected
        // on disk.
        tag.putInt("careerSatisfaction", clamp(careerSatisfaction, 0, 100));
        tag.putBoolean("resignationPending", resignationPending);
        tag.putBoolean("retirementRequested", retirementRequested);
        tag.putString("resignationReason", resignationReason == null ? "" : resignationReason);
        tag.putLong("resignationRequestedCycle", resignationRequestedCycle);
        tag.putLong("resignationDeadlineCycle", resignationDeadlineCycle);
        tag.putInt("resignationPressure", clamp(resignationPressure, 0, 100));
        tag.putLong("raids", raids);
        tag.putLong("wins", wins);
        tag.putLong("losses", losses);
        tag.putLong("trainingSessions", trainingSessions);
        tag.putInt("totalInjuries", totalInjuries);
        tag.putInt("injuryDaysRemaining", injuryDaysRemaining);
        tag.putString("injurySeverity", injurySeverity == null ? InjurySeverity.NONE.name() : injurySeverity.name());
        tag.putString("injuryType", injuryType == null ? "" : injuryType);
        tag.putDouble("injuryMortalityRisk", Math.max(0.0, Math.min(1.0, injuryMortalityRisk)));
        tag.putInt("injuryOriginalDays", Math.max(0, injuryOriginalDays));
        tag.putLong("injuryStartedCycle", injuryStartedCycle);
        tag.putInt("lastGateRank", lastGateRank);
        tag.putString("lastOutcome", lastOutcome == null ? "none" : lastOutcome);
        tag.putInt("daysSinceRaid", daysSinceRaid);
        tag.putLong("createdCycle", createdCycle);
        // Null status saves as ACTIVE and null operational state as IDLE, which are the same
        // values parseStatus and parseOperationalState fall back to.
        tag.putString("status", status == null ? HunterLifeStatus.ACTIVE.name() : status.name());
        tag.putString("operationalState", operationalState == null
            ? HunterOperationalState.IDLE.name() : operationalState.name());
        tag.putBoolean("canonical", canonical);
        tag.putBoolean("nationalLevel", nationalLevel);
        tag.putString("country", country == null ? "" : country);
        tag.putString("canonicalGuildName", canonicalGuildName == null ? "" : canonicalGuildName);
        tag.putInt("canonicalWorldRank", Math.max(0, canonicalWorldRank));
        tag.putBoolean("operatorAffiliationOverride", operatorAffiliationOverride);
        // Trait-like scores are written clamped to 0..100 to match the ranges load enforces.
        tag.putInt("publicReputation", clamp(publicReputation, 0, 100));
        tag.putLong("reputationGained", Math.max(0L, reputationGained));
        tag.putLong("reputationLost", Math.max(0L, reputationLost));
        // The list key is written only when there are opinions. load checks for the list type and
        // tolerates its absence.
        if (!playerOpinions.isEmpty()) {
            ListTag opinions = new ListTag();
            for (java.util.Map.Entry<UUID, Integer> entry : playerOpinions.entrySet()) {
                CompoundTag row = new CompoundTag();
                row.putUUID("playerId", entry.getKey());
                // Values are clamped again on write, although adjustPlayerOpinion already keeps
                // them in range.
                row.putInt("opinion", Math.max(-100, Math.min(100, entry.getValue())));
                opinions.add(row);
            }
            tag.put("playerOpinions", opinions);
        }
        tag.putBoolean("societyDossierAssigned", societyDossierAssigned);
        tag.putInt("professionalReputation", clamp(professionalReputation, 0, 100));
        tag.putInt("guildStanding", clamp(guildStanding, 0, 100));
        tag.putInt("reliability", clamp(reliability, 0, 100));
        tag.putInt("morality", clamp(morality, 0, 100));
        tag.putInt("aggression", clamp(aggression, 0, 100));
        tag.putInt("greed", clamp(greed, 0, 100));
        tag.putInt("bravery", clamp(bravery, 0, 100));
        tag.putInt("discipline", clamp(discipline, 0, 100));
        tag.putLong("deathCycle", deathCycle);
        tag.putLong("deathGameTime", deathGameTime);
        tag.putString("deathCause", deathCause == null ? "" : deathCause);
        tag.putString("deathKiller", deathKiller == null ? "" : deathKiller);
        tag.putBoolean("presenceAnchored", presenceAnchored);
        // Optional UUIDs such as the presence entity and group ids are left out when null. The
        // coordinates and yaw are always written.
        if (presenceEntityId != null) tag.putUUID("presenceEntityId", presenceEntityId);
        tag.putDouble("presenceX", presenceX);
        tag.putDouble("presenceY", presenceY);
        tag.putDouble("presenceZ", presenceZ);
        tag.putFloat("presenceYaw", presenceYaw);
        tag.putLong("presenceLastSeenTick", Math.max(0L, presenceLastSeenTick));
        tag.putBoolean("presenceAmbient", presenceAmbient);
        if (presenceGroupId != null) tag.putUUID("presenceGroupId", presenceGroupId);
        tag.putLong("presenceExpiresTick", Math.max(0L, presenceExpiresTick));
        tag.putBoolean("appearanceProfileAssigned", appearanceProfileAssigned);
        tag.putString("appearancePresentation", appearancePresentation == null ? "" : appearancePresentation);
        tag.putString("appearanceStyle", appearanceStyle == null ? "" : appearanceStyle);
        tag.putInt("appearanceVariant", Math.max(0, appearanceVariant));
        tag.putString("appearanceSkinId", appearanceSkinId == null ? "" : appearanceSkinId);
        tag.putBoolean("weaponLoadoutAssigned", weaponLoadoutAssigned);
        tag.putString("weaponStyle", weaponStyle == null ? "" : weaponStyle);
        tag.putString("mainWeaponId", mainWeaponId == null ? "" : mainWeaponId);
        tag.putString("offWeaponId", offWeaponId == null ? "" : offWeaponId);
        tag.putInt("equipmentTier", Math.max(0, equipmentTier));
        // Quality and fatigue are clamped to 0..100, while tier and bonus are only kept
        // non-negative.
        tag.putInt("equipmentQuality", clamp(equipmentQuality, 0, 100));
        tag.putLong("equipmentPowerBonus", Math.max(0L, equipmentPowerBonus));
        tag.putBoolean("combatProfileAssigned", combatProfileAssigned);
        tag.putString("combatPersonality", combatPersonality == null ? "" : combatPersonality);
        tag.putString("combatStrategy", combatStrategy == null ? "" : combatStrategy);
        tag.putString("combatSkillLoadout", combatSkillLoadout == null ? "" : combatSkillLoadout);
        tag.putString("mageSpecialization", mageSpecialization == null ? "" : mageSpecialization);
        tag.putInt("combatFatigue", clamp(combatFatigue, 0, 100));
        tag.putLong("combatSkillsUsed", Math.max(0L, combatSkillsUsed));
        tag.putLong("combatMajorSkillsUsed", Math.max(0L, combatMajorSkillsUsed));
        tag.putBoolean("careerAffiliationOverride", careerAffiliationOverride);
        tag.putString("staffRole", staffRole == null ? "" : staffRole);
        tag.putLong("miningOperations", Math.max(0L, miningOperations));
        tag.putLong("crystalsMined", Math.max(0L, crystalsMined));
        // Always written, even when empty. Entries keep their order, so load restores the same
        // sequence.
        ListTag career = new ListTag();
        for (String entry : careerHistory) career.add(StringTag.valueOf(entry));
        tag.put("careerHistory", career);
        return tag;
    }

    /**
     * Reads through the constructor first so that missing keys start from its defaults. Each later
     * field has its own fallback for tags written before the key existed. The final block fixes
     * combinations that would contradict the life status.
     */
    public static SocietyHunterProfile load(CompoundTag tag) {
        SocietyHunterProfile p = new SocietyHunterProfile(
            tag.getUUID("hunterId"),
            tag.contains("slrGuildId") ? tag.getUUID("slrGuildId") : null,
            tag.contains("name") ? tag.getString("name") : "Unknown Hunter",
            tag.contains("rank") ? tag.getString("rank") : "E",
            tag.contains("hunterClass") ? tag.getString("hunterClass") : "Fighter");
        // An unknown stored name falls back to a value derived from the guild id. A missing key
        // falls back the same way as the constructor.
        p.affiliationStatus = tag.contains("affiliationStatus")
            ? parseAffiliation(tag.getString("affiliationStatus"), p.slrGuildId)
            : (p.slrGuildId == null ? HunterAffiliationStatus.FREE_AGENT : HunterAffiliationStatus.GUILD_MEMBER);
        p.formerGuildName = tag.contains("formerGuildName") ? tag.getString("formerGuildName") : "";
        p.freeAgentSinceCycle = tag.contains("freeAgentSinceCycle")
            ? Math.max(0L, tag.getLong("freeAgentSinceCycle")) : 0L;
        // hasUUID checks that the key holds a UUID-shaped value before reading it, unlike the
        // plain contains used for hunterId and presenceEntityId.
        p.publicContractOwnerId = tag.hasUUID("publicContractOwnerId") ? tag.getUUID("publicContractOwnerId") : null;
        p.publicContractGateId = tag.hasUUID("publicContractGateId") ? tag.getUUID("publicContractGateId") : null;
        p.publicContractReservedUntilTick = tag.contains("publicContractReservedUntilTick")
            ? Math.max(0L, tag.getLong("publicContractReservedUntilTick")) : 0L;
        p.publicContracts = tag.contains("publicContracts") ? Math.max(0L, tag.getLong("publicContracts")) : 0L;
        p.publicContractSuccesses = tag.contains("publicContractSuccesses")
            ? Math.max(0L, tag.getLong("publicContractSuccesses")) : 0L;
        p.independentActivityGroupId = tag.hasUUID("independentActivityGroupId")
            ? tag.getUUID("independentActivityGroupId") : null;
        p.independentActivityGateId = tag.hasUUID("independentActivityGateId")
            ? tag.getUUID("independentActivityGateId") : null;
        p.independentActivityStartedTick = tag.contains("independentActivityStartedTick")
            ? Math.max(0L, tag.getLong("independentActivityStartedTick")) : 0L;
        p.independentActivityDueTick = tag.contains("independentActivityDueTick")
            ? Math.max(0L, tag.getLong("independentActivityDueTick")) : 0L;
        p.independentActivityGateRank = tag.contains("independentActivityGateRank")
            ? Math.max(0, tag.getInt("independentActivityGateRank")) : 0;
        // Affiliation status wins over a stale guild id.
        if (p.affiliationStatus == HunterAffiliationStatus.FREE_AGENT
            || p.affiliationStatus == HunterAffiliationStatus.INDEPENDENT) p.slrGuildId = null;
        p.level = tag.contains("level") ? Math.max(1, tag.getInt("level")) : 1;
        // Keys read without a contains check rely on NBT returning 0 for a missing key, after
        // which the clamp applies.
        p.xp = Math.max(0L, tag.getLong("xp"));
        // Power never loads below 1, even when the key is missing.
        p.power = Math.max(1L, tag.getLong("power"));
        p.awakeningPower = tag.contains("awakeningPower") ? Math.max(0L, tag.getLong("awakeningPower")) : 0L;
        p.powerCeiling = tag.contains("powerCeiling") ? Math.max(0L, tag.getLong("powerCeiling")) : 0L;
        p.potential = tag.contains("potential") ? Math.max(1, Math.min(100, tag.getInt("potential"))) : 50;
        p.dailySalary = Math.max(0L, tag.getLong("dailySalary"));
        p.marketValue = Math.max(0L, tag.getLong("marketValue"));
        p.economyVersion = tag.contains("economyVersion") ? Math.max(0, tag.getInt("economyVersion")) : 0;
        p.marketGold = tag.contains("marketGold") ? Math.max(0L, tag.getLong("marketGold")) : 0L;
        p.marketPurchases = tag.contains("marketPurchases") ? Math.max(0L, tag.getLong("marketPurchases")) : 0L;
        p.marketSales = tag.contains("marketSales") ? Math.max(0L, tag.getLong("marketSales")) : 0L;
        p.ambition = tag.contains("ambition") ? clamp(tag.getInt("ambition"), 1, 100) : 50;
        p.loyalty = tag.contains("loyalty") ? clamp(tag.getInt("loyalty"), 0, 100) : 60;
        p.salarySatisfaction = tag.contains("salarySatisfaction") ? clamp(tag.getInt("salarySatisfaction"), 0, 100) : 75;
        // A missing grade is read as the RECRUIT name. Unrecognised strings are handled by
        // GuildMemberGrade.safe.
        p.guildGrade = GuildMemberGrade.safe(tag.contains("guildGrade")
            ? tag.getString("guildGrade") : GuildMemberGrade.RECRUIT.name());
        p.joinedGuildCycle = tag.contains("joinedGuildCycle") ? tag.getLong("joinedGuildCycle") : -1L;
        p.lastPromotionCycle = tag.contains("lastPromotionCycle") ? tag.getLong("lastPromotionCycle") : -1L;
        p.contractSalaryCustomized = tag.contains("contractSalaryCustomized") && tag.getBoolean("contractSalaryCustomized");
        p.contractSignedCycle = tag.contains("contractSignedCycle") ? tag.getLong("contractSignedCycle") : -1L;
        p.careerSatisfaction = tag.contains("careerSatisfaction") ? clamp(tag.getInt("careerSatisfaction"), 0, 100) : 70;
        p.resignationPending = tag.contains("resignationPending") && tag.getBoolean("resignationPending");
        p.retirementRequested = tag.contains("retirementRequested") && tag.getBoolean("retirementRequested");
        p.resignationReason = tag.contains("resignationReason") ? tag.getString("resignationReason") : "";
        p.resignationRequestedCycle = tag.contains("resignationRequestedCycle") ? tag.getLong("resignationRequestedCycle") : -1L;
        p.resignationDeadlineCycle = tag.contains("resignationDeadlineCycle") ? tag.getLong("resignationDeadlineCycle") : -1L;
        p.resignationPressure = tag.contains("resignationPressure") ? clamp(tag.getInt("resignationPressure"), 0, 100) : 0;
        p.raids = Math.max(0L, tag.getLong("raids"));
        p.wins = Math.max(0L, tag.getLong("wins"));
        p.losses = Math.max(0L, tag.getLong("losses"));
        p.trainingSessions = Math.max(0L, tag.getLong("trainingSessions"));
        p.totalInjuries = Math.max(0, tag.getInt("totalInjuries"));
        p.injuryDaysRemaining = Math.max(0, tag.getInt("injuryDaysRemaining"));
        // Depends on injuryDaysRemaining having been read first, so the fallback severity and type
        // reflect a pending injury.
        p.injurySeverity = tag.contains("injurySeverity") ? InjurySeverity.parse(tag.getString("injurySeverity"))
            : (p.injuryDaysRemaining > 0 ? InjurySeverity.MODERATE : InjurySeverity.NONE);
        p.injuryType = tag.contains("injuryType") ? tag.getString("injuryType")
            : (p.injuryDaysRemaining > 0 ? "Combat injury" : "");
        p.injuryMortalityRisk = tag.contains("injuryMortalityRisk")
            ? Math.max(0.0, Math.min(1.0, tag.getDouble("injuryMortalityRisk"))) : 0.0;
        // Also reads injuryDaysRemaining, which is why that field is loaded first.
        p.injuryOriginalDays = tag.contains("injuryOriginalDays")
            ? Math.max(p.injuryDaysRemaining, tag.getInt("injuryOriginalDays")) : p.injuryDaysRemaining;
        p.injuryStartedCycle = tag.contains("injuryStartedCycle") ? tag.getLong("injuryStartedCycle") : -1L;
        p.lastGateRank = Math.max(0, tag.getInt("lastGateRank"));
        p.lastOutcome = tag.contains("lastOutcome") ? tag.getString("lastOutcome") : "none";
        p.daysSinceRaid = Math.max(0, tag.getInt("daysSinceRaid"));
        p.createdCycle = tag.contains("createdCycle") ? tag.getLong("createdCycle") : 0L;
        // Unknown or missing status strings become ACTIVE, and the reconciliation block below may
        // still change the result.
        p.status = parseStatus(tag.contains("status") ? tag.getString("status") : HunterLifeStatus.ACTIVE.name());
        p.operationalState = parseOperationalState(tag.contains("operationalState")
            ? tag.getString("operationalState") : HunterOperationalState.IDLE.name());
        p.canonical = tag.contains("canonical") && tag.getBoolean("canonical");
        p.nationalLevel = tag.contains("nationalLevel") && tag.getBoolean("nationalLevel");
        p.country = tag.contains("country") ? tag.getString("country") : "";
        p.canonicalGuildName = tag.contains("canonicalGuildName") ? tag.getString("canonicalGuildName") : "";
        p.canonicalWorldRank = tag.contains("canonicalWorldRank") ? Math.max(0, tag.getInt("canonicalWorldRank")) : 0;
        p.operatorAffiliationOverride = tag.contains("operatorAffiliationOverride") && tag.getBoolean("operatorAffiliationOverride");
        // Relies on canonical having been loaded just above.
        p.publicReputation = tag.contains("publicReputation") ? clamp(tag.getInt("publicReputation"), 0, 100) : (p.canonical ? 90 : 50);
        p.reputationGained = tag.contains("reputationGained") ? Math.max(0L, tag.getLong("reputationGained")) : 0L;
        p.reputationLost = tag.contains("reputationLost") ? Math.max(0L, tag.getLong("reputationLost")) : 0L;
        // Rows without a player id are skipped and zero opinions are dropped, matching how
        // adjustPlayerOpinion stores them. The 32-entry cap is not applied while loading.
        if (tag.contains("playerOpinions", Tag.TAG_LIST)) {
            ListTag opinions = tag.getList("playerOpinions", Tag.TAG_COMPOUND);
            for (int i = 0; i < opinions.size(); i++) {
                CompoundTag row = opinions.getCompound(i);
                if (row.hasUUID("playerId")) {
                    int value = Math.max(-100, Math.min(100, row.getInt("opinion")));
                    if (value != 0) p.playerOpinions.put(row.getUUID("playerId"), value);
                }
            }
        }
        p.societyDossierAssigned = tag.contains("societyDossierAssigned") && tag.getBoolean("societyDossierAssigned");
        p.professionalReputation = tag.contains("professionalReputation") ? clamp(tag.getInt("professionalReputation"), 0, 100) : 50;
        p.guildStanding = tag.contains("guildStanding") ? clamp(tag.getInt("guildStanding"), 0, 100) : 50;
        p.reliability = tag.contains("reliability") ? clamp(tag.getInt("reliability"), 0, 100) : 60;
        p.morality = tag.contains("morality") ? clamp(tag.getInt("morality"), 0, 100) : 50;
        p.aggression = tag.contains("aggression") ? clamp(tag.getInt("aggression"), 0, 100) : 50;
        p.greed = tag.contains("greed") ? clamp(tag.getInt("greed"), 0, 100) : 50;
        p.bravery = tag.contains("bravery") ? clamp(tag.getInt("bravery"), 0, 100) : 50;
        p.discipline = tag.contains("discipline") ? clamp(tag.getInt("discipline"), 0, 100) : 50;
        p.deathCycle = tag.contains("deathCycle") ? tag.getLong("deathCycle") : -1L;
        p.deathGameTime = tag.contains("deathGameTime") ? tag.getLong("deathGameTime") : -1L;
        p.deathCause = tag.contains("deathCause") ? tag.getString("deathCause") : "";
        p.deathKiller = tag.contains("deathKiller") ? tag.getString("deathKiller") : "";
        p.presenceAnchored = tag.contains("presenceAnchored") && tag.getBoolean("presenceAnchored");
        // Read with contains rather than hasUUID. It is also cleared again below unless the
        // presence is anchored.
        p.presenceEntityId = tag.contains("presenceEntityId") ? tag.getUUID("presenceEntityId") : null;
        p.presenceX = tag.contains("presenceX") ? tag.getDouble("presenceX") : 0D;
        p.presenceY = tag.contains("presenceY") ? tag.getDouble("presenceY") : 0D;
        p.presenceZ = tag.contains("presenceZ") ? tag.getDouble("presenceZ") : 0D;
        p.presenceYaw = tag.contains("presenceYaw") ? tag.getFloat("presenceYaw") : 0F;
        p.presenceLastSeenTick = tag.contains("presenceLastSeenTick")
            ? Math.max(0L, tag.getLong("presenceLastSeenTick")) : 0L;
        p.presenceAmbient = tag.contains("presenceAmbient") && tag.getBoolean("presenceAmbient");
        p.presenceGroupId = tag.hasUUID("presenceGroupId") ? tag.getUUID("presenceGroupId") : null;
        p.presenceExpiresTick = tag.contains("presenceExpiresTick")
            ? Math.max(0L, tag.getLong("presenceExpiresTick")) : 0L;
        p.appearanceProfileAssigned = tag.contains("appearanceProfileAssigned")
            && tag.getBoolean("appearanceProfileAssigned");
        p.appearancePresentation = tag.contains("appearancePresentation")
            ? tag.getString("appearancePresentation") : "";
        p.appearanceStyle = tag.contains("appearanceStyle") ? tag.getString("appearanceStyle") : "";
        p.appearanceVariant = tag.contains("appearanceVariant") ? Math.max(0, tag.getInt("appearanceVariant")) : 0;
        p.appearanceSkinId = tag.contains("appearanceSkinId") ? tag.getString("appearanceSkinId") : "";
        p.weaponLoadoutAssigned = tag.contains("weaponLoadoutAssigned") && tag.getBoolean("weaponLoadoutAssigned");
        p.weaponStyle = tag.contains("weaponStyle") ? tag.getString("weaponStyle") : "";
        p.mainWeaponId = tag.contains("mainWeaponId") ? tag.getString("mainWeaponId") : "";
        p.offWeaponId = tag.contains("offWeaponId") ? tag.getString("offWeaponId") : "";
        p.equipmentTier = tag.contains("equipmentTier") ? Math.max(0, tag.getInt("equipmentTier")) : 0;
        p.equipmentQuality = tag.contains("equipmentQuality") ? clamp(tag.getInt("equipmentQuality"), 0, 100) : 0;
        p.equipmentPowerBonus = tag.contains("equipmentPowerBonus") ? Math.max(0L, tag.getLong("equipmentPowerBonus")) : 0L;
        p.combatProfileAssigned = tag.contains("combatProfileAssigned") && tag.getBoolean("combatProfileAssigned");
        p.combatPersonality = tag.contains("combatPersonality") ? tag.getString("combatPersonality") : "";
        p.combatStrategy = tag.contains("combatStrategy") ? tag.getString("combatStrategy") : "";
        p.combatSkillLoadout = tag.contains("combatSkillLoadout") ? tag.getString("combatSkillLoadout") : "";
        p.mageSpecialization = tag.contains("mageSpecialization") ? tag.getString("mageSpecialization") : "";
        p.combatFatigue = tag.contains("combatFatigue") ? clamp(tag.getInt("combatFatigue"), 0, 100) : 0;
        p.combatSkillsUsed = tag.contains("combatSkillsUsed") ? Math.max(0L, tag.getLong("combatSkillsUsed")) : 0L;
        p.combatMajorSkillsUsed = tag.contains("combatMajorSkillsUsed")
            ? Math.max(0L, tag.getLong("combatMajorSkillsUsed")) : 0L;
        p.careerAffiliationOverride = tag.contains("careerAffiliationOverride")
            && tag.getBoolean("careerAffiliationOverride");
        p.staffRole = tag.contains("staffRole") ? tag.getString("staffRole") : "";
        p.miningOperations = tag.contains("miningOperations") ? Math.max(0L, tag.getLong("miningOperations")) : 0L;
        p.crystalsMined = tag.contains("crystalsMined") ? Math.max(0L, tag.getLong("crystalsMined")) : 0L;
        // Goes through addCareerEvent, so blank entries are skipped and a list longer than 18
        // keeps only its last 18 events.
        if (tag.contains("careerHistory", Tag.TAG_LIST)) {
            ListTag career = tag.getList("careerHistory", Tag.TAG_STRING);
            for (int i = 0; i < career.size(); i++) p.addCareerEvent(career.getString(i));
        }
        // The presence entity id is only kept while the presence is anchored.
        if (!p.presenceAnchored) p.presenceEntityId = null;
        // A retired Hunter loads as an independent with no injury, no presence, no reservation or
        // activity and no pending resignation, in the IDLE state.
        if (p.status == HunterLifeStatus.RETIRED) {
            p.injuryDaysRemaining = 0;
            p.injurySeverity = InjurySeverity.NONE;
            p.injuryMortalityRisk = 0D;
            p.operationalState = HunterOperationalState.IDLE;
            // Retirement clears the guild link, presence and any pending work.
            p.slrGuildId = null;
            p.affiliationStatus = HunterAffiliationStatus.INDEPENDENT;
            p.presenceAnchored = false;
            p.presenceEntityId = null;
            p.presenceAmbient = false;
            p.presenceGroupId = null;
            p.presenceExpiresTick = 0L;
            p.clearPublicContractReservation();
            p.clearIndependentWorldActivity();
            p.resignationPending = false;
            p.retirementRequested = false;
        } else if (p.status == HunterLifeStatus.DEAD) {
            p.injuryDaysRemaining = 0;
            p.injurySeverity = InjurySeverity.NONE;
            p.injuryMortalityRisk = 0D;
            p.presenceAnchored = false;
            p.presenceEntityId = null;
            p.presenceAmbient = false;
            p.presenceGroupId = null;
            p.presenceExpiresTick = 0L;
            p.clearPublicContractReservation();
            p.clearIndependentWorldActivity();
        } else if (p.injuryDaysRemaining > 0) {
            p.status = HunterLifeStatus.INJURED;
            if (p.operationalState != HunterOperationalState.RETURNING) p.operationalState = HunterOperationalState.RECOVERING;
        } else if (p.status == HunterLifeStatus.INJURED) {
            p.injurySeverity = InjurySeverity.NONE;
            p.injuryType = "";
            p.injuryMortalityRisk = 0D;
            p.status = HunterLifeStatus.ACTIVE;
            if (p.operationalState == HunterOperationalState.RECOVERING) p.operationalState = HunterOperationalState.IDLE;
        }
        return p;
    }

    /**
     * Bounds a value into minimum..maximum. For example, clamp(130, 0, 100) gives 100 and
     * clamp(-4, 0, 100) gives 0.
     */
    private static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }

    /**
     * valueOf matches the exact enum name. Anything else falls back to FREE_AGENT or GUILD_MEMBER
     * depending on whether a guild id was loaded.
     */
    private static HunterAffiliationStatus parseAffiliation(String raw, UUID guild) {
        try { return HunterAffiliationStatus.valueOf(raw); }
        catch (IllegalArgumentException ignored) {
            return guild == null ? HunterAffiliationStatus.FREE_AGENT : HunterAffiliationStatus.GUILD_MEMBER;
        }
    }

    /**
     * Any string that is not an exact enum name loads as ACTIVE instead of failing the whole
     * profile.
     */
    private static HunterLifeStatus parseStatus(String raw) {
        try { return HunterLifeStatus.valueOf(raw); }
        catch (IllegalArgumentException ignored) { return HunterLifeStatus.ACTIVE; }
    }

    /**
     * Unrecognised names fall back to IDLE, the same default used when the key is missing.
     */
    private static HunterOperationalState parseOperationalState(String raw) {
        try { return HunterOperationalState.valueOf(raw); }
        catch (IllegalArgumentException ignored) { return HunterOperationalState.IDLE; }
    }
}

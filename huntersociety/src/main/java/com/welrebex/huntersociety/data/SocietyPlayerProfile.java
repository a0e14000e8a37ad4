/*
 * Holds one player's persistent society state and round-trips it through Minecraft NBT: guild
 * membership and pending invites or offers, reputation counters, Ranker contract and duty
 * tracking, per-rank gate clear tallies, market listings and contacts. Callers change the public
 * scalar fields directly. The bounded lists and the gate map are private and change only through
 * add, set and remove methods, which enforce caps, key normalization and non-negative counts. save
 * writes one CompoundTag, omitting null UUIDs and clamping counters. load rebuilds a profile from
 * that tag, substitutes sentinels for absent keys and re-feeds lists through the same add methods,
 * so caps and deduplication apply to stored data too.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Society affiliation profile. */
public final class SocietyPlayerProfile {
    /**
     * The only final field, set once by the constructor; save always writes it, and load reads it
     * first to construct the profile.
     */
    public final UUID playerId;
    /**
     * Null while the player has no guild; save omits the key in that case, and isAffiliated also
     * checks role, so a stray id alone does not count as membership.
     */
    public UUID guildId;
    public PlayerGuildRole role = PlayerGuildRole.UNAFFILIATED;
    public GuildMemberGrade guildGrade = GuildMemberGrade.RECRUIT;
    public PlayerCareerPath careerPath = PlayerCareerPath.UNCHOSEN;
    public String lastKnownName = "Unknown Player";
    /**
     * -1 marks no value for this and leftCycle; load restores -1 when the key is absent instead of
     * the 0 that getLong would give.
     */
    public long joinedCycle = -1L;
    public long leftCycle = -1L;
    /**
     * When absent from a tag, load falls back to joinedCycle, so a profile stored without it
     * reports its join cycle as the last role change.
     */
    public long guildRoleChangedCycle = -1L;

    /** Guild team the player belongs to. */
    public UUID guildTeamId;
    /**
     * Placeholder shown while guildTeamId is null; save and load both substitute it for a null or
     * missing name.
     */
    public String guildTeamName = "Unassigned";

    /** Pending team request, if any. */
    public UUID pendingTeamRequestId;
    public String pendingTeamRequestName = "none";
    /**
     * Long.MIN_VALUE is the unset marker for this and the other request, expiry and last-event
     * cycles; load keeps it explicitly because a missing long would otherwise read as 0, which is
     * a real cycle value.
     */
    public long pendingTeamRequestCycle = Long.MIN_VALUE;
    public UUID pendingGuildInviteId;
    public String pendingGuildInviteName = "none";
    public UUID pendingGuildInviteFrom;
    public long pendingGuildInviteExpiresCycle = Long.MIN_VALUE;
    /**
     * Clamping to 0..100 happens only in load; save writes the value as it stands.
     */
    public int guildReputation = 0; // 0-100
    public long guildContribution = 0L;
    /** Guild career salary not yet collected. */
    public long pendingGuildSalary = 0L;
    public long lastGuildCareerSalaryCycle = Long.MIN_VALUE;
    /** Last cycle of an internal rank promotion; -1 when none. */
    public long lastInternalPromotionCycle = -1L;
    /** A pending, expiring leadership offer. */
    public UUID pendingLeadershipGuildId;
    public String pendingLeadershipGuildName = "none";
    public long pendingLeadershipExpiresCycle = Long.MIN_VALUE;
    /** Number of declined leadership offers. */
    public int leadershipOffersDeclined;

    /**
     * Clamped to -100..100 in both save and load, and a missing key loads as 0.
     */
    public int publicReputation = 0; // -100..100
    public long hunterAssaults = 0L;
    public long hunterKills = 0L;
    public long reputationGained = 0L;
    public long reputationLost = 0L;
    public long lastHostileCycle = Long.MIN_VALUE;
    public long lastReputationRecoveryCycle = Long.MIN_VALUE;
    public String lastReputationReason = "none";
    /**
     * Load treats a missing key as false.
     */
    public boolean reputationBossKillRewarded = false;
    public int reputationCastleClearsRewarded = 0;
    /** National-level milestone. */
    public boolean nationalLevel = false;
    /**
     * -1 until recognition; load restores -1 when the key is absent.
     */
    public long nationalRecognizedCycle = -1L;
    /** World rank at the time of national recognition. */
    public int nationalRecognitionWorldRank = 0;
    public int lastWorldRank = 0;
    public long lastWorldPower = 0L;
    public long applicationsSent = 0L;
    public long applicationsAccepted = 0L;
    public long applicationsRejected = 0L;
    public long lastApplicationCycle = Long.MIN_VALUE;
    /**
     * Null when there has been no application; save omits the key then.
     */
    public UUID lastApplicationGuildId;
    public String lastApplicationGuildName = "none";
    public String lastApplicationResult = "none";
    /** Cycle of the last guild acquisition. */
    public long lastGuildAcquisitionCycle = -1L;
    public int guildAcquisitionsCompleted = 0;
    public long rankerRaids = 0L;
    public long rankerRaidSuccesses = 0L;
    public long rankerEmergencyResponses = 0L;
    public long rankerTrainingSessions = 0L;
    public long rankerCareerEarnings = 0L;
    public int rankerFame = 0;
    /** Guild holding the active Ranker contract; null when none. */
    public UUID rankerContractGuildId;
    /**
     * Written and read clamped to zero or above.
     */
    public long rankerDailySalary = 0L;
    public long lastRankerSalaryCycle = Long.MIN_VALUE;
    /** Last cycle this Ranker received a contract offer. */
    public long lastRankerOfferCycle = Long.MIN_VALUE;
    /** Guild team assigned to this Ranker. */
    public UUID rankerAssignedTeamId;
    public String rankerAssignedTeamName = "Unassigned";
    public long rankerNextDutyCycle = Long.MIN_VALUE;
    public long rankerDutyWindowStartCycle = Long.MIN_VALUE;
    /**
     * Quota counters are clamped to zero or above on save and load; missing keys read as 0.
     */
    public int rankerDutyQuotaRequired = 0;
    public int rankerDutyQuotaCompleted = 0;
    public int rankerDutiesCompleted = 0;
    public int rankerDutiesMissed = 0;
    public int rankerWarnings = 0;
    public int rankerConsecutiveMisses = 0;
    public long lastRankerDutyCycle = Long.MIN_VALUE;
    /**
     * Capped at 4 by addRankerOffer, which drops the oldest entry first.
     */
    private final List<RankerGuildOffer> rankerOffers = new ArrayList<>();
    /**
     * Capped at 8 by addRankerAssignment, oldest dropped first.
     */
    private final List<RankerAssignment> rankerAssignments = new ArrayList<>();
    /**
     * Keys are normalized rank names and values are always positive, because setGateClears removes
     * a key that reaches zero; insertion order is kept, so save writes ranks in the order they
     * were first recorded.
     */
    private final Map<String, Long> rankerGateClearsByRank = new LinkedHashMap<>();
    public long marketSales = 0L;
    public long marketEarnings = 0L;
    /**
     * Capped at 12 by addMarketListing, oldest dropped first.
     */
    private final List<PlayerMarketListing> marketListings = new ArrayList<>();

    /** Known contacts, one per hunter. */
    private final List<CanonicalContactRecord> canonicalContacts = new ArrayList<>();

    /**
     * Every other field starts at its declared default, and these match the values load
     * substitutes for absent keys.
     */
    public SocietyPlayerProfile(UUID playerId){ this.playerId=playerId; }

    /**
     * Each accessor returns an unmodifiable copy, so callers cannot get around the caps; changes
     * must go through the add and remove methods. List.copyOf rejects null elements, which the add
     * methods already refuse.
     */
    public List<RankerGuildOffer> rankerOffers(){ return List.copyOf(rankerOffers); }
    public List<RankerAssignment> rankerAssignments(){ return List.copyOf(rankerAssignments); }
    public List<PlayerMarketListing> marketListings(){ return List.copyOf(marketListings); }
    public List<CanonicalContactRecord> canonicalContacts(){ return List.copyOf(canonicalContacts); }

    /** Returns the contact for the given hunter, or null if unknown. */
    public CanonicalContactRecord canonicalContact(UUID hunterId){
        // Linear scan where a null id or null entries never match; ids stay unique because both
        // getOrCreateCanonicalContact and load check here before adding.
        if(hunterId == null) return null;
        for(CanonicalContactRecord contact : canonicalContacts) if(contact != null && hunterId.equals(contact.hunterId)) return contact;
        return null;
    }

    /** Returns the existing contact with its name refreshed, or creates a new one. */
    public CanonicalContactRecord getOrCreateCanonicalContact(UUID hunterId, String hunterName){
        // A null id is rejected because canonicalContact could never find such a record again.
        if(hunterId == null) throw new IllegalArgumentException("hunterId");
        CanonicalContactRecord existing = canonicalContact(hunterId);
        if(existing != null){
            // A null or blank name leaves the stored name untouched, while a new record takes the
            // name exactly as passed.
            if(hunterName != null && !hunterName.isBlank()) existing.hunterName = hunterName;
            return existing;
        }
        CanonicalContactRecord created = new CanonicalContactRecord(hunterId, hunterName);
        canonicalContacts.add(created);
        return created;
    }

    /**
     * Appends at the end and trims from index 0, so at most 12 listings survive and a 13th evicts
     * the oldest; null is ignored.
     */
    public void addMarketListing(PlayerMarketListing listing){
        if(listing == null) return;
        marketListings.add(listing);
        while(marketListings.size() > 12) marketListings.remove(0);
    }

    /**
     * Resolves a complete UUID or an unambiguous UUID prefix to this player's own listing.
     *
     * @return null when no listing or more than one listing matches.
     */
    public PlayerMarketListing findMarketListing(String idPrefix){
        if(idPrefix == null || idPrefix.isBlank()) return null;
        // Dashes are stripped and case folded with Locale.ROOT on both sides, so "3F2A-9" and
        // "3f2a9" search for the same prefix whatever the default locale.
        String needle = idPrefix.replace("-", "").toLowerCase(java.util.Locale.ROOT);
        PlayerMarketListing result = null;
        for(PlayerMarketListing listing : marketListings){
            String raw = listing.id.toString().replace("-", "").toLowerCase(java.util.Locale.ROOT);
            if(raw.startsWith(needle)){
                // A second match returns null at once: with ids starting 3f2a and 3f9b, prefix
                // "3f" yields null, while "3f2" yields the first listing.
                if(result != null) return null;
                result = listing;
            }
        }
        return result;
    }

    /**
     * Removes every listing carrying that id; a null or unknown id changes nothing.
     */
    public void removeMarketListing(UUID id){
        if(id == null) return;
        marketListings.removeIf(listing -> listing != null && id.equals(listing.id));
    }

    /**
     * Immutable snapshot; the live map changes only through setGateClears and addGateClears.
     */
    public Map<String,Long> rankerGateClearsByRank(){ return Map.copyOf(rankerGateClearsByRank); }

    /**
     * An unrecognized rank normalizes to empty and reads as 0, as does a rank never recorded.
     */
    public long gateClears(String rank){
        String key = normalizeGateRank(rank);
        return key.isEmpty() ? 0L : Math.max(0L, rankerGateClearsByRank.getOrDefault(key, 0L));
    }

    /**
     * An invalid rank is ignored, and a non-positive amount deletes the key, so setGateClears("b",
     * 0) removes "B" rather than storing zero.
     */
    public void setGateClears(String rank, long amount){
        String key = normalizeGateRank(rank);
        if(key.isEmpty()) return;
        long safe = Math.max(0L, amount);
        if(safe == 0L) rankerGateClearsByRank.remove(key);
        else rankerGateClearsByRank.put(key, safe);
    }

    public void addGateClear(String rank){ addGateClears(rank, 1L); }

    /**
     * Negative amounts decrement with a floor of zero: with 3 clears for "A", addGateClears("a",
     * -5) computes max(0, -2) = 0, and setGateClears then removes the key. The normalized key is
     * passed on, and normalizing it again leaves it unchanged.
     */
    public void addGateClears(String rank, long amount){
        String key = normalizeGateRank(rank);
        if(key.isEmpty() || amount == 0L) return;
        setGateClears(key, Math.max(0L, gateClears(key) + amount));
    }

    /**
     * Trims, upper-cases with ROOT, turns dashes and spaces into underscores, folds both national
     * aliases into NATIONAL, then accepts only the nine listed ranks. " national-level " becomes
     * "NATIONAL_LEVEL" and then "NATIONAL", and "s" becomes "S"; "SSS" or "F" returns empty, which
     * every caller treats as invalid.
     */
    private static String normalizeGateRank(String rank){
        if(rank == null) return "";
        String key = rank.trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
        if("NATIONAL_LEVEL".equals(key) || "NATIONALLEVEL".equals(key)) key = "NATIONAL";
        return switch(key){
            case "E", "D", "C", "B", "A", "S", "SS", "NATIONAL", "GOD" -> key;
            default -> "";
        };
    }

    /**
     * Walks backwards from the newest assignment and returns the first for which open(cycle) is
     * true, so when several are open the most recently added wins; returns null when none are.
     */
    public RankerAssignment activeRankerAssignment(long cycle){
        for(int i = rankerAssignments.size() - 1; i >= 0; i--){
            RankerAssignment duty = rankerAssignments.get(i);
            if(duty != null && duty.open(cycle)) return duty;
        }
        return null;
    }

    public void addRankerAssignment(RankerAssignment duty){
        if(duty == null) return;
        // The same oldest-first trimming as the other bounded lists, keeping at most 8.
        rankerAssignments.add(duty);
        while(rankerAssignments.size() > 8) rankerAssignments.remove(0);
    }

    public void addRankerOffer(RankerGuildOffer offer){
        if(offer == null) return;
        // Keeps at most 4 offers; a fifth evicts the oldest, which findRankerOffer can then no
        // longer resolve.
        rankerOffers.add(offer);
        while(rankerOffers.size() > 4) rankerOffers.remove(0);
    }

    /**
        * Resolves a complete offer UUID or an unambiguous printed prefix. Partial
        * prefixes are accepted, while ambiguity is rejected.
        */
    public RankerGuildOffer findRankerOffer(String idPrefix){
        // Same matching as findMarketListing: dashes stripped, case folded, and a second match
        // returns null rather than picking one.
        if(idPrefix == null || idPrefix.isBlank()) return null;
        String needle = idPrefix.replace("-", "").toLowerCase();
        RankerGuildOffer result = null;
        for(RankerGuildOffer offer : rankerOffers){
            String raw = offer.id.toString().replace("-", "").toLowerCase();
            if(raw.startsWith(needle)){
                if(result != null) return null;
                result = offer;
            }
        }
        return result;
    }

    /**
     * Both conditions must hold: a leftover guild id with an UNAFFILIATED role, or any other role
     * with no guild id, counts as unaffiliated.
     */
    public boolean isAffiliated(){ return guildId != null && role != PlayerGuildRole.UNAFFILIATED; }

    /**
     * Serializes every field into a fresh tag. Null UUIDs are omitted, null strings and enums fall
     * back to their declared defaults, and counters are clamped to zero or above. Sentinel cycles,
     * including Long.MIN_VALUE, are written as they are so load can tell them apart from real
     * cycles.
     */
    public CompoundTag save(){
        CompoundTag tag = new CompoundTag();
        tag.putUUID("playerId", playerId);
        if(guildId != null) tag.putUUID("guildId", guildId);
        tag.putString("role", role == null ? PlayerGuildRole.UNAFFILIATED.name() : role.name());
        tag.putString("guildGrade", guildGrade == null ? GuildMemberGrade.RECRUIT.name() : guildGrade.name());
        tag.putString("careerPath", careerPath == null ? PlayerCareerPath.UNCHOSEN.name() : careerPath.name());
        tag.putString("lastKnownName", lastKnownName == null ? "Unknown Player" : lastKnownName);
        tag.putLong("joinedCycle", joinedCycle);
        tag.putLong("leftCycle", leftCycle);
        tag.putLong("guildRoleChangedCycle", guildRoleChangedCycle);
        if(guildTeamId != null) tag.putUUID("guildTeamId", guildTeamId);
        tag.putString("guildTeamName", guildTeamName == null ? "Unassigned" : guildTeamName);
        if(pendingTeamRequestId != null) tag.putUUID("pendingTeamRequestId", pendingTeamRequestId);
        tag.putString("pendingTeamRequestName", pendingTeamRequestName == null ? "none" : pendingTeamRequestName);
        tag.putLong("pendingTeamRequestCycle", pendingTeamRequestCycle);
        if(pendingGuildInviteId != null) tag.putUUID("pendingGuildInviteId", pendingGuildInviteId);
        tag.putString("pendingGuildInviteName", pendingGuildInviteName == null ? "none" : pendingGuildInviteName);
        if(pendingGuildInviteFrom != null) tag.putUUID("pendingGuildInviteFrom", pendingGuildInviteFrom);
        tag.putLong("pendingGuildInviteExpiresCycle", pendingGuildInviteExpiresCycle);
        tag.putInt("guildReputation", guildReputation);
        tag.putLong("guildContribution", guildContribution);
        tag.putLong("pendingGuildSalary", Math.max(0L, pendingGuildSalary));
        tag.putLong("lastGuildCareerSalaryCycle", lastGuildCareerSalaryCycle);
        tag.putLong("lastInternalPromotionCycle", lastInternalPromotionCycle);
        if(pendingLeadershipGuildId != null) tag.putUUID("pendingLeadershipGuildId", pendingLeadershipGuildId);
        tag.putString("pendingLeadershipGuildName", pendingLeadershipGuildName == null ? "none" : pendingLeadershipGuildName);
        tag.putLong("pendingLeadershipExpiresCycle", pendingLeadershipExpiresCycle);
        tag.putInt("leadershipOffersDeclined", Math.max(0, leadershipOffersDeclined));
        // The only two-sided clamp in save; guildReputation is written unclamped and bounded later
        // by load.
        tag.putInt("publicReputation", Math.max(-100, Math.min(100, publicReputation)));
        tag.putLong("hunterAssaults", Math.max(0L, hunterAssaults));
        tag.putLong("hunterKills", Math.max(0L, hunterKills));
        tag.putLong("reputationGained", Math.max(0L, reputationGained));
        tag.putLong("reputationLost", Math.max(0L, reputationLost));
        tag.putLong("lastHostileCycle", lastHostileCycle);
        tag.putLong("lastReputationRecoveryCycle", lastReputationRecoveryCycle);
        tag.putString("lastReputationReason", lastReputationReason == null ? "none" : lastReputationReason);
        tag.putBoolean("reputationBossKillRewarded", reputationBossKillRewarded);
        tag.putInt("reputationCastleClearsRewarded", Math.max(0, reputationCastleClearsRewarded));
        tag.putBoolean("nationalLevel", nationalLevel);
        tag.putLong("nationalRecognizedCycle", nationalRecognizedCycle);
        tag.putInt("nationalRecognitionWorldRank", nationalRecognitionWorldRank);
        tag.putInt("lastWorldRank", lastWorldRank);
        tag.putLong("lastWorldPower", lastWorldPower);
        tag.putLong("applicationsSent", applicationsSent);
        tag.putLong("applicationsAccepted", applicationsAccepted);
        tag.putLong("applicationsRejected", applicationsRejected);
        tag.putLong("lastApplicationCycle", lastApplicationCycle);
        if(lastApplicationGuildId != null) tag.putUUID("lastApplicationGuildId", lastApplicationGuildId);
        tag.putString("lastApplicationGuildName", lastApplicationGuildName == null ? "none" : lastApplicationGuildName);
        tag.putString("lastApplicationResult", lastApplicationResult == null ? "none" : lastApplicationResult);
        tag.putLong("lastGuildAcquisitionCycle", lastGuildAcquisitionCycle);
        tag.putInt("guildAcquisitionsCompleted", Math.max(0, guildAcquisitionsCompleted));
        tag.putLong("rankerRaids", Math.max(0L, rankerRaids));
        tag.putLong("rankerRaidSuccesses", Math.max(0L, rankerRaidSuccesses));
        tag.putLong("rankerEmergencyResponses", Math.max(0L, rankerEmergencyResponses));
        tag.putLong("rankerTrainingSessions", Math.max(0L, rankerTrainingSessions));
        tag.putLong("rankerCareerEarnings", Math.max(0L, rankerCareerEarnings));
        tag.putInt("rankerFame", Math.max(0, rankerFame));
        if(rankerContractGuildId != null) tag.putUUID("rankerContractGuildId", rankerContractGuildId);
        tag.putLong("rankerDailySalary", Math.max(0L, rankerDailySalary));
        tag.putLong("lastRankerSalaryCycle", lastRankerSalaryCycle);
        tag.putLong("lastRankerOfferCycle", lastRankerOfferCycle);
        if(rankerAssignedTeamId != null) tag.putUUID("rankerAssignedTeamId", rankerAssignedTeamId);
        tag.putString("rankerAssignedTeamName", rankerAssignedTeamName == null ? "Unassigned" : rankerAssignedTeamName);
        tag.putLong("rankerNextDutyCycle", rankerNextDutyCycle);
        tag.putLong("rankerDutyWindowStartCycle", rankerDutyWindowStartCycle);
        tag.putInt("rankerDutyQuotaRequired", Math.max(0, rankerDutyQuotaRequired));
        tag.putInt("rankerDutyQuotaCompleted", Math.max(0, rankerDutyQuotaCompleted));
        tag.putInt("rankerDutiesCompleted", Math.max(0, rankerDutiesCompleted));
        tag.putInt("rankerDutiesMissed", Math.max(0, rankerDutiesMissed));
        tag.putInt("rankerWarnings", Math.max(0, rankerWarnings));
        tag.putInt("rankerConsecutiveMisses", Math.max(0, rankerConsecutiveMisses));
        tag.putLong("lastRankerDutyCycle", lastRankerDutyCycle);
        ListTag offers = new ListTag();
        // Nested records serialize themselves. The add methods refuse null, so no null offer or
        // assignment reaches these loops.
        for(RankerGuildOffer offer : rankerOffers) offers.add(offer.save());
        tag.put("rankerOffers", offers);
        ListTag duties = new ListTag();
        for(RankerAssignment duty : rankerAssignments) duties.add(duty.save());
        tag.put("rankerAssignments", duties);
        CompoundTag gateClears = new CompoundTag();
        for(Map.Entry<String,Long> entry : rankerGateClearsByRank.entrySet()){
            // A null boxed value counts as 0, and only positive counts are written, so load never
            // meets a zero entry from this method.
            long value = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
            if(value > 0L) gateClears.putLong(entry.getKey(), value);
        }
        tag.put("rankerGateClearsByRank", gateClears);
        tag.putLong("marketSales", Math.max(0L, marketSales));
        tag.putLong("marketEarnings", Math.max(0L, marketEarnings));
        ListTag market = new ListTag();
        // Null listings are skipped instead of written as empty compounds.
        for(PlayerMarketListing listing : marketListings) if(listing != null) market.add(listing.save());
        tag.put("marketListings", market);

        ListTag contacts = new ListTag();
        for(CanonicalContactRecord contact : canonicalContacts) if(contact != null) contacts.add(contact.save());
        tag.put("canonicalContacts", contacts);
        return tag;
    }

    /**
     * Rebuilds a profile from a tag written by save. Numeric keys that are absent read as 0, so
     * fields whose default is a sentinel check contains first, while plain counters are just read
     * and clamped. Order matters in two places: role must load before guildGrade, and joinedCycle
     * before guildRoleChangedCycle.
     */
    public static SocietyPlayerProfile load(CompoundTag tag){
        SocietyPlayerProfile profile = new SocietyPlayerProfile(tag.getUUID("playerId"));
        profile.guildId = tag.hasUUID("guildId") ? tag.getUUID("guildId") : null;
        // An unknown enum name makes valueOf throw; catching it here falls back to UNAFFILIATED
        // instead of failing the whole load.
        try { profile.role = PlayerGuildRole.valueOf(tag.contains("role") ? tag.getString("role") : "UNAFFILIATED"); }
        catch(IllegalArgumentException ignored){ profile.role = PlayerGuildRole.UNAFFILIATED; }
        // With no stored grade, the default depends on the role just loaded: OWNER gets
        // GUILD_MASTER and anyone else gets RECRUIT. Stored values go through
        // GuildMemberGrade.safe.
        profile.guildGrade = GuildMemberGrade.safe(tag.contains("guildGrade") ? tag.getString("guildGrade")
            : profile.role == PlayerGuildRole.OWNER ? GuildMemberGrade.GUILD_MASTER.name() : GuildMemberGrade.RECRUIT.name());
        try { profile.careerPath = PlayerCareerPath.valueOf(tag.contains("careerPath") ? tag.getString("careerPath") : "UNCHOSEN"); }
        catch(IllegalArgumentException ignored){ profile.careerPath = PlayerCareerPath.UNCHOSEN; }
        profile.lastKnownName = tag.contains("lastKnownName") ? tag.getString("lastKnownName") : "Unknown Player";
        profile.joinedCycle = tag.contains("joinedCycle") ? tag.getLong("joinedCycle") : -1L;
        profile.leftCycle = tag.contains("leftCycle") ? tag.getLong("leftCycle") : -1L;
        // Falls back to joinedCycle, which the line above has already read.
        profile.guildRoleChangedCycle = tag.contains("guildRoleChangedCycle") ? tag.getLong("guildRoleChangedCycle") : profile.joinedCycle;
        profile.guildTeamId = tag.hasUUID("guildTeamId") ? tag.getUUID("guildTeamId") : null;
        profile.guildTeamName = tag.contains("guildTeamName") ? tag.getString("guildTeamName") : "Unassigned";
        profile.pendingTeamRequestId = tag.hasUUID("pendingTeamRequestId") ? tag.getUUID("pendingTeamRequestId") : null;
        profile.pendingTeamRequestName = tag.contains("pendingTeamRequestName") ? tag.getString("pendingTeamRequestName") : "none";
        profile.pendingTeamRequestCycle = tag.contains("pendingTeamRequestCycle") ? tag.getLong("pendingTeamRequestCycle") : Long.MIN_VALUE;
        profile.pendingGuildInviteId = tag.hasUUID("pendingGuildInviteId") ? tag.getUUID("pendingGuildInviteId") : null;
        profile.pendingGuildInviteName = tag.contains("pendingGuildInviteName") ? tag.getString("pendingGuildInviteName") : "none";
        profile.pendingGuildInviteFrom = tag.hasUUID("pendingGuildInviteFrom") ? tag.getUUID("pendingGuildInviteFrom") : null;
        profile.pendingGuildInviteExpiresCycle = tag.contains("pendingGuildInviteExpiresCycle") ? tag.getLong("pendingGuildInviteExpiresCycle") : Long.MIN_VALUE;
        // Clamped to 0..100 here even though save writes it unclamped.
        profile.guildReputation = Math.max(0, Math.min(100, tag.getInt("guildReputation")));
        profile.guildContribution = Math.max(0L, tag.getLong("guildContribution"));
        profile.pendingGuildSalary = tag.contains("pendingGuildSalary") ? Math.max(0L, tag.getLong("pendingGuildSalary")) : 0L;
        profile.lastGuildCareerSalaryCycle = tag.contains("lastGuildCareerSalaryCycle") ? tag.getLong("lastGuildCareerSalaryCycle") : Long.MIN_VALUE;
        profile.lastInternalPromotionCycle = tag.contains("lastInternalPromotionCycle") ? tag.getLong("lastInternalPromotionCycle") : -1L;
        profile.pendingLeadershipGuildId = tag.hasUUID("pendingLeadershipGuildId") ? tag.getUUID("pendingLeadershipGuildId") : null;
        profile.pendingLeadershipGuildName = tag.contains("pendingLeadershipGuildName") ? tag.getString("pendingLeadershipGuildName") : "none";
        profile.pendingLeadershipExpiresCycle = tag.contains("pendingLeadershipExpiresCycle") ? tag.getLong("pendingLeadershipExpiresCycle") : Long.MIN_VALUE;
        profile.leadershipOffersDeclined = tag.contains("leadershipOffersDeclined") ? Math.max(0, tag.getInt("leadershipOffersDeclined")) : 0;
        profile.publicReputation = tag.contains("publicReputation") ? Math.max(-100, Math.min(100, tag.getInt("publicReputation"))) : 0;
        profile.hunterAssaults = Math.max(0L, tag.getLong("hunterAssaults"));
        profile.hunterKills = Math.max(0L, tag.getLong("hunterKills"));
        profile.reputationGained = Math.max(0L, tag.getLong("reputationGained"));
        profile.reputationLost = Math.max(0L, tag.getLong("reputationLost"));
        profile.lastHostileCycle = tag.contains("lastHostileCycle") ? tag.getLong("lastHostileCycle") : Long.MIN_VALUE;
        profile.lastReputationRecoveryCycle = tag.contains("lastReputationRecoveryCycle") ? tag.getLong("lastReputationRecoveryCycle") : Long.MIN_VALUE;
        profile.lastReputationReason = tag.contains("lastReputationReason") ? tag.getString("lastReputationReason") : "none";
        // A missing key yields false without reading the tag.
        profile.reputationBossKillRewarded = tag.contains("reputationBossKillRewarded") && tag.getBoolean("reputationBossKillRewarded");
        profile.reputationCastleClearsRewarded = tag.contains("reputationCastleClearsRewarded") ? Math.max(0, tag.getInt("reputationCastleClearsRewarded")) : 0;
        profile.nationalLevel = tag.getBoolean("nationalLevel");
        profile.nationalRecognizedCycle = tag.contains("nationalRecognizedCycle") ? tag.getLong("nationalRecognizedCycle") : -1L;
        profile.nationalRecognitionWorldRank = Math.max(0, tag.getInt("nationalRecognitionWorldRank"));
        profile.lastWorldRank = Math.max(0, tag.getInt("lastWorldRank"));
        profile.lastWorldPower = Math.max(0L, tag.getLong("lastWorldPower"));
        profile.applicationsSent = Math.max(0L, tag.getLong("applicationsSent"));
        profile.applicationsAccepted = Math.max(0L, tag.getLong("applicationsAccepted"));
        profile.applicationsRejected = Math.max(0L, tag.getLong("applicationsRejected"));
        profile.lastApplicationCycle = tag.contains("lastApplicationCycle") ? tag.getLong("lastApplicationCycle") : Long.MIN_VALUE;
        profile.lastApplicationGuildId = tag.hasUUID("lastApplicationGuildId") ? tag.getUUID("lastApplicationGuildId") : null;
        profile.lastApplicationGuildName = tag.contains("lastApplicationGuildName") ? tag.getString("lastApplicationGuildName") : "none";
        profile.lastApplicationResult = tag.contains("lastApplicationResult") ? tag.getString("lastApplicationResult") : "none";
        profile.lastGuildAcquisitionCycle = tag.contains("lastGuildAcquisitionCycle") ? tag.getLong("lastGuildAcquisitionCycle") : -1L;
        profile.guildAcquisitionsCompleted = tag.contains("guildAcquisitionsCompleted") ? Math.max(0, tag.getInt("guildAcquisitionsCompleted")) : 0;
        profile.rankerRaids = Math.max(0L, tag.getLong("rankerRaids"));
        profile.rankerRaidSuccesses = Math.max(0L, tag.getLong("rankerRaidSuccesses"));
        profile.rankerEmergencyResponses = Math.max(0L, tag.getLong("rankerEmergencyResponses"));
        profile.rankerTrainingSessions = Math.max(0L, tag.getLong("rankerTrainingSessions"));
        profile.rankerCareerEarnings = Math.max(0L, tag.getLong("rankerCareerEarnings"));
        profile.rankerFame = Math.max(0, tag.getInt("rankerFame"));
        profile.rankerContractGuildId = tag.hasUUID("rankerContractGuildId") ? tag.getUUID("rankerContractGuildId") : null;
        profile.rankerDailySalary = Math.max(0L, tag.getLong("rankerDailySalary"));
        profile.lastRankerSalaryCycle = tag.contains("lastRankerSalaryCycle") ? tag.getLong("lastRankerSalaryCycle") : Long.MIN_VALUE;
        profile.lastRankerOfferCycle = tag.contains("lastRankerOfferCycle") ? tag.getLong("lastRankerOfferCycle") : Long.MIN_VALUE;
        profile.rankerAssignedTeamId = tag.hasUUID("rankerAssignedTeamId") ? tag.getUUID("rankerAssignedTeamId") : null;
        profile.rankerAssignedTeamName = tag.contains("rankerAssignedTeamName") ? tag.getString("rankerAssignedTeamName") : "Unassigned";
        profile.rankerNextDutyCycle = tag.contains("rankerNextDutyCycle") ? tag.getLong("rankerNextDutyCycle") : Long.MIN_VALUE;
        profile.rankerDutyWindowStartCycle = tag.contains("rankerDutyWindowStartCycle") ? tag.getLong("rankerDutyWindowStartCycle") : Long.MIN_VALUE;
        profile.rankerDutyQuotaRequired = Math.max(0, tag.getInt("rankerDutyQuotaRequired"));
        profile.rankerDutyQuotaCompleted = Math.max(0, tag.getInt("rankerDutyQuotaCompleted"));
        profile.rankerDutiesCompleted = Math.max(0, tag.getInt("rankerDutiesCompleted"));
        profile.rankerDutiesMissed = Math.max(0, tag.getInt("rankerDutiesMissed"));
        profile.rankerWarnings = Math.max(0, tag.getInt("rankerWarnings"));
        profile.rankerConsecutiveMisses = Math.max(0, tag.getInt("rankerConsecutiveMisses"));
        profile.lastRankerDutyCycle = tag.contains("lastRankerDutyCycle") ? tag.getLong("lastRankerDutyCycle") : Long.MIN_VALUE;
        // In NBT, type 9 is a list and 10 a compound, so a key holding any other tag type is
        // skipped. Entries go through addRankerOffer, which reapplies the cap of 4: a stored list
        // of 6 keeps its last 4.
        if(tag.contains("rankerOffers", 9)){
            ListTag offers = tag.getList("rankerOffers", 10);
            for(int i = 0; i < offers.size(); i++) profile.addRankerOffer(RankerGuildOffer.load(offers.getCompound(i)));
        }
        // Going through addRankerAssignment reapplies the cap of 8 and keeps the newest entries.
        if(tag.contains("rankerAssignments", 9)){
            ListTag duties = tag.getList("rankerAssignments", 10);
            for(int i = 0; i < duties.size(); i++) profile.addRankerAssignment(RankerAssignment.load(duties.getCompound(i)));
        }
        // Each key passes through setGateClears, so stored names are normalized again,
        // unrecognized ranks are dropped and zero counts are not kept.
        if(tag.contains("rankerGateClearsByRank", 10)){
            CompoundTag gateClears = tag.getCompound("rankerGateClearsByRank");
            for(String key : gateClears.getAllKeys()) profile.setGateClears(key, Math.max(0L, gateClears.getLong(key)));
        }
        profile.marketSales = Math.max(0L, tag.getLong("marketSales"));
        profile.marketEarnings = Math.max(0L, tag.getLong("marketEarnings"));
        // addMarketListing reapplies the cap of 12, keeping the last listings stored.
        if(tag.contains("marketListings", 9)){
            ListTag market = tag.getList("marketListings", 10);
            for(int i = 0; i < market.size(); i++) profile.addMarketListing(PlayerMarketListing.load(market.getCompound(i)));
        }
        // Contacts are deduplicated by hunterId while loading, so when two entries share an id the
        // first is kept and later ones are discarded. The loaded record itself is added, keeping
        // all its stored fields; getOrCreateCanonicalContact would build a new record from only
        // the id and name.
        if(tag.contains("canonicalContacts", 9)){
            ListTag contacts = tag.getList("canonicalContacts", 10);
            for(int i = 0; i < contacts.size(); i++){
                CanonicalContactRecord contact = CanonicalContactRecord.load(contacts.getCompound(i));
                CanonicalContactRecord existing = profile.canonicalContact(contact.hunterId);
                if(existing == null) profile.canonicalContacts.add(contact);
            }
        }
        return profile;
    }
}

/*
 * Keeps all persistent Hunter Society world state in one SavedData instance attached to the
 * overworld, so every dimension reads and writes the same copy. Guild, hunter and player profiles,
 * headquarters, the various offers, mining operations, partnerships, support requests and economy
 * accounts sit in insertion-ordered maps, mostly keyed by UUID, next to a capped operation log,
 * lifetime counters and the simulation clock. Mutators call setDirty so the game later writes the
 * data through save(), and load() rebuilds it from the same tag keys while tolerating keys absent
 * from older saves. The world-age fields drive a one-time catch-up: capture the starting day,
 * prepare the replay window, let the simulation advance the cycle, then complete initialization.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Canonical Hunter Society data layer. */
public final class HunterSocietySavedData extends SavedData {
    /**
     * Public schema version constant; it is separate from the dataVersion field, which this class
     * only stores, clamps and persists.
     */
    public static final int CURRENT_DATA_VERSION = 40;
    private static final String DATA_NAME = "hunter_society";
    /**
     * computeIfAbsent uses the no-arg constructor when no saved file exists and load() when one
     * does, so a fresh world starts with the field defaults below.
     */
    private static final Factory<HunterSocietySavedData> FACTORY = new Factory<>(HunterSocietySavedData::new, HunterSocietySavedData::load);

    /**
     * LinkedHashMap keeps insertion order, so iteration, save order and the order restored by
     * load() all match.
     */
    private final Map<UUID, SocietyGuildProfile> guildProfiles = new LinkedHashMap<>();
    private final Map<UUID, SocietyHunterProfile> hunterProfiles = new LinkedHashMap<>();
    private final Map<UUID, TransferOffer> transferOffers = new LinkedHashMap<>();
    private final Map<UUID, HunterRecruitmentOffer> hunterRecruitmentOffers = new LinkedHashMap<>();
    private final Map<UUID, SocietyPlayerProfile> playerProfiles = new LinkedHashMap<>();
    private final Map<UUID, GuildHeadquarters> headquarters = new LinkedHashMap<>();
    /**
     * Stored lowercased; lookups lowercase their argument too, so "Alpha" and "alpha" name the
     * same retired definition.
     */
    private final Set<String> retiredGuildDefinitions = new LinkedHashSet<>();
    /**
     * Oldest records sit at index 0 and new ones are appended; recordOperation and load both cap
     * the list at 360 entries.
     */
    private final ArrayList<GuildOperationRecord> operationHistory = new ArrayList<>();
    private final Map<UUID, GateMiningOperation> gateMiningOperations = new LinkedHashMap<>();
    private final Map<UUID, GateRightsOffer> gateRightsOffers = new LinkedHashMap<>();
    private final Map<UUID, GuildEconomyAccount> guildEconomyAccounts = new LinkedHashMap<>();
    private HunterMarketWorldState hunterMarketState = new HunterMarketWorldState();
    private final Map<UUID, GuildPartnership> guildPartnerships = new LinkedHashMap<>();
    private final Map<UUID, GuildSupportRequest> guildSupportRequests = new LinkedHashMap<>();
    /**
     * Lifetime statistics that only the record* methods increase; load clamps negative stored
     * values to zero.
     */
    private long transferAttempts;
    private long transferCompleted;
    private long transferValue;
    private long transferCounters;
    private long transferHunterDeclines;
    private long playerPendingOffersCreated;
    private long acquisitionAttempts;
    private long acquisitionsCompleted;
    private long acquisitionValue;
    /**
     * -1 means no simulation tick has been recorded yet, which is also what load uses when the key
     * is absent.
     */
    private long lastSimulationTick = -1L;
    /**
     * Society day counter: advanced by nextSimulationCycle and repositioned by the world-age
     * catch-up methods.
     */
    private long simulationCycle = 0L;
    private int dataVersion = 0;
    /**
     * False only for a world still awaiting its first catch-up; load treats saves without this key
     * as already initialized.
     */
    private boolean worldAgeInitialized = false;
    // Set once the simulation cycle has been positioned for the world-age catch-up, so the
    // preparation is not repeated until initialization completes.
    private boolean worldAgeCatchUpPrepared = false;
    /**
     * -1 means no starting day is pending; a non-negative value is set once by
     * captureInitialWorldDay and cleared on completion.
     */
    private long initialWorldDay = -1L;

    /**
     * Any level may be passed, but the lookup always goes to the server's overworld storage under
     * one name, so callers in other dimensions get the same instance.
     */
    public static HunterSocietySavedData get(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public GateMiningOperation getGateMiningOperation(UUID gateId) {
        return gateId == null ? null : gateMiningOperations.get(gateId);
    }

    /**
     * Returns an unmodifiable snapshot, so callers may add or remove operations while iterating
     * it; the same holds for the other List.copyOf accessors.
     */
    public Collection<GateMiningOperation> allGateMiningOperations() {
        return List.copyOf(gateMiningOperations.values());
    }

    /**
     * Entries without a gate id are ignored rather than stored; a second put for the same gate
     * replaces the earlier operation.
     */
    public void putGateMiningOperation(GateMiningOperation operation) {
        if (operation == null || operation.gateId == null) return;
        gateMiningOperations.put(operation.gateId, operation);
        setDirty();
    }

    /**
     * setDirty runs only when something was actually removed, so removing an unknown id causes no
     * save.
     */
    public void removeGateMiningOperation(UUID gateId) {
        if (gateId != null && gateMiningOperations.remove(gateId) != null) setDirty();
    }

    /** True when the hunter belongs to the crew of an active mining operation. */
    public boolean isHunterMining(UUID hunterId) {
        if (hunterId == null) return false;
        // Linear scan over all operations; inactive operations are skipped even if their crew
        // still lists the hunter.
        for (GateMiningOperation operation : gateMiningOperations.values()) {
            if (operation != null && operation.active && operation.crewIds.contains(hunterId)) return true;
        }
        return false;
    }

    public Collection<GateRightsOffer> allGateRightsOffers() {
        return List.copyOf(gateRightsOffers.values());
    }

    public GateRightsOffer getGateRightsOffer(UUID id) {
        return id == null ? null : gateRightsOffers.get(id);
    }

    public void putGateRightsOffer(GateRightsOffer offer) {
        if (offer == null || offer.id == null) return;
        gateRightsOffers.put(offer.id, offer);
        setDirty();
    }

    /**
     * Resolves a short, user-typed id prefix to one OPEN offer; returns null for no match and also
     * when two or more open offers share the prefix.
     */
    public GateRightsOffer findOpenGateRightsOfferByPrefix(String prefix) {
        if (prefix == null || prefix.isBlank()) return null;
        // Dashes are stripped from both sides and case is ignored, so "1A2B-3" matches an id
        // beginning "1a2b3...".
        String needle = prefix.replace("-", "").toLowerCase();
        GateRightsOffer match = null;
        for (GateRightsOffer offer : gateRightsOffers.values()) {
            if (offer == null || !"OPEN".equals(offer.status)) continue;
            String raw = offer.id.toString().replace("-", "").toLowerCase();
            if (raw.startsWith(needle)) {
                // A second match makes the prefix ambiguous, so the method gives up immediately
                // instead of picking one.
                if (match != null) return null;
                match = offer;
            }
        }
        return match;
    }

    /**
     * Collects offers where the guild is either buyer or seller, newest updatedCycle first,
     * trimmed to max(1, limit); a limit of 0 or -5 still returns one row.
     */
    public List<GateRightsOffer> gateRightsOffersForGuild(UUID guildId, int limit) {
        if (guildId == null) return List.of();
        ArrayList<GateRightsOffer> rows = new ArrayList<>();
        for (GateRightsOffer offer : gateRightsOffers.values()) {
            if (offer == null || (!guildId.equals(offer.buyerGuildId) && !guildId.equals(offer.sellerGuildId))) continue;
            rows.add(offer);
        }
        rows.sort(Comparator.comparingLong((GateRightsOffer o) -> o.updatedCycle).reversed());
        // subList is copied so the returned list does not depend on the temporary rows list.
        if (rows.size() > Math.max(1, limit)) return List.copyOf(rows.subList(0, Math.max(1, limit)));
        return List.copyOf(rows);
    }

    public GuildEconomyAccount getGuildEconomyAccount(UUID guildId) {
        return guildId == null ? null : guildEconomyAccounts.get(guildId);
    }

    /**
     * Lazily creates an account the first time a guild needs one and marks the data dirty only in
     * that case; a null id yields null instead of an entry.
     */
    public GuildEconomyAccount getOrCreateGuildEconomyAccount(UUID guildId) {
        if (guildId == null) return null;
        GuildEconomyAccount account = guildEconomyAccounts.get(guildId);
        if (account == null) {
            account = new GuildEconomyAccount(guildId);
            guildEconomyAccounts.put(guildId, account);
            setDirty();
        }
        return account;
    }

    public void removeGuildEconomyAccount(UUID guildId) {
        if (guildId != null && guildEconomyAccounts.remove(guildId) != null) setDirty();
    }

    public Collection<GuildEconomyAccount> allGuildEconomyAccounts() {
        return List.copyOf(guildEconomyAccounts.values());
    }

    /**
     * Returns the live market object itself rather than a copy, and resetAllState replaces it with
     * a new instance, so callers should not keep the reference across a reset.
     */
    public HunterMarketWorldState hunterMarketState() {
        return hunterMarketState;
    }

    public Collection<GuildPartnership> allGuildPartnerships() {
        return List.copyOf(guildPartnerships.values());
    }

    public GuildPartnership getGuildPartnership(UUID id) {
        return id == null ? null : guildPartnerships.get(id);
    }

    public void putGuildPartnership(GuildPartnership partnership) {
        if (partnership == null || partnership.id == null) return;
        guildPartnerships.put(partnership.id, partnership);
        setDirty();
    }

    /**
     * Order of the two guilds does not matter: (a, b) and (b, a) find the same partnership, the
     * first in insertion order.
     */
    public GuildPartnership findPartnershipBetween(UUID a, UUID b) {
        if (a == null || b == null) return null;
        for (GuildPartnership p : guildPartnerships.values()) {
            if (p == null) continue;
            if ((a.equals(p.guildA) && b.equals(p.guildB)) || (a.equals(p.guildB) && b.equals(p.guildA)))
                return p;
        }
        return null;
    }

    /**
     * Returns every partnership for which involves(guildId) is true, most recently updated first,
     * with no size limit.
     */
    public List<GuildPartnership> partnershipsForGuild(UUID guildId) {
        if (guildId == null) return List.of();
        ArrayList<GuildPartnership> result = new ArrayList<>();
        for (GuildPartnership p : guildPartnerships.values())
            if (p != null && p.involves(guildId)) result.add(p);
        result.sort(Comparator.comparingLong((GuildPartnership p1) -> p1.updatedCycle).reversed());
        return List.copyOf(result);
    }

    public Collection<GuildSupportRequest> allGuildSupportRequests() {
        return List.copyOf(guildSupportRequests.values());
    }

    public GuildSupportRequest getGuildSupportRequest(UUID id) {
        return id == null ? null : guildSupportRequests.get(id);
    }

    public void putGuildSupportRequest(GuildSupportRequest request) {
        if (request == null || request.id == null) return;
        guildSupportRequests.put(request.id, request);
        setDirty();
    }

    /**
     * Requests made by the player, newest createdTick first, cut down to max(1, limit) entries.
     */
    public List<GuildSupportRequest> supportRequestsForPlayer(UUID playerId, int limit) {
        if (playerId == null) return List.of();
        ArrayList<GuildSupportRequest> result = new ArrayList<>();
        for (GuildSupportRequest r : guildSupportRequests.values())
            if (r != null && playerId.equals(r.requesterPlayerId)) result.add(r);
        result.sort(Comparator.comparingLong((GuildSupportRequest r1) -> r1.createdTick).reversed());
        // Clearing the tail sublist removes those entries from result itself before the copy is
        // taken.
        if (result.size() > Math.max(1, limit)) result.subList(Math.max(1, limit), result.size()).clear();
        return List.copyOf(result);
    }

    /**
     * Keeps active requests. Of the non-active requests, only the newest ones per player are kept;
     * non-active requests without a requester are removed.
     */
    public int pruneGuildSupportRequests(int maxTerminalPerPlayer) {
        // A limit below 1 is raised to 1, so each player always keeps at least their newest
        // non-active request.
        int keep = Math.max(1, maxTerminalPerPlayer);
        Map<UUID, ArrayList<GuildSupportRequest>> terminalByPlayer = new HashMap<>();
        ArrayList<UUID> remove = new ArrayList<>();
        for (GuildSupportRequest request : guildSupportRequests.values()) {
            // Entries with a null id are skipped because they could not be removed by key; ACTIVE
            // ones are never pruned.
            if (request == null || request.id == null || "ACTIVE".equals(request.status)) continue;
            if (request.requesterPlayerId == null) {
                remove.add(request.id);
                continue;
            }
            // Non-active requests are grouped per requester so the keep limit applies to each
            // player separately.
            terminalByPlayer.computeIfAbsent(request.requesterPlayerId, ignored -> new ArrayList<>()).add(request);
        }
        for (ArrayList<GuildSupportRequest> requests : terminalByPlayer.values()) {
            requests.sort(Comparator.comparingLong((GuildSupportRequest r) -> r.createdTick).reversed());
            // Example: keep = 2 and a player has five non-active requests; after sorting newest
            // first, indexes 2, 3 and 4 are queued, so three are removed.
            for (int i = keep; i < requests.size(); i++) remove.add(requests.get(i).id);
        }
        int removed = 0;
        // Ids are collected first and removed afterwards because removing from the map while
        // iterating its values would fail.
        for (UUID id : remove) {
            if (id != null && guildSupportRequests.remove(id) != null) removed++;
        }
        if (removed > 0) setDirty();
        return removed;
    }

    /**
     * Unlike most lookups here, guild, hunter, player and transfer accessors do no null checks of
     * their own.
     */
    public SocietyGuildProfile getProfile(UUID slrGuildId) {
        return guildProfiles.get(slrGuildId);
    }

    public void putProfile(SocietyGuildProfile profile) {
        guildProfiles.put(profile.slrGuildId, profile);
        setDirty();
    }

    /**
     * Returns the map's live values view, so changes to the map show through and removing from the
     * view removes profiles without marking the data dirty.
     */
    public Collection<SocietyGuildProfile> allProfiles() {
        return guildProfiles.values();
    }

    public boolean hasProfile(UUID slrGuildId) {
        return guildProfiles.containsKey(slrGuildId);
    }

    public void removeProfile(UUID slrGuildId) {
        if (slrGuildId != null && guildProfiles.remove(slrGuildId) != null) {
            setDirty();
        }
    }

    /**
     * Blank or null ids never count as retired; the lowercase lookup mirrors how
     * retireGuildDefinition stores them.
     */
    public boolean isGuildDefinitionRetired(String definitionId) {
        return definitionId != null
            && !definitionId.isBlank()
            && retiredGuildDefinitions.contains(definitionId.toLowerCase());
    }

    public void retireGuildDefinition(String definitionId) {
        // setDirty fires only when add reports a new entry, so retiring the same definition twice
        // saves once.
        if (definitionId != null && !definitionId.isBlank() && retiredGuildDefinitions.add(definitionId.toLowerCase())) {
            setDirty();
        }
    }

    public Set<String> retiredGuildDefinitions() {
        return Set.copyOf(retiredGuildDefinitions);
    }

    public SocietyHunterProfile getHunterProfile(UUID hunterId) {
        return hunterProfiles.get(hunterId);
    }

    public void putHunterProfile(SocietyHunterProfile profile) {
        hunterProfiles.put(profile.hunterId, profile);
        setDirty();
    }

    public Collection<SocietyHunterProfile> allHunterProfiles() {
        return hunterProfiles.values();
    }

    public boolean hasHunterProfile(UUID hunterId) {
        return hunterProfiles.containsKey(hunterId);
    }

    public SocietyPlayerProfile getPlayerProfile(UUID playerId) {
        return playerProfiles.get(playerId);
    }

    /**
     * Same lazy pattern as the economy accounts: a new profile is stored and marked dirty only on
     * first access.
     */
    public SocietyPlayerProfile getOrCreatePlayerProfile(UUID playerId) {
        SocietyPlayerProfile profile = playerProfiles.get(playerId);
        if (profile == null) {
            profile = new SocietyPlayerProfile(playerId);
            playerProfiles.put(playerId, profile);
            setDirty();
        }
        return profile;
    }

    public Collection<SocietyPlayerProfile> allPlayerProfiles() {
        return playerProfiles.values();
    }

    public void putPlayerProfile(SocietyPlayerProfile profile) {
        playerProfiles.put(profile.playerId, profile);
        setDirty();
    }

    public GuildHeadquarters getHeadquarters(UUID guildId) {
        return guildId == null ? null : headquarters.get(guildId);
    }

    public Collection<GuildHeadquarters> allHeadquarters() {
        return headquarters.values();
    }

    public void putHeadquarters(GuildHeadquarters hq) {
        if (hq == null || hq.guildId == null) {
            return;
        }
        headquarters.put(hq.guildId, hq);
        setDirty();
    }

    public void removeHeadquarters(UUID guildId) {
        if (guildId != null && headquarters.remove(guildId) != null) {
            setDirty();
        }
    }

    public Collection<TransferOffer> allTransferOffers() {
        return transferOffers.values();
    }

    public TransferOffer getTransferOffer(UUID id) {
        return transferOffers.get(id);
    }

    public void putTransferOffer(TransferOffer offer) {
        transferOffers.put(offer.id, offer);
        setDirty();
    }

    public void removeTransferOffer(UUID id) {
        if (transferOffers.remove(id) != null) {
            setDirty();
        }
    }

    /**
     * Same prefix rules as the gate-rights lookup: dashes and case are ignored, only open offers
     * count, and an ambiguous prefix yields null.
     */
    public TransferOffer findOpenTransferOfferByPrefix(String prefix) {
        if (prefix == null || prefix.isBlank()) {
            return null;
        }
        String normalized = prefix.replace("-", "").toLowerCase();
        TransferOffer match = null;
        for (TransferOffer offer : transferOffers.values()) {
            if (!offer.isOpen()) {
                continue;
            }
            String id = offer.id.toString().replace("-", "").toLowerCase();
            if (id.startsWith(normalized)) {
                if (match != null) {
                    return null;
                }
                match = offer;
            }
        }
        return match;
    }

    /**
     * True if any open transfer offer names this hunter, so callers can prevent two open transfers
     * for one hunter.
     */
    public boolean hasOpenTransferForHunter(UUID hunterId) {
        for (TransferOffer offer : transferOffers.values()) {
            if (offer.isOpen() && offer.hunterId.equals(hunterId)) {
                return true;
            }
        }
        return false;
    }

    public Collection<HunterRecruitmentOffer> allHunterRecruitmentOffers() {
        return List.copyOf(hunterRecruitmentOffers.values());
    }

    public HunterRecruitmentOffer getHunterRecruitmentOffer(UUID id) {
        return id == null ? null : hunterRecruitmentOffers.get(id);
    }

    public void putHunterRecruitmentOffer(HunterRecruitmentOffer offer) {
        if (offer == null || offer.id == null) return;
        hunterRecruitmentOffers.put(offer.id, offer);
        setDirty();
    }

    /**
     * Returns the first open offer from this guild to this hunter in insertion order, or null.
     */
    public HunterRecruitmentOffer findOpenRecruitmentOffer(UUID guildId, UUID hunterId) {
        if (guildId == null || hunterId == null) return null;
        for (HunterRecruitmentOffer offer : hunterRecruitmentOffers.values()) {
            if (offer != null && offer.isOpen() && guildId.equals(offer.guildId) && hunterId.equals(offer.hunterId)) return offer;
        }
        return null;
    }

    public HunterRecruitmentOffer findOpenRecruitmentOfferByPrefix(String prefix) {
        if (prefix == null || prefix.isBlank()) return null;
        String needle = prefix.replace("-", "").toLowerCase();
        HunterRecruitmentOffer match = null;
        for (HunterRecruitmentOffer offer : hunterRecruitmentOffers.values()) {
            if (offer == null || !offer.isOpen() || offer.id == null) continue;
            String raw = offer.id.toString().replace("-", "").toLowerCase();
            if (!raw.startsWith(needle)) continue;
            if (match != null) return null;
            match = offer;
        }
        return match;
    }

    /**
     * All offers to the hunter, open or not, most recently updated first.
     */
    public List<HunterRecruitmentOffer> recruitmentOffersForHunter(UUID hunterId) {
        if (hunterId == null) return List.of();
        ArrayList<HunterRecruitmentOffer> result = new ArrayList<>();
        for (HunterRecruitmentOffer offer : hunterRecruitmentOffers.values())
            if (offer != null && hunterId.equals(offer.hunterId)) result.add(offer);
        result.sort(Comparator.comparingLong((HunterRecruitmentOffer o) -> o.updatedCycle).reversed());
        return List.copyOf(result);
    }

    /**
     * All offers from the guild, open or not, most recently updated first.
     */
    public List<HunterRecruitmentOffer> recruitmentOffersForGuild(UUID guildId) {
        if (guildId == null) return List.of();
        ArrayList<HunterRecruitmentOffer> result = new ArrayList<>();
        for (HunterRecruitmentOffer offer : hunterRecruitmentOffers.values())
            if (offer != null && guildId.equals(offer.guildId)) result.add(offer);
        result.sort(Comparator.comparingLong((HunterRecruitmentOffer o) -> o.updatedCycle).reversed());
        return List.copyOf(result);
    }

    public List<GuildOperationRecord> operationHistory() {
        return List.copyOf(operationHistory);
    }

    /**
     * Walks the log from the newest record backwards, so results come newest first; a null guildId
     * matches every record.
     */
    public List<GuildOperationRecord> recentOperations(UUID guildId, int limit) {
        // Limit is clamped to 1..60: a limit of 0 returns one record and 500 returns at most 60.
        int wanted = Math.max(1, Math.min(60, limit));
        ArrayList<GuildOperationRecord> rows = new ArrayList<>();
        // Stops as soon as enough rows are found, so older records are not scanned once the limit
        // is reached.
        for (int i = operationHistory.size() - 1; i >= 0 && rows.size() < wanted; i--) {
            GuildOperationRecord record = operationHistory.get(i);
            if (guildId == null || guildId.equals(record.guildId)) {
                rows.add(record);
            }
        }
        // Unlike the other list getters this returns a mutable ArrayList built just for the
        // caller.
        return rows;
    }

    /**
     * Appends to the end and drops from the front past 360 entries, so the log keeps only the
     * newest 360 records.
     */
    public void recordOperation(GuildOperationRecord record) {
        if (record == null) {
            return;
        }
        operationHistory.add(record);
        while (operationHistory.size() > 360) {
            operationHistory.remove(0);
        }
        setDirty();
    }

    public long getTransferAttempts() {
        return transferAttempts;
    }

    public long getTransferCompleted() {
        return transferCompleted;
    }

    public long getTransferValue() {
        return transferValue;
    }

    public long getTransferCounters() {
        return transferCounters;
    }

    public long getTransferHunterDeclines() {
        return transferHunterDeclines;
    }

    public long getPlayerPendingOffersCreated() {
        return playerPendingOffersCreated;
    }

    public void recordTransferAttempt() {
        transferAttempts += 1;
        setDirty();
    }

    /**
     * Counts one completion and adds its value; negative values add nothing, so transferValue
     * never decreases here.
     */
    public void recordTransferCompleted(long value) {
        transferCompleted += 1;
        transferValue += Math.max(0L, value);
        setDirty();
    }

    public void recordTransferCounter() {
        transferCounters += 1;
        setDirty();
    }

    public void recordTransferHunterDecline() {
        transferHunterDeclines += 1;
        setDirty();
    }

    public void recordPlayerPendingOffer() {
        playerPendingOffersCreated += 1;
        setDirty();
    }

    public long getAcquisitionAttempts() {
        return acquisitionAttempts;
    }

    public long getAcquisitionsCompleted() {
        return acquisitionsCompleted;
    }

    public long getAcquisitionValue() {
        return acquisitionValue;
    }

    public void recordAcquisitionAttempt() {
        acquisitionAttempts += 1;
        setDirty();
    }

    /**
     * Same rule as transfers: the count always increases by one, while a negative value adds zero.
     */
    public void recordAcquisitionCompleted(long value) {
        acquisitionsCompleted += 1;
        acquisitionValue += Math.max(0L, value);
        setDirty();
    }
    public long getLastSimulationTick() {
        return lastSimulationTick;
    }

    /**
     * Stores the tick as given, with no clamping; completeWorldAgeInitialization uses it to set a
     * starting tick.
     */
    public void setLastSimulationTick(long lastSimulationTick) {
        this.lastSimulationTick = lastSimulationTick;
        setDirty();
    }

    public long getSimulationCycle() {
        return simulationCycle;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    /**
     * Negative versions are stored as 0, matching how load reads the value.
     */
    public void setDataVersion(int dataVersion) {
        this.dataVersion = Math.max(0, dataVersion);
        setDirty();
    }

    /**
     * Increments first and returns the new value, so the first call on a fresh world returns 1.
     */
    public long nextSimulationCycle() {
        simulationCycle += 1;
        setDirty();
        return simulationCycle;
    }

    public boolean isWorldAgeInitialized() {
        return worldAgeInitialized;
    }

    /**
     * The real in-game day captured before the first Society simulation runs, or -1 when none is
     * pending. The value is saved with the rest of the data.
     */
    public long getInitialWorldDay() {
        return initialWorldDay;
    }

    /**
     * Only the first capture before initialization takes effect; later calls and calls after
     * completion are ignored. Negative days are stored as 0.
     */
    public void captureInitialWorldDay(long worldDay) {
        if (worldAgeInitialized || initialWorldDay >= 0L) return;
        initialWorldDay = Math.max(0L, worldDay);
        setDirty();
    }

    /**
     * Returns the Society day that should be represented after all elapsed history has been applied.
     * The simulation cycle is positioned so that at most {@code maxReplayDays} of that history remain
     * to be simulated; {@code maxReplayDays <= 0} leaves none to replay.
     */
    public long prepareWorldAgeCatchUp(long maxReplayDays) {
        // After initialization the catch-up has already happened, so the current cycle (at least
        // 1) is returned and nothing changes.
        if (worldAgeInitialized) return Math.max(1, simulationCycle);
        // With no captured day (-1) the target becomes day 1, meaning no history at all.
        long targetSocietyDay = Math.max(1L, initialWorldDay);
        if (!worldAgeCatchUpPrepared) {
            // Days before the target count as history; example: initial day 10 gives 9 history
            // days.
            long historyDays = Math.max(0L, targetSocietyDay - 1L);
            // Replay is limited by both the history and maxReplayDays; with 9 history days and
            // maxReplayDays 3, replayDays is 3.
            long replayDays = Math.min(historyDays, Math.max(0L, maxReplayDays));
            // The cycle is set to the part that is skipped, here 9 - 3 = 6, so advancing the cycle
            // from 6 to 9 replays the last three days before the target of 10.
            simulationCycle = Math.max(0L, historyDays - replayDays);
            // Prevents a second call from moving the cycle back after replay has advanced it; the
            // target is still returned on every call.
            worldAgeCatchUpPrepared = true;
            setDirty();
        }
        return targetSocietyDay;
    }

    /**
     * Ends the catch-up: the cycle jumps to the target day (at least 1), the tick baseline is set
     * to the current game time, and the pending-state fields are cleared so neither capture nor
     * preparation runs again.
     */
    public void completeWorldAgeInitialization(long targetSocietyDay, long currentGameTime) {
        simulationCycle = Math.max(1L, targetSocietyDay);
        lastSimulationTick = Math.max(0L, currentGameTime);
        worldAgeInitialized = true;
        worldAgeCatchUpPrepared = false;
        initialWorldDay = -1L;
        setDirty();
    }

    /**
     * hunterRecruitmentOffers is cleared here along with the other collections.
     */
    public void resetAllState() {
        // Clears every collection and counter; the world is then marked as already initialized, so
        // no world-age catch-up runs after a reset.
        guildProfiles.clear();
        hunterProfiles.clear();
        transferOffers.clear();
        hunterRecruitmentOffers.clear();
        playerProfiles.clear();
        headquarters.clear();
        transferAttempts = 0L;
        transferCompleted = 0L;
        transferValue = 0L;
        transferCounters = 0L;
        transferHunterDeclines = 0L;
        playerPendingOffersCreated = 0L;
        acquisitionAttempts = 0L;
        acquisitionsCompleted = 0L;
        acquisitionValue = 0L;
        retiredGuildDefinitions.clear();
        operationHistory.clear();
        gateMiningOperations.clear();
        gateRightsOffers.clear();
        guildEconomyAccounts.clear();
        guildPartnerships.clear();
        guildSupportRequests.clear();
        // A new market object is created instead of clearing the old one, so references obtained
        // earlier no longer point at the stored state.
        hunterMarketState = new HunterMarketWorldState();
        lastSimulationTick = -1L;
        simulationCycle = 0L;
        dataVersion = 0;
        worldAgeInitialized = true;
        worldAgeCatchUpPrepared = false;
        initialWorldDay = -1L;
        setDirty();
    }

    /**
     * Each map is written as a list in its iteration order, and the keys written here are the ones
     * load() reads back.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag guilds = new ListTag();
        for (SocietyGuildProfile profile : guildProfiles.values()) {
            guilds.add(profile.save());
        }
        tag.put("guilds", guilds);

        ListTag hunters = new ListTag();
        for (SocietyHunterProfile profile : hunterProfiles.values()) {
            hunters.add(profile.save());
        }
        tag.put("hunters", hunters);


        ListTag players = new ListTag();
        for (SocietyPlayerProfile profile : playerProfiles.values()) {
            players.add(profile.save());
        }
        tag.put("players", players);

        ListTag headquartersList = new ListTag();
        for (GuildHeadquarters hq : headquarters.values()) {
            headquartersList.add(hq.save());
        }
        tag.put("headquarters", headquartersList);

        ListTag transfers = new ListTag();
        for (TransferOffer offer : transferOffers.values()) {
            transfers.add(offer.save());
        }
        tag.put("transferOffers", transfers);
        ListTag recruitmentOffers = new ListTag();
        for (HunterRecruitmentOffer offer : hunterRecruitmentOffers.values()) {
            // Null recruitment offers are skipped here, while the other collections write every
            // stored value.
            if (offer != null) recruitmentOffers.add(offer.save());
        }
        tag.put("hunterRecruitmentOffers", recruitmentOffers);
        tag.putLong("transferAttempts", transferAttempts);
        tag.putLong("transferCompleted", transferCompleted);
        tag.putLong("transferValue", transferValue);
        tag.putLong("transferCounters", transferCounters);
        tag.putLong("transferHunterDeclines", transferHunterDeclines);
        tag.putLong("playerPendingOffersCreated", playerPendingOffersCreated);
        tag.putLong("acquisitionAttempts", acquisitionAttempts);
        tag.putLong("acquisitionsCompleted", acquisitionsCompleted);
        tag.putLong("acquisitionValue", acquisitionValue);

        // Retired ids are already lowercase, so they are written as plain strings without
        // conversion.
        ListTag retired = new ListTag();
        for (String definitionId : retiredGuildDefinitions) {
            retired.add(StringTag.valueOf(definitionId));
        }
        tag.put("retiredGuildDefinitions", retired);
        ListTag operations = new ListTag();
        for (GuildOperationRecord record : operationHistory) operations.add(record.save());
        tag.put("operationHistory", operations);
        ListTag miningOperations = new ListTag();
        for (GateMiningOperation operation : gateMiningOperations.values()) miningOperations.add(operation.save());
        tag.put("gateMiningOperations", miningOperations);
        ListTag rightsOffers = new ListTag();
        for (GateRightsOffer offer : gateRightsOffers.values()) rightsOffers.add(offer.save());
        tag.put("gateRightsOffers", rightsOffers);
        ListTag economyAccounts = new ListTag();
        for (GuildEconomyAccount account : guildEconomyAccounts.values()) economyAccounts.add(account.save());
        tag.put("guildEconomyAccounts", economyAccounts);
        // The market state is written as one nested compound rather than a list.
        tag.put("hunterMarketState", hunterMarketState.save());
        ListTag partnerships = new ListTag();
        for (GuildPartnership partnership : guildPartnerships.values()) partnerships.add(partnership.save());
        tag.put("guildPartnerships", partnerships);
        ListTag supportRequests = new ListTag();
        for (GuildSupportRequest request : guildSupportRequests.values()) supportRequests.add(request.save());
        tag.put("guildSupportRequests", supportRequests);
        // The world-age fields are saved too, so a catch-up interrupted by a shutdown resumes with
        // the same prepared cycle.
        tag.putLong("lastSimulationTick", lastSimulationTick);
        tag.putLong("simulationCycle", simulationCycle);
        tag.putInt("dataVersion", dataVersion);
        tag.putBoolean("worldAgeInitialized", worldAgeInitialized);
        tag.putBoolean("worldAgeCatchUpPrepared", worldAgeCatchUpPrepared);
        tag.putLong("initialWorldDay", initialWorldDay);
        return tag;
    }

    /**
     * Builds a fresh instance and fills its fields directly, so setDirty is not called while
     * loading.
     */
    private static HunterSocietySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        HunterSocietySavedData data = new HunterSocietySavedData();
        // Guild profiles are read without a contains check; every later collection is guarded so
        // older saves that lack those keys still load.
        ListTag guilds = tag.getList("guilds", Tag.TAG_COMPOUND);
        for (int i = 0; i < guilds.size(); i++) {
            SocietyGuildProfile profile = SocietyGuildProfile.load(guilds.getCompound(i));
            data.guildProfiles.put(profile.slrGuildId, profile);
        }
        if (tag.contains("hunters")) {
            ListTag hunters = tag.getList("hunters", Tag.TAG_COMPOUND);
            for (int i = 0; i < hunters.size(); i++) {
                SocietyHunterProfile profile = SocietyHunterProfile.load(hunters.getCompound(i));
                data.hunterProfiles.put(profile.hunterId, profile);
            }
        }
        if (tag.contains("players")) {
            ListTag players = tag.getList("players", Tag.TAG_COMPOUND);
            for (int i = 0; i < players.size(); i++) {
                SocietyPlayerProfile profile = SocietyPlayerProfile.load(players.getCompound(i));
                data.playerProfiles.put(profile.playerId, profile);
            }
        }
        if (tag.contains("headquarters")) {
            ListTag headquartersList = tag.getList("headquarters", Tag.TAG_COMPOUND);
            for (int i = 0; i < headquartersList.size(); i++) {
                GuildHeadquarters hq = GuildHeadquarters.load(headquartersList.getCompound(i));
                data.headquarters.put(hq.guildId, hq);
            }
        }
        if (tag.contains("transferOffers")) {
            ListTag transfers = tag.getList("transferOffers", Tag.TAG_COMPOUND);
            for (int i = 0; i < transfers.size(); i++) {
                TransferOffer offer = TransferOffer.load(transfers.getCompound(i));
                data.transferOffers.put(offer.id, offer);
            }
        }
        // This key, like partnerships and support requests, must also be a list tag; a value of
        // another type is ignored.
        if (tag.contains("hunterRecruitmentOffers", Tag.TAG_LIST)) {
            ListTag recruitmentOffers = tag.getList("hunterRecruitmentOffers", Tag.TAG_COMPOUND);
            for (int i = 0; i < recruitmentOffers.size(); i++) {
                HunterRecruitmentOffer offer = HunterRecruitmentOffer.load(recruitmentOffers.getCompound(i));
                // Entries that fail to load or lack an id are dropped instead of being stored
                // under a null key.
                if (offer != null && offer.id != null) data.hunterRecruitmentOffers.put(offer.id, offer);
            }
        }
        // Counters are clamped to zero, so a negative stored value loads as 0.
        data.transferAttempts = Math.max(0L, tag.getLong("transferAttempts"));
        data.transferCompleted = Math.max(0L, tag.getLong("transferCompleted"));
        data.transferValue = Math.max(0L, tag.getLong("transferValue"));
        data.transferCounters = Math.max(0L, tag.getLong("transferCounters"));
        data.transferHunterDeclines = Math.max(0L, tag.getLong("transferHunterDeclines"));
        data.playerPendingOffersCreated = Math.max(0L, tag.getLong("playerPendingOffersCreated"));
        data.acquisitionAttempts = Math.max(0L, tag.getLong("acquisitionAttempts"));
        data.acquisitionsCompleted = Math.max(0L, tag.getLong("acquisitionsCompleted"));
        data.acquisitionValue = Math.max(0L, tag.getLong("acquisitionValue"));
        // Blank entries are dropped and the rest lowercased, so stored names follow the same form
        // retireGuildDefinition uses.
        if (tag.contains("retiredGuildDefinitions")) {
            ListTag retired = tag.getList("retiredGuildDefinitions", Tag.TAG_STRING);
            for (int i = 0; i < retired.size(); i++) {
                String definitionId = retired.getString(i);
                if (!definitionId.isBlank()) {
                    data.retiredGuildDefinitions.add(definitionId.toLowerCase());
                }
            }
        }
        if (tag.contains("operationHistory")) {
            ListTag operations = tag.getList("operationHistory", Tag.TAG_COMPOUND);
            // Records are appended in saved order, oldest first, then trimmed from the front to
            // the same 360-entry cap recordOperation uses.
            for (int i = 0; i < operations.size(); i++) data.operationHistory.add(GuildOperationRecord.load(operations.getCompound(i)));
            while (data.operationHistory.size() > 360) data.operationHistory.remove(0);
        }
        if (tag.contains("gateMiningOperations")) {
            ListTag miningOperations = tag.getList("gateMiningOperations", Tag.TAG_COMPOUND);
            for (int i = 0; i < miningOperations.size(); i++) {
                GateMiningOperation operation = GateMiningOperation.load(miningOperations.getCompound(i));
                if (operation != null && operation.gateId != null) data.gateMiningOperations.put(operation.gateId, operation);
            }
        }
        if (tag.contains("gateRightsOffers")) {
            ListTag rightsOffers = tag.getList("gateRightsOffers", Tag.TAG_COMPOUND);
            for (int i = 0; i < rightsOffers.size(); i++) {
                GateRightsOffer offer = GateRightsOffer.load(rightsOffers.getCompound(i));
                if (offer != null && offer.id != null) data.gateRightsOffers.put(offer.id, offer);
            }
        }
        if (tag.contains("guildEconomyAccounts")) {
            ListTag economyAccounts = tag.getList("guildEconomyAccounts", Tag.TAG_COMPOUND);
            for (int i = 0; i < economyAccounts.size(); i++) {
                GuildEconomyAccount account = GuildEconomyAccount.load(economyAccounts.getCompound(i));
                if (account != null && account.guildId != null) data.guildEconomyAccounts.put(account.guildId, account);
            }
        }
        // The market state keeps its default instance when the key is absent or not a compound.
        if (tag.contains("hunterMarketState", Tag.TAG_COMPOUND)) {
            data.hunterMarketState = HunterMarketWorldState.load(tag.getCompound("hunterMarketState"));
        }
        if (tag.contains("guildPartnerships", Tag.TAG_LIST)) {
            ListTag partnerships = tag.getList("guildPartnerships", Tag.TAG_COMPOUND);
            for (int i = 0; i < partnerships.size(); i++) {
                GuildPartnership partnership = GuildPartnership.load(partnerships.getCompound(i));
                // Partnerships and support requests without an id are skipped.
                if (partnership.id != null) data.guildPartnerships.put(partnership.id, partnership);
            }
        }
        if (tag.contains("guildSupportRequests", Tag.TAG_LIST)) {
            ListTag requests = tag.getList("guildSupportRequests", Tag.TAG_COMPOUND);
            for (int i = 0; i < requests.size(); i++) {
                GuildSupportRequest request = GuildSupportRequest.load(requests.getCompound(i));
                if (request.id != null) data.guildSupportRequests.put(request.id, request);
            }
        }
        // Missing simulation keys fall back to the same defaults as a fresh instance: tick -1,
        // cycle 0, version 0.
        data.lastSimulationTick = tag.contains("lastSimulationTick") ? tag.getLong("lastSimulationTick") : -1L;
        data.simulationCycle = tag.contains("simulationCycle") ? tag.getLong("simulationCycle") : 0L;
        data.dataVersion = tag.contains("dataVersion") ? Math.max(0, tag.getInt("dataVersion")) : 0;
        // Data without this marker is treated as an already-initialized world, so no hidden history is replayed.
        if (tag.contains("worldAgeInitialized")) {
            data.worldAgeInitialized = tag.getBoolean("worldAgeInitialized");
            data.worldAgeCatchUpPrepared = tag.getBoolean("worldAgeCatchUpPrepared");
            // A stored day below -1 is raised to -1, so any negative value means no pending
            // starting day.
            data.initialWorldDay = tag.contains("initialWorldDay") ? Math.max(-1L, tag.getLong("initialWorldDay")) : -1L;
        } else {
            // A save without the world-age marker is treated as already initialized, matching the
            // existing comment above.
            data.worldAgeInitialized = true;
            data.worldAgeCatchUpPrepared = false;
            data.initialWorldDay = -1L;
        }
        return data;
    }
}

/*
 * Runs a periodic simulation, stored in HunterSocietySavedData, in which independent Hunter
 * profiles look for work, form parties for loaded gates that nobody has claimed, travel there,
 * wait, raid and walk back. Each pass first clears activity that is no longer allowed or is
 * malformed. It then resolves live raids that are due, advances each party one step, turns some
 * idle profiles into seekers and matches ready seekers to gates. Profile fields hold a party's
 * progress between passes: group id, gate id, gate rank, started tick, due tick and operational
 * state. The gate entity's persistent data holds the live raid itself, meaning its group, rank,
 * due tick and the players watching it. While players watch, the raid's end is pushed back, and
 * the completeObservedRaid entry points finish it as a success.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterAffiliationStatus;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.gate.GateOperationsManager;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildSavedData;

/**
 * World simulation for independent, non-player Hunters.
 *
 * Independent Hunters start seeking contracts, form parties for eligible loaded gates, travel there,
 * wait, raid with a sampled outcome and return to idle afterwards.
 */
public final class IndependentHunterWorldRuntime {
    /**
     * Keys in the gate entity's persistent data that mark and schedule a live independent raid;
     * clearGateRuntime removes every one of them together.
     */
    private static final String LIVE_RAID = "hs_live_independent_raid";
    private static final String LIVE_GROUP = "hs_live_independent_group";
    private static final String LIVE_DUE = "hs_live_independent_due";
    private static final String LIVE_RANK = "hs_live_independent_rank";
    private static final String LIVE_OBSERVERS = "hs_live_independent_observers"; // CompoundTag player UUID keys
    private static final String LEGACY_LIVE_OBSERVED = "hs_live_independent_observed"; // only ever removed

    /**
     * Minimum spacing in game ticks between simulation passes. Every timing below is also in game
     * ticks and is compared against overworld game time.
     */
    private static final long RUNTIME_INTERVAL_TICKS = 100L;
    /**
     * Counted as distinct group ids across all profiles, so parties that are traveling, raiding or
     * returning all count toward this cap.
     */
    private static final int MAX_ACTIVE_GROUPS = 5;
    /**
     * Cap on profiles in SEEKING_CONTRACT at once, and on how many seedSeekers may add in a single
     * pass.
     */
    private static final int MAX_SEEKERS = 18;
    private static final int MAX_NEW_SEEKERS_PER_PASS = 4;
    /**
     * A new seeker becomes matchable after a random delay inside this window; sanitizeProfiles
     * expires the search once SEEK_TIMEOUT_TICKS have passed since it started.
     */
    private static final long SEEK_MIN_TICKS = 200L;
    private static final long SEEK_MAX_TICKS = 900L;
    private static final long SEEK_TIMEOUT_TICKS = 3600L;
    /**
     * Time allowed for travel before the party switches to prep even if no physical member has
     * arrived.
     */
    private static final long TRAVEL_MIN_TICKS = 500L;
    private static final long TRAVEL_MAX_TICKS = 1100L;
    private static final long PREP_TICKS = 260L;
    /**
     * Window for the walk home, drawn separately for each survivor in finishRaid.
     */
    private static final long RETURN_MIN_TICKS = 360L;
    private static final long RETURN_MAX_TICKS = 760L;
    /**
     * How long a party may go without finding its gate before it is aborted. The count starts at
     * party formation, or at the scheduled raid end once raiding.
     */
    private static final long LOST_GATE_TIMEOUT_TICKS = 12000L;

    /**
     * Process-wide and never saved. Long.MIN_VALUE means no pass has run yet, which lets the next
     * tick run at once.
     */
    private static long lastRuntimeTick = Long.MIN_VALUE;

    private IndependentHunterWorldRuntime() {
    }

    /**
     * Entry point, called with the server each tick. Example of the spacing: if the last pass ran
     * at 1000, a call at 1050 returns early and a call at 1100 runs, since 1100 - 1000 is not
     * below 100.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return;

        long now = overworld.getGameTime();
        // Runs again immediately if the game time went backwards.
        if (lastRuntimeTick != Long.MIN_VALUE && now >= lastRuntimeTick && now - lastRuntimeTick < RUNTIME_INTERVAL_TICKS) return;
        lastRuntimeTick = now;

        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildSavedData slrData = GuildSavedData.get(overworld);
        // Seeded from the world seed, the current game time rotated, and a fixed constant, so the
        // same world at the same tick draws the same sequence.
        Random random = new Random(overworld.getSeed() ^ Long.rotateLeft(now, 23) ^ 0x494e44574f524c44L);
        boolean dirty = false;

        // Order matters. Sanitizing first means later steps only see valid activity. Raids
        // resolved here turn their members RETURNING with a fresh due tick, so advanceGroups does
        // not release them in this same pass.
        dirty |= sanitizeProfiles(server, societyData, now);
        dirty |= resolveLiveRaids(overworld, societyData, now, random);
        dirty |= advanceGroups(server, overworld, slrData, societyData, now, random);
        dirty |= seedSeekers(societyData, now, random);
        dirty |= matchSeekersToGates(server, overworld, slrData, societyData, now, random);

        if (dirty) societyData.setDirty();
    }

    /**
     * A missing key reads as false, so only gates the runtime itself flagged and that are still
     * present qualify.
     */
    public static boolean isLiveIndependentRaid(Entity gate) {
        return gate != null && !gate.isRemoved() && gate.getPersistentData().getBoolean(LIVE_RAID);
    }

    /**
     * Tracks one player's observation of a live raid. Calls for gates that are not live raids, or
     * with a null player, do nothing.
     */
    public static void setObservedByPlayer(Entity gate, UUID playerId, boolean observed) {
        if (!isLiveIndependentRaid(gate) || playerId == null) return;

        // Drop the old player-agnostic marker; observers are tracked per player.
        CompoundTag data = gate.getPersistentData();
        data.remove(LEGACY_LIVE_OBSERVED);

        // getCompound hands back a new empty tag when the key is absent, so the set is written
        // back explicitly. It is dropped entirely when empty.
        CompoundTag observers = data.getCompound(LIVE_OBSERVERS);
        boolean wasObserved = updateObserverSet(observers, playerId, observed);
        if (observers.isEmpty()) data.remove(LIVE_OBSERVERS);
        else data.put(LIVE_OBSERVERS, observers);

        // When an observer leaves, keep the raid running for at least another 400 ticks.
        if (!observed && wasObserved && gate.level() instanceof ServerLevel level) {
            // Example: a due tick of 5000 at game time 4800 becomes 5200, while a due tick of 6000
            // stays 6000.
            data.putLong(LIVE_DUE, Math.max(data.getLong(LIVE_DUE), level.getGameTime() + 400L));
        }
    }

    /**
     * Finishes a live raid as a success, whatever the party's power. The members are the hunters
     * recorded in the gate's occupancy, and the outcome random is seeded from the gate id and the
     * game time.
     */
    public static void completeObservedRaid(ServerLevel overworld, Entity gate,
            HunterSocietySavedData societyData) {
        if (overworld == null || gate == null || societyData == null || !isLiveIndependentRaid(gate)) return;
        UUID gateId = gate.getUUID();
        // A missing rank key reads as 0 and is passed through clampRank like any stored value.
        int rank = clampRank(gate.getPersistentData().getInt(LIVE_RANK));
        List<UUID> members = GateEntryManager.occupiedHunterIds(gate);
        finishRaid(overworld, gate, gateId, rank, members, societyData, true,
                new Random(gateId.getLeastSignificantBits() ^ overworld.getGameTime()));
    }

    /**
     * Same completion as completeObservedRaid, but without a gate entity. Gate data, occupancy and
     * the interaction key are left alone and no return anchors are set, while profiles still move
     * to RETURNING and a success still marks the gate cleared by id.
     */
    public static void completeObservedRaidFallback(ServerLevel overworld, UUID gateId, int gateRank,
            List<UUID> members, HunterSocietySavedData societyData) {
        if (overworld == null || gateId == null || societyData == null) return;
        finishRaid(overworld, null, gateId, clampRank(gateRank), members, societyData, true,
                new Random(gateId.getMostSignificantBits() ^ overworld.getGameTime()));
    }

    /**
     * Only the pass timer is reset, so the next tick runs a full pass; saved profiles and gate
     * data are untouched.
     */
    public static void resetTransientState() {
        lastRuntimeTick = Long.MIN_VALUE;
    }

    /**
     * Remove every independent raid schedule, party anchor and loaded gate lock. Gate entities
     * themselves are left in place.
     */
    public static void resetWorldState(net.minecraft.server.MinecraftServer server) {
        // The timer is reset before the null checks, so it happens even when no server or
        // overworld is available.
        resetTransientState();
        if (server == null) return;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return;
        HunterSocietySavedData data = HunterSocietySavedData.get(overworld);
        boolean dirty = false;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || !profile.hasIndependentWorldActivity()) continue;
            HunterPresenceManager.clearProfile(server, profile);
            profile.clearIndependentWorldActivity();
            // Dead and retired profiles lose their activity but keep their status.
            if (profile.status != HunterLifeStatus.DEAD && profile.status != HunterLifeStatus.RETIRED) {
                profile.releaseToIdleIfNotInjured();
            }
            dirty = true;
        }
        for (Entity gate : loadedGates(overworld)) {
            if (!isLiveIndependentRaid(gate)) continue;
            clearGateRuntime(gate);
            // Occupancy is cleared only when it belongs to an independent raid; other party types
            // on the same gate keep theirs, although the live-raid keys are removed either way.
            if ("INDEPENDENT_RAID".equalsIgnoreCase(GateEntryManager.occupiedPartyType(gate))) {
                GateEntryManager.clearRaidOccupancy(gate);
            }
        }
        if (dirty) data.setDirty();
    }

    /**
     * Returns whether any profile changed. Each profile with independent activity is either
     * stripped of it (no longer independent, dead, retired or under a public contract), reset as
     * malformed, expired as a stale seeker, or left as is.
     */
    private static boolean sanitizeProfiles(MinecraftServer server, HunterSocietySavedData data, long now) {
        boolean dirty = false;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || !profile.hasIndependentWorldActivity()) continue;

            // Only living, uncontracted independent Hunters keep their activity.
            if (profile.affiliationStatus != HunterAffiliationStatus.INDEPENDENT
                    || profile.status == HunterLifeStatus.DEAD
                    || profile.status == HunterLifeStatus.RETIRED
                    || profile.publicContractOwnerId != null) {
                HunterPresenceManager.clearProfile(server, profile);
                profile.clearIndependentWorldActivity();
                if (profile.status != HunterLifeStatus.DEAD && profile.status != HunterLifeStatus.RETIRED) {
                    profile.releaseToIdleIfNotInjured();
                }
                dirty = true;
                continue;
            }

            // A null state is treated as IDLE here and in every other state check in this class.
            HunterOperationalState state = profile.operationalState == null
                    ? HunterOperationalState.IDLE : profile.operationalState;
            // Dead and retired profiles were already handled above, so releasing to idle here only
            // ever applies to living hunters.
            if (!isValidActivityShape(profile)) {
                // Malformed activity is cleared as a whole, never field by field.
                HunterPresenceManager.clearProfile(server, profile);
                profile.clearIndependentWorldActivity();
                profile.releaseToIdleIfNotInjured();
                profile.lastOutcome = "independent_orphaned_activity_recovered";
                dirty = true;
                continue;
            }
            // A started tick of 0 or less never expires. Example: started at 1000, the search
            // expires at 4601, the first tick where the elapsed time exceeds 3600.
            if (state == HunterOperationalState.SEEKING_CONTRACT
                    && profile.independentActivityStartedTick > 0L
                    && now - profile.independentActivityStartedTick > SEEK_TIMEOUT_TICKS) {
                profile.clearIndependentWorldActivity();
                profile.releaseToIdleIfNotInjured();
                profile.lastOutcome = "independent_contract_search_expired";
                dirty = true;
            }
        }
        return dirty;
    }

    /**
     * Counts current seekers among active independent profiles and collects the ones that are
     * available for a public contract and have no activity. It then promotes a few of those to
     * seekers and reports whether any were promoted.
     */
    private static boolean seedSeekers(HunterSocietySavedData data, long now, Random random) {
        int seekers = 0;
        List<SocietyHunterProfile> idle = new ArrayList<>();
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || !profile.isIndependent() || profile.status != HunterLifeStatus.ACTIVE) continue;
            if (profile.operationalState == HunterOperationalState.SEEKING_CONTRACT) seekers++;
            if (profile.isAvailableForPublicContract(now) && !profile.hasIndependentWorldActivity()) idle.add(profile);
        }
        if (seekers >= MAX_SEEKERS || idle.isEmpty()) return false;

        Collections.shuffle(idle, random);
        // Example: with 16 seekers and 10 idle profiles, the quota is min(4, 18 - 16, 10) = 2.
        int toSeek = Math.min(Math.min(MAX_NEW_SEEKERS_PER_PASS, MAX_SEEKERS - seekers), idle.size());
        int made = 0;
        for (SocietyHunterProfile profile : idle) {
            if (made >= toSeek) break;
            // Each shuffled candidate is skipped with about 66% probability, so a pass can promote
            // fewer than the quota, or none at all.
            if (random.nextDouble() > 0.34) continue;
            profile.operationalState = HunterOperationalState.SEEKING_CONTRACT;
            profile.independentActivityStartedTick = now;
            // The due tick marks when this seeker becomes matchable: 200 to 900 ticks from now,
            // both ends included.
            profile.independentActivityDueTick = now + between(random, SEEK_MIN_TICKS, SEEK_MAX_TICKS);
            profile.lastOutcome = "independent_seeking_contract";
            made++;
        }
        return made > 0;
    }

    private static boolean matchSeekersToGates(MinecraftServer server, ServerLevel overworld,
            GuildSavedData slrData, HunterSocietySavedData societyData, long now, Random random) {
        // Counted once, then incremented locally for each party formed, so the cap also holds
        // within a single pass.
        int activeGroups = activeGroupCount(societyData);
        if (!hasGroupCapacity(activeGroups)) return false;

        List<Entity> gates = eligibleLoadedGates(overworld, slrData);
        if (gates.isEmpty()) return false;
        Collections.shuffle(gates, random);

        List<SocietyHunterProfile> seekers = new ArrayList<>();
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            // Only seekers whose delay has elapsed and who hold no public contract reservation are
            // considered.
            if (profile == null || !profile.isIndependent()
                    || profile.operationalState != HunterOperationalState.SEEKING_CONTRACT
                    || profile.independentActivityDueTick > now) continue;
            if (profile.hasActivePublicContractReservation(now)) continue;
            seekers.add(profile);
        }
        if (seekers.isEmpty()) return false;
        seekers.sort(Comparator.comparingLong((SocietyHunterProfile p) -> p.power).reversed());

        boolean dirty = false;
        // Hunters placed in a party during this pass, so no hunter joins two parties.
        Set<UUID> used = new HashSet<>();
        Set<UUID> targetedGates = new HashSet<>();
        // Any profile already pointing at a gate, in any state including returning, keeps a second
        // party from forming for that gate.
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (profile != null && profile.independentActivityGateId != null) {
                targetedGates.add(profile.independentActivityGateId);
            }
        }
        for (Entity gate : gates) {
            if (!hasGroupCapacity(activeGroups)) break;
            if (targetedGates.contains(gate.getUUID())) continue;
            int gateRank = DungeonExpansionCompatibility.gateRank(gate);
            List<SocietyHunterProfile> team = selectTeam(seekers, used, gateRank, random);
            if (team.isEmpty()) continue;

            long target = HunterProgressionRules.gateTeamPower(gateRank);
            long power = teamPower(team);
            // Teams that are too small or too weak are discarded. Their members stay out of used,
            // so they can still be picked for a later gate. Example for rank 3: at least 3
            // members, and with a target of 1000 at least round(1000 * 0.80) = 800 power.
            if (team.size() < minimumTeamSize(gateRank) || power < Math.round(target * minimumPowerRatio(gateRank))) continue;

            // All members share this random group id, and the whole party is keyed by it from here
            // on.
            UUID groupId = UUID.randomUUID();
            for (int i = 0; i < team.size(); i++) {
                SocietyHunterProfile profile = team.get(i);
                used.add(profile.hunterId);
                profile.independentActivityGroupId = groupId;
                profile.independentActivityGateId = gate.getUUID();
                profile.independentActivityGateRank = gateRank;
                profile.independentActivityStartedTick = now;
                // Each member draws its own travel time, and advanceGroups waits for the latest of
                // them (maxDue).
                profile.independentActivityDueTick = now + between(random, TRAVEL_MIN_TICKS, TRAVEL_MAX_TICKS);
                profile.operationalState = HunterOperationalState.TRAVELING_TO_GATE;
                profile.lastOutcome = "independent_traveling_to_gate";
                // Gives each member an anchor on a wide ring around the gate, stored in the
                // profile's presence fields.
                anchorApproach(overworld, gate, profile, groupId, i, team.size(), random, now);
            }
            targetedGates.add(gate.getUUID());
            activeGroups++;
            HunterSociety.LOGGER.info(
                    "Independent raid party formed: {} Hunters -> {}-Rank Gate {} | Power {}/{}",
                    team.size(), rankName(gateRank), gate.getUUID(), power, target);
            dirty = true;
        }
        return dirty;
    }

    /**
     * Treats each group id as one party. The first profile collected for a group is the leader,
     * and its state and gate id stand for the whole party. Each pass moves a party at most one
     * step through travel, prep, raid start and return.
     */
    private static boolean advanceGroups(MinecraftServer server, ServerLevel overworld, GuildSavedData slrData,
            HunterSocietySavedData societyData, long now, Random random) {
        Map<UUID, List<SocietyHunterProfile>> groups = groups(societyData);
        boolean dirty = false;
        for (Map.Entry<UUID, List<SocietyHunterProfile>> entry : groups.entrySet()) {
            List<SocietyHunterProfile> members = entry.getValue();
            if (members.isEmpty()) continue;
            SocietyHunterProfile leader = members.get(0);
            UUID gateId = leader.independentActivityGateId;
            if (gateId == null) continue;
            Entity gate = GuildGateHelper.findGate(overworld, gateId);
            HunterOperationalState state = leader.operationalState == null
                    ? HunterOperationalState.IDLE : leader.operationalState;

            // Both traveling states are handled alike.
            if (state == HunterOperationalState.TRAVELING_TO_GATE || state == HunterOperationalState.TRAVELING) {
                if (gate == null || gate.isRemoved()) {
                    // Keep the schedule and party intact while the gate cannot be found.
                    if (now - leader.independentActivityStartedTick >= LOST_GATE_TIMEOUT_TICKS) {
                        abortGroup(server, members, "independent_gate_unloaded_timeout");
                        dirty = true;
                    } else {
                        for (SocietyHunterProfile profile : members) {
                            profile.independentActivityDueTick = now + 400L;
                        }
                    }
                    continue;
                }
                navigatePhysicalMembers(overworld, gate, members);
                // The party moves to prep when the latest travel deadline passes or when enough
                // physical members stand within 14 blocks (see groupNearGate).
                if (now >= maxDue(members) || groupNearGate(overworld, gate, members, 14.0)) {
                    for (int i = 0; i < members.size(); i++) {
                        SocietyHunterProfile profile = members.get(i);
                        profile.operationalState = HunterOperationalState.RAID_PREP;
                        profile.independentActivityDueTick = now + PREP_TICKS;
                        profile.lastOutcome = "independent_waiting_at_gate";
                        anchorWaiting(overworld, gate, profile, entry.getKey(), i, members.size(), random, now);
                    }
                    dirty = true;
                }
            } else if (state == HunterOperationalState.RAID_PREP || state == HunterOperationalState.WAITING_FOR_RAID) {
                if (gate == null || gate.isRemoved()) {
                    if (now - leader.independentActivityStartedTick >= LOST_GATE_TIMEOUT_TICKS) {
                        abortGroup(server, members, "independent_gate_unloaded_timeout");
                        dirty = true;
                    } else {
                        for (SocietyHunterProfile profile : members) {
                            profile.independentActivityDueTick = now + 400L;
                        }
                    }
                    continue;
                }
                // The gate may have been claimed by someone else while the party waited; if so the
                // party is released.
                if (!canClaimForIndependentRaid(gate, slrData)) {
                    abortGroup(server, members, "independent_gate_became_unavailable");
                    dirty = true;
                    continue;
                }
                navigatePhysicalMembers(overworld, gate, members);
                // The raid starts only after every member's prep deadline has passed.
                if (now < maxDue(members)) continue;

                int gateRank = DungeonExpansionCompatibility.gateRank(gate);
                long target = HunterProgressionRules.gateTeamPower(gateRank);
                // Rank, size and power are checked again, since members' power or status may have
                // changed since the party formed.
                if (members.size() < minimumTeamSize(gateRank)
                        || teamPower(members) < Math.round(target * minimumPowerRatio(gateRank))) {
                    abortGroup(server, members, "independent_party_not_ready");
                    dirty = true;
                    continue;
                }

                // Occupancy is taken before the live-raid keys are written, and the observer set
                // is reset so observers from an earlier raid do not carry over.
                GateEntryManager.occupyForIndependentRaid(gate, members, now);
                CompoundTag gateData = gate.getPersistentData();
                gateData.putBoolean(LIVE_RAID, true);
                gateData.putUUID(LIVE_GROUP, entry.getKey());
                gateData.putInt(LIVE_RANK, gateRank);
                gateData.putLong(LIVE_DUE, now + raidDuration(gateRank, random));
                gateData.remove(LIVE_OBSERVERS);
                gateData.remove(LEGACY_LIVE_OBSERVED);
                for (SocietyHunterProfile profile : members) {
                    HunterPresenceManager.clearProfile(server, profile);
                    profile.operationalState = HunterOperationalState.RAIDING;
                    profile.independentActivityGateRank = gateRank;
                    // Example: a raid due at 10000 whose gate later goes missing is aborted once
                    // game time reaches 22000.
                    profile.independentActivityDueTick = gateData.getLong(LIVE_DUE);
                    // While raiding, the lost-gate timeout counts from the raid's scheduled end.
                    profile.independentActivityStartedTick = gateData.getLong(LIVE_DUE);
                    // A contract is counted when the raid starts; successes are counted separately
                    // in finishRaid.
                    profile.publicContracts += 1L;
                    profile.lastOutcome = "independent_gate_raiding";
                }
                HunterSociety.LOGGER.info("Independent raid entered Gate {} with {} Hunters ({}-Rank).",
                        gate.getUUID(), members.size(), rankName(gateRank));
                dirty = true;
            } else if (state == HunterOperationalState.RAIDING) {
                if (gate == null || gate.isRemoved()) {
                    if (now - leader.independentActivityStartedTick >= LOST_GATE_TIMEOUT_TICKS) {
                        abortGroup(server, members, "independent_raid_unloaded_timeout");
                        dirty = true;
                    } else {
                        for (SocietyHunterProfile profile : members) {
                            profile.independentActivityDueTick = now + 400L;
                        }
                    }
                    continue;
                }
                // A raid on a loaded gate is resolved by resolveLiveRaids.
            } else if (state == HunterOperationalState.RETURNING) {
                if (gate != null && !gate.isRemoved()) navigatePhysicalAwayFromGate(overworld, gate, members);
                if (now < maxDue(members)) continue;
                for (SocietyHunterProfile profile : members) {
                    HunterPresenceManager.clearProfile(server, profile);
                    profile.clearIndependentWorldActivity();
                    profile.releaseToIdleIfNotInjured();
                    // Profiles that are still injured get the recovering outcome;
                    // releaseToIdleIfNotInjured is called either way.
                    profile.lastOutcome = profile.injuryDaysRemaining > 0
                            ? "independent_recovering_after_raid" : "independent_returned_from_raid";
                }
                dirty = true;
            }
        }
        return dirty;
    }

    /**
     * Resolves every live independent raid on a loaded gate whose due tick has passed and that no
     * player is watching. The gate list is copied first because finishing a raid changes the
     * gates' data.
     */
    private static boolean resolveLiveRaids(ServerLevel overworld, HunterSocietySavedData societyData,
            long now, Random random) {
        boolean dirty = false;
        for (Entity gate : new ArrayList<>(loadedGates(overworld))) {
            if (!isLiveIndependentRaid(gate)) continue;
            CompoundTag data = gate.getPersistentData();
            // A watched raid never resolves on its own. Its end keeps moving 400 ticks ahead of
            // now until the observers leave or a completeObservedRaid method finishes it.
            if (hasActiveObservers(gate)) {
                data.putLong(LIVE_DUE, Math.max(data.getLong(LIVE_DUE), now + 400L));
                continue;
            }
            if (now < data.getLong(LIVE_DUE)) continue;
            List<UUID> memberIds = GateEntryManager.occupiedHunterIds(gate);
            int gateRank = clampRank(data.getInt(LIVE_RANK));
            List<SocietyHunterProfile> members = profiles(societyData, memberIds);
            // Without a stored group no member can match below, so the gate is simply released.
            UUID liveGroup = data.hasUUID(LIVE_GROUP) ? data.getUUID(LIVE_GROUP) : null;
            // A party that already left this raid releases the gate without resolving it again.
            if (members.stream().noneMatch(p -> p.operationalState == HunterOperationalState.RAIDING
                    && liveGroup != null && liveGroup.equals(p.independentActivityGroupId))) {
                clearGateRuntime(gate);
                GateEntryManager.clearRaidOccupancy(gate);
                continue;
            }
            long target = HunterProgressionRules.gateTeamPower(gateRank);
            // Example: team power equal to the target gives 0.18 + 0.58 = 0.76. A ratio of 1.5
            // gives 1.05, which is capped at 0.95, or 0.90 for rank 5 and up. A target of 0 or
            // less counts as a ratio of 1.
            double ratio = target <= 0L ? 1.0 : (double) teamPower(members) / (double) target;
            double successChance = clamp(0.18 + ratio * 0.58, 0.18, gateRank >= 5 ? 0.90 : 0.95);
            boolean success = random.nextDouble() < successChance;
            // The occupancy ids are passed on as they are, so ids without a profile still reach
            // the raid record.
            finishRaid(overworld, gate, gate.getUUID(), gateRank, memberIds, societyData, success, random);
            dirty = true;
        }
        return dirty;
    }

    /**
     * Records the raid result, releases the gate if it is given, and sends every living survivor
     * home as one RETURNING party. On success it also marks the gate cleared.
     */
    private static void finishRaid(ServerLevel overworld, Entity gate, UUID gateId, int gateRank,
            List<UUID> memberIds, HunterSocietySavedData societyData, boolean success, Random random) {
        // Copied so the record and the loop below work on a fixed list; null becomes an empty
        // list.
        List<UUID> safeIds = memberIds == null ? List.of() : new ArrayList<>(memberIds);
        // Runs before the loop below, so any status it records is the status the loop sees.
        HunterLifeSimulation.recordRaidProfiles(safeIds, societyData, gateRank, success, random, true);

        if (gate != null) {
            clearGateRuntime(gate);
            GateEntryManager.clearRaidOccupancy(gate);
            gate.getPersistentData().remove("slr_guild_gate_interacted");
        }

        List<SocietyHunterProfile> survivors = profiles(societyData, safeIds);
        // Keeps the party's existing group id when any survivor has one; otherwise a new id is
        // made so the survivors still return together.
        UUID groupId = survivors.stream().map(p -> p.independentActivityGroupId)
                .filter(id -> id != null).findFirst().orElse(UUID.randomUUID());
        long now = overworld.getGameTime();
        for (int i = 0; i < survivors.size(); i++) {
            SocietyHunterProfile profile = survivors.get(i);
            // Dead and retired members lose their activity and are not counted as successes.
            if (profile.status == HunterLifeStatus.DEAD || profile.status == HunterLifeStatus.RETIRED) {
                profile.clearIndependentWorldActivity();
                continue;
            }
            if (success) profile.publicContractSuccesses += 1L;
            profile.operationalState = HunterOperationalState.RETURNING;
            profile.independentActivityGroupId = groupId;
            profile.independentActivityGateId = gateId;
            profile.independentActivityGateRank = gateRank;
            profile.independentActivityDueTick = now + between(random, RETURN_MIN_TICKS, RETURN_MAX_TICKS);
            profile.lastOutcome = success ? "independent_contract_success_returning" : "independent_contract_failed_returning";
            // Without a gate entity no return anchor is set, and the presence fields keep their
            // earlier values.
            if (gate != null) anchorReturn(overworld, gate, profile, groupId, i, survivors.size(), random, now);
        }
        societyData.setDirty();
        HunterSociety.LOGGER.info("Independent raid resolved: Gate {} | {}-Rank | Hunters {} | outcome={}",
                gateId, rankName(gateRank), safeIds.size(), success ? "SUCCESS" : "FAILED");

        if (success) {
            // The gate is identified by its UUID string.
            if (gateId != null) GuildGateHelper.markGateCleared(overworld, gateId.toString());
        }
    }

    /**
     * Removes every live-raid key from the gate; occupancy is cleared separately through
     * GateEntryManager.
     */
    private static void clearGateRuntime(Entity gate) {
        if (gate == null) return;
        CompoundTag data = gate.getPersistentData();
        data.remove(LIVE_RAID);
        data.remove(LIVE_GROUP);
        data.remove(LIVE_DUE);
        data.remove(LIVE_RANK);
        data.remove(LIVE_OBSERVERS);
        data.remove(LEGACY_LIVE_OBSERVED);
    }

    // Drops observers that are no longer active raid observers of this gate and reports whether any remain.
    private static boolean hasActiveObservers(Entity gate) {
        if (!(gate != null && gate.level() instanceof ServerLevel level)) return false;
        CompoundTag data = gate.getPersistentData();
        data.remove(LEGACY_LIVE_OBSERVED);

        CompoundTag observers = data.getCompound(LIVE_OBSERVERS);
        // The keys are copied so entries can be removed during iteration. A key that does not
        // parse as a UUID is dropped.
        for (String rawId : new ArrayList<>(observers.getAllKeys())) {
            UUID playerId;
            try { playerId = UUID.fromString(rawId); }
            catch (IllegalArgumentException ignored) { observers.remove(rawId); continue; }
            if (!GateEntryManager.isActiveRaidObserver(level.getServer(), playerId, gate.getUUID(), true)) {
                observers.remove(rawId);
            }
        }
        // An empty set is removed rather than stored, matching setObservedByPlayer.
        if (observers.isEmpty()) {
            data.remove(LIVE_OBSERVERS);
            return false;
        }
        data.put(LIVE_OBSERVERS, observers);
        return true;
    }


    /**
     * Self-checks for activity shape validation, profile save/load, cleanup, the group budget and
     * the observer set. Uses disposable profiles only.
     */
    public static RuntimeDiagnostics runtimeDiagnostics() {
        UUID groupId = UUID.randomUUID();
        UUID gateId = UUID.randomUUID();
        SocietyHunterProfile profile = diagnosticProfile(groupId, gateId, HunterOperationalState.TRAVELING_TO_GATE);
        int passed = 0;
        int total = 0;

        // All four of these grouped states must pass the shape check while both group and gate ids
        // are set.
        for (HunterOperationalState state : List.of(HunterOperationalState.TRAVELING_TO_GATE,
                HunterOperationalState.RAID_PREP, HunterOperationalState.RAIDING,
                HunterOperationalState.RETURNING)) {
            total++;
            profile.operationalState = state;
            if (isValidActivityShape(profile)) passed++;
        }

        total++;
        // The loop ended on RETURNING, so the round trip through save and load must keep that
        // state along with both ids.
        SocietyHunterProfile restored = SocietyHunterProfile.load(profile.save());
        if (groupId.equals(restored.independentActivityGroupId)
                && gateId.equals(restored.independentActivityGateId)
                && restored.operationalState == HunterOperationalState.RETURNING) passed++;

        total++;
        restored.clearIndependentWorldActivity();
        restored.releaseToIdleIfNotInjured();
        if (!restored.hasIndependentWorldActivity() && restored.operationalState == HunterOperationalState.IDLE) {
            passed++;
        }

        total++;
        // RECOVERING is not a grouped state, so this profile must fail the shape check even though
        // it has both ids.
        SocietyHunterProfile ghost = diagnosticProfile(groupId, gateId, HunterOperationalState.RECOVERING);
        if (!isValidActivityShape(ghost)) passed++;

        total++;
        // Checks the cap boundary: 4 active groups leaves room, while 5 and 6 do not.
        if (hasGroupCapacity(MAX_ACTIVE_GROUPS - 1)
                && !hasGroupCapacity(MAX_ACTIVE_GROUPS) && !hasGroupCapacity(MAX_ACTIVE_GROUPS + 1)) {
            passed++;
        }

        total++;
        CompoundTag observers = new CompoundTag();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        updateObserverSet(observers, first, true);
        updateObserverSet(observers, second, true);
        // Removing the first observer must report that it had been present and must leave the
        // second in place.
        boolean removedFirst = updateObserverSet(observers, first, false);
        if (removedFirst && !observers.contains(first.toString()) && observers.contains(second.toString())) {
            passed++;
        }
        return new RuntimeDiagnostics(passed, total);
    }

    /**
     * Counts problems in saved independent activity without changing anything. A profile counts as
     * malformed when its shape is invalid, or when its group already points at a different gate.
     * Excess is how far the number of distinct groups exceeds the cap; for example 7 groups give
     * 2.
     */
    public static RuntimeAudit audit(HunterSocietySavedData data) {
        if (data == null) return new RuntimeAudit(0, 0, 0, 0);
        int malformed = 0;
        Map<UUID, UUID> gateByGroup = new HashMap<>();
        Set<UUID> duplicateTargetGroups = new HashSet<>();
        Map<UUID, UUID> groupByGate = new HashMap<>();
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || !profile.hasIndependentWorldActivity()) continue;
            if (!isValidActivityShape(profile)) malformed++;
            // Profiles missing either id are left out of the group and gate maps, so they are not
            // counted as active groups.
            if (profile.independentActivityGroupId == null || profile.independentActivityGateId == null) continue;
            UUID previousGate = gateByGroup.putIfAbsent(profile.independentActivityGroupId, profile.independentActivityGateId);
            if (previousGate != null && !previousGate.equals(profile.independentActivityGateId)) malformed++;
            UUID previousGroup = groupByGate.putIfAbsent(profile.independentActivityGateId, profile.independentActivityGroupId);
            if (previousGroup != null && !previousGroup.equals(profile.independentActivityGroupId)) {
                // Both groups are added to a set, so each group targeting a shared gate counts
                // once however many profiles repeat it.
                duplicateTargetGroups.add(previousGroup);
                duplicateTargetGroups.add(profile.independentActivityGroupId);
            }
        }
        int activeGroups = gateByGroup.size();
        return new RuntimeAudit(malformed, activeGroups, Math.max(0, activeGroups - MAX_ACTIVE_GROUPS), duplicateTargetGroups.size());
    }

    /**
     * Builds a disposable independent profile with fixed ticks and rank, used only by
     * runtimeDiagnostics.
     */
    private static SocietyHunterProfile diagnosticProfile(UUID groupId, UUID gateId,
            HunterOperationalState state) {
        SocietyHunterProfile profile = new SocietyHunterProfile(UUID.randomUUID(), null,
                "Self-Test Independent", "C", "Fighter");
        profile.markIndependent();
        profile.operationalState = state;
        profile.independentActivityGroupId = groupId;
        profile.independentActivityGateId = gateId;
        profile.independentActivityStartedTick = 100L;
        profile.independentActivityDueTick = 200L;
        profile.independentActivityGateRank = 3;
        return profile;
    }

    /**
     * A seeker must have no group or gate id. The six grouped states need both ids. Any other
     * state, or a profile without activity, is invalid.
     */
    private static boolean isValidActivityShape(SocietyHunterProfile profile) {
        if (profile == null || !profile.hasIndependentWorldActivity()) return false;
        HunterOperationalState state = profile.operationalState == null
                ? HunterOperationalState.IDLE : profile.operationalState;
        if (state == HunterOperationalState.SEEKING_CONTRACT) {
            return profile.independentActivityGroupId == null && profile.independentActivityGateId == null;
        }
        boolean grouped = state == HunterOperationalState.TRAVELING_TO_GATE
                || state == HunterOperationalState.TRAVELING
                || state == HunterOperationalState.RAID_PREP
                || state == HunterOperationalState.WAITING_FOR_RAID
                || state == HunterOperationalState.RAIDING
                || state == HunterOperationalState.RETURNING;
        return grouped && profile.independentActivityGroupId != null && profile.independentActivityGateId != null;
    }

    private static boolean hasGroupCapacity(int activeGroups) {
        return activeGroups < MAX_ACTIVE_GROUPS;
    }

    /**
     * Returns whether the player was present before the change. Keys are UUID strings and values
     * are a true flag, and a null set or player returns false.
     */
    private static boolean updateObserverSet(CompoundTag observers, UUID playerId, boolean observed) {
        if (observers == null || playerId == null) return false;
        String key = playerId.toString();
        boolean wasObserved = observers.contains(key);
        if (observed) observers.putBoolean(key, true);
        else observers.remove(key);
        return wasObserved;
    }

    public record RuntimeDiagnostics(int passed, int total) {
        public boolean allPassed() { return passed == total; }
    }

    /**
     * activeGroups is informational only and is not counted in violations.
     */
    public record RuntimeAudit(int malformedActivities, int activeGroups, int excessGroups,
            int duplicateTargetGroups) {
        public int violations() { return malformedActivities + excessGroups + duplicateTargetGroups; }
    }

    private static List<Entity> eligibleLoadedGates(ServerLevel overworld, GuildSavedData slrData) {
        List<Entity> result = new ArrayList<>();
        for (Entity gate : loadedGates(overworld)) {
            if (canClaimForIndependentRaid(gate, slrData)) result.add(gate);
        }
        return result;
    }

    /**
     * Looks only at entities currently loaded in the overworld, and keeps those GuildGateHelper
     * accepts as deployable gates.
     */
    private static List<Entity> loadedGates(ServerLevel overworld) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : overworld.getAllEntities()) {
            if (GuildGateHelper.isDeployableGate(entity)) result.add(entity);
        }
        return result;
    }

    /**
     * A gate is refused when it is removed, already a live independent raid, occupied, owned,
     * interacted with, reserved, or recorded as a guild raiding gate.
     */
    private static boolean canClaimForIndependentRaid(Entity gate, GuildSavedData slrData) {
        if (gate == null || gate.isRemoved()) return false;
        if (isLiveIndependentRaid(gate)) return false;
        if (GateEntryManager.isOccupied(gate)) return false;
        if (GateOperationsManager.isOwnedGate(gate)) return false;
        if (GuildGateHelper.isGateInteracted(gate) || GuildGateHelper.isGateReserved(gate)) return false;
        // With no guild data the guild-raid check is skipped.
        return slrData == null || GuildGateHelper.findGuildRaidingGate(slrData, gate.getUUID().toString()) == null;
    }

    /**
     * Keeps seekers not already used whose rank suits the gate. A shuffle followed by a stable
     * sort by power, strongest first, breaks ties at random. It then adds hunters until both the
     * minimum size and the power threshold are met, or the maximum size is reached. A short or
     * weak result is possible and is rejected by the caller.
     */
    private static List<SocietyHunterProfile> selectTeam(List<SocietyHunterProfile> seekers,
            Set<UUID> used, int gateRank, Random random) {
        List<SocietyHunterProfile> eligible = new ArrayList<>();
        for (SocietyHunterProfile profile : seekers) {
            if (profile == null || used.contains(profile.hunterId)) continue;
            int hunterRank = HunterProgressionRules.rankScore(profile.rank);
            if (!rankAppropriate(hunterRank, gateRank)) continue;
            eligible.add(profile);
        }
        if (eligible.isEmpty()) return List.of();
        Collections.shuffle(eligible, random);
        eligible.sort(Comparator.comparingLong((SocietyHunterProfile p) -> p.power).reversed());

        int max = maximumTeamSize(gateRank);
        List<SocietyHunterProfile> team = new ArrayList<>();
        long target = HunterProgressionRules.gateTeamPower(gateRank);
        for (SocietyHunterProfile profile : eligible) {
            if (team.size() >= max) break;
            team.add(profile);
            if (team.size() >= minimumTeamSize(gateRank)
                    && teamPower(team) >= Math.round(target * minimumPowerRatio(gateRank))) break;
        }
        return team;
    }

    /**
     * Examples by gate rank: rank 3 takes hunter ranks 2 to 5; rank 4 takes 3 to 5, because 6 and
     * up are barred at gate rank 4 or below; rank 5 takes 4 to 7; rank 6 and above take only 6 and
     * up, with no upper limit.
     */
    private static boolean rankAppropriate(int hunterRank, int gateRank) {
        if (gateRank >= 6) return hunterRank >= 6;
        if (hunterRank < gateRank - 1) return false;
        if (hunterRank >= 6 && gateRank <= 4) return false;
        return hunterRank <= gateRank + 2;
    }

    /**
     * Any clamped rank above 8 falls to the default, which has the largest team and the highest
     * power ratio.
     */
    private static int minimumTeamSize(int gateRank) {
        return switch (clampRank(gateRank)) { case 1,2 -> 2; case 3,4 -> 3; case 5 -> 4; case 6 -> 6; case 7 -> 7; case 8 -> 8; default -> 9; };
    }

    private static int maximumTeamSize(int gateRank) {
        return switch (clampRank(gateRank)) { case 1,2 -> 3; case 3,4 -> 4; case 5 -> 6; case 6 -> 8; case 7 -> 9; case 8 -> 10; default -> 12; };
    }

    private static double minimumPowerRatio(int gateRank) {
        return switch (clampRank(gateRank)) { case 1,2 -> 0.72; case 3,4 -> 0.80; case 5 -> 0.90; case 6 -> 1.05; case 7 -> 1.10; case 8 -> 1.16; default -> 1.24; };
    }

    /**
     * Scales the base by a factor from 0.82 up to but not including 1.18. Example for rank 3: 3600
     * becomes 2952 to about 4248 ticks.
     */
    private static long raidDuration(int gateRank, Random random) {
        long base = switch (clampRank(gateRank)) {
            case 1 -> 2400L; case 2 -> 3000L; case 3 -> 3600L; case 4 -> 4600L; case 5 -> 6000L;
            case 6 -> 8000L; case 7 -> 10800L; case 8 -> 13600L; default -> 17600L;
        };
        return Math.round(base * (0.82 + random.nextDouble() * 0.36));
    }

    /**
     * Backed by a HashMap, so parties are processed in no fixed order. Members keep the order of
     * allHunterProfiles, and that order decides the leader.
     */
    private static Map<UUID, List<SocietyHunterProfile>> groups(HunterSocietySavedData data) {
        Map<UUID, List<SocietyHunterProfile>> groups = new HashMap<>();
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || profile.independentActivityGroupId == null) continue;
            groups.computeIfAbsent(profile.independentActivityGroupId, ignored -> new ArrayList<>()).add(profile);
        }
        return groups;
    }

    private static int activeGroupCount(HunterSocietySavedData data) {
        return groups(data).size();
    }

    /**
     * Unknown and null ids are skipped, so the result can be shorter than the id list.
     */
    private static List<SocietyHunterProfile> profiles(HunterSocietySavedData data, List<UUID> ids) {
        List<SocietyHunterProfile> result = new ArrayList<>();
        if (ids == null) return result;
        for (UUID id : ids) {
            SocietyHunterProfile profile = id == null ? null : data.getHunterProfile(id);
            if (profile != null) result.add(profile);
        }
        return result;
    }

    /**
     * Dead and retired members add nothing, and every other member adds at least 1. Example:
     * powers 0 and 50 give 51.
     */
    private static long teamPower(List<SocietyHunterProfile> members) {
        long total = 0L;
        if (members == null) return total;
        for (SocietyHunterProfile profile : members) {
            if (profile != null && profile.status != HunterLifeStatus.DEAD && profile.status != HunterLifeStatus.RETIRED) {
                total += Math.max(1L, profile.power);
            }
        }
        return total;
    }

    /**
     * The latest due tick among members; an empty list gives 0.
     */
    private static long maxDue(List<SocietyHunterProfile> members) {
        long due = 0L;
        for (SocietyHunterProfile profile : members) due = Math.max(due, profile.independentActivityDueTick);
        return due;
    }

    /**
     * Only members with a loaded HunterEntity count, and at least half of them, rounded up, must
     * be within the radius. Example: 3 physical members need 2 nearby. With no physical members
     * the result is false, so only the timer can end travel.
     */
    private static boolean groupNearGate(ServerLevel level, Entity gate, List<SocietyHunterProfile> members, double radius) {
        double r2 = radius * radius;
        int physical = 0;
        int near = 0;
        for (SocietyHunterProfile profile : members) {
            Entity entity = profile.presenceEntityId == null ? null : level.getEntity(profile.presenceEntityId);
            if (!(entity instanceof HunterEntity)) continue;
            physical++;
            if (entity.distanceToSqr(gate) <= r2) near++;
        }
        return physical > 0 && near >= Math.max(1, (physical + 1) / 2);
    }

    /**
     * Members farther than 7 blocks (49 is 7 squared) walk to the gate at speed 1.05; closer ones
     * stop.
     */
    private static void navigatePhysicalMembers(ServerLevel level, Entity gate, List<SocietyHunterProfile> members) {
        for (SocietyHunterProfile profile : members) {
            Entity entity = profile.presenceEntityId == null ? null : level.getEntity(profile.presenceEntityId);
            if (!(entity instanceof HunterEntity hunter) || !hunter.isAlive()) continue;
            if (hunter.distanceToSqr(gate) > 49.0) hunter.getNavigation().moveTo(gate.getX(), gate.getY(), gate.getZ(), 1.05);
            else hunter.getNavigation().stop();
        }
    }

    /**
     * Each member walks to a point 28 blocks from the gate along the horizontal line from the gate
     * through the hunter, at ground height there. A hunter within 0.1 blocks of the gate is sent
     * along +X.
     */
    private static void navigatePhysicalAwayFromGate(ServerLevel level, Entity gate, List<SocietyHunterProfile> members) {
        for (SocietyHunterProfile profile : members) {
            Entity entity = profile.presenceEntityId == null ? null : level.getEntity(profile.presenceEntityId);
            if (!(entity instanceof HunterEntity hunter) || !hunter.isAlive()) continue;
            double dx = hunter.getX() - gate.getX();
            double dz = hunter.getZ() - gate.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 0.1) { dx = 1.0; dz = 0.0; len = 1.0; }
            double targetX = gate.getX() + dx / len * 28.0;
            double targetZ = gate.getZ() + dz / len * 28.0;
            int targetY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(targetX), (int) Math.floor(targetZ));
            hunter.getNavigation().moveTo(targetX, targetY, targetZ, 0.92);
        }
    }

    /**
     * The angle is a random full turn plus this member's share of a turn, and the radius is 34 to
     * 58 blocks.
     */
    private static void anchorApproach(ServerLevel level, Entity gate, SocietyHunterProfile profile, UUID groupId,
            int index, int count, Random random, long now) {
        double angle = random.nextDouble() * Math.PI * 2.0 + (Math.PI * 2.0 * index / Math.max(1, count));
        double radius = 34.0 + random.nextDouble() * 24.0;
        setAnchor(level, gate, profile, groupId, angle, radius, now);
    }

    /**
     * Members are spaced evenly around the gate with up to 0.25 radians of jitter, at 7 to 11
     * blocks.
     */
    private static void anchorWaiting(ServerLevel level, Entity gate, SocietyHunterProfile profile, UUID groupId,
            int index, int count, Random random, long now) {
        double angle = (Math.PI * 2.0 * index / Math.max(1, count)) + random.nextDouble() * 0.25;
        double radius = 7.0 + random.nextDouble() * 4.0;
        setAnchor(level, gate, profile, groupId, angle, radius, now);
    }

    /**
     * Members are spaced evenly with up to 0.35 radians of jitter, at 9 to 14 blocks.
     */
    private static void anchorReturn(ServerLevel level, Entity gate, SocietyHunterProfile profile, UUID groupId,
            int index, int count, Random random, long now) {
        double angle = (Math.PI * 2.0 * index / Math.max(1, count)) + random.nextDouble() * 0.35;
        double radius = 9.0 + random.nextDouble() * 5.0;
        setAnchor(level, gate, profile, groupId, angle, radius, now);
    }

    /**
     * Sets the anchor at the given angle and radius from the gate, with Y taken from the ground
     * heightmap. The yaw faces the gate: atan2 gives the heading in degrees and 90 is subtracted
     * to match Minecraft's yaw convention.
     */
    private static void setAnchor(ServerLevel level, Entity gate, SocietyHunterProfile profile, UUID groupId,
            double angle, double radius, long now) {
        double x = gate.getX() + Math.cos(angle) * radius;
        double z = gate.getZ() + Math.sin(angle) * radius;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
        profile.presenceX = x;
        profile.presenceY = y;
        profile.presenceZ = z;
        profile.presenceYaw = (float) Math.toDegrees(Math.atan2(gate.getZ() - z, gate.getX() - x)) - 90.0F;
        profile.presenceAnchored = true;
        profile.presenceAmbient = false;
        profile.presenceGroupId = groupId;
        profile.presenceExpiresTick = 0L;
        profile.presenceLastSeenTick = now;
    }

    /**
     * Releases every member and records the reason as its outcome. Gate data and occupancy are not
     * touched here.
     */
    private static void abortGroup(MinecraftServer server, List<SocietyHunterProfile> members, String reason) {
        for (SocietyHunterProfile profile : members) {
            HunterPresenceManager.clearProfile(server, profile);
            profile.clearIndependentWorldActivity();
            profile.releaseToIdleIfNotInjured();
            profile.lastOutcome = reason;
        }
    }

    /**
     * Both bounds are included; example: 200 and 900 give one of 701 values. An empty or inverted
     * range returns min.
     */
    private static long between(Random random, long min, long max) {
        if (max <= min) return min;
        return min + random.nextLong(max - min + 1L);
    }

    private static String rankName(int rank) { return DungeonExpansionCompatibility.rankLabel(rank); }
    private static int clampRank(int rank) { return DungeonExpansionCompatibility.clampGateRank(rank); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}

/*
 * Runs NPC guild raids on the overworld's loaded deployable gates as a throttled pass driven by
 * `tick`. Each pass clears stale guild-deployment occupancy and resolves live raids whose due tick
 * has passed, unless a player is still watching. It may then start at most one new raid within a
 * budget that scales with gate count and leaves gates free for players. Live raid state sits in
 * each gate's persistent NBT under the `LIVE_*` keys, while occupancy and reservations go through
 * `GateEntryManager`, `GuildGateHelper` and `DungeonExpansionCompatibility`. Outcomes update both
 * saved-data stores and mark them dirty, and observer methods let watching players hold a raid
 * open or finish it as a success.
 */
package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GuildActivityType;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.guild.GuildProgressionRules;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;
import com.welrebex.huntersociety.hunter.HunterLifeSimulation;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class GateWorldRuntime {
    /**
     * Persistent-data keys on the gate entity. `LIVE_RAID` is the flag every check reads; the rest
     * hold the schedule and a snapshot of rank, power and red-gate status taken at start.
     * `clearGateRuntime` removes all of them together.
     */
    private static final String LIVE_RAID = "hs_live_npc_raid";
    private static final String LIVE_DUE = "hs_live_npc_raid_due";
    private static final String LIVE_STARTED = "hs_live_npc_raid_started";
    private static final String LIVE_RANK = "hs_live_npc_raid_rank";
    private static final String LIVE_POWER = "hs_live_npc_raid_power";
    private static final String LIVE_RED_GATE = "hs_live_npc_raid_red_gate";
    private static final String LIVE_OBSERVERS = "hs_live_npc_raid_observers";
    /**
     * Older single observed flag; it is removed whenever observer data is read or written, and the
     * per-player `LIVE_OBSERVERS` compound is used instead.
     */
    private static final String LEGACY_LIVE_OBSERVED = "hs_live_npc_raid_observed";

    /**
     * Minimum game ticks between two runtime passes.
     */
    private static final long RUNTIME_INTERVAL = 400L;
    private static final int HARD_MAX_ACTIVE_LIVE_RAIDS = 3;
    private static final int MAX_NEW_RAIDS_PER_PASS = 1;
    /**
     * Budget is min(3, floor(gates * 0.20)), so fewer than 5 loaded gates allows no NPC raids; 12
     * gates gives floor(2.4) = 2.
     */
    private static final double MAX_NPC_GATE_SHARE = 0.20D;
    private static final double NPC_RAID_START_CHANCE = 0.15D;
    /**
     * Reserve of free gates kept for players is max(3, online + 1), capped at 8 and at the loaded
     * gate count.
     */
    private static final int BASE_PLAYER_GATE_RESERVE = 3;
    private static final int MAX_PLAYER_GATE_RESERVE = 8;
    private static final int PLAYER_PRIORITY_GATES_PER_PLAYER = 2;
    /**
     * Squared distance of 512 blocks, compared against `distanceToSqr` so no square root is
     * needed.
     */
    private static final double PLAYER_PRIORITY_RADIUS_SQR = 512.0D * 512.0D;

    /**
     * Static and shared by every call, not stored per world; `Long.MIN_VALUE` means no pass has
     * run yet, and `resetTransientState` restores it.
     */
    private static long lastRuntimeTick = Long.MIN_VALUE;

    private GateWorldRuntime() {
    }

    /**
     * Order matters: stale occupancy and due raids are settled first, so `active` reflects only
     * raids still running before any new one is considered.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return;

        long now = overworld.getGameTime();
        // Skips the pass while fewer than 400 ticks have elapsed; if game time is below the last
        // pass (time moved backwards), the pass runs at once instead of stalling.
        if (lastRuntimeTick != Long.MIN_VALUE && now >= lastRuntimeTick && now - lastRuntimeTick < RUNTIME_INTERVAL) {
            return;
        }
        lastRuntimeTick = now;

        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        List<Entity> gates = loadedGates(overworld);
        // With no loaded gates nothing runs, including resolution of raids already live.
        if (gates.isEmpty()) return;

        int active = 0;
        for (Entity gate : new ArrayList<>(gates)) {
            if (gate == null || gate.isRemoved()) continue;

            // A gate held for a guild deployment is freed when the owning guild is gone or no
            // longer lists a deployment with this gate's UUID.
            if ("GUILD_DEPLOYMENT".equalsIgnoreCase(GateEntryManager.occupiedPartyType(gate))) {
                UUID guildId = GateEntryManager.occupiedGuildId(gate);
                GuildData guild = guildId == null ? null : slrData.getGuild(guildId);
                boolean stillActive = guild != null && guild.deployments.stream()
                        .anyMatch(deployment -> deployment != null && gate.getUUID().toString().equals(deployment.gateEntityUUID));
                if (!stillActive) {
                    GateEntryManager.clearRaidOccupancy(gate);
                }
            }

            CompoundTag data = gate.getPersistentData();
            if (!data.getBoolean(LIVE_RAID)) continue;
            // Counts every live raid, including ones held open by observers, so watched raids
            // still use up budget.
            active++;

            if (hasActiveObservers(gate)) {
                // While watched, the due tick is kept at least 800 ticks ahead of now, so the raid
                // resolves only after observers have been gone for a while.
                data.putLong(LIVE_DUE, Math.max(data.getLong(LIVE_DUE), now + 800L));
                continue;
            }

            if (now >= data.getLong(LIVE_DUE)) {
                resolveNpcRaid(overworld, gate, slrData, societyData, now);
                // A resolved raid no longer occupies a budget slot for the start phase below.
                active--;
            }
        }

        int npcRaidBudget = npcRaidBudget(gates.size());
        if (npcRaidBudget <= 0 || active >= npcRaidBudget) return;

        List<Entity> available = new ArrayList<>();
        for (Entity gate : gates) {
            if (isAvailableForNpcRaid(gate, slrData)) available.add(gate);
        }
        if (available.isEmpty()) return;

        // Example: 2 players online gives a reserve of max(3, 3) = 3, so at least 4 available
        // gates are needed before any NPC start.
        int playerReserve = desiredPlayerGateReserve(overworld, gates.size());
        int freeBeforeNpcStart = available.size();
        // The reserve is measured against available gates before player-priority gates are
        // removed, and it stays fixed for the loop below.
        if (freeBeforeNpcStart <= playerReserve) return;

        // Keep the nearest candidate gates of each online player out of NPC live raids in this pass.
        protectPlayerPriorityGates(overworld, available);
        if (available.isEmpty()) return;

        // Seeded from world seed and game time, so the shuffle and start rolls repeat for the same
        // world and tick.
        Random random = new Random(overworld.getSeed() ^ Long.rotateLeft(now, 17));
        Collections.shuffle(available, random);
        int started = 0;

        for (Entity gate : available) {
            if (active >= npcRaidBudget || started >= MAX_NEW_RAIDS_PER_PASS) break;
            // Stops once starting another raid would leave no more than the reserve of free gates.
            if (freeBeforeNpcStart - started <= playerReserve) break;

            // Each remaining candidate gets an independent 15% roll; with one start per pass, the
            // first gate that passes and finds a willing guild ends the loop.
            if (random.nextDouble() > NPC_RAID_START_CHANCE) continue;

            if (tryStartNpcRaid(overworld, gate, slrData, societyData, now, random)) {
                active++;
                started++;
            }
        }
    }

    /**
     * Floors the 20% share, then caps it at the hard limit; for example, 30 gates gives min(3, 6)
     * = 3.
     */
    private static int npcRaidBudget(int loadedGateCount) {
        if (loadedGateCount <= 0) return 0;
        int proportional = (int) Math.floor(loadedGateCount * MAX_NPC_GATE_SHARE);
        return Math.max(0, Math.min(HARD_MAX_ACTIVE_LIVE_RAIDS, proportional));
    }

    /**
     * Example: 0 players gives 3, 10 players gives min(8, 11) = 8, and with only 2 loaded gates
     * the result is 2.
     */
    private static int desiredPlayerGateReserve(ServerLevel level, int loadedGateCount) {
        if (loadedGateCount <= 0) return 0;
        int onlinePlayers = level == null ? 0 : level.players().size();
        int desired = Math.max(BASE_PLAYER_GATE_RESERVE, onlinePlayers + 1);
        desired = Math.min(MAX_PLAYER_GATE_RESERVE, desired);
        return Math.min(loadedGateCount, desired);
    }

    /**
     * For each player, finds available gates within 512 blocks and protects the closest two. A
     * gate close to several players is protected once through the UUID set, and all protected
     * gates are removed from `available` in place.
     */
    private static void protectPlayerPriorityGates(ServerLevel level, List<Entity> available) {
        if (level == null || available == null || available.isEmpty() || level.players().isEmpty()) return;

        Set<UUID> protectedIds = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            List<Entity> nearby = new ArrayList<>();
            for (Entity gate : available) {
                if (gate == null || gate.isRemoved()) continue;
                if (gate.distanceToSqr(player) <= PLAYER_PRIORITY_RADIUS_SQR) nearby.add(gate);
            }
            nearby.sort(Comparator.comparingDouble(gate -> gate.distanceToSqr(player)));
            int protect = Math.min(PLAYER_PRIORITY_GATES_PER_PLAYER, nearby.size());
            for (int i = 0; i < protect; i++) protectedIds.add(nearby.get(i).getUUID());
        }

        if (!protectedIds.isEmpty()) {
            available.removeIf(gate -> gate != null && protectedIds.contains(gate.getUUID()));
        }
    }

    /**
     * Scans every entity in the level on each pass; only gates `GuildGateHelper` accepts as
     * deployable are kept.
     */
    private static List<Entity> loadedGates(ServerLevel level) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (GuildGateHelper.isDeployableGate(entity)) result.add(entity);
        }
        return result;
    }

    /**
     * A gate qualifies only when every check is clear: not player-protected, not already live, not
     * owned, not occupied, not interacted with or reserved, not held by the expansion mod, and not
     * the target of a guild raid.
     */
    private static boolean isAvailableForNpcRaid(Entity gate, GuildSavedData slrData) {
        if (gate == null || gate.isRemoved()) return false;
        if (PlayerCreatedGateProtection.isProtectedFromNpcRaid(gate)) return false;
        if (gate.getPersistentData().getBoolean(LIVE_RAID)) return false;
        if (GateOperationsManager.isOwnedGate(gate)) return false;
        if (GateEntryManager.isOccupied(gate)) return false;
        if (GuildGateHelper.isGateInteracted(gate)) return false;
        if (GuildGateHelper.isGateReserved(gate)) return false;
        if (DungeonExpansionCompatibility.reservationHolder(gate) != null) return false;
        return GuildGateHelper.findGuildRaidingGate(slrData, gate.getUUID().toString()) == null;
    }

    /**
     * Guild profiles are tried in shuffled order, and the first guild passing every check takes
     * the gate. Money is spent before any state is written, so a failed spend just moves on to the
     * next guild. Returns true only when a raid was actually started.
     */
    private static boolean tryStartNpcRaid(ServerLevel overworld, Entity gate, GuildSavedData slrData,
                                           HunterSocietySavedData societyData, long now, Random random) {
        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        List<SocietyGuildProfile> guildProfiles = new ArrayList<>(societyData.allProfiles());
        Collections.shuffle(guildProfiles, random);

        for (SocietyGuildProfile guildProfile : guildProfiles) {
            GuildData guild = slrData.getGuild(guildProfile.slrGuildId);
            // A guild needs at least 3 hunters and no active deployments, and
            // `hasLiveRaidForGuild` limits each guild to one live NPC raid at a time.
            if (guild == null || guild.hunters.size() < 3 || !guild.deployments.isEmpty()) continue;
            if (hasLiveRaidForGuild(overworld, guild.id)) continue;

            // Gates of rank 6 and above use the high-rank team selection; lower ranks use the
            // normal selection.
            HunterLifeSimulation.RaidTeam team = gateRank >= 6
                    ? HunterLifeSimulation.selectHighRankRaidTeam(guild, societyData, gateRank, random)
                    : HunterLifeSimulation.selectRaidTeam(guild, societyData, gateRank, random);
            if (team == null || team.members.size() < minimumTeamSize(gateRank)) continue;
            if (!rankAppropriate(team.members, gateRank, random)) continue;

            long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
            // Example: at rank 5, team power must reach round(target * 0.86); at rank 6 and up the
            // team must exceed the target itself.
            if (team.power < Math.round(targetPower * minimumPowerRatio(gateRank))) continue;

            // Financial health is refreshed first so the cost and affordability checks that follow
            // see current figures.
            GuildEconomyRules.updateFinancialHealth(guild, guildProfile, societyData);
            long raidCost = GuildEconomyRules.raidOperatingCost(gateRank, team.members.size(), guild);
            if (!GuildEconomyRules.canAffordRaid(guild, guildProfile, societyData, raidCost)) continue;
            if (!GuildEconomyRules.spend(guildProfile, raidCost, GuildEconomyRules.ExpenseKind.RAID)) continue;

            // Marks every member as in a gate raid; `resolveNpcRaid` and `releaseRaidState` look
            // for this exact status string to return hunters to idle.
            for (GuildHunter hunter : team.members) {
                hunter.status = "hs_gate_raid";
                SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
                if (profile != null) profile.operationalState = HunterOperationalState.RAIDING;
            }

            // Due tick is start plus a randomized duration; rank, power and red-gate status are
            // snapshotted so resolution does not depend on later gate changes.
            long duration = liveRaidDuration(gateRank, random);
            CompoundTag data = gate.getPersistentData();
            data.putBoolean(LIVE_RAID, true);
            data.putLong(LIVE_STARTED, now);
            data.putLong(LIVE_DUE, now + duration);
            data.putInt(LIVE_RANK, gateRank);
            data.putLong(LIVE_POWER, team.power);
            data.putBoolean(LIVE_RED_GATE, DungeonExpansionCompatibility.gateInfo(gate).redGate());
            // Drops observer data left from any earlier raid on this gate.
            data.remove(LIVE_OBSERVERS);
            data.remove(LEGACY_LIVE_OBSERVED);

            // Occupancy records the guild and member IDs that `resolveNpcRaid` reads back when the
            // raid is due.
            GateEntryManager.occupyForNpcGuild(gate, guild, team.members, now);
            GuildGateHelper.reserveGate(gate, guild);

            guildProfile.currentActivity = GuildActivityType.RAID;
            guildProfile.lastActivityTick = now;
            guildProfile.lastGateRank = gateRank;
            guildProfile.lastOutcome = "live_gate_raiding";
            guildProfile.simulatedRaids++;
            guildProfile.daysSinceLastRaid = 0;
            slrData.markDirty();
            societyData.setDirty();
            return true;
        }

        return false;
    }

    /**
     * Rolls the outcome of a due raid using the occupancy recorded at start. On success the gate
     * is marked cleared; on failure the gate is released for re-entry and the guild takes
     * reputation and recovery penalties.
     */
    private static void resolveNpcRaid(ServerLevel overworld, Entity gate, GuildSavedData slrData,
                                       HunterSocietySavedData societyData, long now) {
        CompoundTag data = gate.getPersistentData();
        UUID guildId = GateEntryManager.occupiedGuildId(gate);
        GuildData guild = guildId == null ? null : slrData.getGuild(guildId);
        SocietyGuildProfile guildProfile = guildId == null ? null : societyData.getProfile(guildId);
        List<UUID> memberIds = GateEntryManager.occupiedHunterIds(gate);
        int gateRank = clampRank(data.getInt(LIVE_RANK));
        boolean redGate = data.getBoolean(LIVE_RED_GATE);

        // If the guild, its profile or the member list is gone, members are released and the gate
        // is freed without any outcome or bookkeeping.
        if (guild == null || guildProfile == null || memberIds.isEmpty()) {
            releaseRaidState(gate, guild, societyData, memberIds);
            GuildGateHelper.clearReservation(gate);
            DungeonExpansionCompatibility.releaseReservation(gate);
            clearGateRuntime(gate);
            GateEntryManager.releaseGateForReentry(gate);
            slrData.markDirty();
            societyData.setDirty();
            return;
        }

        List<GuildHunter> members = new ArrayList<>();
        long teamPower = 0L;
        double compositionBonus = 0.0D;
        boolean tanker = false;
        boolean healer = false;
        boolean damage = false;
        // Only members still present and not dead count toward power and roles; each contributes
        // at least 1 power, and role names are matched ignoring case.
        for (UUID id : memberIds) {
            GuildHunter hunter = guild.getHunter(id);
            SocietyHunterProfile profile = societyData.getHunterProfile(id);
            if (hunter == null || profile == null || profile.status == HunterLifeStatus.DEAD) continue;
            members.add(hunter);
            teamPower += Math.max(1L, profile.power);
            String role = hunter.hunterClass == null ? "" : hunter.hunterClass;
            tanker |= "Tanker".equalsIgnoreCase(role);
            healer |= "Healer".equalsIgnoreCase(role);
            damage |= "Fighter".equalsIgnoreCase(role) || "Assassin".equalsIgnoreCase(role) || "Mage".equalsIgnoreCase(role) || "Ranger".equalsIgnoreCase(role);
        }
        // Composition bonus reaches at most 0.080: tank 0.020, healer 0.035, damage 0.015, and
        // 0.010 for five or more members.
        if (tanker) compositionBonus += 0.020D;
        if (healer) compositionBonus += 0.035D;
        if (damage) compositionBonus += 0.015D;
        if (members.size() >= 5) compositionBonus += 0.010D;

        // Seed mixes gate UUID, guild ID and tick, so the same raid resolved at the same tick
        // rolls the same way.
        long seed = gate.getUUID().getMostSignificantBits() ^ Long.rotateLeft(guild.id.getLeastSignificantBits(), 11) ^ now;
        Random random = new Random(seed);
        double targetPower = HunterProgressionRules.gateTeamPower(gateRank);
        double powerRatio = teamPower / Math.max(1.0D, targetPower);
        // Example: a power ratio of 1.5 gives +0.09, and a ratio of 0.5 gives -0.09; the result is
        // held within -0.22 to +0.17.
        double powerBonus = clamp((powerRatio - 1.0D) * 0.18D, -0.22D, 0.17D);
        // Reputation 50 is neutral; 100 gives +0.04 and 0 gives -0.04.
        double reputationBonus = clamp((guildProfile.reputation - 50) * 0.0008D, -0.040D, 0.040D);
        // Example: guild level 3, rank 4 gate, tank, healer and damage present, reputation 50,
        // power ratio 1, not red, taking strategy and HQ bonuses as zero: 0.68 + 0.036 + 0.07 -
        // 0.172 = 0.614.
        double successChance = 0.68D
                + guild.level * 0.012D
                + guildProfile.strategy.successBonus()
                + compositionBonus
                + HeadquartersPlannerManager.operationsRaidBonus(guild.id, societyData)
                + reputationBonus
                + powerBonus
                - gateRank * 0.043D
                - (redGate ? 0.060D : 0.0D);
        successChance = clamp(successChance, 0.24D, 0.96D);

        // If deaths or removals shrink the surviving team below the rank's minimum size, the raid
        // fails whatever the roll.
        boolean success = members.size() >= minimumTeamSize(gateRank) && random.nextDouble() <= successChance;
        // Profiles are recorded for every original member ID, including ones filtered out above.
        HunterLifeSimulation.recordRaidProfiles(memberIds, societyData, gateRank, success, random, true);
        HunterLifeSimulation.pruneDeadRoster(guild, societyData);
        // Medical cost is computed on surviving members and paid as a mandatory expense, so it
        // does not depend on affordability.
        long medical = GuildEconomyRules.medicalCost(societyData, members);
        if (medical > 0L) GuildEconomyRules.spendMandatory(guildProfile, medical, GuildEconomyRules.ExpenseKind.MEDICAL);
        // Runs after `recordRaidProfiles` and roster pruning, so only members still in the raid
        // status are returned to idle.
        for (GuildHunter hunter : members) {
            if ("hs_gate_raid".equalsIgnoreCase(hunter.status)) hunter.status = "idle";
        }

        // On success the gate's occupancy and reservations are cleared and the gate is marked
        // cleared, instead of being released for re-entry as on failure.
        if (success) {
            guild.totalClears++;
            guildProfile.successfulRaids++;
            if (gateRank >= 5) guildProfile.eliteRaidSuccesses++;
            guildProfile.reputation = Math.min(100, guildProfile.reputation + (gateRank >= 5 ? 2 : 1));
            guildProfile.raidFailureStreak = 0;
            guildProfile.lastOutcome = "live_gate_success";
            // Rank 5+ clears have a 30% chance of one recovery day; lower ranks need none.
            guildProfile.recoveryDaysRemaining = gateRank >= 5 && random.nextDouble() < 0.30D ? 1 : 0;
            // XP is never below 50, although every entry in the reward table is higher.
            GuildProgressionRules.awardRaidXp(guild, guildProfile, Math.max(50L, raidXpReward(gateRank)), gateRank);
            GuildEconomyRules.addIncome(guildProfile, GuildEconomyRules.raidGrossIncome(gateRank, guildProfile.strategy, random), GuildEconomyRules.IncomeKind.RAID);

            clearGateRuntime(gate);
            GateEntryManager.clearRaidOccupancy(gate);
            GuildGateHelper.clearReservation(gate);
            DungeonExpansionCompatibility.releaseReservation(gate);
            slrData.markDirty();
            societyData.setDirty();
            GuildGateHelper.markGateCleared(overworld, gate.getUUID().toString());
            return;
        }

        // Failure costs 1 reputation (2 at rank 5+) with a floor of 0, and the failure streak is
        // capped at 99.
        guildProfile.reputation = Math.max(0, guildProfile.reputation - (gateRank >= 5 ? 2 : 1));
        guildProfile.raidFailureStreak = Math.min(99, guildProfile.raidFailureStreak + 1);
        guildProfile.lastOutcome = "live_gate_failed";
        // Recovery is 1 day, or 1–2 days at rank 5+ via `nextInt(2)`.
        guildProfile.recoveryDaysRemaining = 1 + (gateRank >= 5 ? random.nextInt(2) : 0);
        releaseRaidState(gate, guild, societyData, memberIds);
        GuildGateHelper.clearReservation(gate);
        DungeonExpansionCompatibility.releaseReservation(gate);
        clearGateRuntime(gate);
        GateEntryManager.releaseGateForReentry(gate);
        slrData.markDirty();
        societyData.setDirty();
    }

    /**
     * Returns listed hunters still in raid status to idle and asks each society profile to go idle
     * unless injured. Guild may be null, in which case only the profiles are touched.
     */
    private static void releaseRaidState(Entity gate, GuildData guild, HunterSocietySavedData societyData, List<UUID> memberIds) {
        for (UUID id : memberIds) {
            if (guild != null) {
                GuildHunter hunter = guild.getHunter(id);
                if (hunter != null && "hs_gate_raid".equalsIgnoreCase(hunter.status)) hunter.status = "idle";
            }
            SocietyHunterProfile profile = societyData.getHunterProfile(id);
            if (profile != null) profile.releaseToIdleIfNotInjured();
        }
    }

    /**
     * Scans every entity for a live raid gate occupied by this guild; this is what limits a guild
     * to one live NPC raid.
     */
    private static boolean hasLiveRaidForGuild(ServerLevel level, UUID guildId) {
        if (guildId == null) return false;
        for (Entity entity : level.getAllEntities()) {
            if (!GuildGateHelper.isDeployableGate(entity) || !entity.getPersistentData().getBoolean(LIVE_RAID)) continue;
            UUID occupied = GateEntryManager.occupiedGuildId(entity);
            if (guildId.equals(occupied)) return true;
        }
        return false;
    }

    /**
     * Hunter rank is clamped to 1–6, and a null hunter counts as rank 1. Rank 6+ gates need every
     * member at rank 6; otherwise no member may be more than one rank below the gate. Rank-6
     * hunters are kept off gates of rank 3 or below and are rejected 68% of the time at rank 4.
     * Example: a rank 3 hunter at a rank 5 gate fails (3 < 4). One random draw is consumed per
     * rank-6 member at a rank 4 gate.
     */
    private static boolean rankAppropriate(List<GuildHunter> hunters, int gateRank, Random random) {
        for (GuildHunter hunter : hunters) {
            int rank = hunter == null ? 1 : Math.max(1, Math.min(6, hunter.rankScore()));
            if (gateRank >= 6 && rank < 6) return false;
            if (gateRank <= 6 && rank < gateRank - 1) return false;
            if (rank == 6 && gateRank <= 3) return false;
            if (rank == 6 && gateRank == 4 && random.nextDouble() < 0.68D) return false;
        }
        return true;
    }

    /**
     * Minimum team size by clamped rank; anything that clamps above 8 needs 9 members.
     */
    private static int minimumTeamSize(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1, 2 -> 3;
            case 3, 4 -> 4;
            case 5 -> 5;
            case 6 -> 6;
            case 7 -> 7;
            case 8 -> 8;
            default -> 9;
        };
    }

    /**
     * Fraction of the target gate team power required to start; it rises above 1.0 from rank 6.
     */
    private static double minimumPowerRatio(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1, 2 -> 0.72D;
            case 3, 4 -> 0.78D;
            case 5 -> 0.86D;
            case 6 -> 1.08D;
            case 7 -> 1.12D;
            case 8 -> 1.18D;
            default -> 1.25D;
        };
    }

    /**
     * Base duration comes from the deployment table capped at rank 6, scaled by 1.35, 1.70 or 2.20
     * for ranks 7, 8 and 9+, then varied by 0.82–1.18 with a floor of 2400 ticks. Example: a base
     * of 6000 gives 4920–7080.
     */
    private static long liveRaidDuration(int gateRank, Random random) {
        int safeRank = clampRank(gateRank);
        long base = GuildDeployment.durationTicks(Math.min(6, safeRank));
        if (safeRank == 7) base = Math.round(base * 1.35D);
        else if (safeRank == 8) base = Math.round(base * 1.70D);
        else if (safeRank >= 9) base = Math.round(base * 2.20D);
        double variation = 0.82D + random.nextDouble() * 0.36D;
        return Math.max(2400L, Math.round(base * variation));
    }

    /**
     * True only for a gate that still exists and carries the live flag.
     */
    public static boolean isLiveNpcRaid(Entity gate) {
        return gate != null && !gate.isRemoved() && gate.getPersistentData().getBoolean(LIVE_RAID);
    }

    /**
     * Adds or removes one player's UUID key in the observer compound. An empty compound is removed
     * so the gate carries no leftover tag; calls on a gate that is not live are ignored.
     */
    public static void setObservedByPlayer(Entity gate, UUID playerId, boolean observed) {
        if (!isLiveNpcRaid(gate) || playerId == null) return;
        CompoundTag data = gate.getPersistentData();
        data.remove(LEGACY_LIVE_OBSERVED);
        CompoundTag observers = data.getCompound(LIVE_OBSERVERS);
        boolean wasObserved = updateObserverSet(observers, playerId, observed);
        if (observers.isEmpty()) {
            data.remove(LIVE_OBSERVERS);
        } else {
            data.put(LIVE_OBSERVERS, observers);
        }

        // If an observer leaves mid-raid, ensure the native outcome still has a future tick.
        if (!observed && wasObserved && gate.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            data.putLong(LIVE_DUE, Math.max(data.getLong(LIVE_DUE), now + 400L));
        }
    }

    /**
     * Finishes a watched live raid as a success using the gate's recorded occupancy and rank, then
     * clears the runtime keys, occupancy and guild reservation.
     */
    public static void completeObservedRaid(ServerLevel overworld, Entity gate, GuildSavedData slrData,
                                            HunterSocietySavedData societyData) {
        if (overworld == null || gate == null || slrData == null || societyData == null || !isLiveNpcRaid(gate)) return;
        UUID guildId = GateEntryManager.occupiedGuildId(gate);
        List<UUID> memberIds = GateEntryManager.occupiedHunterIds(gate);
        int gateRank = clampRank(gate.getPersistentData().getInt(LIVE_RANK));
        applyObservedRaidSuccess(overworld, gate.getUUID(), gateRank, guildId, memberIds, slrData, societyData);
        clearGateRuntime(gate);
        GateEntryManager.clearRaidOccupancy(gate);
        GuildGateHelper.clearReservation(gate);
        slrData.markDirty();
        societyData.setDirty();
    }

    /**
     * Applies the same success bookkeeping when the caller already has the gate ID, rank, guild
     * and members; it leaves all gate NBT and occupancy untouched.
     */
    public static void completeObservedRaidFallback(ServerLevel overworld, UUID gateId, int gateRank, UUID guildId,
                                                    List<UUID> memberIds, GuildSavedData slrData,
                                                    HunterSocietySavedData societyData) {
        if (overworld == null || gateId == null || slrData == null || societyData == null) return;
        applyObservedRaidSuccess(overworld, gateId, clampRank(gateRank), guildId, memberIds, slrData, societyData);
    }

    /**
     * Shared success path for watched raids: no success roll is made, and every original member ID
     * is recorded as a success. The outcome label marks the clear as player-assisted.
     */
    private static void applyObservedRaidSuccess(ServerLevel overworld, UUID gateId, int gateRank, UUID guildId,
                                                 List<UUID> memberIds, GuildSavedData slrData,
                                                 HunterSocietySavedData societyData) {
        GuildData guild = guildId == null ? null : slrData.getGuild(guildId);
        SocietyGuildProfile guildProfile = guildId == null ? null : societyData.getProfile(guildId);
        List<UUID> safeMemberIds = memberIds == null ? List.of() : memberIds;
        long now = overworld.getGameTime();

        // Without guild, profile or members, only hunter state is released and nothing is awarded.
        if (guild == null || guildProfile == null || safeMemberIds.isEmpty()) {
            releaseRaidState(null, guild, societyData, safeMemberIds);
            slrData.markDirty();
            societyData.setDirty();
            return;
        }

        List<GuildHunter> members = new ArrayList<>();
        for (UUID id : safeMemberIds) {
            GuildHunter hunter = guild.getHunter(id);
            SocietyHunterProfile profile = societyData.getHunterProfile(id);
            if (hunter == null || profile == null || profile.status == HunterLifeStatus.DEAD) continue;
            members.add(hunter);
        }
        // Same seed formula as `resolveNpcRaid`, so the recovery roll and income are reproducible
        // for a given gate, guild and tick.
        Random random = new Random(gateId.getMostSignificantBits() ^ Long.rotateLeft(guild.id.getLeastSignificantBits(), 11) ^ now);
        HunterLifeSimulation.recordRaidProfiles(safeMemberIds, societyData, gateRank, true, random, true);
        HunterLifeSimulation.pruneDeadRoster(guild, societyData);
        long medical = GuildEconomyRules.medicalCost(societyData, members);
        if (medical > 0L) GuildEconomyRules.spendMandatory(guildProfile, medical, GuildEconomyRules.ExpenseKind.MEDICAL);
        for (GuildHunter hunter : members) {
            if ("hs_gate_raid".equalsIgnoreCase(hunter.status)) hunter.status = "idle";
        }

        guild.totalClears++;
        guildProfile.successfulRaids++;
        if (gateRank >= 5) guildProfile.eliteRaidSuccesses++;
        guildProfile.reputation = Math.min(100, guildProfile.reputation + (gateRank >= 5 ? 2 : 1));
        guildProfile.raidFailureStreak = 0;
        guildProfile.lastOutcome = "player_assisted_live_gate_success";
        guildProfile.recoveryDaysRemaining = gateRank >= 5 && random.nextDouble() < 0.30D ? 1 : 0;
        GuildProgressionRules.awardRaidXp(guild, guildProfile, Math.max(50L, raidXpReward(gateRank)), gateRank);
        GuildEconomyRules.addIncome(guildProfile, GuildEconomyRules.raidGrossIncome(gateRank, guildProfile.strategy, random), GuildEconomyRules.IncomeKind.RAID);
        slrData.markDirty();
        societyData.setDirty();
    }

    /**
     * Removes every live-raid key from the gate; occupancy and reservations are left to their own
     * managers.
     */
    public static void clearGateRuntime(Entity gate) {
        if (gate == null) return;
        CompoundTag data = gate.getPersistentData();
        data.remove(LIVE_RAID);
        data.remove(LIVE_DUE);
        data.remove(LIVE_STARTED);
        data.remove(LIVE_RANK);
        data.remove(LIVE_POWER);
        data.remove(LIVE_RED_GATE);
        data.remove(LIVE_OBSERVERS);
        data.remove(LEGACY_LIVE_OBSERVED);
    }

    /**
     * Prunes the observer compound in place, dropping keys that do not parse as UUIDs and players
     * `GateEntryManager` no longer reports as active observers of this gate. Returns true only if
     * at least one observer remains.
     */
    private static boolean hasActiveObservers(Entity gate) {
        if (gate == null || !(gate.level() instanceof ServerLevel level)) return false;

        CompoundTag data = gate.getPersistentData();
        data.remove(LEGACY_LIVE_OBSERVED);
        CompoundTag observers = data.getCompound(LIVE_OBSERVERS);
        // Iterates over a copy because keys are removed from the compound during the loop.
        for (String rawId : new ArrayList<>(observers.getAllKeys())) {
            UUID playerId;
            try {
                playerId = UUID.fromString(rawId);
            } catch (IllegalArgumentException ignored) {
                observers.remove(rawId);
                continue;
            }
            if (!GateEntryManager.isActiveRaidObserver(level.getServer(), playerId, gate.getUUID(), false)) {
                observers.remove(rawId);
            }
        }
        if (observers.isEmpty()) {
            data.remove(LIVE_OBSERVERS);
            return false;
        }
        data.put(LIVE_OBSERVERS, observers);
        return true;
    }

    /**
     * Self-check of the add/remove logic on a scratch compound with two random UUIDs: both added,
     * first removed, then second removed. Each step counts as passed only if the return value and
     * contents match; three steps in total.
     */
    public static ObserverDiagnostics observerDiagnostics() {
        CompoundTag observers = new CompoundTag();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        int passed = 0;
        updateObserverSet(observers, first, true);
        updateObserverSet(observers, second, true);
        if (observers.contains(first.toString()) && observers.contains(second.toString())) passed++;
        boolean removedFirst = updateObserverSet(observers, first, false);
        if (removedFirst && !observers.contains(first.toString()) && observers.contains(second.toString())) passed++;
        boolean removedSecond = updateObserverSet(observers, second, false);
        if (removedSecond && observers.isEmpty()) passed++;
        return new ObserverDiagnostics(passed, 3);
    }

    /**
     * Returns whether the player was present before the change; the stored value is just `true`,
     * and only the key matters.
     */
    private static boolean updateObserverSet(CompoundTag observers, UUID playerId, boolean observed) {
        if (observers == null || playerId == null) return false;
        String key = playerId.toString();
        boolean wasObserved = observers.contains(key);
        if (observed) observers.putBoolean(key, true);
        else observers.remove(key);
        return wasObserved;
    }

    public record ObserverDiagnostics(int passed, int total) {
        /**
         * True when every check in the diagnostic passed.
         */
        public boolean allPassed() { return passed == total; }
    }

    /**
     * Makes the next `tick` run a pass immediately, whatever the game time.
     */
    public static void resetTransientState() {
        lastRuntimeTick = Long.MIN_VALUE;
    }

    /**
     * Guild XP per cleared raid by clamped rank; 9+ shares the top value.
     */
    private static long raidXpReward(int rank) {
        return switch (clampRank(rank)) {
            case 1 -> 200;
            case 2 -> 500;
            case 3 -> 1_200;
            case 4 -> 3_000;
            case 5 -> 8_000;
            case 6 -> 20_000;
            case 7 -> 35_000;
            case 8 -> 55_000;
            default -> 90_000;
        };
    }

    /**
     * Rank clamping is delegated so gate ranks here match the expansion compatibility's range.
     */
    private static int clampRank(int rank) {
        return DungeonExpansionCompatibility.clampGateRank(rank);
    }

    /**
     * If `min` exceeds `max`, `min` wins.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

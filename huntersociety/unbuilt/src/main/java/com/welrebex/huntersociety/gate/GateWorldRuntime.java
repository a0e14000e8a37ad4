/*
 * Runs a periodic server-side simulation in which NPC guilds raid loaded gate entities on their
 * own, then resolves each raid as a success or a failure. tick runs at most once per
 * RUNTIME_INTERVAL game ticks in the overworld. Each pass reconciles gate occupancy, resolves
 * raids whose due time has passed and may then start new raids on free gates. Per-raid state lives
 * in each gate's persistent NBT under the hs_live_npc_raid keys, and clearGateRuntime removes all
 * of it together. Players watching a raid keep pushing back its due time, and completeObservedRaid
 * or its fallback finish a player-assisted raid as a success. The one mutable static field,
 * lastRuntimeTick, is reset by resetTransientState.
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
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class GateWorldRuntime {

    /**
     * Keys in the gate's persistent data; LIVE_RAID being true is what marks a gate as hosting a
     * live NPC raid, and all eight keys are removed together by clearGateRuntime.
     */
    private static final String LIVE_RAID = "hs_live_npc_raid";
    private static final String LIVE_DUE = "hs_live_npc_raid_due";
    private static final String LIVE_STARTED = "hs_live_npc_raid_started";
    private static final String LIVE_RANK = "hs_live_npc_raid_rank";
    private static final String LIVE_POWER = "hs_live_npc_raid_power";
    private static final String LIVE_RED_GATE = "hs_live_npc_raid_red_gate";
    private static final String LIVE_OBSERVERS = "hs_live_npc_raid_observers";
    /**
     * Older observer flag; it is removed whenever the observer set is read or written and is not
     * otherwise read.
     */
    private static final String LEGACY_LIVE_OBSERVED = "hs_live_npc_raid_observed";

    /**
     * Minimum game ticks between passes, also used as the grace period added to the due time when
     * an observer stops watching; 400 ticks is 20 seconds at the standard 20 ticks per second.
     */
    private static final long RUNTIME_INTERVAL = 400L;
    private static final int MAX_ACTIVE_LIVE_RAIDS = 6;
    private static final int MAX_NEW_RAIDS_PER_PASS = 2;

    /**
     * Long.MIN_VALUE means no pass has run yet, so the first call always proceeds.
     */
    private static long lastRuntimeTick = Long.MIN_VALUE;

    private GateWorldRuntime() {
    }

    /**
     * Entry point, expected to be called repeatedly; a null server or a missing overworld makes it
     * a no-op without touching the throttle.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        ServerLevel level = server.getLevel(Level.OVERWORLD);
        if (level == null) {
            return;
        }

        long now = level.getGameTime();
        // Skips only when time has moved forward by less than the interval; with last=1000,
        // now=1300 skips and now=1400 runs, while a backwards jump such as now=500 runs
        // immediately instead of stalling until time catches up.
        if (lastRuntimeTick != Long.MIN_VALUE
                && now >= lastRuntimeTick
                && now - lastRuntimeTick < RUNTIME_INTERVAL) {
            return;
        }
        lastRuntimeTick = now;

        GuildSavedData slr = GuildSavedData.get(level);
        HunterSocietySavedData society = HunterSocietySavedData.get(level);
        // With no loaded gates the pass ends after the throttle has already been updated, so
        // nothing is resolved or started until the next interval.
        List<Entity> gates = loadedGates(level);
        if (gates.isEmpty()) {
            return;
        }

        int active = 0;
        for (Entity gate : new ArrayList<>(gates)) {
            if (gate == null || gate.isRemoved()) {
                continue;
            }

            // This reconciliation runs for every gate, not just live NPC raids: a deployment
            // occupancy is cleared when the guild is gone or none of its deployments names this
            // gate's UUID.
            if ("GUILD_DEPLOYMENT".equalsIgnoreCase(GateEntryManager.occupiedPartyType(gate))) {
                UUID guildId = GateEntryManager.occupiedGuildId(gate);
                GuildData guild = guildId == null ? null : slr.getGuild(guildId);
                boolean stillActive = guild != null
                        && guild.deployments.stream().anyMatch(deployment -> deployment != null
                        && gate.getUUID().toString().equals(deployment.gateEntityUUID));
                if (!stillActive) {
                    // The guild deployment that occupied this gate is gone.
                    GateEntryManager.clearRaidOccupancy(gate);
                }
            }

            CompoundTag data = gate.getPersistentData();
            if (!data.getBoolean(LIVE_RAID)) {
                continue;
            }

            // active counts live raids and is decremented when one resolves, so slots freed in
            // this pass can be refilled below.
            active++;
            // While someone is watching, the due time is kept at least 800 ticks ahead, twice the
            // pass interval, so the raid cannot resolve mid-observation; due 1000 at now 900
            // becomes 1700.
            if (hasActiveObservers(gate)) {
                data.putLong(LIVE_DUE, Math.max(data.getLong(LIVE_DUE), now + 800L));
                continue;
            }

            if (now >= data.getLong(LIVE_DUE)) {
                resolveNpcRaid(level, gate, slr, society, now);
                active--;
            }
        }

        // The cap is checked before any candidate scan, so a full world skips the scan entirely.
        if (active >= MAX_ACTIVE_LIVE_RAIDS) {
            return;
        }

        List<Entity> candidates = new ArrayList<>();
        for (Entity gate : gates) {
            if (isAvailableForNpcRaid(gate, slr)) {
                candidates.add(gate);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }

        // Mixing the world seed with the rotated game time makes each pass shuffle differently,
        // yet the same seed and tick give the same order and rolls.
        Random random = new Random(level.getSeed() ^ Long.rotateLeft(now, 17));
        Collections.shuffle(candidates, random);
        int startedThisPass = 0;
        for (Entity gate : candidates) {
            if (active >= MAX_ACTIVE_LIVE_RAIDS || startedThisPass >= MAX_NEW_RAIDS_PER_PASS) {
                break;
            }
            // Each shuffled candidate is tried with 42% probability, and at most
            // MAX_NEW_RAIDS_PER_PASS starts succeed, so new raids trickle in rather than filling
            // every free gate at once.
            if (random.nextDouble() > 0.42D) {
                continue;
            }
            if (tryStartNpcRaid(level, gate, slr, society, now, random)) {
                active++;
                startedThisPass++;
            }
        }
    }

    /**
     * Only entities the level currently holds are scanned, so gates in unloaded chunks take no
     * part in NPC raids.
     */
    private static List<Entity> loadedGates(ServerLevel level) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (GuildGateHelper.isDeployableGate(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * A gate qualifies only if no kind of claim is on it: a live NPC raid, ownership, occupancy,
     * player interaction, a guild reservation, a reservation from the dungeon compatibility layer,
     * or a guild already raiding it.
     */
    private static boolean isAvailableForNpcRaid(Entity gate, GuildSavedData slr) {
        if (gate == null || gate.isRemoved()) {
            return false;
        }
        if (gate.getPersistentData().getBoolean(LIVE_RAID)) {
            return false;
        }
        if (GateOperationsManager.isOwnedGate(gate)) {
            return false;
        }
        if (GateEntryManager.isOccupied(gate)) {
            return false;
        }
        if (GuildGateHelper.isGateInteracted(gate)) {
            return false;
        }
        if (GuildGateHelper.isGateReserved(gate)) {
            return false;
        }
        if (DungeonExpansionCompatibility.reservationHolder(gate) != null) {
            return false;
        }
        return GuildGateHelper.findGuildRaidingGate(slr, gate.getUUID().toString()) == null;
    }

    /**
     * Tries guild profiles in shuffled order and starts the raid with the first guild that passes
     * every check, returning true; if none passes, nothing is changed and false is returned.
     */
    private static boolean tryStartNpcRaid(ServerLevel level, Entity gate, GuildSavedData slr,
                                           HunterSocietySavedData society, long now, Random random) {
        int rank = DungeonExpansionCompatibility.gateRank(gate);
        List<SocietyGuildProfile> profiles = new ArrayList<>(society.allProfiles());
        Collections.shuffle(profiles, random);

        for (SocietyGuildProfile profile : profiles) {
            GuildData guild = slr.getGuild(profile.slrGuildId);
            // A guild needs at least three hunters, no deployments, and no live NPC raid on
            // another gate.
            if (guild == null || guild.hunters.size() < 3 || !guild.deployments.isEmpty()) {
                continue;
            }
            if (hasLiveRaidForGuild(level, guild.id)) {
                continue;
            }

            // Gates of rank 6 or more use the high-rank team selector.
            HunterLifeSimulation.RaidTeam team = rank >= 6
                    ? HunterLifeSimulation.selectHighRankRaidTeam(guild, society, rank, random)
                    : HunterLifeSimulation.selectRaidTeam(guild, society, rank, random);
            // The team must meet the rank's minimum size and pass rankAppropriate, which may
            // consume random draws from the shared generator.
            if (team == null || team.members.size() < minimumTeamSize(rank) || !rankAppropriate(team.members, rank, random)) {
                continue;
            }

            // For example, if gateTeamPower returned 10000 for a rank-5 gate, the team would need
            // at least round(10000 × 0.86) = 8600 power.
            long requiredPower = HunterProgressionRules.gateTeamPower(rank);
            if (team.power < Math.round(requiredPower * minimumPowerRatio(rank))) {
                continue;
            }

            // Financial health is refreshed first so the affordability check sees current figures;
            // if either canAffordRaid or spend refuses, the loop moves to the next guild before
            // any hunter is touched.
            GuildEconomyRules.updateFinancialHealth(guild, profile, society);
            long expense = GuildEconomyRules.raidOperatingCost(rank, team.members.size(), guild);
            if (!GuildEconomyRules.canAffordRaid(guild, profile, society, expense)) {
                continue;
            }
            if (!GuildEconomyRules.spend(profile, expense, GuildEconomyRules.ExpenseKind.RAID)) {
                continue;
            }

            // Hunters are marked only after the expense has been paid, so a rejected guild leaves
            // no hunter in a raiding state.
            for (GuildHunter hunter : team.members) {
                hunter.status = "hs_gate_raid";
                SocietyHunterProfile hp = society.getHunterProfile(hunter.id);
                if (hp != null) {
                    hp.operationalState = HunterOperationalState.RAIDING;
                }
            }

            // Persists the raid on the gate; rank and red-gate status are read back at resolution,
            // and the due tick is compared against game time in each pass.
            long duration = liveRaidDuration(rank, random);
            CompoundTag data = gate.getPersistentData();
            data.putBoolean(LIVE_RAID, true);
            data.putLong(LIVE_STARTED, now);
            data.putLong(LIVE_DUE, now + duration);
            data.putInt(LIVE_RANK, rank);
            data.putLong(LIVE_POWER, team.power);
            data.putBoolean(LIVE_RED_GATE, DungeonExpansionCompatibility.gateInfo(gate).redGate());
            // Observer entries from any earlier raid are dropped so the new raid starts
            // unobserved.
            data.remove(LIVE_OBSERVERS);
            data.remove(LEGACY_LIVE_OBSERVED);

            // The occupancy and reservation set here are what isAvailableForNpcRaid,
            // hasLiveRaidForGuild and resolveNpcRaid read later.
            GateEntryManager.occupyForNpcGuild(gate, guild, team.members, now);
            GuildGateHelper.reserveGate(gate, guild);
            profile.currentActivity = GuildActivityType.RAID;
            profile.lastActivityTick = now;
            profile.lastGateRank = rank;
            profile.lastOutcome = "live_gate_raiding";
            profile.simulatedRaids += 1;
            profile.daysSinceLastRaid = 0;
            slr.markDirty();
            society.setDirty();
            return true;
        }
        return false;
    }

    /**
     * Rolls the outcome of a raid whose due time has passed, charges medical costs, applies
     * rewards or penalties, and either marks the gate cleared or releases it for re-entry.
     */
    private static void resolveNpcRaid(ServerLevel level, Entity gate, GuildSavedData slr,
                                       HunterSocietySavedData society, long now) {
        CompoundTag data = gate.getPersistentData();
        UUID guildId = GateEntryManager.occupiedGuildId(gate);
        GuildData guild = guildId == null ? null : slr.getGuild(guildId);
        SocietyGuildProfile profile = guildId == null ? null : society.getProfile(guildId);
        List<UUID> memberIds = GateEntryManager.occupiedHunterIds(gate);
        // A missing rank key reads as 0, so it is clamped to a valid gate rank before use.
        int rank = clampRank(data.getInt(LIVE_RANK));
        boolean redGate = data.getBoolean(LIVE_RED_GATE);

        // If the guild, its profile or the roster has vanished, the raid is abandoned with no
        // outcome: hunters are released, reservations and runtime keys cleared, and the gate
        // reopened.
        if (guild == null || profile == null || memberIds.isEmpty()) {
            releaseRaidState(gate, guild, society, memberIds);
            GuildGateHelper.clearReservation(gate);
            DungeonExpansionCompatibility.releaseReservation(gate);
            clearGateRuntime(gate);
            GateEntryManager.releaseGateForReentry(gate);
            slr.markDirty();
            society.setDirty();
            return;
        }

        List<GuildHunter> members = new ArrayList<>();
        long power = 0L;
        double roleBonus = 0.0D;
        boolean hasTanker = false;
        boolean hasHealer = false;
        boolean hasDamage = false;
        // Dead or missing members are skipped; power is recomputed from each member's current
        // profile, floored at 1 per member, instead of using the stored LIVE_POWER.
        for (UUID id : memberIds) {
            GuildHunter hunter = guild.getHunter(id);
            SocietyHunterProfile hp = society.getHunterProfile(id);
            if (hunter == null || hp == null || hp.status == HunterLifeStatus.DEAD) {
                continue;
            }
            members.add(hunter);
            power += Math.max(1L, hp.power);
            String clazz = hunter.hunterClass == null ? "" : hunter.hunterClass;
            hasTanker |= "Tanker".equalsIgnoreCase(clazz);
            hasHealer |= "Healer".equalsIgnoreCase(clazz);
            hasDamage |= "Fighter".equalsIgnoreCase(clazz)
                    || "Assassin".equalsIgnoreCase(clazz)
                    || "Mage".equalsIgnoreCase(clazz)
                    || "Ranger".equalsIgnoreCase(clazz);
        }
        // A team with a tanker, a healer, a damage class and five or more members gets 0.02 +
        // 0.035 + 0.015 + 0.01 = 0.08.
        if (hasTanker) roleBonus += 0.02D;
        if (hasHealer) roleBonus += 0.035D;
        if (hasDamage) roleBonus += 0.015D;
        if (members.size() >= 5) roleBonus += 0.01D;

        // The seed combines gate, guild and tick, so one resolution is reproducible for the same
        // inputs.
        long seed = gate.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(guild.id.getLeastSignificantBits(), 11)
                ^ now;
        Random random = new Random(seed);
        // The power term is 0.18 per unit of ratio above 1, capped at +0.17: ratio 1.5 gives +0.09
        // and ratio 2 gives 0.18, clamped to 0.17; reputation 100 gives +0.04 and 0 gives −0.04.
        double powerRatio = power / Math.max(1.0D, (double) HunterProgressionRules.gateTeamPower(rank));
        double powerBonus = clamp((powerRatio - 1.0D) * 0.18D, -0.22D, 0.17D);
        double reputationBonus = clamp((profile.reputation - 50) * 0.0008D, -0.04D, 0.04D);
        // With guild level 0, zero strategy and headquarters bonuses, reputation 50, ratio 1, no
        // roles and rank 3, chance = 0.68 − 0.129 = 0.551, or 0.491 on a red gate, before clamping
        // to 0.24–0.96.
        double chance = 0.68D
                + guild.level * 0.012D
                + profile.strategy.successBonus()
                + roleBonus
                + HeadquartersPlannerManager.operationsRaidBonus(guild.id, society)
                + reputationBonus
                + powerBonus
                - rank * 0.043D
                - (redGate ? 0.06D : 0.0D);
        chance = clamp(chance, 0.24D, 0.96D);

        // Even a winning roll fails if too few living members remain for the rank's minimum team
        // size.
        boolean success = members.size() >= minimumTeamSize(rank)
                && random.nextDouble() <= chance;
        // All recorded member ids are passed, including those skipped above, and the roster is
        // pruned of the dead only afterwards.
        HunterLifeSimulation.recordRaidProfiles(memberIds, society, rank, success, random, true);
        HunterLifeSimulation.pruneDeadRoster(guild, society);

        // Medical care is charged as a mandatory expense on both outcomes, using the members
        // counted before this raid's results were recorded.
        long care = GuildEconomyRules.medicalCost(society, members);
        if (care > 0L) {
            GuildEconomyRules.spendMandatory(profile, care, GuildEconomyRules.ExpenseKind.MEDICAL);
        }
        // Only members still marked hs_gate_raid are reset, so a status set elsewhere meanwhile is
        // left alone.
        for (GuildHunter member : members) {
            if ("hs_gate_raid".equalsIgnoreCase(member.status)) {
                member.status = "idle";
            }
        }

        // On success, ranks 5 and up give double reputation, count as elite, and have a 30% chance
        // of one recovery day; XP is floored at 50 and income is rolled from the rank and
        // strategy.
        if (success) {
            guild.totalClears++;
            profile.successfulRaids += 1;
            if (rank >= 5) {
                profile.eliteRaidSuccesses += 1;
            }
            profile.reputation = Math.min(100, profile.reputation + (rank >= 5 ? 2 : 1));
            profile.raidFailureStreak = 0;
            profile.lastOutcome = "live_gate_success";
            profile.recoveryDaysRemaining = rank >= 5 && random.nextDouble() < 0.30D ? 1 : 0;
            GuildProgressionRules.awardRaidXp(guild, profile, Math.max(50L, raidXpReward(rank)), rank);
            GuildEconomyRules.addIncome(profile,
                    GuildEconomyRules.raidGrossIncome(rank, profile.strategy, random),
                    GuildEconomyRules.IncomeKind.RAID);
            // The gate is cleared rather than reopened, and markGateCleared runs last, after all
            // runtime and reservation state is gone.
            clearGateRuntime(gate);
            GateEntryManager.clearRaidOccupancy(gate);
            GuildGateHelper.clearReservation(gate);
            DungeonExpansionCompatibility.releaseReservation(gate);
            slr.markDirty();
            society.setDirty();
            GuildGateHelper.markGateCleared(level, gate.getUUID().toString());
        } else {
            profile.reputation = Math.max(0, profile.reputation - (rank >= 5 ? 2 : 1));
            profile.raidFailureStreak = Math.min(99, profile.raidFailureStreak + 1);
            profile.lastOutcome = "live_gate_failed";
            profile.recoveryDaysRemaining = 1 + (rank >= 5 ? random.nextInt(2) : 0);
            releaseRaidState(gate, guild, society, memberIds);
            GuildGateHelper.clearReservation(gate);
            DungeonExpansionCompatibility.releaseReservation(gate);
            clearGateRuntime(gate);
            GateEntryManager.releaseGateForReentry(gate);
            slr.markDirty();
            society.setDirty();
        }
    }

    /**
     * For each id, resets the guild-side raid status when a guild is given and lets the society
     * profile return to idle if the hunter is not injured; with a null guild only the profiles are
     * updated.
     */
    private static void releaseRaidState(Entity gate, GuildData guild, HunterSocietySavedData society, List<UUID> memberIds) {
        for (UUID id : memberIds) {
            if (guild != null) {
                GuildHunter hunter = guild.getHunter(id);
                if (hunter != null && "hs_gate_raid".equalsIgnoreCase(hunter.status)) {
                    hunter.status = "idle";
                }
            }
            SocietyHunterProfile hp = society.getHunterProfile(id);
            if (hp != null) {
                hp.releaseToIdleIfNotInjured();
            }
        }
    }

    /**
     * Scans every loaded entity on each call, and it is called once per candidate guild while a
     * raid is being started.
     */
    private static boolean hasLiveRaidForGuild(ServerLevel level, UUID guildId) {
        if (guildId == null) {
            return false;
        }
        for (Entity entity : level.getAllEntities()) {
            if (!GuildGateHelper.isDeployableGate(entity) || !entity.getPersistentData().getBoolean(LIVE_RAID)) {
                continue;
            }
            UUID occupied = GateEntryManager.occupiedGuildId(entity);
            if (guildId.equals(occupied)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scores are clamped to 1–6, and a null hunter counts as 1. Rank 6 and up need score 6 for
     * every member. Up to rank 6, each member needs a score of at least rank − 1, so a score-2
     * hunter fails rank 4 but a score-4 hunter passes rank 5. Score-6 hunters are barred from
     * ranks 1–3 and rejected from rank 4 with 68% probability each.
     */
    private static boolean rankAppropriate(List<GuildHunter> team, int rank, Random random) {
        for (GuildHunter hunter : team) {
            int score = hunter == null ? 1 : Math.max(1, Math.min(6, hunter.rankScore()));
            if (rank >= 6 && score < 6) {
                return false;
            }
            if (rank <= 6 && score < rank - 1) {
                return false;
            }
            if (score == 6 && rank <= 3) {
                return false;
            }
            if (score == 6 && rank == 4 && random.nextDouble() < 0.68D) {
                return false;
            }
        }
        return true;
    }

    /**
     * The minimum team size rises from 3 at ranks 1–2 to 9 for any clamped rank above 8.
     */
    private static int minimumTeamSize(int rank) {
        return switch (clampRank(rank)) {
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
     * The power needed, as a fraction of gateTeamPower, stays below 1 through rank 5 and exceeds 1
     * from rank 6 up.
     */
    private static double minimumPowerRatio(int rank) {
        return switch (clampRank(rank)) {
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
     * The deployment duration for the rank, capped at 6, is scaled by 1.35, 1.70 or 2.20 for ranks
     * 7, 8 and 9+, then varied by a factor of 0.82–1.18 and floored at 2400 ticks; a base of 6000
     * at rank 8 becomes 10200 before variance.
     */
    private static long liveRaidDuration(int rank, Random random) {
        int safeRank = clampRank(rank);
        long base = GuildDeployment.durationTicks(Math.min(6, safeRank));
        if (safeRank == 7) {
            base = Math.round(base * 1.35D);
        } else if (safeRank == 8) {
            base = Math.round(base * 1.70D);
        } else if (safeRank >= 9) {
            base = Math.round(base * 2.20D);
        }
        double variance = 0.82D + random.nextDouble() * 0.36D;
        return Math.max(2400L, Math.round(base * variance));
    }

    /**
     * A removed gate never counts as live, even if its data still carries the flag.
     */
    public static boolean isLiveNpcRaid(Entity gate) {
        return gate != null && !gate.isRemoved() && gate.getPersistentData().getBoolean(LIVE_RAID);
    }

    /**
     * Adds or removes a player from the gate's observer set; when a player who was watching stops,
     * the due time is kept at least one interval ahead so the raid does not resolve on the very
     * next pass.
     */
    public static void setObservedByPlayer(Entity gate, UUID playerId, boolean observing) {
        if (!isLiveNpcRaid(gate) || playerId == null) {
            return;
        }

        CompoundTag data = gate.getPersistentData();
        data.remove(LEGACY_LIVE_OBSERVED);

        // getCompound yields a detached empty tag when the key is absent, so the set is written
        // back explicitly, or removed when empty.
        CompoundTag observers = data.getCompound(LIVE_OBSERVERS);
        boolean wasObserved = updateObserverSet(observers, playerId, observing);
        if (observers.isEmpty()) {
            data.remove(LIVE_OBSERVERS);
        } else {
            data.put(LIVE_OBSERVERS, observers);
        }

        if (!observing && wasObserved && gate.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            data.putLong(LIVE_DUE, Math.max(data.getLong(LIVE_DUE), now + RUNTIME_INTERVAL));
        }
    }

    /**
     * Finishes a watched live raid as an unconditional success. Guild, members and rank are read
     * from the gate before clearGateRuntime erases them, so that order must stay.
     */
    public static void completeObservedRaid(ServerLevel level, Entity gate, GuildSavedData slr, HunterSocietySavedData society) {
        if (level == null || gate == null || slr == null || society == null || !isLiveNpcRaid(gate)) {
            return;
        }

        UUID guildId = GateEntryManager.occupiedGuildId(gate);
        List<UUID> memberIds = GateEntryManager.occupiedHunterIds(gate);
        int rank = clampRank(gate.getPersistentData().getInt(LIVE_RANK));
        applyObservedRaidSuccess(level, gate.getUUID(), rank, guildId, memberIds, slr, society);
        clearGateRuntime(gate);
        GateEntryManager.clearRaidOccupancy(gate);
        GuildGateHelper.clearReservation(gate);
        slr.markDirty();
        society.setDirty();
    }

    /**
     * Completes a player-assisted NPC raid by gate id, for use when the gate entity
     * itself is no longer available.
     */
    public static void completeObservedRaidFallback(ServerLevel level, UUID gateId, int rank, UUID guildId,
                                                    List<UUID> memberIds, GuildSavedData slr,
                                                    HunterSocietySavedData society) {
        if (level == null || gateId == null || slr == null || society == null) {
            return;
        }
        // Returns without effect when a required argument is null; otherwise it applies only the
        // guild and hunter outcome and leaves any gate state untouched.
        applyObservedRaidSuccess(level, gateId, clampRank(rank), guildId, memberIds, slr, society);
    }

    /**
     * The seed id stands where the gate UUID stands in resolveNpcRaid's seed. When the guild,
     * profile or roster is missing, the hunters are only released and no reward is given.
     */
    private static void applyObservedRaidSuccess(ServerLevel level, UUID seedId, int rank, UUID guildId,
                                                 List<UUID> memberIds, GuildSavedData slr,
                                                 HunterSocietySavedData society) {
        GuildData guild = guildId == null ? null : slr.getGuild(guildId);
        SocietyGuildProfile profile = guildId == null ? null : society.getProfile(guildId);
        List<UUID> members = memberIds == null ? List.of() : memberIds;
        long now = level.getGameTime();

        if (guild == null || profile == null || members.isEmpty()) {
            releaseRaidState(null, guild, society, members);
            slr.markDirty();
            society.setDirty();
            return;
        }

        // The living members are gathered before results are recorded, and they form the basis of
        // the medical cost and status reset.
        List<GuildHunter> living = new ArrayList<>();
        for (UUID id : members) {
            GuildHunter hunter = guild.getHunter(id);
            SocietyHunterProfile hp = society.getHunterProfile(id);
            if (hunter != null && hp != null && hp.status != HunterLifeStatus.DEAD) {
                living.add(hunter);
            }
        }
        Random random = new Random(seedId.getMostSignificantBits()
                ^ Long.rotateLeft(guild.id.getLeastSignificantBits(), 11)
                ^ now);
        // Results are always recorded as a success here, with no chance roll and no minimum-size
        // check.
        HunterLifeSimulation.recordRaidProfiles(members, society, rank, true, random, true);
        HunterLifeSimulation.pruneDeadRoster(guild, society);
        long care = GuildEconomyRules.medicalCost(society, living);
        if (care > 0L) {
            GuildEconomyRules.spendMandatory(profile, care, GuildEconomyRules.ExpenseKind.MEDICAL);
        }
        for (GuildHunter hunter : living) {
            if ("hs_gate_raid".equalsIgnoreCase(hunter.status)) {
                hunter.status = "idle";
            }
        }

        guild.totalClears++;
        profile.successfulRaids++;
        if (rank >= 5) profile.eliteRaidSuccesses++;
        profile.reputation = Math.min(100, profile.reputation + (rank >= 5 ? 2 : 1));
        profile.raidFailureStreak = 0;
        profile.lastOutcome = "player_assisted_live_gate_success";
        profile.recoveryDaysRemaining = rank >= 5 && random.nextDouble() < 0.30D ? 1 : 0;
        GuildProgressionRules.awardRaidXp(guild, profile, Math.max(50L, raidXpReward(rank)), rank);
        GuildEconomyRules.addIncome(profile,
                GuildEconomyRules.raidGrossIncome(rank, profile.strategy, random),
                GuildEconomyRules.IncomeKind.RAID);
        slr.markDirty();
        society.setDirty();
    }

    /**
     * Removes all eight runtime keys but leaves occupancy and reservations, which callers clear
     * separately.
     */
    public static void clearGateRuntime(Entity gate) {
        if (gate == null) {
            return;
        }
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
     * Drops malformed keys and players no longer reported as active observers, writes the trimmed
     * set back, and returns whether any observer remains; calling it therefore changes the gate's
     * data.
     */
    private static boolean hasActiveObservers(Entity gate) {
        if (gate == null || !(gate.level() instanceof ServerLevel level)) {
            return false;
        }

        CompoundTag data = gate.getPersistentData();
        data.remove(LEGACY_LIVE_OBSERVED);

        CompoundTag observers = data.getCompound(LIVE_OBSERVERS);
        for (String key : new ArrayList<>(observers.getAllKeys())) {
            UUID playerId;
            try {
                playerId = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                observers.remove(key);
                continue;
            }
            if (!GateEntryManager.isActiveRaidObserver(level.getServer(), playerId, gate.getUUID(), false)) {
                observers.remove(key);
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
     * Self-test of updateObserverSet on a scratch tag with two random player ids, touching no
     * gate: add both, remove the first, then remove the second, passing three checks when all
     * works.
     */
    public static ObserverDiagnostics observerDiagnostics() {
        CompoundTag observers = new CompoundTag();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        int passed = 0;

        updateObserverSet(observers, first, true);
        updateObserverSet(observers, second, true);
        if (observers.contains(first.toString()) && observers.contains(second.toString())) {
            passed++;
        }

        boolean firstWasObserved = updateObserverSet(observers, first, false);
        if (firstWasObserved && !observers.contains(first.toString()) && observers.contains(second.toString())) {
            passed++;
        }

        boolean secondWasObserved = updateObserverSet(observers, second, false);
        if (secondWasObserved && observers.isEmpty()) {
            passed++;
        }
        return new ObserverDiagnostics(passed, 3);
    }

    /**
     * Returns whether the player was in the set before this change; a null set or player returns
     * false and changes nothing.
     */
    private static boolean updateObserverSet(CompoundTag observers, UUID playerId, boolean observing) {
        if (observers == null || playerId == null) {
            return false;
        }
        String key = playerId.toString();
        boolean wasObserved = observers.contains(key);
        if (observing) {
            observers.putBoolean(key, true);
        } else {
            observers.remove(key);
        }
        return wasObserved;
    }

    public record ObserverDiagnostics(int passed, int total) {
        public boolean allPassed() {
            return passed == total;
        }
    }

    /**
     * Puts the throttle back to its sentinel, so the next tick runs a full pass at once.
     */
    public static void resetTransientState() {
        lastRuntimeTick = Long.MIN_VALUE;
    }

    /**
     * XP per cleared rank, from 200 at rank 1 to 90000 for any clamped rank above 8.
     */
    private static long raidXpReward(int rank) {
        return switch (clampRank(rank)) {
            case 1 -> 200L;
            case 2 -> 500L;
            case 3 -> 1200L;
            case 4 -> 3000L;
            case 5 -> 8000L;
            case 6 -> 20000L;
            case 7 -> 35000L;
            case 8 -> 55000L;
            default -> 90000L;
        };
    }

    /**
     * All rank tables and checks go through this so stored or external ranks fall into the range
     * the compatibility layer allows.
     */
    private static int clampRank(int rank) {
        return DungeonExpansionCompatibility.clampGateRank(rank);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

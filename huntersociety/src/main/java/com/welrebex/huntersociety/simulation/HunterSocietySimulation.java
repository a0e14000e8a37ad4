/*
 * Advances a simulated hunter-guild society one society day at a time. The server-tick entry point
 * waits until NPC guild bootstrap is complete. For an already-aged world it then replays a bounded
 * stretch of history, one cycle per tick. After that it runs a full cycle whenever a day's worth
 * of game ticks has passed since the last one. In each cycle, every NPC guild with a society
 * profile picks one activity from a Random seeded by cycle and guild id; other guilds only age
 * their hunters. Market, career, payroll and emergency services then run in a fixed order, and an
 * optional SimulationMetrics collects per-rank raid counts.
 */
package com.welrebex.huntersociety.simulation;

import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.career.GuildCareerManager;
import com.welrebex.huntersociety.career.GuildPayrollManager;
import com.welrebex.huntersociety.career.HunterRetentionManager;
import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.GuildActivityType;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.GuildStrategy;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.gate.EmergencyOperationsManager;
import com.welrebex.huntersociety.gate.NaturalGateRarity;
import com.welrebex.huntersociety.guild.GuildAcquisitionManager;
import com.welrebex.huntersociety.guild.GuildLifecycleRules;
import com.welrebex.huntersociety.guild.GuildProgressionRules;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;
import com.welrebex.huntersociety.hunter.HunterLifeSimulation;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.IndependentHunterPopulation;
import com.welrebex.huntersociety.market.GateRightsMarket;
import com.welrebex.huntersociety.market.HunterMarketManager;
import com.welrebex.huntersociety.market.HunterRecruitmentAI;
import com.welrebex.huntersociety.market.HunterRecruitmentContractManager;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.ranker.RankerCareerManager;

import java.util.Locale;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Daily NPC-guild society tick.  Keeps every simulated guild evolving even
 * when nobody is looking at the map.
 */
public final class HunterSocietySimulation {
    /**
     * Length of one society day in game ticks. It is the spacing between regular cycles and also
     * the divisor that turns the world's day time into a day number during catch-up.
     */
    public static final long SIMULATION_INTERVAL_TICKS = 24_000L;
    /**
     * Cap handed to the catch-up preparation and used in the sync log; days beyond it are reported
     * as fast-forwarded rather than replayed.
     */
    private static final long MAX_INITIAL_HISTORY_REPLAY_DAYS = 365L;

    /** Keeps first-load catch-up bounded. */
    private static final int INITIAL_HISTORY_CYCLES_PER_TICK = 1;

    /**
     * Not instantiable; all behaviour is reached through the static entry points.
     */
    private HunterSocietySimulation() {
    }

    /**
     * Called every server tick, it runs at most one cycle per call. The checks are ordered so that
     * nothing happens before bootstrap, catch-up finishes before regular scheduling starts, and
     * the first regular tick only records a baseline. Example: with the last cycle at 48,000 and
     * now at 71,999, the gap is 23,999 and the tick does nothing; at 72,000 a cycle runs.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);

        // Until NPC guild bootstrap reports completion, neither catch-up nor regular cycles run.
        if (!NpcGuildBootstrap.isComplete(server)) {
            return;
        }

        long now = overworld.getGameTime();

        // While world-age sync is pending, each tick does only catch-up work and returns, so
        // regular cycles wait until initialization is reported complete.
        if (!societyData.isWorldAgeInitialized()) {
            advanceInitialWorldAgeCatchUp(server, overworld, societyData, now);
            return;
        }

        // A negative last tick means no baseline exists yet. Recording the current time here makes
        // the first regular cycle come a full interval later instead of immediately.
        if (societyData.getLastSimulationTick() < 0L) {
            societyData.setLastSimulationTick(now);
            return;
        }

        // Because runCycle stores the current time rather than last plus the interval, a cycle
        // that runs late pushes every later cycle back by the same amount.
        if (now - societyData.getLastSimulationTick() < SIMULATION_INTERVAL_TICKS) {
            return;
        }

        runCycle(server);
    }

    /**
     * Brings the society up to the age of an existing world: a bounded number of
     * historical days is replayed, one cycle per server tick, and any older days
     * are fast-forwarded.
     */
    private static void advanceInitialWorldAgeCatchUp(MinecraftServer server, ServerLevel overworld,
                                                      HunterSocietySavedData societyData, long now) {
        // The world's day number is captured only on the first catch-up tick. For example, a day
        // time of 2,450,000 divided by 24,000 with floorDiv gives day 102.
        if (societyData.getInitialWorldDay() < 0L) {
            societyData.captureInitialWorldDay(Math.floorDiv(overworld.getDayTime(), SIMULATION_INTERVAL_TICKS));
        }

        // The preparation call receives the replay cap and returns the society day to reach. The
        // last historical cycle is one before that day, so a target of 103 means replaying up to
        // cycle 102, and a target of 0 or 1 means nothing to replay.
        long targetSocietyDay = societyData.prepareWorldAgeCatchUp(MAX_INITIAL_HISTORY_REPLAY_DAYS);
        long finalHistoricalCycle = Math.max(0L, targetSocietyDay - 1L);

        // Replayed days run with player transfer offers disabled and no emergency notifications to
        // players. The cycle counter is compared on every pass, so progress made on earlier ticks
        // carries over.
        int cycles = 0;
        while (societyData.getSimulationCycle() < finalHistoricalCycle
                && cycles < INITIAL_HISTORY_CYCLES_PER_TICK) {
            runCycle(server, false, false);
            cycles++;
        }

        // Still behind: catch-up resumes on the next tick, and initialization is only completed
        // once the cycle counter reaches the final historical cycle.
        if (societyData.getSimulationCycle() < finalHistoricalCycle) {
            return;
        }

        // The log figures split the elapsed days: replayed is target minus one, capped at the
        // replay limit, and fast-forwarded is the remainder. For example, target 501 with a cap of
        // 365 gives 365 replayed and 135 fast-forwarded.
        long minecraftDay = Math.max(0L, societyData.getInitialWorldDay());
        long replayedDays = Math.min(Math.max(0L, targetSocietyDay - 1L), MAX_INITIAL_HISTORY_REPLAY_DAYS);
        long fastForwardedDays = Math.max(0L, targetSocietyDay - 1L - replayedDays);
        // Completion receives the target day and the current game time. From the next tick on, the
        // regular path in tick takes over.
        societyData.completeWorldAgeInitialization(targetSocietyDay, now);

        HunterSociety.LOGGER.info(
                "Hunter Society existing-world sync complete: Minecraft day {} -> Society day {} ("
                        + "{} historical day(s) replayed{}).",
                minecraftDay,
                targetSocietyDay,
                replayedDays,
                fastForwardedDays > 0L ? ", " + fastForwardedDays + " ancient day(s) fast-forwarded" : ""
        );
    }

    /**
     * Regular daily cycle: transfer offers to players are allowed and players are notified of
     * emergencies.
     */
    public static int runCycle(MinecraftServer server) {
        return runCycle(server, true, true);
    }

    public static int runCycle(MinecraftServer server, boolean allowPlayerTransferOffers) {
        return runCycle(server, allowPlayerTransferOffers, true);
    }

    /**
     * Lets callers such as the history replay suppress player-facing effects without collecting
     * metrics.
     */
    public static int runCycle(MinecraftServer server, boolean allowPlayerTransferOffers, boolean notifyEmergencyPlayers) {
        return runCycle(server, allowPlayerTransferOffers, notifyEmergencyPlayers, null);
    }

    /**
     * Returns how many NPC guilds ran autonomous activity this cycle; player-owned guilds and
     * profiles without guild data are not counted. Per-guild work runs first, then profile-less
     * guilds, independent hunters and the daily services, and the persistence markers come last.
     * Metrics may be null, in which case nothing is recorded.
     */
    public static int runCycle(MinecraftServer server, boolean allowPlayerTransferOffers, boolean notifyEmergencyPlayers, SimulationMetrics metrics) {
        // Bootstrap runs before any saved data is read, so the loops below iterate over the guild
        // set as it stands afterwards.
        NpcGuildBootstrap.ensureNpcGuildsNow(server);
        ServerLevel overworld = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);

        long now = overworld.getGameTime();
        // The cycle number advanced here seeds each guild's Random in simulateGuild and is passed
        // to every daily service. The same cycle and guild therefore produce the same sequence of
        // rolls.
        long cycle = societyData.nextSimulationCycle();
        int simulated = 0;

        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            // A profile whose guild id no longer resolves is skipped and not counted.
            if (guild == null) continue;

            // A player-owned guild is run by its player leader; only its
            // hunters' daily life advances here, no autonomous guild activity.
            if (GuildTreasuryManager.isPlayerOwned(guild.id, societyData)) {
                HunterLifeSimulation.advanceDay(guild, societyData);
                continue;
            }

            // Order per NPC guild: the day's activity, then lifecycle rules for this cycle, then
            // the core baseline is re-applied on top of whatever the first two changed.
            simulateGuild(guild, profile, societyData, overworld.getSeed(), now, cycle, metrics);
            GuildLifecycleRules.applyDailyLifecycle(guild, profile, societyData, cycle);
            NpcGuildBootstrap.enforceCoreBaseline(guild, profile);
            simulated++;
        }

        // Guilds without a society profile still have their hunters aged.
        for (GuildData guild : slrData.allGuilds()) {
            // The profile check keeps guilds handled in the first loop from having their hunters
            // aged twice in one cycle.
            if (guild != null && !societyData.hasProfile(guild.id)) {
                HunterLifeSimulation.advanceDay(guild, societyData);
            }
        }

        // Unaffiliated Hunters advance their own day.
        IndependentHunterPopulation.advanceDay(societyData, overworld.getSeed(), cycle, now);

        // Workforce mobility runs separately from ordinary recruitment.
        HunterTransferMarket.runDailyMarket(server, cycle, allowPlayerTransferOffers);
        HunterRecruitmentContractManager.runDaily(server, cycle);
        GuildAcquisitionManager.runDaily(server, cycle);

        // Daily career, payroll and market services.
        RankerCareerManager.runDaily(server, cycle);
        GuildCareerManager.runDaily(server, cycle);
        GuildPayrollManager.runDaily(server, cycle);
        HunterRetentionManager.runDaily(server, cycle);
        GateRightsMarket.runDaily(server, cycle);
        HunterMarketManager.runDaily(server, cycle);

        // Runs after every guild's raid for this cycle has been recorded, including any
        // EMERGENCY_OPEN operation notes.
        EmergencyOperationsManager.resolveDailyEmergencies(server, cycle, notifyEmergencyPlayers);

        // The tick time is stored at the end of every cycle, including replayed ones, and tick
        // measures the next interval from it.
        societyData.setLastSimulationTick(now);
        societyData.setDirty();
        slrData.markDirty();

        HunterSociety.LOGGER.debug("Hunter Society simulated society day {} for {} NPC guild(s).", cycle, simulated);
        return simulated;
    }

    /**
     * Picks exactly one branch per day, in priority order: recovery, financial emergency, ongoing
     * raid preparation, starting a new raid, or a non-raid activity. Each branch returns, so later
     * branches are skipped.
     */
    private static void simulateGuild(GuildData guild, SocietyGuildProfile profile,
                                      HunterSocietySavedData societyData, long worldSeed,
                                      long now, long cycle, SimulationMetrics metrics) {
        // The seed combines the cycle, multiplied by a fixed odd constant, with both halves of the
        // guild UUID. The low half is rotated first so that equal halves do not simply cancel
        // under XOR.
        long seed = cycle * 0x9E3779B97F4A7C15L
                ^ guild.id.getMostSignificantBits()
                ^ Long.rotateLeft(guild.id.getLeastSignificantBits(), 17);
        Random r = new Random(seed);

        // These counters move every day before any branch runs, so they also grow during recovery
        // and preparation. Raid resolution and recruitment reset them.
        profile.lastActivityTick = now;
        profile.daysSinceLastRaid++;
        profile.daysSinceLastRecruitment++;

        // Hunter life and upkeep advance every day, whatever the guild chooses to do.
        HunterLifeSimulation.advanceDay(guild, societyData);
        GuildEconomyRules.applyDailyUpkeep(guild, profile, societyData);

        // Recovery days are set by raid resolution and block all other activity. Each cycle
        // consumes one of them.
        if (profile.recoveryDaysRemaining > 0) {
            profile.currentActivity = GuildActivityType.RECOVERY;
            profile.recoveryDaysRemaining--;
            profile.lastOutcome = "recovering";
            return;
        }

        // A financial emergency cancels any prepared raid by clearing both the remaining days and
        // the pending rank, then turns the day into finance work.
        if (GuildEconomyRules.isFinancialEmergency(guild, profile, societyData)) {
            profile.preparationDaysRemaining = 0;
            profile.pendingGateRank = 0;
            runFinance(profile, guild, societyData, r);
            return;
        }

        // The countdown resolves the raid on the day it reaches zero. Example: two preparation
        // days set on cycle 10 become 1 on cycle 11, and the raid resolves on cycle 12.
        if (profile.preparationDaysRemaining > 0) {
            profile.currentActivity = GuildActivityType.PREPARING_RAID;
            profile.preparationDaysRemaining--;
            profile.lastOutcome = "preparing";
            profile.lastGateRank = profile.pendingGateRank;

            if (profile.preparationDaysRemaining == 0) {
                resolveRaid(guild, profile, societyData, r, metrics);
            }
            return;
        }

        // One roll against the start chance decides between preparing a raid and the non-raid
        // choices.
        double raidStartChance = raidStartChance(guild, profile, societyData);
        if (r.nextDouble() < raidStartChance) {
            startRaidPreparation(guild, profile, societyData, r);
            return;
        }

        chooseNonRaidActivity(guild, profile, societyData, worldSeed, cycle, r);
    }

    /**
     * Builds the daily chance of starting a raid from available roster size, guild level,
     * strategy, days since the last raid and the raid budget. Example: 10 available hunters, level
     * 5, BALANCED, 6 days since the last raid and a multiplier of 1 give 0.16 + 0.04 + 0.04 + 0.02
     * + 0.08 = 0.34. Fewer than three available hunters give zero.
     */
    private static double raidStartChance(GuildData guild, SocietyGuildProfile profile, HunterSocietySavedData societyData) {
        int unavailable = HunterLifeSimulation.unavailableCount(guild, societyData);
        int available = Math.max(0, guild.hunters.size() - unavailable);
        if (available < 3) return 0.0;

        double chance = 0.16;
        chance += Math.min(0.12, available * 0.004);
        if (available < 5) chance -= 0.08;             // fewer raids from thin rosters
        chance += Math.min(0.08, guild.level * 0.008);

        chance += switch (profile.strategy) {
            case ELITE_RAIDS -> 0.04;
            case BALANCED -> 0.02;
            case COMPETITIVE -> 0.08;
            case ECONOMIC -> -0.03;
            case TEAMWORK -> 0.0;
        };

        // At 8 or more days both bonuses apply, adding 0.24 in total.
        if (profile.daysSinceLastRaid >= 5) chance += 0.08;
        if (profile.daysSinceLastRaid >= 8) chance += 0.16;
        // The budget multiplier is applied before the clamp, so no budget can lift the chance
        // above 0.55.
        chance *= GuildEconomyRules.raidBudgetMultiplier(profile);

        return clamp(chance, 0.0, 0.55);
    }

    /**
     * Preparation length grows with rank: ranks 1–2 take one day, 3–4 take one or two, 5 takes two
     * or three, and 6 takes three or four. The chosen rank is stored both as pending and as the
     * last gate rank.
     */
    private static void startRaidPreparation(GuildData guild, SocietyGuildProfile profile,
                                             HunterSocietySavedData societyData, Random r) {
        int rank = selectGateRank(guild, profile, societyData, r);
        int days = switch (rank) {
            case 1, 2 -> 1;
            case 3, 4 -> 1 + r.nextInt(2);
            case 5 -> 2 + r.nextInt(2);
            case 6 -> 3 + r.nextInt(2);
            default -> 1;
        };

        profile.currentActivity = GuildActivityType.PREPARING_RAID;
        profile.pendingGateRank = rank;
        profile.lastGateRank = rank;
        profile.preparationDaysRemaining = days;
        profile.lastOutcome = "preparing";
    }

    /**
     * Capability is the higher of a level-based rank and a rank derived from the strongest
     * available five-hunter squad. A failure streak of four or more lowers it by one, and it is
     * clamped to 2–6. A gate is then drawn by weight from up to four ranks ending at capability.
     */
    private static int selectGateRank(GuildData guild, SocietyGuildProfile profile,
                                      HunterSocietySavedData societyData, Random r) {
        int level = clamp(Math.max(1, guild.level), 1, 10);
        // Levels 1 to 10 map to ranks 2 to 6; for example, level 7 gives 1 + 4 = 5.
        int levelCapability = clamp(1 + ((level + 1) / 2), 2, 6);

        // Capability also follows the combined power of the strongest available
        // squad, not just a single hunter.
        long bestTeamPower = bestAvailableTeamPower(guild, societyData);
        int powerCapability = 1;
        // Every rank whose scaled threshold is met overwrites the value, so the result is the
        // highest qualifying rank even if a lower one is missed.
        for (int rank = 1; rank <= 6; rank++) {
            // A/S thresholds use a lower fraction of the nominal gate team power.
            double readinessRatio = rank >= 6 ? 0.72 : rank >= 5 ? 0.78 : 0.82;
            long needed = Math.max(1L, Math.round(HunterProgressionRules.gateTeamPower(rank) * readinessRatio));
            if (bestTeamPower >= needed) powerCapability = rank;
        }

        int capability = Math.max(levelCapability, powerCapability);
        // After four or more failures in a row capability drops by one, but never below 2.
        if (profile != null && profile.raidFailureStreak >= 4) capability = Math.max(2, capability - 1);
        capability = clamp(capability, 2, 6);

        // Candidate gates span up to four ranks at and below the current capability.
        int minRank = Math.max(1, capability - 3);
        // Example: capability 5 gives candidates 2–5, while capability 2 gives only ranks 1 and 2.
        int maxRank = capability;
        GuildStrategy strategy = profile == null ? GuildStrategy.BALANCED : profile.strategy;
        double center = (minRank + maxRank) / 2.0;
        double totalWeight = 0.0;
        // Indexed directly by rank 1–6; slot 0 is unused.
        double[] weights = new double[7];

        for (int rank = minRank; rank <= maxRank; rank++) {
            double weight = NaturalGateRarity.baselineWeight(rank);
            int bias = strategy == null ? 0 : strategy.rankBias();
            // The strategy bias tilts weights around the middle rank. With bias 1 over ranks 2–5
            // (center 3.5), rank 5 gets 1.24 and rank 2 gets 0.76, before the 0.60–1.40 clamp.
            double preference = 1.0 + (bias * (rank - center) * 0.16);
            preference = clamp(preference, 0.60, 1.40);

            // Older or more prestigious guilds have more confidence in the
            // current cap. This is a bias, never an absolute permission to spam it.
            if (profile != null && rank == maxRank) {
                // Maturity adds successfulRaids/250, capped at 0.20, plus 0.002 per reputation
                // point above 70, with the total boost capped at 0.28. Example: 50 successes and
                // reputation 90 give 0.20 + 0.04, so the top rank's preference is multiplied by
                // 1.24.
                double maturity = Math.min(0.20, profile.successfulRaids / 250.0)
                        + Math.max(0.0, profile.reputation - 70) * 0.002;
                preference *= 1.0 + Math.min(0.28, maturity);
            }

            weights[rank] = weight * preference;
            totalWeight += weights[rank];
        }

        // If no candidate rank has positive weight, the lowest candidate is returned.
        if (totalWeight <= 0.0) return minRank;
        // Roulette selection: the roll lies in [0, total), and the first rank whose running weight
        // sum exceeds it wins. The final return only covers floating-point rounding at the top
        // end.
        double roll = r.nextDouble() * totalWeight;
        double cursor = 0.0;
        for (int rank = minRank; rank <= maxRank; rank++) {
            cursor += weights[rank];
            if (roll < cursor) return rank;
        }
        return maxRank;
    }

    /**
     * Sums the five highest powers among guild members who have a profile and are available. Each
     * power is floored at 1, and missing slots count as 0. Example: powers 40, 90 and 60 fill the
     * slots as 90, 60, 40, 0, 0, for a total of 190.
     */
    private static long bestAvailableTeamPower(GuildData guild, HunterSocietySavedData societyData) {
        if (guild == null || societyData == null || guild.hunters == null || guild.hunters.isEmpty()) {
            return 0L;
        }

        long[] strongest = new long[5];
        for (GuildHunter member : guild.hunters) {
            if (member == null || member.id == null) continue;
            SocietyHunterProfile profile = societyData.getHunterProfile(member.id);
            if (profile == null || !profile.isAvailable()) continue;
            long value = Math.max(1L, profile.power);
            for (int i = 0; i < strongest.length; i++) {
                if (value > strongest[i]) {
                    // Shifts weaker entries down one slot to insert the new value while keeping
                    // the array in descending order.
                    for (int j = strongest.length - 1; j > i; j--) strongest[j] = strongest[j - 1];
                    strongest[i] = value;
                    break;
                }
            }
        }

        long total = 0L;
        for (long value : strongest) total += value;
        return total;
    }

    private static void resolveRaid(GuildData guild, SocietyGuildProfile profile,
                                    HunterSocietySavedData societyData, Random r,
                                    SimulationMetrics metrics) {
        // A pending rank of zero or less means preparation had none recorded, so a fresh rank is
        // drawn.
        int initialRank = profile.pendingGateRank <= 0 ? selectGateRank(guild, profile, societyData, r) : profile.pendingGateRank;
        profile.currentActivity = GuildActivityType.RAID;
        profile.pendingGateRank = 0;

        // If no affordable team of at least three can take the prepared gate,
        // the guild falls back to lower ranks.
        HunterLifeSimulation.RaidTeam team = null;
        int rank = initialRank;
        long raidCost = 0L;
        boolean hadDeployableTeam = false;

        // Works down from the prepared rank until some rank yields a team of at least three whose
        // operating cost the guild can afford.
        while (rank >= 1) {
            HunterLifeSimulation.RaidTeam candidate = HunterLifeSimulation.selectRaidTeam(guild, societyData, rank, r);
            if (candidate.members.size() >= 3) {
                hadDeployableTeam = true;
                long operatingCost = GuildEconomyRules.raidOperatingCost(rank, candidate.members.size(), guild);
                if (GuildEconomyRules.canAffordRaid(guild, profile, societyData, operatingCost)) {
                    team = candidate;
                    raidCost = operatingCost;
                    break;
                }
            }
            rank--;
        }

        // A team existed but none was affordable, so the day becomes finance work. No team at all
        // just cancels the raid. daysSinceLastRaid is not reset in either case, so the start
        // chance keeps rising.
        if (team == null || rank <= 0) {
            profile.recoveryDaysRemaining = 0;
            if (hadDeployableTeam) {
                profile.lastOutcome = "raid_cancelled_finance";
                runFinance(profile, guild, societyData, r);
            } else {
                profile.lastOutcome = "raid_cancelled";
            }
            return;
        }

        // Payment can still fail after the affordability check; that is handled as a finance
        // cancellation as well.
        if (!GuildEconomyRules.spend(profile, raidCost, GuildEconomyRules.ExpenseKind.RAID)) {
            profile.lastOutcome = "raid_cancelled_finance";
            profile.recoveryDaysRemaining = 0;
            runFinance(profile, guild, societyData, r);
            return;
        }

        profile.daysSinceLastRaid = 0;
        profile.lastGateRank = rank;
        profile.simulatedRaids++;

        // The roster adds 0.001 per hunter beyond five, up to 0.03. Reputation shifts the chance
        // by up to ±0.04 around 50.
        double rosterBonus = Math.min(0.03, Math.max(0, guild.hunters.size() - 5) * 0.001);
        double reputationBonus = Math.max(-0.04, Math.min(0.04, (profile.reputation - 50) * 0.0008));

        // Team power relative to the gate's nominal team power.
        double targetPower = HunterProgressionRules.gateTeamPower(rank);
        double powerRatio = team.power / Math.max(1.0, targetPower);
        // A team at 1.5 times the gate's nominal power gains 0.08, and one at half power loses
        // 0.08, within the −0.18 to +0.14 clamp.
        double powerBonus = clamp((powerRatio - 1.0) * 0.16, -0.18, 0.14);

        // Example: level 5, rank 4, 10 hunters, reputation 60, power ratio 1 and no other bonuses
        // give 0.7 + 0.06 + 0.005 + 0.008 − 0.18 = 0.593. The result is clamped to 0.30–0.95.
        double successChance = 0.7 + (guild.level * 0.012) + rosterBonus + reputationBonus
                + profile.strategy.successBonus() + team.compositionBonus
                + HeadquartersPlannerManager.operationsRaidBonus(guild.id, societyData)
                + powerBonus - (rank * 0.045);
        successChance = clamp(successChance, 0.3, 0.95);

        boolean success = r.nextDouble() <= successChance;

        // The raid is recorded against the team before medical costs and casualties are read, so
        // both reflect the states left by recordRaid. Medical spending is mandatory whatever the
        // outcome.
        HunterLifeSimulation.recordRaid(team, societyData, rank, success, r);
        long medicalCost = GuildEconomyRules.medicalCost(societyData, team.members);
        if (medicalCost > 0L) {
            GuildEconomyRules.spendMandatory(profile, medicalCost, GuildEconomyRules.ExpenseKind.MEDICAL);
        }
        long xpReward = 0L;
        long income = 0L;

        if (success) {
            // Successful raids always pay at least 50 XP.
            xpReward = Math.max(50L, GuildDeployment.xpForRank(rank));
            income = GuildEconomyRules.raidGrossIncome(rank, profile.strategy, r);
            guild.totalClears++;
            profile.successfulRaids++;
            if (rank >= 5) profile.eliteRaidSuccesses++;
            // Ranks 5 and 6 move reputation by 2 and the others by 1. Success caps reputation at
            // 100; failure floors it at 0 and caps the streak at 99.
            profile.reputation = Math.min(100, profile.reputation + (rank >= 5 ? 2 : 1));
            profile.raidFailureStreak = 0;

            GuildProgressionRules.awardRaidXp(guild, profile, xpReward, rank);
            GuildEconomyRules.addIncome(profile, income, GuildEconomyRules.IncomeKind.RAID);
            profile.lastOutcome = "success";
            // Only elite successes may cost a recovery day, with a 35% chance.
            profile.recoveryDaysRemaining = rank >= 5 && r.nextDouble() < 0.35 ? 1 : 0;
        } else {
            profile.reputation = Math.max(0, profile.reputation - (rank >= 5 ? 2 : 1));
            profile.raidFailureStreak = Math.min(99, profile.raidFailureStreak + 1);
            profile.lastOutcome = "failed";
            // A failure costs one recovery day, and an elite failure one or two.
            profile.recoveryDaysRemaining = 1 + (rank >= 5 ? r.nextInt(2) : 0);
        }

        int injuries = 0;
        int deaths = 0;
        // Dead members count as deaths, and living members with injury days left count as
        // injuries. Members without a profile are ignored.
        for (GuildHunter member : team.members) {
            SocietyHunterProfile hp = societyData.getHunterProfile(member.id);
            if (hp == null) continue;
            if (hp.status == HunterLifeStatus.DEAD) deaths++;
            else if (hp.injuryDaysRemaining > 0) injuries++;
        }

        GuildOperationRecord operation = new GuildOperationRecord();
        operation.guildId = guild.id;
        operation.guildName = guild.name;
        operation.teamName = "Simulation Team";
        operation.gateName = GuildDeployment.rankLabel(rank) + "-Rank Gate";
        operation.type = "RAID";
        operation.outcome = success ? "SUCCESS" : "FAILED";
        operation.gateRank = rank;
        // The same getter is used when counting this cycle's emergencies, so records and the count
        // agree on the cycle value.
        operation.cycle = societyData.getSimulationCycle();
        operation.xp = xpReward;
        operation.gold = income;
        operation.injuries = injuries;
        operation.deaths = deaths;
        boolean emergencyOpened = false;
        // Short-circuit order matters: the escalation roll only consumes a value from the guild's
        // Random when the rank and daily-count checks pass. That changes the later rolls on the
        // same day.
        if (!success && rank >= 5 && simulatedEmergenciesOpenedThisCycle(societyData) < 1
                && shouldEscalateToEmergency(rank, profile.raidFailureStreak, r)) {
            // At most one simulated escalation per society day, and only for A/S gates.
            operation.note = "EMERGENCY_OPEN";
            emergencyOpened = true;
        }
        societyData.recordOperation(operation);

        // Metrics see every resolved raid, but not raids that were cancelled.
        if (metrics != null) metrics.recordRaid(rank, success, emergencyOpened);
    }

    /**
     * Chance that a failed A/S raid escalates into a public emergency; S-rank
     * failures escalate more often, and a longer failure streak raises the chance.
     */
    private static boolean shouldEscalateToEmergency(int gateRank, int failureStreak, Random r) {
        // The streak is already incremented for this failure, so a first failure counts as 1.
        // Example: an S-rank failure with streak 3 escalates with chance 0.14 + 0.03 = 0.17, and
        // an A-rank one with 0.035 + 0.012 = 0.047. The caps are 0.20 and 0.06.
        if (gateRank < 5) return false;
        int failures = Math.max(0, failureStreak);
        double base = gateRank >= 6 ? 0.14 : 0.035;
        double streakBonus = gateRank >= 6 ? Math.min(0.06, failures * 0.01)
                : Math.min(0.025, failures * 0.004);
        return r.nextDouble() < base + streakBonus;
    }

    /**
     * Scans the whole operation history on each call and counts only this cycle's records that
     * carry the emergency note.
     */
    private static int simulatedEmergenciesOpenedThisCycle(HunterSocietySavedData societyData) {
        long cycle = societyData.getSimulationCycle();
        int count = 0;
        for (GuildOperationRecord record : societyData.operationHistory()) {
            if (record == null || record.cycle != cycle) continue;
            if ("EMERGENCY_OPEN".equals(record.note)) count++;
        }
        return count;
    }

    private static void chooseNonRaidActivity(GuildData guild, SocietyGuildProfile profile,
                                               HunterSocietySavedData societyData, long worldSeed,
                                               long cycle, Random r) {
        // This roll is drawn before the recruitment check's own roll and is reused by both the
        // strategy-specific and the generic branches below.
        double roll = r.nextDouble();

        HunterRecruitmentAI.RecruitmentNeed recruitmentNeed = HunterRecruitmentAI.primaryNeed(guild, societyData);
        int effectiveTarget = HunterRecruitmentAI.effectiveRosterTarget(guild, profile, societyData, recruitmentNeed);
        int rosterGap = Math.max(0, effectiveTarget - guild.hunters.size());
        if (rosterGap > 0 && profile.financialHealth != FinancialHealth.CRITICAL) {
            // Example: a gap of 2 hunters with 5 days since the last recruitment gives 0.08 + 0.11
            // + 0.10 = 0.29, capped at 0.48. Guilds in CRITICAL financial health skip this
            // priority path.
            double recruitmentPriority = Math.min(0.48,
                    0.08 + rosterGap * 0.055 + Math.min(0.16, profile.daysSinceLastRecruitment * 0.02));
            if (r.nextDouble() < recruitmentPriority) {
                runRecruitment(guild, profile, societyData, worldSeed, cycle, r);
                return;
            }
        }

        // ECONOMIC guilds turn rolls below 0.32 into finance, which covers the whole generic
        // recruitment band and part of the training band. TEAMWORK does the same with training
        // below 0.28.
        if (profile.strategy == GuildStrategy.ECONOMIC && roll < 0.32) {
            runFinance(profile, guild, societyData, r);
            return;
        }
        if (profile.strategy == GuildStrategy.TEAMWORK && roll < 0.28) {
            runTraining(guild, profile, societyData, r);
            return;
        }
        // Generic bands: below 0.18 recruitment, 0.18–0.40 training, 0.40–0.60 finance, 0.60–0.82
        // scouting, and idle above that.
        if (roll < 0.18) {
            runRecruitment(guild, profile, societyData, worldSeed, cycle, r);
        } else if (roll < 0.4) {
            runTraining(guild, profile, societyData, r);
        } else if (roll < 0.6) {
            runFinance(profile, guild, societyData, r);
        } else if (roll < 0.82) {
            profile.currentActivity = GuildActivityType.SCOUTING;
            profile.lastOutcome = "scouting";
            profile.lastGateRank = 0;
        } else {
            profile.currentActivity = GuildActivityType.IDLE;
            profile.lastOutcome = "idle";
            profile.lastGateRank = 0;
        }
    }

    /**
     * Outcomes are checked in order: no candidate, no offer made, offer declined, payment failed,
     * hired. Each stops with its own outcome string, and only a hire changes the roster.
     */
    private static void runRecruitment(GuildData guild, SocietyGuildProfile profile,
                                       HunterSocietySavedData societyData, long worldSeed,
                                       long cycle, Random r) {
        profile.currentActivity = GuildActivityType.RECRUITMENT;
        profile.lastGateRank = 0;

        HunterRecruitmentAI.RecruitmentDecision decision = HunterRecruitmentAI.search(
                guild,
                profile,
                societyData,
                worldSeed,
                cycle,
                r
        );

        if (!decision.hasCandidate()) {
            profile.lastOutcome = decision.reason();
            return;
        }

        HunterRecruitmentAI.CandidateEvaluation best = decision.best();

        if (!decision.offerMade()) {
            profile.lastOutcome = "market_" + decision.reason();
            return;
        }

        if (!decision.accepted()) {
            profile.lastOutcome = "offer_declined";
            return;
        }

        long signingCost = best.signingCost();
        if (!GuildEconomyRules.spend(profile, signingCost, GuildEconomyRules.ExpenseKind.RECRUITMENT)) {
            // A failed signing payment counts as a budget rejection, and the hunter is not added.
            profile.recruitmentRejectedBudget++;
            profile.lastMarketDecision = "payment_failed";
            profile.lastOutcome = "market_budget";
            return;
        }

        GuildHunter hunter = best.hunter();
        SocietyHunterProfile hunterProfile = best.preview();
        hunterProfile.joinGuild(guild.id);
        // Loyalty rises by 5 plus reputation/20 and is kept within 50–92. Example: loyalty 60 at
        // reputation 80 becomes 69.
        hunterProfile.loyalty = Math.max(50, Math.min(92, hunterProfile.loyalty + 5 + (profile.reputation / 20)));
        hunterProfile.salarySatisfaction = Math.max(hunterProfile.salarySatisfaction, 78);
        hunterProfile.lastOutcome = "joined_guild";

        // The hunter and profile are stored before teams are reorganized, so the new member is
        // included in the new teams.
        guild.hunters.add(hunter);
        societyData.putHunterProfile(hunterProfile);

        profile.daysSinceLastRecruitment = 0;
        profile.recruitmentHires++;
        profile.totalMarketValueRecruited += hunterProfile.marketValue;
        profile.lastMarketDecision = "hired";
        profile.lastOutcome = "recruited_" + hunter.hunterClass.toLowerCase(Locale.ROOT);

        NpcGuildBootstrap.organizeTeams(guild, societyData);
    }

    private static void runTraining(GuildData guild, SocietyGuildProfile profile,
                                    HunterSocietySavedData societyData, Random r) {
        profile.currentActivity = GuildActivityType.TRAINING;
        // Cost is charged only when at least one hunter trained, and it is mandatory rather than
        // budget-checked.
        int trained = HunterLifeSimulation.runTraining(guild, societyData, r);
        long trainingCost = GuildEconomyRules.trainingCost(guild, trained);
        if (trained > 0 && trainingCost > 0L) {
            GuildEconomyRules.spendMandatory(profile, trainingCost, GuildEconomyRules.ExpenseKind.TRAINING);
        }

        profile.lastOutcome = trained > 0 ? "training" : "training_cancelled";
        profile.lastGateRank = 0;
    }

    private static void runFinance(SocietyGuildProfile profile, GuildData guild,
                                   HunterSocietySavedData societyData, Random r) {
        profile.currentActivity = GuildActivityType.FINANCE;
        // Financial health is recomputed after the income is added, so the stored health reflects
        // this day's earnings.
        long financeIncome = GuildEconomyRules.financeIncome(guild, profile, societyData, r);
        GuildEconomyRules.addIncome(profile, financeIncome, GuildEconomyRules.IncomeKind.FINANCE);
        GuildEconomyRules.updateFinancialHealth(guild, profile, societyData);
        profile.lastOutcome = "finances";
        profile.lastGateRank = 0;
    }

    /**
     * Bounds a value to [min, max]; there are separate int and double versions.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }


    /**
     * Accumulates raid, failure and emergency counts per gate rank across every cycle that
     * receives this object. Arrays are indexed directly by rank 1–6 with slot 0 unused, and
     * out-of-range ranks are clamped to 1 or 6 when recording and when reading.
     */
    public static final class SimulationMetrics {
        private final long[] raidsByRank = new long[7];
        private final long[] failuresByRank = new long[7];
        private final long[] emergenciesByRank = new long[7];

        private void recordRaid(int gateRank, boolean success, boolean emergencyOpened) {
            int rank = clamp(gateRank, 1, 6);
            raidsByRank[rank]++;
            if (!success) failuresByRank[rank]++;
            if (emergencyOpened) emergenciesByRank[rank]++;
        }

        public long raids(int gateRank) { return raidsByRank[clamp(gateRank, 1, 6)]; }
        public long failures(int gateRank) { return failuresByRank[clamp(gateRank, 1, 6)]; }
        public long emergencies(int gateRank) { return emergenciesByRank[clamp(gateRank, 1, 6)]; }

        public long totalRaids() {
            long sum = 0L;
            for (int rank = 1; rank <= 6; rank++) sum += raidsByRank[rank];
            return sum;
        }

        public long totalFailures() {
            long sum = 0L;
            for (int rank = 1; rank <= 6; rank++) sum += failuresByRank[rank];
            return sum;
        }

        public long totalEmergencies() {
            long sum = 0L;
            for (int rank = 1; rank <= 6; rank++) sum += emergenciesByRank[rank];
            return sum;
        }

        public long eliteFailures() {
            return failuresByRank[5] + failuresByRank[6];
        }

        /**
         * Ranks 1 through 6 are labelled E, D, C, B, A and S in this line.
         */
        public String gateMixSummary() {
            return "E " + raidsByRank[1] + " | D " + raidsByRank[2] + " | C " + raidsByRank[3]
                    + " | B " + raidsByRank[4] + " | A " + raidsByRank[5] + " | S " + raidsByRank[6]
                    + " | total " + totalRaids();
        }

        /**
         * Covers only ranks 5 and 6, the only ranks for which raid resolution opens emergencies.
         */
        public String emergencySummary() {
            return "A failures " + failuresByRank[5] + " -> " + emergenciesByRank[5] + " emergency"
                    + " | S failures " + failuresByRank[6] + " -> " + emergenciesByRank[6] + " emergency"
                    + " | total " + totalEmergencies();
        }
    }
}

/*
 * Runs the Hunter society simulation for a clamped number of days against the world's live saved
 * data, then audits the outcome and returns a report of named pass/fail checks. Snapshot.capture
 * records aggregate counters and per-Hunter state before and after the day loop, and most checks
 * compare those two snapshots or scan the final saved data. During the loop, per-day deltas of the
 * shared SimulationMetrics and saved-data counters become progress lines for an optional sink.
 * After the loop, several checks defer to diagnostics and audits exposed by other subsystems, and
 * two probes round-trip records through save and load. Because the cycles write to the real saved
 * data, running the test advances the society's state.
 */
package com.welrebex.huntersociety.debug;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.GateRightsOffer;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterAffiliationStatus;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.RankerAssignment;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.gate.GateWorldRuntime;
import com.welrebex.huntersociety.gate.NaturalGateRarity;
import com.welrebex.huntersociety.guild.GuildProgressionRules;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.guild.NpcGuildRegistry;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.hunter.HunterPopulationRules;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.HunterSocietyIntegrityManager;
import com.welrebex.huntersociety.hunter.IndependentHunterWorldRuntime;
import com.welrebex.huntersociety.market.FreeAgentMarket;
import com.welrebex.huntersociety.market.HunterRecruitmentAI;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.ranking.HunterSocietyLeaderboard;
import com.welrebex.huntersociety.ranking.HunterWorldLeaderboard;
import com.welrebex.huntersociety.simulation.HunterSocietySimulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/** Simulates a number of days and checks the Hunter society's invariants. */
public final class HunterSocietySelfTest {
    public static final int DEFAULT_DAYS = 30;
    /**
     * Upper bound for the day count; run clamps any larger request down to this value.
     */
    public static final int MAX_DAYS = 365;

    /**
     * Holds only static members, so instances are never created.
     */
    private HunterSocietySelfTest() {}

    /**
     * Convenience overload that passes a null sink, so no per-day progress lines are produced and
     * only the final Report is returned.
     */
    public static Report run(MinecraftServer server, int requestedDays) {
        return run(server, requestedDays, null);
    }

    /**
     * Runs {@code requestedDays} simulation cycles (clamped to 1..365), reporting
     * per-day progress to {@code progressSink} when it is not null, and then
     * evaluates all checks.
     */
    public static Report run(MinecraftServer server, int requestedDays, Consumer<Component> progressSink) {
        // Clamps the request into 1..MAX_DAYS, so 0 or a negative request runs one day and a
        // request of 1000 runs 365.
        int days = Math.max(1, Math.min(MAX_DAYS, requestedDays));
        ServerLevel level = server.overworld();
        // Guilds are bootstrapped before the baseline snapshot so that the before/after comparison
        // starts from a populated guild set.
        NpcGuildBootstrap.ensureNpcGuildsNow(server);
        GuildSavedData slrData = GuildSavedData.get(level);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(level);
        // Baseline for every delta-based check below; it holds counters and a per-Hunter copy, not
        // live references to profiles.
        Snapshot before = Snapshot.capture(slrData, societyData);
        // Sums what each runCycle call returns; the Guild activity check later requires at least
        // days times the managed-guild count.
        int guildSteps = 0;
        // One metrics object is shared by every cycle, so its totals are cumulative and per-day
        // figures come from before/after differences.
        HunterSocietySimulation.SimulationMetrics simulationMetrics = new HunterSocietySimulation.SimulationMetrics();
        // Controls how often an unremarkable day is reported; notable days are reported
        // regardless.
        int interval = progressInterval(days);
        // Size of the early and late windows used to measure raid retention. For 30 days: 30/5=6,
        // min(30,6)=6, max(5,6)=6, min(30,6)=6. For 10 days: 10/5=2, raised to 5. For 3 days the
        // result is capped at 3. For 365 days: 73, capped to 30. When days is under twice the
        // window, the two windows overlap.
        int activityWindowDays = Math.max(1, Math.min(days, Math.max(5, Math.min(30, days / 5))));
        long earlyWindowRaids = 0L;
        long lateWindowRaids = 0L;
        for (int day = 0; day < days; day++) {
            // Cumulative counters are read before the cycle so that each one can be turned into a
            // single-day delta after runCycle returns.
            long raidBeforeDay = simulationMetrics.totalRaids();
            long failuresBeforeDay = simulationMetrics.totalFailures();
            long emergenciesBeforeDay = simulationMetrics.totalEmergencies();
            long deadBeforeDay = countDeadHunters(societyData);
            // Sized 7 so that rank numbers 1..6 can index it directly; slot 0 is never written and
            // stays zero.
            long[] rankRaidBeforeDay = new long[7];
            for (int rank = 1; rank <= 6; rank++) {
                rankRaidBeforeDay[rank] = simulationMetrics.raids(rank);
            }
            long acquisitionsBeforeDay = societyData.getAcquisitionsCompleted();
            // Advances the simulation by one cycle, with both flags false, and feeds the shared
            // metrics.
            guildSteps += HunterSocietySimulation.runCycle(server, false, false, simulationMetrics);
            // The cycle number after this step selects which operation records belong to this day.
            long currentCycle = societyData.getSimulationCycle();
            long dailyRaids = simulationMetrics.totalRaids() - raidBeforeDay;
            // The first activityWindowDays days feed the early average.
            if (day < activityWindowDays) {
                earlyWindowRaids += dailyRaids;
            }
            // The last activityWindowDays days feed the late average; with overlapping windows,
            // one day can count toward both.
            if (day >= days - activityWindowDays) {
                lateWindowRaids += dailyRaids;
            }
            long dailyFailures = simulationMetrics.totalFailures() - failuresBeforeDay;
            // Successes are derived as raids minus failures and floored at zero, so an
            // inconsistent delta never prints as negative.
            long dailySuccesses = Math.max(0L, dailyRaids - dailyFailures);
            long dailyEmergencies = simulationMetrics.totalEmergencies() - emergenciesBeforeDay;
            // Floored at zero in case the acquisitions counter goes down within a cycle.
            long dailyAcquisitions = Math.max(0L, societyData.getAcquisitionsCompleted() - acquisitionsBeforeDay);
            long[] dailyRankRaids = new long[7];
            for (int rank = 1; rank <= 6; rank++) {
                dailyRankRaids[rank] = simulationMetrics.raids(rank) - rankRaidBeforeDay[rank];
            }
            // Injuries and deaths come from this cycle's operation records, which may cover deaths
            // the status scan does not.
            DailyOperationStats operationStats = dailyOperationStats(societyData, currentCycle);
            long deadAfterDay = countDeadHunters(societyData);
            // Counting DEAD profiles gives a second death figure; a drop in that count is floored
            // at zero.
            long dailyDeaths = Math.max(0L, deadAfterDay - deadBeforeDay);
            // The larger of the two sources is reported. For example, a status delta of 0 and
            // recorded deaths of 2 give 2.
            dailyDeaths = Math.max(dailyDeaths, operationStats.deaths);
            // A day is notable when it has any emergency, death or acquisition; such days are
            // always reported, and in bold.
            boolean notable = dailyEmergencies > 0L || dailyDeaths > 0L || dailyAcquisitions > 0L;
            // The first and last day are always scheduled. With interval 5 and 120 days, the
            // scheduled days are 1, 5, 10, ..., 120, plus any notable day.
            boolean scheduled = day == 0 || day == days - 1 || (day + 1) % interval == 0;
            if (progressSink != null && (scheduled || notable)) {
                progressSink.accept(progressLine(day + 1, days, currentCycle, dailyRaids, dailySuccesses, dailyFailures,
                        dailyRankRaids, operationStats.injuries, dailyDeaths, dailyEmergencies,
                        dailyAcquisitions, notable));
            }
        }
        // The bootstrap runs again after the loop so that the guild-count check sees guilds
        // re-created after acquisitions retired some.
        NpcGuildBootstrap.ensureNpcGuildsNow(server);
        // Saved-data handles are fetched again so that every later check reads whatever instances
        // the level holds after the run.
        slrData = GuildSavedData.get(level);
        societyData = HunterSocietySavedData.get(level);
        Snapshot after = Snapshot.capture(slrData, societyData);

        List<Result> results = new ArrayList<>();
        // Any duplicate name among managed guilds fails the Guilds check, whatever the count.
        int duplicateNames = duplicateManagedGuildNames(slrData, societyData);
        // The expected active count is the larger of the official definition count and 200 minus
        // retired guilds. For example, 150 official definitions and 10 retired give max(150, 190)
        // = 190.
        int expectedActiveNpcGuilds =
                Math.max(NpcGuildRegistry.officialDefinitions().size(),
                200 - societyData.retiredGuildDefinitions().size());
        results.add(passFail("Guilds", after.managedGuilds >= expectedActiveNpcGuilds && duplicateNames == 0,
                after.managedGuilds + "/" + expectedActiveNpcGuilds + " active | retired by acquisition "
                        + societyData.retiredGuildDefinitions().size() + " | duplicate names " + duplicateNames));
        HunterSocietyLeaderboard.RankingSnapshot ranking = HunterSocietyLeaderboard.snapshot(level);
        // A compact top list has exactly min(50, total) entries. For example, 30 guilds should
        // produce 30 entries.
        int expectedTop = Math.min(50, ranking.totalGuilds());
        boolean compactTopSelection = ranking.top50().size() == expectedTop;
        // Ranks must run 1, 2, 3 ... with no gap or repeat; the first mismatch fails the check.
        for (int index = 0; index < ranking.top50().size(); index++) {
            if (ranking.top50().get(index).rank() != index + 1) {
                compactTopSelection = false;
                break;
            }
        }
        results.add(passFail("Leaderboard", compactTopSelection,
                "Top " + ranking.top50().size() + " / " + ranking.totalGuilds() + " total"));
        // The second argument is null here, so the snapshot is taken without any player-specific
        // context.
        HunterWorldLeaderboard.RankingSnapshot hunterRanking = HunterWorldLeaderboard.snapshot(level, null);
        HunterPopulationRules.PopulationSnapshot hunterPopulation = HunterPopulationRules.snapshot(societyData);
        int worldSRanks = hunterPopulation.countRank("S");
        // The world S-rank target comes from the population snapshot; the check below allows two
        // above it.
        int worldSRankLimit = HunterPopulationRules.worldSRankTarget(hunterPopulation);
        int koreaSRanks = hunterPopulation.countrySRanks("Korea");
        int koreaSRankLimit = HunterPopulationRules.countrySRankTarget(hunterPopulation, "Korea");
        // Null entries are skipped; at least five national-level Hunters are required for the
        // population check to pass.
        long nationalHunters = societyData.allHunterProfiles().stream()
                .filter(hunter -> hunter != null && hunter.nationalLevel)
                .count();
        // Only the size of the Hunter top list is checked here, not the sequence of its ranks.
        boolean compactHunterTop = hunterRanking.top50().size()
                == Math.min(50, hunterRanking.totalHunters());
        // S-rank counts get a slack of 2, and the Korea limit has a floor of 20. For example, a
        // world target of 12 allows 14, and a Korea target of 8 allows max(20, 8) + 2 = 22.
        boolean hunterPopulationControlled = worldSRanks <= worldSRankLimit + 2
                && koreaSRanks <= Math.max(20, koreaSRankLimit) + 2
                && nationalHunters >= 5L;
        // An empty ranking fails; otherwise the first entry must carry the expected name and rank
        // 1.
        boolean activeRankingCoherent = !hunterRanking.top50().isEmpty()
                && "Thomas Andre".equals(hunterRanking.top50().get(0).name())
                && hunterRanking.top50().get(0).rank() == 1;
        results.add(passFail("World Hunter ranking", compactHunterTop && hunterPopulationControlled
                && activeRankingCoherent,
                "Top " + hunterRanking.top50().size() + " / " + hunterRanking.totalHunters()
                        + " Hunters | ranks E " + hunterPopulation.countRank("E")
                        + " D " + hunterPopulation.countRank("D")
                        + " C " + hunterPopulation.countRank("C")
                        + " B " + hunterPopulation.countRank("B")
                        + " A " + hunterPopulation.countRank("A")
                        + " S " + worldSRanks + "/" + worldSRankLimit
                        + " | Korea S " + koreaSRanks + "/" + koreaSRankLimit
                        + " | Nation " + nationalHunters));

        // Cycle, raid and clear advances are before/after differences of the snapshots, not of the
        // loop's metrics.
        long cycleAdvance = after.cycle - before.cycle;
        long raidAdvance = after.totalGuildRaids - before.totalGuildRaids;
        long clearAdvance = after.totalClears - before.totalClears;
        double earlyRaidsPerDay = earlyWindowRaids / (double) activityWindowDays;
        double lateRaidsPerDay = lateWindowRaids / (double) activityWindowDays;
        // If the early window had no raids, the ratio is set to 1.0, which avoids a division by
        // zero and counts as full retention. For example, 60 early raids over 6 days (10/d) and 30
        // late raids (5/d) give 0.50.
        double retentionRatio = earlyRaidsPerDay <= 0.0D ? 1.0D : lateRaidsPerDay / earlyRaidsPerDay;
        // Retention is only enforced for runs of at least 60 days; shorter runs pass this part
        // automatically.
        boolean minimumActivityReached = days < 60 || retentionRatio >= 0.40D;
        // Requires exactly one cycle per day, at least one guild step per managed guild per day
        // (with a floor of one guild), and at least one raid. For example, 30 days and 190 guilds
        // need at least 5700 steps.
        boolean simulationActive = cycleAdvance == days && guildSteps >= days * Math.max(1, after.managedGuilds)
                && raidAdvance > 0L && minimumActivityReached;
        results.add(passFail("Guild activity", simulationActive,
                "+" + raidAdvance + " raids | +" + clearAdvance + " clears | cycle +" + cycleAdvance
                        + " | first " + activityWindowDays + "d "
                        + String.format(Locale.ROOT, "%.1f", earlyRaidsPerDay)
                        + "/d -> last " + activityWindowDays + "d "
                        + String.format(Locale.ROOT, "%.1f", lateRaidsPerDay) + "/d ("
                        + String.format(Locale.ROOT, "%.0f%%", retentionRatio * 100.0D) + ")"
                        + " | critical " + before.criticalGuilds + " -> " + after.criticalGuilds
                        + " | below target " + before.guildsBelowTarget + " -> " + after.guildsBelowTarget));

        // Rank indices follow rankMix: 1=E through 6=S. Every share is zero when no raids
        // happened, and that case fails gateMixOk below.
        long gateRaidsTotal = simulationMetrics.totalRaids();
        double sRankShare = gateRaidsTotal <= 0L ? 0.0D : simulationMetrics.raids(6) / (double) gateRaidsTotal;
        // Share of raids at rank 5 or 6; it is capped at 20% in gateMixOk.
        double eliteShare = gateRaidsTotal <= 0L ? 0.0D
                : (simulationMetrics.raids(5)
                        + simulationMetrics.raids(6)) / (double) gateRaidsTotal;
        // Share of raids at rank 3 or higher; it has minimum values on long runs.
        double ordinaryShare = gateRaidsTotal <= 0L ? 0.0D
                : (simulationMetrics.raids(3)
                        + simulationMetrics.raids(4)
                        + simulationMetrics.raids(5)
                        + simulationMetrics.raids(6)) / (double) gateRaidsTotal;
        // Share of raids at rank 4 or higher.
        double challengingShare = gateRaidsTotal <= 0L ? 0.0D
                : (simulationMetrics.raids(4)
                        + simulationMetrics.raids(5)
                        + simulationMetrics.raids(6)) / (double) gateRaidsTotal;
        // Same rank-5-plus-6 sum as eliteShare, but checked against a minimum (0.5%) on 300-day
        // runs rather than a maximum.
        double majorShare = gateRaidsTotal <= 0L ? 0.0D
                : (simulationMetrics.raids(5)
                        + simulationMetrics.raids(6)) / (double) gateRaidsTotal;
        // On runs shorter than 100 days, no minimum mix is required; the minimums tighten again at
        // 300 days.
        boolean maturedGateMix = true;
        if (days >= 100) {
            maturedGateMix = ordinaryShare >= 0.14D && challengingShare >= 0.025D;
        }
        if (days >= 300) {
            maturedGateMix = maturedGateMix && ordinaryShare >= 0.18D && challengingShare >= 0.05D && majorShare >= 0.005D;
        }
        // S-rank raids may be at most 2% of all raids, and rank 5 and 6 raids together at most
        // 20%, on runs of any length.
        boolean gateMixOk = gateRaidsTotal > 0L && sRankShare <= 0.02D && eliteShare <= 0.20D && maturedGateMix;
        results.add(passFail("Simulated Gate mix", gateMixOk,
                simulationMetrics.gateMixSummary()
                        + " | C+ " + String.format(Locale.ROOT, "%.1f%%", ordinaryShare * 100.0D)
                        + " | B+ " + String.format(Locale.ROOT, "%.1f%%", challengingShare * 100.0D)
                        + " | A+ " + String.format(Locale.ROOT, "%.1f%%", majorShare * 100.0D)
                        + " | S " + String.format(Locale.ROOT, "%.1f%%", sRankShare * 100.0D)));

        long eliteFailures = simulationMetrics.eliteFailures();
        long totalEmergencies = simulationMetrics.totalEmergencies();
        // Emergencies may not exceed 30% of high-rank failures, nor one per simulated day.
        long maximumEmergencies = Math.max(1L, (long) Math.ceil(eliteFailures * 0.30D));
        // For example, 10 elite failures allow ceil(3.0) = 3 emergencies, and 0 elite failures
        // still allow 1. A 2-day run can never pass with 3 emergencies, because of the per-day
        // cap.
        boolean emergencyRateOk = totalEmergencies <= maximumEmergencies && totalEmergencies <= days;
        results.add(passFail("Emergency escalation", emergencyRateOk,
                simulationMetrics.emergencySummary()
                        + " | high-rank failure escalation "
                        + String.format(Locale.ROOT, "%.1f%%",
                        eliteFailures <= 0L ? 0.0D : totalEmergencies * 100.0D / eliteFailures)));

        // Level caps are checked for every managed guild; new level-10 guilds are judged only when
        // they were not at level 10 in the baseline.
        int rankLevelViolations = guildLevelViolations(slrData, societyData);
        int invalidLevelTen = invalidNewLevelTens(slrData, societyData, before.levelTenGuilds);
        results.add(passFail("Lv.10 rules", rankLevelViolations == 0 && invalidLevelTen == 0,
                "cap violations " + rankLevelViolations + " | invalid new Lv10 " + invalidLevelTen));

        int profileInvalid = hunterDataViolations(societyData);
        // Passes only when at least one profile exists and no validation rule fails.
        results.add(passFail("Hunter profiles", after.hunterProfiles > 0 && profileInvalid == 0,
                before.hunterProfiles + " -> " + after.hunterProfiles + " | invalid " + profileInvalid));

        // Hunter raids and training are summed over all profiles, including ones created during
        // the run.
        long raidAdvance_hunter = after.totalHunterRaids - before.totalHunterRaids;
        long trainingAdvance = after.totalTraining - before.totalTraining;
        // Only Hunters present in the baseline can count as progressed.
        int progressedHunters = progressedHunters(before.hunters, societyData);
        results.add(passFail("Hunter activity", raidAdvance_hunter > 0L && trainingAdvance > 0L && progressedHunters > 0,
                "+" + raidAdvance_hunter + " raids | +" + trainingAdvance + " training | "
                        + progressedHunters + " progressed"));

        int injuryViolations = injuryViolations(societyData);
        // injuredHunters counts every profile whose isAvailable() is false, so the 25% ceiling
        // applies to all unavailable Hunters. For example, 30 of 200 gives 15%.
        double injuryRate = after.hunterProfiles == 0 ? 0.0D : after.injuredHunters / (double) after.hunterProfiles;
        results.add(passFail("Injuries", injuryViolations == 0 && injuryRate <= 0.25D,
                after.injuredHunters + " injured ("
                        + String.format(Locale.ROOT, "%.1f", injuryRate * 100.0D)
                        + "%) | invalid " + injuryViolations));

        // Rank and potential must stay identical for every Hunter that existed before the run.
        int rankMutations = rankChanges(before.hunters, societyData);
        int potentialMutations = potentialChanges(before.hunters, societyData);
        results.add(passFail("Rank stability", rankMutations == 0 && potentialMutations == 0,
                "rank changes " + rankMutations + " | potential rerolls " + potentialMutations));

        // Hunters that belonged, before the run, to a guild outside the managed set must not have
        // been changed by the simulation.
        int playerHunterTouched = playerOrOtherHunterChanges(before, societyData);
        results.add(passFail("Player safety", playerHunterTouched == 0,
                playerHunterTouched + " non-NPC Hunter profile(s) auto-simulated"));
        // Counts Hunters in such guilds whose injury should have healed within the simulated days
        // but are still injured or recovering.
        int stuckPlayerRecoveries = stuckPlayerGuildRecoveries(before, societyData, days);
        results.add(passFail("Player-guild recovery", stuckPlayerRecoveries == 0,
                stuckPlayerRecoveries
                        + " Hunter(s) still injured/recovering after their original recovery window"));

        // economyViolations refreshes the salary and market value of each rostered Hunter's live
        // profile before checking them.
        int economyViolations = economyViolations(slrData, societyData);
        long income = after.totalEconomyIncome - before.totalEconomyIncome;
        long expenses = after.totalEconomyExpenses - before.totalEconomyExpenses;
        double criticalRate = after.managedGuilds == 0 ? 0.0D
                : after.criticalGuilds / (double) after.managedGuilds;
        // Some expenses must have been incurred, and at most 35% of managed guilds may be
        // CRITICAL. For example, 60 critical out of 190 gives about 31.6%.
        boolean economyOk = economyViolations == 0 && expenses > 0L && criticalRate <= 0.35D;
        results.add(passFail("Economy", economyOk,
                "treasury " + before.totalTreasury + " -> " + after.totalTreasury
                        + " | +" + income + " income | +" + expenses + " expenses | critical "
                        + after.criticalGuilds + " | invalid " + economyViolations));
        int marketViolations = marketViolations(slrData, societyData);
        long marketCandidateAdvance = after.marketCandidates - before.marketCandidates;
        long marketOfferAdvance = after.marketOffers - before.marketOffers;
        long marketHireAdvance = after.marketHires - before.marketHires;
        // Rejections are the combined growth of the three rejection counters and are only
        // reported, never checked.
        long marketRejectedAdvance = after.marketRejectedFit + after.marketRejectedBudget
                + after.marketRejectedCandidate - before.marketRejectedFit
                - before.marketRejectedBudget - before.marketRejectedCandidate;
        // Candidate evaluation is required only when some guild was below its roster target before
        // or after the run.
        boolean rosterPressureExpected = before.guildsBelowTarget > 0 || after.guildsBelowTarget > 0;
        // Offers must grow at least as much as hires, because a hire follows an offer.
        boolean marketOk = marketViolations == 0
                && (!rosterPressureExpected || marketCandidateAdvance > 0L)
                && marketOfferAdvance >= marketHireAdvance;
        HunterRecruitmentAI.RolePriorityDiagnostics recruitmentDiagnostics =
                HunterRecruitmentAI.rolePriorityDiagnostics();
        // The recruitment rule diagnostics are computed independently of the simulated world; all
        // of them must pass.
        boolean recruitmentRulesOk = recruitmentDiagnostics.allPassed();
        results.add(passFail("Recruitment AI", marketOk && recruitmentRulesOk,
                "+" + marketCandidateAdvance + " candidates | +" + marketOfferAdvance + " offers | +"
                        + marketHireAdvance + " hires | +" + marketRejectedAdvance + " rejected | roster gaps "
                        + before.guildsBelowTarget + " -> " + after.guildsBelowTarget
                        + " | role logic " + recruitmentDiagnostics.passed() + "/"
                        + recruitmentDiagnostics.total() + " | invalid " + marketViolations));
        int transferViolations = transferViolations(slrData, societyData);
        long transferAttemptAdvance = after.transferAttempts - before.transferAttempts;
        long transferSaleAdvance = after.transferCompleted - before.transferCompleted;
        long transferValueAdvance = after.transferValue - before.transferValue;
        long transferCounterAdvance = after.transferCounters - before.transferCounters;
        HunterTransferMarket.TransferDiagnostics transferDiagnostics = HunterTransferMarket.diagnostics();
        // Deals may exceed new attempts only by the number of offers already open before the run,
        // since those can complete without a new attempt. At least one new attempt is required.
        boolean transferOk = transferViolations == 0 && transferDiagnostics.allPassed()
                && transferAttemptAdvance > 0L && transferSaleAdvance >= 0L
                && transferSaleAdvance <= transferAttemptAdvance + before.openTransferOffers;
        results.add(passFail("Transfer market", transferOk,
                "+" + transferAttemptAdvance + " attempts | +" + transferSaleAdvance + " deals | +"
                        + transferValueAdvance + " value | +" + transferCounterAdvance + " counters | open "
                        + before.openTransferOffers + " -> " + after.openTransferOffers
                        + " | negotiation logic " + transferDiagnostics.passed() + "/"
                        + transferDiagnostics.total() + " | invalid " + transferViolations));
        int freeAgentViolations = freeAgentViolations(slrData, societyData);
        // The before count comes from the snapshot (living FREE_AGENT Hunters), while the after
        // count is delegated to FreeAgentMarket.count.
        int freeAgentsBefore = countFreeAgents(before.hunters);
        int freeAgentsAfter = FreeAgentMarket.count(societyData);
        // Only affiliation consistency decides this check; the free-agent counts are shown for
        // information.
        results.add(passFail("Free agents", freeAgentViolations == 0,
                freeAgentsBefore + " -> " + freeAgentsAfter + " free agents | affiliation invalid "
                        + freeAgentViolations));
        // The duplicate-affiliation count comes from the guild data; both it and the metadata
        // check must be zero.
        int duplicateMembership = PlayerGuildMembership.duplicateAffiliationCount(slrData);
        int membershipViolations = membershipViolations(slrData, societyData);
        PlayerGuildMembership.MembershipDiagnostics membershipDiagnostics =
                PlayerGuildMembership.diagnostics();
        results.add(passFail("Guild membership",
                duplicateMembership == 0 && membershipViolations == 0 && membershipDiagnostics.allPassed(),
                "duplicate affiliations " + duplicateMembership
                        + " | metadata invalid " + membershipViolations
                        + " | membership logic " + membershipDiagnostics.passed() + "/"
                        + membershipDiagnostics.total()));
        // The next several checks pass only when the named subsystem's own diagnostics all pass;
        // the detail prints its passed/total counts.
        HunterSocietyIntegrityManager.RuntimeDiagnostics injuredReturnDiagnostics =
                HunterSocietyIntegrityManager.runtimeDiagnostics();
        results.add(passFail("Runtime: injured return", injuredReturnDiagnostics.allPassed(),
                "RETURNING persistence and RECOVERING hand-off "
                        + injuredReturnDiagnostics.passed() + "/" + injuredReturnDiagnostics.total()));
        IndependentHunterWorldRuntime.RuntimeDiagnostics independentDiagnostics =
                IndependentHunterWorldRuntime.runtimeDiagnostics();
        results.add(passFail("Runtime: Independent lifecycle", independentDiagnostics.allPassed(),
                "travel/prep/raid/return, persistence, ghost recovery and observers "
                        + independentDiagnostics.passed() + "/" + independentDiagnostics.total()));
        IndependentHunterWorldRuntime.RuntimeAudit independentAudit =
                IndependentHunterWorldRuntime.audit(societyData);
        // Passes only on zero audit violations; the "/5" in the detail is fixed text, not a limit
        // read from the audit.
        boolean independentGroupsOk = independentAudit.violations() == 0;
        results.add(passFail("Runtime: Independent groups", independentGroupsOk,
                "active " + independentAudit.activeGroups()
                        + "/5"
                        + " | malformed " + independentAudit.malformedActivities()
                        + " | excess " + independentAudit.excessGroups()
                        + " | duplicate Gate targets " + independentAudit.duplicateTargetGroups()));
        GateWorldRuntime.ObserverDiagnostics gateObserverDiagnostics =
                GateWorldRuntime.observerDiagnostics();
        results.add(passFail("Runtime: Gate observers", gateObserverDiagnostics.allPassed(),
                "per-player add/remove isolation "
                        + gateObserverDiagnostics.passed() + "/" + gateObserverDiagnostics.total()));
        NaturalGateRarity.GateRarityDiagnostics naturalGateRarity =
                NaturalGateRarity.diagnostics();
        // The rarity numbers in the detail are fixed text; pass or fail depends only on the
        // subsystem's diagnostics.
        results.add(passFail("Runtime: natural Gate rarity", naturalGateRarity.allPassed(),
                "E/D/C/B/A/S 35/25/18/12/9/1 | S blocked -> A | logic "
                        + naturalGateRarity.passed() + "/" + naturalGateRarity.total()));
        GateEntryManager.RuntimeDiagnostics joinGateDiagnostics =
                GateEntryManager.runtimeDiagnostics();
        results.add(passFail("Runtime: JOIN RAID", joinGateDiagnostics.allPassed(),
                "target, distance, occupied-party, helper de-duplication, cleanup "
                        + "and Gate re-entry guards "
                        + joinGateDiagnostics.passed() + "/" + joinGateDiagnostics.total()));
        // Builds a throwaway assignment with a random guild id and fixed values and round-trips it
        // through save and load; the probe is not added to the society data in this method.
        RankerAssignment rankerDutyProbe = new RankerAssignment();
        rankerDutyProbe.guildId = UUID.randomUUID();
        rankerDutyProbe.type = "RAID";
        rankerDutyProbe.title = "Self-test duty";
        rankerDutyProbe.dueCycle = 42L;
        rankerDutyProbe.rewardGold = 2500L;
        RankerAssignment rankerDutyLoaded =
                RankerAssignment.load(rankerDutyProbe.save());
        // The title is set but not compared after loading; only guild id presence, type, due cycle
        // and reward are checked.
        boolean rankerDutyPersistence = rankerDutyLoaded.guildId != null
                && "RAID".equals(rankerDutyLoaded.type)
                && rankerDutyLoaded.dueCycle == 42L
                && rankerDutyLoaded.rewardGold == 2500L;
        results.add(passFail("Ranker: duty persistence", rankerDutyPersistence,
                "assignment, deadline and reward survive save/load"));
        // Same round-trip probe for a Gate-rights offer: the three ids must come back non-null,
        // and the amount and round must match.
        GateRightsOffer rightsProbe =
                new GateRightsOffer();
        rightsProbe.gateId = UUID.randomUUID();
        rightsProbe.buyerGuildId = UUID.randomUUID();
        rightsProbe.sellerGuildId = UUID.randomUUID();
        rightsProbe.amount = 12500L;
        rightsProbe.round = 2;
        GateRightsOffer rightsLoaded =
                GateRightsOffer.load(rightsProbe.save());
        boolean gateRightsPersistence = rightsLoaded.gateId != null
                && rightsLoaded.buyerGuildId != null
                && rightsLoaded.sellerGuildId != null
                && rightsLoaded.amount == 12500L
                && rightsLoaded.round == 2;
        results.add(passFail("Market: Gate rights persistence", gateRightsPersistence,
                "owner negotiation, price and round survive save/load"));
        // Pass requires the bridge API to be ready and ranks 7, 8 and 9 to map to the expected
        // labels; whether the addon is loaded only selects the detail text.
        boolean dungeonExpansionBridge =
                DungeonExpansionCompatibility.apiReady()
                        && "SS".equals(DungeonExpansionCompatibility
                                .rankLabel(7))
                        && "NATIONAL".equals(DungeonExpansionCompatibility
                                .rankLabel(8))
                        && "GOD".equals(DungeonExpansionCompatibility
                                .rankLabel(9));
        results.add(passFail("Compat: Dungeon Expansion", dungeonExpansionBridge,
                DungeonExpansionCompatibility.isLoaded()
                        ? "0.30+ API bridge resolved | ranks SS/NATIONAL/GOD enabled"
                        : "optional addon not installed | bridge safely dormant"));
        // Audits the loaded world directly through the server, rather than through the snapshots
        // taken above.
        HunterSocietyIntegrityManager.IntegrityAudit runtimeIntegrity =
                HunterSocietyIntegrityManager.audit(server);
        GateEntryManager.RuntimeAudit entryRuntimeAudit =
                GateEntryManager.audit(server);
        // The independent-group audit is counted again here, so a violation there fails both this
        // check and "Runtime: Independent groups".
        boolean loadedWorldRuntimeOk = runtimeIntegrity.violations() == 0
                && independentAudit.violations() == 0
                && entryRuntimeAudit.violations() == 0;
        results.add(passFail("Runtime: loaded-world cleanup", loadedWorldRuntimeOk,
                "integrity " + runtimeIntegrity.violations()
                        + " | orphan helpers " + entryRuntimeAudit.orphanHelpers()
                        + " | stale Gate locks " + entryRuntimeAudit.stalePlayerOccupancies()
                        + " | expired bypass/prompt " + entryRuntimeAudit.expiredBypasses()
                        + "/" + entryRuntimeAudit.expiredPrompts()));

        // The Report carries the clamped day count, the cycle range, three before/after averages
        // and every check result.
        int passed = 0;
        for (Result result : results) {
            if (result.passed) passed++;
        }
        return new Report(days, before.cycle, after.cycle,
                before.avgHunterLevel(), after.avgHunterLevel(),
                before.avgHunterPower(), after.avgHunterPower(),
                before.avgTreasury(), after.avgTreasury(),
                results, passed, results.size() - passed);
    }

    /**
     * Runs of up to 100 days are reported every day; longer runs every fifth day. Both of the
     * first two branches return 1.
     */
    private static int progressInterval(int days) {
        if (days <= 30) return 1;
        if (days <= 100) return 1;
        return 5;
    }

    /**
     * Null entries are skipped; the count is compared before and after each cycle to derive
     * deaths.
     */
    private static long countDeadHunters(HunterSocietySavedData data) {
        long dead = 0L;
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            if (hunter != null && hunter.status == HunterLifeStatus.DEAD) dead++;
        }
        return dead;
    }

    /**
     * Sums injuries and deaths over every record whose cycle equals the given one, with negative
     * counts floored at zero. The whole history is scanned once per simulated day.
     */
    private static DailyOperationStats dailyOperationStats(HunterSocietySavedData data, long cycle) {
        long injuries = 0L;
        long deaths = 0L;
        for (GuildOperationRecord record : data.operationHistory()) {
            if (record == null || record.cycle != cycle) continue;
            injuries += Math.max(0, record.injuries);
            deaths += Math.max(0, record.deaths);
        }
        return new DailyOperationStats(injuries, deaths);
    }

    /**
     * Builds one chat line: a fixed prefix, localized day, cycle and raid segments, success and
     * failure counts, and the per-rank raid mix. Injury, death, emergency and acquisition segments
     * are appended only when their count is positive.
     */
    private static Component progressLine(int day, int days, long cycle, long raids, long successes,
                                          long failures, long[] ranks, long injuries, long deaths,
                                          long emergencies, long acquisitions, boolean notable) {
        MutableComponent line = Component.literal("[SIM ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.translatable("message.hunter_society.selftest.day", day, days)
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.translatable("message.hunter_society.selftest.cycle", cycle)
                        .withStyle(ChatFormatting.DARK_AQUA))
                .append(Component.translatable("message.hunter_society.selftest.raids", raids)
                        .withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(successes + " ✓").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(failures + " ✕").withStyle(failures > 0 ? ChatFormatting.RED : ChatFormatting.GRAY))
                .append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(rankMix(ranks)).withStyle(ChatFormatting.GRAY));
        if (injuries > 0) {
            line.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("message.hunter_society.selftest.injuries", injuries)
                            .withStyle(ChatFormatting.YELLOW));
        }
        if (deaths > 0) {
            line.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("message.hunter_society.selftest.deaths", deaths)
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        if (emergencies > 0) {
            line.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("message.hunter_society.selftest.emergencies", emergencies)
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        if (acquisitions > 0) {
            line.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("message.hunter_society.selftest.acquisitions", acquisitions)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Bolding the root style of the line makes every appended part bold unless that part sets
        // its own style.
        if (notable) line.withStyle(ChatFormatting.BOLD);
        return line;
    }

    /**
     * Reads indices 1..6 as E, D, C, B, A, S, so the array must have at least 7 slots; slot 0 is
     * ignored.
     */
    private static String rankMix(long[] ranks) {
        return "E " + ranks[1]
                + " D " + ranks[2]
                + " C " + ranks[3]
                + " B " + ranks[4]
                + " A " + ranks[5]
                + " S " + ranks[6];
    }

    /**
     * Wraps the arguments in a Result, to keep the check list above concise.
     */
    private static Result passFail(String name, boolean passed, String detail) {
        return new Result(name, passed, detail);
    }

    /**
     * Names are trimmed and lower-cased before comparison, so "Alpha " and "alpha" collide. Three
     * guilds sharing one name count as 2 duplicates. A null name is keyed as empty, and profiles
     * whose guild is missing are skipped.
     */
    private static int duplicateManagedGuildNames(GuildSavedData slrData, HunterSocietySavedData societyData) {
        Set<String> names = new HashSet<>();
        int duplicates = 0;
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) continue;
            String key = guild.name == null ? "" : guild.name.trim().toLowerCase(Locale.ROOT);
            if (!names.add(key)) duplicates++;
        }
        return duplicates;
    }

    /**
     * A profile whose guild cannot be found counts as a violation, just like a level outside
     * 1..10.
     */
    private static int guildLevelViolations(GuildSavedData slrData, HunterSocietySavedData societyData) {
        int violations = 0;
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null || guild.level < 1 || guild.level > 10) violations++;
        }
        return violations;
    }

    /**
     * Skips missing guilds, guilds not at level 10, and guilds already at 10 in the baseline;
     * every other level-10 guild must satisfy canReachLevel10.
     */
    private static int invalidNewLevelTens(GuildSavedData slrData, HunterSocietySavedData societyData,
                                           Set<UUID> beforeLevelTen) {
        int invalid = 0;
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null || guild.level != 10 || beforeLevelTen.contains(guild.id)) continue;
            if (!GuildProgressionRules.canReachLevel10(guild, profile)) invalid++;
        }
        return invalid;
    }

    /**
     * One Hunter can add several violations, one for each rule it breaks. A null id or an id seen
     * earlier in the scan counts as a violation.
     */
    private static int hunterDataViolations(HunterSocietySavedData societyData) {
        int violations = 0;
        Set<UUID> hunterIds = new HashSet<>();
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            if (hunter.hunterId == null || !hunterIds.add(hunter.hunterId)) violations++;
            // FREE_AGENT, INDEPENDENT and EXTERNAL Hunters must have no guild id, GUILD_MEMBER
            // Hunters must have one, and a null status is always invalid. Any other status passes
            // this rule.
            if (hunter.affiliationStatus == null
                    || (hunter.affiliationStatus == HunterAffiliationStatus.FREE_AGENT && hunter.slrGuildId != null)
                    || (hunter.affiliationStatus == HunterAffiliationStatus.INDEPENDENT && hunter.slrGuildId != null)
                    || (hunter.affiliationStatus == HunterAffiliationStatus.GUILD_MEMBER && hunter.slrGuildId == null)
                    || (hunter.affiliationStatus == HunterAffiliationStatus.EXTERNAL && hunter.slrGuildId != null)) {
                violations++;
            }
            // The else-if means that a level outside 1..100 is counted once, without also being
            // checked against the rank's natural minimum.
            if (hunter.level < 1 || hunter.level > 100) violations++;
            else if (hunter.level < HunterProgressionRules.naturalMinLevel(hunter.rank)) violations++;
            if (hunter.power <= 0L || hunter.potential < 1 || hunter.potential > 100) violations++;
            if (hunter.ambition < 1 || hunter.ambition > 100
                    || hunter.loyalty < 0 || hunter.loyalty > 100
                    || hunter.salarySatisfaction < 0 || hunter.salarySatisfaction > 100) violations++;
            if (hunter.raids < 0L || hunter.wins < 0L || hunter.losses < 0L
                    || hunter.trainingSessions < 0L) violations++;
            // Wins plus losses may not exceed raids. For example, 5 wins and 4 losses with 8 raids
            // is a violation.
            if (hunter.wins + hunter.losses > hunter.raids) violations++;
        }
        return violations;
    }

    /**
     * A missing guild counts as one violation and skips that guild's payroll checks.
     */
    private static int economyViolations(GuildSavedData slrData, HunterSocietySavedData societyData) {
        int violations = 0;
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) {
                violations++;
                continue;
            }
            if (profile.treasury < 0L || profile.totalIncome < 0L || profile.totalExpenses < 0L
                    || profile.totalPayrollPaid < 0L || profile.totalUnpaidObligations < 0L
                    || profile.financialHealth == null) {
                violations++;
            }
            for (GuildHunter hunter : guild.hunters) {
                SocietyHunterProfile hunterProfile = societyData.getHunterProfile(hunter.id);
                if (hunterProfile == null) continue;
                // Recomputes economics on the live profile before the check, so the test writes
                // these derived values into the saved data.
                GuildEconomyRules.refreshHunterEconomics(hunterProfile);
                if (hunterProfile.dailySalary <= 0L || hunterProfile.marketValue <= 0L) violations++;
            }
        }
        return violations;
    }

    /**
     * A missing guild counts as one violation and skips the remaining checks for that profile.
     */
    private static int marketViolations(GuildSavedData slrData,
                                        HunterSocietySavedData societyData) {
        int violations = 0;
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild == null) {
                violations++;
                continue;
            }
            if (profile.recruitmentCandidatesEvaluated < 0
                    || profile.recruitmentOffersMade < 0
                    || profile.recruitmentHires < 0
                    || profile.recruitmentRejectedFit < 0
                    || profile.recruitmentRejectedBudget < 0
                    || profile.recruitmentRejectedCandidate < 0
                    || profile.totalMarketValueSeen < 0L
                    || profile.totalMarketValueRecruited < 0L
                    || profile.lastMarketScore < 0
                    || profile.lastMarketScore > 100
                    || profile.lastMarketOffer < 0L) {
                violations++;
            }
            // The recruitment funnel must narrow: candidates >= offers >= hires. For example, 10
            // candidates, 4 offers and 5 hires adds one violation.
            if (profile.recruitmentOffersMade < profile.recruitmentHires) violations++;
            if (profile.recruitmentCandidatesEvaluated < profile.recruitmentOffersMade) violations++;
            if (guild.hunters.size() > 50) violations++;
            // The effective roster target must lie between the current roster size and the cap of
            // 50. For example, a roster of 30 with a target of 25 is a violation.
            int target = HunterRecruitmentAI.effectiveRosterTarget(guild, profile, societyData);
            if (target < guild.hunters.size() || target > 50) {
                violations++;
            }
        }
        return violations;
    }

    /**
     * Every living Hunter affiliated with a guild must be on that guild's roster; FREE_AGENT,
     * INDEPENDENT and EXTERNAL Hunters are skipped.
     */
    private static int transferViolations(GuildSavedData slrData,
                                          HunterSocietySavedData societyData) {
        int violations = 0;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            if (hunter.status == HunterLifeStatus.DEAD) continue;
            if (hunter.affiliationStatus == HunterAffiliationStatus.FREE_AGENT
                    || hunter.affiliationStatus == HunterAffiliationStatus.INDEPENDENT
                    || hunter.affiliationStatus == HunterAffiliationStatus.EXTERNAL) continue;
            GuildData guild = slrData.getGuild(hunter.slrGuildId);
            if (guild == null || guild.getHunter(hunter.hunterId) == null) violations++;
        }
        for (TransferOffer offer : societyData.allTransferOffers()) {
            if (offer.amount < 0L || offer.round < 0) violations++;
            // Closed offers are only range-checked; an open offer also needs an existing buyer, an
            // existing seller, and the Hunter still on the seller's roster.
            if (offer.isOpen()) {
                GuildData buyer = slrData.getGuild(offer.buyerGuildId);
                GuildData seller = slrData.getGuild(offer.sellerGuildId);
                if (buyer == null || seller == null || seller.getHunter(offer.hunterId) == null) {
                    violations++;
                }
            }
        }
        // Completed transfers may not exceed attempts plus player-created pending offers.
        if (societyData.getTransferCompleted()
                > societyData.getTransferAttempts() + societyData.getPlayerPendingOffersCreated()) {
            violations++;
        }
        return violations;
    }

    /**
     * The roster index covers every guild in the guild data, not only managed ones, so an
     * unaffiliated Hunter on any roster counts as a violation.
     */
    private static int freeAgentViolations(GuildSavedData slrData,
                                           HunterSocietySavedData societyData) {
        int violations = 0;
        Set<UUID> guildMemberIds = new HashSet<>();
        for (GuildData guild : slrData.allGuilds()) {
            for (GuildHunter hunter : guild.hunters) guildMemberIds.add(hunter.id);
        }
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            if (hunter.status == HunterLifeStatus.DEAD) continue;
            if (hunter.affiliationStatus == HunterAffiliationStatus.FREE_AGENT
                    || hunter.affiliationStatus == HunterAffiliationStatus.INDEPENDENT) {
                if (hunter.slrGuildId != null || guildMemberIds.contains(hunter.hunterId)) violations++;
            } else if (hunter.affiliationStatus == HunterAffiliationStatus.GUILD_MEMBER) {
                GuildData guild = slrData.getGuild(hunter.slrGuildId);
                if (hunter.slrGuildId == null || guild == null || guild.getHunter(hunter.hunterId) == null) {
                    violations++;
                }
            } else if (hunter.affiliationStatus == HunterAffiliationStatus.EXTERNAL) {
                if (hunter.slrGuildId != null || guildMemberIds.contains(hunter.hunterId)) {
                    violations++;
                }
            } else {
                violations++;
            }
        }
        return violations;
    }

    /**
     * Works from snapshot copies, so it reflects the state at capture time rather than the current
     * profiles.
     */
    private static int countFreeAgents(Map<UUID, HunterSnapshot> hunters) {
        int count = 0;
        for (HunterSnapshot hunter : hunters.values()) {
            if (hunter.status != HunterLifeStatus.DEAD
                    && hunter.affiliationStatus == HunterAffiliationStatus.FREE_AGENT) count++;
        }
        return count;
    }

    /**
     * A profile with a null player id or a null role counts once and is skipped; the rest of the
     * guild state is looked up through the player.
     */
    private static int membershipViolations(GuildSavedData slrData,
                                            HunterSocietySavedData societyData) {
        int violations = 0;
        for (SocietyPlayerProfile profile : societyData.allPlayerProfiles()) {
            if (profile.playerId == null || profile.role == null) {
                violations++;
                continue;
            }
            GuildData guild = slrData.getGuildForPlayer(profile.playerId);
            // UNAFFILIATED players must have no guild id; every other role needs a guild id
            // matching the guild the player is found in.
            if (profile.role == PlayerGuildRole.UNAFFILIATED) {
                if (profile.guildId != null) violations++;
            } else {
                if (profile.guildId == null || guild == null
                        || !profile.guildId.equals(guild.id)) violations++;
                if (profile.role == PlayerGuildRole.OWNER
                        && guild != null && !profile.playerId.equals(guild.ownerUUID)) {
                    violations++;
                }
                // Non-owner roles must not belong to the guild's owner. An OWNER must be that
                // owner.
                if ((profile.role == PlayerGuildRole.MEMBER
                        || profile.role == PlayerGuildRole.OFFICER
                        || profile.role == PlayerGuildRole.VICE_MASTER)
                        && guild != null && profile.playerId.equals(guild.ownerUUID)) {
                    violations++;
                }
            }
            // Reputation must lie in 0..100, and accepted plus rejected applications may not
            // exceed applications sent.
            if (profile.guildReputation < 0 || profile.guildReputation > 100
                    || profile.applicationsSent < 0 || profile.applicationsAccepted < 0
                    || profile.applicationsRejected < 0
                    || profile.applicationsAccepted + profile.applicationsRejected
                    > profile.applicationsSent) {
                violations++;
            }
        }
        return violations;
    }

    /**
     * ACTIVE Hunters must have no remaining injury days, INJURED ones must have some; other
     * statuses only need non-negative counters.
     */
    private static int injuryViolations(HunterSocietySavedData societyData) {
        int violations = 0;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            if (hunter.injuryDaysRemaining < 0 || hunter.totalInjuries < 0) violations++;
            if (hunter.status == HunterLifeStatus.ACTIVE && hunter.injuryDaysRemaining > 0) violations++;
            if (hunter.status == HunterLifeStatus.INJURED && hunter.injuryDaysRemaining <= 0) violations++;
        }
        return violations;
    }

    /**
     * A Hunter counts as progressed if any of level, xp, power, raids or training changed.
     * Profiles created during the run are skipped.
     */
    private static int progressedHunters(Map<UUID, HunterSnapshot> before, HunterSocietySavedData societyData) {
        int progressed = 0;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            HunterSnapshot old = before.get(hunter.hunterId);
            if (old == null) continue;
            if (hunter.level != old.level || hunter.xp != old.xp || hunter.power != old.power
                    || hunter.raids != old.raids || hunter.trainingSessions != old.trainingSessions) {
                progressed++;
            }
        }
        return progressed;
    }

    /**
     * Uses safeEquals so that a rank that was null before and after is not counted as a change.
     */
    private static int rankChanges(Map<UUID, HunterSnapshot> before, HunterSocietySavedData societyData) {
        int changed = 0;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            HunterSnapshot old = before.get(hunter.hunterId);
            if (old != null && !safeEquals(old.rank, hunter.rank)) changed++;
        }
        return changed;
    }

    private static int potentialChanges(Map<UUID, HunterSnapshot> before, HunterSocietySavedData societyData) {
        int changed = 0;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            HunterSnapshot old = before.get(hunter.hunterId);
            if (old != null && old.potential != hunter.potential) changed++;
        }
        return changed;
    }

    /**
     * Skips Hunters new since the baseline, Hunters with no guild, and Hunters in managed guilds;
     * the rest must keep six activity and progress fields identical.
     */
    private static int playerOrOtherHunterChanges(Snapshot before, HunterSocietySavedData societyData) {
        int changed = 0;
        for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
            HunterSnapshot old = before.hunters.get(hunter.hunterId);
            if (old == null || old.guildId == null || before.managedGuildIds.contains(old.guildId)) continue;
            if (hunter.raids != old.raids || hunter.trainingSessions != old.trainingSessions
                    || hunter.totalInjuries != old.totalInjuries || hunter.level != old.level
                    || hunter.xp != old.xp || hunter.power != old.power) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Considers living Hunters in guilds outside the managed set that were injured at the start of
     * the run.
     */
    private static int stuckPlayerGuildRecoveries(Snapshot before, HunterSocietySavedData societyData, int days) {
        int stuck = 0;
        for (Map.Entry<UUID, HunterSnapshot> entry : before.hunters.entrySet()) {
            HunterSnapshot old = entry.getValue();
            if (old == null || old.guildId == null || before.managedGuildIds.contains(old.guildId)
                    || old.status == HunterLifeStatus.DEAD || old.injuryDaysRemaining <= 0) continue;
            // Injuries longer than the run are exempt. For example, in a 30-day run, 10 days must
            // have healed, while 40 days is skipped.
            if (old.injuryDaysRemaining > Math.max(1, days)) continue;
            SocietyHunterProfile current = societyData.getHunterProfile(entry.getKey());
            if (current == null || current.status == HunterLifeStatus.DEAD) continue;
            // Still counts as stuck if days remain, the status is INJURED, or the operational
            // state is RECOVERING.
            if (current.injuryDaysRemaining > 0 || current.status == HunterLifeStatus.INJURED
                    || current.operationalState == HunterOperationalState.RECOVERING) stuck++;
        }
        return stuck;
    }

    /**
     * Null-aware string equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Immutable aggregate of one point in time. Totals are sums over all profiles, and the sets
     * and the map are stored as passed to the constructor.
     */
    private static final class Snapshot {
        final long cycle;
        final int managedGuilds;
        final int hunterProfiles;
        /**
         * Counts profiles whose isAvailable() is false, so the count is not limited to the INJURED
         * status.
         */
        final int injuredHunters;
        /**
         * Summed from society profiles (simulatedRaids), while totalClears comes from the guild
         * data.
         */
        final long totalGuildRaids;
        final long totalClears;
        final long totalHunterRaids;
        final long totalTraining;
        final long totalHunterLevels;
        final long totalHunterPower;
        final long totalTreasury;
        final long totalEconomyIncome;
        final long totalEconomyExpenses;
        /**
         * Counted over every profile, including ones whose guild is missing, while managedGuilds
         * counts only profiles whose guild exists.
         */
        final int criticalGuilds;
        final int guildsBelowTarget;
        final long marketCandidates;
        final long marketOffers;
        final long marketHires;
        final long marketRejectedFit;
        final long marketRejectedBudget;
        final long marketRejectedCandidate;
        final long transferAttempts;
        final long transferCompleted;
        final long transferValue;
        final long transferCounters;
        final int openTransferOffers;
        /**
         * Holds every profile's guild id, even when the guild itself is missing.
         */
        final Set<UUID> managedGuildIds;
        /**
         * Ids of guilds at level 10 at capture time; the Lv.10 check only judges guilds not in
         * this set.
         */
        final Set<UUID> levelTenGuilds;
        final Map<UUID, HunterSnapshot> hunters;

        Snapshot(long cycle, int managedGuilds, int hunterProfiles, int injuredHunters,
                 long totalGuildRaids, long totalClears, long totalHunterRaids, long totalTraining,
                 long totalHunterLevels, long totalHunterPower, long totalTreasury,
                 long totalEconomyIncome, long totalEconomyExpenses, int criticalGuilds,
                 int guildsBelowTarget, long marketCandidates, long marketOffers, long marketHires,
                 long marketRejectedFit, long marketRejectedBudget, long marketRejectedCandidate,
                 long transferAttempts, long transferCompleted, long transferValue,
                 long transferCounters, int openTransferOffers,
                 Set<UUID> managedGuildIds, Set<UUID> levelTenGuilds, Map<UUID, HunterSnapshot> hunters) {
            this.cycle = cycle;
            this.managedGuilds = managedGuilds;
            this.hunterProfiles = hunterProfiles;
            this.injuredHunters = injuredHunters;
            this.totalGuildRaids = totalGuildRaids;
            this.totalClears = totalClears;
            this.totalHunterRaids = totalHunterRaids;
            this.totalTraining = totalTraining;
            this.totalHunterLevels = totalHunterLevels;
            this.totalHunterPower = totalHunterPower;
            this.totalTreasury = totalTreasury;
            this.totalEconomyIncome = totalEconomyIncome;
            this.totalEconomyExpenses = totalEconomyExpenses;
            this.criticalGuilds = criticalGuilds;
            this.guildsBelowTarget = guildsBelowTarget;
            this.marketCandidates = marketCandidates;
            this.marketOffers = marketOffers;
            this.marketHires = marketHires;
            this.marketRejectedFit = marketRejectedFit;
            this.marketRejectedBudget = marketRejectedBudget;
            this.marketRejectedCandidate = marketRejectedCandidate;
            this.transferAttempts = transferAttempts;
            this.transferCompleted = transferCompleted;
            this.transferValue = transferValue;
            this.transferCounters = transferCounters;
            this.openTransferOffers = openTransferOffers;
            this.managedGuildIds = managedGuildIds;
            this.levelTenGuilds = levelTenGuilds;
            this.hunters = hunters;
        }

        /**
         * Makes one pass over transfer offers, one over guild profiles and one over Hunter
         * profiles, accumulating everything in locals before building the immutable snapshot.
         */
        static Snapshot capture(GuildSavedData slrData, HunterSocietySavedData societyData) {
            Set<UUID> managed = new HashSet<>();
            Set<UUID> levelTen = new HashSet<>();
            long totalGuildRaids = 0L;
            long totalClears = 0L;
            long totalTreasury = 0L;
            long totalEconomyIncome = 0L;
            long totalEconomyExpenses = 0L;
            int criticalGuilds = 0;
            int managedGuilds = 0;
            int guildsBelowTarget = 0;
            long marketCandidates = 0L;
            long marketOffers = 0L;
            long marketHires = 0L;
            long marketRejectedFit = 0L;
            long marketRejectedBudget = 0L;
            long marketRejectedCandidate = 0L;
            int openTransferOffers = 0;
            for (TransferOffer offer : societyData.allTransferOffers()) {
                if (offer.isOpen()) openTransferOffers++;
            }
            for (SocietyGuildProfile profile : societyData.allProfiles()) {
                managed.add(profile.slrGuildId);
                totalGuildRaids += profile.simulatedRaids;
                totalTreasury += profile.treasury;
                totalEconomyIncome += profile.totalIncome;
                totalEconomyExpenses += profile.totalExpenses;
                if (profile.financialHealth == FinancialHealth.CRITICAL) criticalGuilds++;
                marketCandidates += profile.recruitmentCandidatesEvaluated;
                marketOffers += profile.recruitmentOffersMade;
                marketHires += profile.recruitmentHires;
                marketRejectedFit += profile.recruitmentRejectedFit;
                marketRejectedBudget += profile.recruitmentRejectedBudget;
                marketRejectedCandidate += profile.recruitmentRejectedCandidate;
                GuildData guild = slrData.getGuild(profile.slrGuildId);
                // Clears, roster-gap, level-10 and managed-guild counts need the guild itself, so
                // profiles without one contribute only their profile counters.
                if (guild != null) {
                    managedGuilds++;
                    totalClears += guild.totalClears;
                    // A guild is below target when its roster is smaller than the recruitment AI's
                    // effective target at capture time.
                    if (guild.hunters.size() < HunterRecruitmentAI.effectiveRosterTarget(
                            guild, profile, societyData)) {
                        guildsBelowTarget++;
                    }
                    if (guild.level == 10) levelTen.add(guild.id);
                }
            }

            int profiles = 0;
            int injured = 0;
            long totalRaids = 0L;
            long totalTraining = 0L;
            long totalLevels = 0L;
            long totalPower = 0L;
            Map<UUID, HunterSnapshot> hunters = new HashMap<>();
            for (SocietyHunterProfile hunter : societyData.allHunterProfiles()) {
                profiles++;
                if (!hunter.isAvailable()) injured++;
                totalRaids += hunter.raids;
                totalTraining += hunter.trainingSessions;
                totalLevels += hunter.level;
                totalPower += hunter.power;
                // Keyed by Hunter id; if two profiles share an id, the later one overwrites the
                // earlier.
                hunters.put(hunter.hunterId, new HunterSnapshot(hunter.slrGuildId, hunter.affiliationStatus,
                        hunter.status, hunter.rank, hunter.level, hunter.xp, hunter.power,
                        hunter.potential, hunter.raids, hunter.trainingSessions, hunter.totalInjuries,
                        hunter.injuryDaysRemaining));
            }
            return new Snapshot(societyData.getSimulationCycle(), managedGuilds, profiles, injured,
                    totalGuildRaids, totalClears, totalRaids, totalTraining, totalLevels, totalPower,
                    totalTreasury, totalEconomyIncome, totalEconomyExpenses, criticalGuilds,
                    guildsBelowTarget, marketCandidates, marketOffers, marketHires, marketRejectedFit,
                    marketRejectedBudget, marketRejectedCandidate, societyData.getTransferAttempts(),
                    societyData.getTransferCompleted(), societyData.getTransferValue(),
                    societyData.getTransferCounters(), openTransferOffers,
                    managed, levelTen, hunters);
        }

        /**
         * These averages return 0 when there is nothing to divide by. For example, total levels
         * 1200 over 40 profiles gives 30.0.
         */
        double avgHunterLevel() { return hunterProfiles == 0 ? 0.0D : totalHunterLevels / (double) hunterProfiles; }
        double avgHunterPower() { return hunterProfiles == 0 ? 0.0D : totalHunterPower / (double) hunterProfiles; }
        double avgTreasury() { return managedGuilds == 0 ? 0.0D : totalTreasury / (double) managedGuilds; }
    }

    /**
     * Copies the fields later compared for progress, rank stability, player safety, recovery and
     * free-agent counts.
     */
    private record HunterSnapshot(UUID guildId, HunterAffiliationStatus affiliationStatus,
                                  HunterLifeStatus status, String rank,
                                  int level, long xp, long power, int potential, long raids,
                                  long trainingSessions, int totalInjuries, int injuryDaysRemaining) {}


    /**
     * Per-cycle sums taken from the operation history.
     */
    private record DailyOperationStats(long injuries, long deaths) {}
    /**
     * One named check: whether it passed and a detail string.
     */
    public record Result(String name, boolean passed, String detail) {}

    /**
     * Final outcome. passed plus failed equals the number of checks.
     */
    public record Report(int days, long cycleBefore, long cycleAfter,
                         double avgHunterLevelBefore, double avgHunterLevelAfter,
                         double avgHunterPowerBefore, double avgHunterPowerAfter,
                         double avgTreasuryBefore, double avgTreasuryAfter,
                         List<Result> checks, int passed, int failed) {
        /**
         * True only when no check failed.
         */
        public boolean allPassed() { return failed == 0; }
    }
}

/*
 * Advances a guild's decline state once per cycle. A raw pressure score is built from reputation,
 * raid failures, idle days, unpaid payroll, finances and the last outcome, then blended into a
 * smoothed declinePressure that grows or drains a count of decline days. That state gates two
 * possible losses, checked in fixed order: a weighted random member departure and then a one-level
 * demotion. The result becomes an outcome label that is stored on the profile and returned. Random
 * draws are seeded from the cycle and guild id, so the same guild in the same cycle gets the same
 * sequence of draws.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;

public final class GuildLifecycleRules {

    /**
     * Procedural guilds stop losing members once the roster is at or below this size.
     */
    private static final int MIN_PROCEDURAL_ROSTER = 4;
    /**
     * Official guilds use this or the registry's core roster floor, whichever is larger.
     */
    private static final int MIN_OFFICIAL_ROSTER = 10;

    private GuildLifecycleRules() {
    }

    public static LifecycleResult applyDailyLifecycle(GuildData guild,
                                                      SocietyGuildProfile profile,
                                                      HunterSocietySavedData societyData,
                                                      long cycle) {
        if (guild == null || profile == null || societyData == null) {
            return new LifecycleResult(false, false, "none");
        }

        // Deterministic per guild and cycle
        Random random = new Random((cycle * -3372029247567499371L)
                ^ guild.id.getMostSignificantBits()
                ^ Long.rotateLeft(guild.id.getLeastSignificantBits(), 23));

        int rawPressure = calculateRawPressure(guild, profile);
        // Exponential smoothing that keeps 68% of the old value and takes 32% of today's raw
        // score, so one bad day moves pressure only partway. Example: old 50 and raw 80 give 34 +
        // 25.6 = 59.6, which rounds to 60.
        profile.declinePressure = GuildLifecycleRules.clamp((int) Math.round(profile.declinePressure * 0.68D + rawPressure * 0.32D), 0, 100);

        // The 58 threshold is the same one that later labels the guild "declining".
        if (profile.declinePressure >= 58) {
            profile.declineDays++;
        } else {
            // Recovery drains decline days by 2 when pressure is 30 or less, and by 1 from 31 to
            // 57. The count never goes below 0.
            profile.declineDays = Math.max(0, profile.declineDays - (profile.declinePressure <= 30 ? 2 : 1));
        }

        // Member loss is checked before level loss, and both read the pressure just updated. A
        // demotion afterwards lowers pressure and resets declineDays for the next cycle.
        boolean memberLost = maybeLoseMember(guild, profile, societyData, cycle, random);
        boolean levelLost = maybeLoseLevel(guild, profile);

        // Precedence: a level loss outranks a departure, which outranks the pressure bands.
        if (levelLost) {
            profile.lastLifecycleOutcome = "level_lost";
        } else if (memberLost) {
            profile.lastLifecycleOutcome = "member_departed";
        } else if (profile.declinePressure >= 58) {
            profile.lastLifecycleOutcome = "declining";
        } else if (profile.declinePressure <= 25) {
            profile.lastLifecycleOutcome = "stable";
        } else {
            profile.lastLifecycleOutcome = "watch";
        }

        return new LifecycleResult(memberLost, levelLost, profile.lastLifecycleOutcome);
    }

    /**
     * Example: reputation 35 adds 10, a failure streak of 2 adds 14, 7 days since the last raid
     * adds 9, STRAINED adds 12 and a "failed" last outcome adds 12. With the base of 8 that gives
     * 65, clamped to 0..100.
     */
    private static int calculateRawPressure(GuildData guild, SocietyGuildProfile profile) {
        int pressure = 8;
        // Integer division halves the reputation shortfall below 55.
        pressure += Math.max(0, 55 - profile.reputation) / 2;
        pressure += Math.min(24, profile.raidFailureStreak * 7);
        pressure += Math.min(18, Math.max(0, profile.daysSinceLastRaid - 4) * 3);
        pressure += Math.min(20, profile.unpaidPayrollDays * 5);
        // A missing financial health counts as STABLE, which subtracts 4.
        pressure += switch (profile.financialHealth != null ? profile.financialHealth : FinancialHealth.STABLE) {
            case HEALTHY -> -12;
            case STABLE -> -4;
            case STRAINED -> 12;
            case CRITICAL -> 28;
        };

        if ("failed".equals(profile.lastOutcome)) {
            pressure += 12;
        }
        if ("raid_cancelled_finance".equals(profile.lastOutcome)) {
            pressure += 15;
        }
        if ("success".equals(profile.lastOutcome)) {
            pressure -= 12;
        }

        if (guild.level >= 8) {
            pressure += 4;
        }
        // Reputation of 92 or more earns both bonuses, 14 points in total.
        if (profile.reputation >= 80) {
            pressure -= 8;
        }
        if (profile.reputation >= 92) {
            pressure -= 6;
        }

        return clamp(pressure, 0, 100);
    }

    /**
     * Four gates must pass before anyone leaves: the roster is above its floor, pressure is at
     * least 42, the departure cooldown has elapsed, and a random roll succeeds. A candidate with a
     * society profile must also exist.
     */
    private static boolean maybeLoseMember(GuildData guild,
                                           SocietyGuildProfile profile,
                                           HunterSocietySavedData societyData,
                                           long cycle,
                                           Random random) {
        int minimumRoster = profile.officialGuild
                ? Math.max(MIN_OFFICIAL_ROSTER, NpcGuildRegistry.coreRosterFloor(profile.definitionId))
                : MIN_PROCEDURAL_ROSTER;
        if (guild.hunters.size() <= minimumRoster) {
            return false;
        }
        if (profile.declinePressure < 42) {
            return false;
        }

        int departureCooldown = profile.officialGuild ? 18 : 12;
        // A stored cycle of 0 means no earlier departure, so the cooldown is skipped.
        if (profile.lastMemberDepartureCycle > 0L && cycle - profile.lastMemberDepartureCycle < departureCooldown) {
            return false;
        }

        // Example for a procedural guild with pressure 60, 2 unpaid days and a streak of 1: 0.008
        // + 0.051 + 0.03 + 0.012 = 0.101, about a 10% chance. An official guild's 0.55 factor cuts
        // this to about 5.6%.
        double chance = 0.008D + (profile.declinePressure * 0.00085D);
        chance += Math.min(0.08D, profile.unpaidPayrollDays * 0.015D);
        chance += Math.min(0.05D, profile.raidFailureStreak * 0.012D);
        if (profile.officialGuild) {
            chance *= 0.55D;
        }
        // Whatever the inputs, the chance is capped at 22%.
        if (random.nextDouble() >= Math.min(0.22D, chance)) {
            return false;
        }

        GuildHunter candidate = departureCandidate(guild, societyData, random);
        if (candidate == null) {
            return false;
        }
        SocietyHunterProfile hunterProfile = societyData.getHunterProfile(candidate.id);
        if (hunterProfile == null) {
            return false;
        }

        // Team membership is cleared before the hunter leaves the roster. Team lists are then
        // pruned, and the teams are reorganised after the profile updates.
        guild.removeHunterFromAllTeams(candidate.id);
        guild.hunters.removeIf(hunter -> hunter.id.equals(candidate.id));
        guild.pruneTeamMembers();

        hunterProfile.markFreeAgent(guild.name, cycle);
        hunterProfile.releaseToIdleIfNotInjured();
        hunterProfile.lastOutcome = "left_declining_guild";
        profile.membersLost++;
        profile.lastDepartedHunter = hunterProfile.name;
        // This cycle becomes the start of the next cooldown window.
        profile.lastMemberDepartureCycle = cycle;

        NpcGuildBootstrap.organizeTeams(guild, societyData);
        return true;
    }

    /**
     * Skips null entries, the owner (matched by name, ignoring case), and hunters whose profile is
     * missing, unavailable or canonical. Weight is 8, plus twice the loyalty shortfall from 100,
     * plus the salary-satisfaction shortfall, plus ambition above 55. Example: loyalty 70,
     * satisfaction 80 and ambition 65 give 8 + 60 + 20 + 10 = 98.
     */
    private static GuildHunter departureCandidate(GuildData guild,
                                                  HunterSocietySavedData societyData,
                                                  Random random) {
        List<GuildHunter> candidates = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int totalWeight = 0;

        for (GuildHunter hunter : guild.hunters) {
            if (hunter == null) {
                continue;
            }
            if (guild.ownerName != null && guild.ownerName.equalsIgnoreCase(hunter.name)) {
                continue;
            }
            SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
            if (profile == null || !profile.isAvailable() || profile.canonical) {
                continue;
            }

            int weight = 8
                    + (Math.max(0, 100 - profile.loyalty) * 2)
                    + Math.max(0, 100 - profile.salarySatisfaction)
                    + Math.max(0, profile.ambition - 55);

            // High-ranked hunters get 18 extra weight, which makes their departure more likely.
            if (HunterProgressionRules.rankScore(profile.rank) >= 5) {
                weight += 18;
            }

            candidates.add(hunter);
            weights.add(weight);
            totalWeight += weight;
        }

        if (candidates.isEmpty() || totalWeight <= 0) {
            return null;
        }

        // Weighted random pick
        int roll = random.nextInt(totalWeight);
        // The roll falls in [0, total) and each weight is subtracted in turn. With weights 10 and
        // 30, rolls 0–9 pick the first hunter and 10–39 pick the second.
        for (int i = 0; i < candidates.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                return candidates.get(i);
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Demotion needs the level to be above its floor and enough sustained decline: 14 days at
     * pressure 72 or more for official guilds, 8 days at 62 or more for procedural ones.
     */
    private static boolean maybeLoseLevel(GuildData guild, SocietyGuildProfile profile) {
        int floor = profile.officialGuild ? NpcGuildRegistry.coreLevelFloor(profile.definitionId) : 1;
        if (guild.level <= floor) {
            return false;
        }

        int requiredDeclineDays = profile.officialGuild ? 14 : 8;
        int requiredPressure = profile.officialGuild ? 72 : 62;
        if (profile.declineDays < requiredDeclineDays || profile.declinePressure < requiredPressure) {
            return false;
        }

        guild.level--;
        long threshold = Math.max(1L, GuildData.xpForLevel(guild.level));
        // XP is reset to 55% of the lower level's threshold, kept below that threshold. Example: a
        // threshold of 1000 leaves xp at 550.
        guild.xp = Math.min(threshold - 1L, Math.max(0L, Math.round(threshold * 0.55D)));
        profile.guildLevelsLost++;
        profile.reputation = Math.max(0, profile.reputation - (profile.officialGuild ? 2 : 4));
        // Decline days restart at 3 for official guilds (14/4) and at 2 for procedural guilds
        // (8/4). Pressure drops by 18 but not below 35, so a second demotion cannot follow at
        // once.
        profile.declineDays = Math.max(2, requiredDeclineDays / 4);
        profile.declinePressure = Math.max(35, profile.declinePressure - 18);
        return true;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record LifecycleResult(boolean memberLost, boolean levelLost, String outcome) {
    }
}

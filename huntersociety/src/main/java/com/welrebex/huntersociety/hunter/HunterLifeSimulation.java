/*
 * Simulates the daily life of a guild's hunters: daily fatigue, loyalty and injury recovery (with
 * a chance that critical injuries kill), raid team selection, raid settlement, and training
 * passes. Each GuildHunter in GuildData is matched by id to a SocietyHunterProfile in
 * HunterSocietySavedData, and all mutable state lives on those profiles. advanceDay ends by
 * pruning dead hunters from the roster and from teams. Most randomness comes from the caller's
 * Random, but the daily critical-injury death roll, loyalty gains and infirmary extra-recovery
 * days are derived from the hunter id and the simulation cycle.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.InjurySeverity;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;
import com.welrebex.huntersociety.reputation.HunterReputationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildTeam;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class HunterLifeSimulation {
    private HunterLifeSimulation() {
    }

    /**
     * Runs one day for every roster hunter, using the current simulation cycle as the day number
     * for all of them; hunters without a profile and dead hunters are skipped.
     */
    public static void advanceDay(GuildData guild, HunterSocietySavedData data) {
        long day = data.getSimulationCycle();
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile == null || profile.status == HunterLifeStatus.DEAD) continue;

            profile.daysSinceRaid++;
            // A dormitory assignment removes 8 fatigue per day instead of 3, clamped at zero; for
            // example, fatigue 5 becomes 0 with a dormitory and 2 without.
            if (HeadquartersPlannerManager.hasDormitoryAssignment(guild.id, profile.hunterId, data)) {
                profile.combatFatigue = Math.max(0, profile.combatFatigue - 8);
                // Loyalty rises on about one day in six, picked by id hash plus day; floorMod
                // keeps the result non-negative when the hash is negative, and the below-100 check
                // caps loyalty at 100.
                if (profile.loyalty < 100 && Math.floorMod(profile.hunterId.hashCode() + (int) day, 6) == 0) {
                    profile.loyalty++;
                }
            } else {
                profile.combatFatigue = Math.max(0, profile.combatFatigue - 3);
            }

            if (profile.injuryDaysRemaining > 0) {
                boolean hqInfirmary = HeadquartersPlannerManager.hasInfirmaryAssignment(guild.id, profile.hunterId, data);
                // Only CRITICAL injuries with a positive risk can kill; an infirmary scales the
                // risk to 28%, so a risk of 0.05 becomes 0.014.
                if (profile.injurySeverity == InjurySeverity.CRITICAL && profile.injuryMortalityRisk > 0.0D) {
                    double risk = hqInfirmary ? profile.injuryMortalityRisk * 0.28D : profile.injuryMortalityRisk;
                    // The roll mixes both UUID halves with the day and maps the result into [0, 1)
                    // in steps of one millionth, so the same hunter on the same day always gets
                    // the same roll.
                    double roll = Math.floorMod(profile.hunterId.getMostSignificantBits()
                            ^ Long.rotateLeft(profile.hunterId.getLeastSignificantBits(), 13)
                            ^ (day * 0x9E3779B97F4A7C15L), 1_000_000L) / 1_000_000.0D;
                    if (roll < risk) {
                        String cause = profile.injuryType == null || profile.injuryType.isBlank()
                                ? "critical injuries" : profile.injuryType;
                        // Death skips the countdown and recovery below; the cause falls back to a
                        // generic phrase when the injury type is null or blank.
                        HunterStateManager.markDead(profile, day, -1L, "critical_injury", "",
                                "died_from_injuries", "Day " + day + ": died from " + cause);
                        continue;
                    }
                }
                profile.injuryDaysRemaining--;
                // On about one day in three, an infirmary removes a second day, but only while
                // days remain, so the count cannot drop below zero; it also cuts the mortality
                // risk by 18% (5 days remaining become 4, then 3).
                if (hqInfirmary && profile.injuryDaysRemaining > 0
                        && Math.floorMod(profile.hunterId.hashCode() + (int) day, 3) == 0) {
                    profile.injuryDaysRemaining--;
                    profile.injuryMortalityRisk *= 0.82D;
                    profile.lastOutcome = "hq_infirmary_recovery";
                }
                // A countdown that reaches zero clears the injury; otherwise the state is
                // normalized and power is recalculated for the still-injured hunter.
                if (profile.injuryDaysRemaining <= 0) {
                    HunterStateManager.recover(profile, day, "Day " + day + ": medically cleared");
                } else {
                    HunterStateManager.normalize(profile);
                    HunterProgressionRules.recalculatePower(profile);
                }
            }
        }
        // Pruning runs after the loop, so hunters who died today leave the roster in the same
        // call.
        pruneDeadRoster(guild, data);
    }

    /**
     * Returns how many hunters were removed, or 0 for null inputs or an empty roster; hunters that
     * have no profile are kept.
     */
    public static int pruneDeadRoster(GuildData guild, HunterSocietySavedData data) {
        if (guild == null || data == null || guild.hunters == null || guild.hunters.isEmpty()) return 0;
        // Dead ids are collected first, so the roster is not modified while it is being iterated.
        Set<UUID> dead = new HashSet<>();
        for (GuildHunter hunter : guild.hunters) {
            if (hunter == null || hunter.id == null) continue;
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile != null && profile.status == HunterLifeStatus.DEAD) dead.add(hunter.id);
        }
        if (dead.isEmpty()) return 0;
        for (UUID hunterId : dead) {
            // Team memberships are cleared before the roster entry goes; then team lists are
            // pruned and deployment status is reconciled against the smaller roster.
            guild.removeHunterFromAllTeams(hunterId);
        }
        guild.hunters.removeIf(hunter -> hunter != null && hunter.id != null && dead.contains(hunter.id));
        guild.pruneTeamMembers();
        guild.reconcileHunterDeploymentStatus();
        return dead.size();
    }

    /**
     * Scores every guild team that has at least three available members by how far its power is
     * from the gate's ideal power; the lowest score wins.
     */
    public static RaidTeam selectRaidTeam(GuildData guild, HunterSocietySavedData data, int targetRank, Random random) {
        long idealPower = HunterProgressionRules.gateTeamPower(targetRank);
        List<RaidTeam> candidates = new ArrayList<>();
        for (GuildTeam team : guild.teams) {
            List<GuildHunter> members = activeMembers(guild, team.memberIds, data);
            if (members.size() < 3) continue;
            long team_power = teamPower(members, data);
            // The ratio is floored at 0.05 so the log stays finite when a team has zero power.
            double ratio = Math.max(0.05D, team_power / (double) Math.max(1L, idealPower));
            // The absolute log makes over- and under-powered teams equal: ratio 2 and ratio 0.5
            // both score about 0.69.
            double fit = Math.abs(Math.log(ratio));
            // Random jitter of up to 0.18, or 0.05 for rank 5 and above, lets close teams trade
            // places; high-rank gates stick closer to the best fit.
            fit += random.nextDouble() * (targetRank >= 5 ? 0.05D : 0.18D);
            RaidTeam raidTeam = new RaidTeam(members, team_power, compositionBonus(members));
            raidTeam.suitability = fit;
            candidates.add(raidTeam);
        }
        if (!candidates.isEmpty()) {
            candidates.sort(Comparator.comparingDouble(c -> c.suitability));
            return candidates.get(0);
        }
        // With no qualifying team, the five strongest available hunters form an ad hoc team; this
        // list is empty, with power 0, when no one is available.
        List<GuildHunter> fallback = new ArrayList<>();
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile != null && profile.isAvailable()) fallback.add(hunter);
        }
        // The earlier filter ensures each hunter here has a profile, so this lookup finds one.
        fallback.sort(Comparator.comparingLong((GuildHunter hunter) -> data.getHunterProfile(hunter.id).power).reversed());
        if (fallback.size() > 5) fallback = new ArrayList<>(fallback.subList(0, 5));
        return new RaidTeam(fallback, teamPower(fallback, data), compositionBonus(fallback));
    }

    /**
     * S-class uses the rank-6 rules of the high-rank selector.
     */
    public static RaidTeam selectSClassRaidTeam(GuildData guild, HunterSocietySavedData data, Random random) {
        return selectHighRankRaidTeam(guild, data, 6, random);
    }

    /**
     * Picks idle, available hunters of rank score 6 or higher, strongest first, until both the
     * rank's minimum member count and its required power coverage are reached (at most 12 members).
     */
    public static RaidTeam selectHighRankRaidTeam(GuildData guild, HunterSocietySavedData data,
                                                  int gateRank, Random random) {
        // Null inputs give an empty team with zero power.
        if (guild == null || data == null || random == null) return new RaidTeam(List.of(), 0L, 0.0D);
        // Clamps the rank to 6..9, so 12 becomes 9 and 3 becomes 6.
        int safeRank = Math.max(6, Math.min(9, gateRank));
        List<GuildHunter> pool = new ArrayList<>();
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile == null || !profile.isAvailable()) continue;
            // A null or blank status counts as idle.
            if (HunterProgressionRules.rankScore(profile.rank) >= 6
                    && (hunter.status == null || hunter.status.isBlank()
                    || "idle".equalsIgnoreCase(hunter.status))) {
                pool.add(hunter);
            }
        }
        // Shuffling before the stable sort puts equal-power hunters in random order.
        Collections.shuffle(pool, random);
        pool.sort(Comparator.comparingLong((GuildHunter hunter) ->
                data.getHunterProfile(hunter.id).power).reversed());
        int minMembers = switch (safeRank) {
            case 6 -> 6;
            case 7 -> 7;
            case 8 -> 8;
            default -> 9;
        };
        double targetCoverage = switch (safeRank) {
            case 6 -> 1.08D;
            case 7 -> 1.12D;
            case 8 -> 1.18D;
            default -> 1.25D;
        };
        // For example, rank 7 needs gateTeamPower(7) times 1.12, rounded.
        long requiredPower = Math.round(HunterProgressionRules.gateTeamPower(safeRank) * targetCoverage);
        List<GuildHunter> selected = new ArrayList<>();
        long power = 0L;
        int maxMembers = Math.min(12, pool.size());
        for (GuildHunter hunter : pool) {
            if (selected.size() >= maxMembers) break;
            selected.add(hunter);
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            // Each selected hunter adds at least 1 power.
            power += profile == null ? 0L : Math.max(1L, profile.power);
            // Selection stops only when both the member minimum and the power target are met; if
            // the pool runs out first, the team is returned short of them.
            if (selected.size() >= minMembers && power >= requiredPower) break;
        }
        return new RaidTeam(selected, power, compositionBonus(selected));
    }

    /**
     * Collects the ids of non-null members and settles them with raid fatalities disabled.
     */
    public static void recordRaid(RaidTeam team, HunterSocietySavedData data, int gateRank, boolean success, Random random) {
        if (team == null) return;
        List<UUID> ids = new ArrayList<>();
        for (GuildHunter hunter : team.members) {
            if (hunter != null) ids.add(hunter.id);
        }
        recordRaidProfiles(ids, data, gateRank, success, random, false);
    }

    /**
     * Settles both internal progression and external hunter reputation.
     */
    public static void recordRaidProfiles(Iterable<UUID> hunterIds, HunterSocietySavedData data,
                                          int gateRank, boolean success, Random random, boolean allowFatality) {
        if (hunterIds == null || data == null || random == null) return;
        for (UUID hunterId : hunterIds) {
            SocietyHunterProfile profile = hunterId == null ? null : data.getHunterProfile(hunterId);
            // Dead or unknown hunters are skipped, so passing an id twice settles that hunter
            // twice.
            if (profile == null || profile.status == HunterLifeStatus.DEAD) continue;
            // The hunter is marked as raiding during settlement and released to idle at the end
            // unless an injury keeps them out.
            profile.operationalState = HunterOperationalState.RAIDING;
            profile.raids++;
            profile.daysSinceRaid = 0;
            profile.lastGateRank = gateRank;
            if (success) {
                profile.wins++;
                profile.lastOutcome = "raid_success";
            } else {
                profile.losses++;
                profile.lastOutcome = "raid_failed";
            }
            // XP and reputation are applied before the fatality check, so a hunter killed here
            // still gets credit for the raid.
            long gained = HunterProgressionRules.adjustedRaidXp(profile, gateRank, success);
            HunterProgressionRules.awardXp(profile, gained);
            HunterReputationManager.recordNpcRaid(profile, success, gateRank);
            // Deaths are possible only for failed raids with fatalities allowed; a death skips the
            // injury roll and the release, leaving the state set by markDead.
            if (allowFatality && !success && maybeFatalRaidDeath(profile, gateRank, random, data)) {
                continue;
            }
            maybeInjure(profile, gateRank, success, random, data.getSimulationCycle());
            profile.releaseToIdleIfNotInjured();
        }
    }

    public static int runTraining(GuildData guild, HunterSocietySavedData data, Random random) {
        List<SocietyHunterProfile> candidates = new ArrayList<>();
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile != null && profile.isAvailable()) candidates.add(profile);
        }
        if (candidates.isEmpty()) return 0;
        // Hunters with an HQ training assignment enter the training pass first;
        // 25--45% of the available hunters train.
        List<SocietyHunterProfile> scheduled = new ArrayList<>();
        List<SocietyHunterProfile> waiting = new ArrayList<>();
        for (SocietyHunterProfile profile : candidates) {
            if (HeadquartersPlannerManager.hasTrainingAssignment(guild.id, profile.hunterId, data))
                scheduled.add(profile);
            else waiting.add(profile);
        }
        // Each group is shuffled separately, so HQ-assigned hunters stay ahead of the others.
        Collections.shuffle(scheduled, random);
        Collections.shuffle(waiting, random);
        candidates.clear();
        candidates.addAll(scheduled);
        candidates.addAll(waiting);
        double activeFraction = 0.25D + random.nextDouble() * 0.20D;
        // At least one hunter always trains; for example, 10 candidates with fraction 0.31 give
        // ceil(3.1) = 4.
        int count = Math.max(1, Math.min(candidates.size(), (int) Math.ceil(candidates.size() * activeFraction)));
        for (int i = 0; i < count; i++) {
            SocietyHunterProfile profile = candidates.get(i);
            boolean hqTrained = HeadquartersPlannerManager.hasTrainingAssignment(guild.id,
                    profile.hunterId, data);
            profile.operationalState = HunterOperationalState.TRAINING;
            profile.trainingSessions++;
            profile.lastOutcome = hqTrained ? "hq_training" : "training";
            long trainingXp = HunterProgressionRules.trainingXp(guild.level, random);
            // HQ training adds at least 1 XP: 2 becomes max(3, round(2.5) = 3) = 3, while 40
            // becomes max(41, 50) = 50.
            if (hqTrained) trainingXp = Math.max(trainingXp + 1L, Math.round(trainingXp * 1.25D));
            HunterProgressionRules.awardXp(profile, trainingXp);
            // Fatigue is capped at 100; HQ training adds 5 instead of 8.
            profile.combatFatigue = Math.min(100, profile.combatFatigue + (hqTrained ? 5 : 8));
            profile.releaseToIdleIfNotInjured();
        }
        return count;
    }

    /**
     * Sums power over available hunters only; hunters without a profile add nothing.
     */
    public static long activePower(GuildData guild, HunterSocietySavedData data) {
        long power = 0L;
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile != null && profile.isAvailable()) power += profile.power;
        }
        return power;
    }

    /**
     * Counts profiled hunters who are not available; hunters without a profile are counted neither
     * way.
     */
    public static int unavailableCount(GuildData guild, HunterSocietySavedData data) {
        int count = 0;
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile != null && !profile.isAvailable()) count++;
        }
        return count;
    }

    /**
     * Returns available members in roster order, not team order; ids not on the roster are
     * dropped, and the set removes duplicates.
     */
    private static List<GuildHunter> activeMembers(GuildData guild, List<UUID> ids, HunterSocietySavedData data) {
        Set<UUID> wanted = new HashSet<>(ids);
        List<GuildHunter> members = new ArrayList<>();
        for (GuildHunter hunter : guild.hunters) {
            if (!wanted.contains(hunter.id)) continue;
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            if (profile != null && profile.isAvailable()) members.add(hunter);
        }
        return members;
    }

    /**
     * Hunters without a profile add 0, unlike the high-rank selector, which counts at least 1 per
     * member.
     */
    private static long teamPower(List<GuildHunter> members, HunterSocietySavedData data) {
        long power = 0L;
        for (GuildHunter member : members) {
            SocietyHunterProfile profile = data.getHunterProfile(member.id);
            if (profile != null) power += profile.power;
        }
        return power;
    }

    /**
     * Role names must match exactly, case included, and each role counts once: a five-member team
     * with a Tanker, a Healer and a Mage gets 0.020 + 0.035 + 0.015 + 0.010 = 0.080.
     */
    private static double compositionBonus(List<GuildHunter> members) {
        boolean hasTank = false;
        boolean hasHealer = false;
        boolean hasDamage = false;
        for (GuildHunter hunter : members) {
            String role = hunter.hunterClass == null ? "" : hunter.hunterClass;
            hasTank |= role.equals("Tanker");
            hasHealer |= role.equals("Healer");
            hasDamage |= role.equals("Fighter") || role.equals("Assassin")
                    || role.equals("Mage") || role.equals("Ranger");
        }
        double bonus = 0.0D;
        if (hasTank) bonus += 0.020D;
        if (hasHealer) bonus += 0.035D;
        if (hasDamage) bonus += 0.015D;
        if (members.size() >= 5) bonus += 0.010D;
        return bonus;
    }

    private static void maybeInjure(SocietyHunterProfile profile, int gateRank, boolean success,
                                    Random random, long day) {
        int hunterRank = HunterProgressionRules.rankScore(profile.rank);
        // Overmatch counts how far the gate rank exceeds the hunter's rank.
        int overmatch = Math.max(0, gateRank - hunterRank);
        double injuryChance = success
                ? 0.008D + gateRank * 0.006D + overmatch * 0.025D
                : 0.080D + gateRank * 0.030D + overmatch * 0.055D;
        // The cap is applied before the fatigue bonus, so the total can reach 0.19 on success or
        // 0.53 on failure. For a failed rank-4 gate against a rank-2 hunter: 0.08 + 0.12 + 0.11 =
        // 0.31, and fatigue 60 adds 0.03 to make 0.34.
        injuryChance = Math.min(success ? 0.14D : 0.48D, injuryChance);
        injuryChance += Math.min(0.05D, profile.combatFatigue * 0.0005D);
        if (random.nextDouble() >= injuryChance) return;

        // The severity roll is shifted upward by overmatch and, on failure, by gate rank, so it
        // can exceed 1.
        double roll = random.nextDouble() + overmatch * 0.08D + (success ? 0.0D : gateRank * 0.025D);
        InjurySeverity severity;
        int days;
        // CRITICAL happens only on failed raids at gate rank 5 or above; a failed rank-5 gate with
        // no overmatch adds 0.125, so any draw above 0.755 is critical.
        if (!success && gateRank >= 5 && roll > 0.880D) {
            severity = InjurySeverity.CRITICAL;
        } else if (roll > 0.720D) {
            severity = InjurySeverity.SEVERE;
        } else if (roll > 0.420D) {
            severity = InjurySeverity.MODERATE;
        } else {
            severity = InjurySeverity.MINOR;
        }
        days = switch (severity) {
            case MINOR -> 1 + random.nextInt(2);
            case MODERATE -> 2 + random.nextInt(3);
            case SEVERE -> 4 + random.nextInt(4);
            case CRITICAL -> 7 + random.nextInt(6);
            case NONE -> 0;
        };
        String type = injuryType(severity, random);
        // Only critical injuries carry a mortality risk, which advanceDay then applies each day:
        // rank 6 with overmatch 1 gives 0.025 + 0.036 + 0.012 = 0.073.
        double mortalityRisk = severity == InjurySeverity.CRITICAL
                ? 0.025D + gateRank * 0.006D + overmatch * 0.012D : 0.0D;
        HunterStateManager.injure(profile, days, severity, type, mortalityRisk, day, "injured",
                severity.displayName() + " injury: " + type + " (" + days + "d)");
    }

    /**
     * Picks one of four names for the severity, each equally likely.
     */
    private static String injuryType(InjurySeverity severity, Random random) {
        String[] minor = {"Deep bruising", "Sprained ankle", "Laceration", "Minor burn"};
        String[] moderate = {"Fractured ribs", "Concussion", "Shoulder injury", "Deep laceration"};
        String[] severe = {"Broken arm", "Internal trauma", "Severe burns", "Crushed leg"};
        String[] critical = {"Critical internal bleeding", "Major chest trauma", "Severe cranial trauma", "Multiple fractures"};
        String[] source = switch (severity) {
            case MINOR -> minor;
            case MODERATE -> moderate;
            case SEVERE -> severe;
            case CRITICAL -> critical;
            case NONE -> new String[]{"None"};
        };
        return source[random.nextInt(source.length)];
    }

    private static boolean maybeFatalRaidDeath(SocietyHunterProfile profile, int gateRank, Random random,
                                               HunterSocietySavedData data) {
        int hunterRank = HunterProgressionRules.rankScore(profile.rank);
        int overmatch = Math.max(0, gateRank - hunterRank);
        // Gates of rank 3 or below add no rank term; for example, gate 6 against a rank-4 hunter
        // gives 0.0015 + 0.0075 + 0.015 = 0.024.
        double death = 0.0015D + Math.max(0, gateRank - 3) * 0.0025D + overmatch * 0.0075D;
        // National-level or canonical hunters keep 20% of the chance (0.024 becomes 0.0048), and
        // the 0.035 cap is applied afterwards.
        if (profile.nationalLevel || profile.canonical) death *= 0.20D;
        death = Math.min(0.035D, death);
        if (random.nextDouble() >= death) return false;
        HunterStateManager.markDead(profile, data.getSimulationCycle(), -1L, "failed_gate_raid", "Gate",
                "killed_in_gate", "Killed during a failed " + DungeonExpansionCompatibility.rankLabel(gateRank) + "-Rank Gate raid");
        return true;
    }

    /**
     * A selected team with its power and composition bonus; suitability is set only by
     * selectRaidTeam for sorting and is otherwise 0.
     */
    public static final class RaidTeam {
        public final List<GuildHunter> members;
        public final long power;
        public final double compositionBonus;
        private double suitability;

        private RaidTeam(List<GuildHunter> members, long power, double compositionBonus) {
            // List.copyOf makes an unmodifiable copy and rejects null elements.
            this.members = List.copyOf(members);
            this.power = power;
            this.compositionBonus = compositionBonus;
        }
    }
}

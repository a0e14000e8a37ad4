/*
 * Tracks public reputation for players on a -100..100 scale and for NPC hunter profiles on 0..100,
 * all stored in HunterSocietySavedData. tick is meant to be called by the server repeatedly; it
 * throttles itself to one pass per 200 game ticks, gives each stored NPC a seeded dossier once,
 * pays one-time and incremental progress rewards to online players, and lets negative reputation
 * recover slowly. Event methods record assaults, kills, reported incidents, rewards and NPC raid
 * results; player changes from events go through changePlayer, which keeps gained and lost totals,
 * the last hostile cycle and the reason in step. The remaining helpers turn scores into tier
 * labels, traits and recruitment modifiers.
 */
package com.welrebex.huntersociety.reputation;

import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.HunterProgress;

/**
 * Server-side manager for Hunter Society reputation of players and NPC hunters.
 */
public final class HunterReputationManager {
    /**
     * At the standard 20 ticks per second this is one pass every ten seconds.
     */
    private static final long CHECK_INTERVAL_TICKS = 200L;

    /**
     * Static state shared by every call; Long.MIN_VALUE means no pass has run yet.
     */
    private static long lastCheckTick = Long.MIN_VALUE;

    private HunterReputationManager() {
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        // Skips only when a prior pass exists and fewer than 200 ticks have elapsed, e.g. last
        // 1000, now 1150 skips and now 1200 runs; if game time went backwards (now below
        // lastCheckTick) the pass runs at once instead of waiting.
        if (lastCheckTick != Long.MIN_VALUE && now >= lastCheckTick && now - lastCheckTick < CHECK_INTERVAL_TICKS) {
            return;
        }
        lastCheckTick = now;

        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        long cycle = data.getSimulationCycle();
        boolean dirty = false;

        // ensureNpcDossier returns true only on first assignment, so data is marked dirty here
        // only when a dossier was actually rolled.
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            if (ensureNpcDossier(hunter)) {
                dirty = true;
            }
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());

            // The stored flag makes the +8 boss reward one-time per player profile.
            if (HunterProgress.hasKilledBoss(player) && !profile.reputationBossKillRewarded) {
                changePlayer(profile, 8, "major_boss_clear", cycle);
                profile.reputationBossKillRewarded = true;
                dirty = true;
            }

            // Only clears beyond the stored count are paid, at most 10 per pass (20 reputation),
            // but the stored count moves to the full total; e.g. stored 3, now 18 pays 10*2 = 20
            // and stores 18, so the excess over the cap is not paid later.
            int castleClears = Math.max(0, HunterProgress.castleClears(player));
            if (castleClears > profile.reputationCastleClearsRewarded) {
                int newClears = Math.min(10, castleClears - profile.reputationCastleClearsRewarded);
                changePlayer(profile, newClears * 2, "castle_clear", cycle);
                profile.reputationCastleClearsRewarded = castleClears;
                dirty = true;
            }

            // Negative reputation recovers by 1 per check, only if 3 simulation cycles have passed
            // since the last hostile act and since the last recovery. Long.MIN_VALUE marks "never"
            // and is checked first, because subtracting it from cycle would overflow.
            if (profile.publicReputation < 0
                    && (profile.lastHostileCycle == Long.MIN_VALUE || cycle - profile.lastHostileCycle >= 3L)
                    && (profile.lastReputationRecoveryCycle == Long.MIN_VALUE
                    || cycle - profile.lastReputationRecoveryCycle >= 3L)) {
                // Recovery bypasses changePlayer, so lastHostileCycle stays as it was and
                // reputationGained is bumped directly; the clamp cannot bite because the value is
                // still negative.
                profile.publicReputation = clampPlayer(profile.publicReputation + 1);
                profile.reputationGained++;
                profile.lastReputationRecoveryCycle = cycle;
                profile.lastReputationReason = "quiet_recovery";
                dirty = true;
            }
        }

        if (dirty) {
            data.setDirty();
        }
    }

    /**
     * Returns the nominal penalty from assaultPenalty, not the amount actually applied after
     * clamping, e.g. at -95 a loss of 10 only moves the value to -100; null inputs change nothing
     * and return 0.
     */
    public static int recordHunterAssault(ServerPlayer attacker, SocietyHunterProfile victim, HunterSocietySavedData data) {
        if (attacker == null || victim == null || data == null) {
            return 0;
        }
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(attacker.getUUID());
        int loss = assaultPenalty(victim);
        profile.hunterAssaults++;
        changePlayer(profile, -loss, "assaulted_" + safeName(victim), data.getSimulationCycle());
        data.setDirty();
        return loss;
    }

    /**
     * Same flow as recordHunterAssault, but uses killPenalty and counts hunterKills instead of
     * hunterAssaults.
     */
    public static int recordHunterKill(ServerPlayer attacker, SocietyHunterProfile victim, HunterSocietySavedData data) {
        if (attacker == null || victim == null || data == null) {
            return 0;
        }
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(attacker.getUUID());
        int loss = killPenalty(victim);
        profile.hunterKills++;
        changePlayer(profile, -loss, "killed_" + safeName(victim), data.getSimulationCycle());
        data.setDirty();
        return loss;
    }

    /**
     * Records a reported incident against a hunter, keyed by the attacker's UUID.
     *
     * <p>The penalty scales by victim rank, national level or canonical status, damage ratio,
     * hit count, and whether the incident was lethal.</p>
     */
    public static int recordReportedIncident(UUID attackerId, SocietyHunterProfile victim, int hits, double damageRatio,
                                             boolean killed, HunterSocietySavedData data) {
        if (attackerId == null || victim == null || data == null) {
            return 0;
        }
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(attackerId);
        int loss;
        if (killed) {
            loss = killPenalty(victim);
            profile.hunterKills++;
        } else {
            // rankScore is floored at 1, so the rank bonus rankWeight - 2 starts at rank 3; e.g.
            // rank score 5 adds 3.
            int rankWeight = Math.max(1, HunterProgressionRules.rankScore(victim.rank));
            double ratio = Math.max(0.0D, Math.min(1.0D, damageRatio));
            int severity;
            // Severity bands are checked in order: the lightest needs at most one hit and under
            // 10% damage, the next under 30% with at most four hits, so many light hits fall
            // through to severity 4 or more. Example: 3 hits at 0.5 gives 4, plus 3 for rank score
            // 5, plus 6 for a national-level victim, totalling 13.
            if (hits <= 1 && ratio < 0.10D) {
                severity = 1;
            } else if (ratio < 0.30D && hits <= 4) {
                severity = 2;
            } else if (ratio < 0.60D) {
                severity = 4;
            } else if (ratio < 0.90D) {
                severity = 7;
            } else {
                severity = 10;
            }
            loss = severity + Math.max(0, rankWeight - 2);
            if (victim.nationalLevel) {
                loss += 6;
            } else if (victim.canonical) {
                loss += 2;
            }
            // Keeps a non-lethal report between 1 and 28 reputation.
            loss = Math.max(1, Math.min(28, loss));
            profile.hunterAssaults++;
        }
        changePlayer(profile, -loss, (killed ? "reported_kill_" : "reported_assault_") + safeName(victim), data.getSimulationCycle());
        data.setDirty();
        return loss;
    }

    /**
     * Non-positive amounts are ignored, so this path can only raise reputation; a null reason is
     * recorded as "positive_action".
     */
    public static void rewardPlayer(ServerPlayer player, int amount, String reason, HunterSocietySavedData data) {
        if (player == null || data == null || amount <= 0) {
            return;
        }
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
        changePlayer(profile, amount, reason == null ? "positive_action" : reason, data.getSimulationCycle());
        data.setDirty();
    }

    /**
     * Does not call setDirty; the NPC changes persist only if the caller marks the saved data
     * dirty.
     */
    public static void recordNpcRaid(SocietyHunterProfile hunter, boolean success, int gateRank) {
        if (hunter == null) {
            return;
        }
        ensureNpcDossier(hunter);
        // Success gives +1, +2 at gate rank 5 and +3 at rank 6 or more; failure gives -1, or -2
        // from gate rank 5.
        int delta = success ? (gateRank >= 6 ? 3 : gateRank >= 5 ? 2 : 1)
                : (gateRank >= 5 ? -2 : -1);
        int before = hunter.publicReputation;
        hunter.publicReputation = clampNpc(hunter.publicReputation + delta);
        // Uses the clamped difference so totals record only what was applied; an unchanged value
        // adds zero to reputationLost.
        if (hunter.publicReputation > before) {
            hunter.reputationGained += hunter.publicReputation - before;
        } else {
            hunter.reputationLost += before - hunter.publicReputation;
        }
        // On success professional reputation rises by half the gate rank, at least 1, e.g. gate
        // rank 5 adds 2; failure always costs 1.
        hunter.professionalReputation = clampNpc(hunter.professionalReputation + (success ? Math.max(1, gateRank / 2) : -1));
        hunter.reliability = clampNpc(hunter.reliability + (success ? 1 : -2));
        hunter.guildStanding = clampNpc(hunter.guildStanding + (success ? 1 : -1));
    }

    /**
     * Assigns a deterministic dossier seeded from the hunter's id. Canonical and national-level
     * hunters get minimum professional reputation and reliability. Returns true if newly assigned.
     */
    public static boolean ensureNpcDossier(SocietyHunterProfile hunter) {
        // Null or already-assigned profiles are left untouched, so the dossier is rolled once per
        // hunter.
        if (hunter == null || hunter.societyDossierAssigned) {
            return false;
        }
        // The seed depends only on the UUID bits, so the same hunter always rolls the same
        // dossier; a null id falls back to one fixed seed.
        long seed = hunter.hunterId == null
                ? 0x5eed15L
                : hunter.hunterId.getMostSignificantBits() ^ Long.rotateLeft(hunter.hunterId.getLeastSignificantBits(), 23)
                ^ 0x51a7e9d3b4c26f11L;
        Random random = new Random(seed);
        // Zero or negative source stats fall back to 50, 60 and 75 before clamping to 0..100.
        int ambition = clampNpc(hunter.ambition <= 0 ? 50 : hunter.ambition);
        int loyalty = clampNpc(hunter.loyalty <= 0 ? 60 : hunter.loyalty);
        int satisfaction = clampNpc(hunter.salarySatisfaction <= 0 ? 75 : hunter.salarySatisfaction);
        int rank = Math.max(1, Math.min(6, HunterProgressionRules.rankScore(hunter.rank)));

        // Each stat is a base plus weighted inputs plus a symmetric random spread, clamped to
        // 0..100; e.g. rank 3 and potential 65 give 30 + 18 + 5 = 53, and nextInt(25) - 12 spreads
        // that to 41..65. The draws happen in a fixed order, so adding or reordering one changes
        // every later stat for the same seed.
        hunter.professionalReputation = clampNpc(30 + rank * 6 + Math.max(0, hunter.potential - 45) / 4 + random.nextInt(25) - 12);
        hunter.guildStanding = clampNpc(28 + loyalty / 2 + random.nextInt(31) - 15);
        hunter.reliability = clampNpc(32 + loyalty / 3 + satisfaction / 5 + random.nextInt(31) - 15);
        hunter.morality = clampNpc(48 + loyalty / 8 - ambition / 10 + random.nextInt(61) - 30);
        hunter.aggression = clampNpc(18 + rank * 7 + ambition / 4 + random.nextInt(41) - 20);
        hunter.greed = clampNpc(42 + ambition / 3 - loyalty / 4 + random.nextInt(51) - 25);
        hunter.bravery = clampNpc(28 + rank * 6 + ambition / 5 + random.nextInt(41) - 20);
        hunter.discipline = clampNpc(30 + loyalty / 3 + satisfaction / 6 + random.nextInt(41) - 20);
        // Public reputation is rerolled only for non-canonical hunters still at exactly 50 with no
        // recorded gains or losses, so an earned value is never overwritten.
        if (!hunter.canonical && hunter.publicReputation == 50 && hunter.reputationGained == 0L && hunter.reputationLost == 0L) {
            hunter.publicReputation = clampNpc(50 + (hunter.professionalReputation - 50) / 3
                    + (hunter.morality - 50) / 2 + random.nextInt(37) - 18);
        }
        // Floors apply after the random rolls: national-level hunters get at least 82 professional
        // reputation, other canonical ones 70, and both get at least 55 reliability.
        if (hunter.canonical || hunter.nationalLevel) {
            hunter.professionalReputation = Math.max(hunter.professionalReputation, hunter.nationalLevel ? 82 : 70);
            hunter.reliability = Math.max(hunter.reliability, 55);
        }
        hunter.societyDossierAssigned = true;
        return true;
    }

    /**
     * Calls ensureNpcDossier first, so reading traits can roll a dossier without marking data
     * dirty. Checks run in listed order and addTrait stops at three, so earlier labels win; the
     * fallbacks guarantee two labels when fewer were found, so the result holds two or three.
     */
    public static List<String> npcTraits(SocietyHunterProfile hunter) {
        List<String> traits = new ArrayList<>(4);
        if (hunter == null) {
            return traits;
        }
        ensureNpcDossier(hunter);
        addTrait(traits, hunter.morality <= 18, "Ruthless");
        addTrait(traits, hunter.greed >= 82, "Greedy");
        addTrait(traits, hunter.aggression >= 82, "Aggressive");
        addTrait(traits, hunter.reliability <= 25, "Unreliable");
        addTrait(traits, hunter.bravery <= 23, "Cowardly");
        addTrait(traits, hunter.loyalty <= 25, "Disloyal");
        addTrait(traits, hunter.ambition >= 85, "Ambitious");
        addTrait(traits, hunter.bravery >= 84, "Fearless");
        addTrait(traits, hunter.loyalty >= 86, "Loyal");
        addTrait(traits, hunter.discipline >= 84, "Professional");
        addTrait(traits, hunter.morality >= 82, "Altruistic");
        addTrait(traits, hunter.reliability >= 85, "Dependable");
        if (traits.isEmpty()) {
            if (hunter.ambition >= 65) {
                traits.add("Driven");
            } else if (hunter.loyalty >= 65) {
                traits.add("Steady");
            } else {
                traits.add("Reserved");
            }
        }
        if (traits.size() == 1) {
            traits.add(hunter.aggression >= 58 ? "Assertive" : "Measured");
        }
        return traits.size() <= 3 ? traits : new ArrayList<>(traits.subList(0, 3));
    }

    /**
     * The tier helpers check from the top band down with inclusive lower bounds, e.g. morality 60
     * is PRINCIPLED and 59 is NEUTRAL.
     */
    public static String conductTier(int morality) {
        if (morality >= 80) {
            return "ALTRUISTIC";
        }
        if (morality >= 60) {
            return "PRINCIPLED";
        }
        if (morality >= 40) {
            return "NEUTRAL";
        }
        if (morality >= 22) {
            return "SELF-SERVING";
        }
        return "RUTHLESS";
    }

    public static String reliabilityTier(int reliability) {
        if (reliability >= 85) {
            return "DEPENDABLE";
        }
        if (reliability >= 65) {
            return "RELIABLE";
        }
        if (reliability >= 45) {
            return "VARIABLE";
        }
        if (reliability >= 25) {
            return "RISKY";
        }
        return "UNRELIABLE";
    }

    public static String professionalTier(int reputation) {
        if (reputation >= 85) {
            return "ELITE";
        }
        if (reputation >= 65) {
            return "PROVEN";
        }
        if (reputation >= 45) {
            return "ESTABLISHED";
        }
        if (reputation >= 25) {
            return "UNPROVEN";
        }
        return "POOR RECORD";
    }

    private static void addTrait(List<String> traits, boolean condition, String label) {
        if (condition && traits.size() < 3) {
            traits.add(label);
        }
    }

    /**
     * Negative bands use strict comparisons, so -29 is NEUTRAL, -30 NOTORIOUS, -60 OUTLAW and -85
     * or lower MOST WANTED.
     */
    public static String playerTier(int reputation) {
        if (reputation >= 70) {
            return "TRUSTED";
        }
        if (reputation >= 30) {
            return "RESPECTED";
        }
        if (reputation > -30) {
            return "NEUTRAL";
        }
        if (reputation > -60) {
            return "NOTORIOUS";
        }
        if (reputation > -85) {
            return "OUTLAW";
        }
        return "MOST WANTED";
    }

    public static String npcTier(int reputation) {
        if (reputation >= 90) {
            return "ELITE REPUTATION";
        }
        if (reputation >= 70) {
            return "RESPECTED";
        }
        if (reputation >= 40) {
            return "ESTABLISHED";
        }
        if (reputation >= 20) {
            return "QUESTIONABLE";
        }
        return "DISGRACED";
    }

    /**
     * Bands follow playerTier with an extra split at 0: e.g. 20 gives 0, -10 gives -8, -60 gives
     * -32 and -85 gives -45.
     */
    public static int guildApplicationModifier(int publicReputation) {
        if (publicReputation >= 70) {
            return 10;
        }
        if (publicReputation >= 30) {
            return 5;
        }
        if (publicReputation >= 0) {
            return 0;
        }
        if (publicReputation > -30) {
            return -8;
        }
        if (publicReputation > -60) {
            return -18;
        }
        if (publicReputation > -85) {
            return -32;
        }
        return -45;
    }

    /**
     * Whether a guild refuses the player outright; the worse the reputation, the less
     * prestigious a guild has to be to refuse.
     */
    public static boolean prestigiousGuildBlacklists(int publicReputation, int guildLevel, int guildReputation,
                                                    boolean official) {
        // Thresholds tighten by guild prestige: at -50, an official guild with reputation 90
        // refuses, while one with reputation 80 does not.
        if (publicReputation <= -85) {
            return true;
        }
        if (publicReputation <= -60 && (official || guildLevel >= 7 || guildReputation >= 70)) {
            return true;
        }
        return publicReputation <= -35 && official && guildReputation >= 85;
    }

    /**
     * Acceptance modifier for free agents recruited by the player. Negative reputation weighs
     * more heavily, and highly reputed hunters are extra wary of disreputable players.
     */
    public static int freeAgentAcceptanceModifier(int publicReputation, SocietyHunterProfile hunter) {
        // Integer division truncates toward zero, so +45 gives 4, -10 gives -3 and -2 gives 0;
        // hunters at 75 or more add a further -8 against negative players.
        int modifier = publicReputation >= 0 ? publicReputation / 10 : publicReputation / 3;
        if (hunter != null && hunter.publicReputation >= 75 && publicReputation < 0) {
            modifier -= 8;
        }
        return modifier;
    }

    /**
     * Totals use the clamped difference, so a loss at the -100 floor records nothing lost, yet any
     * negative delta still sets lastHostileCycle and delays quiet recovery.
     */
    private static void changePlayer(SocietyPlayerProfile profile, int delta, String reason, long cycle) {
        int before = profile.publicReputation;
        profile.publicReputation = clampPlayer(profile.publicReputation + delta);
        int applied = profile.publicReputation - before;
        if (applied > 0) {
            profile.reputationGained += applied;
        } else if (applied < 0) {
            profile.reputationLost += -applied;
        }
        if (delta < 0) {
            profile.lastHostileCycle = cycle;
        }
        profile.lastReputationReason = reason == null ? "unknown" : reason;
    }

    /**
     * Any rank score outside 3..6 uses base 2; the national-level and canonical bonuses stack with
     * no cap, e.g. rank 6 national canonical gives 21.
     */
    private static int assaultPenalty(SocietyHunterProfile victim) {
        int rank = HunterProgressionRules.rankScore(victim.rank);
        int base = switch (rank) {
            case 6 -> 10;
            case 5 -> 6;
            case 4 -> 4;
            case 3 -> 3;
            default -> 2;
        };
        if (victim.nationalLevel) {
            base += 8;
        }
        if (victim.canonical) {
            base += 3;
        }
        return base;
    }

    /**
     * Bonuses stack before the 80 cap, e.g. rank score 4 canonical gives 18 + 10 = 28.
     */
    private static int killPenalty(SocietyHunterProfile victim) {
        int rank = HunterProgressionRules.rankScore(victim.rank);
        int base = switch (rank) {
            case 6 -> 35;
            case 5 -> 25;
            case 4 -> 18;
            case 3 -> 14;
            case 2 -> 10;
            default -> 8;
        };
        if (victim.nationalLevel) {
            base += 25;
        }
        if (victim.canonical) {
            base += 10;
        }
        return Math.min(80, base);
    }

    /**
     * Keeps reason strings locale-independent: "Iron Fang" becomes "iron_fang" and a null name
     * becomes "hunter".
     */
    private static String safeName(SocietyHunterProfile victim) {
        return victim.name == null ? "hunter" : victim.name.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Players range -100..100 so notoriety can go negative; NPC scores use 0..100.
     */
    private static int clampPlayer(int value) {
        return Math.max(-100, Math.min(100, value));
    }

    private static int clampNpc(int value) {
        return Math.max(0, Math.min(100, value));
    }
}

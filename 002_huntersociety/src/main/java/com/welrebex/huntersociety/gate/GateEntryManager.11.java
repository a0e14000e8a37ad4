package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.ranking.HunterWorldLeaderboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.HunterProgress;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.network.SololevelingModVariables;

public final class GateEntryManager {

    private static double guildTeamPowerRatio(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1, 2, 3, 4, 5 -> 0.72D;
            case 6 -> 1.08D;
            case 7 -> 1.10D;
            case 8 -> 1.15D;
            default -> 1.20D;
        };
    }

    private static double playerTeamPowerRatio(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1, 2, 3, 4, 5 -> 0.76D;
            case 6 -> 1.08D;
            case 7 -> 1.10D;
            case 8 -> 1.15D;
            default -> 1.20D;
        };
    }

    private static int profileSuitability(SocietyHunterProfile profile, int gateRank) {
        int hunterRank = profile == null ? 1 : HunterProgressionRules.rankScore(profile.rank);
        int gap = hunterRank - gateRank;
        // The same shape as helperSuitability but with steeper penalties: 10 per missing rank, and
        // 30 + 8 per rank above a gap of two. A missing profile counts as rank 1.
        if (gap < 0) return 18 + (-gap * 10);
        if (gap == 0) return 0;
        if (gap == 1) return 2;
        if (gap == 2) return gateRank >= 4 ? 6 : 13;
        return 30 + (gap * 8);
    }

    private static long profilePower(List<SocietyHunterProfile> profiles) {
        long total = 0L;
        for (SocietyHunterProfile profile : profiles) {
            // Null profiles are skipped, and each present profile adds at least 1.
            if (profile != null) total += Math.max(1L, profile.power);
        }
        return total;
    }

    private static List<GuildHunter> selectGuildHelpers(
            GuildData guild,
            HunterSocietySavedData societyData,
            int gateRank,
            long playerPower,
            int maxHelpers) {
        // A null guild, null society data or no helper slots gives an empty list, never null.
        if (guild == null || societyData == null || maxHelpers <= 0) return List.of();

        List<GuildHunter> candidates = new ArrayList<>();
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id);
            if (hp == null || !hp.isAvailable()) continue;
            boolean idle = hunter.status == null
                    || hunter.status.isBlank()
                    || "idle".equalsIgnoreCase(hunter.status);
            if (!idle) continue;

            int helperRank = clampRank(hunter.rankScore());
            if (gateRank >= 6 && helperRank < 6) continue;
            if (helperRank == 6 && gateRank <= 3) continue;
            // Rank filters: S-Rank and higher gates take only S-Rank helpers. S-Rank helpers are
            // never used on gates of rank 3 or lower. Up to rank 6, a helper may sit at most one
            // rank below the gate.
            if (gateRank <= 6 && helperRank < gateRank - 1) continue;
            candidates.add(hunter);
        }
        if (candidates.isEmpty()) return List.of();

        // Candidates are pre-sorted by rank suitability, then by power highest first. The greedy
        // pass below keeps the first of equal scores, so this order breaks ties toward the
        // stronger hunter.
        candidates.sort(Comparator
                .comparingInt((GuildHunter hunter) -> helperSuitability(hunter, gateRank))
                .thenComparing(Comparator.comparingLong(
                        (GuildHunter hunter) -> hunterPower(hunter, societyData)).reversed()));

        List<GuildHunter> selected = new ArrayList<>();
        Set<String> classes = new HashSet<>();
        // Player power is floored at 1, so a zero or negative estimate still counts toward the
        // team total.
        long power = Math.max(1L, playerPower);
        long target = HunterProgressionRules.gateTeamPower(gateRank);

        // One helper is picked per pass, and it is removed from the candidates. The loop ends at
        // maxHelpers, when no candidates remain, or at the count and power threshold below.
        while (selected.size() < maxHelpers && !candidates.isEmpty()) {
            GuildHunter best = null;
            int bestScore = Integer.MAX_VALUE;
            for (GuildHunter hunter : candidates) {
                String role = normalizeClass(hunter.hunterClass);
                // Score is suitability times ten, so a repeated class (+8) or a first
                // Healer/Tanker (-5) only reorders hunters of close suitability. A suitability
                // step of 2 outweighs both.
                int duplicatePenalty = classes.contains(role) ? 8 : 0;
                int supportBonus = role.equals("Healer") || role.equals("Tanker")
                        ? (classes.contains(role) ? 0 : -5)
                        : 0;
                int score = helperSuitability(hunter, gateRank) * 10
                        + duplicatePenalty
                        + supportBonus;
                if (score < bestScore) {
                    bestScore = score;
                    best = hunter;
                }
            }
            if (best == null) break;

            candidates.remove(best);
            selected.add(best);
            classes.add(normalizeClass(best.hunterClass));
            power += hunterPower(best, societyData);

            // Stop once both the helper count and the team power threshold are met.
            int required = gateRank >= 6 ? minimumGuildHelpers(gateRank) : 2;
            // Below rank 6, two helpers and 82% of the gate's team power are enough. For example,
            // a target of 1000 needs power >= 820 after the second pick.
            double requiredPower = gateRank >= 6 ? guildTeamPowerRatio(gateRank) : 0.82D;
            if (selected.size() >= required
                    && power >= Math.round(target * requiredPower)) {
                break;
            }
        }
        return selected;
    }

    private static int helperSuitability(GuildHunter hunter, int gateRank) {
        // Helper rank is capped at 6 here, unlike clampRank, so helpers are scored as at most
        // S-Rank even on higher gates.
        int rank = hunter == null ? 1 : Math.max(1, Math.min(6, hunter.rankScore()));
        int gap = rank - gateRank;
        // Under-ranked helpers cost more per missing rank (8) than over-ranked ones per extra rank
        // (5). A helper one rank below (28) scores worse than one three above (33)? No: 28 < 33,
        // so the gap of two or more above is what is penalised hardest.
        if (gap < 0) return 20 + (-gap * 8);
        if (gap == 0) return 0;
        if (gap == 1) return 2;
        if (gap == 2) return gateRank >= 4 ? 5 : 10;
        return 18 + (gap * 5);
    }

    private static int countAvailable(GuildData guild, HunterSocietySavedData societyData) {
        int count = 0;
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id);
            boolean idle = hunter.status == null
                    || hunter.status.isBlank()
                    || "idle".equalsIgnoreCase(hunter.status);
            if (hp != null && hp.isAvailable() && idle) count++;
        }
        return count;
    }

    private static long helperPower(List<GuildHunter> hunters, HunterSocietySavedData societyData) {
        long total = 0L;
        for (GuildHunter hunter : hunters) {
            total += hunterPower(hunter, societyData);
        }
        return total;
    }

    private static long hunterPower(GuildHunter hunter, HunterSocietySavedData societyData) {
        SocietyHunterProfile hp = hunter == null || societyData == null
                ? null
                : societyData.getHunterProfile(hunter.id);
        // Profile power is floored at 1. Without a profile, a fixed power by rank is used,
        // matching the base table in playerRating.
        if (hp != null) return Math.max(1L, hp.power);

        int rank = hunter == null ? 1 : Math.max(1, Math.min(6, hunter.rankScore()));
        return switch (rank) {
            case 2 -> 260L;
            case 3 -> 540L;
            case 4 -> 1050L;
            case 5 -> 2100L;
            case 6 -> 4400L;
            default -> 120L;
        };
    }

    public static long estimatedPlayerPower(ServerPlayer player) {
        if (player == null) return 0L;
        return playerRating(player).estimatedPower();
    }

    public static int playerRankScore(ServerPlayer player) {
        if (player == null) return 0;
        return playerRating(player).rankScore();
    }

    private static PlayerRating playerRating(ServerPlayer player) {
        int rank = HunterProgress.hunterRank(player);
        // If the numeric rank is unset (<= 0), it falls back to parsing the rank string. If the
        // result is still not positive, rank 1 is used before clamping.
        if (rank <= 0) rank = rankScore(HunterProgress.rank(player));
        rank = clampRank(rank <= 0 ? 1 : rank);
        int level = Math.max(1, HunterProgress.level(player));
        long base = switch (rank) {
            case 2 -> 260L;
            case 3 -> 540L;
            case 4 -> 1050L;
            case 5 -> 2100L;
            case 6 -> 4400L;
            default -> 120L;
        };
        double statSum = 0.0D;
        Optional<SololevelingModVariables.PlayerVariables> vars = (Optional) player.getCapability(
                SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY,
                null);
        // Negative stats are floored at 0 before summing. If the capability is absent, statSum
        // stays 0, and power then rests on rank and level alone.
        if (vars != null && vars.isPresent()) {
            SololevelingModVariables.PlayerVariables v = vars.get();
            statSum = Math.max(0.0D, v.Strength)
                    + Math.max(0.0D, v.Vitality)
                    + Math.max(0.0D, v.Intelligence)
                    + Math.max(0.0D, v.Speed)
                    + Math.max(0.0D, v.perception);
        }
        long power = HunterWorldLeaderboard.calculatePlayerPower(rank, level, statSum);
        // Power is floored at 1, so public callers get 0 only for a null player.
        return new PlayerRating(rank, level, Math.max(1L, power));
    }

    private static SoloAssessment assessSolo(
            int hunterRank,
            int level,
            long power,
            int gateRank,
            boolean nationalLevel,
            boolean requireSoloPower) {
        if (!requireSoloPower) {
            return new SoloAssessment(
                    true,
                    "FREE_SOLO",
                    "Solo power restrictions are disabled. You may enter this Gate at your own risk.");
        }

        int safeGateRank = clampRank(gateRank);
        long targetPower = HunterProgressionRules.gateTeamPower(safeGateRank);

        // Gates above S-Rank need S-Rank or National-Level status first, then power of at least
        // 1.35, 1.65 or 2.10 times the team power. National-Level hunters need 1.05, 1.20 or 1.55
        // times.
        if (safeGateRank >= 7) {
            if (hunterRank < 6 && !nationalLevel) {
                return new SoloAssessment(
                        false,
                        "BEYOND_S_RESTRICTED",
                        rankName(safeGateRank)
                                + " Gate: only S-Rank/National-Level Hunters receive standard solo clearance.");
            }
            double multiplier = switch (safeGateRank) {
                case 7 -> nationalLevel ? 1.05D : 1.35D;
                case 8 -> nationalLevel ? 1.20D : 1.65D;
                default -> nationalLevel ? 1.55D : 2.10D;
            };
            long required = Math.max(1L, Math.round(targetPower * multiplier));
            if (power >= required) {
                return new SoloAssessment(
                        true,
                        "BEYOND_S_SOLO",
                        "Your combat power qualifies for " + rankName(safeGateRank) + " solo entry.");
            }
            return new SoloAssessment(
                    false,
                    "SPECIAL_AUTHORIZATION_REQUIRED",
                    rankName(safeGateRank)
                            + " Gate: standard solo clearance requires roughly "
                            + required
                            + " personal power.");
        }

        if (safeGateRank == 6) {
            if (hunterRank < 6 && !nationalLevel) {
                return new SoloAssessment(
                        false,
                        "RESTRICTED",
                        "S-Rank Gates are restricted to S-Rank and National-Level Hunters.");
            }
            // Solo S-Rank entry needs twice the gate's team power, or 1.5 times for National-Level
            // hunters. For example, a team power of 10000 needs 20000.
            long required = Math.round(targetPower * (nationalLevel ? 1.50D : 2.00D));
            if (power >= required) {
                return new SoloAssessment(
                        true,
                        "STRATEGIC_SOLO",
                        "Your personal combat power exceeds the S-Rank raid threshold. Solo entry authorized.");
            }
            return new SoloAssessment(
                    false,
                    "RAID_FORCE_REQUIRED",
                    "S-Rank Gate: team required until your personal power reaches roughly "
                            + required
                            + ".");
        }

        if (hunterRank < safeGateRank) {
            return new SoloAssessment(
                    false,
                    "UNDERQUALIFIED",
                    "Your Hunter rank is below this Gate. A raid party is required.");
        }

        // Any hunter at least one rank above the gate passes without level or power checks. Only
        // the same-rank case reaches the level table.
        int gap = hunterRank - safeGateRank;
        if (gap >= 1) {
            return new SoloAssessment(
                    true,
                    gap >= 3 ? "OVERWHELMING_ADVANTAGE" : "AUTHORIZED",
                    gap >= 3
                            ? "This Gate is far below your current combat level. Solo entry authorized."
                            : "Solo entry authorized.");
        }

        int requiredLevel = switch (safeGateRank) {
            case 1 -> 25;
            case 2 -> 32;
            case 3 -> 45;
            case 4 -> 55;
            case 5 -> 70;
            default -> 85;
        };
        // A same-rank hunter is refused only when both the level and the power fall short. Power
        // of at least 110% of team power waives the level requirement.
        if (level < requiredLevel && power < Math.round(targetPower * 1.10D)) {
            return new SoloAssessment(
                    false,
                    "TEAM_REQUIRED",
                    rankName(safeGateRank)
                            + "-Rank Hunters normally require a party until roughly level "
                            + requiredLevel
                            + " for same-rank solo entry.");
        }
        return new SoloAssessment(
                true,
                "AUTHORIZED",
                "Your current Hunter profile qualifies for solo entry.");
    }

    private static long soloPermitCost(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1 -> 500L;
            case 2 -> 1_500L;
            case 3 -> 4_000L;
            case 4 -> 10_000L;
            case 5 -> 25_000L;
            case 6 -> 60_000L;
            case 7 -> 80_000L;
            case 8 -> 110_000L;
            default -> 150_000L;
        };
    }

    private static int reputationForGateClear(int gateRank, int hunterRank) {
        int base = switch (clampRank(gateRank)) {
            case 1 -> 1;
            case 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            case 5 -> 6;
            case 6 -> 12;
            case 7 -> 18;
            case 8 -> 28;
            default -> 45;
        };
        // Reputation drops as the hunter outranks the gate: 70% at a one-rank gap, 35% at two, and
        // none at three or more. Results are floored but never go below 1. For example, base 6
        // gives 4 at one rank and 2 at two.
        int gap = Math.max(0, clampRank(hunterRank) - clampRank(gateRank));
        if (gap >= 3) return 0;
        if (gap == 2) return Math.max(1, (int) Math.floor(base * 0.35D));
        if (gap == 1) return Math.max(1, (int) Math.floor(base * 0.70D));
        return base;
    }

    private static CompoundTag invalid(String feedback) {
        CompoundTag root = new CompoundTag();
        root.putBoolean("valid", false);
        root.putString("feedback", feedback == null ? "" : feedback);
        return root;
    }

    private static int rankScore(String rank) {
        if (rank == null) return 1;
        // "A-Rank", "a rank" and "A" all map to 5. Unknown text maps to 1, the same as null.
        return switch (rank.trim().toUpperCase(Locale.ROOT)
                .replace("-RANK", "")
                .replace("RANK", "")
                .trim()) {
            case "S" -> 6;
            case "A" -> 5;
            case "B" -> 4;
            case "C" -> 3;
            case "D" -> 2;
            default -> 1;
        };
    }

    private static String rankName(int rank) {
        return DungeonExpansionCompatibility.rankLabel(rank);
    }

    private static int clampRank(int rank) {
        return DungeonExpansionCompatibility.clampGateRank(rank);
    }

    private static UUID parseUuid(String raw) {
        try {
            // Returns null, never throws, on null, blank or malformed input.
            return raw == null || raw.isBlank() ? null : UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String normalizeClass(String value) {
        if (value == null) return "Unknown";
        String lower = value.toLowerCase(Locale.ROOT);
        // Matching is by substring in this order, so a class naming both "heal" and "tank" becomes
        // Healer. Unmatched names are returned unchanged, keeping their case, so they group only
        // by exact spelling.
        if (lower.contains("heal")) return "Healer";
        if (lower.contains("tank")) return "Tanker";
        if (lower.contains("assassin")) return "Assassin";
        if (lower.contains("mage")) return "Mage";
        if (lower.contains("range") || lower.contains("archer")) return "Ranger";
        if (lower.contains("fight") || lower.contains("warrior")) return "Fighter";
        return value;
    }

    private record PlayerRating(int rankScore, int level, long estimatedPower) { }

    private record SoloAssessment(boolean allowed, String state, String reason) { }

    private record EntryToken(UUID playerId, UUID gateId) { }

    private record JoinAssessment(boolean allowed, String state, String reason) { }

    public record RuntimeAudit(
            int orphanHelpers,
            int stalePlayerOccupancies,
            int expiredBypasses,
            int expiredPrompts) {
        public int violations() {
            return orphanHelpers + stalePlayerOccupancies + expiredBypasses + expiredPrompts;
        }
    }

    public record RuntimeDiagnostics(int passed, int total) {
        public boolean allPassed() {
            // A total of zero also counts as all passed.
            return passed == total;
        }
    }
}

/*
 * Supplies per-rank weights for naturally spawned gates from a fixed six-step baseline table that
 * sums to 100, and shifts those weights according to a per-thread flag. A caller wraps a spawn in
 * beginNaturalSpawn and endNaturalSpawn. The public weight methods read the flag in between, and
 * outside such a bracket it reads false. diagnostics recomputes both the open and the blocked
 * tables and checks their totals and their S and A values.
 */
package com.welrebex.huntersociety.gate;

import net.solocraft.dungeon.ProceduralDungeonRank;

/**
 * Weights for the rank of naturally spawned gates.
 * While an S gate is already active, S is blocked and its weight goes to A.
 */
public final class NaturalGateRarity {
    /**
     * The flag is per thread, so a spawn on one thread cannot see another thread's flag.
     * withInitial makes an unset or removed flag read as false.
     */
    private static final ThreadLocal<Boolean> S_RANK_ALREADY_ACTIVE = ThreadLocal.withInitial(() -> false);

    private NaturalGateRarity() {
    }

    public static void beginNaturalSpawn(boolean sRankActive) {
        S_RANK_ALREADY_ACTIVE.set(sRankActive);
    }

    public static void endNaturalSpawn() {
        // remove drops this thread's entry, so the next get falls back to the initial false.
        S_RANK_ALREADY_ACTIVE.remove();
    }

    public static int rankWeight(ProceduralDungeonRank rank) {
        return rankWeight(rank, isSRankBlocked());
    }

    public static int specialChoiceWeight(ProceduralDungeonRank requestedRank) {
        return specialChoiceWeight(requestedRank, isSRankBlocked());
    }

    private static boolean isSRankBlocked() {
        return Boolean.TRUE.equals(S_RANK_ALREADY_ACTIVE.get());
    }

    /**
     * -1 marks every rank except S as having no special weight, which keeps it distinct from the 0
     * that S gets while blocked.
     */
    private static int specialChoiceWeight(ProceduralDungeonRank requestedRank, boolean sRankAlreadyActive) {
        if (requestedRank != ProceduralDungeonRank.S) {
            return -1;
        }
        return sRankAlreadyActive ? 0 : 7;
    }

    public static int baselineWeight(int natural) {
        // The input is clamped to 1..6, so 0 or a negative value reads as 1 (weight 35) and 7 or
        // more reads as 6 (weight 1). The default branch therefore cannot be reached.
        int clamped = Math.max(1, Math.min(6, natural));
        return switch (clamped) {
            case 1 -> 35;
            case 2 -> 25;
            case 3 -> 18;
            case 4 -> 12;
            case 5 -> 9;
            case 6 -> 1;
            default -> 0;
        };
    }

    private static int rankWeight(ProceduralDungeonRank requestedRank, boolean sRankAlreadyActive) {
        // A null rank weighs 0 instead of failing in the switch.
        if (requestedRank == null) {
            return 0;
        }
        return switch (requestedRank) {
            case E -> baselineWeight(1);
            case D -> baselineWeight(2);
            case C -> baselineWeight(3);
            case B -> baselineWeight(4);
            // With an S gate already active, A also takes the S weight.
            case A -> sRankAlreadyActive ? baselineWeight(5) + baselineWeight(6) : baselineWeight(5);
            // Open table: E35, D25, C18, B12, A9, S1. Blocked table: S is 0 and A is 9+1 = 10, so
            // both tables still total 100.
            case S -> sRankAlreadyActive ? 0 : baselineWeight(6);
        };
    }

    public static GateRarityDiagnostics diagnostics() {
        int openTotal = 0;
        int blockedTotal = 0;
        for (ProceduralDungeonRank rank : ProceduralDungeonRank.values()) {
            // Every enum value is summed with both flag settings, and each total is expected to be
            // 100.
            openTotal += rankWeight(rank, false);
            blockedTotal += rankWeight(rank, true);
        }
        int passed = 0;
        if (openTotal == 100) {
            passed++;
        }
        if (blockedTotal == 100) {
            passed++;
        }
        if (rankWeight(ProceduralDungeonRank.S, false) == 1 && rankWeight(ProceduralDungeonRank.A, false) == 9) {
            passed++;
        }
        if (rankWeight(ProceduralDungeonRank.S, true) == 0 && rankWeight(ProceduralDungeonRank.A, true) == 10) {
            passed++;
        }
        if (specialChoiceWeight(ProceduralDungeonRank.S, false) == 7) {
            passed++;
        }
        if (specialChoiceWeight(ProceduralDungeonRank.S, true) == 0) {
            passed++;
        }
        // The total is fixed at 6 to match the six checks above, so adding a check means raising
        // this count.
        return new GateRarityDiagnostics(passed, 6, openTotal, blockedTotal);
    }

    public record GateRarityDiagnostics(int passed, int total, int openWeightTotal, int blockedWeightTotal) {
        public boolean allPassed() {
            return passed == total;
        }
    }
}

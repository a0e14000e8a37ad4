/*
 * Fixed price and quantity tables for gate resources, with pricing helpers built on them. Crystal
 * prices and mining yields come from rank lookups clamped to a range. Registration and
 * mining-cycle costs multiply those tables together, then snap the result to rounded price bands.
 */
package com.welrebex.huntersociety.economy;

public final class EconomyBalance {
    private EconomyBalance() {}

    public static long crystalValue(int rank) {
        return switch (Math.max(1, Math.min(6, rank))) {
            case 1 -> 10L;
            case 2 -> 20L;
            case 3 -> 60L;
            case 4 -> 180L;
            case 5 -> 320L;
            case 6 -> 640L;
            default -> 10L;
        };
    }

    /**
     * Ranks above 6 price like rank 6, so a rank 9 gate still mines 640-value crystals while
     * reserveForRank and baseMiningYield keep scaling up to 9.
     */
    public static long minedCrystalValue(int gateRank) {
        return crystalValue(Math.min(6, Math.max(1, gateRank)));
    }

    public static int reserveForRank(int rank) {
        return switch (Math.max(1, Math.min(9, rank))) {
            case 1 -> 32;
            case 2 -> 48;
            case 3 -> 72;
            case 4 -> 110;
            case 5 -> 160;
            case 6 -> 240;
            case 7 -> 300;
            case 8 -> 380;
            default -> 480;
        };
    }

    public static int baseMiningYield(int rank) {
        return switch (Math.max(1, Math.min(9, rank))) {
            case 1, 2 -> 1;
            case 3, 4 -> 2;
            case 5 -> 3;
            case 6 -> 4;
            case 7 -> 5;
            case 8 -> 6;
            default -> 8;
        };
    }

    public static long estimatedResourceValue(int rank) {
        return estimatedResourceValue(rank, reserveForRank(rank));
    }

    public static long estimatedResourceValue(int rank, int reserve) {
        return Math.max(0, reserve) * minedCrystalValue(rank);
    }

    /**
     * Rank 3: a reserve of 72 times a crystal value of 60 gives 4320. A fifth of that is 864,
     * which rounds to 860.
     */
    public static long gateRightsRegistrationCost(int rank) {
        long raw = Math.round(estimatedResourceValue(rank) * 0.20);
        return roundMarketPrice(Math.max(100L, raw));
    }

    /**
     * The logistics share starts at 0.34, grows 0.055 per crew member and caps at 0.72 from seven
     * crew on. Rank 3 with four crew: output 120 times 0.56 is 67, rounded to 65.
     */
    public static long miningCycleCost(int rank, int crewSize) {
        int crew = Math.max(1, crewSize);
        long output = minedCrystalValue(rank) * baseMiningYield(rank);
        double logisticsShare = Math.min(0.72, 0.34 + crew * 0.055);
        return Math.max(5L, roundSmallPrice(Math.round(output * logisticsShare)));
    }

    /**
     * Snaps to steps of 10 below 1000, 100 below 10000 and 500 above, and never returns less than
     * 10.
     */
    public static long roundMarketPrice(long value) {
        if (value < 1_000L) return Math.max(10L, Math.round(value / 10.0) * 10L);
        if (value < 10_000L) return Math.max(100L, Math.round(value / 100.0) * 100L);
        return Math.max(500L, Math.round(value / 500.0) * 500L);
    }

    private static long roundSmallPrice(long value) {
        if (value < 100L) return Math.max(5L, Math.round(value / 5.0) * 5L);
        if (value < 1_000L) return Math.max(10L, Math.round(value / 10.0) * 10L);
        return Math.max(50L, Math.round(value / 50.0) * 50L);
    }
}

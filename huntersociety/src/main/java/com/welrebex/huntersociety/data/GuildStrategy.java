/*
 * Defines five guild strategies, each carrying a rank bias, a success bonus and an income
 * multiplier that other code reads through the accessors.
 */
package com.welrebex.huntersociety.data;

public enum GuildStrategy {
    ELITE_RAIDS(1, 0.04D, 1.0D), BALANCED(0, 0.05D, 1.0D), COMPETITIVE(1, -0.01D, 1.12D), ECONOMIC(-1, 0.07D, 1.25D),
    TEAMWORK(0, 0.10D, 0.95D);
    private final int rankBias;
    private final double successBonus;
    private final double incomeMultiplier;
    GuildStrategy(int rankBias, double successBonus, double incomeMultiplier) {
        this.rankBias = rankBias; this.successBonus = successBonus; this.incomeMultiplier = incomeMultiplier;
    }
    public int rankBias() { return rankBias; }
    public double successBonus() { return successBonus; }
    public double incomeMultiplier() { return incomeMultiplier; }
}

package com.welrebex.huntersociety.compat;

/**
 * The lifetime of a Gate before it expires or breaks. SoloCraft fixes it at 24000 ticks; the
 * Portal mixin and the debug break command read it from here so they stay in step.
 */
public final class GateTimeCompatibility {
    public static final double DEFAULT_GATE_LIFETIME_TICKS = 24_000.0D;

    private GateTimeCompatibility() {}

    /**
     * Always returns the same 24000-tick value; nothing in the world or its settings changes it.
     */
    public static double gateLifetimeTicks() {
        return DEFAULT_GATE_LIFETIME_TICKS;
    }
}

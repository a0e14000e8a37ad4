package com.welrebex.huntersociety.data;

import java.util.Locale;

/**
 * How badly a society hunter is hurt, from no injury to a life-threatening one.
 */
public enum InjurySeverity {
    /**
     * MINOR shows as "Light", but parse matches constant names, so "Light" parses to NONE while
     * "minor" gives MINOR.
     */
    NONE(0, "None"),
    MINOR(1, "Light"),
    MODERATE(2, "Moderate"),
    SEVERE(3, "Severe"),
    CRITICAL(4, "Critical");

    /**
     * Unique per constant and rising in declaration order, from 0 to 4.
     */
    private final int level;
    private final String displayName;

    InjurySeverity(int level, String displayName) {
        this.level = level;
        this.displayName = displayName;
    }

    /** 0 for no injury up to 4 for a critical one; higher sorts as more severe. */
    public int level() {
        return level;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Case-insensitive and trims whitespace; null, blank or unknown names all fall back to
     * NONE rather than throwing.
     */
    public static InjurySeverity parse(String value) {
        if (value == null || value.isBlank()) return NONE;
        try {
            return InjurySeverity.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }
}

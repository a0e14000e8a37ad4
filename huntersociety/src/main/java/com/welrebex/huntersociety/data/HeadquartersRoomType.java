/*
 * Names the six headquarters room kinds, each with a display label, and parses free text into one
 * of them.
 */
package com.welrebex.huntersociety.data;

import java.util.Locale;

public enum HeadquartersRoomType {
    TRAINING("Training Room"),
    INFIRMARY("Infirmary"),
    OPERATIONS("Operations Room"),
    STORAGE("Storage Room"),
    DORMITORY("Dormitory"),
    RECRUITMENT("Recruitment Office");

    private final String displayName;

    HeadquartersRoomType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Trims the text and upper-cases it with Locale.ROOT before matching, so " infirmary " gives
     * INFIRMARY. Null, blank or unknown text such as gym falls back to TRAINING.
     */
    public static HeadquartersRoomType parse(String value) {
        if (value == null || value.isBlank()) return TRAINING;
        try {
            return HeadquartersRoomType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return TRAINING;
        }
    }
}

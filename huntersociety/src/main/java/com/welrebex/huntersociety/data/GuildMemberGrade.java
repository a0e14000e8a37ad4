/*
 * Ranks guild members from RECRUIT (weight 0) to GUILD_MASTER (weight 6), with one-step promotion
 * and demotion and lenient parsing of rank names.
 */
package com.welrebex.huntersociety.data;

import java.util.Locale;

public enum GuildMemberGrade {
    RECRUIT(0, "Recruit"),
    MEMBER(1, "Member"),
    SENIOR_HUNTER(2, "Senior Hunter"),
    ELITE_HUNTER(3, "Elite Hunter"),
    OFFICER(4, "Officer"),
    VICE_MASTER(5, "Vice Guild Master"),
    GUILD_MASTER(6, "Guild Master");

    private final int weight;
    private final String displayName;

    GuildMemberGrade(int weight, String displayName) {
        this.weight = weight;
        this.displayName = displayName;
    }

    public int weight() { return weight; }
    public String displayName() { return displayName; }

    /**
     * Promotion stops at VICE_MASTER, so next() never yields GUILD_MASTER, and GUILD_MASTER
     * returns itself.
     */
    public GuildMemberGrade next() {
        return switch (this) {
            case RECRUIT -> MEMBER;
            case MEMBER -> SENIOR_HUNTER;
            case SENIOR_HUNTER -> ELITE_HUNTER;
            case ELITE_HUNTER -> OFFICER;
            case OFFICER -> VICE_MASTER;
            case VICE_MASTER, GUILD_MASTER -> this;
        };
    }

    /**
     * Demotion bottoms out at RECRUIT; GUILD_MASTER steps down to VICE_MASTER.
     */
    public GuildMemberGrade previous() {
        return switch (this) {
            case RECRUIT, MEMBER -> RECRUIT;
            case SENIOR_HUNTER -> MEMBER;
            case ELITE_HUNTER -> SENIOR_HUNTER;
            case OFFICER -> ELITE_HUNTER;
            case VICE_MASTER -> OFFICER;
            case GUILD_MASTER -> VICE_MASTER;
        };
    }

    public static GuildMemberGrade safe(String value) {
        if (value == null || value.isBlank()) return RECRUIT;
        // Dashes and spaces become underscores after upper-casing, so "vice-guild master" becomes
        // "VICE_GUILD_MASTER".
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        // Alias spellings, including French and accented forms and a typographic apostrophe, are
        // rewritten to constant names before valueOf.
        if (normalized.equals("VICE") || normalized.equals("VICE_GUILD_MASTER") || normalized.equals("VICE_PRESIDENT") || normalized.equals("VICE_MAITRE_DE_GUILDE") || normalized.equals("VICE_MAÎTRE_DE_GUILDE")) normalized = "VICE_MASTER";
        else if (normalized.equals("SENIOR") || normalized.equals("SENIOR_MEMBER") || normalized.equals("HUNTER_SENIOR")) normalized = "SENIOR_HUNTER";
        else if (normalized.equals("ELITE") || normalized.equals("ELITE_MEMBER") || normalized.equals("HUNTER_D_ELITE") || normalized.equals("HUNTER_D'ÉLITE") || normalized.equals("HUNTER_D’ELITE")) normalized = "ELITE_HUNTER";
        else if (normalized.equals("MEMBRE")) normalized = "MEMBER";
        else if (normalized.equals("OFFICIER")) normalized = "OFFICER";
        // Names matching no constant fall back to RECRUIT instead of throwing.
        try { return GuildMemberGrade.valueOf(normalized); }
        catch (IllegalArgumentException ignored) { return RECRUIT; }
    }
}

/*
 * Maps a hunter profile to one of five combat styles by its normalized name, then returns that
 * style's tuning numbers for movement, dodging, flanking, retreating and burst attacks. Every
 * tuning method calls style first, so a null profile, a non-canonical profile or an unrecognized
 * name yields DEFAULT and the neutral values 1.0 or 0.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.data.SocietyHunterProfile;

import java.util.Locale;

/** Combat tuning values for canonical hunter profiles, selected by normalized hunter name. */
public final class CanonicalCombatProfile {
    private CanonicalCombatProfile() {
    }

    public enum Style {
        DEFAULT,
        CHA_HAE_IN,
        THOMAS_ANDRE,
        LIU_ZHIGANG,
        GO_GUNHEE
    }

    /**
     * The canonical flag is checked before the name, so a non-canonical profile named like a
     * canonical hunter still gets DEFAULT.
     */
    public static Style style(SocietyHunterProfile profile) {
        if (profile == null || !profile.canonical) {
            return Style.DEFAULT;
        }
        switch (normalize(profile.name)) {
            case "cha hae in":
                return Style.CHA_HAE_IN;
            case "thomas andre":
                return Style.THOMAS_ANDRE;
            case "liu zhigang":
                return Style.LIU_ZHIGANG;
            case "go gunhee":
            // Both spellings land on the same style once normalize has replaced hyphens with
            // spaces.
            case "go gun hee":
                return Style.GO_GUNHEE;
            default:
                return Style.DEFAULT;
        }
    }

    public static boolean isCha(SocietyHunterProfile profile) {
        return style(profile) == Style.CHA_HAE_IN;
    }

    public static boolean isThomas(SocietyHunterProfile profile) {
        return style(profile) == Style.THOMAS_ANDRE;
    }

    public static boolean isLiu(SocietyHunterProfile profile) {
        return style(profile) == Style.LIU_ZHIGANG;
    }

    public static boolean isGoGunhee(SocietyHunterProfile profile) {
        return style(profile) == Style.GO_GUNHEE;
    }

    /**
     * CHA_HAE_IN has the highest multiplier here (1.24) and GO_GUNHEE the lowest of the canonical
     * styles (1.07); none is below the default 1.0.
     */
    public static double movementMultiplier(SocietyHunterProfile profile) {
        switch (style(profile)) {
            case CHA_HAE_IN: return 1.24;
            case THOMAS_ANDRE: return 1.09;
            case LIU_ZHIGANG: return 1.15;
            case GO_GUNHEE: return 1.07;
            default: return 1.0;
        }
    }

    /**
     * Unlike movement, these values fall on both sides of the default 1.0: THOMAS_ANDRE and
     * GO_GUNHEE sit below it.
     */
    public static double dodgeBias(SocietyHunterProfile profile) {
        switch (style(profile)) {
            case CHA_HAE_IN: return 1.65;
            case THOMAS_ANDRE: return 0.30;
            case LIU_ZHIGANG: return 1.42;
            case GO_GUNHEE: return 0.82;
            default: return 1.0;
        }
    }

    public static double flankBias(SocietyHunterProfile profile) {
        switch (style(profile)) {
            case CHA_HAE_IN: return 1.70;
            case THOMAS_ANDRE: return 0.28;
            case LIU_ZHIGANG: return 1.48;
            case GO_GUNHEE: return 0.72;
            default: return 1.0;
        }
    }

    /**
     * Every canonical style returns less than the default 1.0 here, THOMAS_ANDRE the least at
     * 0.22.
     */
    public static double retreatBias(SocietyHunterProfile profile) {
        switch (style(profile)) {
            case CHA_HAE_IN: return 0.78;
            case THOMAS_ANDRE: return 0.22;
            case LIU_ZHIGANG: return 0.74;
            case GO_GUNHEE: return 0.58;
            default: return 1.0;
        }
    }

    public static double burstStrengthMultiplier(SocietyHunterProfile profile) {
        switch (style(profile)) {
            case CHA_HAE_IN: return 1.42;
            case THOMAS_ANDRE: return 1.22;
            case LIU_ZHIGANG: return 1.28;
            case GO_GUNHEE: return 1.12;
            default: return 1.0;
        }
    }

    /**
     * Each canonical style returns a negative integer, from -8 for CHA_HAE_IN to -2 for GO_GUNHEE,
     * while DEFAULT returns 0.
     */
    public static int burstCooldownAdjustment(SocietyHunterProfile profile) {
        switch (style(profile)) {
            case CHA_HAE_IN: return -8;
            case THOMAS_ANDRE: return -3;
            case LIU_ZHIGANG: return -5;
            case GO_GUNHEE: return -2;
            default: return 0;
        }
    }

    private static String normalize(String value) {
        if (value == null) return "";
        // Hyphens become spaces before whitespace runs collapse, so "  Go-Gun   Hee " becomes "go
        // gun hee" and matches GO_GUNHEE.
        return value.trim().toLowerCase(Locale.ROOT).replace('-', ' ').replaceAll("\\s+", " ");
    }
}

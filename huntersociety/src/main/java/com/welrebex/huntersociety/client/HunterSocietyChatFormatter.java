/*
 * Rewrites two kinds of system chat line into mod notifications. A portal sighting becomes a
 * gate-detected notice with the distance and compass direction from the local player, and a guild
 * mission report becomes a raid-success notice. rewrite strips legacy colour codes, tries the
 * portal pattern before the mission pattern, and returns null when neither matches, so the caller
 * keeps the original text.
 */
package com.welrebex.huntersociety.client;

import com.welrebex.huntersociety.notification.HunterSocietyNotificationManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class HunterSocietyChatFormatter {
    /**
     * Legacy section-sign codes are stripped first, so coloured and plain copies of a message
     * parse alike.
     */
    private static final Pattern LEGACY_FORMAT = Pattern.compile("(?i)§[0-9A-FK-OR]");
    private static final Pattern PORTAL_APPEARED = Pattern.compile("(?i).*?portal\\s+appeared\\s+at\\s+X\\s*:\\s*\\\"?\\s*(-?\\d+)\\s*\\\"?\\s*Y\\s*:\\s*\\\"?\\s*(-?\\d+)\\s*\\\"?\\s*Z\\s*:\\s*\\\"?\\s*(-?\\d+)\\s*\\\"?.*");
    /**
     * Must match the whole line, and group 4 is null when the crystals clause is absent. Example:
     * Team Alpha returned from C-Rank Gate. Guild gained 1,250 XP and stored 3 mana crystals!
     * yields rank 3, 1250 XP and 3 crystals.
     */
    private static final Pattern MISSION_COMPLETE = Pattern.compile("(?i)^\\[Guild]\\s*Mission complete!\\s*Team\\s+(.+?)\\s+returned from\\s+(.+?)\\.\\s*Guild gained\\s+([0-9,._ ]+)\\s+XP(?:\\s+and stored\\s+(\\d+)\\s+mana crystals)?!$");
    private static final Pattern RANK_IN_GATE = Pattern.compile("(?i)\\b([EDCBAS])-Rank\\b");

    private HunterSocietyChatFormatter() {
    }

    public static Component rewrite(Component original) {
        if (original == null) {
            return null;
        }
        String plain = stripLegacy(original.getString()).trim();
        if (plain.isEmpty()) {
            return null;
        }
        Component portal = rewritePortal(plain);
        if (portal != null) {
            return portal;
        }
        return rewriteMission(plain);
    }

    private static Component rewritePortal(String plain) {
        Matcher matcher = PORTAL_APPEARED.matcher(plain);
        if (!matcher.matches()) {
            return null;
        }

        int x;
        int z;
        try {
            x = Integer.parseInt(matcher.group(1));
            z = Integer.parseInt(matcher.group(3));
        } catch (NumberFormatException ignored) {
            // Only a coordinate too long for an int lands here; the notice still shows, with
            // distance 0 and direction ?.
            return HunterSocietyNotificationManager.gateDetected(0, "?");
        }

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return HunterSocietyNotificationManager.gateDetected(0, "?");
        }

        // The distance is horizontal, to the block centre, with Y ignored. Example: a player at
        // (0.5, 0.5) and a portal at X 100 Z -20 give dx 100 and dz -20, so sqrt(10400) ≈ 101.98
        // rounds to 102, with direction E.
        double dx = (x + 0.5D) - player.getX();
        double dz = (z + 0.5D) - player.getZ();
        int distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        return HunterSocietyNotificationManager.gateDetected(distance, direction(player.getX(), player.getZ(), x + 0.5D, z + 0.5D));
    }

    private static Component rewriteMission(String plain) {
        Matcher matcher = MISSION_COMPLETE.matcher(plain);
        if (!matcher.matches()) {
            return null;
        }

        String teamName = matcher.group(1).trim();
        String gateLabel = matcher.group(2).trim();
        long xp = parseLong(matcher.group(3));
        int crystals = parseInt(matcher.group(4));
        int rank = rankFromGateLabel(gateLabel);
        return HunterSocietyNotificationManager.raidSucceeded(teamName, rank, xp, crystals);
    }

    /**
     * The first rank letter from E through S maps to 1 through 6; a label with none counts as rank
     * 1.
     */
    private static int rankFromGateLabel(String gateLabel) {
        Matcher matcher = RANK_IN_GATE.matcher(gateLabel == null ? "" : gateLabel);
        if (!matcher.find()) {
            return 1;
        }
        return switch (matcher.group(1).toUpperCase(Locale.ROOT)) {
            case "E" -> 1;
            case "D" -> 2;
            case "C" -> 3;
            case "B" -> 4;
            case "A" -> 5;
            case "S" -> 6;
            default -> 1;
        };
    }

    private static long parseLong(String raw) {
        if (raw == null) {
            return 0L;
        }
        // Keeps only digits, so 1,250 and 1.250 both read as 1250; a value too long for a long
        // falls back to 0.
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static int parseInt(String raw) {
        long value = parseLong(raw);
        return (int) Math.min(Integer.MAX_VALUE, value);
    }

    private static String stripLegacy(String text) {
        return LEGACY_FORMAT.matcher(text == null ? "" : text).replaceAll("");
    }

    // Maps the bearing to one of eight compass points; +Z points south in world space.
    private static String direction(double fromX, double fromZ, double toX, double toZ) {
        double angle = Math.atan2(toZ - fromZ, toX - fromX);
        // atan2 yields -π to π, so the octant runs from -4 to 4 and floorMod folds it into 0 to 7.
        // Example: a target due north gives -π/2, octant -2, folded to 6, which is N.
        int octant = (int) Math.round(8.0D * angle / (Math.PI * 2.0D));
        return switch (Math.floorMod(octant, 8)) {
            case 0 -> "E";
            case 1 -> "SE";
            case 2 -> "S";
            case 3 -> "SW";
            case 4 -> "W";
            case 5 -> "NW";
            case 6 -> "N";
            default -> "NE";
        };
    }
}

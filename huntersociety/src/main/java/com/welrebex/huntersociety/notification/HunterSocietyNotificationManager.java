/*
 * Builds styled chat messages for gate detection, assistance rewards, and the outcomes of
 * emergencies and raids. Each public builder starts from the association prefix, sometimes after a
 * status glyph, then appends segments joined by dark-gray separators. The gate rank is coloured by
 * rankColor and labelled through DungeonExpansionCompatibility. Inputs are cleaned on the way in:
 * distances and numbers are clamped to zero, and blank directions or team names get placeholders.
 * The class holds no state and cannot be instantiated.
 */
package com.welrebex.huntersociety.notification;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class HunterSocietyNotificationManager {
    /**
     * Spacing around a bullet, placed between every segment; separator() wraps it in a new
     * dark-gray component on each call.
     */
    private static final String SEPARATOR = "  •  ";

    private HunterSocietyNotificationManager() {
    }

    /**
     * Segments are the prefix, the translated detection text, then distance and direction in
     * white, so 1500 and "ne" end with "1.5km NE".
     */
    public static Component gateDetected(int distanceMeters, String direction) {
        return associationPrefix()
                .append(separator())
                .append(Component.translatable("message.hunter_society.gate.chat_detected")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(separator())
                .append(Component.literal(formatDistance(distanceMeters) + " " + safeDirection(direction))
                        .withStyle(ChatFormatting.WHITE));
    }

    /**
     * Rank 6 and above gets a warning glyph and lower ranks a diamond. The glyph, the rank label
     * and the whole translated line all take the rank colour. The translation receives two
     * arguments, the rank label and then the distance-and-direction text.
     */
    public static Component highRankGateDetected(int gateRank, int distanceMeters, String direction) {
        ChatFormatting color = rankColor(gateRank);
        String rank = rankName(gateRank);
        return associationPrefix()
                .append(separator())
                .append(Component.literal(gateRank >= 6 ? "⚠ " : "◆ ")
                        .withStyle(color, ChatFormatting.BOLD))
                .append(Component.translatable(
                        "message.hunter_society.gate.detected",
                        Component.literal(rank).withStyle(color, ChatFormatting.BOLD),
                        Component.literal(formatDistance(distanceMeters) + " " + safeDirection(direction))
                                .withStyle(ChatFormatting.WHITE)
                ).withStyle(color, ChatFormatting.BOLD));
    }

    /**
     * The check glyph is the root component and the prefix follows it. The amount goes through
     * formatNumber, so 1234567 shows "+1,234,567 Gold" and a negative amount shows "+0 Gold".
     */
    public static Component assistanceReward(long gold) {
        return Component.literal("✓ ").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                .append(associationPrefix())
                .append(separator())
                .append(Component.translatable("message.hunter_society.assistance.reward")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .append(separator())
                .append(Component.literal("+" + formatNumber(gold) + " Gold")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    /**
     * The warning glyph is red at every rank; only the rank label inside the grey rank translation
     * takes the rank colour.
     */
    public static Component emergencyUnanswered(int gateRank) {
        ChatFormatting color = rankColor(gateRank);
        return Component.literal("⚠ ").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                .append(associationPrefix())
                .append(separator())
                .append(Component.translatable("message.hunter_society.emergency.unanswered")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                .append(separator())
                .append(Component.translatable("message.hunter_society.raid.rank",
                        Component.literal(rankName(gateRank)).withStyle(color, ChatFormatting.BOLD))
                        .withStyle(ChatFormatting.GRAY));
    }

    /**
     * The outcome picks glyph, translation key and colour together: a green check with the success
     * key, or a red cross with the failed key. A null or blank team name is shown as a literal
     * "?", whereas raidSucceeded shows a translated placeholder.
     */
    public static Component emergencyResolved(boolean success,
                                             String teamName,
                                             int gateRank,
                                             int injuries,
                                             int deaths) {
        ChatFormatting color = success ? ChatFormatting.GREEN : ChatFormatting.RED;
        ChatFormatting rankColor = rankColor(gateRank);
        MutableComponent message = Component.literal(success ? "✓ " : "✕ ")
                .withStyle(color, ChatFormatting.BOLD)
                .append(associationPrefix())
                .append(separator())
                .append(Component.translatable(success
                        ? "message.hunter_society.emergency.success"
                        : "message.hunter_society.emergency.failed")
                        .withStyle(color, ChatFormatting.BOLD))
                .append(separator())
                .append(Component.literal(teamName == null || teamName.isBlank()
                        ? "?"
                        : teamName.trim()).withStyle(ChatFormatting.GOLD))
                .append(separator())
                .append(Component.translatable("message.hunter_society.raid.rank",
                        Component.literal(rankName(gateRank)).withStyle(rankColor, ChatFormatting.BOLD))
                        .withStyle(ChatFormatting.GRAY));

        // The losses segment is added only when at least one count is positive, and each count is
        // clamped to zero, so injuries 2 with deaths -1 shows 2 and 0.
        if (injuries > 0 || deaths > 0) {
            message.append(separator()).append(Component.translatable(
                    "message.hunter_society.emergency.losses",
                    Component.literal(Integer.toString(Math.max(0, injuries))).withStyle(ChatFormatting.YELLOW),
                    Component.literal(Integer.toString(Math.max(0, deaths))).withStyle(ChatFormatting.RED)
            ).withStyle(ChatFormatting.GRAY));
        }
        return message;
    }

    /**
     * Same layout as a successful emergency but with the raid-cleared key and an XP segment;
     * guildXp is clamped and grouped the same way as gold.
     */
    public static Component raidSucceeded(String teamName,
                                          int gateRank,
                                          long guildXp,
                                          int gateCrystals) {
        ChatFormatting rankColor = rankColor(gateRank);
        MutableComponent message = Component.literal("✓ ").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                .append(associationPrefix())
                .append(separator())
                .append(Component.translatable("message.hunter_society.raid.cleared")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .append(separator())
                .append(safeTeamName(teamName).withStyle(ChatFormatting.GOLD))
                .append(separator())
                .append(Component.translatable("message.hunter_society.raid.rank",
                        Component.literal(rankName(gateRank)).withStyle(rankColor, ChatFormatting.BOLD))
                        .withStyle(ChatFormatting.GRAY))
                .append(separator())
                .append(Component.literal("+" + formatNumber(guildXp) + " XP")
                        .withStyle(ChatFormatting.YELLOW));
        // The crystal segment is left out for zero or negative counts, and the count is shown
        // without digit grouping.
        if (gateCrystals > 0) {
            message.append(separator()).append(Component.translatable(
                    "message.hunter_society.raid.crystals",
                    Component.literal(Integer.toString(gateCrystals)).withStyle(ChatFormatting.AQUA)
            ).withStyle(ChatFormatting.GRAY));
        }
        return message;
    }

    private static MutableComponent associationPrefix() {
        return Component.translatable("message.hunter_society.association")
                .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD);
    }

    private static MutableComponent separator() {
        return Component.literal(SEPARATOR).withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * The colour is picked from the clamped rank; any clamped value outside 1 to 8 falls to white.
     */
    private static ChatFormatting rankColor(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1 -> ChatFormatting.GRAY;
            case 2 -> ChatFormatting.WHITE;
            case 3 -> ChatFormatting.GREEN;
            case 4 -> ChatFormatting.AQUA;
            case 5 -> ChatFormatting.GOLD;
            case 6 -> ChatFormatting.RED;
            case 7 -> ChatFormatting.DARK_RED;
            case 8 -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.WHITE;
        };
    }

    private static String rankName(int gateRank) {
        return DungeonExpansionCompatibility.rankLabel(gateRank);
    }

    private static int clampRank(int gateRank) {
        return DungeonExpansionCompatibility.clampGateRank(gateRank);
    }

    /**
     * Null, blank and a name that is just "?" all give the translated unknown-team text; any other
     * name is trimmed.
     */
    private static MutableComponent safeTeamName(String teamName) {
        if (teamName == null || teamName.isBlank() || "?".equals(teamName)) {
            return Component.translatable("message.hunter_society.raid.team_unknown");
        }
        return Component.literal(teamName.trim());
    }

    /**
     * Upper-cases with the root locale so the result does not follow the server's default locale;
     * " sw " becomes "SW" and blank becomes "?".
     */
    private static String safeDirection(String direction) {
        return direction == null || direction.isBlank()
                ? "?"
                : direction.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Negative distances become 0. Below 1000 the value is shown whole in metres, so 999 gives
     * "999m". From 1000 it is divided by 1000 and printed with one decimal, so 12345 gives
     * "12.3km". The root locale keeps the decimal mark a dot.
     */
    private static String formatDistance(int distanceMeters) {
        int safeDistance = Math.max(0, distanceMeters);
        if (safeDistance < 1000) {
            return safeDistance + "m";
        }
        return String.format(Locale.ROOT, "%.1fkm", safeDistance / 1000.0D);
    }

    /**
     * Groups thousands with commas under the root locale after raising negative values to zero.
     */
    private static String formatNumber(long value) {
        return String.format(Locale.ROOT, "%,d", Math.max(0, value));
    }
}

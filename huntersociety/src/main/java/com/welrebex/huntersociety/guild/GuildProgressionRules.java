/*
 * Governs guild levelling up to level 10. Raid XP is scaled by a multiplier for the guild's
 * current level and poured into xp one level at a time, with overflow carried across level-ups. A
 * level 9 guild stalls one point short of level 10 until the prestige checks pass. enforceCap
 * keeps the level at most 10, with xp fixed at 0 there.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.SocietyGuildProfile;

import net.solocraft.guild.GuildData;

public final class GuildProgressionRules {

    public static final int MAX_GUILD_LEVEL = 10;
    public static final int LEVEL_10_MIN_TOTAL_CLEARS = 30;
    public static final int LEVEL_10_MIN_REPUTATION = 85;
    public static final int LEVEL_10_MIN_ELITE_RAID_SUCCESSES = 4;
    public static final int LEVEL_10_MIN_ROSTER_SIZE = 18;

    private GuildProgressionRules() {
    }

    /**
     * Returns the XP actually applied, which can be less than the scaled award when the level 9
     * lock or the level cap stops it.
     */
    public static long awardRaidXp(GuildData guild,
                                   SocietyGuildProfile profile,
                                   long baseAmount,
                                   int gateRank) {
        if (guild == null || profile == null || baseAmount <= 0L) {
            return 0L;
        }

        enforceCap(guild);

        if (guild.level >= MAX_GUILD_LEVEL) {
            return 0L;
        }

        // The starting level's multiplier applies to the whole award, even if it crosses levels,
        // and at least 1 XP is awarded. Example: 100 base XP at level 5 scales to 70.
        long scaledAmount = Math.max(1L, Math.round(baseAmount * xpMultiplierForLevel(guild.level)));
        long remaining = scaledAmount;
        long actuallyAdded = 0L;

        while (remaining > 0L && guild.level < MAX_GUILD_LEVEL) {
            long threshold = Math.max(1L, GuildData.xpForLevel(guild.level));

            // Clamping stored xp below the threshold means a stale value at or above it cannot
            // trigger a level-up on its own.
            guild.xp = Math.max(0L, Math.min(guild.xp, threshold - 1L));

            // Level 9 guilds stop just short of level 10 until the prestige requirements are met
            if (guild.level == 9 && !canReachLevel10(guild, profile)) {
                // Example: with a threshold of 5000 and xp at 4990, only 9 XP fits and the rest is
                // dropped.
                long roomBeforePrestigeLock = Math.max(0L, threshold - 1L - guild.xp);
                long added = Math.min(remaining, roomBeforePrestigeLock);
                guild.xp += added;
                actuallyAdded += added;
                break;
            }

            long room = threshold - guild.xp;
            long added = Math.min(remaining, room);

            guild.xp += added;
            remaining -= added;
            actuallyAdded += added;

            if (guild.xp < threshold) {
                continue;
            }

            // Overflow past the threshold carries into the next level.
            guild.xp -= threshold;
            guild.level++;

            if (guild.level >= MAX_GUILD_LEVEL) {
                guild.level = MAX_GUILD_LEVEL;
                guild.xp = 0L;
                break;
            }
        }

        return actuallyAdded;
    }

    public static double xpMultiplierForLevel(int level) {
        return switch (level) {
            case 1, 2, 3 -> 1.00D;
            case 4 -> 0.85D;
            case 5 -> 0.70D;
            case 6 -> 0.55D;
            case 7 -> 0.40D;
            case 8 -> 0.25D;
            case 9 -> 0.14D;
            // Covers level 10 and any value outside 1–9.
            default -> 0.0D;
        };
    }

    public static boolean canReachLevel10(GuildData guild, SocietyGuildProfile profile) {
        if (guild == null || profile == null) {
            return false;
        }

        return guild.totalClears >= LEVEL_10_MIN_TOTAL_CLEARS
                && profile.reputation >= LEVEL_10_MIN_REPUTATION
                && profile.eliteRaidSuccesses >= LEVEL_10_MIN_ELITE_RAID_SUCCESSES
                && guild.hunters.size() >= LEVEL_10_MIN_ROSTER_SIZE;
    }

    public static boolean enforceCap(GuildData guild) {
        if (guild == null) {
            return false;
        }

        boolean changed = false;

        if (guild.level > MAX_GUILD_LEVEL) {
            guild.level = MAX_GUILD_LEVEL;
            changed = true;
        }

        // Level 10 holds xp at 0, matching the reset in awardRaidXp.
        if (guild.level == MAX_GUILD_LEVEL && guild.xp != 0L) {
            guild.xp = 0L;
            changed = true;
        }

        return changed;
    }
}

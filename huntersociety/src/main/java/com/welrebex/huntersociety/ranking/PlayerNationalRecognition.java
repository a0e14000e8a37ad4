/*
 * Checks online players against National Level criteria and records the results in their Society
 * player profiles. tick evaluates every online player once every 200 overworld ticks, and
 * requirements runs the same calculation for one player on demand. Both rank the player with
 * HunterWorldLeaderboard.snapshot on the overworld. Eligibility needs S rank, level 100 or more,
 * power 8,500 or more and a world rank from 1 to 10. Once the national flag is set it keeps the
 * player eligible, and no code here clears it.
 */
package com.welrebex.huntersociety.ranking;

import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.solocraft.item.HunterIDItem;

public final class PlayerNationalRecognition {
    public static final int MIN_LEVEL = 100;
    public static final long MIN_POWER = 8_500L;
    public static final int MAX_WORLD_RANK = 10;
    private static final long CHECK_INTERVAL_TICKS = 200L;

    private PlayerNationalRecognition() {
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        // Only ticks that are multiples of 200, such as 400 or 600, run the check; no check runs
        // without an overworld.
        if (overworld == null || overworld.getGameTime() % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            evaluate(player, societyData);
        }
    }

    public static Requirements requirements(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return Requirements.empty();
        }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return Requirements.empty();
        }
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        SocietyPlayerProfile profile = societyData.getOrCreatePlayerProfile(player.getUUID());
        return calculate(player, societyData, profile);
    }

    private static void evaluate(ServerPlayer player, HunterSocietySavedData societyData) {
        if (player == null || societyData == null) {
            return;
        }
        SocietyPlayerProfile profile = societyData.getOrCreatePlayerProfile(player.getUUID());
        Requirements requirements = calculate(player, societyData, profile);
        boolean changed = false;

        // The latest rank and power are recorded on every check, but saved data is marked dirty
        // only when some value differs.
        if (profile.lastWorldRank != requirements.worldRank()) {
            profile.lastWorldRank = requirements.worldRank();
            changed = true;
        }
        if (profile.lastWorldPower != requirements.power()) {
            profile.lastWorldPower = requirements.power();
            changed = true;
        }
        // Recognition happens once: after the flag is set this branch no longer runs, so the cycle
        // and world rank saved here stay as recorded. Hunter ID items are refreshed and two
        // translated messages are sent, the second carrying the world rank.
        if (!profile.nationalLevel && requirements.eligible()) {
            profile.nationalLevel = true;
            profile.nationalRecognizedCycle = societyData.getSimulationCycle();
            profile.nationalRecognitionWorldRank = requirements.worldRank();
            changed = true;
            HunterIDItem.refreshAll(player);
            player.sendSystemMessage(Component.translatable("message.hunter_society.national.title")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            player.sendSystemMessage(Component.translatable("message.hunter_society.national.body",
                    requirements.worldRank()).withStyle(ChatFormatting.YELLOW));
        }
        if (changed) {
            societyData.setDirty();
        }
    }

    private static Requirements calculate(ServerPlayer player, HunterSocietySavedData societyData, SocietyPlayerProfile profile) {
        // The player is passed as the requester, so their entry is built from live stats.
        HunterWorldLeaderboard.RankingSnapshot ranking = HunterWorldLeaderboard.snapshot(player.getServer().overworld(), player);
        HunterWorldLeaderboard.RankedHunter entry = ranking.playerEntry();
        if (entry == null) {
            // With no usable rank, only the stored national flag is carried over, and eligible is
            // false even for a player who is already recognised.
            return new Requirements(profile != null && profile.nationalLevel,
                    false, false, false, false, false, 0, 0, 0L, "");
        }
        String awakeningRank = entry.hunterRank();
        int level = entry.level();
        long power = entry.power();
        int worldRank = ranking.playerRank();
        // The entry's rank is already a normalized letter, so this compares it with "S" ignoring
        // case.
        boolean rankOk = "S".equalsIgnoreCase(awakeningRank);
        boolean levelOk = level >= MIN_LEVEL;
        boolean powerOk = power >= MIN_POWER;
        // A world rank of 0 means unranked; rank 10 passes and rank 11 fails.
        boolean worldRankOk = worldRank > 0 && worldRank <= MAX_WORLD_RANK;
        boolean nation = profile != null && profile.nationalLevel;
        // An existing national flag makes the player eligible whatever the other checks say.
        boolean eligible = nation || (rankOk && levelOk && powerOk && worldRankOk);
        return new Requirements(nation, eligible, rankOk, levelOk, powerOk, worldRankOk,
                worldRank, level, power, awakeningRank);
    }

    public record Requirements(
            boolean nationalLevel,
            boolean eligible,
            boolean rankOk,
            boolean levelOk,
            boolean powerOk,
            boolean worldRankOk,
            int worldRank,
            int level,
            long power,
            String awakeningRank
    ) {
        /**
         * All flags false and all values zero; used when there is no player, server or overworld.
         */
        private static Requirements empty() {
            return new Requirements(false, false, false, false, false, false, 0, 0, 0L, "");
        }
    }
}

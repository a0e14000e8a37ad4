/*
 * Builds a guild ranking view from the leaderboard list held in stored guild data, and tags each
 * guild that any Society profile points to through its guild id. Ranks come only from list
 * position, so the list's own order decides them. The first TOP_LIMIT entries are kept whether
 * tagged or not; after that, tagged guilds are left out.
 */
package com.welrebex.huntersociety.ranking;

import com.welrebex.huntersociety.data.HunterSocietySavedData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

public final class HunterSocietyLeaderboard {
    public static final int TOP_LIMIT = 50;

    private HunterSocietyLeaderboard() {
    }

    public static RankingSnapshot snapshot(ServerLevel level) {
        GuildSavedData slrData = GuildSavedData.get(level);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(level);
        List<GuildData> full = slrData.getLeaderboard();

        Set<UUID> societyGuildIds = new HashSet<>();
        societyData.allProfiles().forEach(profile -> societyGuildIds.add(profile.slrGuildId));

        List<RankedGuild> top = new ArrayList<>();
        List<RankedGuild> outsiders = new ArrayList<>();

        for (int index = 0; index < full.size(); index++) {
            GuildData guild = full.get(index);
            // Rank is index plus one, so the entry at index 50 gets rank 51 and is the first to be
            // checked against the tag.
            RankedGuild ranked = new RankedGuild(index + 1, guild, societyGuildIds.contains(guild.id));
            if (index < TOP_LIMIT) {
                top.add(ranked);
            } else if (!ranked.hunterSocietyNpc()) {
                // Outside the top 50, only guilds not managed by the Society are listed.
                outsiders.add(ranked);
            }
        }

        // totalGuilds counts every leaderboard entry, including tagged guilds that appear in
        // neither list.
        return new RankingSnapshot(top, outsiders, full.size());
    }

    public record RankedGuild(int rank, GuildData guild, boolean hunterSocietyNpc) {
    }

    public record RankingSnapshot(
            List<RankedGuild> top50,
            List<RankedGuild> outsideTop50,
            int totalGuilds
    ) {
    }
}

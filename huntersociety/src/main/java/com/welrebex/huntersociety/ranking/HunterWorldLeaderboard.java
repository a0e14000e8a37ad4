/*
 * Ranks hunters by one shared ordering. Living stored hunter profiles and live players each become
 * a Candidate, are sorted by compareCandidates and are numbered from 1. snapshot builds a view for
 * one requesting player with the top 50 and that player's own entry. rankOf keeps a static map of
 * non-player ranks and rebuilds it from current player stats after 100 game ticks or when game
 * time goes backwards, with a lock on the map guarding both the map and its tick. Points come from
 * weighted sums whose arithmetic stops at Long.MAX_VALUE instead of wrapping.
 */
package com.welrebex.huntersociety.ranking;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.PlayerHunterClassResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.HunterProgress;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.network.SololevelingModVariables;

public final class HunterWorldLeaderboard {
    public static final int TOP_LIMIT = 50;

    /**
     * One rank step is worth 10,000,000 points, the same as 5,000 power at POWER_WEIGHT; points
     * are only compared between hunters of the same category.
     */
    private static final long RANK_WEIGHT = 10_000_000L;
    private static final long POWER_WEIGHT = 2_000L;
    private static final long LEVEL_WEIGHT = 2_000L;
    private static final long WIN_WEIGHT = 20_000L;
    private static final long RAID_WEIGHT = 4_000L;
    private static final long POTENTIAL_WEIGHT = 1_000L;
    /**
     * Player-only bonuses: a flat amount for a boss kill, and castle clears capped at 20, so
     * clears add at most 20 × 500,000 = 10,000,000.
     */
    private static final long PLAYER_BOSS_KILL_POINTS = 2_000_000L;
    private static final long PLAYER_CASTLE_CLEAR_POINTS = 500_000L;
    private static final long NPC_RANK_CACHE_TICKS = 100L;
    /**
     * Long.MIN_VALUE marks the cache as never built or invalidated, which forces a rebuild on the
     * next rankOf call.
     */
    private static long cachedNpcRankTick = Long.MIN_VALUE;
    /**
     * Maps hunter id to a 1-based rank for non-player candidates only; also used as the lock for
     * cachedNpcRankTick.
     */
    private static final Map<UUID, Integer> CACHED_NPC_RANKS = new HashMap<>();

    private HunterWorldLeaderboard() {
    }

    /**
     * The requesting player is skipped among stored profiles and added back from live stats, so
     * they appear once and are flagged as the player. Other players are ranked here from their
     * stored profiles. With a null player, or one without a usable rank, playerEntry is null and
     * playerRank is 0.
     */
    public static RankingSnapshot snapshot(ServerLevel level, ServerPlayer player) {
        HunterSocietySavedData societyData = HunterSocietySavedData.get(level);
        GuildSavedData slrData = GuildSavedData.get(level);

        List<Candidate> ordered = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();

        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (profile == null || profile.hunterId == null) {
                continue;
            }
            if (profile.status == HunterLifeStatus.DEAD) {
                continue;
            }
            if (player != null && player.getUUID().equals(profile.hunterId)) {
                continue;
            }
            // Duplicate hunter ids are dropped, and the first profile found for an id is the one
            // kept.
            if (seen.add(profile.hunterId)) {
                ordered.add(fromProfile(profile, slrData));
            }
        }

        Candidate playerCandidate = playerCandidate(player, slrData, societyData);
        if (playerCandidate != null) {
            ordered.add(playerCandidate);
        }

        // Every living hunter profile plus the requesting player, ranked by one ordering.
        ordered.sort(HunterWorldLeaderboard::compareCandidates);
        List<RankedHunter> all = new ArrayList<>(ordered.size());
        List<RankedHunter> top = new ArrayList<>();
        int playerRank = 0;
        RankedHunter own = null;

        for (int i = 0; i < ordered.size(); i++) {
            RankedHunter ranked = new RankedHunter(i + 1, ordered.get(i));
            all.add(ranked);
            // Ranks 1 to 50 go into the top list; every candidate, the player included, goes into
            // all.
            if (ranked.rank() <= TOP_LIMIT) {
                top.add(ranked);
            }
            if (ranked.candidate().player()) {
                playerRank = ranked.rank();
                own = ranked;
            }
        }

        // totalHunters counts all ranked candidates, including the requesting player.
        return new RankingSnapshot(top, own, playerRank, all.size());
    }

    /**
     * Returns the world rank of a non-player hunter, or 0 if it is not ranked.
     * Ranks are cached and rebuilt at most every NPC_RANK_CACHE_TICKS game ticks.
     */
    public static int rankOf(ServerLevel level, UUID hunterId) {
        if (level == null || hunterId == null) {
            return 0;
        }

        long now = level.getGameTime();
        synchronized (CACHED_NPC_RANKS) {
            // Rebuilds on first use, when game time is earlier than the cached tick, or once 100
            // ticks have passed: if the map was built at tick 1000, calls at 1099 reuse it and a
            // call at 1100 rebuilds it.
            boolean refresh = cachedNpcRankTick == Long.MIN_VALUE
                    || now < cachedNpcRankTick
                    || now - cachedNpcRankTick >= NPC_RANK_CACHE_TICKS;
            if (refresh) {
                CACHED_NPC_RANKS.clear();
                HunterSocietySavedData societyData = HunterSocietySavedData.get(level);
                GuildSavedData slrData = GuildSavedData.get(level);
                List<Candidate> ordered = new ArrayList<>();
                Set<UUID> seen = new HashSet<>();
                Set<UUID> onlinePlayers = new HashSet<>();

                for (ServerPlayer online : level.getServer().getPlayerList().getPlayers()) {
                    if (online != null) {
                        onlinePlayers.add(online.getUUID());
                    }
                }

                // Online players are ranked from their live stats below, so their
                // stored profiles are skipped here.
                for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
                    if (profile == null || profile.hunterId == null || profile.status == HunterLifeStatus.DEAD) {
                        continue;
                    }
                    if (onlinePlayers.contains(profile.hunterId)) {
                        continue;
                    }
                    if (seen.add(profile.hunterId)) {
                        ordered.add(fromProfile(profile, slrData));
                    }
                }
                // Online players enter with live stats; a player whose rank cannot be resolved
                // gets null and is left out entirely, because their stored profile was already
                // skipped.
                for (ServerPlayer online : level.getServer().getPlayerList().getPlayers()) {
                    Candidate live = playerCandidate(online, slrData, societyData);
                    if (live != null && seen.add(live.id())) {
                        ordered.add(live);
                    }
                }
                ordered.sort(HunterWorldLeaderboard::compareCandidates);
                for (int i = 0; i < ordered.size(); i++) {
                    Candidate candidate = ordered.get(i);
                    // Players take positions but get no map entry, so a hunter sorted right after
                    // one online player at the top gets rank 2.
                    if (!candidate.player()) {
                        CACHED_NPC_RANKS.put(candidate.id(), i + 1);
                    }
                }
                cachedNpcRankTick = now;
            }
            // Ids missing from the map, such as dead hunters, online players or unknown ids, give
            // 0.
            return CACHED_NPC_RANKS.getOrDefault(hunterId, 0);
        }
    }

    /**
     * Forces the next rankOf call to rebuild the cached ranks.
     */
    public static void invalidatePhysicalRankCache() {
        synchronized (CACHED_NPC_RANKS) {
            // Resetting the tick makes the refresh test in rankOf true on its next call.
            cachedNpcRankTick = Long.MIN_VALUE;
            CACHED_NPC_RANKS.clear();
        }
    }

    private static int compareCandidates(Candidate left, Candidate right) {
        // National Level first, then higher awakening ranks, regardless of points.
        int compare = Integer.compare(categoryPriority(right), categoryPriority(left));
        if (compare != 0) {
            return compare;
        }
        compare = Long.compare(right.points(), left.points());
        if (compare != 0) {
            return compare;
        }
        compare = Long.compare(right.power(), left.power());
        if (compare != 0) {
            return compare;
        }
        // A fixed world rank of 0 or below is treated as Integer.MAX_VALUE, so hunters with a set
        // rank sort ahead of those without, and a lower set rank wins.
        int leftFixed = left.fixedWorldRank() > 0 ? left.fixedWorldRank() : Integer.MAX_VALUE;
        int rightFixed = right.fixedWorldRank() > 0 ? right.fixedWorldRank() : Integer.MAX_VALUE;
        compare = Integer.compare(leftFixed, rightFixed);
        if (compare != 0) {
            return compare;
        }
        // The last tie-break is the name, ignoring case.
        return String.CASE_INSENSITIVE_ORDER.compare(left.name(), right.name());
    }

    /**
     * National Level hunters get 7, above every clamped rank score of 1 to 6; a rank score of 0 or
     * below is raised to 1 and shares the lowest category.
     */
    private static int categoryPriority(Candidate candidate) {
        if (candidate.nationalLevel()) {
            return 7;
        }
        return Math.max(1, Math.min(6, HunterProgressionRules.rankScore(candidate.rank())));
    }

    /**
     * Affiliation is chosen in order: the name of the linked guild, then the profile's canonical
     * guild name, then a label from the profile's status. A name that is blank after trimming
     * falls through to the next choice.
     */
    private static Candidate fromProfile(SocietyHunterProfile profile, GuildSavedData slrData) {
        String affiliation = "";
        if (profile.slrGuildId != null) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild != null && guild.name != null) {
                affiliation = guild.name.trim();
            }
        }
        if (affiliation.isBlank() && profile.canonicalGuildName != null) {
            affiliation = profile.canonicalGuildName.trim();
        }
        if (affiliation.isBlank()) {
            if (profile.isIndependent()) {
                affiliation = "Independent";
            } else if (profile.isFreeAgent()) {
                affiliation = "Free Agent";
            } else {
                affiliation = "External";
            }
        }

        // Stored profiles are never flagged as players, and their canonical world rank becomes the
        // fixed-rank tie-break.
        return new Candidate(
                profile.hunterId,
                profile.name,
                profile.rank,
                profile.hunterClass,
                profile.country == null ? "" : profile.country,
                affiliation,
                profile.level,
                profile.power,
                rankingPoints(profile),
                profile.canonical,
                profile.nationalLevel,
                profile.canonicalWorldRank,
                false
        );
    }

    /**
     * Returns null for a null player or one without a usable rank. The numeric rank score falls
     * back to the score of the normalized rank letter, but a letter from S to E is still required
     * even when the score is positive.
     */
    private static Candidate playerCandidate(ServerPlayer player, GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (player == null) {
            return null;
        }
        int rankScore = HunterProgress.hunterRank(player);
        String rank = normalizeRank(HunterProgress.rank(player));
        if (rankScore <= 0) {
            rankScore = HunterProgressionRules.rankScore(rank);
        }
        if (rankScore <= 0 || rank == null || rank.isBlank()) {
            return null;
        }

        int level = Math.max(1, HunterProgress.level(player));
        String hunterClass = PlayerHunterClassResolver.resolve(player);
        double statSum = 0.0D;
        Optional<SololevelingModVariables.PlayerVariables> vars = player.getCapability(
                SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY,
                null
        );
        if (vars != null && vars.isPresent()) {
            SololevelingModVariables.PlayerVariables value = vars.get();
            // Each stat is floored at 0 before summing, so a negative stat cannot lower power.
            statSum = Math.max(0.0D, value.Strength)
                    + Math.max(0.0D, value.Vitality)
                    + Math.max(0.0D, value.Intelligence)
                    + Math.max(0.0D, value.Speed)
                    + Math.max(0.0D, value.perception);
        }
        long power = calculatePlayerPower(rankScore, level, statSum);

        GuildData guild = null;
        // Uses the first guild that the player owns or is listed in as a member; with none, the
        // player counts as Independent.
        for (GuildData candidate : slrData.allGuilds()) {
            if (player.getUUID().equals(candidate.ownerUUID)
                    || candidate.memberPermissions.stream().anyMatch(p -> player.getUUID().equals(p.playerUUID))) {
                guild = candidate;
                break;
            }
        }
        String affiliation = guild == null ? "Independent" : guild.name;
        SocietyPlayerProfile societyProfile = societyData == null ? null : societyData.getPlayerProfile(player.getUUID());
        boolean nationalLevel = societyProfile != null && societyProfile.nationalLevel;
        // Example: rank score 6, power 10,000, level 100, a boss kill and 3 clears give 60,000,000
        // + 20,000,000 + 200,000 + 2,000,000 + 1,500,000 = 83,700,000.
        long points = safeMultiply(rankScore, RANK_WEIGHT);
        points = safeAdd(points, safeMultiply(power, POWER_WEIGHT));
        points = safeAdd(points, safeMultiply(level, LEVEL_WEIGHT));
        if (HunterProgress.hasKilledBoss(player)) {
            points = safeAdd(points, PLAYER_BOSS_KILL_POINTS);
        }
        points = safeAdd(points, safeMultiply(Math.min(20, Math.max(0, HunterProgress.castleClears(player))), PLAYER_CASTLE_CLEAR_POINTS));

        // Live entries have no country or fixed world rank and are never canonical.
        return new Candidate(player.getUUID(), player.getName().getString(), rank,
                hunterClass, "", affiliation, level, power, points, false, nationalLevel, 0, true);
    }

    /**
     * Estimates a player's power from the rank base, a level factor that grows
     * faster at high levels, and a logarithmic factor of the summed base stats.
     */
    public static long calculatePlayerPower(int rankScore, int level, double statSum) {
        // Rank scores are clamped to 1..6, and score 1 uses the default base of 120.
        long rankBase = switch (Math.max(1, Math.min(6, rankScore))) {
            case 2 -> 260L;
            case 3 -> 540L;
            case 4 -> 1_050L;
            case 5 -> 2_100L;
            case 6 -> 4_400L;
            default -> 120L;
        };
        // Example: score 6, level 100 and stat sum 250 give level factor 0.85 + 1.5 + 0.9 = 3.25
        // and stat factor 1 + ln2 × 0.55 + 0.0625 ≈ 1.4437, so 4,400 × 3.25 × 1.4437 ≈ 20,645.
        double safeLevel = Math.max(1.0D, level);
        double levelMultiplier = 0.85D
                + (safeLevel * 0.015D)
                + Math.pow(safeLevel / 100.0D, 1.35D) * 0.90D;
        double safeStats = Math.max(0.0D, statSum);
        double statMultiplier = 1.0D
                + Math.log1p(safeStats / 250.0D) * 0.55D
                + (safeStats / 4_000.0D);

        double result = rankBase * levelMultiplier * statMultiplier;
        // Results that are not finite or do not fit in a long cap at Long.MAX_VALUE; the rest are
        // rounded and held at 1 or more.
        if (!Double.isFinite(result) || result >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(1L, Math.round(result));
    }

    /**
     * Power and level are floored at 1, wins are capped at 200 (at most 4,000,000 points), raids
     * at 250 (at most 1,000,000) and potential is floored at 0.
     */
    private static long rankingPoints(SocietyHunterProfile profile) {
        int rank = HunterProgressionRules.rankScore(profile.rank);
        long points = rank * RANK_WEIGHT;
        points = safeAdd(points, safeMultiply(Math.max(1L, profile.power), POWER_WEIGHT));
        points = safeAdd(points, safeMultiply(Math.max(1, profile.level), LEVEL_WEIGHT));
        points = safeAdd(points, safeMultiply(Math.min(200L, profile.wins), WIN_WEIGHT));
        points = safeAdd(points, safeMultiply(Math.min(250L, profile.raids), RAID_WEIGHT));
        points = safeAdd(points, safeMultiply(Math.max(0, profile.potential), POTENTIAL_WEIGHT));
        return points;
    }

    /**
     * A zero or negative factor gives 0, so negative inputs add nothing; a product that would
     * overflow saturates at Long.MAX_VALUE.
     */
    private static long safeMultiply(long left, long right) {
        if (left <= 0L || right <= 0L) {
            return 0L;
        }
        if (left > Long.MAX_VALUE / right) {
            return Long.MAX_VALUE;
        }
        return left * right;
    }

    private static long safeAdd(long left, long right) {
        // A zero or negative addend leaves the total unchanged, and a sum that would overflow
        // saturates.
        if (right <= 0L) {
            return left;
        }
        if (left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    private static String normalizeRank(String raw) {
        if (raw == null) {
            return "";
        }
        // "-RANK" is removed before "RANK", so "s-rank" becomes "S" rather than "S-"; "Rank A"
        // becomes " A" and then "A" after the trim.
        String normalized = raw.trim().toUpperCase(Locale.ROOT)
                .replace("-RANK", "")
                .replace("RANK", "")
                .trim();
        return switch (normalized) {
            case "S", "A", "B", "C", "D", "E" -> normalized;
            default -> "";
        };
    }

    /**
     * A fixedWorldRank above 0 serves only as a tie-break; player is true only for entries built
     * from live player stats.
     */
    public record Candidate(
            UUID id,
            String name,
            String rank,
            String hunterClass,
            String country,
            String affiliation,
            int level,
            long power,
            long points,
            boolean canonical,
            boolean nationalLevel,
            int fixedWorldRank,
            boolean player
    ) {
    }

    /**
     * The rank here is the 1-based list position; the candidate's awakening rank letter is exposed
     * as hunterRank because the record already has a rank() accessor.
     */
    public record RankedHunter(int rank, Candidate candidate) {
        public UUID id() {
            return candidate.id();
        }

        public String name() {
            return candidate.name();
        }

        public String hunterRank() {
            return candidate.rank();
        }

        public String hunterClass() {
            return candidate.hunterClass();
        }

        public String country() {
            return candidate.country();
        }

        public String affiliation() {
            return candidate.affiliation();
        }

        public int level() {
            return candidate.level();
        }

        public long power() {
            return candidate.power();
        }

        public long points() {
            return candidate.points();
        }

        public boolean canonical() {
            return candidate.canonical();
        }

        public boolean nationalLevel() {
            return candidate.nationalLevel();
        }

        public boolean player() {
            return candidate.player();
        }
    }

    /**
     * playerEntry is null and playerRank is 0 when the requesting player is absent or unranked.
     */
    public record RankingSnapshot(List<RankedHunter> top50, RankedHunter playerEntry, int playerRank, int totalHunters) {
    }
}

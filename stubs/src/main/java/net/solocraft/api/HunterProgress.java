// Stand-in for the host mod's (SLR) player progress API: level, rank and clears read from the player's variables.
package net.solocraft.api;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

public final class HunterProgress {
    private static final String[] RANK_LETTERS = {"E", "D", "C", "B", "A", "S"};

    private HunterProgress() {
    }

    static SololevelingModVariables.PlayerVariables vars(ServerPlayer player) {
        return player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new SololevelingModVariables.PlayerVariables());
    }

    public static int level(ServerPlayer player) {
        return (int) Math.floor(vars(player).Level);
    }

    /** The numeric hunter rank 1..6 (E..S); 0 or less when the player has none. */
    public static int hunterRank(ServerPlayer player) {
        return (int) Math.floor(vars(player).HunterRank);
    }

    /** The rank letter "E".."S", or "" when the player has no rank. */
    public static String rank(ServerPlayer player) {
        int rank = hunterRank(player);
        return rank >= 1 && rank <= 6 ? RANK_LETTERS[rank - 1] : "";
    }

    /** The hunter rank clamped to 1..6. */
    public static int rankNumber(ServerPlayer player) {
        return Math.max(1, Math.min(6, hunterRank(player)));
    }

    public static int castleClears(ServerPlayer player) {
        return (int) Math.floor(vars(player).castleClears);
    }

    public static boolean hasKilledBoss(ServerPlayer player) {
        return vars(player).killedBoss;
    }
}

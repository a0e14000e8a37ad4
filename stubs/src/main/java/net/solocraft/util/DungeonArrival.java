// Stand-in for the host mod's (SLR) dungeon arrival: puts a player at a point of a level and marks them as in a
// dungeon. Without dungeon dimensions in the stand-in, a gate's dungeon is an area far east of it in the same level.
package net.solocraft.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

public final class DungeonArrival {
    /** How far east of its gate a dungeon lies. */
    public static final double DUNGEON_OFFSET = 10000.0D;

    private DungeonArrival() {
    }

    /** The stand-in players cannot change level, so a player only arrives when already in that level. */
    public static void arrive(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        if (player.level() != level) return;
        player.teleportTo(x, y, z);
        player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> vars.dungeoning = true);
    }
}

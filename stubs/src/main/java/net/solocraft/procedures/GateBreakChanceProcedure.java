// Stand-in for the host mod's (SLR) dungeon-break roll made when a gate expires: higher ranks break more often
// (E 10% .. S 60%).
package net.solocraft.procedures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.guild.GuildGateHelper;

public class GateBreakChanceProcedure {
    public static boolean shouldBreak(LevelAccessor world, Entity entity) {
        if (entity == null || !(world instanceof ServerLevel level)) return false;
        return level.getRandom().nextDouble() < 0.1D * GuildGateHelper.gateRank(entity);
    }
}

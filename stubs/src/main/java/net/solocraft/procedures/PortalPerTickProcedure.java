// Stand-in for the host mod's (SLR) per-tick gate procedure: ages the gate by one tick in "PortalLife" and, at the
// end of its 24000-tick lifetime, closes it, releasing its monsters first when the break check says so.
package net.solocraft.procedures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class PortalPerTickProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        // One exit at the end, so code injected at the tail always runs.
        if (entity != null && !entity.isRemoved() && world instanceof ServerLevel level) {
            CompoundTag data = entity.getPersistentData();
            double life = data.getDouble("PortalLife") + 1.0D;
            data.putDouble("PortalLife", life);
            if (life >= 24000.0D) {
                if (GateBreakChanceProcedure.shouldBreak(world, entity)) DungeonBreakProcedure.execute(level, entity);
                entity.discard();
            }
        }
    }
}

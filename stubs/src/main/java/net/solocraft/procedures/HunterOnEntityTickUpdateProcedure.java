// Stand-in for the host mod's (SLR) per-tick hunter procedure: a sitting hunter stays put. (Its target is chosen by
// the hunter's target goal, see HunterEntity.registerGoals.)
package net.solocraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.entity.HunterEntity;

public class HunterOnEntityTickUpdateProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof HunterEntity hunter) || !(world instanceof Level level) || level.isClientSide()) return;
        if (hunter.isOrderedToSit()) hunter.getNavigation().stop();
    }
}

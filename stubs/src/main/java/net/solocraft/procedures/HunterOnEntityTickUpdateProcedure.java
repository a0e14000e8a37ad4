// Stand-in for the host mod's (SLR) per-tick hunter procedure: a hunter without a target takes on the nearest
// monster within 16 blocks; a sitting hunter stays put.
package net.solocraft.procedures;

import java.util.Comparator;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.entity.HunterEntity;

public class HunterOnEntityTickUpdateProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof HunterEntity hunter) || !(world instanceof Level level) || level.isClientSide()) return;
        if (hunter.isOrderedToSit()) {
            hunter.getNavigation().stop();
            return;
        }
        LivingEntity target = hunter.getTarget();
        if (target != null && target.isAlive()) return;
        Monster nearest = level.getEntitiesOfClass(Monster.class, hunter.getBoundingBox().inflate(16.0D), LivingEntity::isAlive)
                .stream().min(Comparator.comparingDouble(hunter::distanceToSqr)).orElse(null);
        hunter.setTarget(nearest);
    }
}

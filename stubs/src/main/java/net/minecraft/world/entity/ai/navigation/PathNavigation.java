// Stand-in for Minecraft's mob path navigation: no path finding; each tick the mob steps straight toward the
// target entity or point (speed modifier x movement speed attribute blocks per tick) until it is close.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private static final double REACHED_DISTANCE = 0.5D;

    protected final Mob mob;
    private Entity targetEntity;
    private Vec3 targetPos;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        this.targetEntity = entity;
        this.targetPos = null;
        this.speedModifier = speedModifier;
        // Always true here. Minecraft returns false when no path to the target is found.
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.targetEntity = null;
        this.targetPos = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        return true;
    }

    public void stop() {
        targetEntity = null;
        targetPos = null;
    }

    public boolean isDone() { return targetEntity == null && targetPos == null; }

    public void tick() {
        if (targetEntity != null && targetEntity.isRemoved()) stop();
        if (isDone()) return;
        Vec3 target = targetEntity != null ? targetEntity.position() : targetPos;
        // An entity target is reached when the two touch, a point when the mob stands on it.
        double reach = targetEntity != null ? (mob.getBbWidth() + targetEntity.getBbWidth()) / 2.0D + REACHED_DISTANCE : REACHED_DISTANCE;
        Vec3 offset = target.subtract(mob.position());
        double distance = offset.length();
        if (distance <= reach) {
            stop();
            return;
        }
        double step = Math.min(distance - reach + 0.01D, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        Vec3 next = mob.position().add(offset.scale(step / distance));
        float yaw = (float) (Math.atan2(offset.z, offset.x) * 180.0D / Math.PI) - 90.0F;
        mob.moveTo(next.x, next.y, next.z, yaw, mob.getXRot());
    }
}

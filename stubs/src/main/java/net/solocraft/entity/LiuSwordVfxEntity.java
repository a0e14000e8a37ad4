// Stand-in for the host mod's (SLR) sword-light effect: a short-lived visual entity that either follows a host
// or flies along a direction, and removes itself when its lifetime is over.
package net.solocraft.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.solocraft.init.SololevelingModEntities;

public class LiuSwordVfxEntity extends Entity {
    private Entity host;
    private int lifetime;

    public LiuSwordVfxEntity(EntityType<LiuSwordVfxEntity> type, Level level) {
        super(type, level);
    }

    /** An effect that stays on the host for lifetimeTicks; the look values (variant, colours, sizes) are not drawn. */
    public static LiuSwordVfxEntity spawnAttached(ServerLevel level, LivingEntity host, int variant, int rgb1, int rgb2,
                                                 float scale, float length, float alpha, int lifetimeTicks, boolean glow) {
        LiuSwordVfxEntity effect = create(level, host.position(), lifetimeTicks);
        if (effect != null) effect.host = host;
        return effect;
    }

    /** An effect that moves from origin along dir (one step of dir per tick) for lifetimeTicks. */
    public static LiuSwordVfxEntity spawnMoving(ServerLevel level, Vec3 origin, Vec3 dir, int variant, int rgb1, int rgb2,
                                                float scale, float length, float alpha, int lifetimeTicks, boolean glow, float speed) {
        LiuSwordVfxEntity effect = create(level, origin, lifetimeTicks);
        if (effect != null) effect.setDeltaMovement(dir.scale(speed));
        return effect;
    }

    private static LiuSwordVfxEntity create(ServerLevel level, Vec3 at, int lifetimeTicks) {
        LiuSwordVfxEntity effect = SololevelingModEntities.LIU_SWORD_VFX.get().create(level);
        if (effect == null) return null;
        effect.lifetime = Math.max(1, lifetimeTicks);
        effect.setPos(at.x, at.y, at.z);
        level.addFreshEntity(effect);
        return effect;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (host != null) {
            setPos(host.getX(), host.getY(), host.getZ());
        } else {
            Vec3 motion = getDeltaMovement();
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        }
        if (tickCount >= lifetime || (host != null && host.isRemoved())) discard();
    }
}

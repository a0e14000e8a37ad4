// Stand-in for the host mod's (SLR) Ruler's Authority aura: a visual entity that stays on its target until it is
// discarded or the target is gone.
package net.solocraft.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.solocraft.init.SololevelingModEntities;

public class RulersAuthorityAuraEntity extends Entity {
    private Entity target;

    public RulersAuthorityAuraEntity(EntityType<RulersAuthorityAuraEntity> type, Level level) {
        super(type, level);
    }

    /** A new aura on the target, or null when there is no target; how it looks (authority, resisted) is not drawn. */
    public static RulersAuthorityAuraEntity spawn(ServerLevel level, Entity target, boolean authority, boolean resisted) {
        if (target == null) return null;
        RulersAuthorityAuraEntity aura = SololevelingModEntities.RULERS_AUTHORITY_AURA.get().create(level);
        if (aura == null) return null;
        aura.target = target;
        aura.setPos(target.getX(), target.getY(), target.getZ());
        level.addFreshEntity(aura);
        return aura;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (target == null || target.isRemoved()) {
            discard();
        } else {
            setPos(target.getX(), target.getY(), target.getZ());
        }
    }
}

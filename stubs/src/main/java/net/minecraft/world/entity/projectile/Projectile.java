// Stand-in for Minecraft's projectile: an entity with the owner that shot it.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    /**
     * Never set in this stub, so getOwner always returns null.
     */
    private UUID ownerUUID;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** The owner if it is still in this level, else null. */
    public Entity getOwner() { return ownerUUID == null ? null : level().getEntity(ownerUUID); }
}

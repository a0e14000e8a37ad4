// Stand-in for Minecraft's damage source: a message id, the entity that dealt the hit and the one behind it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() { return msgId; }

    /** The entity responsible (the shooter for a projectile), or null. */
    public Entity getEntity() { return causingEntity; }

    /** The entity that hit (the projectile itself), or null. */
    public Entity getDirectEntity() { return directEntity; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}

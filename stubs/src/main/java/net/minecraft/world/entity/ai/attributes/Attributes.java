// Stand-in for Minecraft's attributes the code reads and sets, as holders.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Each holder here is a plain direct holder, not registered in an attribute registry as
 * Minecraft's are.
 */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("armor", 0.0D, 0.0D, 30.0D));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attack_damage", 2.0D, 0.0D, 2048.0D));
    public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute("follow_range", 32.0D, 0.0D, 2048.0D));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute("knockback_resistance", 0.0D, 0.0D, 1.0D));
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("max_health", 20.0D, 1.0D, 1024.0D));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("movement_speed", 0.7D, 0.0D, 1024.0D));

    private Attributes() {
    }
}

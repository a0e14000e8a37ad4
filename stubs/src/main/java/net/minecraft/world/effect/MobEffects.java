// Stand-in for Minecraft's status effects the code applies, as holders.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * These are direct, unregistered holders here, unlike Minecraft's registry reference holders
     * for registered effects.
     */
    public static final Holder<MobEffect> ABSORPTION = Holder.direct(new MobEffect("absorption"));
    public static final Holder<MobEffect> DAMAGE_BOOST = Holder.direct(new MobEffect("strength"));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = Holder.direct(new MobEffect("resistance"));
    public static final Holder<MobEffect> INVISIBILITY = Holder.direct(new MobEffect("invisibility"));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = Holder.direct(new MobEffect("slowness"));
    public static final Holder<MobEffect> MOVEMENT_SPEED = Holder.direct(new MobEffect("speed"));
    public static final Holder<MobEffect> WEAKNESS = Holder.direct(new MobEffect("weakness"));

    private MobEffects() {
    }
}

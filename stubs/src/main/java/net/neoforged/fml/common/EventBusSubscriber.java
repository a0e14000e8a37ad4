// Stand-in for FML's @EventBusSubscriber: the loader registers the class's static @SubscribeEvent methods.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which the class is registered. */
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    /** The mod the class belongs to; empty means the mod of the jar or folder it is in. */
    String modid() default "";

    /** The bus asked for; the loader puts each method on the bus that fires its event type. */
    Bus bus() default Bus.GAME;

    enum Bus {
        GAME,
        MOD
    }
}

/*
 * Exposes GameRules.BooleanValue's create factory, so a boolean game rule type with a chosen
 * default can be built from outside that class.
 */
package com.welrebex.huntersociety.mixin;

import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRules.BooleanValue.class)
public interface GameRulesBooleanValueAccessor {
    @Invoker("create")
    static GameRules.Type<GameRules.BooleanValue> hunterSociety$create(boolean initialValue) {
        // Mixin replaces this body at runtime, so reaching it means the invoker was not applied.
        throw new AssertionError();
    }
}

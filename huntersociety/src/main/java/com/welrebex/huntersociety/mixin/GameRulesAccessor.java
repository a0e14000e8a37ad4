package com.welrebex.huntersociety.mixin;

import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for the private GameRules.register method, so this mod can create game rules by calling
 * this static method.
 */
@Mixin(GameRules.class)
public interface GameRulesAccessor {
    /**
     * Mixin replaces this body with a call to the private register method; the throw only runs if
     * the accessor was never applied.
     */
    @Invoker("register")
    static <T extends GameRules.Value<T>> GameRules.Key<T> hunterSociety$register(String name, GameRules.Category category,
                                                                                  GameRules.Type<T> type) {
        throw new AssertionError();
    }
}

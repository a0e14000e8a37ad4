/*
 * Generates a getter for Mob's goalSelector field, read by casting a Mob to this interface.
 */
package com.welrebex.huntersociety.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobGoalSelectorAccessor {
    @Accessor("goalSelector")
    GoalSelector hunterSociety$getGoalSelector();
}

package com.welrebex.huntersociety.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.procedures.GateBreakChanceProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a gate marked with a one-shot persistent flag break on its next break check.
 */
@Mixin(GateBreakChanceProcedure.class)
public abstract class GateBreakChanceProcedureMixin {
    /**
     * A one-shot marker in the entity's persistent data; it is removed on first use.
     */
    private static final String FORCE_BREAK_KEY = "hs_force_gate_break";

    /**
     * Consumes the force-break marker and forces the break result.
     */
    @Inject(method = "shouldBreak", at = @At("HEAD"), cancellable = true, require = 1)
    private static void hunterSociety$forceDebugBreak(LevelAccessor world, Entity entity,
            CallbackInfoReturnable<Boolean> cir) {
        // Without the marker, the original break-chance logic runs unchanged.
        if (entity == null || !entity.getPersistentData().getBoolean(FORCE_BREAK_KEY)) {
            return;
        }

        // The marker is removed before the result is forced, so only the next check breaks the
        // gate and later checks go back to chance.
        entity.getPersistentData().remove(FORCE_BREAK_KEY);
        cir.setReturnValue(true);
    }
}

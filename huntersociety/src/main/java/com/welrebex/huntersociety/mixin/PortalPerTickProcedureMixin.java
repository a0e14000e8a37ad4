/*
 * Hooks the portal tick procedure twice: each 24000.0 literal in execute is replaced by the
 * lifetime from GateTimeCompatibility, and after execute ends on a server level, a portal whose
 * PortalLife has reached that lifetime is reported to GateBreakResponseManager. Both hooks read
 * the same lifetime, so the expiry check agrees with the limit the procedure itself compares
 * against.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.compat.GateTimeCompatibility;
import com.welrebex.huntersociety.gate.GateBreakResponseManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.procedures.PortalPerTickProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PortalPerTickProcedure.class)
public abstract class PortalPerTickProcedureMixin {
    /**
     * Every matching 24000.0 constant in execute gets the returned value; require = 1 fails mixin
     * application if no such constant exists.
     */
    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 24000.0), require = 1)
    private static double hunterSociety$gateLifetime(double original) {
        return GateTimeCompatibility.gateLifetimeTicks();
    }

    /**
     * At TAIL the hook sees the entity's persistent data as left by this tick's run of the
     * procedure.
     */
    @Inject(method = "execute", at = @At("TAIL"), require = 1)
    private static void hunterSociety$detectDungeonBreak(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        // Client-side levels and a missing entity are ignored, since the break response needs a
        // ServerLevel.
        if (!(world instanceof ServerLevel level) || entity == null) {
            return;
        }
        // Only react once the portal has reached the end of its lifetime
        double lifetime = GateTimeCompatibility.gateLifetimeTicks();
        // The 0.5 margin absorbs values just under the limit: with lifetime 24000, PortalLife
        // 23999.6 counts as expired but 23999.4 does not.
        if (entity.getPersistentData().getDouble("PortalLife") + 0.5D < lifetime) {
            return;
        }
        GateBreakResponseManager.observeExpiredGate(level, entity, BlockPos.containing(x, y, z));
    }
}

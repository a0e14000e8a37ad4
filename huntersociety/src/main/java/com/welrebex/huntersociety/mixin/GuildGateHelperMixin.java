/*
 * Consults GateEntryManager at the head of GuildGateHelper.prepareGateEntry for every entry
 * attempt. A non-null Boolean becomes the method's result and skips SLR's preparation, while null
 * leaves SLR's method to run as usual.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.gate.GateEntryManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.guild.GuildGateHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets GateEntryManager decide SLR's gate entry preparation when it returns a result. */
@Mixin(GuildGateHelper.class)
public abstract class GuildGateHelperMixin {
    @Inject(method = "prepareGateEntry", at = @At("HEAD"), cancellable = true, require = 1)
    private static void hunterSociety$gateEntry(LevelAccessor level, Entity gate, Entity entrant,
            CallbackInfoReturnable<Boolean> cir) {
        // The three-state result matters: false is returned as the final answer, not treated as
        // having no decision.
        Boolean decision = GateEntryManager.beforeGateEntry(level, gate, entrant);
        if (decision != null) {
            cir.setReturnValue(decision);
        }
    }
}

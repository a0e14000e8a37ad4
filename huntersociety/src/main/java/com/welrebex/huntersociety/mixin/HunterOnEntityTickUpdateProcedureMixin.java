/*
 * Cancels the hunter tick procedure at its start for any entity that HunterPresenceManager reports
 * as a society combatant, and leaves it unchanged for all others.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.presence.HunterPresenceManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.procedures.HunterOnEntityTickUpdateProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HunterOnEntityTickUpdateProcedure.class)
public abstract class HunterOnEntityTickUpdateProcedureMixin {
    /**
     * require = 1 makes mixin application fail if execute cannot be matched, instead of skipping
     * the hook without notice.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
    private static void hunterSociety$takeOverManagedHunter(LevelAccessor level, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        // Society combatants skip the default hunter tick logic
        if (HunterPresenceManager.isSocietyCombatant(entity)) {
            ci.cancel();
        }
    }
}

/*
 * Makes Entity.isAlliedTo report true between a server player and a HunterEntity when
 * HunterCombatRelationManager counts them as gameplay allies, checking both argument orders. In
 * every other case, including client-side calls and non-allies, no return value is set and
 * vanilla's alliance logic decides.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.combat.HunterCombatRelationManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.solocraft.entity.HunterEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityAllianceMixin {
    @Inject(
            method = "isAlliedTo(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void hunterSociety$playerHunterAlliance(Entity other, CallbackInfoReturnable<Boolean> cir) {
        // Casting through Object is how a mixin refers to the entity it is mixed into.
        Entity self = (Entity) (Object) this;
        if (self == null || other == null || self.level().isClientSide()) {
            return;
        }

        if (self instanceof ServerPlayer player && other instanceof HunterEntity hunter) {
            if (HunterCombatRelationManager.isGameplayAlly(player, hunter)) {
                cir.setReturnValue(true);
            }
            // A non-ally result does not force false; it returns here so vanilla's answer stands
            // and the reversed check is skipped.
            return;
        }
        // Covers the case where the hunter is asked about the player.
        if (other instanceof ServerPlayer player && self instanceof HunterEntity hunter) {
            if (HunterCombatRelationManager.isGameplayAlly(player, hunter)) {
                cir.setReturnValue(true);
            }
        }
    }
}

/*
 * Cancels the dungeon expansion's gate interaction handler at its head whenever Hunter Society's
 * compatibility check says a server player's interaction with the target entity should be
 * deferred. @Pseudo and require = 0 keep the injection optional, so loading does not fail when the
 * target class or method is not present.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the dungeon expansion's gate access handler when Hunter Society takes over the gate interaction.
 */
@Pseudo
@Mixin(targets = "fr.saruki.slrdungeons.dungeon.access.GateAccessHandler", remap = false)
public abstract class DungeonExpansionGateAccessMixin {
    @Inject(method = "onGateInteract", at = @At("HEAD"), cancellable = true, require = 0)
    private static void hunterSociety$deferBoundGateDecision(PlayerInteractEvent.EntityInteract event, CallbackInfo ci) {
        // Client-side and non-player interactions are not checked, so the original handler runs
        // for them unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A false result leaves the original handler to run normally.
        if (DungeonExpansionCompatibility.shouldDeferGateInteraction(player, event.getTarget())) {
            ci.cancel();
        }
    }
}

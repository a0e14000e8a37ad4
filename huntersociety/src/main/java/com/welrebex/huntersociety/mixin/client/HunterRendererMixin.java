/*
 * Lets HunterAppearanceResolver take over hunter rendering: an entity with a non-blank synced skin
 * key gets its texture from that key, and while it has invisibility the renderer's
 * variantVisibleNoInvis check returns false. Entities without a key fall through to the original
 * methods in both hooks.
 */
package com.welrebex.huntersociety.mixin.client;

import com.welrebex.huntersociety.presence.HunterAppearanceResolver;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.solocraft.client.renderer.HunterRenderer;
import net.solocraft.entity.HunterEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HunterRenderer.class)
public abstract class HunterRendererMixin {
    /**
     * Setting the return value at HEAD skips the renderer's own texture choice; a null or blank
     * key leaves it to run.
     */
    @Inject(method = "getTextureLocation(Lnet/solocraft/entity/HunterEntity;)Lnet/minecraft/resources/ResourceLocation;", at = @At("HEAD"), cancellable = true, require = 1)
    private void hunterSociety$managedSkin(HunterEntity entity, CallbackInfoReturnable<ResourceLocation> cir) {
        if (entity == null) {
            return;
        }
        String descriptor = HunterAppearanceResolver.syncedSkinKey(entity);
        if (descriptor != null && !descriptor.isBlank()) {
            cir.setReturnValue(HunterAppearanceResolver.textureLocation(descriptor));
        }
    }

    /**
     * Only keyed hunters under invisibility are forced false; every other case keeps the original
     * result.
     */
    @Inject(method = "variantVisibleNoInvis(Lnet/solocraft/entity/HunterEntity;Lnet/minecraft/network/syncher/EntityDataAccessor;I)Z", at = @At("HEAD"), cancellable = true, require = 1)
    private static void hunterSociety$hideNoInvisVariant(HunterEntity entity, EntityDataAccessor<Integer> accessor, int variant, CallbackInfoReturnable<Boolean> cir) {
        if (entity != null && entity.hasEffect(MobEffects.INVISIBILITY)) {
            String descriptor = HunterAppearanceResolver.syncedSkinKey(entity);
            if (descriptor != null && !descriptor.isBlank()) {
                cir.setReturnValue(false);
            }
        }
    }
}

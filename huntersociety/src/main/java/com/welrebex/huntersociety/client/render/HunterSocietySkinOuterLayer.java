/*
 * Draws a second, outer-overlay pass over hunter entities, covering the player model's jacket,
 * sleeves and pants. These parts are posed to match the parent humanoid model and textured from
 * the entity's synced skin descriptor. When the descriptor resolves to a wardrobe texture, a
 * further pass draws it over the same parts.
 */
package com.welrebex.huntersociety.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.welrebex.huntersociety.presence.HunterAppearanceResolver;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.solocraft.client.renderer.HunterRenderer;
import net.solocraft.entity.HunterEntity;

/**
 * Second pass for hunter skins that use the player outer overlay (jacket,
 * sleeves and pants), plus an optional wardrobe texture.
 */
public final class HunterSocietySkinOuterLayer extends RenderLayer<HunterEntity, HumanoidModel<HunterEntity>> {
    private final PlayerModel<HunterEntity> playerModel;

    public HunterSocietySkinOuterLayer(HunterRenderer parent, EntityModelSet entityModels) {
        super(parent);
        // The model is baked with the wide-arm player layout (false means not slim), and only its
        // overlay parts are ever rendered.
        this.playerModel = new PlayerModel<>(entityModels.bakeLayer(ModelLayers.PLAYER), false);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       HunterEntity entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible hunters get no overlay, and a missing or blank skin key leaves nothing to
        // draw.
        if (entity == null || entity.hasEffect(MobEffects.INVISIBILITY)) {
            return;
        }
        String descriptor = HunterAppearanceResolver.syncedSkinKey(entity);
        if (descriptor == null || descriptor.isBlank()) {
            return;
        }

        // Built-in and canonical textures are skipped by this layer.
        String textureKey = HunterAppearanceResolver.textureKey(descriptor);
        if (textureKey.startsWith("sololeveling:")
            || textureKey.startsWith("hunter_society:textures/entity/canonical/")) {
            return;
        }

        // Each frame copies the pose of every base part onto its matching overlay part, so the
        // overlay follows the animation already applied to the parent model. Without this the
        // overlay parts would keep their default pose.
        HumanoidModel<HunterEntity> parent = getParentModel();
        playerModel.jacket.copyFrom(parent.body);
        playerModel.rightSleeve.copyFrom(parent.rightArm);
        playerModel.leftSleeve.copyFrom(parent.leftArm);
        playerModel.rightPants.copyFrom(parent.rightLeg);
        playerModel.leftPants.copyFrom(parent.leftLeg);

        // The skin pass runs first so that the wardrobe pass lands on top of it on the same parts.
        renderBodyOuter(poseStack, bufferSource, packedLight, entity,
            HunterAppearanceResolver.textureLocation(descriptor));
        ResourceLocation wardrobe = HunterAppearanceResolver.wardrobeLocation(descriptor);
        if (wardrobe != null) {
            renderBodyOuter(poseStack, bufferSource, packedLight, entity, wardrobe);
        }
    }

    private void renderBodyOuter(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                 HunterEntity entity, ResourceLocation texture) {
        // The cutout render type drops fully transparent texels, and with culling off the inner
        // faces of the overlay stay visible.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(texture));
        // The overlay coordinates carry the entity's hurt and death tint. The 0 means no white
        // flash is added.
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
        playerModel.jacket.render(poseStack, consumer, packedLight, overlay);
        playerModel.rightSleeve.render(poseStack, consumer, packedLight, overlay);
        playerModel.leftSleeve.render(poseStack, consumer, packedLight, overlay);
        playerModel.rightPants.render(poseStack, consumer, packedLight, overlay);
        playerModel.leftPants.render(poseStack, consumer, packedLight, overlay);
    }
}

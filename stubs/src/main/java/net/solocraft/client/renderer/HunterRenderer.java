// Stand-in for the host mod's (SLR) hunter renderer: a humanoid model with a texture per hunter rank, and the check
// whether an appearance variant is shown (never while the hunter is invisible).
package net.solocraft.client.renderer;

import java.util.Locale;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.solocraft.entity.HunterEntity;

public class HunterRenderer extends LivingEntityRenderer<HunterEntity, HumanoidModel<HunterEntity>> {
    public HunterRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(HunterEntity entity) {
        String rank = entity.getEntityData().get(HunterEntity.DATA_Rank);
        return ResourceLocation.fromNamespaceAndPath("sololeveling", "textures/entities/hunter_" + rank.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_") + ".png");
    }

    /** True when the appearance slot holds this variant and the hunter is not invisible. */
    public static boolean variantVisibleNoInvis(HunterEntity entity, EntityDataAccessor<Integer> accessor, int variant) {
        return !entity.hasEffect(MobEffects.INVISIBILITY) && entity.getEntityData().get(accessor) == variant;
    }
}

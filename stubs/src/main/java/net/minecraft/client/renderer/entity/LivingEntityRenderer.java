// Stand-in for Minecraft's living-entity renderer: a model, the render layers added to it, and the overlay
// (hurt tint) coordinates for an entity.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        // shadowRadius is dropped here, while Minecraft keeps it for the entity's shadow.
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() { return model; }

    /** Packs the white-flash amount (0..15) and the red hurt tint row (3 while hurt or dying, else 10). */
    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        int u = (int) (whiteOverlayProgress * 15.0F);
        int v = entity.hurtTime > 0 || entity.deathTime > 0 ? 3 : 10;
        return u | v << 16;
    }
}

// Stand-in for Minecraft's baked model layers: each bake gives a new humanoid part tree (head, body, arms,
// legs and the player's outer layer parts), since no model definitions are loaded.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    private static final List<String> PARTS = List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
            "jacket", "right_sleeve", "left_sleeve", "right_pants", "left_pants");

    /**
     * The layer is ignored here. Minecraft throws for unknown layers.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Map<String, ModelPart> parts = new HashMap<>();
        for (String name : PARTS) parts.put(name, new ModelPart(Map.of()));
        return new ModelPart(parts);
    }
}

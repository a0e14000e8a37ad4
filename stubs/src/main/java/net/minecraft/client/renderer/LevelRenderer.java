// Stand-in for Minecraft's world renderer: its line-box helper draws nothing, as the 3D renderer is not rebuilt.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
    }
}

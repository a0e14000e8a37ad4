// Stand-in for Minecraft's per-render-type vertex buffers. The 3D renderer is not rebuilt: every buffer drops its vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return VertexConsumer.NO_OP;
        }

        /** Would draw what was buffered for the render type; nothing is buffered. */
        public void endBatch(RenderType renderType) {
        }
    }
}

// Stand-in for Minecraft's vertex sink. The 3D renderer is not rebuilt, so nothing is ever written to it.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** A sink that drops everything. */
    VertexConsumer NO_OP = new VertexConsumer() {
    };
}

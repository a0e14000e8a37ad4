// Stand-in for Minecraft's matrix stack. Only the 2D part (x and y of translate and scale) is kept, as an
// AffineTransform that GuiGraphics applies to its drawing; 3D use is a no-op beyond the bookkeeping.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new AffineTransform());
    }

    public void pushPose() {
        stack.push(new AffineTransform(stack.peek()));
    }

    public void popPose() {
        if (stack.size() <= 1) throw new IllegalStateException("popPose without pushPose");
        stack.pop();
    }

    /**
     * Here and in scale z is ignored, unlike Minecraft, which transforms in 3D.
     */
    public void translate(double x, double y, double z) {
        stack.peek().translate(x, y);
    }

    public void scale(float x, float y, float z) {
        stack.peek().scale(x, y);
    }

    /** A copy of the current 2D transform. */
    public AffineTransform transform() {
        return new AffineTransform(stack.peek());
    }
}

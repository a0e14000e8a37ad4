// Stand-in for Minecraft's render state pieces (shader, blending, depth test ...): named markers only, as the
// 3D renderer is not rebuilt.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

public class RenderStateShard {
    public static final RenderStateShard RENDERTYPE_LINES_SHADER = new RenderStateShard("rendertype_lines_shader");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency");
    public static final RenderStateShard NO_DEPTH_TEST = new RenderStateShard("no_depth_test");
    public static final RenderStateShard COLOR_WRITE = new RenderStateShard("color_write");
    public static final RenderStateShard NO_CULL = new RenderStateShard("no_cull");
    public static final RenderStateShard PARTICLES_TARGET = new RenderStateShard("particles_target");

    protected final String name;

    /**
     * Only a name is kept, while Minecraft's shards also carry GL setup and clear steps.
     */
    public RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    /** Line width, or the default width when empty. */
    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;

        public LineStateShard(OptionalDouble width) {
            super("line_width");
            this.width = width;
        }
    }
}

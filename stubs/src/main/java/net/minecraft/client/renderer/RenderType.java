// Stand-in for Minecraft's render type: a name with its vertex format, mode and state, kept as plain values.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, state);
    }

    /** The entity pass for a texture, drawing both faces and dropping transparent pixels. */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        // Minecraft builds this with the entity vertex format, quads, and shader, texture,
        // lightmap and overlay state, and reuses one instance per texture, but this stub gives a
        // line-mode position-color-normal type with only the no-cull state and a new instance on
        // every call.
        return new RenderType("entity_cutout_no_cull[" + texture + "]", DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINES, 256, CompositeState.builder().setCullState(NO_CULL).createCompositeState(true));
    }

    /** The list of state pieces a render type is drawn with. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = Collections.unmodifiableList(shards);
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private CompositeStateBuilder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard shard) { return add(shard); }

            public CompositeStateBuilder setLineState(RenderStateShard.LineStateShard shard) { return add(shard); }

            public CompositeStateBuilder setTransparencyState(RenderStateShard shard) { return add(shard); }

            public CompositeStateBuilder setDepthTestState(RenderStateShard shard) { return add(shard); }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard shard) { return add(shard); }

            public CompositeStateBuilder setCullState(RenderStateShard shard) { return add(shard); }

            public CompositeStateBuilder setOutputState(RenderStateShard shard) { return add(shard); }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(new ArrayList<>(shards), outline);
            }
        }
    }
}

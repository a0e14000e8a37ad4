// Stand-in for Minecraft's fluid state; the stand-in blocks hold no fluids, so levels only hand out EMPTY.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() { return this == EMPTY; }
}

// Stand-in for Minecraft's heightmaps; the stand-in world has one surface for every type.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}

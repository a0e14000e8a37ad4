// Stand-in for Minecraft's piston push reaction of a block.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    BLOCK
}

// Stand-in for Minecraft's block entity: the extra data of a block at a position in a level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;

    protected BlockEntity(BlockPos pos, BlockState blockState) {
        this.worldPosition = pos.immutable();
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public Level getLevel() { return level; }

    /** Set by the level that holds this block entity. */
    public void setLevel(Level level) { this.level = level; }

    /** Marks the data as changed; the stand-in world keeps block entities in memory only, so nothing is written. */
    public void setChanged() {
    }
}

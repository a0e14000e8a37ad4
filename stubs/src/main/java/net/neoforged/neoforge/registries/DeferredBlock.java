// Stand-in for NeoForge's block registry handle.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * NeoForge's DeferredBlock also implements ItemLike, but this stub does not.
 */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    protected DeferredBlock(ResourceLocation id) {
        super(Registries.BLOCK, id);
    }
}

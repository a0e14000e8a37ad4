/*
 * Registers one block, the guild computer, under the "hunter_society" namespace through a NeoForge
 * deferred register, so the block object is only built when BLOCKS is attached to the mod event
 * bus and block registration runs.
 */
package com.welrebex.huntersociety.registry;

import com.welrebex.huntersociety.block.GuildComputerBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HunterSocietyBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hunter_society");

    /**
     * Hardness 1.8 and blast resistance 4.0; noOcclusion keeps neighbouring faces rendered behind
     * it, and PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<GuildComputerBlock> GUILD_COMPUTER = BLOCKS.registerBlock(
            "guild_computer",
            GuildComputerBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(1.8F, 4.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
    );

    private HunterSocietyBlocks() {
    }
}

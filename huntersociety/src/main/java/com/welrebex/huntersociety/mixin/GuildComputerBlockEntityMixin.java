package com.welrebex.huntersociety.mixin;

import net.solocraft.block.entity.GuildComputerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Lifts SLR's leaderboard limit of 10 so the complete guild list is sent when the screen opens.
 */
@Mixin(GuildComputerBlockEntity.class)
public abstract class GuildComputerBlockEntityMixin {
    /**
     * Every int constant 10 in writeScreenOpeningData is replaced; require = 1 makes loading fail
     * if none is found.
     */
    @ModifyConstant(method = "writeScreenOpeningData", constant = @Constant(intValue = 10), require = 1)
    private int hunterSociety$sendCompleteLeaderboard(int originalLimit) {
        return Integer.MAX_VALUE;
    }
}

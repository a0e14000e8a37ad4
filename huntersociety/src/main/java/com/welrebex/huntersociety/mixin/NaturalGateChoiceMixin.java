/*
 * Replaces the weight of natural gate choices that are neither procedural nor datapack with a
 * value NaturalGateRarity derives from the choice's minimum rank, keeping the original weight
 * whenever that value is negative.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.gate.NaturalGateRarity;

import net.solocraft.dungeon.ProceduralDungeonRank;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.solocraft.util.GateSpawnerUtil$NaturalGateChoice", remap = false)
public abstract class NaturalGateChoiceMixin {
    @Shadow
    public abstract ProceduralDungeonRank minimumRank();

    @Shadow
    public abstract boolean procedural();

    @Shadow
    public abstract boolean datapack();

    /**
     * Running at RETURN means the original weight is already computed, so setting a return value
     * overrides it and leaving it alone passes it through.
     */
    @Inject(method = "weight", at = @At("RETURN"), cancellable = true)
    private void hunterSociety$rareSpecialSRank(CallbackInfoReturnable<Integer> cir) {
        if (procedural() || datapack()) {
            return;
        }
        // A negative weight means the original value is kept
        int adjusted = NaturalGateRarity.specialChoiceWeight(minimumRank());
        if (adjusted >= 0) {
            cir.setReturnValue(adjusted);
        }
    }
}

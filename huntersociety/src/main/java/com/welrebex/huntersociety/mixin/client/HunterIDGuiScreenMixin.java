/*
 * Redirects the ID card screen's call to ReturnIDRankProcedure in renderLabels: when the viewing
 * player holds a card whose HunterSocietyStatus tag is NATION, the label becomes a fixed NATION
 * rank line. The original procedure still runs on every call, and its text is used whenever no
 * such card is held.
 */
package com.welrebex.huntersociety.mixin.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.solocraft.client.gui.HunterIDGuiScreen;
import net.solocraft.procedures.ReturnIDRankProcedure;
import net.solocraft.util.ItemStackData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(HunterIDGuiScreen.class)
public abstract class HunterIDGuiScreenMixin {
    private static final String STATUS_TAG = "HunterSocietyStatus";

    @Shadow @Final private Player entity;

    @Redirect(method = "renderLabels",
            at = @At(value = "INVOKE", target = "Lnet/solocraft/procedures/ReturnIDRankProcedure;execute(Lnet/minecraft/world/entity/Entity;)Ljava/lang/String;"))
    private String hunterSociety$displayNationAsRank(Entity target) {
        String original = ReturnIDRankProcedure.execute(target);
        return hunterSociety$isNationCard() ? "Hunter Rank: §l§6NATION" : original;
    }

    /**
     * Checks the main hand first, then the off hand; the comparison ignores case, and a missing
     * tag yields an empty string that never matches.
     */
    private boolean hunterSociety$isNationCard() {
        if (entity == null) {
            return false;
        }
        ItemStack card = entity.getMainHandItem();
        CompoundTag tag = ItemStackData.copy(card);
        if ("NATION".equalsIgnoreCase(tag.getString(STATUS_TAG))) {
            return true;
        }
        card = entity.getOffhandItem();
        tag = ItemStackData.copy(card);
        return "NATION".equalsIgnoreCase(tag.getString(STATUS_TAG));
    }
}

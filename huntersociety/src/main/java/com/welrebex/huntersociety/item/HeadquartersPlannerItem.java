/*
 * A held planner item that passes a player's clicks to HeadquartersPlannerManager on the server.
 * Sneaking while using it on a block or in the air cycles the planner mode. A plain block click
 * selects the clicked position, and a plain air click shows help. Clicking a HunterEntity hands
 * that Hunter to the manager.
 */
package com.welrebex.huntersociety.item;

import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.solocraft.entity.HunterEntity;

public final class HeadquartersPlannerItem extends Item {
    public HeadquartersPlannerItem(Properties properties) {
        super(properties);
    }

    /**
     * Both block-use hooks go through handleBlockUse and report SUCCESS even when it did nothing,
     * as on the client, so the click counts as handled on both sides.
     */
    @Override
    public net.minecraft.world.InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        handleBlockUse(context);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    public net.minecraft.world.InteractionResult useOn(UseOnContext context) {
        handleBlockUse(context);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    private static void handleBlockUse(UseOnContext context) {
        Player player = context.getPlayer();
        // A use context can carry no player; such uses are ignored.
        if (player == null) {
            return;
        }
        // Besides skipping the client, these checks bind the ServerPlayer and ServerLevel that the
        // manager calls require.
        if (context.getLevel().isClientSide() || !(player instanceof ServerPlayer serverPlayer) || !(context.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (player.isShiftKeyDown()) {
            HeadquartersPlannerManager.cycleMode(serverPlayer);
        } else {
            HeadquartersPlannerManager.selectBlock(serverPlayer, serverLevel, context.getClickedPos());
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            if (player.isShiftKeyDown()) {
                HeadquartersPlannerManager.cycleMode(serverPlayer);
            } else {
                HeadquartersPlannerManager.showHelp(serverPlayer);
            }
        }
        // Success is returned on both sides with the unchanged stack, so using the item never
        // consumes it.
        return InteractionResultHolder.success(stack);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!player.level().isClientSide() && player instanceof ServerPlayer serverPlayer && target instanceof HunterEntity hunter) {
            HeadquartersPlannerManager.interactHunter(serverPlayer, hunter);
            return InteractionResult.SUCCESS;
        }
        // Hunter clicks report SUCCESS even on the client so that side also treats them as
        // handled; any other entity gets PASS and keeps its normal interaction.
        return target instanceof HunterEntity ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}

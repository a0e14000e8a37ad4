package com.welrebex.huntersociety.item;

import com.welrebex.huntersociety.hq.GuildStorageLinkManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Storage linker routing clicks to GuildStorageLinkManager; every action runs only on the logical
 * server.
 */
public final class GuildStorageLinkerItem extends Item {
    public GuildStorageLinkerItem(Properties properties) {
        super(properties);
    }

    /**
     * Use on a block links the container there; sneaking unlinks it. The first-use hook runs before
     * the container itself takes the click (and opens), so both hooks share one handler and report
     * SUCCESS, as in HeadquartersPlannerItem.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        handleBlockUse(context);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        handleBlockUse(context);
        return InteractionResult.SUCCESS;
    }

    /**
     * Only a server player in a server level reaches the manager. On the client this does nothing,
     * while both callers still return SUCCESS.
     */
    private static void handleBlockUse(UseOnContext context) {
        Player player = context.getPlayer();
        if (player != null && !context.getLevel().isClientSide() && player instanceof ServerPlayer serverPlayer
                && context.getLevel() instanceof ServerLevel serverLevel) {
            // Sneaking is read at the moment of the click and passed as the unlink flag.
            GuildStorageLinkManager.useOnContainer(serverPlayer, serverLevel, context.getClickedPos(), player.isShiftKeyDown());
        }
    }

    /**
     * Use in the air shows help.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Help is sent only on the server. Both sides return success, so the use is consumed on
        // the client as well.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            GuildStorageLinkManager.showHelp(serverPlayer);
        }
        return InteractionResultHolder.success(stack);
    }
}

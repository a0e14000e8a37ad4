/*
 * An item whose use in the air, on the logical server, asks HunterSocietyAccessManager to open the
 * Hunter Society tablet for the player holding it. The client side only reports success.
 */
package com.welrebex.huntersociety.item;

import com.welrebex.huntersociety.hq.HunterSocietyAccessManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Hunter Tablet: using it opens the Hunter Society hub in TABLET mode, on the logical server.
 */
public final class HunterTabletItem extends Item {
    public HunterTabletItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client-side call does nothing but report success. The ServerPlayer pattern also
        // keeps any other Player type away from openTablet.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // The second argument is passed as null.
            HunterSocietyAccessManager.openTablet(serverPlayer, null);
        }
        return InteractionResultHolder.success(stack);
    }
}

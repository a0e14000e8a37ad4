// Stand-in for Minecraft's server-side handling of a player's right clicks: using an item in the air, on a block,
// or on an entity, with the NeoForge events posted on the way.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Uses the item in the hand in the air; the item the use leaves goes back into the hand. */
    public InteractionResult useItem(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        // No cooldown or spectator check here, unlike Minecraft.
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(user, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        if (stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, user, hand);
        if (result.getObject() != stack) user.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /**
     * Uses the hand on a block: the item's first-use hook, then the block (unless sneaking with an item), then the
     * item's use on the block, each only while the one before did not act.
     */
    public InteractionResult useItemOn(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Posts no RightClickBlock event, unlike NeoForge, where a listener can cancel the block
        // use.
        UseOnContext context = new UseOnContext(user, hand, hit);
        if (!stack.isEmpty()) {
            InteractionResult first = stack.getItem().onItemUseFirst(stack, context);
            if (first.consumesAction()) return first;
        }
        if (!user.isShiftKeyDown() || stack.isEmpty()) {
            InteractionResult block = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, user, hit);
            if (block.consumesAction()) return block;
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(context);
    }

    /** Right-clicks an entity: the interaction event, the entity's own handling, then the item on a living target. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult result = target.interact(player, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            return stack.getItem().interactLivingEntity(stack, player, living, hand);
        }
        return result;
    }
}

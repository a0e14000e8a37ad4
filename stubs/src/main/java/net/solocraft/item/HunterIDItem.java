// Stand-in for the host mod's (SLR) Hunter ID card: a stack carrying its holder's name, rank and level in custom
// data, refreshed when used and shown in the tooltip.
package net.solocraft.item;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.ItemStackData;

public class HunterIDItem extends Item {
    private static final String[] RANK_LETTERS = {"E", "D", "C", "B", "A", "S"};

    public HunterIDItem(Item.Properties properties) {
        super(properties);
    }

    /** Refreshes every Hunter ID the player carries. */
    public static void refreshAll(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof HunterIDItem) refreshStack(player, stack);
        }
    }

    /** Writes the holder's name, rank letter and level onto the card. */
    public static void refreshStack(Entity entity, ItemStack stack) {
        // One exit at the end, so code injected at the tail always runs.
        if (entity instanceof Player player && stack != null && !stack.isEmpty()) {
            SololevelingModVariables.PlayerVariables vars = player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new SololevelingModVariables.PlayerVariables());
            int rank = (int) Math.floor(vars.HunterRank);
            ItemStackData.update(stack, tag -> {
                tag.putString("HunterName", player.getName().getString());
                tag.putString("HunterRank", rank >= 1 && rank <= 6 ? RANK_LETTERS[rank - 1] : "");
                tag.putInt("HunterLevel", (int) Math.floor(vars.Level));
            });
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) refreshStack(player, stack);
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // One exit at the end, so code injected at the tail always runs.
        CompoundTag tag = ItemStackData.copy(stack);
        if (!tag.getString("HunterName").isBlank()) {
            String rank = tag.getString("HunterRank");
            tooltip.add(Component.literal("Hunter: " + tag.getString("HunterName")));
            tooltip.add(Component.literal("Rank: " + (rank.isBlank() ? "None" : rank)));
            tooltip.add(Component.literal("Level: " + tag.getInt("HunterLevel")));
        }
    }
}

/*
 * Keeps two custom tags on a Hunter ID stack in step with the holder's society profile and shows
 * them in the tooltip. After SLR refreshes a stack for a server player, the profile from
 * HunterSocietySavedData supplies the nationalLevel flag and lastWorldRank. The stack's tags are
 * compared with the values expected from that profile and rewritten only when they differ. The
 * tooltip hook reads the same tags from the stack alone, without the saved data.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.solocraft.item.HunterIDItem;
import net.solocraft.util.ItemStackData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mirrors the society national status and world rank onto Hunter ID stacks and shows them in the tooltip. */
@Mixin(HunterIDItem.class)
public abstract class HunterIDItemMixin {
    /**
     * Holds "NATION" while the holder has national level and is absent otherwise.
     */
    private static final String STATUS_TAG = "HunterSocietyStatus";
    /**
     * World rank, stored only when positive.
     */
    private static final String WORLD_RANK_TAG = "HunterSocietyWorldRank";

    @Inject(method = "refreshStack", at = @At("TAIL"))
    private static void hunterSociety$refreshNationData(Entity entity, ItemStack stack, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player) || stack == null || stack.isEmpty()) {
            return;
        }

        HunterSocietySavedData data = HunterSocietySavedData.get(player.serverLevel());
        SocietyPlayerProfile profile = data.getPlayerProfile(player.getUUID());
        boolean nationLevel = profile != null && profile.nationalLevel;
        // A missing profile counts as not national with rank 0, and negative ranks clamp to 0.
        int worldRank = profile == null ? 0 : Math.max(0, profile.lastWorldRank);

        CompoundTag current = ItemStackData.copy(stack);
        String currentStatus = current.getString(STATUS_TAG);
        int currentRank = current.getInt(WORLD_RANK_TAG);
        String expectedStatus = nationLevel ? "NATION" : "";
        // Non-national holders expect no rank, which matches absent tags because getString and
        // getInt return empty and 0 for missing keys.
        int expectedRank = nationLevel ? worldRank : 0;
        // Nothing is written when both tags already match; for example, a national holder with
        // rank 3 whose stack already holds NATION and 3 is left untouched.
        if (expectedStatus.equals(currentStatus) && currentRank == expectedRank) {
            return;
        }

        ItemStackData.update(stack, tag -> {
            if (nationLevel) {
                tag.putString(STATUS_TAG, "NATION");
                // A national holder with rank 0 keeps the status but loses the rank tag, which
                // reads back as 0 and so matches expectedRank on the next refresh.
                if (worldRank > 0) {
                    tag.putInt(WORLD_RANK_TAG, worldRank);
                } else {
                    tag.remove(WORLD_RANK_TAG);
                }
            } else {
                // Losing national level removes both tags.
                tag.remove(STATUS_TAG);
                tag.remove(WORLD_RANK_TAG);
            }
        });
    }

    @Inject(method = "appendHoverText", at = @At("TAIL"))
    private void hunterSociety$appendNationTooltip(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag, CallbackInfo ci) {
        CompoundTag tag = ItemStackData.copy(stack);
        // Matching ignores case, and any other status adds no lines.
        if (!"NATION".equalsIgnoreCase(tag.getString(STATUS_TAG))) {
            return;
        }
        tooltip.add(Component.translatable("tooltip.hunter_society.national.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // The rank line appears only for a positive stored rank, so a national holder without a
        // rank sees just the title.
        int worldRank = Math.max(0, tag.getInt(WORLD_RANK_TAG));
        if (worldRank > 0) {
            tooltip.add(Component.translatable("tooltip.hunter_society.national.world_rank", worldRank)
                    .withStyle(ChatFormatting.YELLOW));
        }
    }
}

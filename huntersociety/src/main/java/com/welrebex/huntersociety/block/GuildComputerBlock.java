package com.welrebex.huntersociety.block;

import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.hq.GuildHeadquartersManager;
import com.welrebex.huntersociety.hq.HunterSocietyAccessManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.solocraft.guild.GuildSavedData;

/**
 * The Guild Computer: the headquarters terminal of a guild, or a registration terminal for a
 * player without one. Placing, using and removing it all run on the logical server.
 */
public final class GuildComputerBlock extends Block {
    public GuildComputerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placing it on the server registers a headquarters. Blocks placed any other
        // way do not.
        if (level instanceof ServerLevel serverLevel && placer instanceof ServerPlayer player) {
            GuildHeadquartersManager.onComputerPlaced(player, serverLevel, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real removal takes the headquarters offline, not a state change of this block.
        if (level instanceof ServerLevel serverLevel && !newState.is(this)) {
            GuildHeadquartersManager.onComputerRemoved(serverLevel, pos);
        }
        // The base removal runs after the headquarters has been taken offline.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * A guild member gets the HQ check and its feedback, and the hub opens when access is
     * granted; sneaking asks to relocate the HQ here. A player without a guild gets the
     * registration terminal.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success, and all the work happens on the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        // A player without a guild gets the registration terminal. No HQ check is made and
        // sneaking is ignored.
        if (PlayerGuildMembership.currentGuild(serverPlayer, GuildSavedData.get(serverLevel)) == null) {
            HunterSocietyAccessManager.openRegistrationComputer(serverPlayer, serverLevel, pos, null);
            return InteractionResult.CONSUME;
        }
        GuildHeadquartersManager.UseResult result = GuildHeadquartersManager.useComputer(serverPlayer, serverLevel, pos, serverPlayer.isShiftKeyDown());
        Component feedback = GuildHeadquartersManager.feedbackComponent(result);
        // An empty feedback sends nothing, so no blank chat line appears.
        if (!feedback.getString().isEmpty()) serverPlayer.sendSystemMessage(feedback);
        // The hub opens only after the feedback message has been sent.
        if (result.openPortal()) {
            HunterSocietyAccessManager.openComputer(serverPlayer, result.feedback());
        }
        return InteractionResult.CONSUME;
    }
}

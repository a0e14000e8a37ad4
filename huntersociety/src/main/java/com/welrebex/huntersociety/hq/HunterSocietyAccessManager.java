/*
 * Tracks, per player on the server, which hub interface is open: none, a carried tablet, or a
 * guild computer. Each one is checked again whenever it is queried. The open methods record the
 * mode in a shared concurrent map and notify the client through the network layer. A second map
 * remembers the computer block a guildless player opened for registration. currentMode rechecks
 * access and can downgrade a computer link to a tablet or to none, and
 * promoteRegistrationComputerToHeadquarters turns a registration session into headquarters access.
 */
package com.welrebex.huntersociety.hq;

import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.registry.HunterSocietyBlocks;
import com.welrebex.huntersociety.registry.HunterSocietyItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.solocraft.guild.GuildSavedData;

public final class HunterSocietyAccessManager {
    /**
     * Mode strings stored in ACTIVE and passed to the client when a hub opens.
     */
    public static final String NONE = "NONE";
    public static final String TABLET = "TABLET";
    public static final String COMPUTER = "COMPUTER";

    /**
     * Keyed by player UUID; a missing entry is read as NONE.
     */
    private static final Map<UUID, String> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Holds the dimension and packed block position, so registration access can be rechecked later
     * without keeping a level reference.
     */
    private static final Map<UUID, RegistrationComputerSession> REGISTRATION_COMPUTERS = new ConcurrentHashMap<>();
    /**
     * Squared eight-block range, compared directly with distanceToSqr so no square root is needed.
     */
    private static final double COMPUTER_ACCESS_DISTANCE_SQR = 8.0D * 8.0D;

    private HunterSocietyAccessManager() {
    }

    /**
     * Returns false and leaves all state untouched when the player carries no tablet.
     */
    public static boolean openTablet(ServerPlayer player, String feedback) {
        if (player == null || !hasTablet(player)) {
            return false;
        }

        ACTIVE.put(player.getUUID(), TABLET);
        HunterSocietyNetwork.sendHubOpen(player, TABLET, feedback == null ? "Tablet link established." : feedback);
        return true;
    }

    public static boolean openComputer(ServerPlayer player, String feedback) {
        if (player == null || !GuildHeadquartersManager.hasValidComputerAccess(player)) {
            return false;
        }

        // Any registration session is dropped because this link rests on headquarters access, not
        // on a remembered registration block.
        REGISTRATION_COMPUTERS.remove(player.getUUID());
        ACTIVE.put(player.getUUID(), COMPUTER);
        HunterSocietyNetwork.sendHubOpen(player, COMPUTER, feedback == null ? "HQ command link established." : feedback);
        return true;
    }

    public static boolean openRegistrationComputer(ServerPlayer player, ServerLevel level, BlockPos pos, String feedback) {
        if (player == null || level == null || pos == null || player.getServer() == null) {
            return false;
        }

        // Guild data is always read from the overworld, whatever dimension the player is in.
        GuildSavedData guildData = GuildSavedData.get(player.getServer().overworld());
        if (PlayerGuildMembership.currentGuild(player, guildData) != null) {
            return false;
        }
        if (!level.getBlockState(pos).is((Block) HunterSocietyBlocks.GUILD_COMPUTER.get())) {
            return false;
        }
        // Distance is measured to the block centre. For a block at x=10 and a player at x=17 on
        // the same row, dx is 6.5, giving 42.25, which is within 64. At x=19, dx is 8.5, giving
        // 72.25, which is rejected.
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > COMPUTER_ACCESS_DISTANCE_SQR) {
            return false;
        }

        REGISTRATION_COMPUTERS.put(player.getUUID(), new RegistrationComputerSession(GuildHeadquartersManager.dimension(level), pos.asLong()));
        ACTIVE.put(player.getUUID(), COMPUTER);
        HunterSocietyNetwork.sendHubOpen(player, COMPUTER, feedback == null ? "Guild registration terminal connected." : feedback);
        return true;
    }

    /**
     * Has side effects: a lost computer link rewrites or removes the player's ACTIVE entry, so
     * later calls see the downgraded mode.
     */
    public static String currentMode(ServerPlayer player) {
        if (player == null) {
            return NONE;
        }

        String mode = ACTIVE.getOrDefault(player.getUUID(), NONE);
        if (COMPUTER.equals(mode)) {
            if (GuildHeadquartersManager.hasValidComputerAccess(player)) {
                return COMPUTER;
            }
            // A guildless player at a registration terminal keeps the computer mode even without
            // headquarters access.
            if (hasRegistrationComputerAccess(player)) {
                return COMPUTER;
            }
            // Computer link lost: fall back to the tablet if the player still carries one
            if (hasTablet(player)) {
                ACTIVE.put(player.getUUID(), TABLET);
                return TABLET;
            }
            ACTIVE.remove(player.getUUID());
            return NONE;
        }

        if (TABLET.equals(mode)) {
            if (hasTablet(player)) {
                return TABLET;
            }
            ACTIVE.remove(player.getUUID());
            return NONE;
        }

        return NONE;
    }

    /**
     * Repeats the opening checks against the stored session. Access ends once the player joins a
     * guild, changes dimension, moves beyond range, or the computer block is replaced.
     */
    public static boolean hasRegistrationComputerAccess(ServerPlayer player) {
        if (player == null || player.getServer() == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }

        GuildSavedData guildData = GuildSavedData.get(player.getServer().overworld());
        if (PlayerGuildMembership.currentGuild(player, guildData) != null) {
            return false;
        }

        RegistrationComputerSession session = REGISTRATION_COMPUTERS.get(player.getUUID());
        if (session == null || !session.dimension().equals(GuildHeadquartersManager.dimension(level))) {
            return false;
        }

        BlockPos pos = BlockPos.of(session.pos());
        if (!level.getBlockState(pos).is((Block) HunterSocietyBlocks.GUILD_COMPUTER.get())) {
            return false;
        }
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= COMPUTER_ACCESS_DISTANCE_SQR;
    }

    /**
     * Unlike registration access, guild membership is not checked here; success depends only on
     * useComputer reporting openPortal.
     */
    public static boolean promoteRegistrationComputerToHeadquarters(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }

        RegistrationComputerSession session = REGISTRATION_COMPUTERS.get(player.getUUID());
        if (session == null || !session.dimension().equals(GuildHeadquartersManager.dimension(level))) {
            return false;
        }

        BlockPos pos = BlockPos.of(session.pos());
        if (!level.getBlockState(pos).is((Block) HunterSocietyBlocks.GUILD_COMPUTER.get())) {
            return false;
        }
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > COMPUTER_ACCESS_DISTANCE_SQR) {
            return false;
        }

        GuildHeadquartersManager.UseResult result = GuildHeadquartersManager.useComputer(player, level, pos, false);
        if (!result.openPortal()) {
            return false;
        }

        // The session is removed only after success, so a failed promotion leaves it in place for
        // another attempt.
        REGISTRATION_COMPUTERS.remove(player.getUUID());
        ACTIVE.put(player.getUUID(), COMPUTER);
        return true;
    }

    /**
     * Scans every slot the inventory reports and stops at the first tablet stack.
     */
    public static boolean hasTablet(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && stack.is((Item) HunterSocietyItems.HUNTER_TABLET.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops both the active mode and any registration session for this one player.
     */
    public static void clear(ServerPlayer player) {
        if (player != null) {
            ACTIVE.remove(player.getUUID());
            REGISTRATION_COMPUTERS.remove(player.getUUID());
        }
    }

    /**
     * Empties both maps for all players at once.
     */
    public static void clearAll() {
        ACTIVE.clear();
        REGISTRATION_COMPUTERS.clear();
    }

    private record RegistrationComputerSession(String dimension, long pos) {
    }
}

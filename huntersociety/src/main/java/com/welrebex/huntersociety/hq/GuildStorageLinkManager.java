/*
 * Handles a storage-linker use on a container block, linking or unlinking it as guild storage for
 * the player's headquarters. Each use walks a fixed chain of checks: guild, permission, online
 * headquarters, then dimension. The link path adds checks on territory, the storage room
 * containing the block, the container type, duplicates and room capacity. A successful change
 * stamps the headquarters with the current simulation cycle and saves it. Every outcome is
 * reported through one chat formatter that adds a prefix, a coloured symbol and a translated
 * message.
 */
package com.welrebex.huntersociety.hq;

import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.GuildHeadquartersRoom;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

public final class GuildStorageLinkManager {
    private GuildStorageLinkManager() {
    }

    public static void useOnContainer(ServerPlayer player, ServerLevel level, BlockPos pos, boolean unlink) {
        if (player == null || level == null || pos == null || player.getServer() == null) {
            return;
        }

        GuildSavedData guildData = GuildSavedData.get(player.getServer().overworld());
        GuildData guild = PlayerGuildMembership.currentGuild(player, guildData);

        if (guild == null) {
            tellError(player, "message.hunter_society.storage_linker.no_guild");
            return;
        }

        // Permission comes from the guild's canOperate check, not only from ownership, so it can
        // differ from the computer rules.
        if (!guild.canOperate(player.getUUID())) {
            tellError(player, "message.hunter_society.storage_linker.guild_master");
            return;
        }

        HunterSocietySavedData societyData = HunterSocietySavedData.get(player.getServer().overworld());
        GuildHeadquarters hq = societyData.getHeadquarters(guild.id);

        // An offline headquarters, one whose computer was removed, blocks both linking and
        // unlinking.
        if (hq == null || !hq.online) {
            tellError(player, "message.hunter_society.storage_linker.no_hq");
            return;
        }

        if (!hq.dimension.equals(level.dimension().location().toString())) {
            tellError(player, "message.hunter_society.storage_linker.wrong_dimension");
            return;
        }

        // Unlinking skips the territory, room, block-entity and capacity checks, so a position can
        // be released even after its container is gone or the room has changed.
        if (unlink) {
            if (!hq.isStorageContainerLinked(pos)) {
                tellWarning(player, "message.hunter_society.storage_linker.not_linked");
                return;
            }

            hq.unlinkStorageContainer(pos);
            hq.updatedCycle = societyData.getSimulationCycle();
            societyData.putHeadquarters(hq);
            // Reports the headquarters-wide total of linked containers left after the removal.
            tellSuccess(player, "message.hunter_society.storage_linker.unlinked", hq.linkedStorageContainerCount());
            return;
        }

        if (!hq.hasTerritory()) {
            tellWarning(player, "message.hunter_society.storage_linker.no_territory");
            return;
        }

        // Only a position inside a room of type STORAGE can be linked; a position outside every
        // room gives null and is refused.
        GuildHeadquartersRoom room = hq.roomContaining(pos);
        if (room == null || room.type != HeadquartersRoomType.STORAGE) {
            tellWarning(player, "message.hunter_society.storage_linker.outside_storage");
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!isSupportedStorageContainer(blockEntity)) {
            tellError(player, "message.hunter_society.storage_linker.invalid_container");
            return;
        }

        // The duplicate check comes after the type check, so a linked position whose block is no
        // longer a container gets the invalid-container message first.
        if (hq.isStorageContainerLinked(pos)) {
            tellWarning(player, "message.hunter_society.storage_linker.already_linked");
            return;
        }

        int capacity = room.storageContainerCapacity();
        int linkedInRoom = hq.linkedStorageContainerCount(room);
        // Capacity is counted per room, not for the whole headquarters. With capacity 4 and 3
        // already linked the link succeeds, and the message shows 4 of 4 plus the overall total.
        if (linkedInRoom >= capacity) {
            tellWarning(player, "message.hunter_society.storage_linker.room_full", linkedInRoom, capacity);
            return;
        }

        hq.linkStorageContainer(pos);
        hq.updatedCycle = societyData.getSimulationCycle();
        societyData.putHeadquarters(hq);
        tellSuccess(player, "message.hunter_society.storage_linker.linked", linkedInRoom + 1, capacity, hq.linkedStorageContainerCount());
    }

    /**
     * Accepts chest, barrel and shulker-box block entities; a null block entity fails every
     * instanceof test and returns false.
     */
    public static boolean isSupportedStorageContainer(BlockEntity blockEntity) {
        return blockEntity instanceof ChestBlockEntity || blockEntity instanceof BarrelBlockEntity || blockEntity instanceof ShulkerBoxBlockEntity;
    }

    public static void showHelp(ServerPlayer player) {
        if (player == null) {
            return;
        }
        tellInfo(player, "message.hunter_society.storage_linker.help");
    }

    private static MutableComponent prefix() {
        return Component.translatable("message.hunter_society.storage_linker.prefix")
                .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD);
    }

    /**
     * These four helpers differ only in symbol and colours: success is green, error is red,
     * warning pairs gold with yellow, and info pairs yellow with white.
     */
    private static void tellSuccess(ServerPlayer player, String key, Object... args) {
        tell(player, "✓ ", ChatFormatting.GREEN, ChatFormatting.GREEN, key, args);
    }

    private static void tellError(ServerPlayer player, String key, Object... args) {
        tell(player, "✕ ", ChatFormatting.RED, ChatFormatting.RED, key, args);
    }

    private static void tellWarning(ServerPlayer player, String key, Object... args) {
        tell(player, "! ", ChatFormatting.GOLD, ChatFormatting.YELLOW, key, args);
    }

    private static void tellInfo(ServerPlayer player, String key, Object... args) {
        tell(player, "→ ", ChatFormatting.YELLOW, ChatFormatting.WHITE, key, args);
    }

    /**
     * A null player or a blank key drops the message silently. The args fill the translation's
     * placeholders.
     */
    private static void tell(ServerPlayer player, String symbol, ChatFormatting symbolColor, ChatFormatting textColor, String key, Object... args) {
        if (player == null || key == null || key.isBlank()) {
            return;
        }

        player.sendSystemMessage(prefix()
                .append(Component.literal(symbol).withStyle(symbolColor, ChatFormatting.BOLD))
                .append(Component.translatable(key, args).withStyle(textColor)));
    }
}

/*
 * Manages each guild's single headquarters record, which is anchored to one guild computer block,
 * and answers questions about it. Placing, using and breaking a computer all resolve the player's
 * guild from the overworld guild data. They then read or write the guild's headquarters entry in
 * the overworld society data, creating it, bringing it back online, moving it or marking it
 * offline. useComputer returns English feedback strings, and feedbackComponent turns exactly those
 * strings back into translation keys. The access and inside checks give other features a yes-or-no
 * answer from the same stored record.
 */
package com.welrebex.huntersociety.hq;

import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.registry.HunterSocietyBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

public final class GuildHeadquartersManager {
    /**
     * Radius given to a headquarters whenever one is created or relocated here.
     */
    public static final int DEFAULT_RADIUS = 32;
    /**
     * Squared distance, so access reaches 8 blocks from the computer's block centre.
     */
    private static final double COMPUTER_ACCESS_DISTANCE_SQR = 64.0D;

    private GuildHeadquartersManager() {
    }

    /**
     * Result of using a computer: whether the portal or screen may open, plus feedback text that
     * feedbackComponent later maps to a translation.
     */
    public record UseResult(boolean openPortal, String feedback) {
        /**
         * A null feedback becomes an empty string, so feedback() is not null when built through
         * these factories.
         */
        public static UseResult open(String feedback) {
            return new UseResult(true, feedback == null ? "" : feedback);
        }

        public static UseResult denied(String feedback) {
            return new UseResult(false, feedback == null ? "" : feedback);
        }
    }

    public static void onComputerPlaced(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (player == null || level == null || pos == null || player.getServer() == null) {
            return;
        }

        // Guild and society data are both read from the overworld, so a computer in any dimension
        // sees the same records.
        GuildSavedData guildData = GuildSavedData.get(player.getServer().overworld());
        GuildData guild = PlayerGuildMembership.currentGuild(player, guildData);

        if (guild == null) {
            player.sendSystemMessage(Component.translatable("message.hunter_society.hq.computer.placed_no_guild"));
            return;
        }

        // Only the guild owner may establish or restore the headquarters by placing a computer;
        // other members only get a message.
        if (!player.getUUID().equals(guild.ownerUUID)) {
            player.sendSystemMessage(Component.translatable("message.hunter_society.hq.computer.placed_not_master"));
            return;
        }

        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        GuildHeadquarters existing = data.getHeadquarters(guild.id);
        String dimension = dimension(level);

        if (existing == null) {
            GuildHeadquarters hq = new GuildHeadquarters(guild.id, dimension, pos, DEFAULT_RADIUS, true, data.getSimulationCycle(), player.getUUID());
            data.putHeadquarters(hq);
            player.sendSystemMessage(Component.translatable("message.hunter_society.hq.computer.established", coords(pos)));
            return;
        }

        // Re-placing a computer at the recorded dimension and position revives the existing record
        // rather than creating a second one.
        if (existing.matches(dimension, pos)) {
            existing.online = true;
            existing.updatedCycle = data.getSimulationCycle();
            data.putHeadquarters(existing);
            player.sendSystemMessage(Component.translatable("message.hunter_society.hq.computer.restored"));
            return;
        }

        // Any other spot is an extra computer; the message points to where the official one is
        // recorded.
        player.sendSystemMessage(Component.translatable("message.hunter_society.hq.computer.unofficial", existing.dimension, coords(existing.pos())));
    }

    public static UseResult useComputer(ServerPlayer player, ServerLevel level, BlockPos pos, boolean relocateRequested) {
        if (player == null || level == null || pos == null || player.getServer() == null) {
            return UseResult.denied("Computer unavailable.");
        }

        GuildSavedData guildData = GuildSavedData.get(player.getServer().overworld());
        GuildData guild = PlayerGuildMembership.currentGuild(player, guildData);

        if (guild == null) {
            return UseResult.denied("You are not affiliated with a guild.");
        }

        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        GuildHeadquarters hq = data.getHeadquarters(guild.id);
        String dimension = dimension(level);
        boolean owner = player.getUUID().equals(guild.ownerUUID);

        // With no headquarters yet, the owner's first use of any computer establishes it, just as
        // placing one would.
        if (hq == null) {
            if (!owner) {
                return UseResult.denied("Your guild has no Headquarters yet. The Guild Master must link this computer first.");
            }

            hq = new GuildHeadquarters(guild.id, dimension, pos, DEFAULT_RADIUS, true, data.getSimulationCycle(), player.getUUID());
            data.putHeadquarters(hq);
            return UseResult.open("Guild HQ established. Command access granted.");
        }

        if (hq.matches(dimension, pos)) {
            hq.online = true;
            hq.updatedCycle = data.getSimulationCycle();
            data.putHeadquarters(hq);
            return UseResult.open(hq.online ? "HQ computer connected." : "HQ computer restored.");
        }

        // Relocation requires both ownership and the flag that the caller passes for a sneak-use,
        // per the secondary-computer message.
        if (owner && relocateRequested) {
            // Room presence is cleared while hq still holds the old dimension and position, before
            // they are overwritten below.
            HeadquartersPlannerManager.clearRoomPresence(player.getServer(), hq, data);
            hq.dimension = dimension;
            hq.computerPos = pos.asLong();
            hq.radius = DEFAULT_RADIUS;
            // Rooms and territory are tied to the old site, so the layout is wiped and must be
            // planned again.
            hq.clearLayout();
            hq.online = true;
            hq.updatedCycle = data.getSimulationCycle();
            hq.establishedBy = player.getUUID();
            data.putHeadquarters(hq);
            return UseResult.open("Guild HQ relocated to " + coords(pos) + ". Territory and room layout were reset; redefine them with the HQ Planner.");
        }

        if (owner) {
            return UseResult.denied("This is a secondary computer. Sneak + use it to relocate the official Guild HQ here.");
        }

        return UseResult.denied("This computer is not your guild's official Headquarters terminal.");
    }


    /**
     * Maps the English strings produced by useComputer back to translation keys, so each string
     * here must match its source character for character. Feedback it does not recognise is shown
     * literally behind a "[Hunter Society] " tag.
     */
    public static Component feedbackComponent(UseResult result) {
        if (result == null || result.feedback() == null || result.feedback().isBlank()) {
            return Component.empty();
        }

        String feedback = result.feedback();
        if (feedback.equals("Computer unavailable.")) {
            return Component.translatable("message.hunter_society.hq.use.unavailable");
        }
        if (feedback.equals("You are not affiliated with a guild.")) {
            return Component.translatable("message.hunter_society.hq.use.no_guild");
        }
        if (feedback.equals("Your guild has no Headquarters yet. The Guild Master must link this computer first.")) {
            return Component.translatable("message.hunter_society.hq.use.no_hq_member");
        }
        if (feedback.equals("Guild HQ established. Command access granted.")) {
            return Component.translatable("message.hunter_society.hq.use.established");
        }
        if (feedback.equals("HQ computer connected.") || feedback.equals("HQ computer restored.")) {
            return Component.translatable("message.hunter_society.hq.use.connected");
        }

        String relocatePrefix = "Guild HQ relocated to ";
        String relocateSuffix = ". Territory and room layout were reset; redefine them with the HQ Planner.";
        // The relocation text embeds coordinates, so only the text between prefix and suffix is
        // passed on. For "Guild HQ relocated to 10, 64, -5. Territory…" the argument becomes "10,
        // 64, -5".
        if (feedback.startsWith(relocatePrefix) && feedback.endsWith(relocateSuffix)) {
            return Component.translatable("message.hunter_society.hq.use.relocated", feedback.substring(relocatePrefix.length(), feedback.length() - relocateSuffix.length()));
        }
        if (feedback.equals("This is a secondary computer. Sneak + use it to relocate the official Guild HQ here.")) {
            return Component.translatable("message.hunter_society.hq.use.secondary_owner");
        }
        if (feedback.equals("This computer is not your guild's official Headquarters terminal.")) {
            return Component.translatable("message.hunter_society.hq.use.not_official");
        }

        return Component.literal("[Hunter Society] " + feedback);
    }

    /**
     * The record is not deleted when its computer is broken; it is only marked offline, so placing
     * a computer at the same spot restores it.
     */
    public static void onComputerRemoved(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.getServer() == null) {
            return;
        }

        HunterSocietySavedData data = HunterSocietySavedData.get(level.getServer().overworld());
        String dimension = dimension(level);

        for (GuildHeadquarters hq : data.allHeadquarters()) {
            // Stops at the first online headquarters at this position; one that is already offline
            // is left untouched.
            if (hq.matches(dimension, pos) && hq.online) {
                hq.online = false;
                hq.updatedCycle = data.getSimulationCycle();
                data.putHeadquarters(hq);
                break;
            }
        }
    }

    /**
     * True only when the player's guild has an online headquarters in the player's current
     * dimension. The recorded block must still be a guild computer, and the player must be within
     * 8 blocks of its centre.
     */
    public static boolean hasValidComputerAccess(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return false;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }

        GuildSavedData guildData = GuildSavedData.get(player.getServer().overworld());
        GuildData guild = PlayerGuildMembership.currentGuild(player, guildData);

        if (guild == null) {
            return false;
        }

        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        GuildHeadquarters hq = data.getHeadquarters(guild.id);

        if (hq == null || !hq.online || !hq.dimension.equals(dimension(level))) {
            return false;
        }

        BlockPos pos = hq.pos();
        // Checks the real block state, so a record whose computer vanished without a removal event
        // still refuses access.
        if (!level.getBlockState(pos).is((Block) HunterSocietyBlocks.GUILD_COMPUTER.get())) {
            return false;
        }

        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= COMPUTER_ACCESS_DISTANCE_SQR;
    }

    public static boolean isInsideOwnHeadquarters(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return false;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }

        GuildSavedData guildData = GuildSavedData.get(player.getServer().overworld());
        GuildData guild = PlayerGuildMembership.currentGuild(player, guildData);

        if (guild == null) {
            return false;
        }

        GuildHeadquarters hq = HunterSocietySavedData.get(player.getServer().overworld()).getHeadquarters(guild.id);
        // Containment is decided by the headquarters record from the dimension string and the
        // player's block position.
        return hq != null && hq.contains(dimension(level), player.blockPosition());
    }

    public static void removeHeadquarters(UUID guildId, HunterSocietySavedData data) {
        if (guildId == null || data == null) {
            return;
        }
        data.removeHeadquarters(guildId);
    }

    /**
     * Dimension key as a resource location string such as "minecraft:overworld"; stored records
     * are compared against this form.
     */
    public static String dimension(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Formats a position as "x, y, z" for chat messages and the relocation feedback.
     */
    private static String coords(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }
}

/*
 * Tags a Guild gate as player-created when it appears near a player who recently used a sigil
 * item, then reserves it for that player for a fixed window. notePossibleSigilUse stores a
 * deadline tick on the player, and onEntityCreated must run later. That method scans the level's
 * players for an unexpired deadline, picks the nearest one in range, writes creator and expiry
 * tags onto the gate, and clears the player's deadline. isProtectedFromNpcRaid, playerMayUse and
 * creatorName read those gate tags back.
 */
package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.solocraft.guild.GuildGateHelper;

/**
 * Separates Hunter-created Sigil gates from ordinary world gates.
 *
 * A gate is protected from Guild NPCs only if a player just used a sigil item
 * and a new Guild gate appeared near that player shortly afterward. This class
 * then protects and owns the gate for its creator.
 */
public final class PlayerCreatedGateProtection {
    /**
     * NBT keys: RECENT_SIGIL_UNTIL is stored on the player, and the other four on the gate entity.
     */
    private static final String RECENT_SIGIL_UNTIL = "hs_recent_gate_sigil_until";
    private static final String CREATOR = "hs_player_created_gate_creator";
    private static final String CREATOR_NAME = "hs_player_created_gate_creator_name";
    private static final String PROTECTED_UNTIL = "hs_player_created_gate_protected_until";
    private static final String PLAYER_CREATED = "hs_player_created_gate";

    /** Ticks after a sigil use during which a newly appearing gate is attributed to the player. */
    private static final long SIGIL_MATCH_WINDOW_TICKS = 120L;

    /** Ten minutes of player ownership/protection after the Sigil-created gate appears. */
    private static final long CREATOR_PROTECTION_TICKS = 10L * 60L * 20L;
    /**
     * Squared so it compares directly with distanceToSqr; a player exactly 32 blocks away still
     * matches (1024 <= 1024).
     */
    private static final double CREATION_MATCH_DISTANCE_SQR = 32.0D * 32.0D;

    private PlayerCreatedGateProtection() {
    }

    /**
     * Any registry path containing "sigil", in any namespace, counts. Each use overwrites the
     * deadline, so a use at tick 1000 sets 1120.
     */
    public static void notePossibleSigilUse(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (!path.contains("sigil")) {
            return;
        }

        player.getPersistentData().putLong(
                RECENT_SIGIL_UNTIL,
                player.serverLevel().getGameTime() + SIGIL_MATCH_WINDOW_TICKS
        );
    }

    public static void onEntityCreated(ServerLevel level, Entity entity) {
        if (level == null || entity == null || !GuildGateHelper.isDeployableGate(entity)) {
            return;
        }

        CompoundTag entityData = entity.getPersistentData();
        // A gate that already carries the tag keeps its first creator.
        if (entityData.getBoolean(PLAYER_CREATED)) {
            return;
        }

        long now = level.getGameTime();
        ServerPlayer creator = null;
        double bestDistance = CREATION_MATCH_DISTANCE_SQR;

        for (ServerPlayer player : level.players()) {
            long sigilUntil = player.getPersistentData().getLong(RECENT_SIGIL_UNTIL);
            // The deadline is inclusive: with 1120 stored, tick 1120 matches and 1121 does not.
            // Players without the key read 0 and are skipped.
            if (sigilUntil < now) {
                continue;
            }

            double distance = player.distanceToSqr(entity);
            // Starting at the range limit excludes distant players. On equal distances, the player
            // reached later in iteration wins.
            if (distance <= bestDistance) {
                bestDistance = distance;
                creator = player;
            }
        }

        if (creator == null) {
            return;
        }

        entityData.putBoolean(PLAYER_CREATED, true);
        entityData.putUUID(CREATOR, creator.getUUID());
        entityData.putString(CREATOR_NAME, creator.getGameProfile().getName());
        // Protection ends 12000 ticks after creation.
        entityData.putLong(PROTECTED_UNTIL, now + CREATOR_PROTECTION_TICKS);

        // Consume the correlation so another unrelated world gate can never inherit it.
        creator.getPersistentData().remove(RECENT_SIGIL_UNTIL);
        // The reservation call uses the same creator and gate that were just tagged above.
        DungeonExpansionCompatibility.claimReservation(creator, entity);
        creator.sendSystemMessage(Component.literal(
                "[SLHS] Your created Gate is reserved for you for 10 minutes. NPC Guilds cannot take it during this window."
        ));
    }

    public static boolean isProtectedFromNpcRaid(Entity gate) {
        if (gate == null || gate.isRemoved()) {
            return false;
        }

        CompoundTag data = gate.getPersistentData();
        if (!data.getBoolean(PLAYER_CREATED)) {
            return false;
        }

        long protectedUntil = data.getLong(PROTECTED_UNTIL);
        // The positive check rejects gates whose expiry tag is missing, since it reads as 0.
        return protectedUntil > 0L && gate.level().getGameTime() <= protectedUntil;
    }

    public static boolean playerMayUse(ServerPlayer player, Entity gate) {
        if (player == null || gate == null || gate.isRemoved()) {
            // Use is allowed unless the gate is unexpired and protected.
            return true;
        }
        if (!isProtectedFromNpcRaid(gate)) {
            return true;
        }

        CompoundTag data = gate.getPersistentData();
        // A protected gate with no stored creator UUID is open to everyone.
        return !data.hasUUID(CREATOR) || player.getUUID().equals(data.getUUID(CREATOR));
    }

    public static String creatorName(Entity gate) {
        if (gate == null) {
            return "";
        }
        // Untagged gates yield an empty string.
        return gate.getPersistentData().getString(CREATOR_NAME);
    }
}

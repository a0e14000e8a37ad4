package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildSavedData;

// Decides whether a player entering a deployable gate goes straight through or gets the entry
// prompt: it clears stale state, checks occupancy, reservations and ownership.
public final class GateEntryManager {

    private record EntryToken(UUID playerId, UUID gateId) {}

    private static final String OCCUPIED = "hs_raid_occupied";
    private static final String PARTY_ID = "hs_raid_party_id";
    private static final String PARTY_TYPE = "hs_raid_party_type";
    private static final String PARTY_OWNER = "hs_raid_party_owner";
    private static final String PARTY_OWNER_NAME = "hs_raid_party_owner_name";
    private static final String PARTY_GUILD = "hs_raid_party_guild";
    private static final String PARTY_GUILD_NAME = "hs_raid_party_guild_name";
    private static final String PARTY_STARTED = "hs_raid_party_started";
    private static final String PARTY_MEMBERS = "hs_raid_party_members";
    private static final String ENTRY_PENDING = "hs_gate_entry_pending";
    private static final String ENTRY_PENDING_OWNER = "hs_gate_entry_pending_owner";
    private static final String ENTRY_PENDING_STARTED = "hs_gate_entry_pending_started";
    private static final String SLR_GATE_INTERACTED = "slr_guild_gate_interacted";
    private static final String STAGING_HELPER = "hs_gate_staging_helper";
    private static final String STAGING_GATE = "hs_gate_staging_gate";
    private static final String PLAYER_ACTIVE_GATE = "hs_active_gate";
    private static final String PLAYER_ACTIVE_GUILD = "hs_active_gate_guild";
    private static final String PLAYER_ACTIVE_HELPERS = "hs_active_gate_helpers";
    private static final String PLAYER_ACTIVE_STARTED = "hs_active_gate_started";
    private static final String PLAYER_ACTIVE_ENTERED = "hs_active_gate_entered";
    private static final String PLAYER_ACTIVE_NPCS = "hs_active_gate_npcs";
    private static final String PLAYER_ACTIVE_GATE_RANK = "hs_active_gate_rank";
    private static final String PLAYER_ACTIVE_ORIGIN_X = "hs_active_gate_origin_x";
    private static final String PLAYER_ACTIVE_ORIGIN_Y = "hs_active_gate_origin_y";
    private static final String PLAYER_ACTIVE_ORIGIN_Z = "hs_active_gate_origin_z";
    private static final String PLAYER_ACTIVE_LEFT_OVERWORLD = "hs_active_gate_left_overworld";
    private static final String PLAYER_ACTIVE_ENTERED_AT = "hs_active_gate_entered_at";
    private static final String PLAYER_ACTIVE_JOINED_EXISTING = "hs_active_gate_joined_existing";
    private static final String PLAYER_ACTIVE_JOINED_LIVE_RAID = "hs_active_gate_joined_live_raid";
    private static final String PLAYER_ACTIVE_JOINED_INDEPENDENT_RAID = "hs_active_gate_joined_independent_raid";
    private static final String PLAYER_ACTIVE_PERMIT_COST = "hs_active_gate_permit_cost";
    private static final String PLAYER_ACTIVE_PERMIT_REFUND_PENDING = "hs_active_gate_permit_refund_pending";
    private static final String PLAYER_ACTIVE_PARTY_TYPE = "hs_active_gate_party_type";
    private static final String PLAYER_ACTIVE_PARTY_ID = "hs_active_gate_party_id";
    private static final String PLAYER_ACTIVE_ENTRY_CORRECTIONS = "hs_active_gate_entry_corrections";
    private static final String PLAYER_ACTIVE_LAST_CORRECTION = "hs_active_gate_last_correction";
    private static final String PLAYER_ACTIVE_SAMPLE_X = "hs_active_gate_sample_x";
    private static final String PLAYER_ACTIVE_SAMPLE_Y = "hs_active_gate_sample_y";
    private static final String PLAYER_ACTIVE_SAMPLE_Z = "hs_active_gate_sample_z";
    private static final String PLAYER_ACTIVE_SAMPLE_DIM = "hs_active_gate_sample_dim";
    private static final String PLAYER_ACTIVE_STABLE_SINCE = "hs_active_gate_stable_since";
    private static final String PLAYER_ACTIVE_LAST_TRANSITION = "hs_active_gate_last_transition";
    private static final String PLAYER_MATCH_GATE = "hs_gate_matchmaking_gate";
    private static final String PLAYER_MATCH_STARTED = "hs_gate_matchmaking_started";
    private static final String PLAYER_MATCH_REMOTE = "hs_gate_matchmaking_remote";
    private static final String PLAYER_FINDER_GATE = "hs_raid_finder_gate";
    private static final String PLAYER_PENDING_GATE = "hs_gate_pending_gate";
    private static final String PLAYER_PENDING_HELPERS = "hs_gate_pending_helpers";
    private static final String PLAYER_PENDING_CREATED = "hs_gate_pending_created";
    private static final String PLAYER_PENDING_REMOTE = "hs_gate_pending_remote";
    /**
     * Distances are squared: 144 is 12 blocks, 1024 is 32, 256 is 16, 100 is 10 and 48*48 is 48
     * blocks.
     */
    private static final double ENTRY_DISTANCE_SQR = 144.0;
    private static final double SAME_DIMENSION_ENTRY_DISTANCE_SQR = 1024.0;
    private static final double RETURN_TO_GATE_DISTANCE_SQR = 256.0;
    private static final double TELEPORT_STEP_DISTANCE_SQR = 100.0;
    private static final double LATE_TELEPORT_STEP_DISTANCE_SQR = 48.0 * 48.0;
    private static final long FAILED_ENTRY_GRACE_TICKS = 100L;
    private static final long DUNGEON_EXPANSION_ENTRY_TIMEOUT_TICKS = 600L;
    private static final long DUNGEON_EXPANSION_CORRECTION_DELAY_TICKS = 12L;
    private static final long DUNGEON_EXPANSION_CORRECTION_RETRY_TICKS = 40L;
    private static final int DUNGEON_EXPANSION_MAX_CORRECTIONS = 2;
    private static final long RAID_LOCATION_SETTLE_TICKS = 20L;
    /**
     * Tick windows assume 20 ticks per second: 6*20 is 6 seconds, 60*20 one minute, 600*20 ten
     * minutes.
     */
    private static final long INITIAL_TELEPORT_WINDOW_TICKS = 6L * 20L;
    private static final long HELPER_SPAWN_RETRY_TICKS = 400L;
    private static final long PUBLIC_PARTY_RESERVATION_TICKS = 60L * 20L;
    private static final long REMOTE_PUBLIC_PARTY_RESERVATION_TICKS = 600L * 20L;
    public static final double MULTIPLAYER_PARTY_JOIN_DISTANCE = 64.0;
    /**
     * Already squared, so this is a 32-block radius.
     */
    private static final double RAID_FINDER_RADIUS = 32.0 * 32.0;
    private static final int RAID_FINDER_MAX_ROWS = 12;
    private static final long BYPASS_TTL_TICKS = 100L;
    private static final long PROMPT_TTL_TICKS = 20L * 60L;
    private static final long ORPHAN_HELPER_CLEANUP_INTERVAL_TICKS = 200L;
    /**
     * Both maps are keyed by player and gate together, so a bypass or prompt time for one gate
     * never applies to another gate.
     */
    private static final ConcurrentHashMap<EntryToken, Long> BYPASS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<EntryToken, Long> PROMPTED_AT = new ConcurrentHashMap<>();
    /**
     * Starting at Long.MIN_VALUE means the first time check against this field always counts as
     * overdue.
     */
    private static long lastOrphanHelperCleanupTick = Long.MIN_VALUE;

    private GateEntryManager() {
    }

    /**
     * Returns null to leave the entry to the default gate handling, true to block it (after a
     * message or prompt), and false to let the player straight through; on the client side it
     * always blocks.
     */
    public static Boolean beforeGateEntry(LevelAccessor level, Entity gate, Entity entering) {
        if (gate == null || entering == null || !GuildGateHelper.isDeployableGate(gate)) {
            return null;
        }
        if (level == null || level.isClientSide()) {
            return true;
        }
        if (!(entering instanceof ServerPlayer player)) {
            return null;
        }

        CompoundTag data = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        // Stale raid state is closed first: a player back in the overworld within 16 blocks of
        // their own active gate, who either entered it or has waited past the 100-tick grace, has
        // their raid finished before any other check runs.
        if (data.hasUUID(PLAYER_ACTIVE_GATE) && data.getUUID(PLAYER_ACTIVE_GATE).equals(gate.getUUID())
                && player.level().dimension() == net.minecraft.world.level.Level.OVERWORLD
                && player.distanceToSqr(gate) <= RETURN_TO_GATE_DISTANCE_SQR) {
            boolean enteredMarked = data.getBoolean(PLAYER_ACTIVE_ENTERED);
            long started = data.getLong(PLAYER_ACTIVE_STARTED);
            if (enteredMarked || now - started >= FAILED_ENTRY_GRACE_TICKS) {
                ServerLevel returnOverworld = player.getServer().getLevel(Level.OVERWORLD);
                finishRaid(player, returnOverworld == null ? null : GuildSavedData.get(returnOverworld));
            }
        }
        // A gate still marked as occupied by this player is released once they are back beside it,
        // unless their own active session is still inside the grace window, so a returning player
        // is not shut out of their own gate.
        if (isOccupied(gate) && isOccupiedByPlayer(gate, player)
                && player.level().dimension() == net.minecraft.world.level.Level.OVERWORLD
                && player.distanceToSqr(gate) <= RETURN_TO_GATE_DISTANCE_SQR
                && (!data.hasUUID(PLAYER_ACTIVE_GATE) || data.getBoolean(PLAYER_ACTIVE_ENTERED)
                || now - data.getLong(PLAYER_ACTIVE_STARTED) >= FAILED_ENTRY_GRACE_TICKS)) {
            releaseGateForReentry(gate);
            PROMPTED_AT.remove(new EntryToken(player.getUUID(), gate.getUUID()));
        }

        // A Hunter with an active raid at another Gate has to finish it first.
        if (data.hasUUID(PLAYER_ACTIVE_GATE)) {
            UUID active = data.getUUID(PLAYER_ACTIVE_GATE);
            if (!active.equals(gate.getUUID())) {
                player.displayClientMessage(Component.translatable(
                        "message.hunter_society.gate.finish_current"), true);
                return true;
            }
        }

        EntryToken token = new EntryToken(player.getUUID(), gate.getUUID());

        // A fresh bypass lets one entry through without prompting; it is consumed either way.
        Long bypassAt = BYPASS.remove(token);
        // The bypass is valid only if stamped no later than now and at most 100 ticks old; an
        // entry stamped in the future or too old is dropped without effect.
        if (bypassAt != null && now >= bypassAt && now - bypassAt <= BYPASS_TTL_TICKS) {
            return false;
        }

        if (isEntryPending(gate)) {
            UUID owner = pendingEntryOwner(gate);
            long started = gate.getPersistentData().getLong(ENTRY_PENDING_STARTED);
            // A start tick of zero is treated as unknown and never expires, so a pending entry
            // without a start time keeps blocking until cleared elsewhere.
            boolean expired = started > 0L && now - started > DUNGEON_EXPANSION_ENTRY_TIMEOUT_TICKS;
            // An expired pending entry is cleared only when its owner has no matching live session.
            if (!expired || hasMatchingActiveSession(player.getServer(), owner, gate.getUUID())) {
                player.displayClientMessage(Component.literal(owner != null && owner.equals(player.getUUID())
                        ? "Gate entry is still being prepared..."
                        : "Another Hunter is currently entering this Gate."), true);
                return true;
            }
            clearPendingEntry(gate);
            clearGateInteractionMarker(gate);
            DungeonExpansionCompatibility.releaseReservation(gate);
        }

        ServerLevel slrOverworld = player.getServer().getLevel(Level.OVERWORLD);
        GuildSavedData gateSlr = slrOverworld == null
                ? null
                : GuildSavedData.get(slrOverworld);
        // Occupancy is brought up to date against the guild data before it is read, so a
        // deployment recorded there still shows as occupied; gateSlr may be null when the
        // overworld is not loaded.
        ensureDeploymentOccupancy(gate, gateSlr);
        if (isOccupied(gate)) {
            long currentTick = player.serverLevel().getGameTime();
            // The prompt tick is recorded on every overlap, even when no prompt is sent, so the
            // 20-tick throttle measures from the latest contact rather than the last prompt.
            Long last = PROMPTED_AT.put(token, currentTick);
            if (last == null || currentTick - last >= 20L) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, ""));
            }
            return true;
        }

        if (DungeonExpansionCompatibility.isDungeonExpansionGate(gate)
                && !DungeonExpansionCompatibility.reservationAllows(player, gate)) {
            String holder = DungeonExpansionCompatibility.reservationHolderName(gate);
            player.displayClientMessage(Component.translatable(
                    "message.hunter_society.dungeon_expansion.reserved",
                    holder == null || holder.isBlank() ? "Hunter" : holder), true);
            return true;
        }

        boolean owned = GateOperationsManager.isOwnedGate(gate);
        boolean reserved = GuildGateHelper.isGateReserved(gate);
        boolean interacted = GuildGateHelper.isGateInteracted(gate);
        // A leftover interaction marker is cleared before the reserved and interacted checks, so a
        // stale marker does not hand the gate back to default handling.
        if (shouldRecoverStaleInteraction(isOccupied(gate), reserved, interacted)) {
            clearGateInteractionMarker(gate);
            interacted = false;
        }

        // Reserved gates without mining rights and already-interacted gates are left to the default handling.
        if (reserved && !owned) {
            return null;
        }
        if (interacted) {
            return null;
        }
        // A gate with mining rights only admits members of the owning guild.
        if (owned) {
            // With no guild data or no guild for the player, ownerGuild is null and isOwnedBy
            // decides; an owned gate then blocks the player with a mining-rights message.
            GuildData ownerGuild = gateSlr == null ? null : gateSlr.getGuildForPlayer(player.getUUID());
            if (!GateOperationsManager.isOwnedBy(gate, ownerGuild)) {
                String ownerName = gate.getPersistentData().getString("hs_gate_owner_name");
                // A blank stored owner name selects the unnamed message instead of showing an
                // empty name.
                player.displayClientMessage(ownerName.isBlank()
                        ? Component.translatable("message.hunter_society.gate.mining_rights.other")
                        : Component.translatable("message.hunter_society.gate.mining_rights.named", ownerName), true);
                return true;
            }
        }
        long currentTick = player.serverLevel().getGameTime();
        Long last = PROMPTED_AT.put(token, currentTick);
        // Do not send another prompt every tick while the player remains inside/overlaps the Gate.
        if (last == null || currentTick - last >= 40L) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, ""));
        }
        return true;
    }

}

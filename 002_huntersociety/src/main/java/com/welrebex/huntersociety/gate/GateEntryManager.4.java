package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class GateEntryManager {
    private static final ConcurrentHashMap<EntryToken, Long> BYPASS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<EntryToken, Long> PROMPTED_AT = new ConcurrentHashMap<>();
    private static long lastOrphanHelperCleanupTick = Long.MIN_VALUE;

    private static final long ENTRY_TIMEOUT = 600L;
    private static final long CORRECTION_DELAY_TICKS = 12L;
    private static final long CORRECTION_INTERVAL_TICKS = 40L;
    private static final int MAX_CORRECTIONS = 2;
    private static final double POST_RAID_OVERWORLD_CLEARANCE_SQR = 16.0 * 16.0;
    private static final long POST_RAID_CONFIRMATION_TICKS = 20L;
    private static final double SAME_DIMENSION_TELEPORT_DISTANCE_SQR = 32.0 * 32.0;

    private record EntryToken(UUID playerId, UUID gateId) {}

    private static void beginRaid(ServerPlayer player, Entity gate, GuildData guild, List<GuildHunter> helpers, String partyType, GuildSavedData slrData, long permitCost) {
        if (player == null || gate == null || gate.isRemoved()) return;
        EntryToken token;
        long now;
        // Reservation can change while the entry menu is open, so it is checked again here rather
        // than trusted from when the menu was built.
        if (GuildGateHelper.isGateReserved(gate) && !GateOperationsManager.isOwnedGate(gate)) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "This Gate was reserved while the entry menu was open. Review it again before entering."));
            return;
        }
        if (isEntryPending(gate)) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Another Gate entry is already being prepared."));
            return;
        }
        if (GuildGateHelper.isGateInteracted(gate) && !isOccupied(gate)) {
            // An interaction marker on an unoccupied gate may be left over from an entry that
            // never completed. It is cleared only when the stale-interaction check allows
            // recovery, otherwise the gate is treated as busy.
            if (!shouldRecoverStaleInteraction(false, GuildGateHelper.isGateReserved(gate), true)) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "This Gate is already being entered by another raid."));
                return;
            }
            clearGateInteractionMarker(gate);
        }

        var preparation = DungeonExpansionCompatibility.prepareFreshEntry(player, gate);
        if (!preparation.allowed()) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, preparation.feedback()));
            return;
        }

        CompoundTag playerData = player.getPersistentData();
        playerData.remove("hs_raid_finder_gate");
        // Negative permit costs are clamped to zero, so a negative input is treated as a free
        // entry and never credits the player.
        long safePermitCost = Math.max(0L, permitCost);
        if (safePermitCost > 0L) {
            long balance = PlayerGuildFunds.balance(player);
            // The balance check runs before spend so that a short balance fails without touching
            // funds; a failed spend is treated the same way. Either failure rolls back the
            // compatibility preparation so the gate is not left half-prepared.
            if (balance < safePermitCost || !PlayerGuildFunds.spend(player, safePermitCost)) {
                DungeonExpansionCompatibility.rollbackPreparation(player, gate, preparation);
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Insufficient Gold for the Special Solo Authorization."));
                return;
            }
            playerData.putLong("hs_active_gate_permit_cost", safePermitCost);
            // The refund-pending flag stays true until entry is confirmed; while it is set, a
            // failed or abandoned entry can still return the charged amount.
            playerData.putBoolean("hs_active_gate_permit_refund_pending", true);
        } else {
            playerData.remove("hs_active_gate_permit_cost");
            playerData.remove("hs_active_gate_permit_refund_pending");
        }
        now = player.serverLevel().getGameTime();
        token = new EntryToken(player.getUUID(), gate.getUUID());
        // A fresh entry attempt discards any earlier prompt timestamp for this player and gate
        // pair.
        PROMPTED_AT.remove(token);

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
        playerData.putUUID("hs_active_gate", gate.getUUID());
        if (guild != null) playerData.putUUID("hs_active_gate_guild", guild.id);
        else playerData.remove("hs_active_gate_guild");
        playerData.putString("hs_active_gate_party_type", partyType);
        playerData.putLong("hs_active_gate_started", now);
        playerData.putInt("hs_active_gate_rank", DungeonExpansionCompatibility.gateRank(gate));
        // Every per-raid field is reset explicitly because persistent player data survives between
        // raids, and stale values from a previous gate would otherwise steer the tick logic.
        playerData.putBoolean("hs_active_gate_entered", false);
        playerData.putBoolean("hs_active_gate_left_overworld", false);
        playerData.putLong("hs_active_gate_entered_at", 0L);
        playerData.putInt("hs_active_gate_entry_corrections", 0);
        playerData.putLong("hs_active_gate_last_correction", 0L);
        playerData.putDouble("hs_active_gate_origin_x", gate.getX());
        playerData.putDouble("hs_active_gate_origin_y", gate.getY());
        playerData.putDouble("hs_active_gate_origin_z", gate.getZ());
        playerData.remove("hs_active_gate_joined_existing");
        playerData.remove("hs_active_gate_joined_live_raid");
        playerData.remove("hs_active_gate_joined_independent_raid");
        initializeTransitionTracking(player, playerData, now);

        playerData.remove("hs_active_gate_npcs");
        ListTag helperIds = new ListTag();
        for (GuildHunter helper : helpers) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", helper.id);
            tag.putBoolean("independent", false);
            helperIds.add(tag);
            // Guild helpers are marked deployed before entry is confirmed; if entry fails,
            // finishRaid is relied on to release them.
            helper.status = "hs_deployed";
            if (societyData != null) {
                SocietyHunterProfile profile = societyData.getHunterProfile(helper.id);
                if (profile != null) profile.operationalState = HunterOperationalState.RAIDING;
            }
        }
        playerData.put("hs_active_gate_helpers", helperIds);
        if (slrData != null) slrData.markDirty();
        if (societyData != null) societyData.setDirty();

        clearPendingPublicParty(player);
        markPendingEntry(gate, player, now);
        GuildGateHelper.markGateInteracted(gate);
        // The bypass token must be in place before enterAuthorized is called, because the entry
        // hook looks it up during that call; it is removed again right after, so it never outlives
        // one attempt.
        BYPASS.put(token, now);
        boolean invoked = DungeonExpansionCompatibility.enterAuthorized(player, gate);
        // enterAuthorized runs the external entry hook synchronously; the hook signals that it saw
        // this authorized entry by removing the token from BYPASS. A null remove here therefore
        // means the hook consumed the bypass, while a surviving entry means entry never reached it
        // and must be unwound.
        boolean reachedSlrEntryHook = BYPASS.remove(token) == null;
        // Both conditions are required: a true return alone does not prove the hook ran, and a
        // consumed token alone does not prove entry was invoked. Any other combination falls
        // through to finishRaid, which also undoes the permit charge.
        if (invoked && reachedSlrEntryHook) {
            HunterSocietyNetwork.closeGateEntry(player);
            return;
        }

        finishRaid(player, slrData);
        if (!gate.isRemoved()) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Gate entry could not start. Any Solo permit payment was refunded."));
        }
    }

    /** Starts a temporary team for one raid without modifying the owner's SLR roster. */
    private static void beginIndependentRaid(ServerPlayer player, Entity gate, List<SocietyHunterProfile> helpers, GuildSavedData slrData) {
        if (player == null || gate == null || gate.isRemoved()) return;
        if (GuildGateHelper.isGateReserved(gate) && !GateOperationsManager.isOwnedGate(gate)) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "This Gate was reserved while your raid team was being assembled."));
            return;
        }
        if (isEntryPending(gate)) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Another Gate entry is already being prepared."));
            return;
        }
        var preparation = DungeonExpansionCompatibility.prepareFreshEntry(player, gate);
        if (!preparation.allowed()) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, preparation.feedback()));
            return;
        }

        long now = player.serverLevel().getGameTime();
        EntryToken token = new EntryToken(player.getUUID(), gate.getUUID());
        PROMPTED_AT.remove(token);
        CompoundTag playerData = player.getPersistentData();
        playerData.remove("hs_raid_finder_gate");
        playerData.putUUID("hs_active_gate", gate.getUUID());
        playerData.remove("hs_active_gate_guild");
        playerData.putString("hs_active_gate_party_type", "PUBLIC_PARTY");
        playerData.putLong("hs_active_gate_started", now);
        playerData.putInt("hs_active_gate_rank", DungeonExpansionCompatibility.gateRank(gate));
        playerData.putBoolean("hs_active_gate_entered", false);
        playerData.putBoolean("hs_active_gate_left_overworld", false);
        playerData.putLong("hs_active_gate_entered_at", 0L);
        playerData.putInt("hs_active_gate_entry_corrections", 0);
        playerData.putLong("hs_active_gate_last_correction", 0L);
        playerData.putDouble("hs_active_gate_origin_x", gate.getX());
        playerData.putDouble("hs_active_gate_origin_y", gate.getY());
        playerData.putDouble("hs_active_gate_origin_z", gate.getZ());
        playerData.remove("hs_active_gate_joined_existing");
        playerData.remove("hs_active_gate_joined_live_raid");
        playerData.remove("hs_active_gate_joined_independent_raid");
        initializeTransitionTracking(player, playerData, now);
        playerData.remove("hs_active_gate_npcs");
        playerData.remove("hs_active_gate_permit_cost");
        playerData.remove("hs_active_gate_permit_refund_pending");

        ListTag helperIds = new ListTag();
        for (SocietyHunterProfile helper : helpers) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", helper.hunterId);
            row.putBoolean("independent", true);
            helperIds.add(row);
        }
        playerData.put("hs_active_gate_helpers", helperIds);
        clearMatchmaking(player);
        markPendingEntry(gate, player, now);
        GuildGateHelper.markGateInteracted(gate);
        BYPASS.put(token, now);
        boolean invoked = DungeonExpansionCompatibility.enterAuthorized(player, gate);
        boolean reachedSlrEntryHook = BYPASS.remove(token) == null;
        if (invoked && reachedSlrEntryHook) {
            HunterSocietyNetwork.closeGateEntry(player);
            return;
        }

        finishRaid(player, slrData);
        if (!gate.isRemoved()) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Gate entry could not start safely. Your temporary raid team was released."));
        }
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return;
        GuildSavedData slrData = GuildSavedData.get(overworld);
        long serverTime = overworld.getGameTime();
        pruneTransientEntryState(serverTime);
        // Orphan-helper and stale-occupancy cleanup runs at most once every 200 ticks. It also
        // runs on the first tick and whenever game time moves backwards, so a time reset cannot
        // suspend cleanup.
        if (lastOrphanHelperCleanupTick == Long.MIN_VALUE || serverTime < lastOrphanHelperCleanupTick || serverTime - lastOrphanHelperCleanupTick >= 200L) {
            lastOrphanHelperCleanupTick = serverTime;
            cleanupOrphanRaidHelpers(server);
            cleanupStalePlayerOccupancies(server);
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = player.getPersistentData();
            // Players without an active gate only get permit-refund recovery and matchmaking; all
            // raid tracking below assumes hs_active_gate is present.
            if (!data.hasUUID("hs_active_gate")) {
                recoverStrandedSoloPermitRefund(player);
                tickMatchmaking(player, overworld);
                continue;
            }

            long now = player.serverLevel().getGameTime();
            long started = data.getLong("hs_active_gate_started");
            boolean inOverworld = player.level().dimension() == Level.OVERWORLD;
            boolean entered = data.getBoolean("hs_active_gate_entered");
            if (!entered) {
                UUID activeGateId = data.getUUID("hs_active_gate");
                Entity activeGate = GuildGateHelper.findGate(overworld, activeGateId);
                if (activeGate == null || activeGate.isRemoved()) {
                    finishRaid(player, slrData);
                    continue;
                }
                // Dungeon-expansion gates report arrival through entryProgress. Other gates are
                // detected heuristically by a dimension change or a large jump in position.
                if (DungeonExpansionCompatibility.isDungeonExpansionGate(activeGate)) {
                    var progress = DungeonExpansionCompatibility.entryProgress(player, activeGate);
                    if (!progress.confirmed()) {
                        if (progress.failed()) {
                            String feedback = progress.feedback();
                            finishRaid(player, slrData);
                            player.displayClientMessage(Component.literal(feedback), true);
                            continue;
                        }
                        long elapsed = now - started;
                        int corrections = data.getInt("hs_active_gate_entry_corrections");
                        long lastCorrection = data.getLong("hs_active_gate_last_correction");
                        // A stuck arrival is nudged at most MAX_CORRECTIONS times. The first nudge
                        // is allowed 12 ticks after start, and later ones come at least 40 ticks
                        // apart; a zero lastCorrection means none has happened yet.
                        boolean correctionReady = elapsed >= CORRECTION_DELAY_TICKS
                                && corrections < MAX_CORRECTIONS
                                && (lastCorrection <= 0L || now - lastCorrection >= CORRECTION_INTERVAL_TICKS);
                        if (correctionReady
                                && DungeonExpansionCompatibility.correctPendingArrival(player, activeGate, progress)) {
                            data.putInt("hs_active_gate_entry_corrections", corrections + 1);
                            data.putLong("hs_active_gate_last_correction", now);
                        }
                        // The timeout is counted from the raid start, not from the last
                        // correction, so corrections never extend the 600-tick limit.
                        if (elapsed >= ENTRY_TIMEOUT) {
                            finishRaid(player, slrData);
                            player.displayClientMessage(Component.literal(
                                    "Dungeon entry timed out before the instance arrival could be confirmed."), true);
                        }
                        continue;
                    }
                    confirmActiveEntry(player, activeGate, slrData, now);
                    entered = true;
                    // Dimension is read again after confirmation because the player may have been
                    // moved during it.
                    inOverworld = player.level().dimension() == Level.OVERWORLD;
                } else {
                    boolean changedDimension = !inOverworld;
                    // The 4-tick grace period keeps the distance check from firing before the
                    // entry teleport has been applied. Distances are compared squared, so 32
                    // blocks becomes 1024.
                    boolean teleportedFarInSameDimension = inOverworld
                            && now - started >= 4L
                            && distanceFromRaidOriginSqr(player, data) >= SAME_DIMENSION_TELEPORT_DISTANCE_SQR;
                    if (!changedDimension && !teleportedFarInSameDimension) {
                        // A non-dungeon entry that shows neither a dimension change nor a far
                        // teleport is abandoned after 100 ticks.
                        if (now - started >= 100L) finishRaid(player, slrData);
                        continue;
                    }
                    confirmActiveEntry(player, activeGate, slrData, now);
                    entered = true;
                    inOverworld = player.level().dimension() == Level.OVERWORLD;
                }
            }

            if (!inOverworld) data.putBoolean("hs_active_gate_left_overworld", true);
            // Being back within 16 blocks of the gate (256 squared) in the overworld ends the
            // raid, but only once 20 ticks have passed since entry. That delay keeps the player's
            // starting position from counting as a return.
            boolean returnedToPhysicalGate = inOverworld
                    && now - data.getLong("hs_active_gate_entered_at") >= POST_RAID_CONFIRMATION_TICKS
                    && distanceFromRaidOriginSqr(player, data) <= POST_RAID_OVERWORLD_CLEARANCE_SQR;
            if (returnedToPhysicalGate) {
                finishRaid(player, slrData);
                continue;
            }

            boolean raidLocationSettled = updateTransitionTracking(player, data, now);
            // Helpers are spawned and ticked only after transition tracking reports the raid
            // location as settled.
            if (!raidLocationSettled) continue;

            ensureRaidHelpers(player, slrData, now);
            tickRaidSquad(player, now);
        }
    }

    private static void confirmActiveEntry(ServerPlayer player, Entity gate,
            GuildSavedData slrData, long now) {
        if (player == null || gate == null) return;
        CompoundTag playerData = player.getPersistentData();
        // This check makes confirmation idempotent, so fees and the party commit happen once per
        // entry.
        if (playerData.getBoolean("hs_active_gate_entered")) return;

        playerData.putBoolean("hs_active_gate_entered", true);
        playerData.putLong("hs_active_gate_entered_at", now);
        if (player.level().dimension() != Level.OVERWORLD) {
            playerData.putBoolean("hs_active_gate_left_overworld", true);
        }
        // A player joining an existing raid attaches to the gate's current party instead of
        // creating a new party id and overwriting the gate's roster.
        if (!playerData.getBoolean("hs_active_gate_joined_existing")) {
            commitFreshRaidEntry(player, gate, slrData, now);
        } else {
            attachPlayerToOccupiedParty(player, gate);
        }
        clearPendingEntry(gate);
        // Finalizing clears the pending refund, so from this point the permit charge is kept.
        long permitCost = Math.max(0L, playerData.getLong("hs_active_gate_permit_cost"));
        boolean permitPending = playerData.getBoolean("hs_active_gate_permit_refund_pending");
        if (permitPending) {
            finalizePendingSoloPermit(playerData);
            if (permitCost > 0L) {
                player.displayClientMessage(Component.translatable(
                        "message.hunter_society.gate.solo_permit.approved", permitCost), true);
            }
        }
    }

    private static void commitFreshRaidEntry(ServerPlayer player, Entity gate,
            GuildSavedData slrData, long now) {
        if (player == null || gate == null || gate.isRemoved()) return;
        CompoundTag playerData = player.getPersistentData();
        CompoundTag gateData = gate.getPersistentData();
        String partyType = playerData.getString("hs_active_gate_party_type");
        // A blank party type defaults to SOLO; the comparisons below ignore case.
        if (partyType.isBlank()) partyType = "SOLO";
        gateData.putBoolean("hs_raid_occupied", true);
        // Each fresh commit gets a new random party id, stored on both the gate and the player so
        // the two can be matched later.
        UUID partyId = UUID.randomUUID();
        gateData.putUUID("hs_raid_party_id", partyId);
        playerData.putUUID("hs_active_gate_party_id", partyId);
        gateData.putString("hs_raid_party_type", partyType);
        gateData.putUUID("hs_raid_party_owner", player.getUUID());
        gateData.putString("hs_raid_party_owner_name", player.getName().getString());
        gateData.putLong("hs_raid_party_started", now);
        UUID guildId = playerData.hasUUID("hs_active_gate_guild")
                ? playerData.getUUID("hs_active_gate_guild") : null;
        GuildData guild = guildId == null || slrData == null ? null : slrData.getGuild(guildId);
        if (guild != null) {
            gateData.putUUID("hs_raid_party_guild", guild.id);
            gateData.putString("hs_raid_party_guild_name",
                    guild.name == null ? "Guild" : guild.name);
        } else {
            gateData.remove("hs_raid_party_guild");
            gateData.remove("hs_raid_party_guild_name");
        }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData societyData = overworld == null
                ? null : HunterSocietySavedData.get(overworld);
        ListTag helperRows = playerData.getList("hs_active_gate_helpers", Tag.TAG_COMPOUND);
        ListTag members = new ListTag();
        // The owning player is always the first roster entry, followed by helpers in stored order;
        // rows without an id are skipped.
        CompoundTag self = new CompoundTag();
        self.putUUID("id", player.getUUID());
        self.putString("name", player.getName().getString());
        self.putString("kind", "PLAYER");
        members.add(self);
        for (int i = 0; i < helperRows.size(); i++) {
            CompoundTag helperRow = helperRows.getCompound(i);
            if (!helperRow.hasUUID("id")) continue;
            UUID helperId = helperRow.getUUID("id");
            boolean independent = helperRow.getBoolean("independent");
            CompoundTag member = new CompoundTag();
            member.putUUID("id", helperId);
            if (independent) {
                SocietyHunterProfile profile = societyData == null
                        ? null : societyData.getHunterProfile(helperId);
                member.putString("name", profile == null || profile.name == null
                        ? "Hunter" : profile.name);
                member.putString("kind", "INDEPENDENT_HUNTER");
                if (profile != null) {
                    HunterPresenceManager.clearProfile(player.getServer(), profile);
                    // The public contract counter increases once per committed entry;
                    // confirmActiveEntry's guard keeps it from being counted twice.
                    profile.publicContracts++;
                    profile.clearPublicContractReservation();
                    profile.operationalState = HunterOperationalState.RAIDING;
                }
            } else {
                GuildHunter hunter = guild == null ? null : guild.getHunter(helperId);
                member.putString("name", hunter == null || hunter.name == null
                        ? "Hunter" : hunter.name);
                member.putString("kind", "GUILD_HUNTER");
                if (hunter != null) hunter.status = "hs_deployed";
                if (societyData != null) {
                    SocietyHunterProfile profile = societyData.getHunterProfile(helperId);
                    if (profile != null) profile.operationalState = HunterOperationalState.RAIDING;
                }
            }
            members.add(member);
        }
        // Lobby members are copied before the roster is written to the gate so they are included
        // in hs_raid_party_members. The lobby is then closed after the commit.
        if ("PLAYER_PARTY".equalsIgnoreCase(partyType) && GateRaidPartyManager.hasLobby(gate)) {
            GateRaidPartyManager.copyLobbyToActiveRaid(gate);
            GateRaidPartyManager.appendLobbyMembersToActiveRoster(gate, members, player.getServer());
        }
        gateData.put("hs_raid_party_members", members);
        if ("PLAYER_PARTY".equalsIgnoreCase(partyType)) {
            GateRaidPartyManager.finishLobbyAfterRaidCommit(gate, player.getServer());
        }
        if ("PUBLIC_PARTY".equalsIgnoreCase(partyType)) clearPendingPublicParty(player);
        if (slrData != null) slrData.markDirty();
        if (societyData != null) societyData.setDirty();
    }

}

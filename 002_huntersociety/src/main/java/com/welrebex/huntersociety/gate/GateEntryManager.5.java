package com.welrebex.huntersociety.gate;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.contact.CanonicalContactManager;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterLifeSimulation;
import com.welrebex.huntersociety.hunter.IndependentHunterWorldRuntime;
import com.welrebex.huntersociety.ranker.RankerCareerManager;
import com.welrebex.huntersociety.reputation.HunterReputationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
import net.solocraft.network.SololevelingModVariables;

/**
 * Coordinates gate entry for players: per-player gate sessions live in player persistent data
 * under "hs_active_gate*" keys, and raid occupancy lives in the gate entity's persistent data
 * under "hs_raid_*" keys.
 */
public final class GateEntryManager {

    /**
     * Entry tokens are keyed by player and gate, and the map values are tick stamps. These maps
     * are in memory only and are cleared on server start and on reset.
     */
    private static final ConcurrentHashMap<EntryToken, Long> BYPASS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<EntryToken, Long> PROMPTED_AT = new ConcurrentHashMap<>();
    private static long lastOrphanHelperCleanupTick = Long.MIN_VALUE;

    /**
     * Identifies one player's pending entry into one gate; it is used as the key of BYPASS and
     * PROMPTED_AT.
     */
    private record EntryToken(UUID playerId, UUID gateId) {}

    /**
     * Adds the player to the gate's party member list once and records the gate's party id on the
     * player. Nothing happens unless the gate is occupied.
     */
    private static void attachPlayerToOccupiedParty(ServerPlayer player, Entity gate) {
        if (player == null || gate == null || !isOccupied(gate)) return;

        CompoundTag gt = gate.getPersistentData();
        if (gt.hasUUID("hs_raid_party_id")) {
            player.getPersistentData().putUUID("hs_active_gate_party_id", gt.getUUID("hs_raid_party_id"));
        }

        // Type 10 is a compound tag; if the key is missing or has a different type, the list comes
        // back empty.
        ListTag members = gt.getList("hs_raid_party_members", 10);
        for (int i = 0; i < members.size(); i++) {
            CompoundTag row = members.getCompound(i);
            if (row.hasUUID("id")
                    && player.getUUID().equals(row.getUUID("id"))
                    && "PLAYER".equals(row.getString("kind"))) {
                // The player is already listed, so no duplicate row is added.
                return;
            }
        }

        CompoundTag row = new CompoundTag();
        row.putUUID("id", player.getUUID());
        row.putString("name", player.getName().getString());
        row.putString("kind", "PLAYER");
        row.putLong("joinedAt", player.serverLevel().getGameTime());
        members.add(row);
        gt.put("hs_raid_party_members", members);
    }

    /**
     * Rebuilds the member list without this player's PLAYER rows. NPC rows and rows without an id
     * are kept.
     */
    private static void detachPlayerFromOccupiedParty(Entity gate, UUID playerId) {
        if (gate == null || playerId == null) return;

        CompoundTag gt = gate.getPersistentData();
        ListTag oldRows = gt.getList("hs_raid_party_members", 10);
        ListTag rows = new ListTag();
        for (int i = 0; i < oldRows.size(); i++) {
            CompoundTag row = oldRows.getCompound(i);
            if (!row.hasUUID("id")
                    || !playerId.equals(row.getUUID("id"))
                    || !"PLAYER".equals(row.getString("kind"))) {
                rows.add(row.copy());
            }
        }
        gt.put("hs_raid_party_members", rows);
    }

    /**
     * Returns true if any online player other than the excluded one has an active session on this
     * gate and is already inside it.
     */
    private static boolean hasOtherActivePartyPlayers(MinecraftServer server, Entity gate, UUID excluding) {
        if (server == null || gate == null) return false;
        UUID gateId = gate.getUUID();
        for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
            if (excluding != null && excluding.equals(candidate.getUUID())) continue;
            CompoundTag data = candidate.getPersistentData();
            if (data.hasUUID("hs_active_gate")
                    && gateId.equals(data.getUUID("hs_active_gate"))
                    && data.getBoolean("hs_active_gate_entered")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ownership passes to the first online player found entered in this gate. If none is found,
     * the leaving player remains recorded as owner.
     */
    private static void transferPartyLeadershipIfNeeded(MinecraftServer server, Entity gate, UUID leaving) {
        if (server == null || gate == null || leaving == null) return;
        CompoundTag gd = gate.getPersistentData();
        if (!gd.hasUUID("hs_raid_party_owner") || !leaving.equals(gd.getUUID("hs_raid_party_owner"))) return;
        for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
            if (candidate.getUUID().equals(leaving)) continue;
            CompoundTag pd = candidate.getPersistentData();
            if (pd.hasUUID("hs_active_gate")
                    && gate.getUUID().equals(pd.getUUID("hs_active_gate"))
                    && pd.getBoolean("hs_active_gate_entered")) {
                gd.putUUID("hs_raid_party_owner", candidate.getUUID());
                gd.putString("hs_raid_party_owner_name", candidate.getName().getString());
                return;
            }
        }
    }

    /**
     * Marks the gate as having an entry in progress, along with its owner and start tick;
     * clearPendingEntry removes all three keys.
     */
    private static void markPendingEntry(Entity gate, ServerPlayer player, long now) {
        if (gate == null || player == null) return;
        CompoundTag data = gate.getPersistentData();
        data.putBoolean("hs_gate_entry_pending", true);
        data.putUUID("hs_gate_entry_pending_owner", player.getUUID());
        data.putLong("hs_gate_entry_pending_started", now);
    }

    private static boolean isEntryPending(Entity gate) {
        return gate != null && !gate.isRemoved() && gate.getPersistentData().getBoolean("hs_gate_entry_pending");
    }

    private static UUID pendingEntryOwner(Entity gate) {
        if (gate == null) return null;
        CompoundTag data = gate.getPersistentData();
        return data.hasUUID("hs_gate_entry_pending_owner") ? data.getUUID("hs_gate_entry_pending_owner") : null;
    }

    private static void clearPendingEntry(Entity gate) {
        if (gate == null) return;
        CompoundTag data = gate.getPersistentData();
        data.remove("hs_gate_entry_pending");
        data.remove("hs_gate_entry_pending_owner");
        data.remove("hs_gate_entry_pending_started");
    }

    /**
     * Returns true only if the owner is online and their session still points at this gate.
     */
    private static boolean hasMatchingActiveSession(MinecraftServer server, UUID ownerId, UUID gateId) {
        if (server == null || ownerId == null || gateId == null) return false;
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner == null) return false;
        CompoundTag data = owner.getPersistentData();
        return data.hasUUID("hs_active_gate") && gateId.equals(data.getUUID("hs_active_gate"));
    }

    /**
     * Wipes all in-memory and persisted gate session state for online players and deployable gates
     * in every loaded level. Offline players keep their data until they log in.
     */
    public static void resetTransientState(MinecraftServer server) {
        BYPASS.clear();
        PROMPTED_AT.clear();
        lastOrphanHelperCleanupTick = Long.MIN_VALUE;

        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag playerData = player.getPersistentData();
            // The pending solo permit is settled before the entered flag is removed, because
            // settlement reads that flag.
            boolean permitSettled = settlePendingSoloPermit(player, playerData,
                    playerData.getBoolean("hs_active_gate_entered"));
            // Helpers are cleaned up while the helper list still exists in player data.
            cleanupRaidHelpers(server, playerData);
            playerData.remove("hs_active_gate");
            playerData.remove("hs_active_gate_guild");
            playerData.remove("hs_active_gate_helpers");
            playerData.remove("hs_active_gate_started");
            playerData.remove("hs_active_gate_entered");
            playerData.remove("hs_active_gate_npcs");
            playerData.remove("hs_active_gate_rank");
            playerData.remove("hs_active_gate_origin_x");
            playerData.remove("hs_active_gate_origin_y");
            playerData.remove("hs_active_gate_origin_z");
            playerData.remove("hs_active_gate_left_overworld");
            playerData.remove("hs_active_gate_entered_at");
            playerData.remove("hs_active_gate_party_type");
            playerData.remove("hs_active_gate_party_id");
            playerData.remove("hs_active_gate_entry_corrections");
            playerData.remove("hs_active_gate_last_correction");
            playerData.remove("hs_active_gate_joined_existing");
            playerData.remove("hs_active_gate_joined_live_raid");
            playerData.remove("hs_active_gate_joined_independent_raid");
            // Same rule as in finishRaid: an unsettled pending refund keeps its permit keys across
            // the reset so it can be recovered on a later login.
            if (permitSettled || !playerData.getBoolean("hs_active_gate_permit_refund_pending")) {
                playerData.remove("hs_active_gate_permit_cost");
                playerData.remove("hs_active_gate_permit_refund_pending");
            }
            clearTransitionTracking(playerData);
            playerData.remove("hs_gate_matchmaking_gate");
            playerData.remove("hs_gate_matchmaking_started");
            playerData.remove("hs_gate_matchmaking_remote");
            playerData.remove("hs_raid_finder_gate");
            playerData.remove("hs_gate_pending_gate");
            playerData.remove("hs_gate_pending_helpers");
            playerData.remove("hs_gate_pending_created");
            playerData.remove("hs_gate_pending_remote");
        }

        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!GuildGateHelper.isDeployableGate(entity)) continue;
                CompoundTag gateData = entity.getPersistentData();
                gateData.remove("hs_raid_occupied");
                gateData.remove("hs_raid_party_id");
                gateData.remove("hs_raid_party_type");
                gateData.remove("hs_raid_party_owner");
                gateData.remove("hs_raid_party_owner_name");
                gateData.remove("hs_raid_party_guild");
                gateData.remove("hs_raid_party_guild_name");
                gateData.remove("hs_raid_party_started");
                gateData.remove("hs_raid_party_members");
                gateData.remove("hs_gate_entry_pending");
                gateData.remove("hs_gate_entry_pending_owner");
                gateData.remove("hs_gate_entry_pending_started");
                GateWorldRuntime.clearGateRuntime(entity);
                GuildGateHelper.clearReservation(entity);
            }
        }

        GateWorldRuntime.resetTransientState();
        IndependentHunterWorldRuntime.resetWorldState(server);
    }

    /**
     * Ends the player's gate session: grants rewards, returns helpers, then releases or hands over
     * the gate and erases session keys. All session keys are read before the cleanup step that
     * clears helper state.
     */
    private static void finishRaid(ServerPlayer player, GuildSavedData slrData) {
        CompoundTag playerData = player.getPersistentData();
        UUID gateId = playerData.hasUUID("hs_active_gate") ? playerData.getUUID("hs_active_gate") : null;
        UUID guildId = playerData.hasUUID("hs_active_gate_guild") ? playerData.getUUID("hs_active_gate_guild") : null;
        boolean enteredDungeon = playerData.getBoolean("hs_active_gate_entered");
        boolean permitSettled = settlePendingSoloPermit(player, playerData, enteredDungeon);
        boolean joinedExisting = playerData.getBoolean("hs_active_gate_joined_existing");
        boolean joinedLiveNpcRaid = playerData.getBoolean("hs_active_gate_joined_live_raid");
        boolean joinedLiveIndependentRaid = playerData.getBoolean("hs_active_gate_joined_independent_raid");
        int gateRank = clampRank(playerData.getInt("hs_active_gate_rank"));
        long raidSessionStart = playerData.getLong("hs_active_gate_entered_at");
        // Older or partial sessions may lack an entry time; falling back to the session start
        // keeps the raid key stable, and it stays 0 when neither is set.
        if (raidSessionStart <= 0L) raidSessionStart = playerData.getLong("hs_active_gate_started");
        ListTag helperRows = playerData.getList("hs_active_gate_helpers", 10);

        cleanupRaidHelpers(player.getServer(), playerData);

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
        GuildData guild = guildId == null || slrData == null ? null : slrData.getGuild(guildId);
        Entity gate = gateId == null || overworld == null ? null : GuildGateHelper.findGate(overworld, gateId);
        boolean otherActivePartyPlayers = gate != null
                && hasOtherActivePartyPlayers(player.getServer(), gate, player.getUUID());
        boolean gateCleared = false;
        // A gate counts as cleared only when its id appears in the cleared-gates string and the
        // player actually entered the dungeon.
        if (enteredDungeon && gateId != null && overworld != null) {
            String cleared = SololevelingModVariables.MapVariables.get(overworld).GatesCleared;
            gateCleared = cleared != null && cleared.contains(gateId.toString());
        }
        // A registered player party survives this player's exit only if the gate is not cleared
        // and another member is still active; this also skips releasing the reservation below.
        boolean preserveRegisteredPlayerParty = gate != null
                && !gateCleared
                && GateRaidPartyManager.isActivePlayerParty(gate)
                && GateRaidPartyManager.hasOtherActiveMember(gate, player.getUUID());

        // Rank-scaled reputation for clearing any gate while entered.
        if (gateCleared && societyData != null) {
            // Reputation depends on both the gate rank and the player's own rank score; a
            // non-positive result skips both the reward and the message.
            int reputation = reputationForGateClear(gateRank, playerRating(player).rankScore);
            if (reputation > 0) {
                HunterReputationManager.rewardPlayer(player, reputation,
                        "gate_clear_" + rankName(gateRank).toLowerCase(Locale.ROOT), societyData);
                player.displayClientMessage(Component.translatable(
                        "message.hunter_society.reputation.gate_clear", reputation,
                        rankName(gateRank)), true);
            }
        }

        if (gateCleared && slrData != null) {
            GuildData playerGuild = slrData.getGuildForPlayer(player.getUUID());
            // Support is external when the player joined another raid and is not in the gate's
            // guild.
            boolean externalSupport = joinedExisting
                    && (guildId == null || playerGuild == null || !guildId.equals(playerGuild.id));
            RankerCareerManager.recordGateClear(player, guildId, gateRank, externalSupport);
        }

        List<UUID> persistentHelpers = new ArrayList<>();
        for (int i = 0; i < helperRows.size(); i++) {
            CompoundTag row = helperRows.getCompound(i);
            if (row.hasUUID("id")) {
                persistentHelpers.add(row.getUUID("id"));
            }
        }

        if (enteredDungeon && societyData != null && !persistentHelpers.isEmpty()) {
            String gateLabel = gate == null ? "" : GuildGateHelper.gateLabel(gate);
            // The raid key combines the gate and session start so shared-raid records for the same
            // raid are grouped, while a repeat visit to the same gate gets a new key.
            String raidKey = "raid:" + (gateId == null ? "unknown" : gateId.toString()) + ":" + raidSessionStart;
            for (UUID helperId : persistentHelpers) {
                SocietyHunterProfile profile = societyData.getHunterProfile(helperId);
                if (profile != null && profile.canonical) {
                    CanonicalContactManager.recordSharedRaid(
                            player, profile, gateRank, gateLabel, gateCleared, raidKey, societyData);
                }
            }
        }

        // A player who joined someone else's raid never owns the gate, so a clear completes that
        // raid's owner flow, and leaving early only detaches this player.
        if (joinedExisting) {
            if (gateCleared) {
                if (gate != null) {
                    if (joinedLiveIndependentRaid && societyData != null) {
                        IndependentHunterWorldRuntime.completeObservedRaid(overworld, gate, societyData);
                    } else if (joinedLiveNpcRaid && societyData != null && slrData != null) {
                        GateWorldRuntime.completeObservedRaid(overworld, gate, slrData, societyData);
                    } else if (slrData != null) {
                        GateOperationsManager.completeDeploymentForGate(gate, slrData, societyData);
                    }
                    if (isOccupied(gate)) clearRaidOccupancy(gate);
                    GuildGateHelper.clearReservation(gate);
                } else if (gateId != null && overworld != null && slrData != null) {
                    if (joinedLiveIndependentRaid && societyData != null) {
                        IndependentHunterWorldRuntime.completeObservedRaidFallback(
                                overworld, gateId, gateRank, persistentHelpers, societyData);
                    } else if (joinedLiveNpcRaid && societyData != null) {
                        GateWorldRuntime.completeObservedRaidFallback(
                                overworld, gateId, gateRank, guildId, persistentHelpers, slrData, societyData);
                    } else {
                        GateOperationsManager.completeDeploymentForGateFallback(
                                gateId, gateRank, guildId, persistentHelpers,
                                player.serverLevel().getGameTime(), slrData, societyData);
                    }
                }
            } else if (gate != null) {
                if (joinedLiveNpcRaid) GateWorldRuntime.setObservedByPlayer(gate, player.getUUID(), false);
                if (joinedLiveIndependentRaid) {
                    IndependentHunterWorldRuntime.setObservedByPlayer(gate, player.getUUID(), false);
                }
                // Active player parties track their membership themselves; only the ad-hoc member
                // list kept on the gate is edited here.
                if (!GateRaidPartyManager.isActivePlayerParty(gate)) {
                    detachPlayerFromOccupiedParty(gate, player.getUUID());
                    transferPartyLeadershipIfNeeded(player.getServer(), gate, player.getUUID());
                }
                clearGateInteractionMarker(gate);
            }
        } else {
            // Helpers are released only when no other entered player remains, because the
            // remaining players still rely on them.
            if (!otherActivePartyPlayers && guild != null) {
                for (UUID helperId : persistentHelpers) {
                    GuildHunter hunter = guild.getHunter(helperId);
                    if (hunter != null && ("hs_deployed".equalsIgnoreCase(hunter.status)
                            || "hs_gate_raid".equalsIgnoreCase(hunter.status))) {
                        hunter.status = "idle";
                    }
                }
            }
            // Profiles are updated only for a real entry with helpers; otherwise helpers are just
            // returned to idle unless injured.
            if (!otherActivePartyPlayers && societyData != null && enteredDungeon && !persistentHelpers.isEmpty()) {
                if (gateCleared) {
                    for (UUID helperId : persistentHelpers) {
                        SocietyHunterProfile profile = societyData.getHunterProfile(helperId);
                        if (profile != null && profile.isIndependent()) {
                            profile.publicContractSuccesses += 1L;
                        }
                    }
                }
                // Seed mixes the gate, the player and the game tick so the same raid outcome is
                // reproducible within one tick but differs across gates, players and ticks; a
                // missing gate contributes 0 to the XOR.
                long seed = (gateId == null ? 0L : gateId.getMostSignificantBits())
                        ^ player.getUUID().getLeastSignificantBits()
                        ^ player.serverLevel().getGameTime();
                HunterLifeSimulation.recordRaidProfiles(
                        persistentHelpers, societyData, gateRank, gateCleared, new Random(seed), false);
                societyData.setDirty();
            } else if (!otherActivePartyPlayers && societyData != null) {
                for (UUID helperId : persistentHelpers) {
                    SocietyHunterProfile profile = societyData.getHunterProfile(helperId);
                    if (profile != null) profile.releaseToIdleIfNotInjured();
                }
                societyData.setDirty();
            }

            if (guild != null && slrData != null) {
                slrData.markDirty();
            }

            if (gate != null) {
                if (enteredDungeon && gateCleared) {
                    if (isOccupied(gate)) clearRaidOccupancy(gate);
                } else if (otherActivePartyPlayers || preserveRegisteredPlayerParty) {
                    if (!GateRaidPartyManager.isActivePlayerParty(gate)) {
                        detachPlayerFromOccupiedParty(gate, player.getUUID());
                        transferPartyLeadershipIfNeeded(player.getServer(), gate, player.getUUID());
                    }
                    clearGateInteractionMarker(gate);
                } else {
                    // With no one left and no clear, the gate is freed so it can be entered again.
                    releaseGateForReentry(gate);
                }
            }
        }
        if (gate != null && !joinedExisting && !preserveRegisteredPlayerParty) {
            DungeonExpansionCompatibility.releaseReservation(player, gate);
        }
        // Entry prompt and bypass tokens for this gate expire with the session, so the next
        // approach prompts again.
        if (gateId != null) {
            EntryToken token = new EntryToken(player.getUUID(), gateId);
            PROMPTED_AT.remove(token);
            BYPASS.remove(token);
        }

        playerData.remove("hs_active_gate");
        playerData.remove("hs_active_gate_guild");
        playerData.remove("hs_active_gate_helpers");
        playerData.remove("hs_active_gate_started");
        playerData.remove("hs_active_gate_entered");
        playerData.remove("hs_active_gate_npcs");
        playerData.remove("hs_active_gate_rank");
        playerData.remove("hs_active_gate_origin_x");
        playerData.remove("hs_active_gate_origin_y");
        playerData.remove("hs_active_gate_origin_z");
        playerData.remove("hs_active_gate_left_overworld");
        playerData.remove("hs_active_gate_entered_at");
        playerData.remove("hs_active_gate_party_type");
        playerData.remove("hs_active_gate_party_id");
        playerData.remove("hs_active_gate_entry_corrections");
        playerData.remove("hs_active_gate_last_correction");
        playerData.remove("hs_active_gate_joined_existing");
        playerData.remove("hs_active_gate_joined_live_raid");
        playerData.remove("hs_active_gate_joined_independent_raid");
        // The permit cost and refund flag are kept only when a refund is still pending and
        // settlement did not happen, so a later login can still recover it.
        if (permitSettled || !playerData.getBoolean("hs_active_gate_permit_refund_pending")) {
            playerData.remove("hs_active_gate_permit_cost");
            playerData.remove("hs_active_gate_permit_refund_pending");
        }
        clearTransitionTracking(playerData);
        clearPendingPublicParty(player);
    }

    public static void onServerStarted(MinecraftServer server) {
        BYPASS.clear();
        PROMPTED_AT.clear();
        lastOrphanHelperCleanupTick = Long.MIN_VALUE;
        cleanupOrphanRaidHelpers(server);
        cleanupStalePlayerOccupancies(server);
    }

    /**
     * On login, a pending permit refund is recovered first. A leftover session is then abandoned;
     * with no session, stray helpers and queues are cleared.
     */
    public static void onPlayerLoggedIn(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        recoverStrandedSoloPermitRefund(player);
        MinecraftServer server = player.getServer();
        removeTransientEntryState(player.getUUID());
        removePlayerFromLoadedObservers(server, player.getUUID());
        if (player.getPersistentData().hasUUID("hs_active_gate")) {
            abandonInterruptedSession(player);
        } else {
            cleanupRaidHelpersOwnedBy(server, player.getUUID());
            clearMatchmaking(player);
            clearPendingPublicParty(player);
        }
    }

}

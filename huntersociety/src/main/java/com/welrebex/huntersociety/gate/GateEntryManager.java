/*
 * Runs the server side of entering deployable gates. The entry hook beforeGateEntry leaves a gate
 * to its default handling, lets one entry through, blocks it, or sends the player an entry
 * snapshot. handleAction then turns the chosen menu action into beginRaid, beginIndependentRaid or
 * beginJoinOccupiedRaid. Each of these writes a session into the player's persistent data, marks
 * the gate, and calls the dungeon entry while a BYPASS token lets the hook admit that one entry.
 * The per-server tick confirms arrival, writes occupancy onto the gate, spawns and steers helper
 * NPCs, and calls finishRaid when the player comes back out or the entry fails.
 */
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
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.gameplay.HunterSocietyGameRules;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import java.util.List;
import net.minecraft.nbt.ListTag;
import net.solocraft.guild.GuildHunter;
import com.welrebex.huntersociety.hunter.IndependentHunterWorldRuntime;
import java.util.Locale;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import com.welrebex.huntersociety.contact.CanonicalContactManager;
import com.welrebex.huntersociety.hunter.HunterLifeSimulation;
import com.welrebex.huntersociety.ranker.RankerCareerManager;
import com.welrebex.huntersociety.reputation.HunterReputationManager;
import java.util.ArrayList;
import java.util.Random;
import net.solocraft.network.SololevelingModVariables;
import com.welrebex.huntersociety.combat.HunterCombatAIManager;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.solocraft.entity.HunterEntity;
import net.solocraft.init.SololevelingModEntities;
import com.welrebex.huntersociety.combat.CanonicalRulerVesselAI;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.ranking.HunterWorldLeaderboard;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildTeam;
import java.util.Optional;
import net.solocraft.api.HunterProgress;

// Decides whether a player entering a deployable gate goes straight through or gets the entry
// prompt: it clears stale state, checks occupancy, reservations and ownership.
/**
 * Coordinates gate entry for players: per-player gate sessions live in player persistent data
 * under "hs_active_gate*" keys, and raid occupancy lives in the gate entity's persistent data
 * under "hs_raid_*" keys.
 * <p>
 * Tracks per-player, per-gate transient entry state. Both maps are static and concurrent, and
 * their entries are cleared by pruneTransientEntryState on age or by removeTransientEntryState per
 * player.
 */
public final class GateEntryManager {

    /**
     * Identifies one player's pending entry into one gate; it is used as the key of BYPASS and
     * PROMPTED_AT.
     * <p>
     * Record equality makes the same player and gate map to a single entry, so granting the same
     * pair twice overwrites the entry rather than duplicating it.
     */
    private record EntryToken(UUID playerId, UUID gateId) {}

    /**
     * Gate-side raid keys. clearRaidOccupancy deletes all nine keys from OCCUPIED through
     * PARTY_MEMBERS as one group, so that path never leaves a party id or roster behind without
     * its occupied flag. PARTY_MEMBERS holds compound rows with an id, a name and a kind of
     * PLAYER, GUILD_HUNTER or INDEPENDENT_HUNTER. occupiedHunterIds reads every non-PLAYER row,
     * and occupiedPlayerRoster reads every PLAYER row.
     */
    private static final String OCCUPIED = "hs_raid_occupied";
    private static final String PARTY_ID = "hs_raid_party_id";
    private static final String PARTY_TYPE = "hs_raid_party_type";
    private static final String PARTY_OWNER = "hs_raid_party_owner";
    private static final String PARTY_OWNER_NAME = "hs_raid_party_owner_name";
    private static final String PARTY_GUILD = "hs_raid_party_guild";
    private static final String PARTY_GUILD_NAME = "hs_raid_party_guild_name";
    private static final String PARTY_STARTED = "hs_raid_party_started";
    private static final String PARTY_MEMBERS = "hs_raid_party_members";
    /**
     * The three pending-entry keys are written together by markPendingEntry when a fresh raid
     * starts. They are removed together by clearPendingEntry or releaseGateForReentry. The start
     * tick lets beforeGateEntry treat a marker older than 600 ticks as abandoned once its owner no
     * longer holds a matching session.
     */
    private static final String ENTRY_PENDING = "hs_gate_entry_pending";
    private static final String ENTRY_PENDING_OWNER = "hs_gate_entry_pending_owner";
    private static final String ENTRY_PENDING_STARTED = "hs_gate_entry_pending_started";
    /**
     * clearGateInteractionMarker deletes this key from a gate's data. releaseGateForReentry,
     * leaveSharedRaid and the stale-interaction recovery all go through it, and runtimeDiagnostics
     * checks that a released gate tag no longer contains it.
     */
    private static final String SLR_GATE_INTERACTED = "slr_guild_gate_interacted";
    /**
     * Written on NPCs spawned by stageGuildDeployment. cleanupOrphanRaidHelpers discards any NPC
     * with the staging flag unless the gate named by the staging gate key is still occupied by a
     * GUILD_DEPLOYMENT party. clearGuildDeploymentStaging matches the gate key before it discards.
     */
    private static final String STAGING_HELPER = "hs_gate_staging_helper";
    private static final String STAGING_GATE = "hs_gate_staging_gate";
    /**
     * Code here treats a player as holding a session when this UUID is in their data; tick,
     * activeRaidKey, isTrackedRaidHelper and the stale-occupancy sweep all test for it. The begin
     * methods write the hs_active_gate_* keys below it. finishRaid, clearActiveSessionData and
     * resetTransientState remove them as a set.
     */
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
    /**
     * Set only by beginRaid after a successful Gold spend. The refund-pending flag stays true
     * until entry is confirmed (the cost is kept) or the cost is paid back. While a refund cannot
     * be paid, the cleanup paths leave both keys in place, so recoverStrandedSoloPermitRefund can
     * retry on a later tick or at login.
     */
    private static final String PLAYER_ACTIVE_PERMIT_COST = "hs_active_gate_permit_cost";
    private static final String PLAYER_ACTIVE_PERMIT_REFUND_PENDING = "hs_active_gate_permit_refund_pending";
    private static final String PLAYER_ACTIVE_PARTY_TYPE = "hs_active_gate_party_type";
    private static final String PLAYER_ACTIVE_PARTY_ID = "hs_active_gate_party_id";
    /**
     * Counters for dungeon-expansion arrivals. tick allows at most two corrections: the first no
     * sooner than 12 ticks after the session start, and each later one at least 40 ticks after the
     * previous one.
     */
    private static final String PLAYER_ACTIVE_ENTRY_CORRECTIONS = "hs_active_gate_entry_corrections";
    private static final String PLAYER_ACTIVE_LAST_CORRECTION = "hs_active_gate_last_correction";
    /**
     * Position and dimension sampled by updateTransitionTracking on each tick once the session is
     * entered. A large jump or a dimension change resets stable_since and last_transition.
     * ensureRaidHelpers measures its spawn window from the later of entered_at and
     * last_transition.
     */
    private static final String PLAYER_ACTIVE_SAMPLE_X = "hs_active_gate_sample_x";
    private static final String PLAYER_ACTIVE_SAMPLE_Y = "hs_active_gate_sample_y";
    private static final String PLAYER_ACTIVE_SAMPLE_Z = "hs_active_gate_sample_z";
    private static final String PLAYER_ACTIVE_SAMPLE_DIM = "hs_active_gate_sample_dim";
    private static final String PLAYER_ACTIVE_STABLE_SINCE = "hs_active_gate_stable_since";
    private static final String PLAYER_ACTIVE_LAST_TRANSITION = "hs_active_gate_last_transition";
    /**
     * Matchmaking state: the gate, the tick the current search period began (reset every 1200
     * ticks while still searching), and whether the search was started remotely from the Raid
     * Finder instead of at the gate.
     */
    private static final String PLAYER_MATCH_GATE = "hs_gate_matchmaking_gate";
    private static final String PLAYER_MATCH_STARTED = "hs_gate_matchmaking_started";
    private static final String PLAYER_MATCH_REMOTE = "hs_gate_matchmaking_remote";
    /**
     * The Raid Finder destination. raidFinderState reports it as REGISTERED when no valid reserved
     * party or remote search comes first.
     */
    private static final String PLAYER_FINDER_GATE = "hs_raid_finder_gate";
    /**
     * A reserved public party: gate, helper id rows, creation tick and remote flag. It lives 1200
     * ticks when made at the gate and 12000 ticks when made remotely. Each listed helper holds a
     * matching public-contract reservation until clearPendingPublicParty or commitFreshRaidEntry
     * releases it.
     */
    private static final String PLAYER_PENDING_GATE = "hs_gate_pending_gate";
    private static final String PLAYER_PENDING_HELPERS = "hs_gate_pending_helpers";
    private static final String PLAYER_PENDING_CREATED = "hs_gate_pending_created";
    private static final String PLAYER_PENDING_REMOTE = "hs_gate_pending_remote";
    /**
     * 144 is 12 blocks squared, the same bound isWithinEntryDistance applies to gate actions.
     */
    private static final double ENTRY_DISTANCE_SQR = 144.0;
    private static final double SAME_DIMENSION_ENTRY_DISTANCE_SQR = 1024.0;
    /**
     * 16 blocks squared. beforeGateEntry treats an overworld player this close to their own gate
     * as coming back from it.
     */
    private static final double RETURN_TO_GATE_DISTANCE_SQR = 256.0;
    private static final double TELEPORT_STEP_DISTANCE_SQR = 100.0;
    private static final double LATE_TELEPORT_STEP_DISTANCE_SQR = 48.0 * 48.0;
    /**
     * 100 ticks, which is 5 seconds at 20 ticks per second. tick ends an unconfirmed session older
     * than this for gates outside the dungeon-expansion path. beforeGateEntry treats the player's
     * own session and occupancy at the gate as finished after this grace.
     */
    private static final long FAILED_ENTRY_GRACE_TICKS = 100L;
    /**
     * Age in ticks after which beforeGateEntry may clear another entry's pending marker, provided
     * that owner has no session on the gate.
     */
    private static final long DUNGEON_EXPANSION_ENTRY_TIMEOUT_TICKS = 600L;
    private static final long DUNGEON_EXPANSION_CORRECTION_DELAY_TICKS = 12L;
    private static final long DUNGEON_EXPANSION_CORRECTION_RETRY_TICKS = 40L;
    private static final int DUNGEON_EXPANSION_MAX_CORRECTIONS = 2;
    /**
     * updateTransitionTracking returns true only after this many ticks without a major jump, and
     * tick spawns and steers helpers only then.
     */
    private static final long RAID_LOCATION_SETTLE_TICKS = 20L;
    private static final long INITIAL_TELEPORT_WINDOW_TICKS = 6L * 20L;
    /**
     * ensureRaidHelpers stops trying to spawn missing helpers once this many ticks have passed
     * since the later of entry and the last major transition.
     */
    private static final long HELPER_SPAWN_RETRY_TICKS = 400L;
    private static final long PUBLIC_PARTY_RESERVATION_TICKS = 60L * 20L;
    private static final long REMOTE_PUBLIC_PARTY_RESERVATION_TICKS = 600L * 20L;
    public static final double MULTIPLAYER_PARTY_JOIN_DISTANCE = 64.0;
    private static final double RAID_FINDER_RADIUS = 32.0 * 32.0;
    /**
     * raidFinderRows stops adding rows at this count, after sorting gates nearest first.
     */
    private static final int RAID_FINDER_MAX_ROWS = 12;
    /**
     * isExpired treats a BYPASS stamp as stale when it is more than 100 ticks old, and a
     * PROMPTED_AT stamp when it is more than 1200 ticks (one minute) old. pruneTransientEntryState
     * and audit use these limits.
     */
    private static final long BYPASS_TTL_TICKS = 100L;
    private static final long PROMPT_TTL_TICKS = 20L * 60L;
    /**
     * tick runs the orphan-helper and stale-occupancy sweeps at most once per this many ticks.
     */
    private static final long ORPHAN_HELPER_CLEANUP_INTERVAL_TICKS = 200L;
    /**
     * Both maps are keyed by player and gate together, so a bypass or prompt time for one gate
     * never applies to another gate.
     * <p>
     * Entry tokens are keyed by player and gate, and the map values are tick stamps. These maps
     * are in memory only and are cleared on server start and on reset.
     * <p>
     * Both maps are keyed per player and gate pair. They are static and shared across threads, so
     * they are cleared on abandon and on logout.
     * <p>
     * Maps a player-and-gate token to the time it was granted. It counts as live for 100 time
     * units, and pruneTransientEntryState drops it after that.
     */
    private static final ConcurrentHashMap<EntryToken, Long> BYPASS = new ConcurrentHashMap<>();
    /**
     * Holds the tick of the last prompt check for each player and gate. beforeGateEntry compares
     * against it so that a player standing in a gate is not sent a snapshot on every entry check.
     * The begin methods, finishRaid and the cancel action remove the pair, so the next contact
     * prompts at once.
     */
    private static final ConcurrentHashMap<EntryToken, Long> PROMPTED_AT = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE means no sweep has run yet. Server start and resetTransientState restore it
     * so that the next tick sweeps straight away.
     */
    private static long lastOrphanHelperCleanupTick = Long.MIN_VALUE;

    private GateEntryManager() {
    }

    /**
     * Returns null to leave the gate to its default handling, false to let this entry proceed, and
     * true to stop it here after a message or a snapshot. Checks run in a fixed order: close the
     * player's own finished session, free their own stale occupancy, refuse a second gate, honour
     * a bypass, respect a pending entry, prompt for an occupied raid, then apply reservation and
     * ownership rules. A client-side call on a deployable gate returns true before any state is
     * read.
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
        // Ends the player's own session when they stand at that gate again, in the overworld and
        // within 16 blocks, and either entry was confirmed or the 100-tick grace has run out.
        // Example: a session started at tick 1000 and never confirmed. At tick 1099 nothing
        // happens; at tick 1100 finishRaid runs, and the checks below see a player with no
        // session.
        if (data.hasUUID(PLAYER_ACTIVE_GATE) && data.getUUID(PLAYER_ACTIVE_GATE).equals(gate.getUUID())
                && player.level().dimension() == net.minecraft.world.level.Level.OVERWORLD
                && player.distanceToSqr(gate) <= RETURN_TO_GATE_DISTANCE_SQR) {
            boolean enteredMarked = data.getBoolean(PLAYER_ACTIVE_ENTERED);
            long started = data.getLong(PLAYER_ACTIVE_STARTED);
            if (enteredMarked || now - started >= FAILED_ENTRY_GRACE_TICKS) {
                // A missing overworld gives finishRaid null guild data, which it checks for, so
                // only the guild side of the cleanup is skipped.
                ServerLevel returnOverworld = player.getServer().getLevel(Level.OVERWORLD);
                finishRaid(player, returnOverworld == null ? null : GuildSavedData.get(returnOverworld));
            }
        }
        // Frees an occupancy this player owns when they are back beside the gate and their session
        // is gone, confirmed or past grace. NPC guild and guild deployment owners never match, as
        // isOccupiedByPlayer shows. Removing the prompt stamp lets the prompt at the end of this
        // method fire on this same call instead of waiting out the throttle.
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
        // The begin methods put this token just before they call the entry routine, then check
        // whether it is still there; removing it here is how they learn the entry reached this
        // hook. The stamp must not lie in the future and must be at most 100 ticks old. Example: a
        // token granted at tick 500 admits an entry up to tick 600.
        if (bypassAt != null && now >= bypassAt && now - bypassAt <= BYPASS_TTL_TICKS) {
            return false;
        }

        if (isEntryPending(gate)) {
            UUID owner = pendingEntryOwner(gate);
            long started = gate.getPersistentData().getLong(ENTRY_PENDING_STARTED);
            // A started value of 0 means no start tick was written, and such a marker never counts
            // as expired. Example: a marker written at tick 2000 is still live at tick 2600 and
            // expired at tick 2601.
            boolean expired = started > 0L && now - started > DUNGEON_EXPANSION_ENTRY_TIMEOUT_TICKS;
            // An expired pending entry is cleared only when its owner has no matching live session.
            if (!expired || hasMatchingActiveSession(player.getServer(), owner, gate.getUUID())) {
                player.displayClientMessage(Component.literal(owner != null && owner.equals(player.getUUID())
                        ? "Gate entry is still being prepared..."
                        : "Another Hunter is currently entering this Gate."), true);
                return true;
            }
            // The stale marker, its interaction flag and the dungeon reservation are dropped
            // together, and the player continues through the remaining checks in this same call.
            clearPendingEntry(gate);
            clearGateInteractionMarker(gate);
            DungeonExpansionCompatibility.releaseReservation(gate);
        }

        ServerLevel slrOverworld = player.getServer().getLevel(Level.OVERWORLD);
        GuildSavedData gateSlr = slrOverworld == null
                ? null
                : GuildSavedData.get(slrOverworld);
        // Writes GUILD_DEPLOYMENT occupancy when guild data shows a deployment to this gate that
        // the gate's own data does not record yet. The isOccupied test below then also catches
        // such guild raids.
        ensureDeploymentOccupancy(gate, gateSlr);
        if (isOccupied(gate)) {
            long currentTick = player.serverLevel().getGameTime();
            // put stores the current tick on every call, so a snapshot goes out only when at least
            // 20 ticks have passed since the previous call for this pair. Calls at ticks 100 and
            // 125 both send; calls on every tick send only the first.
            Long last = PROMPTED_AT.put(token, currentTick);
            if (last == null || currentTick - last >= 20L) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, ""));
            }
            return true;
        }

        // Dungeon-expansion reservations are checked only for gates that are not occupied. A blank
        // holder name is shown as Hunter.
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
        // An interaction marker on a gate that is neither occupied nor reserved is treated as left
        // over from an earlier entry and removed, so it does not send the entry to default
        // handling below.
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
            GuildData ownerGuild = gateSlr == null ? null : gateSlr.getGuildForPlayer(player.getUUID());
            if (!GateOperationsManager.isOwnedBy(gate, ownerGuild)) {
                // The owner name comes from the gate's hs_gate_owner_name key; a blank name
                // selects the generic mining-rights message.
                String ownerName = gate.getPersistentData().getString("hs_gate_owner_name");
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

    /**
     * playerRating sets rank score, level and power to at least 1 each, so snapshot power sums
     * never add zero for an online player.
     */
    private record PlayerRating(int rankScore, int level, long estimatedPower) {}

    /**
     * allowed decides the gate action. state is a fixed code such as AUTHORIZED or TEAM_REQUIRED,
     * written into the snapshot as soloState. reason is the text shown to the player.
     */
    private record SoloAssessment(boolean allowed, String state, String reason) {}

    /**
     * Same shape as SoloAssessment, used for joining an occupied raid. State codes such as
     * GUILD_REINFORCEMENT or TOO_FAR go to occupiedJoinState.
     */
    private record JoinAssessment(boolean allowed, String state, String reason) {}

    /**
     * Builds the entry snapshot shown to a player for a gate, covering occupied raids,
     * player lobbies and helper selection.
     */
    public static CompoundTag buildSnapshot(ServerPlayer player, Entity gate, String feedback) {
        // feedback is written before validity is checked, so even an invalid snapshot carries the
        // message.
        CompoundTag root = new CompoundTag();
        root.putString("feedback", feedback == null ? "" : feedback);
        if (player == null || gate == null || gate.isRemoved()) {
            root.putBoolean("valid", false);
            return root;
        }

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        GuildSavedData slrData = overworld == null ? null : GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
        // Deployment occupancy is brought up to date before any isOccupied test, so the occupied
        // branch and the occupied flag agree with guild deployments.
        ensureDeploymentOccupancy(gate, slrData);

        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        DungeonExpansionCompatibility.GateInfo dungeonInfo = DungeonExpansionCompatibility.gateInfo(gate);
        PlayerRating rating = playerRating(player);
        GuildData guild = slrData == null ? null : slrData.getGuildForPlayer(player.getUUID());
        boolean nationalLevel = isNationalLevel(player, societyData);
        boolean requireSoloPower = HunterSocietyGameRules.soloPowerRequirement(player.serverLevel());
        // Solo eligibility is computed for every snapshot, including occupied and lobby ones,
        // because soloAllowed and the permit fields are written before the branches split.
        SoloAssessment solo = assessSolo(rating.rankScore, rating.level, rating.estimatedPower, gateRank,
                nationalLevel, requireSoloPower);
        long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
        DungeonExpansionCompatibility.EntryPreparation entryReadiness =
                DungeonExpansionCompatibility.checkEntryReadiness(player, gate);

        root.putBoolean("valid", true);
        root.putBoolean("entryCompatibilityReady", entryReadiness.allowed());
        root.putString("entryCompatibilityReason", entryReadiness.feedback());
        root.putString("gateKey", gate.getUUID().toString());
        String label = GuildGateHelper.gateLabel(gate);
        root.putString("gateLabel", label == null || label.isBlank()
                ? rankName(gateRank) + "-Rank Gate" : label);
        root.putInt("gateRank", gateRank);
        root.putString("gateRankLabel", rankName(gateRank));
        root.putBoolean("dungeonExpansion", dungeonInfo.dungeonExpansion());
        root.putString("dungeonId", dungeonInfo.dungeonId());
        root.putString("dungeonTranslationKey", dungeonInfo.dungeonTranslationKey());
        root.putString("bossTranslationKey", dungeonInfo.bossTranslationKey());
        root.putBoolean("redGate", dungeonInfo.redGate());
        root.putInt("dungeonMinLevel", dungeonInfo.minLevel());
        root.putInt("dungeonMaxLevel", dungeonInfo.maxLevel());
        root.putInt("dungeonCreatureTypes", dungeonInfo.creatureTypes());
        root.putInt("x", gate.blockPosition().getX());
        root.putInt("y", gate.blockPosition().getY());
        root.putInt("z", gate.blockPosition().getZ());
        root.putBoolean("occupied", isOccupied(gate));
        root.putBoolean("ownedByGuild", guild != null && GateOperationsManager.isOwnedBy(gate, guild));
        root.putString("playerName", player.getName().getString());
        root.putString("hunterRank", rankName(rating.rankScore));
        root.putInt("hunterRankScore", rating.rankScore);
        root.putInt("hunterLevel", rating.level);
        root.putLong("hunterPower", rating.estimatedPower);
        root.putBoolean("nationalLevel", nationalLevel);
        root.putBoolean("soloPowerRequirement", requireSoloPower);
        root.putBoolean("soloAllowed", solo.allowed);
        root.putString("soloState", solo.state);
        root.putString("soloReason", solo.reason);
        // The permit is offered only when the solo power rule is on and normal solo entry is
        // refused. Affordability compares the current Gold balance with the rank's cost. Example:
        // 4000 for rank 3 against a balance of 3500 gives false.
        long soloPermitCost = soloPermitCost(gateRank);
        boolean soloPermitAvailable = requireSoloPower && !solo.allowed;
        long playerGold = PlayerGuildFunds.balance(player);
        root.putBoolean("soloPermitAvailable", soloPermitAvailable);
        root.putLong("soloPermitCost", soloPermitCost);
        root.putLong("playerGold", playerGold);
        root.putBoolean("soloPermitAffordable", soloPermitAvailable && playerGold >= soloPermitCost);
        root.putBoolean("hasGuild", guild != null);
        root.putString("guildName", guild == null || guild.name == null ? "" : guild.name);
        // Guild counts need both a guild and society data. Without society data, both hunter
        // counts are 0.
        root.putInt("availableGuildHunters", guild == null || societyData == null ? 0 : countAvailable(guild, societyData));
        root.putInt("availableIndependentHunters", societyData == null ? 0
            : countAvailableIndependent(societyData, gateRank, player.serverLevel().getGameTime()));
        root.putInt("publicMinimumHunters", minimumIndependentHelpers(gateRank));
        root.putLong("targetPower", targetPower);

        // An occupied gate gets a join view: the existing roster, its summed power and whether
        // this player may reinforce. All new-party flags are forced false, and the method returns
        // before lobby or helper selection.
        if (isOccupied(gate)) {
            UUID occupiedGuildId = occupiedGuildId(gate);
            GuildData occupiedGuild = occupiedGuildId != null && slrData != null
                    ? slrData.getGuild(occupiedGuildId) : null;
            boolean ownGuild = guild != null && occupiedGuildId != null && guild.id.equals(occupiedGuildId);
            JoinAssessment join = assessOccupiedJoin(player, gate, guild, rating, societyData);
            ListTag occupiedHelpers = occupiedRoster(gate, occupiedGuild, societyData);
            ListTag occupiedPlayers = occupiedPlayerRoster(player.getServer(), gate);
            // A raid whose gate keeps no helper or player rows cannot be joined, whatever
            // assessOccupiedJoin decided.
            if (occupiedHelpers.isEmpty() && occupiedPlayers.isEmpty()) {
                join = new JoinAssessment(false, "ROSTER_UNAVAILABLE",
                        "This raid has no recoverable party roster yet. Entry is blocked until its team state is synchronized.");
            }
            // A join that passes the raid rules is still refused while the dungeon reports it is
            // not ready for entry; the dungeon's feedback becomes the reason.
            if (join.allowed && !entryReadiness.allowed()) {
                join = new JoinAssessment(false, "DUNGEON_NOT_READY", entryReadiness.feedback());
            }
            // Each row adds at least 1, so an offline player row stored with power 0 still counts.
            // Example: helpers of 500 and 800 plus one offline player give 1301.
            long occupiedPower = 0L;
            for (int i = 0; i < occupiedHelpers.size(); i++) {
                occupiedPower += Math.max(1L, occupiedHelpers.getCompound(i).getLong("power"));
            }
            for (int i = 0; i < occupiedPlayers.size(); i++) {
                occupiedPower += Math.max(1L, occupiedPlayers.getCompound(i).getLong("power"));
            }
            // The display name falls back from the stored guild name to the live guild's name,
            // then to the owner name, then to Raid Party.
            String occupiedGuildName = gate.getPersistentData().getString("hs_raid_party_guild_name");
            if (occupiedGuildName.isBlank() && occupiedGuild != null && occupiedGuild.name != null) {
                occupiedGuildName = occupiedGuild.name;
            }
            if (occupiedGuildName.isBlank()) occupiedGuildName = gate.getPersistentData().getString("hs_raid_party_owner_name");
            if (occupiedGuildName.isBlank()) occupiedGuildName = "Raid Party";

            root.putBoolean("occupiedOwnGuild", ownGuild);
            root.putString("occupiedGuildName", occupiedGuildName);
            root.putString("occupiedPartyType", occupiedPartyType(gate));
            root.putInt("occupiedMemberCount", occupiedHelpers.size() + occupiedPlayers.size());
            root.putBoolean("joinOccupiedAllowed", join.allowed);
            root.putString("occupiedJoinState", join.state);
            root.putString("occupiedJoinReason", join.reason);
            root.putLong("partyPower", occupiedPower);
            root.putBoolean("guildPartyReady", false);
            root.putBoolean("publicPartyReady", false);
            root.putBoolean("publicPartySelected", false);
            root.putBoolean("matchmaking", false);
            root.put("helpers", occupiedHelpers);
            root.put("partyPlayers", occupiedPlayers);
            return root;
        }

        // GateRaidPartyManager.cleanup runs before hasLobby is read, so the lobby view reflects
        // that cleanup.
        GateRaidPartyManager.cleanup(gate, player.getServer());
        if (GateRaidPartyManager.hasLobby(gate)) {
            ListTag lobbyPlayers = GateRaidPartyManager.lobbyRoster(player, gate);
            long lobbyPower = 0L;
            // Online members are re-rated on each snapshot. Offline members show rank '-', level 1
            // and power 0, and add nothing to lobbyPower.
            for (int i = 0; i < lobbyPlayers.size(); i++) {
                CompoundTag row = lobbyPlayers.getCompound(i);
                UUID memberId = parseUuid(row.getString("id"));
                ServerPlayer member = memberId == null ? null : player.getServer().getPlayerList().getPlayer(memberId);
                if (member != null) {
                    PlayerRating memberRating = playerRating(member);
                    row.putString("rank", rankName(memberRating.rankScore));
                    row.putString("class", "PLAYER");
                    row.putInt("level", Math.max(1, memberRating.level));
                    row.putLong("power", Math.max(1L, memberRating.estimatedPower));
                    lobbyPower += Math.max(1L, memberRating.estimatedPower);
                } else {
                    row.putString("rank", "-");
                    row.putString("class", "PLAYER");
                    row.putInt("level", 1);
                    row.putLong("power", 0L);
                }
            }
            // Guild helpers attached to the lobby come only from the viewer's own guild data, so a
            // player with no guild sees none.
            List<GuildHunter> lobbyGuildHelpers = guild == null || societyData == null
                    ? List.of() : GateRaidPartyManager.lobbyGuildHelpers(gate, guild, societyData);
            ListTag lobbyHelperRows = new ListTag();
            for (GuildHunter helper : lobbyGuildHelpers) {
                CompoundTag row = new CompoundTag();
                row.putString("name", helper.name == null ? "Hunter" : helper.name);
                row.putString("rank", rankName(clampRank(helper.rankScore())));
                row.putString("class", helper.hunterClass == null ? "Fighter" : helper.hunterClass);
                // societyData cannot be null inside this loop, because the list is empty whenever
                // it is null.
                SocietyHunterProfile hp = societyData.getHunterProfile(helper.id);
                row.putInt("level", hp == null ? 1 : Math.max(1, hp.level));
                row.putLong("power", hunterPower(helper, societyData));
                lobbyHelperRows.add(row);
            }
            lobbyPower += helperPower(lobbyGuildHelpers, societyData);
            boolean lobbyMember = GateRaidPartyManager.isLobbyMember(gate, player.getUUID());
            boolean lobbyLeader = GateRaidPartyManager.isLobbyLeader(gate, player);
            // Joining also needs the player inside the lobby's join distance, as
            // GateRaidPartyManager checks it.
            boolean lobbyCanJoin = GateRaidPartyManager.canJoinLobby(player, gate, slrData)
                    && GateRaidPartyManager.withinJoinDistance(player, gate);
            GateRaidPartyManager.StartCheck readinessCheck = lobbyLeader
                    ? GateRaidPartyManager.validateStart(player, gate)
                    : new GateRaidPartyManager.StartCheck(false, "Only the raid leader can start the Gate raid.");
            // A launch needs two participants (players plus guild helpers) unless the viewing
            // player's solo assessment passes. Example: a leader alone with no guild team and
            // soloAllowed false gets canStart false and the invite message. With soloAllowed true,
            // the reason instead notes a solo launch.
            int participantCount = lobbyPlayers.size() + lobbyGuildHelpers.size();
            boolean compositionAllowed = participantCount >= 2 || solo.allowed;
            boolean canStart = readinessCheck.allowed() && compositionAllowed;
            String startReason = readinessCheck.reason();
            if (readinessCheck.allowed() && !compositionAllowed) {
                startReason = "Invite another player or a Guild Team, or use Solo entry authorization.";
            } else if (canStart && participantCount == 1 && solo.allowed) {
                startReason = "Raid party ready. Your Solo authorization allows you to launch alone.";
            }
            root.putBoolean("playerLobbyActive", true);
            root.putBoolean("playerLobbyMember", lobbyMember);
            root.putBoolean("playerLobbyLeader", lobbyLeader);
            root.putBoolean("playerLobbyReady", lobbyMember && GateRaidPartyManager.isReady(gate, player.getUUID()));
            root.putBoolean("playerLobbyCanJoin", !lobbyMember && lobbyCanJoin);
            root.putBoolean("playerLobbyCanStart", canStart);
            root.putString("playerLobbyStartReason", startReason);
            root.putString("playerLobbyAccess", GateRaidPartyManager.lobbyAccessLabel(gate));
            root.putInt("playerLobbyPlayers", GateRaidPartyManager.lobbyPlayerCount(gate));
            root.putInt("playerLobbyMaxPlayers", GateRaidPartyManager.lobbyMaxPlayers(gate));
            root.putBoolean("playerLobbyGuildAccess", GateRaidPartyManager.isGuildAccess(gate));
            root.putBoolean("playerLobbyHasGuildTeam", GateRaidPartyManager.hasGuildTeamSelection(gate));
            root.putString("playerLobbySelectedGuildTeam", GateRaidPartyManager.selectedGuildTeamName(gate));
            root.putBoolean("playerLobbyGuildTeamInvited", GateRaidPartyManager.hasInvitedGuildTeam(gate));
            root.putString("playerLobbyInvitedGuildTeam", GateRaidPartyManager.invitedGuildTeamName(gate));
            root.put("partyPlayers", lobbyPlayers);
            root.put("nearbyPartyCandidates", GateRaidPartyManager.nearbyInviteCandidates(player, gate));
            root.put("helpers", lobbyHelperRows);
            root.putLong("partyPower", lobbyPower);
            root.putBoolean("guildPartyReady", false);
            root.putBoolean("publicPartyReady", false);
            root.putBoolean("publicPartySelected", false);
            root.putBoolean("matchmaking", false);
            root.putBoolean("joinOccupiedAllowed", false);
            root.putBoolean("occupiedOwnGuild", false);
            root.putString("occupiedGuildName", "");
            root.putString("occupiedPartyType", "");
            root.putString("occupiedJoinReason", "");
            return root;
        }
        // With no lobby, every lobby field is written with a neutral value, so each key is present
        // in this branch too.
        root.putBoolean("playerLobbyActive", false);
        root.putBoolean("playerLobbyMember", false);
        root.putBoolean("playerLobbyLeader", false);
        root.putBoolean("playerLobbyReady", false);
        root.putBoolean("playerLobbyGuildAccess", false);
        root.putBoolean("playerLobbyHasGuildTeam", false);
        root.putString("playerLobbySelectedGuildTeam", "");
        root.putBoolean("playerLobbyGuildTeamInvited", false);
        root.putString("playerLobbyInvitedGuildTeam", "");
        root.putBoolean("playerLobbyCanJoin", false);
        root.putBoolean("playerLobbyCanStart", false);
        root.putString("playerLobbyAccess", "");
        root.putInt("playerLobbyPlayers", 0);
        root.putInt("playerLobbyMaxPlayers", 0);
        root.put("nearbyPartyCandidates", new ListTag());

        // Candidates are capped by helperSearchLimit, for example 4 for ranks up to 5 and 9 for
        // rank 6.
        int helperLimit = helperSearchLimit(gateRank);
        List<GuildHunter> guildHelpers = guild == null || societyData == null
                ? List.of() : selectGuildHelpers(guild, societyData, gateRank, rating.estimatedPower, helperLimit);
        // A reserved public party counts only for guildless players. hasPendingPublicParty may
        // clear an expired or broken reservation while this view is built.
        boolean publicPartySelected = guild == null && hasPendingPublicParty(player, gate);
        boolean matchmakingActive = guild == null
                && player.getPersistentData().hasUUID("hs_gate_matchmaking_gate")
                && player.getPersistentData().getUUID("hs_gate_matchmaking_gate").equals(gate.getUUID());
        // Public helpers come from the reserved party if there is one. Otherwise they come from a
        // fresh selection while matchmaking for this gate is active, and otherwise there are none.
        // The fresh selection reserves nothing.
        List<SocietyHunterProfile> publicHelpers = guild != null || societyData == null ? List.of()
                : publicPartySelected ? loadPendingPublicHelpers(player, societyData)
                : matchmakingActive ? selectIndependentHelpers(societyData, gateRank,
                rating.estimatedPower, helperLimit, player.serverLevel().getGameTime()) : List.of();
        // Both party powers include the player's own estimated power. The snapshot reports the
        // guild total for guild members and the public total for everyone else.
        long guildPartyPower = rating.estimatedPower + (societyData == null ? 0L : helperPower(guildHelpers, societyData));
        long publicPartyPower = rating.estimatedPower + profilePower(publicHelpers);
        long partyPower = guild == null ? publicPartyPower : guildPartyPower;
        int publicMinimum = minimumIndependentHelpers(gateRank);
        root.putLong("partyPower", partyPower);
        int guildMinimum = minimumGuildHelpers(gateRank);
        // Guild readiness needs at least one helper, at least minimumGuildHelpers, and total power
        // at or above target times the guild ratio. Example with a target of 1000 on a rank-3
        // gate: one helper meets the count, and the party needs 720 power.
        root.putBoolean("guildPartyReady",
                !guildHelpers.isEmpty()
                        && guildHelpers.size() >= guildMinimum
                        && guildPartyPower >= Math.round(targetPower * guildTeamPowerRatio(gateRank)));
        // Public readiness uses minimumIndependentHelpers and, below rank 6, the 0.76 ratio. With
        // a target of 1000 on a rank-3 gate it needs 3 helpers and 760 power.
        root.putBoolean("publicPartyReady",
                publicHelpers.size() >= publicMinimum
                        && publicPartyPower >= Math.round(targetPower * playerTeamPowerRatio(gateRank)));
        root.putBoolean("publicPartySelected", publicPartySelected);
        root.putBoolean("matchmaking", matchmakingActive);
        root.putBoolean("joinOccupiedAllowed", false);
        root.putBoolean("occupiedOwnGuild", false);
        root.putString("occupiedGuildName", "");
        root.putString("occupiedPartyType", "");
        root.putString("occupiedJoinReason", "");
        ListTag helperList = new ListTag();
        // Guild rows take level and power straight from the profile, or 1 when it is missing.
        // Public rows below are floored at 1.
        for (GuildHunter helper : guildHelpers) {
            CompoundTag row = new CompoundTag();
            row.putString("id", helper.id.toString());
            row.putString("name", helper.name == null ? "Hunter" : helper.name);
            row.putString("rank", helper.rank == null ? "E" : helper.rank);
            row.putString("class", helper.hunterClass == null ? "Fighter" : helper.hunterClass);
            SocietyHunterProfile hp = societyData == null ? null : societyData.getHunterProfile(helper.id);
            row.putInt("level", hp == null ? 1 : hp.level);
            row.putLong("power", hp == null ? 1L : hp.power);
            row.putBoolean("independent", false);
            helperList.add(row);
        }
        for (SocietyHunterProfile helper : publicHelpers) {
            CompoundTag row = new CompoundTag();
            row.putString("id", helper.hunterId.toString());
            row.putString("name", helper.name == null ? "Hunter" : helper.name);
            row.putString("rank", helper.rank == null ? "E" : helper.rank);
            row.putString("class", helper.hunterClass == null ? "Fighter" : helper.hunterClass);
            row.putInt("level", Math.max(1, helper.level));
            row.putLong("power", Math.max(1L, helper.power));
            row.putBoolean("independent", true);
            helperList.add(row);
        }
        root.put("helpers", helperList);
        return root;
    }

    private static final double START_DISTANCE_SQR = 64.0 * 64.0;

    /**
     * Entry point for the gate menu. Cancel and the player-party actions are handled before the
     * occupied check. On an occupied gate only join_occupied gets further. solo and solo_permit
     * are decided before the high-rank assisted-entry rule, which then guards guild_help,
     * public_team and confirm_public_team. Every outcome either starts an entry or sends a fresh
     * snapshot with feedback.
     */
    public static void handleAction(ServerPlayer player, String gateKey, String action) {
        if (player == null || action == null) return;

        UUID gateId = parseUuid(gateKey);
        Entity gate = gateId == null ? null : GuildGateHelper.findGate(player.serverLevel(), gateId);
        if (gate == null || gate.isRemoved()) {
            HunterSocietyNetwork.sendGateEntry(player, invalid("That Gate is no longer available."));
            return;
        }
        // The player must be within 12 blocks of the gate (144 squared). Joining an occupied raid
        // later applies its own 64-block limit.
        if (!isWithinEntryDistance(player.distanceToSqr(gate))) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Move closer to the Gate before entering."));
            return;
        }

        // Actions match case-insensitively after trimming, but the invite branch takes the target
        // id from the raw action text.
        String normalized = action.trim().toLowerCase(Locale.ROOT);
        // Cancel drops the prompt stamp and any matchmaking or reserved public party, then closes
        // the menu without sending a snapshot.
        if (normalized.equals("cancel")) {
            PROMPTED_AT.remove(new EntryToken(player.getUUID(), gate.getUUID()));
            clearMatchmaking(player);
            clearPendingPublicParty(player);
            HunterSocietyNetwork.closeGateEntry(player);
            return;
        }

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        GuildSavedData slrData = overworld == null ? null : GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = overworld == null
                ? null
                : HunterSocietySavedData.get(overworld);
        ensureDeploymentOccupancy(gate, slrData);
        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        PlayerRating rating = playerRating(player);
        GuildData guild = slrData == null ? null : slrData.getGuildForPlayer(player.getUUID());
        boolean nationalLevel = isNationalLevel(player, societyData);
        boolean requireSoloPower = HunterSocietyGameRules.soloPowerRequirement(player.serverLevel());

        // Lobby actions delegate to GateRaidPartyManager and echo its feedback in a new snapshot.
        // They run even while the gate is occupied, because they come before that check.
        if (normalized.equals("create_player_party")) {
            String feedback = GateRaidPartyManager.createLobby(player, gate, slrData);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("join_player_party")) {
            String feedback = GateRaidPartyManager.joinLobby(player, gate, slrData);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("leave_player_party")) {
            String feedback = GateRaidPartyManager.leaveLobby(player, gate);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("toggle_party_ready")) {
            String feedback = GateRaidPartyManager.toggleReady(player, gate);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("cycle_party_access")) {
            String feedback = GateRaidPartyManager.cycleAccess(player, gate, slrData);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("cycle_guild_party_team")) {
            String feedback = GateRaidPartyManager.cycleGuildTeam(player, gate, slrData);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        if (normalized.equals("invite_guild_party_team")) {
            String feedback = GateRaidPartyManager.inviteSelectedGuildTeam(
                    player,
                    gate,
                    slrData,
                    societyData
            );
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        // An id that cannot be parsed reaches GateRaidPartyManager.invite as null.
        if (normalized.startsWith("invite:")) {
            UUID targetId = parseUuid(action.substring("invite:".length()).trim());
            String feedback = GateRaidPartyManager.invite(player, gate, targetId);
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, feedback));
            return;
        }
        // Starting a player party re-runs the checks shown in the snapshot at the moment of the
        // click: manager validation, the two-participant-or-solo rule, then dungeon readiness.
        if (normalized.equals("start_player_party")) {
            GateRaidPartyManager.StartCheck check = GateRaidPartyManager.validateStart(player, gate);
            if (!check.allowed()) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, check.reason()));
                return;
            }
            List<GuildHunter> partyGuildHelpers = guild == null || societyData == null
                    ? List.of()
                    : GateRaidPartyManager.lobbyGuildHelpers(gate, guild, societyData);
            int participantCount = GateRaidPartyManager.lobbyPlayerCount(gate)
                    + partyGuildHelpers.size();
            SoloAssessment soloAssessment = assessSolo(
                    rating.rankScore,
                    rating.level,
                    rating.estimatedPower,
                    gateRank,
                    nationalLevel,
                    requireSoloPower
            );
            if (participantCount < 2 && !soloAssessment.allowed) {
                HunterSocietyNetwork.sendGateEntry(
                        player,
                        buildSnapshot(
                                player,
                                gate,
                                "Invite another player or a Guild Team, or use Solo entry authorization."
                        )
                );
                return;
            }
            DungeonExpansionCompatibility.EntryPreparation readiness =
                    DungeonExpansionCompatibility.checkEntryReadiness(player, gate);
            if (!readiness.allowed()) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, readiness.feedback()));
                return;
            }
            clearMatchmaking(player);
            clearPendingPublicParty(player);
            // Guild helpers from the lobby join as the raid's helper list under party type
            // PLAYER_PARTY, with no permit cost.
            beginRaid(
                    player,
                    gate,
                    guild,
                    partyGuildHelpers,
                    "PLAYER_PARTY",
                    slrData,
                    0L
            );
            return;
        }
        // Any other action on an occupied gate is refused, so a second party cannot be created
        // over a running raid.
        if (isOccupied(gate)) {
            if (!canJoinOccupiedAction(normalized)) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "A raid is already in progress. Join that raid instead of creating a second party."
                ));
                return;
            }
            JoinAssessment join = assessOccupiedJoin(player, gate, guild, rating, societyData);
            if (!join.allowed) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, join.reason));
                return;
            }
            beginJoinOccupiedRaid(player, gate, slrData);
            return;
        }

        // Plain solo entry needs a passing assessment, and no Gold is charged.
        if (normalized.equals("solo")) {
            SoloAssessment assessment = assessSolo(
                    rating.rankScore,
                    rating.level,
                    rating.estimatedPower,
                    gateRank,
                    nationalLevel,
                    requireSoloPower
            );
            if (!assessment.allowed) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, assessment.reason));
                return;
            }
            clearMatchmaking(player);
            clearPendingPublicParty(player);
            beginRaid(player, gate, guild, List.of(), "SOLO", slrData, 0L);
            return;
        }

        // With the power rule off, or when the player already qualifies, entry is free. Otherwise
        // beginRaid charges soloPermitCost for the gate rank, for example 10000 Gold at rank 4,
        // and refunds it if entry never completes.
        if (normalized.equals("solo_permit")) {
            if (!requireSoloPower) {
                clearMatchmaking(player);
                clearPendingPublicParty(player);
                beginRaid(player, gate, guild, List.of(), "SOLO", slrData, 0L);
                return;
            }
            SoloAssessment assessment = assessSolo(
                    rating.rankScore,
                    rating.level,
                    rating.estimatedPower,
                    gateRank,
                    nationalLevel,
                    true
            );
            if (assessment.allowed) {
                clearMatchmaking(player);
                clearPendingPublicParty(player);
                beginRaid(player, gate, guild, List.of(), "SOLO", slrData, 0L);
                return;
            }
            long permitCost = soloPermitCost(gateRank);
            clearMatchmaking(player);
            clearPendingPublicParty(player);
            beginRaid(player, gate, guild, List.of(), "SOLO", slrData, permitCost);
            return;
        }

        // Assisted entry to rank 6 and above needs an S-Rank (score 6) or National-Level lead.
        // Example: a rank-7 gate and a rank-5 player who is not National-Level are refused here,
        // whatever the remaining action. solo and solo_permit were already decided above.
        if (gateRank >= 6 && rating.rankScore < 6 && !nationalLevel) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                    player,
                    gate,
                    rankName(gateRank)
                            + " Gates require an S-Rank/National-Level lead Hunter for assisted entry, or a Special Solo Authorization."
            ));
            return;
        }

        if (normalized.equals("guild_help")) {
            if (guild == null) {
                HunterSocietyNetwork.sendGateEntry(
                        player,
                        buildSnapshot(player, gate, "You are not currently affiliated with a guild.")
                );
                return;
            }
            // A lead more than one rank below the gate is refused. For a rank-4 gate, a rank-3
            // player passes and a rank-2 player does not.
            if (gateRank <= 6 && rating.rankScore < gateRank - 1) {
                HunterSocietyNetwork.sendGateEntry(
                        player,
                        buildSnapshot(
                                player,
                                gate,
                                "Your Hunter rank is too far below this Gate even for assisted entry."
                        )
                );
                return;
            }
            if (gateRank > 6 && rating.rankScore < 6 && !nationalLevel) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "Beyond-S Gates require an S-Rank or National-Level lead Hunter for team entry."
                ));
                return;
            }

            clearMatchmaking(player);
            clearPendingPublicParty(player);
            // Matchmaking and any reserved public party are cleared before guild helpers are
            // picked, so the guild entry does not keep public reservations.
            List<GuildHunter> helpers = selectGuildHelpers(
                    guild,
                    societyData,
                    gateRank,
                    rating.estimatedPower,
                    helperSearchLimit(gateRank)
            );
            // From rank 6 a short roster gets the major-raid message naming the rank. Below that
            // the count minimum is 1, so the message means no idle, eligible helper was found.
            if (helpers.size() < minimumGuildHelpers(gateRank)) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        gateRank >= 6
                                ? DungeonExpansionCompatibility.rankLabel(gateRank)
                                + "-Rank Gates require a major raid force unless your personal power"
                                + " qualifies for strategic solo entry."
                                : "No guild Hunters are currently available to assist you."
                ));
                return;
            }

            // Party power is the lead's estimated power plus each helper's profile power, or the
            // rank fallback. It is compared against gateTeamPower times the guild ratio, 0.72
            // below rank 6.
            long partyPower = rating.estimatedPower
                    + helperPower(helpers, societyData);
            long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
            if (partyPower
                    < Math.round(targetPower * guildTeamPowerRatio(gateRank))) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "Your available guild members are not strong enough yet. The party will need more Hunters."
                ));
                return;
            }
            beginRaid(player, gate, guild, helpers, "GUILD_PARTY", slrData, 0L);
            return;
        }

        if (normalized.equals("public_team")) {
            if (guild != null) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "You are guild-affiliated. Use your guild assistance roster for team entry."
                ));
                return;
            }
            if (gateRank <= 6 && rating.rankScore < gateRank - 1) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "Your Hunter rank is too far below this Gate for a public raid party."
                ));
                return;
            }

            // Any earlier reservation is released before searching, so those helpers can be picked
            // again.
            clearPendingPublicParty(player);
            List<SocietyHunterProfile> helpers = selectIndependentHelpers(
                    societyData,
                    gateRank,
                    rating.estimatedPower,
                    helperSearchLimit(gateRank),
                    player.serverLevel().getGameTime()
            );
            long partyPower = rating.estimatedPower + profilePower(helpers);
            long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
            int minimum = minimumIndependentHelpers(gateRank);
            // When the team is short in count or power, local matchmaking starts for this gate.
            // tickMatchmaking retries every 100 ticks while the player stays in the overworld
            // within 24 blocks.
            if (helpers.size() < minimum
                    || partyPower < Math.round(
                            targetPower * playerTeamPowerRatio(gateRank)
                    )) {
                player.getPersistentData().putUUID(
                        "hs_gate_matchmaking_gate",
                        gate.getUUID()
                );
                player.getPersistentData().putLong(
                        "hs_gate_matchmaking_started",
                        player.serverLevel().getGameTime()
                );
                HunterSocietyNetwork.sendGateEntry(
                        player,
                        buildSnapshot(
                                player,
                                gate,
                                "Matchmaking active: waiting for a suitable temporary Hunter party."
                        )
                );
                return;
            }
            clearMatchmaking(player);
            // A complete team is reserved for 1200 ticks, and the player must confirm it.
            storePendingPublicParty(player, gate, helpers);
            HunterSocietyNetwork.sendGateEntry(
                    player,
                    buildSnapshot(
                            player,
                            gate,
                            "Raid party found. Review the roster below, then confirm entry."
                    )
            );
            return;
        }

        if (normalized.equals("confirm_public_team")) {
            if (guild != null) {
                clearPendingPublicParty(player);
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "You are guild-affiliated. Use your guild assistance roster for team entry."
                ));
                return;
            }
            // Confirm works only on a reservation still valid for this gate. It then re-checks
            // every helper's availability, the count and the power before entry.
            if (!hasPendingPublicParty(player, gate)) {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "That temporary party is no longer reserved. Search for a raid team again."
                ));
                return;
            }
            List<SocietyHunterProfile> helpers = loadPendingPublicHelpers(player, societyData);
            long partyPower = rating.estimatedPower + profilePower(helpers);
            long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
            int minimum = minimumIndependentHelpers(gateRank);
            // A single helper who is no longer available cancels the whole reservation rather than
            // letting the party enter short-handed.
            boolean allAvailable = helpers.stream().allMatch(SocietyHunterProfile::isAvailable);
            if (!allAvailable || helpers.size() < minimum || partyPower
                    < Math.round(targetPower * playerTeamPowerRatio(gateRank))) {
                clearPendingPublicParty(player);
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player,
                        gate,
                        "The reserved party changed or became unavailable. Search for a new team."
                ));
                return;
            }
            clearMatchmaking(player);
            // Matchmaking is cleared but the reservation is kept. commitFreshRaidEntry releases
            // each helper's reservation when entry is confirmed.
            beginIndependentRaid(player, gate, helpers, slrData);
            return;
        }

        HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Unknown Gate action."));
    }

    /**
     * Starts a session that joins the raid already recorded on the gate. It copies the gate's
     * non-player roster as this player's helper list, flags the session as joined, registers the
     * player as an observer of a live NPC or independent raid, and routes the entry through the
     * bypass token. Unlike beginRaid it writes no pending-entry marker, and confirmation later
     * adds the player to the gate roster instead of replacing it.
     */
    private static void beginJoinOccupiedRaid(
            ServerPlayer player,
            Entity gate,
            GuildSavedData slrData
    ) {
        if (player == null || gate == null || !isOccupied(gate)) return;

        if (player.distanceToSqr(gate) > START_DISTANCE_SQR) {
            HunterSocietyNetwork.sendGateEntry(
                    player,
                    buildSnapshot(player, gate, "Move within 64 blocks of the Gate to join this raid party.")
            );
            return;
        }

        // The helper ids are read before the dungeon prepares the join, from gate roster rows
        // whose kind is not PLAYER.
        List<UUID> helperIds = occupiedHunterIds(gate);
        DungeonExpansionCompatibility.EntryPreparation preparation =
                DungeonExpansionCompatibility.prepareJoinEntry(player, gate);
        if (!preparation.allowed()) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, preparation.feedback()));
            return;
        }

        CompoundTag playerData = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        UUID occupiedGuild = occupiedGuildId(gate);
        EntryToken token = new EntryToken(player.getUUID(), gate.getUUID());
        PROMPTED_AT.remove(token);
        clearMatchmaking(player);
        clearPendingPublicParty(player);

        // Any Raid Finder destination is dropped. The session keys are filled from the gate: the
        // raid's guild, the rank, and the party id when the gate has one.
        playerData.remove("hs_raid_finder_gate");
        playerData.putUUID("hs_active_gate", gate.getUUID());
        if (occupiedGuild != null) {
            playerData.putUUID("hs_active_gate_guild", occupiedGuild);
        } else {
            playerData.remove("hs_active_gate_guild");
        }
        playerData.putLong("hs_active_gate_started", now);
        playerData.putInt("hs_active_gate_rank", DungeonExpansionCompatibility.gateRank(gate));
        playerData.putBoolean("hs_active_gate_entered", false);
        playerData.putBoolean("hs_active_gate_left_overworld", false);
        playerData.putLong("hs_active_gate_entered_at", 0L);
        playerData.putString("hs_active_gate_party_type", "JOIN_EXISTING");
        if (gate.getPersistentData().hasUUID("hs_raid_party_id")) {
            playerData.putUUID(
                    "hs_active_gate_party_id",
                    gate.getPersistentData().getUUID("hs_raid_party_id")
            );
        } else {
            playerData.remove("hs_active_gate_party_id");
        }
        playerData.putInt("hs_active_gate_entry_corrections", 0);
        playerData.putLong("hs_active_gate_last_correction", 0L);
        playerData.putDouble("hs_active_gate_origin_x", gate.getX());
        playerData.putDouble("hs_active_gate_origin_y", gate.getY());
        playerData.putDouble("hs_active_gate_origin_z", gate.getZ());
        playerData.putBoolean("hs_active_gate_joined_existing", true);
        // These flags decide which runtime finishRaid asks to complete the raid or stop observing
        // when this player's session ends.
        boolean liveNpcRaid = GateWorldRuntime.isLiveNpcRaid(gate);
        boolean liveIndependentRaid = IndependentHunterWorldRuntime.isLiveIndependentRaid(gate);
        playerData.putBoolean("hs_active_gate_joined_live_raid", liveNpcRaid);
        playerData.putBoolean("hs_active_gate_joined_independent_raid", liveIndependentRaid);
        initializeTransitionTracking(player, playerData, now);
        playerData.remove("hs_active_gate_npcs");

        // The copied helpers are all marked independent or not according to whether the raid is a
        // live independent raid.
        ListTag helpers = new ListTag();
        for (UUID id : helperIds) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", id);
            row.putBoolean("independent", liveIndependentRaid);
            helpers.add(row);
        }
        playerData.put("hs_active_gate_helpers", helpers);

        if (liveNpcRaid) {
            GateWorldRuntime.setObservedByPlayer(gate, player.getUUID(), true);
        }
        if (liveIndependentRaid) {
            IndependentHunterWorldRuntime.setObservedByPlayer(gate, player.getUUID(), true);
        }

        // The interaction marker is set before entering. If the entry fails, finishRaid's
        // leaveSharedRaid path removes it again.
        GuildGateHelper.markGateInteracted(gate);
        // The entry hook consumes the bypass token; a token still present means the hook was never reached.
        BYPASS.put(token, now);
        boolean invoked = DungeonExpansionCompatibility.enterAuthorized(player, gate);
        // true means the hook consumed the token, so beforeGateEntry admitted this entry.
        boolean reachedSlrEntryHook = BYPASS.remove(token) == null;
        // Either failure runs finishRaid. For a joined session, finishRaid stops observing,
        // detaches this player and leaves the raid's occupancy in place.
        if (!invoked || !reachedSlrEntryHook) {
            finishRaid(player, slrData);
            if (gate.isRemoved()) return;
            HunterSocietyNetwork.sendGateEntry(
                    player,
                    buildSnapshot(
                            player,
                            gate,
                            "Gate entry could not start safely. The raid state was left unchanged."
                    )
            );
            return;
        }

        // Once a player has joined a guild deployment, the staged display NPCs around the gate are
        // removed.
        if ("GUILD_DEPLOYMENT".equalsIgnoreCase(occupiedPartyType(gate))) {
            clearGuildDeploymentStaging(gate);
        }

        HunterSocietyNetwork.closeGateEntry(player);
    }

    /**
     * Timing that tick uses for unconfirmed dungeon-expansion entries: give up at 600 ticks, make
     * corrections no sooner than 12 ticks after the start and 40 ticks apart, and make at most 2.
     */
    private static final long ENTRY_TIMEOUT = 600L;
    private static final long CORRECTION_DELAY_TICKS = 12L;
    private static final long CORRECTION_INTERVAL_TICKS = 40L;
    private static final int MAX_CORRECTIONS = 2;
    /**
     * A confirmed session ends once the player has been entered for 20 ticks and stands in the
     * overworld within 16 blocks of the gate's recorded position.
     */
    private static final double POST_RAID_OVERWORLD_CLEARANCE_SQR = 16.0 * 16.0;
    private static final long POST_RAID_CONFIRMATION_TICKS = 20L;
    /**
     * For gates that move the player within the overworld, being at least 32 blocks from the gate
     * position 4 or more ticks after the start counts as having entered.
     */
    private static final double SAME_DIMENSION_TELEPORT_DISTANCE_SQR = 32.0 * 32.0;

    /**
     * Starts a new raid led by this player. The guards re-check reservation, pending entry and
     * interaction, which may have changed while the menu was open. Then the dungeon prepares, an
     * optional permit is charged, and session keys and deployed helper statuses are written.
     * Finally the gate is marked pending and interacted, and the entry runs through the bypass
     * token. Gate occupancy itself is written later, when tick confirms arrival.
     */
    private static void beginRaid(ServerPlayer player, Entity gate, GuildData guild, List<GuildHunter> helpers, String partyType, GuildSavedData slrData, long permitCost) {
        if (player == null || gate == null || gate.isRemoved()) return;
        EntryToken token;
        long now;
        if (GuildGateHelper.isGateReserved(gate) && !GateOperationsManager.isOwnedGate(gate)) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "This Gate was reserved while the entry menu was open. Review it again before entering."));
            return;
        }
        if (isEntryPending(gate)) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Another Gate entry is already being prepared."));
            return;
        }
        // A leftover interaction marker on an unoccupied gate is cleared and entry continues; the
        // marker blocks only when the gate is also reserved.
        if (GuildGateHelper.isGateInteracted(gate) && !isOccupied(gate)) {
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
        // Negative costs count as zero. A balance below the cost, or a failed spend, rolls back
        // the dungeon preparation before any session key is written.
        long safePermitCost = Math.max(0L, permitCost);
        if (safePermitCost > 0L) {
            long balance = PlayerGuildFunds.balance(player);
            if (balance < safePermitCost || !PlayerGuildFunds.spend(player, safePermitCost)) {
                DungeonExpansionCompatibility.rollbackPreparation(player, gate, preparation);
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Insufficient Gold for the Special Solo Authorization."));
                return;
            }
            // Recording the paid cost with refund pending lets every failure path give the Gold
            // back. confirmActiveEntry finalizes the payment once entry is confirmed.
            playerData.putLong("hs_active_gate_permit_cost", safePermitCost);
            playerData.putBoolean("hs_active_gate_permit_refund_pending", true);
        } else {
            playerData.remove("hs_active_gate_permit_cost");
            playerData.remove("hs_active_gate_permit_refund_pending");
        }
        now = player.serverLevel().getGameTime();
        token = new EntryToken(player.getUUID(), gate.getUUID());
        PROMPTED_AT.remove(token);

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
        // The session is keyed by gate UUID. The guild key is absent for guildless players, and
        // spawnRaidHelpers later reads that as a public party when it picks its message.
        playerData.putUUID("hs_active_gate", gate.getUUID());
        if (guild != null) playerData.putUUID("hs_active_gate_guild", guild.id);
        else playerData.remove("hs_active_gate_guild");
        playerData.putString("hs_active_gate_party_type", partyType);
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
        ListTag helperIds = new ListTag();
        // Guild helpers become hs_deployed and their profiles RAIDING right away.
        // selectGuildHelpers takes only idle statuses, so it skips them for other parties while
        // this entry is pending.
        for (GuildHunter helper : helpers) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", helper.id);
            tag.putBoolean("independent", false);
            helperIds.add(tag);
            helper.status = "hs_deployed";
            if (societyData != null) {
                SocietyHunterProfile profile = societyData.getHunterProfile(helper.id);
                if (profile != null) profile.operationalState = HunterOperationalState.RAIDING;
            }
        }
        playerData.put("hs_active_gate_helpers", helperIds);
        // Both saved data sets are marked dirty because helper statuses and profile states
        // changed.
        if (slrData != null) slrData.markDirty();
        if (societyData != null) societyData.setDirty();

        clearPendingPublicParty(player);
        // The pending marker goes on before the bypass token. beforeGateEntry tests the token
        // before the marker, so this player's own entry is admitted while any other player meets
        // the pending block.
        markPendingEntry(gate, player, now);
        GuildGateHelper.markGateInteracted(gate);
        BYPASS.put(token, now);
        boolean invoked = DungeonExpansionCompatibility.enterAuthorized(player, gate);
        boolean reachedSlrEntryHook = BYPASS.remove(token) == null;
        // Success only closes the menu; occupancy and permit settlement wait for tick to confirm
        // arrival.
        if (invoked && reachedSlrEntryHook) {
            HunterSocietyNetwork.closeGateEntry(player);
            return;
        }

        // finishRaid undoes what was written above. entered is still false, so it refunds a
        // pending permit, puts helpers back to idle and releases the gate unless other entered
        // players remain.
        finishRaid(player, slrData);
        if (!gate.isRemoved()) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Gate entry could not start. Any Solo permit payment was refunded."));
        }
    }

    /** Starts a temporary team for one raid without modifying the owner's SLR roster. */
    private static void beginIndependentRaid(ServerPlayer player, Entity gate, List<SocietyHunterProfile> helpers, GuildSavedData slrData) {
        // The guards match beginRaid except that there is no interaction-marker check and no
        // permit.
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
        // Public parties carry no guild, so the guild-based helper handling in finishRaid and
        // spawnRaidHelpers does not apply to them.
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

        // Helpers are listed as independent. Their public-contract reservations stay in place
        // until confirmation, when commitFreshRaidEntry releases them and counts the contract.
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

        // On failure, finishRaid also calls clearPendingPublicParty, which releases the
        // reservations still held for this gate.
        finishRaid(player, slrData);
        if (!gate.isRemoved()) {
            HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(player, gate, "Gate entry could not start safely. Your temporary raid team was released."));
        }
    }

    /**
     * Runs once per server tick. It prunes the token maps and periodically sweeps orphan helpers
     * and stale occupancies. For each online player it then either services matchmaking and permit
     * recovery (no session) or advances the session: confirm arrival, notice the return to the
     * gate, and, once the player's location has settled, spawn and steer helpers.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return;
        GuildSavedData slrData = GuildSavedData.get(overworld);
        long serverTime = overworld.getGameTime();
        pruneTransientEntryState(serverTime);
        // A sweep runs when none has run yet, when game time went backwards, or every 200 ticks.
        // Example: a sweep at tick 1000 means the next one at tick 1200.
        if (lastOrphanHelperCleanupTick == Long.MIN_VALUE || serverTime < lastOrphanHelperCleanupTick || serverTime - lastOrphanHelperCleanupTick >= ORPHAN_HELPER_CLEANUP_INTERVAL_TICKS) {
            lastOrphanHelperCleanupTick = serverTime;
            cleanupOrphanRaidHelpers(server);
            cleanupStalePlayerOccupancies(server);
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = player.getPersistentData();
            // Players without a session can still hold a stranded permit refund or an active
            // matchmaking search.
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
                // Unconfirmed sessions look up their gate in the overworld; a missing or removed
                // gate ends the session.
                UUID activeGateId = data.getUUID("hs_active_gate");
                Entity activeGate = GuildGateHelper.findGate(overworld, activeGateId);
                if (activeGate == null || activeGate.isRemoved()) {
                    finishRaid(player, slrData);
                    continue;
                }
                if (DungeonExpansionCompatibility.isDungeonExpansionGate(activeGate)) {
                    // Dungeon-expansion gates report arrival through entryProgress. A failure ends
                    // the session with its feedback, an unconfirmed arrival may get a position
                    // correction, and a confirmed one falls through to confirmActiveEntry.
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
                        // Corrections start 12 ticks after the session start, are spaced 40 ticks
                        // apart and stop after 2. Example from start tick 0: a correction is
                        // allowed at tick 12, and if it is applied, the next is allowed no earlier
                        // than tick 52. A correction that returns false is not counted.
                        boolean correctionReady = elapsed >= CORRECTION_DELAY_TICKS
                                && corrections < MAX_CORRECTIONS
                                && (lastCorrection <= 0L || now - lastCorrection >= CORRECTION_INTERVAL_TICKS);
                        if (correctionReady
                                && DungeonExpansionCompatibility.correctPendingArrival(player, activeGate, progress)) {
                            data.putInt("hs_active_gate_entry_corrections", corrections + 1);
                            data.putLong("hs_active_gate_last_correction", now);
                        }
                        // At 600 ticks without confirmation the session is finished, even if a
                        // correction was just attempted on this tick.
                        if (elapsed >= ENTRY_TIMEOUT) {
                            finishRaid(player, slrData);
                            player.displayClientMessage(Component.literal(
                                    "Dungeon entry timed out before the instance arrival could be confirmed."), true);
                        }
                        continue;
                    }
                    // inOverworld is read again after confirmation, so the return check below uses
                    // the player's current dimension.
                    confirmActiveEntry(player, activeGate, slrData, now);
                    entered = true;
                    inOverworld = player.level().dimension() == Level.OVERWORLD;
                } else {
                    // Other gates count as entered when the player is out of the overworld, or
                    // still in it but at least 32 blocks from the gate's recorded position 4 or
                    // more ticks after the start. If neither happens within 100 ticks, the session
                    // ends.
                    boolean changedDimension = !inOverworld;
                    boolean teleportedFarInSameDimension = inOverworld
                            && now - started >= 4L
                            && distanceFromRaidOriginSqr(player, data) >= SAME_DIMENSION_TELEPORT_DISTANCE_SQR;
                    if (!changedDimension && !teleportedFarInSameDimension) {
                        if (now - started >= FAILED_ENTRY_GRACE_TICKS) finishRaid(player, slrData);
                        continue;
                    }
                    confirmActiveEntry(player, activeGate, slrData, now);
                    entered = true;
                    inOverworld = player.level().dimension() == Level.OVERWORLD;
                }
            }

            // left_overworld never goes back to false during the session once it is set.
            if (!inOverworld) data.putBoolean("hs_active_gate_left_overworld", true);
            // The session ends when the player is back in the overworld within 16 blocks of the
            // gate's recorded position, at least 20 ticks after entry. Example: entered at tick
            // 500; standing beside the gate at tick 519 keeps the session, and at tick 520 it
            // ends.
            boolean returnedToPhysicalGate = inOverworld
                    && now - data.getLong("hs_active_gate_entered_at") >= POST_RAID_CONFIRMATION_TICKS
                    && distanceFromRaidOriginSqr(player, data) <= POST_RAID_OVERWORLD_CLEARANCE_SQR;
            if (returnedToPhysicalGate) {
                finishRaid(player, slrData);
                continue;
            }

            // Helpers are handled only after the location has been stable for 20 ticks. A jump
            // resets that timer and despawns them.
            boolean raidLocationSettled = updateTransitionTracking(player, data, now);
            if (!raidLocationSettled) continue;

            // ensureRaidHelpers and tickRaidSquad each act only on ticks divisible by 5.
            ensureRaidHelpers(player, slrData, now);
            tickRaidSquad(player, now);
        }
    }

    /**
     * Marks the session entered exactly once; the entered flag makes any later call return early.
     * A fresh raid writes occupancy onto the gate, while a joined raid adds this player to the
     * gate roster. The pending marker is removed either way, and a paid permit is finalized with
     * an approval message.
     */
    private static void confirmActiveEntry(ServerPlayer player, Entity gate,
            GuildSavedData slrData, long now) {
        if (player == null || gate == null) return;
        CompoundTag playerData = player.getPersistentData();
        if (playerData.getBoolean("hs_active_gate_entered")) return;

        playerData.putBoolean("hs_active_gate_entered", true);
        playerData.putLong("hs_active_gate_entered_at", now);
        if (player.level().dimension() != Level.OVERWORLD) {
            playerData.putBoolean("hs_active_gate_left_overworld", true);
        }
        if (!playerData.getBoolean("hs_active_gate_joined_existing")) {
            commitFreshRaidEntry(player, gate, slrData, now);
        } else {
            attachPlayerToOccupiedParty(player, gate);
        }
        clearPendingEntry(gate);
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

    /**
     * Writes the gate's occupancy from the session: a new random party id shared with the player's
     * session, the party type (SOLO when blank), the player as owner, the guild when it still
     * exists, and a members list. The list starts with the player and has one row per helper.
     * Independent helpers are taken off world presence, get their contract counted and their
     * reservation cleared, and every listed helper with a profile moves to RAIDING.
     */
    private static void commitFreshRaidEntry(ServerPlayer player, Entity gate,
            GuildSavedData slrData, long now) {
        if (player == null || gate == null || gate.isRemoved()) return;
        CompoundTag playerData = player.getPersistentData();
        CompoundTag gateData = gate.getPersistentData();
        String partyType = playerData.getString("hs_active_gate_party_type");
        if (partyType.isBlank()) partyType = "SOLO";
        gateData.putBoolean("hs_raid_occupied", true);
        // Each commit creates a new party id, so a later raid on the same gate does not share an
        // id with this one.
        UUID partyId = UUID.randomUUID();
        gateData.putUUID("hs_raid_party_id", partyId);
        playerData.putUUID("hs_active_gate_party_id", partyId);
        gateData.putString("hs_raid_party_type", partyType);
        gateData.putUUID("hs_raid_party_owner", player.getUUID());
        gateData.putString("hs_raid_party_owner_name", player.getName().getString());
        gateData.putLong("hs_raid_party_started", now);
        UUID guildId = playerData.hasUUID("hs_active_gate_guild")
                ? playerData.getUUID("hs_active_gate_guild") : null;
        // A guild id whose guild no longer exists leaves the gate without guild keys, so the raid
        // shows as guildless.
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
        CompoundTag self = new CompoundTag();
        self.putUUID("id", player.getUUID());
        self.putString("name", player.getName().getString());
        self.putString("kind", "PLAYER");
        members.add(self);
        for (int i = 0; i < helperRows.size(); i++) {
            CompoundTag helperRow = helperRows.getCompound(i);
            // Rows without an id are skipped rather than written as nameless members.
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
        // For a player party, the lobby is copied into the active raid and its members are
        // appended to this roster before the roster is stored. The lobby is finished only after
        // the store.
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

    /**
     * Gives the joining player the raid's party id and adds one PLAYER row with the join tick to
     * the gate roster. An existing PLAYER row with the same id makes it return first, so a rejoin
     * does not duplicate the player.
     */
    private static void attachPlayerToOccupiedParty(ServerPlayer player, Entity gate) {
        if (player == null || gate == null || !isOccupied(gate)) return;

        CompoundTag gt = gate.getPersistentData();
        if (gt.hasUUID("hs_raid_party_id")) {
            player.getPersistentData().putUUID("hs_active_gate_party_id", gt.getUUID("hs_raid_party_id"));
        }

        // 10 is the compound-tag list type. The list is edited and then stored back under the same
        // key.
        ListTag members = gt.getList("hs_raid_party_members", 10);
        for (int i = 0; i < members.size(); i++) {
            CompoundTag row = members.getCompound(i);
            if (row.hasUUID("id")
                    && player.getUUID().equals(row.getUUID("id"))
                    && "PLAYER".equals(row.getString("kind"))) {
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
     * Rebuilds the roster without this player's PLAYER row. Rows of other kinds are kept even if
     * they carry the same id, and rows without an id are always kept.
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
     * Only online players count, and only those whose session on this gate is confirmed as
     * entered. A teammate whose entry is still pending does not keep the raid alive.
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
     * When the leaving player owns the raid, ownership moves to the first other online player, in
     * player-list order, who has a confirmed session on this gate. With no such player the old
     * owner stays recorded.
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
     * A player leaves a raid that others still hold on this gate. Active player parties track their
     * membership themselves; only the ad-hoc member list kept on the gate is edited here.
     */
    private static void leaveSharedRaid(MinecraftServer server, Entity gate, UUID playerId) {
        if (!GateRaidPartyManager.isActivePlayerParty(gate)) {
            detachPlayerFromOccupiedParty(gate, playerId);
            transferPartyLeadershipIfNeeded(server, gate, playerId);
        }
        clearGateInteractionMarker(gate);
    }

    /**
     * Claims the gate for one entry in progress. The owner and start tick let beforeGateEntry and
     * cleanupStalePlayerOccupancies decide later whether the claim still has a live session behind
     * it.
     */
    private static void markPendingEntry(Entity gate, ServerPlayer player, long now) {
        if (gate == null || player == null) return;
        CompoundTag data = gate.getPersistentData();
        data.putBoolean("hs_gate_entry_pending", true);
        data.putUUID("hs_gate_entry_pending_owner", player.getUUID());
        data.putLong("hs_gate_entry_pending_started", now);
    }

    /**
     * A removed gate never reports pending, whatever its data says.
     */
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
     * true only for an online owner whose session names this gate. An offline or missing owner
     * makes an old pending marker releasable.
     */
    private static boolean hasMatchingActiveSession(MinecraftServer server, UUID ownerId, UUID gateId) {
        if (server == null || ownerId == null || gateId == null) return false;
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner == null) return false;
        CompoundTag data = owner.getPersistentData();
        return data.hasUUID("hs_active_gate") && gateId.equals(data.getUUID("hs_active_gate"));
    }

    /**
     * Wipes all entry-related state: both token maps; each online player's session, matchmaking,
     * Raid Finder and reservation keys; and the occupancy, pending marker, runtime and reservation
     * of every deployable gate in all loaded levels. Helper NPCs listed in sessions are discarded
     * first. Players who are offline at the time keep their stored keys.
     */
    public static void resetTransientState(MinecraftServer server) {
        BYPASS.clear();
        PROMPTED_AT.clear();
        lastOrphanHelperCleanupTick = Long.MIN_VALUE;

        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag playerData = player.getPersistentData();
            // Permit settlement uses the entered flag: a confirmed entry keeps the payment, and an
            // unconfirmed one is refunded. A refund that fails leaves the permit keys for a later
            // retry.
            boolean permitSettled = settlePendingSoloPermit(player, playerData,
                    playerData.getBoolean("hs_active_gate_entered"));
            // Helper NPCs are discarded while the session's NPC list is still readable; the list
            // key is removed just below.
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

        // Gates are reset in every loaded level, not only the overworld; gates that are not loaded
        // keep their data.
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
     * Ends a session and settles everything it touched. Session values are read first because the
     * keys are removed at the end. It refunds or keeps a permit, discards helper NPCs, rewards a
     * clear with reputation and career credit, and records shared raids with canonical hunters.
     * Then it either completes or leaves a joined raid, or, for a led raid, returns helpers and
     * releases or keeps the gate depending on whether other entered players remain.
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
        // The stored rank is clamped before it is used for rewards and completion.
        int gateRank = clampRank(playerData.getInt("hs_active_gate_rank"));
        long raidSessionStart = playerData.getLong("hs_active_gate_entered_at");
        // A session that never entered falls back to its start tick, so the raid key below still
        // differs between sessions.
        if (raidSessionStart <= 0L) raidSessionStart = playerData.getLong("hs_active_gate_started");
        ListTag helperRows = playerData.getList("hs_active_gate_helpers", 10);

        // NPCs are discarded, using the session's NPC list, before any gate decision.
        cleanupRaidHelpers(player.getServer(), playerData);

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
        GuildData guild = guildId == null || slrData == null ? null : slrData.getGuild(guildId);
        Entity gate = gateId == null || overworld == null ? null : GuildGateHelper.findGate(overworld, gateId);
        boolean otherActivePartyPlayers = gate != null
                && hasOtherActivePartyPlayers(player.getServer(), gate, player.getUUID());
        boolean gateCleared = false;
        // A clear counts only for an entered session whose gate id appears in the world's
        // GatesCleared text, found by a substring search on that text.
        if (enteredDungeon && gateId != null && overworld != null) {
            String cleared = SololevelingModVariables.MapVariables.get(overworld).GatesCleared;
            gateCleared = cleared != null && cleared.contains(gateId.toString());
        }
        // A registered player party whose other members are still active keeps its occupancy when
        // this member leaves without a clear.
        boolean preserveRegisteredPlayerParty = gate != null
                && !gateCleared
                && GateRaidPartyManager.isActivePlayerParty(gate)
                && GateRaidPartyManager.hasOtherActiveMember(gate, player.getUUID());

        // Rank-scaled reputation for clearing any gate while entered.
        if (gateCleared && societyData != null) {
            // Reputation shrinks as the player outranks the gate. Example: a rank-5 gate has base
            // 6, so a rank-6 player earns floor(6 × 0.7) = 4. A player three or more ranks above
            // earns 0 and gets no message.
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
            // A clear made by joining another guild's raid is recorded as external support. So is
            // any joined clear where either guild is unknown.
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

        // Shared-raid contacts are recorded only for canonical profiles, and only after a
        // confirmed entry.
        if (enteredDungeon && societyData != null && !persistentHelpers.isEmpty()) {
            String gateLabel = gate == null ? "" : GuildGateHelper.gateLabel(gate);
            // The raid key combines the gate id and the session start tick, for example raid:<gate
            // id>:4200, so all canonical helpers of one session share it.
            String raidKey = "raid:" + (gateId == null ? "unknown" : gateId.toString()) + ":" + raidSessionStart;
            for (UUID helperId : persistentHelpers) {
                SocietyHunterProfile profile = societyData.getHunterProfile(helperId);
                if (profile != null && profile.canonical) {
                    CanonicalContactManager.recordSharedRaid(
                            player, profile, gateRank, gateLabel, gateCleared, raidKey, societyData);
                }
            }
        }

        // On a clear, completion goes to the independent runtime, the NPC raid runtime or the
        // guild deployment handler according to the session flags. Without a clear, the player
        // only stops observing and leaves the shared raid. Helper statuses are not edited directly
        // in this branch.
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
                leaveSharedRaid(player.getServer(), gate, player.getUUID());
            }
        } else {
            // Helpers are returned only when no other entered player is still on this gate.
            // hs_deployed and hs_gate_raid statuses become idle; other statuses are kept.
            if (!otherActivePartyPlayers && guild != null) {
                for (UUID helperId : persistentHelpers) {
                    GuildHunter hunter = guild.getHunter(helperId);
                    if (hunter != null && ("hs_deployed".equalsIgnoreCase(hunter.status)
                            || "hs_gate_raid".equalsIgnoreCase(hunter.status))) {
                        hunter.status = "idle";
                    }
                }
            }
            // An entered session hands the whole helper list and the result to the life
            // simulation. Independent helpers also gain a contract success on a clear.
            if (!otherActivePartyPlayers && societyData != null && enteredDungeon && !persistentHelpers.isEmpty()) {
                if (gateCleared) {
                    for (UUID helperId : persistentHelpers) {
                        SocietyHunterProfile profile = societyData.getHunterProfile(helperId);
                        if (profile != null && profile.isIndependent()) {
                            profile.publicContractSuccesses += 1L;
                        }
                    }
                }
                // The random seed mixes gate id, player id and game time, so the same inputs give
                // the same sequence while different sessions differ.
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

            // Gate outcome: a clear removes occupancy but leaves the interaction marker. Remaining
            // teammates or a preserved player party lead to leaveSharedRaid. Otherwise the gate is
            // fully released for another entry.
            if (gate != null) {
                if (enteredDungeon && gateCleared) {
                    if (isOccupied(gate)) clearRaidOccupancy(gate);
                } else if (otherActivePartyPlayers || preserveRegisteredPlayerParty) {
                    leaveSharedRaid(player.getServer(), gate, player.getUUID());
                } else {
                    releaseGateForReentry(gate);
                }
            }
        }
        // The dungeon reservation is released only for a session that led the raid and whose
        // player party is not being kept for others.
        if (gate != null && !joinedExisting && !preserveRegisteredPlayerParty) {
            DungeonExpansionCompatibility.releaseReservation(player, gate);
        }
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
        // When a refund could not be paid, the permit keys survive, and
        // recoverStrandedSoloPermitRefund retries once the session key is gone.
        if (permitSettled || !playerData.getBoolean("hs_active_gate_permit_refund_pending")) {
            playerData.remove("hs_active_gate_permit_cost");
            playerData.remove("hs_active_gate_permit_refund_pending");
        }
        clearTransitionTracking(playerData);
        clearPendingPublicParty(player);
    }

    /**
     * Token maps start empty, and the helper and occupancy sweeps run at once instead of waiting
     * for the 200-tick cadence.
     */
    public static void onServerStarted(MinecraftServer server) {
        BYPASS.clear();
        PROMPTED_AT.clear();
        lastOrphanHelperCleanupTick = Long.MIN_VALUE;
        cleanupOrphanRaidHelpers(server);
        cleanupStalePlayerOccupancies(server);
    }

    /**
     * A session still stored at login is abandoned rather than resumed. Without a session, helpers
     * tagged with this player as owner are discarded and search state is cleared.
     */
    public static void onPlayerLoggedIn(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        // The refund retry runs before the session check, and it acts only when no session key
        // exists.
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

	/**
	 * Logging out abandons a session on the spot. In every case, owned helper NPCs, observer
	 * registrations, the Raid Finder destination and the player's token entries are then removed.
	 */
	public static void onPlayerLoggedOut(ServerPlayer player) {
		if (player != null && player.getServer() != null) {
			MinecraftServer server = player.getServer();
			if (player.getPersistentData().hasUUID("hs_active_gate")) {
				abandonInterruptedSession(player);
			} else {
				cleanupRaidHelpers(server, player.getPersistentData());
				clearMatchmaking(player);
				clearPendingPublicParty(player);
			}
			player.getPersistentData().remove("hs_raid_finder_gate");
			cleanupRaidHelpersOwnedBy(server, player.getUUID());
			removePlayerFromLoadedObservers(server, player.getUUID());
			removeTransientEntryState(player.getUUID());
		}
	}

	/**
	 * true only for an online player whose session joined this gate's existing raid and whose join
	 * flag matches the raid kind asked for.
	 */
	public static boolean isActiveRaidObserver(MinecraftServer server, UUID playerId, UUID gateId,
			boolean independentRaid) {
		if (server == null || playerId == null || gateId == null) {
			return false;
		}
		ServerPlayer player = server.getPlayerList().getPlayer(playerId);
		if (player == null) {
			return false;
		}
		CompoundTag data = player.getPersistentData();
		if (!data.hasUUID("hs_active_gate") || !gateId.equals(data.getUUID("hs_active_gate"))) {
			return false;
		}
		if (!data.getBoolean("hs_active_gate_joined_existing")) {
			return false;
		}
		return data.getBoolean(independentRaid
				? "hs_active_gate_joined_independent_raid"
				: "hs_active_gate_joined_live_raid");
	}

	/**
	 * Like finishRaid for a session cut short, but no clear is checked and no rewards or raid
	 * results are recorded. A joined session only stops observing and drops the interaction
	 * marker. A led session returns helpers when nobody else is entered, then keeps, releases or
	 * just unmarks the gate.
	 */
	private static void abandonInterruptedSession(ServerPlayer player) {
		if (player == null || player.getServer() == null) {
			return;
		}
		MinecraftServer server = player.getServer();
		CompoundTag playerData = player.getPersistentData();
		UUID gateId = playerData.hasUUID("hs_active_gate") ? playerData.getUUID("hs_active_gate") : null;
		UUID guildId = playerData.hasUUID("hs_active_gate_guild") ? playerData.getUUID("hs_active_gate_guild") : null;
		boolean joinedExisting = playerData.getBoolean("hs_active_gate_joined_existing");
		boolean likelyEntered = playerData.getBoolean("hs_active_gate_entered");
		// The entered flag decides the permit: a confirmed entry keeps the payment, and otherwise
		// it is refunded.
		settlePendingSoloPermit(player, playerData, likelyEntered);
		boolean joinedLiveNpcRaid = playerData.getBoolean("hs_active_gate_joined_live_raid");
		boolean joinedLiveIndependentRaid = playerData.getBoolean("hs_active_gate_joined_independent_raid");
		ListTag helperRows = playerData.getList("hs_active_gate_helpers", 10);
		cleanupRaidHelpers(server, playerData);
		cleanupRaidHelpersOwnedBy(server, player.getUUID());
		ServerLevel overworld = server.getLevel(Level.OVERWORLD);
		GuildSavedData slrData = overworld == null ? null : GuildSavedData.get(overworld);
		HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
		GuildData guild = guildId == null || slrData == null ? null : slrData.getGuild(guildId);
		Entity gate = gateId == null || overworld == null ? null : GuildGateHelper.findGate(overworld, gateId);
		boolean preservePlayerParty = gate != null
				&& GateRaidPartyManager.isActivePlayerParty(gate)
				&& GateRaidPartyManager.hasOtherActiveMember(gate, player.getUUID());
		boolean otherActivePartyPlayers = gate != null
				&& hasOtherActivePartyPlayers(server, gate, player.getUUID());
		if (joinedExisting) {
			if (gate != null) {
				if (joinedLiveNpcRaid) {
					GateWorldRuntime.setObservedByPlayer(gate, player.getUUID(), false);
				}
				if (joinedLiveIndependentRaid) {
					IndependentHunterWorldRuntime.setObservedByPlayer(
							gate, player.getUUID(), false);
				}
				clearGateInteractionMarker(gate);
			}
		} else {
			// The loop condition skips all helper release while another player is still entered on
			// this gate.
			for (int i = 0; !otherActivePartyPlayers && i < helperRows.size(); i++) {
				CompoundTag row = helperRows.getCompound(i);
				if (!row.hasUUID("id")) {
					continue;
				}
				UUID helperId = row.getUUID("id");
				if (guild != null) {
					GuildHunter hunter = guild.getHunter(helperId);
					if (hunter != null && ("hs_deployed".equalsIgnoreCase(hunter.status)
							|| "hs_gate_raid".equalsIgnoreCase(hunter.status))) {
						hunter.status = "idle";
					}
				}
				if (societyData != null) {
					SocietyHunterProfile profile = societyData.getHunterProfile(helperId);
					if (profile != null) {
						profile.releaseToIdleIfNotInjured();
					}
				}
			}
			if (gate != null) {
				// The gate is released only if this player owns its occupancy or its pending
				// marker. Otherwise only the interaction marker is removed, and another player's
				// raid is left as it is.
				if (otherActivePartyPlayers || preservePlayerParty) {
					leaveSharedRaid(server, gate, player.getUUID());
				} else if (isOccupiedByPlayer(gate, player)
						|| (isEntryPending(gate)
						&& player.getUUID().equals(pendingEntryOwner(gate)))) {
					releaseGateForReentry(gate);
				} else {
					clearGateInteractionMarker(gate);
				}
			}
			if (slrData != null) slrData.markDirty();
			if (societyData != null) societyData.setDirty();
		}
		if (gate != null && !joinedExisting && !preservePlayerParty) {
			DungeonExpansionCompatibility.releaseReservation(player, gate);
		}
		if (gateId != null) {
			EntryToken token = new EntryToken(player.getUUID(), gateId);
			PROMPTED_AT.remove(token);
			BYPASS.remove(token);
		}
		clearActiveSessionData(playerData);
		clearMatchmaking(player);
		clearPendingPublicParty(player);
	}

	/**
	 * Returns true when nothing remains owed: no refund pending, entry succeeded, a zero cost, or
	 * a refund paid. It returns false only when the player is null or PlayerGuildFunds.add fails,
	 * and then the pending keys stay in place. Example: cost 4000, entry failed, add succeeds; the
	 * player sees the refund message and both keys are removed.
	 */
	private static boolean settlePendingSoloPermit(ServerPlayer player,
			CompoundTag playerData, boolean entrySucceeded) {
		if (playerData == null
				|| !playerData.getBoolean("hs_active_gate_permit_refund_pending")) {
			return true;
		}
		if (entrySucceeded) {
			finalizePendingSoloPermit(playerData);
			return true;
		}
		long amount = Math.max(0L,
				playerData.getLong("hs_active_gate_permit_cost"));
		if (amount <= 0L) {
			finalizePendingSoloPermit(playerData);
			return true;
		}
		if (player != null && PlayerGuildFunds.add(player, amount)) {
			player.displayClientMessage(
					Component.translatable("message.hunter_society.gate.solo_permit.refunded", amount),
					true);
			finalizePendingSoloPermit(playerData);
			return true;
		}
		return false;
	}

	private static void finalizePendingSoloPermit(CompoundTag playerData) {
		if (playerData == null) return;
		playerData.remove("hs_active_gate_permit_cost");
		playerData.remove("hs_active_gate_permit_refund_pending");
	}

	/**
	 * Retries a refund only when no session exists; a session still in progress settles its permit
	 * when it ends.
	 */
	private static void recoverStrandedSoloPermitRefund(ServerPlayer player) {
		if (player == null) return;
		CompoundTag data = player.getPersistentData();
		if (!data.getBoolean("hs_active_gate_permit_refund_pending")) return;
		if (!data.hasUUID("hs_active_gate")) {
			settlePendingSoloPermit(player, data, false);
		}
	}

	/**
	 * Removes the same key set as finishRaid, but keeps the permit keys while a refund is still
	 * pending.
	 */
	private static void clearActiveSessionData(CompoundTag playerData) {
		if (playerData == null) {
			return;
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
		if (!playerData.getBoolean("hs_active_gate_permit_refund_pending")) {
			playerData.remove("hs_active_gate_permit_cost");
			playerData.remove("hs_active_gate_permit_refund_pending");
		}
		clearTransitionTracking(playerData);
	}

	/**
	 * Limits spawn attempts. There is nothing to do when there are no helpers, when each helper
	 * already has an NPC row (dead helpers count), when more than 400 ticks have passed since the
	 * later of entry and the last transition, or on ticks not divisible by 5. Example: entered at
	 * 1000 with a last transition at 1100; attempts run on multiples of 5 up to tick 1500.
	 */
	private static void ensureRaidHelpers(ServerPlayer player, GuildSavedData slrData, long now) {
		if (player == null) {
			return;
		}
		CompoundTag playerData = player.getPersistentData();
		ListTag helperIds = playerData.getList("hs_active_gate_helpers", 10);
		if (helperIds.isEmpty()) {
			return;
		}

		ListTag spawnedRows = playerData.getList("hs_active_gate_npcs", 10);
		Set<UUID> spawnedProfiles = new HashSet<>();
		for (int i = 0; i < spawnedRows.size(); i++) {
			CompoundTag row = spawnedRows.getCompound(i);
			if (row.hasUUID("profile")) {
				spawnedProfiles.add(row.getUUID("profile"));
			}
		}
		if (spawnedProfiles.size() >= helperIds.size()) {
			return;
		}

		long enteredAt = playerData.getLong("hs_active_gate_entered_at");
		long lastTransition = playerData.getLong("hs_active_gate_last_transition");
		long spawnWindowAnchor = Math.max(enteredAt, lastTransition);
		// An anchor of zero means neither time was recorded, and then the window never closes.
		if (spawnWindowAnchor > 0L && now - spawnWindowAnchor > HELPER_SPAWN_RETRY_TICKS) {
			return;
		}

		if (now % 5L != 0L) {
			return;
		}
		spawnRaidHelpers(player, slrData);
	}

	/**
	 * Spawns one tamed hunter NPC for each listed helper that has no row yet, in the level the
	 * player is currently in. It appends a row pairing the NPC id with the helper's profile id.
	 * Helpers with neither a society profile nor a guild record are skipped. Dead profiles get a
	 * row with no NPC, so they are not retried.
	 */
	private static void spawnRaidHelpers(ServerPlayer player, GuildSavedData slrData) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag playerData = player.getPersistentData();
		GuildData guild = null;
		if (slrData != null && playerData.hasUUID("hs_active_gate_guild")) {
			guild = slrData.getGuild(playerData.getUUID("hs_active_gate_guild"));
		}
		ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
		HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
		ListTag helperIds = playerData.getList("hs_active_gate_helpers", 10);
		if (helperIds.isEmpty()) {
			return;
		}
		ListTag spawned = new ListTag();
		// Existing rows are gathered into a new list, which is stored back with any new rows
		// appended.
		spawned.addAll(playerData.getList("hs_active_gate_npcs", 10));
		Set<UUID> alreadySpawnedProfiles = new HashSet<>();
		for (int i = 0; i < spawned.size(); i++) {
			CompoundTag row = spawned.getCompound(i);
			if (row.hasUUID("profile")) {
				alreadySpawnedProfiles.add(row.getUUID("profile"));
			}
		}
		int spawnedNow = 0;
		for (int i = 0; i < helperIds.size(); i++) {
			CompoundTag helperTag = helperIds.getCompound(i);
			if (!helperTag.hasUUID("id")) {
				continue;
			}
			UUID helperId = helperTag.getUUID("id");
			if (isHelperAlreadySpawned(alreadySpawnedProfiles, helperId)) {
				continue;
			}
			SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(helperId);
			GuildHunter helper = guild == null ? null : guild.getHunter(helperId);
			if (profile == null && helper == null) {
				continue;
			}
			if (profile != null && profile.status == HunterLifeStatus.DEAD) {
				CompoundTag deadRow = new CompoundTag();
				deadRow.putUUID("profile", helperId);
				deadRow.putBoolean("dead", true);
				spawned.add(deadRow);
				alreadySpawnedProfiles.add(helperId);
				continue;
			}
			// Name, rank and class prefer the society profile, then the guild record, then Hunter,
			// E and Fighter.
			String name = profile != null && profile.name != null ? profile.name
					: helper != null && helper.name != null ? helper.name : "Hunter";
			String rank = profile != null && profile.rank != null ? profile.rank
					: helper != null && helper.rank != null ? helper.rank : "E";
			String hunterClass = profile != null && profile.hunterClass != null ? profile.hunterClass
					: helper != null && helper.hunterClass != null ? helper.hunterClass : "Fighter";
			// Helpers stand on a ring around the player by list index, with the radius alternating
			// between 1.35 and 1.80. Example with 4 helpers: index 1 sits at 90 degrees, 1.80
			// blocks out.
			double angle = Math.PI * 2.0D * i / Math.max(1, helperIds.size());
			double radius = 1.35D + i % 2 * 0.45D;
			double spawnX = player.getX() + Math.cos(angle) * radius;
			double spawnZ = player.getZ() + Math.sin(angle) * radius;
			BlockPos spawnPos = BlockPos.containing(spawnX, player.getY(), spawnZ);
			HunterEntity npc = SololevelingModEntities.HUNTER.get()
					.spawn(level, spawnPos, MobSpawnType.MOB_SUMMONED);
			// A failed spawn adds no row, so the helper is tried again on a later attempt inside
			// the window.
			if (npc == null) {
				continue;
			}
			npc.moveTo(spawnX, player.getY(), spawnZ, player.getYRot(), 0.0F);
			npc.getEntityData().set(HunterEntity.DATA_Rank, rank);
			npc.getEntityData().set(HunterEntity.DATA_HunterClass, hunterClass);
			npc.setCustomName(Component.literal(name));
			npc.setCustomNameVisible(true);
			npc.setPersistenceRequired();
			npc.tame(player);
			npc.setOrderedToSit(false);
			// The hs_party_owner tag links the NPC to this player for cleanup, ally checks and
			// hostility tests. hs_raid_slot fixes its place in the order tickRaidSquad uses.
			npc.getPersistentData().putBoolean("hs_raid_helper", true);
			npc.getPersistentData().putString("hs_profile_id", helperId.toString());
			npc.getPersistentData().putUUID("hs_party_owner", player.getUUID());
			npc.getPersistentData().putInt("hs_raid_slot", i);
			// Helpers with a profile take their visual, AI, equipment and combat settings from it.
			// Guild-only helpers get rank and class stats from applyHelperCombatProfile.
			if (profile != null) {
				npc.getPersistentData().putString("hs_display_name", name);
				npc.getPersistentData().putString("hs_rank", rank);
				npc.getPersistentData().putString("hs_class", hunterClass);
				npc.getPersistentData().putLong("hs_power", Math.max(1L, profile.power));
				if (profile.slrGuildId != null) {
					npc.getPersistentData().putString("hs_guild_id", profile.slrGuildId.toString());
				}
				HunterPresenceManager.applyVisualIdentity(npc, profile);
				HunterCombatAIManager.applyProfile(npc, profile);
				HunterEquipmentManager.setRaidReady(npc, profile);
				HunterPresenceManager.applyCombatProfile(npc, profile);
			} else {
				applyHelperCombatProfile(npc, helper, null);
			}
			CompoundTag row = new CompoundTag();
			row.putUUID("id", npc.getUUID());
			row.putUUID("profile", helperId);
			spawned.add(row);
			alreadySpawnedProfiles.add(helperId);
			spawnedNow++;
		}
		// The list is stored even when nothing spawned, and society data is marked dirty either
		// way.
		playerData.put("hs_active_gate_npcs", spawned);
		if (societyData != null) {
			societyData.setDirty();
		}
		if (spawnedNow > 0) {
			// A session without a guild counts as an independent party for the message.
			boolean publicParty = !playerData.hasUUID("hs_active_gate_guild");
			String helperKey = publicParty
					? spawnedNow == 1
						? "message.hunter_society.gate.helpers.independent.one"
						: "message.hunter_society.gate.helpers.independent.many"
					: spawnedNow == 1
						? "message.hunter_society.gate.helpers.guild.one"
						: "message.hunter_society.gate.helpers.guild.many";
			player.displayClientMessage(Component.translatable(
					helperKey, spawnedNow), true);
		}
	}

	/**
	 * Every 5 ticks, splits the live helper NPCs by raid slot: the first two escort the player and
	 * the rest attack a shared target. If that would leave fewer than two attackers, all of them
	 * escort. Example: 3 helpers give 2 escorts and 1 attacker, so all 3 escort; 5 helpers give 2
	 * escorts and 3 attackers.
	 */
	private static void tickRaidSquad(ServerPlayer player, long now) {
		if (player == null || now % 5L != 0L || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag playerData = player.getPersistentData();
		ListTag rows = playerData.getList("hs_active_gate_npcs", 10);
		if (rows.isEmpty()) {
			return;
		}
		List<HunterEntity> hunters = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			CompoundTag row = rows.getCompound(i);
			if (!row.hasUUID("id")) {
				continue;
			}
			Entity entity = level.getEntity(row.getUUID("id"));
			if (entity instanceof HunterEntity hunter && hunter.isAlive()) {
				hunters.add(hunter);
			}
		}
		if (hunters.isEmpty()) {
			return;
		}
		hunters.sort(Comparator.comparingInt(h -> h.getPersistentData().getInt("hs_raid_slot")));
		int escortCount = Math.min(2, hunters.size());
		int assaultCount = hunters.size() - escortCount;
		if (assaultCount < 2) {
			escortCount = hunters.size();
		}
		// The shared target, the nearest hostile within 28 blocks of the player, is looked up only
		// when at least one attacker exists.
		LivingEntity sharedTarget =
				escortCount < hunters.size() ? findRaidTarget(level, player, 28.0D) : null;
		for (int i = 0; i < hunters.size(); i++) {
			HunterEntity hunter = hunters.get(i);
			boolean assault = i >= escortCount;
			double distanceToPlayer = hunter.distanceToSqr(player);
			// Any helper farther than 34 blocks from the player drops its target and runs back.
			if (distanceToPlayer > 34.0D * 34.0D) {
				hunter.setTarget(null);
				hunter.getNavigation().moveTo(player, 1.35D);
				continue;
			}
			// Escorts drop a target that has died or is more than 22 blocks from the player, then
			// pick the nearest hostile within 15 blocks. With no target they walk back when more
			// than 5 blocks away.
			if (!assault) {
				LivingEntity current = hunter.getTarget();
				if (current != null && (!current.isAlive()
						|| current.distanceToSqr(player) > 22.0D * 22.0D)) {
					hunter.setTarget(null);
					current = null;
				}
				if (current == null) {
					LivingEntity closeThreat =
							findRaidTarget(level, player, 15.0D);
					if (closeThreat != null) hunter.setTarget(closeThreat);
				}
				if (hunter.getTarget() == null && distanceToPlayer > 25.0D) {
					hunter.getNavigation().moveTo(player, 1.18D);
				}
				continue;
			}
			// Attackers all take the shared target. Without one, they follow the player when more
			// than 7 blocks away.
			if (sharedTarget != null && sharedTarget.isAlive()) {
				hunter.setTarget(sharedTarget);
			} else {
				hunter.setTarget(null);
				if (distanceToPlayer > 49.0D) {
					hunter.getNavigation().moveTo(player, 1.15D);
				}
			}
		}
	}

	/**
	 * Searches a box grown by radius on every axis around the player and returns the nearest
	 * hostile by squared distance. The box corners reach past radius, so a target somewhat farther
	 * than radius can be chosen.
	 */
	private static LivingEntity findRaidTarget(
			ServerLevel level, ServerPlayer player, double radius) {
		if (level == null || player == null) {
			return null;
		}
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity candidate : level.getEntitiesOfClass(
				LivingEntity.class,
				player.getBoundingBox().inflate(radius),
				entity -> isRaidHostile(entity, player))) {
			double distance = candidate.distanceToSqr(player);
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Other hunter NPCs are never hostile, and monsters always are. Any other mob counts as
	 * hostile only while it targets this player or one of this player's tagged helpers.
	 */
	private static boolean isRaidHostile(LivingEntity entity, ServerPlayer player) {
		if (entity == null || entity == player || !entity.isAlive()
				|| entity instanceof HunterEntity) {
			return false;
		}
		if (entity instanceof Enemy) {
			return true;
		}
		if (entity instanceof Mob mob) {
			LivingEntity target = mob.getTarget();
			if (target == player) return true;
			if (target instanceof HunterEntity hunter
					&& hunter.getPersistentData().hasUUID("hs_party_owner")
					&& player.getUUID().equals(hunter.getPersistentData()
							.getUUID("hs_party_owner"))) {
				return true;
			}
		}
		return false;
	}

    /**
     * Runs self-checks on the entry helpers using only in-memory state.
     */
    public static RuntimeDiagnostics runtimeDiagnostics() {
        // Each check adds to total before it runs, and adds to passed only when every condition in
        // it holds.
        int passed = 0;
        int total = 0;

        total++;
        if (GateEntryManager.parseUuid("not-a-gate") == null
                && GateEntryManager.parseUuid(UUID.randomUUID().toString()) != null) {
            passed++;
        }

        total++;
        // 144 is exactly in range, and 144.01 is out of range.
        if (GateEntryManager.isWithinEntryDistance(144.0D)
                && !GateEntryManager.isWithinEntryDistance(144.01D)) {
            passed++;
        }

        total++;
        if (GateEntryManager.canJoinOccupiedAction("join_occupied")
                && !GateEntryManager.canJoinOccupiedAction("solo")
                && !GateEntryManager.canJoinOccupiedAction("guild_help")) {
            passed++;
        }

        total++;
        Set<UUID> helpers = new HashSet<>();
        UUID helperId = UUID.randomUUID();
        boolean firstSpawnAllowed = !GateEntryManager.isHelperAlreadySpawned(helpers, helperId);
        helpers.add(helperId);
        boolean retryRejected = GateEntryManager.isHelperAlreadySpawned(helpers, helperId);
        if (firstSpawnAllowed && retryRejected && helpers.size() == 1) {
            passed++;
        }

        total++;
        long now = 10_000L;
        // Boundary of isExpired: an age of exactly 100 is live, 101 is expired, and a stamp one
        // tick in the future counts as expired.
        if (!GateEntryManager.isExpired(now, now - 100L, 100L)
                && GateEntryManager.isExpired(now, now - 100L - 1L, 100L)
                && GateEntryManager.isExpired(now - 1L, now, 100L)) {
            passed++;
        }

        UUID cleanupPlayer = UUID.randomUUID();
        UUID survivorPlayer = UUID.randomUUID();
        EntryToken expiredBypass = new EntryToken(cleanupPlayer, UUID.randomUUID());
        EntryToken freshBypass = new EntryToken(survivorPlayer, UUID.randomUUID());
        EntryToken expiredPrompt = new EntryToken(cleanupPlayer, UUID.randomUUID());
        EntryToken freshPrompt = new EntryToken(survivorPlayer, UUID.randomUUID());
        // The injected tokens use fresh random UUIDs and are removed in finally, so the live maps
        // are left unchanged even if a check throws.
        try {
            // Each map gets one stamp just past its TTL and one current stamp; pruning should keep
            // only the current ones.
            BYPASS.put(expiredBypass, now - 100L - 1L);
            BYPASS.put(freshBypass, now);
            PROMPTED_AT.put(expiredPrompt, now - 1200L - 1L);
            PROMPTED_AT.put(freshPrompt, now);
            pruneTransientEntryState(now);
            total++;
            if (!BYPASS.containsKey(expiredBypass)
                    && BYPASS.containsKey(freshBypass)
                    && !PROMPTED_AT.containsKey(expiredPrompt)
                    && PROMPTED_AT.containsKey(freshPrompt)) {
                passed++;
            }

            // Removing the survivor's entries should also clear both of its fresh tokens.
            removeTransientEntryState(survivorPlayer);
            total++;
            if (!BYPASS.containsKey(freshBypass) && !PROMPTED_AT.containsKey(freshPrompt)) {
                passed++;
            }
        } finally {
            BYPASS.remove(expiredBypass);
            BYPASS.remove(freshBypass);
            PROMPTED_AT.remove(expiredPrompt);
            PROMPTED_AT.remove(freshPrompt);
        }

        total++;
        CompoundTag gateData = new CompoundTag();
        gateData.putBoolean("hs_raid_occupied", true);
        gateData.putUUID("hs_raid_party_id", UUID.randomUUID());
        gateData.putString("hs_raid_party_type", "SOLO");
        gateData.putUUID("hs_raid_party_owner", UUID.randomUUID());
        gateData.putString("hs_raid_party_owner_name", "Self-Test");
        gateData.putUUID("hs_raid_party_guild", UUID.randomUUID());
        gateData.putString("hs_raid_party_guild_name", "Self-Test Guild");
        gateData.putLong("hs_raid_party_started", now);
        gateData.put("hs_raid_party_members", new ListTag());
        gateData.putBoolean("slr_guild_gate_interacted", true);
        // Uses the tag overload, so GateRaidPartyManager metadata is not involved. The check
        // expects every occupancy key and the interaction marker to be gone.
        GateEntryManager.releaseGateForReentry(gateData);
        if (!gateData.contains("hs_raid_occupied") && !gateData.contains("hs_raid_party_id")
                && !gateData.contains("hs_raid_party_type") && !gateData.contains("hs_raid_party_owner")
                && !gateData.contains("hs_raid_party_members") && !gateData.contains("slr_guild_gate_interacted")) {
            passed++;
        }

        total++;
        // Only interacted, unoccupied and unreserved returns true.
        if (GateEntryManager.shouldRecoverStaleInteraction(false, false, true)
                && !GateEntryManager.shouldRecoverStaleInteraction(true, false, true)
                && !GateEntryManager.shouldRecoverStaleInteraction(false, true, true)
                && !GateEntryManager.shouldRecoverStaleInteraction(false, false, false)) {
            passed++;
        }

        return new RuntimeDiagnostics(passed, total);
    }

    /**
     * total is 9 when this comes from runtimeDiagnostics, and allPassed compares the two counts.
     */
    public record RuntimeDiagnostics(int passed, int total) {
        public boolean allPassed() {
            return passed == total;
        }
    }

    /**
     * Derives base attributes from rank (clamped to 1..6) and class, then scales health, damage
     * and armour by 0.9 + 0.0045 × level, with level capped at 100. spawnRaidHelpers passes a null
     * profile, so level is 1 and the scale is 0.9045. Example: a rank-4 Tanker gets health 54 ×
     * 1.4 × 0.9045 ≈ 68.4, armour (12 + 5) × 0.9045 ≈ 15.4 and damage 8.5 × 0.82 × 0.9045 ≈ 6.3.
     */
    private static void applyHelperCombatProfile(HunterEntity npc, GuildHunter helper, SocietyHunterProfile profile) {
        int rank = helper == null ? 1 : Math.max(1, Math.min(6, helper.rankScore()));
        int level = profile == null ? 1 : Math.max(1, profile.level);
        double levelScale = 0.9D + (Math.min(100, level) * 0.0045D);

        double baseHealth = switch (rank) {
            case 2 -> 30.0D;
            case 3 -> 40.0D;
            case 4 -> 54.0D;
            case 5 -> 72.0D;
            case 6 -> 96.0D;
            default -> 24.0D;
        };
        double baseDamage = switch (rank) {
            case 2 -> 4.0D;
            case 3 -> 6.0D;
            case 4 -> 8.5D;
            case 5 -> 12.0D;
            case 6 -> 16.0D;
            default -> 3.0D;
        };
        double baseArmor = switch (rank) {
            case 2 -> 7.0D;
            case 3 -> 9.0D;
            case 4 -> 12.0D;
            case 5 -> 16.0D;
            case 6 -> 20.0D;
            default -> 5.0D;
        };
        double speed = 0.29D;

        // Class adjusts the base stats; the level multiplier then applies equally to every role.
        String role = normalizeClass(helper == null ? null : helper.hunterClass);
        if (role.equals("Tanker")) { baseHealth *= 1.40D; baseArmor += 5.0D; baseDamage *= 0.82D; }
        else if (role.equals("Healer")) { baseHealth *= 1.05D; baseDamage *= 0.78D; }
        else if (role.equals("Assassin")) { baseDamage *= 1.13D; speed = 0.34D; }
        else if (role.equals("Mage")) { baseDamage *= 1.12D; }
        else if (role.equals("Ranger")) { speed = 0.315D; }

        // Health is at least 20 and damage at least 2, and health is then refilled to the new
        // maximum.
        setBase(npc, Attributes.MAX_HEALTH, Math.max(20.0D, baseHealth * levelScale));
        setBase(npc, Attributes.ATTACK_DAMAGE, Math.max(2.0D, baseDamage * levelScale));
        setBase(npc, Attributes.ARMOR, Math.max(0.0D, baseArmor * levelScale));
        setBase(npc, Attributes.MOVEMENT_SPEED, speed);
        npc.setHealth(npc.getMaxHealth());
    }

    /**
     * Attributes the entity does not have are skipped.
     */
    private static void setBase(HunterEntity npc, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = npc.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }


    /**
     * Takes the player's current position and dimension as the baseline and stamps both
     * stable_since and last_transition with now, so settling starts from zero.
     */
    private static void initializeTransitionTracking(ServerPlayer player, CompoundTag data, long now) {
        if (player == null || data == null) return;
        data.putDouble("hs_active_gate_sample_x", player.getX());
        data.putDouble("hs_active_gate_sample_y", player.getY());
        data.putDouble("hs_active_gate_sample_z", player.getZ());
        data.putString("hs_active_gate_sample_dim", player.level().dimension().location().toString());
        data.putLong("hs_active_gate_stable_since", now);
        data.putLong("hs_active_gate_last_transition", now);
    }

    private static boolean updateTransitionTracking(ServerPlayer player, CompoundTag data, long now) {
        if (player == null || data == null) return false;
        // Missing baseline keys are written, and the call reports the location as unsettled.
        if (!data.contains("hs_active_gate_sample_x")
                || !data.contains("hs_active_gate_sample_y")
                || !data.contains("hs_active_gate_sample_z")
                || !data.contains("hs_active_gate_sample_dim")) {
            initializeTransitionTracking(player, data, now);
            return false;
        }
        String currentDimension = player.level().dimension().location().toString();
        String previousDimension = data.getString("hs_active_gate_sample_dim");
        double dx = player.getX() - data.getDouble("hs_active_gate_sample_x");
        double dy = player.getY() - data.getDouble("hs_active_gate_sample_y");
        double dz = player.getZ() - data.getDouble("hs_active_gate_sample_z");
        // The step is measured against the previous call's sample, which is overwritten on each
        // call, so it covers the movement since the last tick loop.
        double stepDistanceSqr = dx * dx + dy * dy + dz * dz;
        long enteredAt = data.getLong("hs_active_gate_entered_at");
        // Within 120 ticks of entry a shorter jump already counts as a transition;
        // after that only a much larger jump (or a dimension change) does.
        boolean initialTeleportWindow = enteredAt <= 0L || now - enteredAt <= 120L;
        boolean dimensionChanged = !currentDimension.equals(previousDimension);
        // Early on, a 10-block jump counts as a transition; later only a 48-block jump does.
        // Example: 200 ticks after entry, a 50-block move (2500 ≥ 2304) is a transition and a
        // 40-block move (1600) is not.
        boolean majorTransition = dimensionChanged
                || (initialTeleportWindow && stepDistanceSqr >= 100.0D)
                || (!initialTeleportWindow && stepDistanceSqr >= 2304.0D);
        data.putDouble("hs_active_gate_sample_x", player.getX());
        data.putDouble("hs_active_gate_sample_y", player.getY());
        data.putDouble("hs_active_gate_sample_z", player.getZ());
        data.putString("hs_active_gate_sample_dim", currentDimension);
        // A transition restarts the settle timer and discards spawned helpers. ensureRaidHelpers
        // spawns them again beside the player once settled, inside its 400-tick window measured
        // from this transition.
        if (majorTransition) {
            data.putLong("hs_active_gate_stable_since", now);
            data.putLong("hs_active_gate_last_transition", now);
            if (data.contains("hs_active_gate_npcs", Tag.TAG_LIST) && !data.getList("hs_active_gate_npcs", Tag.TAG_COMPOUND).isEmpty()) {
                cleanupRaidHelpers(player.getServer(), data);
                data.remove("hs_active_gate_npcs");
            }
            return false;
        }
        long stableSince = data.getLong("hs_active_gate_stable_since");
        // A zero stable_since is set to now and counts as unsettled.
        if (stableSince <= 0L) {
            data.putLong("hs_active_gate_stable_since", now);
            return false;
        }
        // The location is settled once 20 ticks have passed: stable since tick 900 gives true from
        // tick 920.
        return now - stableSince >= RAID_LOCATION_SETTLE_TICKS;
    }

    private static void clearTransitionTracking(CompoundTag data) {
        if (data == null) return;
        data.remove("hs_active_gate_sample_x");
        data.remove("hs_active_gate_sample_y");
        data.remove("hs_active_gate_sample_z");
        data.remove("hs_active_gate_sample_dim");
        data.remove("hs_active_gate_stable_since");
        data.remove("hs_active_gate_last_transition");
    }


    /**
     * NPC guild and guild deployment raids store the guild owner's UUID as party owner, so those
     * types are excluded before the owner is compared with the player.
     */
    private static boolean isOccupiedByPlayer(Entity gate, ServerPlayer player) {
        if (gate == null || player == null) return false;
        CompoundTag data = gate.getPersistentData();
        String type = data.getString("hs_raid_party_type");
        if ("NPC_GUILD".equalsIgnoreCase(type)
                || "GUILD_DEPLOYMENT".equalsIgnoreCase(type)) return false;
        return data.hasUUID("hs_raid_party_owner") && player.getUUID().equals(data.getUUID("hs_raid_party_owner"));
    }

    /**
     * Read-only twin of the test in cleanupStalePlayerOccupancies. Only SOLO, GUILD_PARTY and
     * PUBLIC_PARTY occupancies can be stale, and any online player whose session names the gate,
     * entered or not, keeps it fresh.
     */
    private static boolean isStalePlayerOccupancy(MinecraftServer server, Entity gate) {
        if (server == null || gate == null || !GuildGateHelper.isDeployableGate(gate) || !isOccupied(gate)) return false;
        String type = occupiedPartyType(gate);
        if (!"SOLO".equalsIgnoreCase(type)
                && !"GUILD_PARTY".equalsIgnoreCase(type)
                && !"PUBLIC_PARTY".equalsIgnoreCase(type)) return false;
        for (ServerPlayer member : server.getPlayerList().getPlayers()) {
            CompoundTag pd = member.getPersistentData();
            if (pd.hasUUID("hs_active_gate") && gate.getUUID().equals(pd.getUUID("hs_active_gate"))) return false;
        }
        return true;
    }

    /**
     * Discards each NPC listed in the session by searching every loaded level and stopping at the
     * first match. NPCs that are not loaded are left, and the list itself is not edited here.
     */
    private static void cleanupRaidHelpers(MinecraftServer server, CompoundTag playerData) {
        if (server == null || playerData == null || !playerData.contains("hs_active_gate_npcs", Tag.TAG_LIST)) return;
        ListTag spawned = playerData.getList("hs_active_gate_npcs", Tag.TAG_COMPOUND);
        for (int i = 0; i < spawned.size(); i++) {
            CompoundTag row = spawned.getCompound(i);
            if (!row.hasUUID("id")) continue;
            UUID npcId = row.getUUID("id");
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(npcId);
                if (entity != null) {
                    if (entity instanceof HunterEntity hunter) CanonicalRulerVesselAI.cleanupForRemoval(level, hunter);
                    entity.discard();
                    break;
                }
            }
        }
    }

    private static void cleanupRaidHelpersOwnedBy(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) return;
        // Sweep every loaded level and discard only entities marked with this player's owner id.
        for (ServerLevel level : server.getAllLevels()) {
            // The entity list is copied first, so discarding does not disturb the iteration.
            for (Entity entity : new ArrayList<>(iterableEntities(level))) {
                CompoundTag data = entity.getPersistentData();
                if (data.getBoolean("hs_raid_helper") && data.hasUUID("hs_party_owner") && playerId.equals(data.getUUID("hs_party_owner"))) {
                    discardRaidHelper(level, entity);
                }
            }
        }
    }

    /**
     * Staging NPCs survive only while their gate is occupied by a GUILD_DEPLOYMENT party. Raid
     * helpers survive only while their owner is online with a session whose NPC list contains
     * them. Helpers without an owner are discarded.
     */
    private static void cleanupOrphanRaidHelpers(MinecraftServer server) {
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : new ArrayList<>(iterableEntities(level))) {
                CompoundTag data = entity.getPersistentData();
                if (data.getBoolean("hs_gate_staging_helper")) {
                    UUID gateId = data.hasUUID("hs_gate_staging_gate") ? data.getUUID("hs_gate_staging_gate") : null;
                    ServerLevel overworld = server.getLevel(Level.OVERWORLD);
                    Entity gate = gateId == null || overworld == null ? null : GuildGateHelper.findGate(overworld, gateId);
                    if (gate != null && !gate.isRemoved() && isOccupied(gate)
                            && "GUILD_DEPLOYMENT".equalsIgnoreCase(occupiedPartyType(gate))) continue;
                    entity.discard();
                    continue;
                }
                if (!data.getBoolean("hs_raid_helper")) continue;
                UUID ownerId = data.hasUUID("hs_party_owner") ? data.getUUID("hs_party_owner") : null;
                if (ownerId == null || !isTrackedRaidHelper(server, ownerId, entity.getUUID())) {
                    discardRaidHelper(level, entity);
                }
            }
        }
    }

    /**
     * Releases overworld gates whose claims no longer have a player behind them. This covers a
     * pending marker whose owner has no matching session, and a SOLO, GUILD_PARTY or PUBLIC_PARTY
     * occupancy with no online player holding a session on the gate. For such an occupancy,
     * rostered guild hunters in deployment statuses go idle and profiles are passed to
     * releaseToIdleIfNotInjured. Saved data is marked dirty only when something changed.
     */
    private static void cleanupStalePlayerOccupancies(MinecraftServer server) {
        if (server == null) return;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return;
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        boolean slrDirty = false;
        boolean societyDirty = false;
        for (Entity gate : overworld.getAllEntities()) {
            if (!GuildGateHelper.isDeployableGate(gate)) continue;
            // A gate released for its pending marker is no longer occupied, so the occupancy check
            // below skips it.
            if (isEntryPending(gate)) {
                UUID pendingOwnerId = pendingEntryOwner(gate);
                if (!hasMatchingActiveSession(server, pendingOwnerId, gate.getUUID())) {
                    DungeonExpansionCompatibility.releaseReservation(gate);
                    releaseGateForReentry(gate);
                }
            }
            if (!isOccupied(gate)) continue;
            String type = occupiedPartyType(gate);
            if (!"SOLO".equalsIgnoreCase(type)
                    && !"GUILD_PARTY".equalsIgnoreCase(type)
                    && !"PUBLIC_PARTY".equalsIgnoreCase(type)) continue;
            boolean anyActivePlayer = false;
            for (ServerPlayer member : server.getPlayerList().getPlayers()) {
                CompoundTag memberData = member.getPersistentData();
                if (memberData.hasUUID("hs_active_gate") && gate.getUUID().equals(memberData.getUUID("hs_active_gate"))) {
                    anyActivePlayer = true;
                    break;
                }
            }
            if (anyActivePlayer) continue;
            UUID guildId = occupiedGuildId(gate);
            GuildData guild = guildId == null ? null : slrData.getGuild(guildId);
            for (UUID hunterId : occupiedHunterIds(gate)) {
                if (guild != null) {
                    GuildHunter hunter = guild.getHunter(hunterId);
                    if (hunter != null && ("hs_deployed".equalsIgnoreCase(hunter.status)
                            || "hs_gate_raid".equalsIgnoreCase(hunter.status))) {
                        hunter.status = "idle";
                        slrDirty = true;
                    }
                }
                SocietyHunterProfile profile = societyData.getHunterProfile(hunterId);
                if (profile != null) {
                    profile.releaseToIdleIfNotInjured();
                    societyDirty = true;
                }
            }
            releaseGateForReentry(gate);
        }
        if (slrDirty) slrData.markDirty();
        if (societyDirty) societyData.setDirty();
    }

    /**
     * Copies the level's entity iterable into a list, giving callers a snapshot they can edit the
     * level around.
     */
    private static List<Entity> iterableEntities(ServerLevel level) {
        List<Entity> entities = new ArrayList<>();
        if (level == null) return entities;
        for (Entity entity : level.getAllEntities()) entities.add(entity);
        return entities;
    }

    /**
     * An NPC counts as tracked only if its owner is online, holds a session, and lists this entity
     * id in the session's NPC rows. An offline owner makes every helper of theirs an orphan.
     */
    private static boolean isTrackedRaidHelper(MinecraftServer server, UUID ownerId, UUID entityId) {
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner == null || entityId == null) return false;
        CompoundTag ownerData = owner.getPersistentData();
        if (!ownerData.hasUUID("hs_active_gate")) return false;
        ListTag spawned = ownerData.getList("hs_active_gate_npcs", Tag.TAG_COMPOUND);
        for (int i = 0; i < spawned.size(); i++) {
            CompoundTag row = spawned.getCompound(i);
            if (row.hasUUID("id") && entityId.equals(row.getUUID("id"))) return true;
        }
        return false;
    }

    private static void discardRaidHelper(ServerLevel level, Entity entity) {
        if (level == null || entity == null) return;
        if (entity instanceof HunterEntity hunter) CanonicalRulerVesselAI.cleanupForRemoval(level, hunter);
        entity.discard();
    }


    /**
     * Drops the player from the observer sets of every loaded gate running a live NPC or
     * independent raid, in every level. Gates that are not loaded keep their entries.
     */
    private static void removePlayerFromLoadedObservers(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!GuildGateHelper.isDeployableGate(entity)) continue;
                if (GateWorldRuntime.isLiveNpcRaid(entity)) {
                    GateWorldRuntime.setObservedByPlayer(entity, playerId, false);
                }
                if (IndependentHunterWorldRuntime.isLiveIndependentRaid(entity)) {
                    IndependentHunterWorldRuntime.setObservedByPlayer(entity, playerId, false);
                }
            }
        }
    }

    /**
     * Drops expired bypass and prompt entries.
     */
    private static void pruneTransientEntryState(long now) {
        BYPASS.entrySet().removeIf(entry -> isExpired(now, entry.getValue(), BYPASS_TTL_TICKS));
        PROMPTED_AT.entrySet().removeIf(entry -> isExpired(now, entry.getValue(), PROMPT_TTL_TICKS));
    }

    /**
     * violations sums the four counts; zero means the sweeps and pruning would find nothing to do.
     */
    public record RuntimeAudit(
            int orphanHelpers,
            int stalePlayerOccupancies,
            int expiredBypasses,
            int expiredPrompts) {
        public int violations() {
            return orphanHelpers + stalePlayerOccupancies + expiredBypasses + expiredPrompts;
        }
    }

    /**
     * Counts without changing anything. Orphan helpers follow the same rule as
     * cleanupOrphanRaidHelpers, but staging NPCs are not counted. Stale occupancies come from
     * isStalePlayerOccupancy and expired tokens from the TTLs. Without an overworld, now is 0, so
     * every positive stamp reads as from the future and counts as expired.
     */
    public static RuntimeAudit audit(MinecraftServer server) {
        if (server == null) return new RuntimeAudit(0, 0, 0, 0);
        int orphanHelpers = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                CompoundTag data = entity.getPersistentData();
                if (!data.getBoolean("hs_raid_helper")) continue;
                UUID ownerId = data.hasUUID("hs_party_owner") ? data.getUUID("hs_party_owner") : null;
                if (ownerId == null || !isTrackedRaidHelper(server, ownerId, entity.getUUID())) orphanHelpers++;
            }
        }
        int staleOccupancies = 0;
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld != null) {
            for (Entity gate : overworld.getAllEntities()) if (isStalePlayerOccupancy(server, gate)) staleOccupancies++;
        }
        long now = overworld == null ? 0L : overworld.getGameTime();
        int expiredBypasses = (int) BYPASS.values().stream().filter(created -> isExpired(now, created, BYPASS_TTL_TICKS)).count();
        int expiredPrompts = (int) PROMPTED_AT.values().stream().filter(created -> isExpired(now, created, PROMPT_TTL_TICKS)).count();
        return new RuntimeAudit(orphanHelpers, staleOccupancies, expiredBypasses, expiredPrompts);
    }

    /**
     * A stamp is expired when it is missing, lies in the future, or is more than ttl ticks old; an
     * age exactly equal to ttl is still live.
     */
    private static boolean isExpired(long now, Long created, long ttl) {
        return created == null || now < created || now - created > ttl;
    }

    /**
     * An interaction marker is treated as stale when the gate carries it but is neither occupied
     * nor reserved.
     */
    private static boolean shouldRecoverStaleInteraction(boolean occupied, boolean reserved, boolean interacted) {
        return interacted && !occupied && !reserved;
    }

    /**
     * Inclusive 12-block limit, compared on squared distance.
     */
    private static boolean isWithinEntryDistance(double distanceSqr) {
        return distanceSqr <= 144.0D;
    }

    /**
     * join_occupied is the only action accepted on an occupied gate.
     */
    private static boolean canJoinOccupiedAction(String normalizedAction) {
        return "join_occupied".equals(normalizedAction);
    }

    /**
     * A null set or a null id counts as not spawned.
     */
    private static boolean isHelperAlreadySpawned(Set<UUID> spawnedProfiles, UUID helperId) {
        return spawnedProfiles != null && helperId != null && spawnedProfiles.contains(helperId);
    }

    /**
     * Removes every token for this player across all gates.
     */
    private static void removeTransientEntryState(UUID playerId) {
        if (playerId == null) return;
        BYPASS.keySet().removeIf(token -> playerId.equals(token.playerId()));
        PROMPTED_AT.keySet().removeIf(token -> playerId.equals(token.playerId()));
    }

    /**
     * The attacker is the source's entity, else a projectile's owner, else the direct entity.
     * Damage counts as friendly fire when victim and attacker resolve to the same active gate.
     * Self-damage and client-side calls return false.
     */
    public static boolean isRaidFriendlyFire(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null || victim.level().isClientSide()) return false;
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (attacker == null && direct instanceof Projectile projectile) attacker = projectile.getOwner();
        if (attacker == null) attacker = direct;
        if (attacker == null || attacker == victim) return false;
        return areRaidAllies(victim, attacker);
    }

    /**
     * Allies share an active gate id, so a player who joined an existing raid and that raid's
     * leader count as allies.
     */
    public static boolean areRaidAllies(Entity first, Entity second) {
        if (first == null || second == null || first == second) return false;
        UUID firstParty = activeRaidKey(first);
        UUID secondParty = activeRaidKey(second);
        return firstParty != null && firstParty.equals(secondParty);
    }

    /**
     * Players map to their own session gate, and raid helper NPCs map to their online owner's
     * session gate. Everything else, including staging NPCs, maps to null.
     */
    private static UUID activeRaidKey(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            CompoundTag data = player.getPersistentData();
            return data.hasUUID("hs_active_gate") ? data.getUUID("hs_active_gate") : null;
        }
        CompoundTag data = entity.getPersistentData();
        if (!data.getBoolean("hs_raid_helper") || !data.hasUUID("hs_party_owner")) return null;
        MinecraftServer server = entity.level().getServer();
        ServerPlayer owner = server == null ? null : server.getPlayerList().getPlayer(data.getUUID("hs_party_owner"));
        return owner != null && owner.getPersistentData().hasUUID("hs_active_gate") ? owner.getPersistentData().getUUID("hs_active_gate") : null;
    }

    // Occupancy state.
    public static boolean isOccupied(Entity gate) {
        // A removed gate is never occupied, whatever its stored flag says.
        return gate != null && !gate.isRemoved() && gate.getPersistentData().getBoolean("hs_raid_occupied");
    }

    /**
     * Removes party metadata and occupancy keys but, unlike releaseGateForReentry, keeps any
     * pending-entry marker and the interaction marker.
     */
    public static void clearRaidOccupancy(Entity gate) {
        if (gate == null) return;
        GateRaidPartyManager.clearActivePartyMetadata(gate);
        clearRaidOccupancy(gate.getPersistentData());
    }

    /**
     * Full release: GateRaidPartyManager clears its active party metadata, then occupancy, the
     * pending marker and the interaction marker are removed.
     */
    public static void releaseGateForReentry(Entity gate) {
        if (gate == null) return;
        GateRaidPartyManager.clearActivePartyMetadata(gate);
        releaseGateForReentry(gate.getPersistentData());
    }

    /**
     * Tag-only variant used by the entity overload and by runtimeDiagnostics; it does not touch
     * GateRaidPartyManager state.
     */
    private static void releaseGateForReentry(CompoundTag data) {
        if (data == null) return;
        clearRaidOccupancy(data);
        data.remove("hs_gate_entry_pending");
        data.remove("hs_gate_entry_pending_owner");
        data.remove("hs_gate_entry_pending_started");
        clearGateInteractionMarker(data);
    }

    private static void clearGateInteractionMarker(Entity gate) {
        if (gate == null) return;
        clearGateInteractionMarker(gate.getPersistentData());
    }

    private static void clearGateInteractionMarker(CompoundTag data) {
        if (data == null) return;
        data.remove("slr_guild_gate_interacted");
    }

    private static void clearRaidOccupancy(CompoundTag data) {
        if (data == null) return;
        data.remove("hs_raid_occupied");
        data.remove("hs_raid_party_id");
        data.remove("hs_raid_party_type");
        data.remove("hs_raid_party_owner");
        data.remove("hs_raid_party_owner_name");
        data.remove("hs_raid_party_guild");
        data.remove("hs_raid_party_guild_name");
        data.remove("hs_raid_party_started");
        data.remove("hs_raid_party_members");
    }

    /**
     * Marks the gate as raided by an NPC guild under a new party id. The guild owner, or no one,
     * is stored as party owner, which is why isOccupiedByPlayer ignores this type. A null member
     * list and null members are skipped, and each member becomes a GUILD_HUNTER row.
     */
    public static void occupyForNpcGuild(Entity gate, GuildData guild, List<GuildHunter> members, long gameTime) {
        if (gate == null || guild == null || gate.isRemoved()) return;
        CompoundTag data = gate.getPersistentData();

        data.putBoolean("hs_raid_occupied", true);
        data.putUUID("hs_raid_party_id", UUID.randomUUID());
        data.putString("hs_raid_party_type", "NPC_GUILD");

        if (guild.ownerUUID != null) data.putUUID("hs_raid_party_owner", guild.ownerUUID);
        else data.remove("hs_raid_party_owner");

        data.putString("hs_raid_party_owner_name", guild.name == null ? "NPC Guild" : guild.name);
        data.putUUID("hs_raid_party_guild", guild.id);
        data.putString("hs_raid_party_guild_name", guild.name == null ? "NPC Guild" : guild.name);
        data.putLong("hs_raid_party_started", gameTime);

        ListTag rows = new ListTag();
        if (members != null) {
            for (GuildHunter hunter : members) {
                if (hunter == null) continue;
                CompoundTag row = new CompoundTag();
                row.putUUID("id", hunter.id);
                row.putString("name", hunter.name == null ? "Hunter" : hunter.name);
                row.putString("kind", "GUILD_HUNTER");
                rows.add(row);
            }
        }

        data.put("hs_raid_party_members", rows);
    }

    /**
     * Occupancy for a raid by independent hunters only: no owner, no guild id, fixed display
     * names, and one INDEPENDENT_HUNTER row per profile that has an id.
     */
    public static void occupyForIndependentRaid(
            Entity gate,
            List<SocietyHunterProfile> members,
            long gameTime
    ) {
        if (gate == null || gate.isRemoved()) return;
        CompoundTag data = gate.getPersistentData();

        data.putBoolean("hs_raid_occupied", true);
        data.putUUID("hs_raid_party_id", UUID.randomUUID());
        data.putString("hs_raid_party_type", "INDEPENDENT_RAID");
        data.remove("hs_raid_party_owner");
        data.putString("hs_raid_party_owner_name", "Independent Raid Party");
        data.remove("hs_raid_party_guild");
        data.putString("hs_raid_party_guild_name", "Independent Hunters");
        data.putLong("hs_raid_party_started", gameTime);

        ListTag rows = new ListTag();
        if (members != null) {
            for (SocietyHunterProfile profile : members) {
                if (profile == null || profile.hunterId == null) continue;

                CompoundTag row = new CompoundTag();
                row.putUUID("id", profile.hunterId);
                row.putString("name", profile.name == null ? "Hunter" : profile.name);
                row.putString("kind", "INDEPENDENT_HUNTER");
                rows.add(row);
            }
        }
        data.put("hs_raid_party_members", rows);
    }

    /**
     * Builds a GUILD_DEPLOYMENT occupancy from a guild team. Team members found in the guild
     * become GUILD_HUNTER rows. Online players that society data registers to the same guild and
     * team, and who hold no session, are added as PLAYER rows.
     */
    public static void occupyForGuildDeployment(Entity gate, GuildData guild, GuildTeam team, long gameTime) {
        if (gate == null || guild == null || team == null || gate.isRemoved()) return;

        // Team ids missing from the guild are dropped.
        List<GuildHunter> members = new ArrayList<>();
        for (java.util.UUID id : team.memberIds) {
            GuildHunter hunter = guild.getHunter(id);
            if (hunter != null) members.add(hunter);
        }

        CompoundTag data = gate.getPersistentData();
        data.putBoolean("hs_raid_occupied", true);
        data.putUUID("hs_raid_party_id", UUID.randomUUID());
        data.putString("hs_raid_party_type", "GUILD_DEPLOYMENT");
        if (guild.ownerUUID != null) data.putUUID("hs_raid_party_owner", guild.ownerUUID);
        else data.remove("hs_raid_party_owner");
        data.putString("hs_raid_party_owner_name", guild.name == null ? "Guild" : guild.name);
        data.putUUID("hs_raid_party_guild", guild.id);
        data.putString("hs_raid_party_guild_name", guild.name == null ? "Guild" : guild.name);
        data.putLong("hs_raid_party_started", gameTime);

        ListTag rows = new ListTag();
        for (GuildHunter hunter : members) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", hunter.id);
            row.putString("name", hunter.name == null ? "Hunter" : hunter.name);
            row.putString("kind", "GUILD_HUNTER");
            rows.add(row);
        }

        // Player rows need a server level; otherwise the roster lists hunters only.
        if (gate.level() instanceof ServerLevel level && level.getServer() != null) {
            ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
            HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
            if (societyData != null) {
                for (SocietyPlayerProfile profile : societyData.allPlayerProfiles()) {
                    if (profile == null
                            || profile.playerId == null
                            || profile.guildId == null
                            || profile.guildTeamId == null
                            || !guild.id.equals(profile.guildId)
                            || !team.id.equals(profile.guildTeamId)) {
                        continue;
                    }

                    ServerPlayer member = level.getServer().getPlayerList().getPlayer(profile.playerId);
                    if (member == null) continue;
                    if (member.getPersistentData().hasUUID("hs_active_gate")) continue;

                    CompoundTag row = new CompoundTag();
                    row.putUUID("id", member.getUUID());
                    row.putString("name", member.getName().getString());
                    row.putString("kind", "PLAYER");
                    rows.add(row);
                }
            }
        }

        data.put("hs_raid_party_members", rows);
    }

    // Guild staging
    public static void stageGuildDeployment(Entity gate, GuildData guild, GuildTeam team, HunterSocietySavedData societyData) {
        // Spawns display-only NPCs around the gate for each team member who is not dead: no AI,
        // invulnerable, persistent, and tagged with the staging keys. Earlier staging for this
        // gate is cleared first, so a repeat call replaces the NPCs rather than adding to them.
        if (gate == null || guild == null || team == null || gate.isRemoved()) return;
        if (!(gate.level() instanceof ServerLevel level)) return;

        clearGuildDeploymentStaging(gate);
        // Seeded from the gate id, so the same gate and the same team order produce the same
        // layout each time.
        Random random = new Random(gate.getUUID().getMostSignificantBits() ^ gate.getUUID().getLeastSignificantBits());
        List<double[]> usedPlacements = new ArrayList<>();

        int slot = 0;
        for (java.util.UUID helperId : team.memberIds) {
            GuildHunter helper = guild.getHunter(helperId);
            SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(helperId);

            if (helper == null && profile == null) continue;
            if (profile != null && profile.status == HunterLifeStatus.DEAD) continue;

            String name = profile != null && profile.name != null ? profile.name : helper != null && helper.name != null ? helper.name : "Hunter";
            String rank = profile != null && profile.rank != null ? profile.rank : helper != null && helper.rank != null ? helper.rank : "E";
            String hunterClass = profile != null && profile.hunterClass != null ? profile.hunterClass : helper != null && helper.hunterClass != null ? helper.hunterClass : "Fighter";

            // Each placement generator mixes the helper id, the gate id and the next value from
            // the gate's generator.
            long seed = helperId.getMostSignificantBits() ^ helperId.getLeastSignificantBits() ^ gate.getUUID().getLeastSignificantBits();
            Random placementRandom = new Random(seed ^ random.nextLong());
            double[] placement = pickStagingPlacement(gate, usedPlacements, placementRandom, slot);
            double spawnX = placement[0];
            double spawnZ = placement[1];
            float bodyYaw = (float) placement[2];
            BlockPos spawnPos = BlockPos.containing(spawnX, gate.getY(), spawnZ);

            HunterEntity npc = SololevelingModEntities.HUNTER.get().spawn(level, spawnPos, MobSpawnType.MOB_SUMMONED);
            // A failed spawn still advances the slot, so later members keep the positions their
            // slot gives them.
            if (npc == null) {
                slot++;
                continue;
            }

            npc.moveTo(spawnX, gate.getY(), spawnZ, bodyYaw, 0.0F);
            npc.setYHeadRot(bodyYaw + (float) (random.nextDouble() * 24.0D - 12.0D));
            npc.getEntityData().set(HunterEntity.DATA_Rank, rank);
            npc.getEntityData().set(HunterEntity.DATA_HunterClass, hunterClass);
            npc.setPersistenceRequired();
            npc.setNoAi(true);
            npc.setInvulnerable(true);

            CompoundTag npcData = npc.getPersistentData();
            npcData.putBoolean("hs_gate_staging_helper", true);
            npcData.putUUID("hs_gate_staging_gate", gate.getUUID());
            npcData.putString("hs_profile_id", helperId.toString());
            npcData.putString("hs_rank", rank);
            npcData.putString("hs_class", hunterClass);

            if (profile == null) {
                // Without a society profile the rank goes into the name; for example rank b and
                // name Hunter show as [B] Hunter.
                String visibleName = "[" + (rank == null || rank.isBlank() ? "E" : rank.toUpperCase(Locale.ROOT)) + "] " + name;
                npcData.putString("hs_display_name", visibleName);
                npc.setCustomName(Component.literal(visibleName));
            } else {
                npcData.putLong("hs_power", Math.max(1L, profile.power));
                if (profile.slrGuildId != null) npcData.putString("hs_guild_id", profile.slrGuildId.toString());
                // The leaderboard rank is stored only when it is positive; 0 (not ranked, or no
                // server) removes any old value.
                int worldRank = level.getServer() == null ? 0 : HunterWorldLeaderboard.rankOf(level.getServer().overworld(), profile.hunterId);
                if (worldRank > 0) npcData.putInt("hs_world_rank", worldRank);
                else npcData.remove("hs_world_rank");
                HunterPresenceManager.applyVisualIdentity(npc, profile);
                HunterEquipmentManager.setRaidReady(npc, profile);
            }

            npc.setCustomNameVisible(true);

            slot++;
        }
    }

    // Picks a spot in a ring around the gate, spread from earlier placements and roughly facing the gate.
    private static double[] pickStagingPlacement(Entity gate, List<double[]> usedPlacements, Random random, int slot) {
        double gateX = gate.getX();
        double gateZ = gate.getZ();
        double bestX = gateX + Math.cos(slot) * 3.0D;
        double bestZ = gateZ + Math.sin(slot) * 3.0D;
        double bestYaw = gate.getYRot();
        double bestScore = Double.NEGATIVE_INFINITY;

        // Up to 18 random points 2.35 to 4.5 blocks from the gate are scored by the squared
        // distance to the nearest earlier placement, minus 0.35 per block away from radius 3.3.
        // The first placement uses 9 as that distance. Sampling stops early once a point is at
        // least 1.5 blocks (2.25 squared) from every earlier one. Example: radius 4.3 with a
        // nearest squared distance of 4.0 scores 4.0 − 0.35 = 3.65.
        for (int attempt = 0; attempt < 18; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = 2.35D + random.nextDouble() * 2.15D;
            double x = gateX + Math.cos(angle) * radius;
            double z = gateZ + Math.sin(angle) * radius;

            double nearest = Double.MAX_VALUE;
            for (double[] used : usedPlacements) {
                double dx = x - used[0];
                double dz = z - used[1];
                double dist = dx * dx + dz * dz;
                if (dist < nearest) nearest = dist;
            }

            if (usedPlacements.isEmpty()) nearest = 9.0D;
            double score = nearest - Math.abs(radius - 3.3D) * 0.35D;
            if (score > bestScore) {
                bestScore = score;
                bestX = x;
                bestZ = z;
                // The yaw is computed from the spot toward the gate, with up to 20 degrees of
                // random offset either way.
                bestYaw = Math.toDegrees(Math.atan2(gateZ - z, gateX - x)) - 90.0D + (random.nextDouble() * 40.0D - 20.0D);
            }
            if (nearest >= 2.25D) break;
        }

        // The chosen spot is recorded, so later members spread away from it.
        usedPlacements.add(new double[] { bestX, bestZ });
        return new double[] { bestX, bestZ, bestYaw };
    }

    /**
     * Discards this gate's staging NPCs found within 24 blocks horizontally and 12 vertically of
     * the gate's box. Staged NPCs outside that box are left to cleanupOrphanRaidHelpers.
     */
    public static void clearGuildDeploymentStaging(Entity gate) {
        if (gate == null || !(gate.level() instanceof ServerLevel level)) return;
        java.util.UUID gateId = gate.getUUID();
        AABB area = gate.getBoundingBox().inflate(24.0D, 12.0D, 24.0D);
        for (HunterEntity hunter : new ArrayList<>(level.getEntitiesOfClass(HunterEntity.class, area))) {
            CompoundTag data = hunter.getPersistentData();
            if (!data.getBoolean("hs_gate_staging_helper") || !data.hasUUID("hs_gate_staging_gate")) continue;
            if (!gateId.equals(data.getUUID("hs_gate_staging_gate"))) continue;
            hunter.discard();
        }
    }

    /**
     * Only the first deployment naming this gate is used. If its team no longer exists, the gate
     * stays unoccupied.
     */
    private static void ensureDeploymentOccupancy(Entity gate, GuildSavedData slrData) {
        if (gate == null || gate.isRemoved() || slrData == null || isOccupied(gate)) return;
        GuildData raidingGuild = GuildGateHelper.findGuildRaidingGate(slrData, gate.getUUID().toString());
        if (raidingGuild == null) return;

        for (GuildDeployment deployment : raidingGuild.deployments) {
            if (deployment == null || !gate.getUUID().toString().equals(deployment.gateEntityUUID)) continue;
            GuildTeam team = raidingGuild.getTeam(deployment.teamId);
            if (team != null) occupyForGuildDeployment(gate, raidingGuild, team, gate.level() instanceof ServerLevel level ? level.getGameTime() : 0L);
            return;
        }
    }

    /**
     * Rows for non-player members, preferring society profile data over the guild record. Power
     * comes from the profile, else from hunterPower's rank fallback, and is at least 1.
     */
    private static ListTag occupiedRoster(Entity gate, GuildData guild, HunterSocietySavedData societyData) {
        ListTag result = new ListTag();
        if (gate == null) return result;
        for (UUID id : occupiedHunterIds(gate)) {
            SocietyHunterProfile profile = societyData == null ? null : societyData.getHunterProfile(id);
            GuildHunter hunter = guild == null ? null : guild.getHunter(id);
            CompoundTag row = new CompoundTag();
            row.putString("id", id.toString());
            row.putString("name", profile != null && profile.name != null ? profile.name : hunter != null && hunter.name != null ? hunter.name : "Hunter");
            row.putString("rank", profile != null && profile.rank != null ? profile.rank : hunter != null && hunter.rank != null ? hunter.rank : "E");
            row.putString("class", profile != null && profile.hunterClass != null ? profile.hunterClass : hunter != null && hunter.hunterClass != null ? hunter.hunterClass : "Fighter");
            row.putInt("level", profile == null ? 1 : Math.max(1, profile.level));
            row.putLong("power", profile == null ? (hunter == null ? 1L : Math.max(1L, hunterPower(hunter, societyData))) : Math.max(1L, profile.power));
            row.putBoolean("independent", profile != null && profile.isIndependent());
            result.add(row);
        }
        return result;
    }

    /**
     * PLAYER rows, with a live rating for online members. Offline members keep their stored name
     * and show power 0.
     */
    private static ListTag occupiedPlayerRoster(MinecraftServer server, Entity gate) {
        ListTag result = new ListTag();
        if (gate == null) return result;
        ListTag rows = gate.getPersistentData().getList("hs_raid_party_members", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag source = rows.getCompound(i);
            if (!source.hasUUID("id") || !"PLAYER".equals(source.getString("kind"))) continue;
            UUID id = source.getUUID("id");
            ServerPlayer member = server == null ? null : server.getPlayerList().getPlayer(id);
            CompoundTag row = new CompoundTag();
            row.putString("id", id.toString());
            row.putString("name", member != null ? member.getName().getString() : (source.getString("name").isBlank() ? "Player" : source.getString("name")));
            row.putBoolean("online", member != null);
            row.putBoolean("player", true);
            if (member != null) {
                PlayerRating rating = playerRating(member);
                row.putString("rank", rankName(rating.rankScore));
                row.putString("class", "PLAYER");
                row.putInt("level", Math.max(1, rating.level));
                row.putLong("power", Math.max(1L, rating.estimatedPower));
            } else {
                row.putString("rank", "-");
                row.putString("class", "PLAYER");
                row.putInt("level", 1);
                row.putLong("power", 0L);
            }
            result.add(row);
        }
        return result;
    }

    /**
     * False without society data or without a player profile.
     */
    private static boolean isNationalLevel(ServerPlayer player, HunterSocietySavedData societyData) {
        if (player == null || societyData == null) return false;
        SocietyPlayerProfile profile = societyData.getPlayerProfile(player.getUUID());
        return profile != null && profile.nationalLevel;
    }

    /**
     * Rules apply in order. The player must be within 64 blocks. A registered player party decides
     * by its own access rules. The raid's own guild may always join or rejoin. Independent raids
     * need rank eligibility and, from rank 7 for non-National players, power. National-Level
     * players then override. Rank 6 and above needs S-Rank, plus power from rank 7. Lower gates
     * need S-Rank or 1.75 × target power.
     */
    private static JoinAssessment assessOccupiedJoin(ServerPlayer player, Entity gate, GuildData playerGuild,
                                                     PlayerRating rating, HunterSocietySavedData societyData) {
        if (player == null || gate == null) return new JoinAssessment(false, "DENIED", "Raid access unavailable.");
        // 4096 = 64 blocks squared
        if (player.distanceToSqr(gate) > 4096.0D) {
            return new JoinAssessment(false, "TOO_FAR", "Move within 64 blocks of the Gate to join this raid party.");
        }
        if (GateRaidPartyManager.isActivePlayerParty(gate)) {
            ServerLevel overworld = player.getServer() == null ? null : player.getServer().getLevel(Level.OVERWORLD);
            GuildSavedData guilds = overworld == null ? null : GuildSavedData.get(overworld);
            if (GateRaidPartyManager.canJoinActiveParty(player, gate, guilds)) {
                boolean rejoin = GateRaidPartyManager.isActiveMember(gate, player.getUUID());
                return new JoinAssessment(true, rejoin ? "PLAYER_PARTY_REJOIN" : "PLAYER_PARTY_JOIN", rejoin
                        ? "You are registered in this player raid party and may re-enter the same Gate instance."
                        : "This player raid party accepts you. Join from within 64 blocks of the Gate.");
            }
            return new JoinAssessment(false, "PLAYER_PARTY_RESTRICTED", GateRaidPartyManager.activeJoinReason(player, gate, guilds));
        }

        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        UUID raidGuild = occupiedGuildId(gate);
        if (playerGuild != null && raidGuild != null && playerGuild.id.equals(raidGuild)) {
            return new JoinAssessment(true, "GUILD_REINFORCEMENT", "Your guild is already inside. You may join or rejoin the raid at any time.");
        }
        if ("INDEPENDENT_RAID".equalsIgnoreCase(occupiedPartyType(gate))) {
            boolean national = isNationalLevel(player, societyData);
            if (gateRank >= 6 && rating.rankScore < 6 && !national) {
                return new JoinAssessment(false, "S_RANK_RESTRICTED", "This high-rank public raid only accepts S-Rank or National-Level reinforcements.");
            }
            if (gateRank <= 6 && rating.rankScore < gateRank - 1) {
                return new JoinAssessment(false, "PUBLIC_RAID_RANK_RESTRICTED", "Your Hunter rank is too far below this Gate to reinforce the Independent raid party.");
            }
            // Beyond-S reinforcement power is 1.20 × target at rank 7, 1.45 at rank 8 and 1.75
            // above. Example with a target of 10000 at rank 8: 14500 power.
            if (gateRank >= 7 && !national) {
                long target = HunterProgressionRules.gateTeamPower(gateRank);
                double requirement = switch (gateRank) {
                    case 7 -> 1.20D;
                    case 8 -> 1.45D;
                    default -> 1.75D;
                };
                if (rating.estimatedPower < Math.round(target * requirement)) {
                    return new JoinAssessment(false, "BEYOND_S_REINFORCEMENT_RESTRICTED", "Your combat power is too low to reinforce this beyond-S raid.");
                }
            }
            return new JoinAssessment(true, "PUBLIC_RAID_REINFORCEMENT", "Independent Hunters are already raiding this Gate. You may join their public operation.");
        }
        boolean national = isNationalLevel(player, societyData);
        if (national) {
            return new JoinAssessment(true, "STRATEGIC_OVERRIDE", "National-Level intervention authority overrides normal guild raid exclusivity.");
        }
        long target = HunterProgressionRules.gateTeamPower(gateRank);
        if (gateRank >= 6) {
            if (rating.rankScore < 6) {
                return new JoinAssessment(false, "S_RANK_RESTRICTED", "Only S-Rank or National-Level Hunters may reinforce this high-rank Gate.");
            }
            double requirement = switch (gateRank) {
                case 6 -> 0.00D; case 7 -> 1.20D; case 8 -> 1.45D; default -> 1.75D;
            };
            // Rank 6 needs nothing beyond S-Rank; the gateRank test keeps the 0.00 multiplier from
            // being applied.
            if (gateRank != 6 && rating.estimatedPower < Math.round(target * requirement)) {
                return new JoinAssessment(false, "BEYOND_S_REINFORCEMENT_RESTRICTED", "This beyond-S Gate requires substantially greater combat power for external reinforcement.");
            }
            return new JoinAssessment(true, gateRank == 6 ? "S_RANK_REINFORCEMENT" : "BEYOND_S_REINFORCEMENT", "Your combat power qualifies you to reinforce this high-rank raid.");
        }
        // Below rank 6, a hunter under S-Rank needs overwhelming power: with a target of 2000, at
        // least 3500.
        if (rating.rankScore < 6 && rating.estimatedPower < Math.round(target * 1.75D)) {
            return new JoinAssessment(false, "RAID_EXCLUSIVE", "This Gate is assigned to another guild. Strategic intervention requires S-Rank or overwhelming combat power.");
        }
        return new JoinAssessment(true, "STRATEGIC_OVERRIDE", "Your combat power qualifies for Hunter Association emergency intervention authority.");
    }

    public static String occupiedPartyType(Entity gate) {
        return gate == null ? "" : gate.getPersistentData().getString("hs_raid_party_type");
    }

    public static UUID occupiedGuildId(Entity gate) {
        return gate == null || !gate.getPersistentData().hasUUID("hs_raid_party_guild")
                ? null : gate.getPersistentData().getUUID("hs_raid_party_guild");
    }

    /**
     * Lists up to 12 deployable overworld gates within 1024 blocks on each horizontal axis of the
     * player, or of world spawn when the player is in another dimension. Gates come nearest first,
     * and gates with mining rights are skipped. Each row carries location, occupancy, lobby
     * details, and a state with a reason taken from the first matching case: reserved party,
     * remote search, lobby, occupied join, registered destination, open gate, own guild's
     * assignment, reserved, entered, else LOCKED.
     */
    public static ListTag raidFinderRows(ServerPlayer player) {
        ListTag rows = new ListTag();
        if (player == null || player.getServer() == null) return rows;
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return rows;
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        GuildData playerGuild = slrData == null ? null : slrData.getGuildForPlayer(player.getUUID());
        PlayerRating rating = playerRating(player);
        Vec3Origin origin = finderOrigin(player, overworld);
        AABB area = new AABB(origin.x - 1024.0D, overworld.getMinBuildHeight(), origin.z - 1024.0D,
                origin.x + 1024.0D, overworld.getMaxBuildHeight(), origin.z + 1024.0D);
        List<Entity> gates = new ArrayList<>(overworld.getEntitiesOfClass(Entity.class, area, GuildGateHelper::isDeployableGate));
        gates.removeIf(candidate -> candidate == null || candidate.isRemoved());
        gates.sort(Comparator.comparingDouble(candidate -> horizontalDistanceSqr(origin.x, origin.z, candidate.getX(), candidate.getZ())));
        CompoundTag data = player.getPersistentData();
        UUID matchingGate = data.hasUUID("hs_gate_matchmaking_gate") ? data.getUUID("hs_gate_matchmaking_gate") : null;
        UUID pendingGate = data.hasUUID("hs_gate_pending_gate") ? data.getUUID("hs_gate_pending_gate") : null;
        UUID finderGate = data.hasUUID("hs_raid_finder_gate") ? data.getUUID("hs_raid_finder_gate") : null;
        for (Entity gate : gates) {
            if (rows.size() >= RAID_FINDER_MAX_ROWS) break;
            if (GateOperationsManager.isOwnedGate(gate)) continue;
            int rank = DungeonExpansionCompatibility.gateRank(gate);
            boolean occupied = isOccupied(gate);
            // Lobby cleanup runs for each listed gate before its lobby is read.
            GateRaidPartyManager.cleanup(gate, player.getServer());
            boolean playerLobby = !occupied && GateRaidPartyManager.hasLobby(gate);
            boolean interacted = GuildGateHelper.isGateInteracted(gate);
            // A dungeon reservation held by someone else counts as reserved.
            boolean reserved = GuildGateHelper.isGateReserved(gate) || !DungeonExpansionCompatibility.reservationAllows(player, gate);
            GuildData assignedGuild = slrData == null ? null : GuildGateHelper.findGuildRaidingGate(slrData, gate.getUUID().toString());
            CompoundTag row = new CompoundTag();
            row.putString("key", gate.getUUID().toString());
            row.putString("label", GuildGateHelper.gateLabel(gate));
            row.putInt("rank", rank);
            row.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(rank));
            row.putInt("x", gate.blockPosition().getX());
            row.putInt("y", gate.blockPosition().getY());
            row.putInt("z", gate.blockPosition().getZ());
            // Distance is horizontal and rounded to whole blocks.
            row.putInt("distance", (int) Math.round(Math.sqrt(horizontalDistanceSqr(origin.x, origin.z, gate.getX(), gate.getZ()))));
            row.putBoolean("occupied", occupied);
            row.putBoolean("playerLobby", playerLobby);
            row.putString("partyType", occupiedPartyType(gate));
            row.putString("playerLobbyAccess", playerLobby ? GateRaidPartyManager.lobbyAccessLabel(gate) : "");
            row.putInt("playerLobbyPlayers", playerLobby ? GateRaidPartyManager.lobbyPlayerCount(gate) : 0);
            row.putInt("playerLobbyMaxPlayers", playerLobby ? GateRaidPartyManager.lobbyMaxPlayers(gate) : 0);
            // Raid guild name falls back from the guild name to the owner name to the assigned guild
            String guildName = gate.getPersistentData().getString("hs_raid_party_guild_name");
            if (guildName.isBlank()) {
                guildName = gate.getPersistentData().getString("hs_raid_party_owner_name");
            }
            if (guildName.isBlank() && assignedGuild != null && assignedGuild.name != null) {
                guildName = assignedGuild.name;
            }
            row.putString("raidGuild", guildName);
            String state = "LOCKED";
            String reason = "This Gate is not currently available to you.";
            if (pendingGate != null && pendingGate.equals(gate.getUUID())
                    && remotePartyGateStillAvailable(player, gate, slrData) && hasPendingPublicParty(player, gate)) {
                state = "READY";
                reason = "Raid team reserved. Travel to these coordinates and interact with the Gate.";
            } else if (matchingGate != null && matchingGate.equals(gate.getUUID()) && data.getBoolean("hs_gate_matchmaking_remote")) {
                state = "SEARCHING";
                reason = "Searching the independent Hunter network for a suitable party.";
            } else if (playerLobby) {
                boolean nearby = GateRaidPartyManager.withinJoinDistance(player, gate);
                boolean member = GateRaidPartyManager.isLobbyMember(gate, player.getUUID());
                boolean canJoin = GateRaidPartyManager.canJoinLobby(player, gate, slrData);
                if (member) {
                    state = "PARTY_MEMBER";
                    reason = "You are already registered in this Gate raid party. Travel to the Gate to ready up.";
                } else if (nearby && canJoin) {
                    state = "JOIN_PARTY";
                    reason = "You are close enough to join this " + GateRaidPartyManager.lobbyAccessLabel(gate) + " raid party.";
                } else if (canJoin) {
                    state = "TRAVEL_PARTY";
                    reason = "Player raid party found. Travel within 64 blocks of the Gate to join.";
                } else {
                    state = "PARTY_LOCKED";
                    reason = "A " + GateRaidPartyManager.lobbyAccessLabel(gate) + " player raid party is preparing at this Gate.";
                }
            } else if (occupied) {
                JoinAssessment join = assessOccupiedJoin(player, gate, playerGuild, rating, societyData);
                if (join.allowed) {
                    state = "REGISTER";
                    reason = "You are eligible to reinforce this active raid.";
                } else {
                    reason = join.reason;
                }
            } else if (playerGuild != null && finderGate != null && finderGate.equals(gate.getUUID()) && !interacted
                    && (!reserved || assignedGuild != null && assignedGuild.id.equals(playerGuild.id))) {
                state = "REGISTERED";
                reason = "Raid destination registered. Travel to the displayed coordinates.";
            } else if (!interacted && !reserved && assignedGuild == null) {
                if (playerGuild == null) {
                    // Rank rule for guildless players: up to rank 6 the hunter may be one rank
                    // below the gate, and beyond rank 6 they need S-Rank or National-Level.
                    // Example: a rank-5 gate accepts rank 4 and up.
                    boolean rankAllowed = rank <= 6 ? rating.rankScore >= rank - 1
                            : rating.rankScore >= 6 || isNationalLevel(player, societyData);
                    if (rankAllowed) {
                        state = "FIND_TEAM";
                        reason = "Search remotely for an independent raid party.";
                    } else {
                        reason = "Your Hunter rank is too far below this Gate for public matchmaking.";
                    }
                } else {
                    state = "REGISTER";
                    reason = "Open Gate. Register it as your destination, then travel there for normal guild entry.";
                }
            } else if (assignedGuild != null && playerGuild != null && assignedGuild.id.equals(playerGuild.id)) {
                state = "REGISTER";
                reason = "Your guild has an operation assigned to this Gate.";
            } else if (reserved) {
                reason = "This Gate is reserved by another party.";
            } else if (interacted) {
                reason = "This Gate has already been entered.";
            }
            row.putString("state", state);
            row.putString("reason", reason == null ? "" : reason);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Reports the single most relevant Raid Finder target: a valid reserved party (READY, with
     * seconds left), else a remote search (SEARCHING), else a registered destination (REGISTERED).
     * The state is IDLE when there is none and UNAVAILABLE when the chosen gate is gone. An
     * invalid reservation is cleared here, together with its matching destination if it was
     * remote.
     */
    public static CompoundTag raidFinderState(ServerPlayer player) {
        CompoundTag state = new CompoundTag();
        state.putString("state", "IDLE");
        if (player == null || player.getServer() == null) return state;
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return state;
        CompoundTag data = player.getPersistentData();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        UUID gateId = null;
        if (data.hasUUID("hs_gate_pending_gate")) {
            UUID candidate = data.getUUID("hs_gate_pending_gate");
            Entity gate = GuildGateHelper.findGate(overworld, candidate);
            boolean remotePending = data.getBoolean("hs_gate_pending_remote");
            boolean viable = gate != null && remotePartyGateStillAvailable(player, gate, slrData);
            boolean pendingValid = viable && hasPendingPublicParty(player, gate);
            if (pendingValid) {
                gateId = candidate;
                state.putString("state", "READY");
                long max = remotePending ? 12000L : 1200L;
                // Example: a remote reservation 11990 ticks old has 10 ticks left, shown as (12000
                // − 11990 + 19) / 20 = 1 second.
                long elapsed = Math.max(0L, player.serverLevel().getGameTime() - data.getLong("hs_gate_pending_created"));
                // Remaining ticks converted to seconds, rounded up
                state.putLong("remaining", Math.max(0L, (max - elapsed + 19L) / 20L));
            } else {
                clearPendingPublicParty(player);
                if (remotePending && data.hasUUID("hs_raid_finder_gate") && candidate.equals(data.getUUID("hs_raid_finder_gate"))) {
                    data.remove("hs_raid_finder_gate");
                }
            }
        }
        if (gateId == null && data.hasUUID("hs_gate_matchmaking_gate") && data.getBoolean("hs_gate_matchmaking_remote")) {
            gateId = data.getUUID("hs_gate_matchmaking_gate");
            state.putString("state", "SEARCHING");
        }
        if (gateId == null && data.hasUUID("hs_raid_finder_gate")) {
            gateId = data.getUUID("hs_raid_finder_gate");
            state.putString("state", "REGISTERED");
        }
        if (gateId == null) return state;
        Entity gate = GuildGateHelper.findGate(overworld, gateId);
        if (gate != null && !gate.isRemoved()) {
            state.putString("gateKey", gateId.toString());
            state.putString("gate", GuildGateHelper.gateLabel(gate));
            state.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(DungeonExpansionCompatibility.gateRank(gate)));
            state.putInt("x", gate.blockPosition().getX());
            state.putInt("y", gate.blockPosition().getY());
            state.putInt("z", gate.blockPosition().getZ());
            return state;
        }
        state.putString("state", "UNAVAILABLE");
        return state;
    }

    /**
     * Horizontal search origin for the Raid Finder.
     */
    private record Vec3Origin(double x, double z) {}

    /**
     * Guild members, and anyone choosing an occupied gate, just get a registered destination.
     * Otherwise the gate must be open, unowned, unreserved and unassigned, and the player must
     * meet the rank rule. An immediate search then either reserves a team for 12000 ticks (10
     * minutes) or starts a remote search that tickMatchmaking continues wherever the player is.
     */
    public static String startRemoteMatchmaking(ServerPlayer player, String gateIdText) {
        if (player == null || player.getServer() == null) return "Player unavailable.";
        UUID gateId;
        try { gateId = UUID.fromString(gateIdText); }
        catch (Exception ignored) { return "Gate identifier is invalid."; }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return "Overworld unavailable.";
        Entity gate = GuildGateHelper.findGate(overworld, gateId);
        if (gate == null || gate.isRemoved() || !GuildGateHelper.isDeployableGate(gate)) return "That Gate is no longer available.";

        GuildSavedData guilds = GuildSavedData.get(overworld);
        if (guilds != null && guilds.getGuildForPlayer(player.getUUID()) != null) {
            return registerRaidFinderTarget(player, gateIdText);
        }

        if (isOccupied(gate)) return registerRaidFinderTarget(player, gateIdText);
        if (GateOperationsManager.isOwnedGate(gate)
                || GuildGateHelper.isGateInteracted(gate)) return "That Gate is no longer open for matchmaking.";
        if (GuildGateHelper.isGateReserved(gate)
                || !DungeonExpansionCompatibility.reservationAllows(player, gate)) return "That Gate is reserved by another party.";
        if (guilds != null && GuildGateHelper.findGuildRaidingGate(guilds, gateId.toString()) != null) return "That Gate is already assigned to a guild operation.";

        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        PlayerRating rating = playerRating(player);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        if ((gateRank <= 6 && rating.rankScore < gateRank - 1)
                || (gateRank > 6 && rating.rankScore < 6 && !isNationalLevel(player, societyData))) {
            return "Your Hunter rank is too far below this Gate for public matchmaking.";
        }

        // Earlier searches and reservations are dropped before the destination is set, so only one
        // target is active.
        clearMatchmaking(player);
        clearPendingPublicParty(player);
        CompoundTag data = player.getPersistentData();
        data.putUUID("hs_raid_finder_gate", gateId);
        long now = overworld.getGameTime();
        List<SocietyHunterProfile> helpers = selectIndependentHelpers(
                societyData, gateRank, rating.estimatedPower, helperSearchLimit(gateRank), now);
        long partyPower = rating.estimatedPower + profilePower(helpers);
        long requiredPower = Math.round(HunterProgressionRules.gateTeamPower(gateRank)
                * playerTeamPowerRatio(gateRank));
        boolean ready = helpers.size() >= minimumIndependentHelpers(gateRank)
                && partyPower >= requiredPower;
        String coords = coordinates(gate);
        if (ready) {
            storePendingPublicParty(player, gate, helpers, true);
            return "Raid team found and reserved for 10 minutes. Gate coordinates: " + coords + ".";
        }
        data.putUUID("hs_gate_matchmaking_gate", gateId);
        data.putLong("hs_gate_matchmaking_started", now);
        data.putBoolean("hs_gate_matchmaking_remote", true);
        return "Raid Finder started. Gate coordinates: " + coords + ". The Tablet will keep searching while you travel.";
    }

    /**
     * Checks only that the gate exists in the overworld; no eligibility check is made here.
     */
    public static String registerRaidFinderTarget(ServerPlayer player, String gateIdText) {
        if (player == null || player.getServer() == null) return "Player unavailable.";
        UUID gateId;
        try { gateId = UUID.fromString(gateIdText); }
        catch (Exception ignored) { return "Gate identifier is invalid."; }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        Entity gate = overworld == null ? null : GuildGateHelper.findGate(overworld, gateId);
        if (gate == null || gate.isRemoved()) return "That Gate is no longer available.";
        player.getPersistentData().putUUID("hs_raid_finder_gate", gateId);
        return "Raid destination registered. Coordinates: " + coordinates(gate) + ".";
    }

    /**
     * Besides clearing the destination, this releases any reserved helpers and stops any search.
     */
    public static String cancelRaidFinder(ServerPlayer player) {
        if (player == null) return "Player unavailable.";
        clearMatchmaking(player);
        clearPendingPublicParty(player);
        player.getPersistentData().remove("hs_raid_finder_gate");
        return "Raid Finder registration cleared.";
    }

    /**
     * Block coordinates formatted for chat, for example X 120 / Y 64 / Z -40.
     */
    private static String coordinates(Entity gate) {
        BlockPos p = gate.blockPosition();
        return "X " + p.getX() + " / Y " + p.getY() + " / Z " + p.getZ();
    }

    /**
     * Applies the same openness rules that startRemoteMatchmaking uses for guildless players. Null
     * guild data skips only the assignment check.
     */
    private static boolean remotePartyGateStillAvailable(ServerPlayer player, Entity gate, GuildSavedData guilds) {
        if (player == null || gate == null || gate.isRemoved()
                || !GuildGateHelper.isDeployableGate(gate)) return false;
        if (GateOperationsManager.isOwnedGate(gate)
                || isOccupied(gate) || GuildGateHelper.isGateInteracted(gate)) return false;
        if (GuildGateHelper.isGateReserved(gate)
                || !DungeonExpansionCompatibility.reservationAllows(player, gate)) return false;
        return guilds == null || GuildGateHelper.findGuildRaidingGate(guilds, gate.getUUID().toString()) == null;
    }

    private static double horizontalDistanceSqr(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }

    /**
     * Outside the overworld, world spawn is used as the origin for measuring distance to overworld
     * gates.
     */
    private static Vec3Origin finderOrigin(ServerPlayer player, ServerLevel overworld) {
        if (player.level().dimension() == Level.OVERWORLD) {
            return new Vec3Origin(player.getX(), player.getZ());
        }
        BlockPos spawn = overworld.getSharedSpawnPos();
        return new Vec3Origin(spawn.getX(), spawn.getZ());
    }

    /**
     * Non-player roster ids in stored order; rows of kind PLAYER or without an id are skipped.
     */
    public static List<UUID> occupiedHunterIds(Entity gate) {
        if (gate == null) return List.of();
        ListTag rows = gate.getPersistentData().getList("hs_raid_party_members", 10);
        List<UUID> result = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id") && !"PLAYER".equals(row.getString("kind"))) result.add(row.getUUID("id"));
        }
        return result;
    }

    /**
     * Local searches end when the player leaves the overworld, while remote ones continue. Every
     * 100 ticks the gate is checked again, local searches also end beyond 24 blocks, and a new
     * selection is tried. Success reserves the team (12000 ticks remote, 1200 local) and ends the
     * search. Otherwise a progress note is sent every 1200 ticks.
     */
    private static void tickMatchmaking(ServerPlayer player, ServerLevel overworld) {
        CompoundTag data = player.getPersistentData();
        if (!data.hasUUID("hs_gate_matchmaking_gate")) return;
        boolean remote = data.getBoolean("hs_gate_matchmaking_remote");
        if (!remote && player.level().dimension() != Level.OVERWORLD) {
            clearMatchmaking(player);
            return;
        }

        long now = player.serverLevel().getGameTime();
        // Only ticks divisible by 100 do work, such as 5000 and 5100.
        if (now % 100L != 0L) return;

        UUID gateId = data.getUUID("hs_gate_matchmaking_gate");
        Entity gate = GuildGateHelper.findGate(overworld, gateId);
        GuildSavedData guilds = GuildSavedData.get(overworld);
        boolean assignedElsewhere = guilds != null && GuildGateHelper.findGuildRaidingGate(guilds, gateId.toString()) != null;
        if (gate == null || gate.isRemoved() || isOccupied(gate) || GuildGateHelper.isGateInteracted(gate)
                || GuildGateHelper.isGateReserved(gate) || assignedElsewhere
                || !DungeonExpansionCompatibility.reservationAllows(player, gate)) {
            clearMatchmaking(player);
            if (remote) {
                if (data.hasUUID("hs_raid_finder_gate")
                        && gateId.equals(data.getUUID("hs_raid_finder_gate"))) {
                    data.remove("hs_raid_finder_gate");
                }
                player.displayClientMessage(Component.literal("Raid Finder: that Gate is no longer available."), false);
            }
            return;
        }

        if (!remote && player.distanceToSqr(gate) > 24.0 * 24.0) {
            clearMatchmaking(player);
            player.displayClientMessage(Component.translatable("message.hunter_society.gate.matchmaking_too_far"), true);
            return;
        }

        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        PlayerRating rating = playerRating(player);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        List<SocietyHunterProfile> helpers = selectIndependentHelpers(
                societyData, gateRank, rating.estimatedPower, helperSearchLimit(gateRank), now);
        long partyPower = rating.estimatedPower + profilePower(helpers);
        long requiredPower = Math.round(HunterProgressionRules.gateTeamPower(gateRank)
                * playerTeamPowerRatio(gateRank));
        boolean ready = helpers.size() >= minimumIndependentHelpers(gateRank)
                && partyPower >= requiredPower;
        if (ready) {
            storePendingPublicParty(player, gate, helpers, remote);
            clearMatchmaking(player);
            if (remote) {
                player.displayClientMessage(Component.literal("Raid Finder: party ready for 10 minutes • " + coordinates(gate)), false);
            } else {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player, gate, "Raid party found. Review the roster below, then confirm entry."));
            }
        } else if (now - data.getLong("hs_gate_matchmaking_started") >= 1200L) {
            if (remote) {
                player.displayClientMessage(Component.literal("Raid Finder: still searching • " + coordinates(gate)), false);
            } else {
                HunterSocietyNetwork.sendGateEntry(player, buildSnapshot(
                        player, gate, "Still searching: no suitable independent party is available yet."));
            }
            // Restarting the period makes the next progress note come 1200 ticks later instead of
            // on every 100-tick check.
            data.putLong("hs_gate_matchmaking_started", now);
        }
    }

    /**
     * Removes only the three matchmaking keys; reservations and the Raid Finder destination are
     * kept separately.
     */
    private static void clearMatchmaking(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().remove("hs_gate_matchmaking_gate");
        player.getPersistentData().remove("hs_gate_matchmaking_started");
        player.getPersistentData().remove("hs_gate_matchmaking_remote");
    }

    private static void storePendingPublicParty(
            ServerPlayer player, Entity gate, List<SocietyHunterProfile> helpers) {
        storePendingPublicParty(player, gate, helpers, false);
    }

    /**
     * Replaces any earlier reservation, then reserves each independent helper for this player and
     * gate until now plus the TTL. Helpers that are not independent or have no id are left out of
     * the stored rows. A remote reservation also sets the Raid Finder destination.
     */
    private static void storePendingPublicParty(
            ServerPlayer player, Entity gate, List<SocietyHunterProfile> helpers, boolean remote) {
        if (player == null || gate == null) return;
        clearPendingPublicParty(player);
        CompoundTag data = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        long ttl = remote ? 12000L : 1200L;
        long until = now + ttl;
        data.putUUID("hs_gate_pending_gate", gate.getUUID());
        data.putLong("hs_gate_pending_created", now);
        data.putBoolean("hs_gate_pending_remote", remote);
        if (remote) data.putUUID("hs_raid_finder_gate", gate.getUUID());

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData profiles = overworld == null ? null : HunterSocietySavedData.get(overworld);
        ListTag rows = new ListTag();
        if (helpers != null) {
            for (SocietyHunterProfile helper : helpers) {
                if (helper == null || helper.hunterId == null || !helper.isIndependent()) continue;
                helper.reservePublicContract(player.getUUID(), gate.getUUID(), until);
                CompoundTag row = new CompoundTag();
                row.putUUID("id", helper.hunterId);
                rows.add(row);
            }
        }
        data.put("hs_gate_pending_helpers", rows);
        if (profiles != null) profiles.setDirty();
    }

    /**
     * Confirms that the pending public party for this gate has not expired and
     * that every helper in it is still independent, available and reserved for
     * this player and gate. Clears the pending party when that is no longer so.
     */
    private static boolean hasPendingPublicParty(ServerPlayer player, Entity gate) {
        if (player == null || gate == null) return false;
        CompoundTag data = player.getPersistentData();
        if (!data.hasUUID("hs_gate_pending_gate")
                || !gate.getUUID().equals(data.getUUID("hs_gate_pending_gate"))) {
            return false;
        }

        long now = player.serverLevel().getGameTime();
        long created = data.getLong("hs_gate_pending_created");
        long ttl = data.getBoolean("hs_gate_pending_remote") ? 12000L : 1200L;
        // A zero creation tick skips the age test. Example for a local reservation created at
        // 3000: it is valid through tick 4200 and cleared at 4201.
        if (created > 0L && now - created > ttl) {
            clearPendingPublicParty(player);
            return false;
        }

        ListTag rows = data.getList("hs_gate_pending_helpers", 10);
        // An empty helper list is reported as not pending, but it is not cleared here.
        if (rows.isEmpty()) return false;
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData profiles = overworld == null ? null : HunterSocietySavedData.get(overworld);
        if (profiles == null) return false;

        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("id")) {
                clearPendingPublicParty(player);
                return false;
            }
            SocietyHunterProfile helper = profiles.getHunterProfile(row.getUUID("id"));
            if (helper == null || !helper.isIndependent()
                    || !helper.isAvailable()
                    || !helper.hasActivePublicContractReservation(now)
                    || !helper.publicContractReservationMatches(player.getUUID(), gate.getUUID())) {
                clearPendingPublicParty(player);
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the reserved profiles without checking them again. Missing profiles are dropped, so
     * callers compare the list size against the minimum.
     */
    private static List<SocietyHunterProfile> loadPendingPublicHelpers(ServerPlayer player, HunterSocietySavedData profiles) {
        if (player == null || profiles == null) return List.of();
        List<SocietyHunterProfile> result = new ArrayList<>();
        ListTag rows = player.getPersistentData().getList("hs_gate_pending_helpers", 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("id")) continue;
            SocietyHunterProfile helper = profiles.getHunterProfile(row.getUUID("id"));
            if (helper != null) result.add(helper);
        }
        return result;
    }

    /**
     * Only reservations that still match this player and gate are cleared, so a helper since
     * reserved by someone else keeps that reservation. The player's keys are removed even when
     * society data is unavailable.
     */
    private static void clearPendingPublicParty(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        UUID pendingGateId = data.hasUUID("hs_gate_pending_gate") ? data.getUUID("hs_gate_pending_gate") : null;
        ListTag rows = data.getList("hs_gate_pending_helpers", 10);
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        HunterSocietySavedData profiles = overworld == null ? null : HunterSocietySavedData.get(overworld);
        boolean changed = false;
        if (profiles != null && pendingGateId != null) {
            for (int i = 0; i < rows.size(); i++) {
                CompoundTag row = rows.getCompound(i);
                if (!row.hasUUID("id")) continue;
                SocietyHunterProfile helper = profiles.getHunterProfile(row.getUUID("id"));
                if (helper != null
                        && helper.publicContractReservationMatches(player.getUUID(), pendingGateId)) {
                    helper.clearPublicContractReservation();
                    changed = true;
                }
            }
        }
        if (changed && profiles != null) profiles.setDirty();
        data.remove("hs_gate_pending_gate");
        data.remove("hs_gate_pending_helpers");
        data.remove("hs_gate_pending_created");
        data.remove("hs_gate_pending_remote");
    }

    /**
     * Uses the gate position stored at session start, so it works without the gate entity; a
     * missing origin reads as 0,0,0.
     */
    private static double distanceFromRaidOriginSqr(ServerPlayer player, CompoundTag data) {
        if (player == null || data == null) return Double.MAX_VALUE;
        double dx = player.getX() - data.getDouble("hs_active_gate_origin_x");
        double dy = player.getY() - data.getDouble("hs_active_gate_origin_y");
        double dz = player.getZ() - data.getDouble("hs_active_gate_origin_z");
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A profile is eligible when it is available for a public contract and fits by rank: gates of
     * rank 6 and up need S-Rank, S-Rank hunters skip gates of rank 3 or lower, and up to rank 6
     * nobody more than one rank below the gate. A greedy loop then picks the lowest score:
     * suitability × 10, plus 7 for a repeated class, minus 5 for a first Healer or Tanker. It
     * stops at the slot limit or as soon as the minimum count and the power ratio are both met.
     */
    private static List<SocietyHunterProfile> selectIndependentHelpers(
            HunterSocietySavedData data, int gateRank, long playerPower, int slots, long now) {
        if (data == null || slots <= 0) return List.of();
        List<SocietyHunterProfile> candidates = new ArrayList<>();
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || !profile.isAvailableForPublicContract(now)) continue;
            int rank = HunterProgressionRules.rankScore(profile.rank);
            if (gateRank >= 6 && rank < 6) continue;
            if (rank == 6 && gateRank <= 3) continue;
            if (gateRank <= 6 && rank < gateRank - 1) continue;
            candidates.add(profile);
        }
        // The sort only breaks ties. The loop keeps the first candidate with the strictly lowest
        // score, so among equal scores the more powerful one wins.
        candidates.sort(Comparator
                .comparingInt((SocietyHunterProfile p) -> profileSuitability(p, gateRank))
                .thenComparing(Comparator.comparingLong((SocietyHunterProfile p) -> Math.max(1L, p.power)).reversed()));

        List<SocietyHunterProfile> selected = new ArrayList<>();
        Set<String> usedClasses = new HashSet<>();
        long partyPower = Math.max(1L, playerPower);
        long requiredPower = HunterProgressionRules.gateTeamPower(gateRank);
        while (selected.size() < slots && !candidates.isEmpty()) {
            SocietyHunterProfile best = null;
            int bestScore = Integer.MAX_VALUE;
            for (SocietyHunterProfile candidate : candidates) {
                String className = normalizeClass(candidate.hunterClass);
                // Example on a rank-4 gate: a B-Rank Fighter scores 0 and an A-Rank Healer 2 × 10
                // − 5 = 15, so the Fighter goes first. After that, a second Fighter scores 7 and
                // the Healer still scores 15.
                int classPenalty = usedClasses.contains(className) ? 7 : 0;
                int supportBonus = (className.equals("Healer") || className.equals("Tanker")) && !usedClasses.contains(className) ? -5 : 0;
                int score = profileSuitability(candidate, gateRank) * 10 + classPenalty + supportBonus;
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            if (best == null) break;
            candidates.remove(best);
            selected.add(best);
            usedClasses.add(normalizeClass(best.hunterClass));
            partyPower += Math.max(1L, best.power);
            if (selected.size() >= minimumIndependentHelpers(gateRank)
                    && partyPower >= Math.round(requiredPower * playerTeamPowerRatio(gateRank))) {
                break;
            }
        }
        return selected;
    }

    /**
     * Uses the same eligibility filter as selectIndependentHelpers, without reserving or sorting.
     */
    private static int countAvailableIndependent(HunterSocietySavedData data, int gateRank, long now) {
        if (data == null) return 0;
        int count = 0;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || !profile.isAvailableForPublicContract(now)) continue;
            int rank = HunterProgressionRules.rankScore(profile.rank);
            if (gateRank >= 6 && rank < 6) continue;
            if (rank == 6 && gateRank <= 3) continue;
            if (gateRank <= 6 && rank < gateRank - 1) continue;
            count++;
        }
        return count;
    }

    /**
     * Ranks above 8 take the default of 8.
     */
    private static int minimumIndependentHelpers(int gateRank) {
        switch (clampRank(gateRank)) {
            case 1:
            case 2:
                return 2;
            case 3:
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            default:
                return 8;
        }
    }

    /**
     * Below rank 6 one guild helper is enough; from rank 6 up, the guild and public minimums are
     * equal.
     */
    private static int minimumGuildHelpers(int gateRank) {
        switch (clampRank(gateRank)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 1;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            default:
                return 8;
        }
    }

    /**
     * Upper bound on helpers picked; selection may stop earlier once count and power are met.
     */
    private static int helperSearchLimit(int gateRank) {
        switch (clampRank(gateRank)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 4;
            case 6:
                return 9;
            case 7:
                return 10;
            case 8:
                return 12;
            default:
                return 14;
        }
    }

    /**
     * The fraction of gateTeamPower a guild party must reach; below rank 6 it is 0.72, against
     * 0.76 for public parties.
     */
    private static double guildTeamPowerRatio(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1, 2, 3, 4, 5 -> 0.72D;
            case 6 -> 1.08D;
            case 7 -> 1.10D;
            case 8 -> 1.15D;
            default -> 1.20D;
        };
    }

    private static double playerTeamPowerRatio(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1, 2, 3, 4, 5 -> 0.76D;
            case 6 -> 1.08D;
            case 7 -> 1.10D;
            case 8 -> 1.15D;
            default -> 1.20D;
        };
    }

    /**
     * Lower is better. Example for a rank-4 gate: rank 3 scores 18 + 10 = 28, rank 4 scores 0,
     * rank 5 scores 2 and rank 6 scores 6. For a rank-3 gate, a rank-5 hunter scores 13. A gap of
     * 3 or more scores 30 + 8 × gap.
     */
    private static int profileSuitability(SocietyHunterProfile profile, int gateRank) {
        int hunterRank = profile == null ? 1 : HunterProgressionRules.rankScore(profile.rank);
        int gap = hunterRank - gateRank;
        if (gap < 0) return 18 + (-gap * 10);
        if (gap == 0) return 0;
        if (gap == 1) return 2;
        if (gap == 2) return gateRank >= 4 ? 6 : 13;
        return 30 + (gap * 8);
    }

    /**
     * Null profiles are skipped, and each counted profile adds at least 1.
     */
    private static long profilePower(List<SocietyHunterProfile> profiles) {
        long total = 0L;
        for (SocietyHunterProfile profile : profiles) {
            if (profile != null) total += Math.max(1L, profile.power);
        }
        return total;
    }

    /**
     * Like selectIndependentHelpers, but over the guild's own hunters. Each needs an available
     * society profile, an idle, blank or missing status, and the same rank filter. A duplicate
     * class costs 8. Below rank 6 selection stops once it has 2 helpers and 0.82 × target, which
     * can go beyond the single helper and 0.72 ratio the readiness checks ask for.
     */
    private static List<GuildHunter> selectGuildHelpers(
            GuildData guild,
            HunterSocietySavedData societyData,
            int gateRank,
            long playerPower,
            int maxHelpers) {
        if (guild == null || societyData == null || maxHelpers <= 0) return List.of();

        List<GuildHunter> candidates = new ArrayList<>();
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id);
            if (hp == null || !hp.isAvailable()) continue;
            boolean idle = hunter.status == null
                    || hunter.status.isBlank()
                    || "idle".equalsIgnoreCase(hunter.status);
            if (!idle) continue;

            int helperRank = clampRank(hunter.rankScore());
            if (gateRank >= 6 && helperRank < 6) continue;
            if (helperRank == 6 && gateRank <= 3) continue;
            if (gateRank <= 6 && helperRank < gateRank - 1) continue;
            candidates.add(hunter);
        }
        if (candidates.isEmpty()) return List.of();

        candidates.sort(Comparator
                .comparingInt((GuildHunter hunter) -> helperSuitability(hunter, gateRank))
                .thenComparing(Comparator.comparingLong(
                        (GuildHunter hunter) -> hunterPower(hunter, societyData)).reversed()));

        List<GuildHunter> selected = new ArrayList<>();
        Set<String> classes = new HashSet<>();
        long power = Math.max(1L, playerPower);
        long target = HunterProgressionRules.gateTeamPower(gateRank);

        while (selected.size() < maxHelpers && !candidates.isEmpty()) {
            GuildHunter best = null;
            int bestScore = Integer.MAX_VALUE;
            for (GuildHunter hunter : candidates) {
                String role = normalizeClass(hunter.hunterClass);
                int duplicatePenalty = classes.contains(role) ? 8 : 0;
                int supportBonus = role.equals("Healer") || role.equals("Tanker")
                        ? (classes.contains(role) ? 0 : -5)
                        : 0;
                int score = helperSuitability(hunter, gateRank) * 10
                        + duplicatePenalty
                        + supportBonus;
                if (score < bestScore) {
                    bestScore = score;
                    best = hunter;
                }
            }
            if (best == null) break;

            candidates.remove(best);
            selected.add(best);
            classes.add(normalizeClass(best.hunterClass));
            power += hunterPower(best, societyData);

            // Stop once both the helper count and the team power threshold are met.
            int required = gateRank >= 6 ? minimumGuildHelpers(gateRank) : 2;
            // Example with a target of 1000 on a rank-3 gate: selection continues until two
            // helpers are picked and the party totals 820.
            double requiredPower = gateRank >= 6 ? guildTeamPowerRatio(gateRank) : 0.82D;
            if (selected.size() >= required
                    && power >= Math.round(target * requiredPower)) {
                break;
            }
        }
        return selected;
    }

    /**
     * The rank is clamped to 1..6 before the gap is taken. Example for a rank-5 gate: rank 3
     * scores 20 + 16 = 36 and rank 6 scores 2. For a rank-1 gate, a rank-4 hunter scores 18 + 15 =
     * 33.
     */
    private static int helperSuitability(GuildHunter hunter, int gateRank) {
        int rank = hunter == null ? 1 : Math.max(1, Math.min(6, hunter.rankScore()));
        int gap = rank - gateRank;
        if (gap < 0) return 20 + (-gap * 8);
        if (gap == 0) return 0;
        if (gap == 1) return 2;
        if (gap == 2) return gateRank >= 4 ? 5 : 10;
        return 18 + (gap * 5);
    }

    /**
     * Counts hunters with an available profile and an idle status, without any rank filter, so the
     * count can exceed what selectGuildHelpers would pick for a given gate.
     */
    private static int countAvailable(GuildData guild, HunterSocietySavedData societyData) {
        int count = 0;
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id);
            boolean idle = hunter.status == null
                    || hunter.status.isBlank()
                    || "idle".equalsIgnoreCase(hunter.status);
            if (hp != null && hp.isAvailable() && idle) count++;
        }
        return count;
    }

    private static long helperPower(List<GuildHunter> hunters, HunterSocietySavedData societyData) {
        long total = 0L;
        for (GuildHunter hunter : hunters) {
            total += hunterPower(hunter, societyData);
        }
        return total;
    }

    /**
     * Profile power, at least 1, when a profile exists. Otherwise a fixed table by clamped rank,
     * from 120 at rank 1 up to 4400 at rank 6.
     */
    private static long hunterPower(GuildHunter hunter, HunterSocietySavedData societyData) {
        SocietyHunterProfile hp = hunter == null || societyData == null
                ? null
                : societyData.getHunterProfile(hunter.id);
        if (hp != null) return Math.max(1L, hp.power);

        int rank = hunter == null ? 1 : Math.max(1, Math.min(6, hunter.rankScore()));
        return switch (rank) {
            case 2 -> 260L;
            case 3 -> 540L;
            case 4 -> 1050L;
            case 5 -> 2100L;
            case 6 -> 4400L;
            default -> 120L;
        };
    }

    public static long estimatedPlayerPower(ServerPlayer player) {
        if (player == null) return 0L;
        return playerRating(player).estimatedPower();
    }

    public static int playerRankScore(ServerPlayer player) {
        if (player == null) return 0;
        return playerRating(player).rankScore();
    }

    /**
     * Rank comes from the numeric hunter rank, else from the rank letter, and defaults to 1. Power
     * comes from the leaderboard formula using rank, level and the sum of the five core stats,
     * with each negative stat counted as 0.
     */
    private static PlayerRating playerRating(ServerPlayer player) {
        int rank = HunterProgress.hunterRank(player);
        if (rank <= 0) rank = rankScore(HunterProgress.rank(player));
        rank = clampRank(rank <= 0 ? 1 : rank);
        int level = Math.max(1, HunterProgress.level(player));
        long base = switch (rank) {
            case 2 -> 260L;
            case 3 -> 540L;
            case 4 -> 1050L;
            case 5 -> 2100L;
            case 6 -> 4400L;
            default -> 120L;
        };
        double statSum = 0.0D;
        Optional<SololevelingModVariables.PlayerVariables> vars = player.getCapability(
                SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY,
                null);
        // A missing capability leaves the stat sum at 0.
        if (vars != null && vars.isPresent()) {
            SololevelingModVariables.PlayerVariables v = vars.get();
            statSum = Math.max(0.0D, v.Strength)
                    + Math.max(0.0D, v.Vitality)
                    + Math.max(0.0D, v.Intelligence)
                    + Math.max(0.0D, v.Speed)
                    + Math.max(0.0D, v.perception);
        }
        long power = HunterWorldLeaderboard.calculatePlayerPower(rank, level, statSum);
        return new PlayerRating(rank, level, Math.max(1L, power));
    }

    /**
     * Decides solo clearance in bands. With the rule off, anyone may go. Rank 7 and up needs
     * S-Rank or National-Level, plus power of target × 1.35, 1.65 or 2.10 (1.05, 1.20 or 1.55 when
     * National). Rank 6 needs S-Rank or National and 2.0 × target (1.5 when National). Lower gates
     * accept any hunter ranked above the gate; a same-rank hunter needs that rank's level or 1.1 ×
     * target power.
     */
    private static SoloAssessment assessSolo(
            int hunterRank,
            int level,
            long power,
            int gateRank,
            boolean nationalLevel,
            boolean requireSoloPower) {
        if (!requireSoloPower) {
            return new SoloAssessment(
                    true,
                    "FREE_SOLO",
                    "Solo power restrictions are disabled. You may enter this Gate at your own risk.");
        }

        int safeGateRank = clampRank(gateRank);
        long targetPower = HunterProgressionRules.gateTeamPower(safeGateRank);

        if (safeGateRank >= 7) {
            if (hunterRank < 6 && !nationalLevel) {
                return new SoloAssessment(
                        false,
                        "BEYOND_S_RESTRICTED",
                        rankName(safeGateRank)
                                + " Gate: only S-Rank/National-Level Hunters receive standard solo clearance.");
            }
            double multiplier = switch (safeGateRank) {
                case 7 -> nationalLevel ? 1.05D : 1.35D;
                case 8 -> nationalLevel ? 1.20D : 1.65D;
                default -> nationalLevel ? 1.55D : 2.10D;
            };
            long required = Math.max(1L, Math.round(targetPower * multiplier));
            if (power >= required) {
                return new SoloAssessment(
                        true,
                        "BEYOND_S_SOLO",
                        "Your combat power qualifies for " + rankName(safeGateRank) + " solo entry.");
            }
            return new SoloAssessment(
                    false,
                    "SPECIAL_AUTHORIZATION_REQUIRED",
                    rankName(safeGateRank)
                            + " Gate: standard solo clearance requires roughly "
                            + required
                            + " personal power.");
        }

        if (safeGateRank == 6) {
            if (hunterRank < 6 && !nationalLevel) {
                return new SoloAssessment(
                        false,
                        "RESTRICTED",
                        "S-Rank Gates are restricted to S-Rank and National-Level Hunters.");
            }
            // Example with a target of 20000: an S-Rank hunter needs 40000 and a National-Level
            // one 30000.
            long required = Math.round(targetPower * (nationalLevel ? 1.50D : 2.00D));
            if (power >= required) {
                return new SoloAssessment(
                        true,
                        "STRATEGIC_SOLO",
                        "Your personal combat power exceeds the S-Rank raid threshold. Solo entry authorized.");
            }
            return new SoloAssessment(
                    false,
                    "RAID_FORCE_REQUIRED",
                    "S-Rank Gate: team required until your personal power reaches roughly "
                            + required
                            + ".");
        }

        if (hunterRank < safeGateRank) {
            return new SoloAssessment(
                    false,
                    "UNDERQUALIFIED",
                    "Your Hunter rank is below this Gate. A raid party is required.");
        }

        int gap = hunterRank - safeGateRank;
        if (gap >= 1) {
            return new SoloAssessment(
                    true,
                    gap >= 3 ? "OVERWHELMING_ADVANTAGE" : "AUTHORIZED",
                    gap >= 3
                            ? "This Gate is far below your current combat level. Solo entry authorized."
                            : "Solo entry authorized.");
        }

        int requiredLevel = switch (safeGateRank) {
            case 1 -> 25;
            case 2 -> 32;
            case 3 -> 45;
            case 4 -> 55;
            case 5 -> 70;
            default -> 85;
        };
        // Example for a rank-3 gate with a target of 1000: a C-Rank hunter at level 40 with 1050
        // power is refused, while level 45, or 1100 power, is enough.
        if (level < requiredLevel && power < Math.round(targetPower * 1.10D)) {
            return new SoloAssessment(
                    false,
                    "TEAM_REQUIRED",
                    rankName(safeGateRank)
                            + "-Rank Hunters normally require a party until roughly level "
                            + requiredLevel
                            + " for same-rank solo entry.");
        }
        return new SoloAssessment(
                true,
                "AUTHORIZED",
                "Your current Hunter profile qualifies for solo entry.");
    }

    /**
     * Gold price of a Special Solo Authorization by clamped gate rank.
     */
    private static long soloPermitCost(int gateRank) {
        return switch (clampRank(gateRank)) {
            case 1 -> 500L;
            case 2 -> 1_500L;
            case 3 -> 4_000L;
            case 4 -> 10_000L;
            case 5 -> 25_000L;
            case 6 -> 60_000L;
            case 7 -> 80_000L;
            case 8 -> 110_000L;
            default -> 150_000L;
        };
    }

    /**
     * The base depends on gate rank and is cut to 70% when the hunter is one rank above the gate
     * and 35% when two above, floored with a minimum of 1; three or more above gives 0. Example: a
     * rank-4 gate has base 3, so a rank-5 hunter gets floor(2.1) = 2 and a rank-6 hunter max(1,
     * floor(1.05)) = 1.
     */
    private static int reputationForGateClear(int gateRank, int hunterRank) {
        int base = switch (clampRank(gateRank)) {
            case 1 -> 1;
            case 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            case 5 -> 6;
            case 6 -> 12;
            case 7 -> 18;
            case 8 -> 28;
            default -> 45;
        };
        int gap = Math.max(0, clampRank(hunterRank) - clampRank(gateRank));
        if (gap >= 3) return 0;
        if (gap == 2) return Math.max(1, (int) Math.floor(base * 0.35D));
        if (gap == 1) return Math.max(1, (int) Math.floor(base * 0.70D));
        return base;
    }

    /**
     * Minimal snapshot for a gate that is gone: the client gets only valid false and the message.
     */
    private static CompoundTag invalid(String feedback) {
        CompoundTag root = new CompoundTag();
        root.putBoolean("valid", false);
        root.putString("feedback", feedback == null ? "" : feedback);
        return root;
    }

    /**
     * Accepts forms such as S, s-rank or A Rank: after upper-casing, -RANK and RANK are removed
     * and the rest is trimmed. Anything not recognised, including E, scores 1.
     */
    private static int rankScore(String rank) {
        if (rank == null) return 1;
        return switch (rank.trim().toUpperCase(Locale.ROOT)
                .replace("-RANK", "")
                .replace("RANK", "")
                .trim()) {
            case "S" -> 6;
            case "A" -> 5;
            case "B" -> 4;
            case "C" -> 3;
            case "D" -> 2;
            default -> 1;
        };
    }

    private static String rankName(int rank) {
        return DungeonExpansionCompatibility.rankLabel(rank);
    }

    private static int clampRank(int rank) {
        return DungeonExpansionCompatibility.clampGateRank(rank);
    }

    /**
     * Blank, null or malformed text gives null instead of an exception.
     */
    private static UUID parseUuid(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Maps a class name to a role by substring, checked in order, so a name containing both heal
     * and tank counts as Healer, and Archer becomes Ranger. Names that match nothing are returned
     * unchanged, so the duplicate-class penalties compare them exactly.
     */
    private static String normalizeClass(String value) {
        if (value == null) return "Unknown";
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.contains("heal")) return "Healer";
        if (lower.contains("tank")) return "Tanker";
        if (lower.contains("assassin")) return "Assassin";
        if (lower.contains("mage")) return "Mage";
        if (lower.contains("range") || lower.contains("archer")) return "Ranger";
        if (lower.contains("fight") || lower.contains("warrior")) return "Fighter";
        return value;
    }

}

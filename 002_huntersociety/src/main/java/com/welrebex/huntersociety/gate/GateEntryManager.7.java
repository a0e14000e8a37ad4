package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.combat.CanonicalRulerVesselAI;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.IndependentHunterWorldRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Tracks per-player, per-gate transient entry state. Both maps are static and concurrent, and
 * their entries are cleared by pruneTransientEntryState on age or by removeTransientEntryState per
 * player.
 */
public final class GateEntryManager {
    /**
     * Maps a player-and-gate token to the time it was granted. It counts as live for 100 time
     * units, and pruneTransientEntryState drops it after that.
     */
    private static final ConcurrentHashMap<EntryToken, Long> BYPASS = new ConcurrentHashMap<>();
    /**
     * Records when a player was last prompted for a gate. Entries expire after 1200 units, a much
     * longer window than the bypass window.
     */
    private static final ConcurrentHashMap<EntryToken, Long> PROMPTED_AT = new ConcurrentHashMap<>();

    /**
     * Record equality makes the same player and gate map to a single entry, so granting the same
     * pair twice overwrites the entry rather than duplicating it.
     */
    private record EntryToken(UUID playerId, UUID gateId) {}

    /**
     * Runs self-checks on the entry helpers using only in-memory state.
     */
    public static RuntimeDiagnostics runtimeDiagnostics() {
        int passed = 0;
        int total = 0;

        total++;
        // parseUuid must return null for malformed text instead of throwing, and must accept a
        // canonical random UUID.
        if (GateEntryManager.parseUuid("not-a-gate") == null
                && GateEntryManager.parseUuid(UUID.randomUUID().toString()) != null) {
            passed++;
        }

        total++;
        // The limit is inclusive on a squared distance: 144.0 passes and 144.01 fails, which means
        // a reach of 12 blocks if callers pass squared distances.
        if (GateEntryManager.isWithinEntryDistance(144.0D)
                && !GateEntryManager.isWithinEntryDistance(144.01D)) {
            passed++;
        }

        total++;
        // Only the "join_occupied" action may enter a gate someone else holds. The "solo" and
        // "guild_help" actions must be refused.
        if (GateEntryManager.canJoinOccupiedAction("join_occupied")
                && !GateEntryManager.canJoinOccupiedAction("solo")
                && !GateEntryManager.canJoinOccupiedAction("guild_help")) {
            passed++;
        }

        total++;
        Set<UUID> helpers = new HashSet<>();
        UUID helperId = UUID.randomUUID();
        // Checks idempotent spawning: the first spawn of a helper is allowed, a retry with the
        // same id is rejected, and the set never grows past one entry.
        boolean firstSpawnAllowed = !GateEntryManager.isHelperAlreadySpawned(helpers, helperId);
        helpers.add(helperId);
        boolean retryRejected = GateEntryManager.isHelperAlreadySpawned(helpers, helperId);
        if (firstSpawnAllowed && retryRejected && helpers.size() == 1) {
            passed++;
        }

        total++;
        long now = 10_000L;
        // isExpired(now, stamp, ttl) allows an age of exactly ttl and expires at ttl + 1. A stamp
        // later than now, as after a clock step back, also counts as expired.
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
        // These checks put entries into the live static maps. The finally block removes them even
        // when a check throws, so test tokens never leak into real entry state.
        try {
            BYPASS.put(expiredBypass, now - 100L - 1L);
            BYPASS.put(freshBypass, now);
            // The expired prompt is placed one unit past the 1200 prompt lifetime. This shows the
            // two maps use different lifetimes.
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

            // Removing by player must clear that player's entries from both maps at once, not just
            // one map.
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
        // Fills every occupancy field on a gate tag. This proves releaseGateForReentry clears the
        // party, member and guild-interaction keys together, so the gate can be entered again.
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
        GateEntryManager.releaseGateForReentry(gateData);
        if (!gateData.contains("hs_raid_occupied") && !gateData.contains("hs_raid_party_id")
                && !gateData.contains("hs_raid_party_type") && !gateData.contains("hs_raid_party_owner")
                && !gateData.contains("hs_raid_party_members") && !gateData.contains("slr_guild_gate_interacted")) {
            passed++;
        }

        total++;
        // Stale-interaction recovery runs only for the single combination of false, false and
        // true. Flipping any one of the flags must prevent recovery.
        if (GateEntryManager.shouldRecoverStaleInteraction(false, false, true)
                && !GateEntryManager.shouldRecoverStaleInteraction(true, false, true)
                && !GateEntryManager.shouldRecoverStaleInteraction(false, true, true)
                && !GateEntryManager.shouldRecoverStaleInteraction(false, false, false)) {
            passed++;
        }

        return new RuntimeDiagnostics(passed, total);
    }

    public record RuntimeDiagnostics(int passed, int total) { public boolean allPassed() { return passed == total; } }

    /**
     * Rank is clamped to 1..6, and a missing helper counts as rank 1. Level is at least 1 and is
     * capped at 100 for scaling, so levelScale runs from about 0.9045 to 1.35. For example, a rank
     * 4 Tanker at level 50 gets 54 × 1.4 × 1.125 = 85.05 health.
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

        // The floors of 20 health and 2 damage hold even for the weakest role and level
        // combinations, for example a rank 1 Healer at level 1.
        setBase(npc, Attributes.MAX_HEALTH, Math.max(20.0D, baseHealth * levelScale));
        setBase(npc, Attributes.ATTACK_DAMAGE, Math.max(2.0D, baseDamage * levelScale));
        setBase(npc, Attributes.ARMOR, Math.max(0.0D, baseArmor * levelScale));
        setBase(npc, Attributes.MOVEMENT_SPEED, speed);
        // Health is reset after the max changes, so the helper spawns at full health under the new
        // max.
        npc.setHealth(npc.getMaxHealth());
    }

    private static void setBase(HunterEntity npc, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = npc.getAttribute(attribute);
        // An entity type without this attribute is skipped silently rather than failing.
        if (instance != null) instance.setBaseValue(value);
    }


    /**
     * Tracking starts stable as of now. A transition therefore needs a fresh jump, and "stable"
     * needs 20 units of standing still from this point.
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

    /**
     * Returns true only once the player has stayed in one dimension, without a major jump, for at
     * least 20 ticks. Missing samples restart tracking and return false.
     */
    private static boolean updateTransitionTracking(ServerPlayer player, CompoundTag data, long now) {
        if (player == null || data == null) return false;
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
        double stepDistanceSqr = dx * dx + dy * dy + dz * dz;
        long enteredAt = data.getLong("hs_active_gate_entered_at");
        // Within 120 ticks of entry a shorter jump already counts as a transition;
        // after that only a much larger jump (or a dimension change) does.
        boolean initialTeleportWindow = enteredAt <= 0L || now - enteredAt <= 120L;
        boolean dimensionChanged = !currentDimension.equals(previousDimension);
        // The thresholds are squared: 100 means a 10-block jump, and 2304 means a 48-block jump.
        boolean majorTransition = dimensionChanged
                || (initialTeleportWindow && stepDistanceSqr >= 100.0D)
                || (!initialTeleportWindow && stepDistanceSqr >= 2304.0D);
        // The sample is refreshed on every call, so the distance is measured per step, not from
        // the entry point.
        data.putDouble("hs_active_gate_sample_x", player.getX());
        data.putDouble("hs_active_gate_sample_y", player.getY());
        data.putDouble("hs_active_gate_sample_z", player.getZ());
        data.putString("hs_active_gate_sample_dim", currentDimension);
        if (majorTransition) {
            data.putLong("hs_active_gate_stable_since", now);
            data.putLong("hs_active_gate_last_transition", now);
            // A major transition discards the helpers that are tracked now and drops the list.
            // This keeps them from being left behind in the previous location.
            if (data.contains("hs_active_gate_npcs", Tag.TAG_LIST) && !data.getList("hs_active_gate_npcs", Tag.TAG_COMPOUND).isEmpty()) {
                cleanupRaidHelpers(player.getServer(), data);
                data.remove("hs_active_gate_npcs");
            }
            return false;
        }
        long stableSince = data.getLong("hs_active_gate_stable_since");
        if (stableSince <= 0L) {
            data.putLong("hs_active_gate_stable_since", now);
            return false;
        }
        // Stable-since is reset on every transition, so this counts time since the last jump.
        return now - stableSince >= 20L;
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


    private static boolean isOccupiedByPlayer(Entity gate, ServerPlayer player) {
        if (gate == null || player == null) return false;
        CompoundTag data = gate.getPersistentData();
        // NPC guild raids and guild deployments never count as player-owned, even if an owner UUID
        // is present.
        String type = data.getString("hs_raid_party_type");
        if ("NPC_GUILD".equalsIgnoreCase(type)
                || "GUILD_DEPLOYMENT".equalsIgnoreCase(type)) return false;
        return data.hasUUID("hs_raid_party_owner") && player.getUUID().equals(data.getUUID("hs_raid_party_owner"));
    }

    /**
     * A player party occupancy is stale when no online player's active gate points at this gate.
     * NPC and deployment occupancy types are never treated as stale here.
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

    private static void cleanupRaidHelpers(MinecraftServer server, CompoundTag playerData) {
        if (server == null || playerData == null || !playerData.contains("hs_active_gate_npcs", Tag.TAG_LIST)) return;
        ListTag spawned = playerData.getList("hs_active_gate_npcs", Tag.TAG_COMPOUND);
        // Each helper id is looked up across all levels. The loop stops at the first match, and
        // rows without an id are skipped.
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
            // The entities are copied into a list before iterating, because discarding them while
            // walking the live level view could disturb that iteration.
            for (Entity entity : new ArrayList<>(iterableEntities(level))) {
                CompoundTag data = entity.getPersistentData();
                if (data.getBoolean("hs_raid_helper") && data.hasUUID("hs_party_owner") && playerId.equals(data.getUUID("hs_party_owner"))) {
                    discardRaidHelper(level, entity);
                }
            }
        }
    }

    /**
     * Staging helpers survive only while their overworld gate is still live, occupied and under a
     * guild deployment. Raid helpers survive only while their online owner still lists them under
     * an active gate.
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
     * This sweeps overworld gates. It releases pending reservations that no player session
     * matches, then frees player-party occupancy that no online player references.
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
            if (isEntryPending(gate)) {
                UUID pendingOwnerId = pendingEntryOwner(gate);
                if (!hasMatchingActiveSession(server, pendingOwnerId, gate.getUUID())) {
                    DungeonExpansionCompatibility.releaseReservation(gate);
                    releaseGateForReentry(gate);
                }
            }
            // A gate released just above still passes through the occupancy check below. Since the
            // reservation has been released, it is expected to fail that check.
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
            // Members still marked as deployed or in a raid are reset to idle. Injured profiles
            // stay as they are, because the release goes through releaseToIdleIfNotInjured.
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
        // Each store is marked dirty once, after the loop, and only if something changed.
        if (slrDirty) slrData.markDirty();
        if (societyDirty) societyData.setDirty();
    }

    private static List<Entity> iterableEntities(ServerLevel level) {
        List<Entity> entities = new ArrayList<>();
        if (level == null) return entities;
        for (Entity entity : level.getAllEntities()) entities.add(entity);
        return entities;
    }

    private static boolean isTrackedRaidHelper(MinecraftServer server, UUID ownerId, UUID entityId) {
        // An offline owner, or one with no active gate, never keeps a helper alive.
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
     * Clears this player's observer flag on every loaded live NPC or independent raid gate. Gates
     * that are not loaded are left unchanged.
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
        BYPASS.entrySet().removeIf(entry -> isExpired(now, entry.getValue(), 100L));
        PROMPTED_AT.entrySet().removeIf(entry -> isExpired(now, entry.getValue(), 1200L));
    }

}

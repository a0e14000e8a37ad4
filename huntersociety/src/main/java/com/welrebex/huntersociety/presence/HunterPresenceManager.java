/*
 * Keeps persistent Hunter Society profiles and their physical HunterEntity bodies in the overworld
 * consistent with each other. A profile holds a saved anchor position plus the UUID of its current
 * body. tick periodically runs two passes. One assigns ambient anchors near players. The other,
 * reconcile, spawns bodies at anchors near players, saves the state of live bodies back to their
 * profiles, and removes bodies that are far away, orphaned, duplicated or no longer allowed to
 * exist. Entities are tied to profiles only through persistent-data tags written in syncIdentity,
 * and all bookkeeping lives in HunterSocietySavedData, which is marked dirty after changes.
 */
package com.welrebex.huntersociety.presence;

import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.combat.CanonicalCombatProfile;
import com.welrebex.huntersociety.combat.CanonicalRulerVesselAI;
import com.welrebex.huntersociety.combat.HunterCombatAIManager;
import com.welrebex.huntersociety.combat.HunterCombatMovementManager;
import com.welrebex.huntersociety.combat.HunterCombatReasoningManager;
import com.welrebex.huntersociety.combat.HunterVisibilityManager;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.HunterStateManager;
import com.welrebex.huntersociety.ranking.HunterWorldLeaderboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.init.SololevelingModEntities;

public final class HunterPresenceManager {

    /**
     * Keys into each body's persistent data. syncIdentity writes them and lookups read them back,
     * so changing a key orphans every existing body.
     */
    public static final String TAG_MANAGED = "hs_managed_presence";
    public static final String TAG_PROFILE_ID = "hs_profile_id";
    public static final String TAG_GUILD_ID = "hs_guild_id";
    public static final String TAG_ACTIVITY = "hs_activity";
    public static final String TAG_DISPLAY_NAME = "hs_display_name";
    public static final String TAG_RANK = "hs_rank";
    public static final String TAG_CLASS = "hs_class";
    public static final String TAG_GROUP_ID = "hs_presence_group";
    public static final String TAG_POWER = "hs_power";
    public static final String TAG_NATION = "hs_nation";
    public static final String TAG_CANONICAL = "hs_canonical";
    public static final String TAG_SKIN = "hs_skin";
    public static final String TAG_REPUTATION = "hs_reputation";
    public static final String TAG_WORLD_RANK = "hs_world_rank";

    /**
     * The last player who hit this body and the game tick of that hit. onPlayerAttack uses them to
     * separate a new incident from continued fighting.
     */
    public static final String TAG_LAST_AGGRESSOR = "hs_last_aggressor";
    public static final String TAG_LAST_AGGRESSION_TICK = "hs_last_aggression_tick";

    /**
     * Scoreboard tag added to every spawned or synced body, alongside the TAG_MANAGED flag.
     */
    public static final String ENTITY_MARKER = "hunter_society_presence";

    /**
     * Players must be within 96 blocks for a body to spawn, but a body is only removed once no
     * player is within 160. Bodies between the two distances stay as they are, so they do not
     * flicker at the edge.
     */
    public static final double MATERIALIZE_DISTANCE = 96.0;
    public static final double DEMATERIALIZE_DISTANCE = 160.0;
    /**
     * Cap on bodies counted by countLoadedManaged, meaning bodies within 192 blocks of a
     * non-spectator player. Ambient anchors have a separate cap of 28 and a per-player target of
     * 4.
     */
    public static final int MAX_MATERIALIZED_GLOBAL = 48;
    public static final int MAX_AMBIENT_ANCHORS = 28;
    public static final int AMBIENT_TARGET_PER_PLAYER = 4;

    private static final long RECONCILE_INTERVAL_TICKS = 40L;
    private static final long AMBIENT_ASSIGN_INTERVAL_TICKS = 200L;
    /**
     * Shared static schedule for the server. Long.MIN_VALUE is a sentinel that makes the next tick
     * run both passes at once. onServerStarted and purgeAllCombatants reset it to that sentinel.
     */
    private static long lastReconcileTick = Long.MIN_VALUE;
    private static long lastAmbientTick = Long.MIN_VALUE;

    /**
     * loaded is the managed body count after spawning. anchored, ambient and dead are counts over
     * all profiles. The other fields count actions taken during this one reconcile call.
     */
    public record PresenceStats(int loaded, int anchored, int ambient, int dead, int materializedThisPass,
                                int dematerializedThisPass, int duplicatesRemoved, int adopted) {
    }

    /**
     * profile is null only when the player or profile argument was missing.
     */
    public record PresenceAction(boolean success, String message, SocietyHunterProfile profile) {
    }

    private HunterPresenceManager() {
    }

    /**
     * Resets the schedule and runs a startup reconcile straight away, so leftover bodies from the
     * saved world are adopted or removed before normal ticking begins.
     */
    public static void onServerStarted(MinecraftServer server) {
        lastReconcileTick = Long.MIN_VALUE;
        lastAmbientTick = Long.MIN_VALUE;
        if (server != null) {
            reconcile(server, true);
        }
    }

    /**
     * Both passes run when their interval has passed, when the sentinel is still set, or when game
     * time has moved backwards. Example: with lastAmbientTick 1000, the ambient pass runs again at
     * 1200. At tick 900 it also runs, because now < lastAmbientTick. The ambient pass runs first,
     * so anchors it creates can be spawned by the reconcile that follows in the same tick.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.overworld().getGameTime();

        if (lastAmbientTick == Long.MIN_VALUE || now < lastAmbientTick || now - lastAmbientTick >= AMBIENT_ASSIGN_INTERVAL_TICKS) {
            lastAmbientTick = now;
            maintainAmbientPresence(server, now);
        }

        if (lastReconcileTick == Long.MIN_VALUE || now < lastReconcileTick || now - lastReconcileTick >= RECONCILE_INTERVAL_TICKS) {
            lastReconcileTick = now;
            reconcile(server, false);
        }
    }

    /**
     * Runs three phases in order. First it checks each profile against its stored body, then it
     * sweeps the bodies near players, then it spawns missing bodies. The counters feed
     * PresenceStats, and dirty ensures the saved data is flagged only once at the end.
     */
    public static PresenceStats reconcile(MinecraftServer server, boolean startupPass) {
        ServerLevel level = server.overworld();
        HunterSocietySavedData data = HunterSocietySavedData.get(level);
        long now = level.getGameTime();
        boolean dirty = false;
        int materialized = 0;
        int dematerialized = 0;
        int duplicatesRemoved = 0;
        int adopted = 0;

        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile.status == HunterLifeStatus.DEAD) {
                // Dead is final: clear any remaining anchor and body.
                if (profile.presenceAnchored || profile.presenceEntityId != null) {
                    Entity stale = profile.presenceEntityId == null ? null : level.getEntity(profile.presenceEntityId);
                    if (stale instanceof HunterEntity hunter && belongsTo(hunter, profile.hunterId)) {
                        discardManaged(level, hunter);
                    }
                    clearPresenceFields(profile);
                    dirty = true;
                }
                continue;
            }

            // Profiles with no stored body are handled by the spawning phase below.
            if (profile.presenceEntityId == null) continue;
            Entity raw = level.getEntity(profile.presenceEntityId);

            // The stored body is not loaded. The UUID is kept while the anchor is unloaded or
            // unwatched, so the body can come back with its chunk. Clearing it after 100 ticks
            // lets the spawning phase create a replacement. Example: last seen at tick 5000,
            // anchor loaded and watched at tick 5100, so the UUID is cleared.
            if (raw == null) {
                BlockPos anchor = BlockPos.containing(profile.presenceX, profile.presenceY, profile.presenceZ);
                boolean anchorActive = profile.presenceAnchored
                        && level.hasChunkAt(anchor)
                        && hasNearbyPlayer(level, profile.presenceX, profile.presenceY, profile.presenceZ, MATERIALIZE_DISTANCE);
                // Forget the stored UUID only after sustained absence while the anchor is loaded and watched.
                if (anchorActive && now - profile.presenceLastSeenTick >= 100L) {
                    profile.presenceEntityId = null;
                    dirty = true;
                }
                continue;
            }

            // The stored UUID now points at something that is not this profile's body, so it is
            // dropped without discarding that entity.
            if (!(raw instanceof HunterEntity hunter) || !belongsTo(hunter, profile.hunterId)) {
                profile.presenceEntityId = null;
                dirty = true;
                continue;
            }

            // A body is stored back into its profile and discarded when its anchor was cleared,
            // its state forbids materializing, or no player is within 160 blocks. The saved
            // position lets a later spawn resume where it stood.
            if (!profile.presenceAnchored || !canMaterialize(profile) || !hasNearbyPlayer(level, hunter.getX(), hunter.getY(), hunter.getZ(), DEMATERIALIZE_DISTANCE)) {
                savePhysicalState(profile, hunter, now);
                discardManaged(level, hunter);
                profile.presenceEntityId = null;
                dirty = true;
                dematerialized++;
                continue;
            }

            syncIdentity(profile, hunter, now);
            savePhysicalState(profile, hunter, now);
            dirty = true;
        }

        // Bodies are gathered from a 192-block box around players, so this sweep also catches
        // bodies the profile no longer points to, such as ones reloaded from chunks.
        Set<UUID> seenProfiles = new HashSet<>();
        for (HunterEntity hunter : loadedManagedHuntersNearPlayers(level)) {
            UUID profileId = profileId(hunter);
            SocietyHunterProfile profile = profileId == null ? null : data.getHunterProfile(profileId);
            // A tagged body whose profile is missing, dead, unanchored or not allowed to
            // materialize counts as an orphan and is removed.
            if (profile == null || profile.status == HunterLifeStatus.DEAD || !profile.presenceAnchored || !canMaterialize(profile)) {
                discardManaged(level, hunter);
                duplicatesRemoved++;
                continue;
            }

            // A second body for a profile already seen this pass is removed, unless it is the
            // exact entity stored in the profile.
            if (!seenProfiles.add(profileId)) {
                if (profile.presenceEntityId != null && profile.presenceEntityId.equals(hunter.getUUID())) continue;
                discardManaged(level, hunter);
                duplicatesRemoved++;
                continue;
            }

            // If the profile's stored body is still loaded and tagged for this profile, that body
            // wins and this other one is removed.
            if (profile.presenceEntityId != null && !profile.presenceEntityId.equals(hunter.getUUID())) {
                // Prefer the entity stored in the profile while it is still valid.
                Entity preferred = level.getEntity(profile.presenceEntityId);
                if (preferred instanceof HunterEntity preferredHunter
                        && belongsTo(preferredHunter, profileId)) {
                    discardManaged(level, hunter);
                    duplicatesRemoved++;
                    continue;
                }
            }

            // Otherwise this body becomes the profile's body. This is how bodies reloaded after
            // startup are adopted.
            if (profile.presenceEntityId == null || !profile.presenceEntityId.equals(hunter.getUUID())) {
                profile.presenceEntityId = hunter.getUUID();
                adopted++;
                dirty = true;
            }
            syncIdentity(profile, hunter, now);
            savePhysicalState(profile, hunter, now);
        }

        // Only anchored profiles with no body, an allowed state, a player within 96 blocks and a
        // loaded chunk are candidates, and spawning stops at the global cap.
        int currentlyLoaded = countLoadedManaged(level);
        if (currentlyLoaded < MAX_MATERIALIZED_GLOBAL) {
            List<SocietyHunterProfile> candidates = new ArrayList<>();
            for (SocietyHunterProfile profile : data.allHunterProfiles()) {
                if (!profile.presenceAnchored || profile.presenceEntityId != null) continue;
                if (!canMaterialize(profile)) continue;
                if (!hasNearbyPlayer(level, profile.presenceX, profile.presenceY, profile.presenceZ, MATERIALIZE_DISTANCE)) continue;
                BlockPos pos = BlockPos.containing(profile.presenceX, profile.presenceY, profile.presenceZ);
                if (!level.hasChunkAt(pos)) continue;
                candidates.add(profile);
            }
            // Boolean ordering puts explicit (non-ambient) anchors before ambient ones. Within
            // each group, higher power spawns first, so when the cap is reached the weakest
            // ambient profiles wait.
            candidates.sort(Comparator.comparing((SocietyHunterProfile p) -> p.presenceAmbient)
                    .thenComparing(Comparator.comparingLong((SocietyHunterProfile p) -> p.power).reversed()));
            for (SocietyHunterProfile profile : candidates) {
                if (currentlyLoaded >= MAX_MATERIALIZED_GLOBAL) break;
                HunterEntity spawned = spawnAtAnchor(level, profile, now);
                if (spawned != null) {
                    currentlyLoaded++;
                    materialized++;
                    dirty = true;
                }
            }
        }

        if (dirty) data.setDirty();
        // Adoption and removal counts are logged only on the startup pass, because the periodic
        // passes would repeat them every 40 ticks.
        if (startupPass && (adopted > 0 || duplicatesRemoved > 0)) {
            HunterSociety.LOGGER.info("Hunter Society presence startup reconcile: adopted {}, removed {} duplicate/orphan entity(s).", adopted, duplicatesRemoved);
        }
        return new PresenceStats(currentlyLoaded, anchoredCount(data), ambientCount(data), deadCount(data),
                materialized, dematerialized, duplicatesRemoved, adopted);
    }

    /**
     * Moves a living, materializable profile to a fixed anchor at the block centre, removing any
     * old body first. A null groupId gets a fresh group. It returns true once the anchor is set,
     * even when no body can be spawned yet. If the anchor is not loaded or not watched, reconcile
     * spawns the body later.
     */
    public static boolean anchorProfileAt(MinecraftServer server, SocietyHunterProfile profile, BlockPos anchor, UUID groupId) {
        if (server == null || profile == null || anchor == null || profile.status == HunterLifeStatus.DEAD) return false;
        if (!canMaterialize(profile)) return false;
        ServerLevel level = server.overworld();
        HunterSocietySavedData data = HunterSocietySavedData.get(level);
        clearProfile(level, profile);
        profile.presenceX = anchor.getX() + 0.5;
        profile.presenceY = anchor.getY();
        profile.presenceZ = anchor.getZ() + 0.5;
        profile.presenceYaw = 0.0F;
        profile.presenceAnchored = true;
        profile.presenceAmbient = false;
        profile.presenceGroupId = groupId == null ? UUID.randomUUID() : groupId;
        profile.presenceExpiresTick = 0L;
        profile.presenceLastSeenTick = level.getGameTime();
        data.setDirty();
        // Spawning immediately is only tried under the same conditions the reconcile spawning
        // phase uses.
        if (level.hasChunkAt(anchor) && hasNearbyPlayer(level, profile.presenceX, profile.presenceY, profile.presenceZ, MATERIALIZE_DISTANCE)) {
            HunterEntity spawned = spawnAtAnchor(level, profile, level.getGameTime());
            if (spawned == null) profile.presenceEntityId = null;
        }
        return true;
    }

    /**
     * Anchors and spawns the profile four blocks in front of the player in the overworld,
     * replacing any existing body. On failure the anchor is cleared again, so reconcile does not
     * keep retrying the spot.
     */
    public static PresenceAction materializeNearPlayer(ServerPlayer player, SocietyHunterProfile profile) {
        if (player == null || profile == null) return new PresenceAction(false, "Missing player or Hunter profile.", null);
        MinecraftServer server = player.getServer();
        if (server == null || player.serverLevel() != server.overworld()) {
            return new PresenceAction(false, "Hunter presence currently materializes in the Overworld only.", profile);
        }
        if (profile.status == HunterLifeStatus.DEAD) return new PresenceAction(false, profile.name + " is dead and cannot materialize again.", profile);
        if (!canMaterialize(profile)) {
            String state = profile.operationalState == null ? HunterOperationalState.IDLE.name() : profile.operationalState.name();
            return new PresenceAction(false, profile.name + " cannot materialize while " + state + ".", profile);
        }

        ServerLevel level = server.overworld();
        HunterSocietySavedData data = HunterSocietySavedData.get(level);
        Entity existing = profile.presenceEntityId == null ? null : level.getEntity(profile.presenceEntityId);
        if (existing instanceof HunterEntity hunter && belongsTo(hunter, profile.hunterId)) discardManaged(level, hunter);
        profile.presenceEntityId = null;

        // Flattens the look vector to a horizontal unit direction. Example: a look of (0.6, -0.8,
        // 0) has horizontal length 0.6, giving direction (1, 0) and a spot 4 blocks along +X. When
        // the player looks straight up or down the length is under 0.001, and the direction
        // defaults to +Z.
        double horizontalLength = Math.sqrt(player.getLookAngle().x * player.getLookAngle().x + player.getLookAngle().z * player.getLookAngle().z);
        double dirX = horizontalLength < 0.001 ? 0.0 : player.getLookAngle().x / horizontalLength;
        double dirZ = horizontalLength < 0.001 ? 1.0 : player.getLookAngle().z / horizontalLength;
        profile.presenceX = player.getX() + dirX * 4.0;
        profile.presenceY = player.getY();
        profile.presenceZ = player.getZ() + dirZ * 4.0;
        // Adding 180 degrees to the player's yaw makes the body face back toward the player.
        profile.presenceYaw = player.getYRot() + 180.0F;
        profile.presenceAnchored = true;
        profile.presenceAmbient = false;
        profile.presenceGroupId = UUID.randomUUID();
        profile.presenceExpiresTick = 0L;
        profile.presenceLastSeenTick = level.getGameTime();
        data.setDirty();

        HunterEntity spawned = spawnAtAnchor(level, profile, level.getGameTime());
        if (spawned == null) {
            clearPresenceFields(profile);
            data.setDirty();
            return new PresenceAction(false, "Could not find room to materialize " + profile.name + " near you.", profile);
        }
        return new PresenceAction(true, "Materialized " + profile.name + " [" + profile.rank + " " + profile.hunterClass + "] | Power " + profile.power + ".", profile);
    }

    /**
     * Removes bodies and anchors for every profile that has either one, and returns how many
     * profiles were cleared. Bodies that are not loaded are not reached, but their profile link is
     * still dropped, so the reconcile sweep later removes them as orphans.
     */
    public static int clearAll(MinecraftServer server) {
        if (server == null) return 0;
        ServerLevel level = server.overworld();
        HunterSocietySavedData data = HunterSocietySavedData.get(level);
        int cleared = 0;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (!profile.presenceAnchored && profile.presenceEntityId == null) continue;
            clearProfile(level, profile);
            cleared++;
        }
        if (cleared > 0) data.setDirty();
        return cleared;
    }

    /**
     * Removes every Hunter Society combatant body in all levels and clears the presence fields of every profile.
     */
    public static int purgeAllCombatants(MinecraftServer server) {
        if (server == null) return 0;
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        int removed = 0;
        // Bodies are collected first and discarded afterwards, so no entity is removed while
        // getAllEntities is being iterated. This also reaches raid and support helpers, through
        // isSocietyCombatant.
        for (ServerLevel level : server.getAllLevels()) {
            List<HunterEntity> hunters = new ArrayList<>();
            for (Entity raw : level.getAllEntities()) {
                if (raw instanceof HunterEntity hunter && isSocietyCombatant(hunter)) hunters.add(hunter);
            }
            for (HunterEntity hunter : hunters) {
                discardManaged(level, hunter);
                removed++;
            }
        }
        for (SocietyHunterProfile profile : data.allHunterProfiles()) clearPresenceFields(profile);
        lastReconcileTick = Long.MIN_VALUE;
        lastAmbientTick = Long.MIN_VALUE;
        data.setDirty();
        return removed;
    }

    /**
     * Returns whether the profile had an anchor or a body to clear, and marks the data dirty only
     * in that case.
     */
    public static boolean clearProfile(MinecraftServer server, SocietyHunterProfile profile) {
        if (server == null || profile == null) return false;
        boolean changed = profile.presenceAnchored || profile.presenceEntityId != null;
        clearProfile(server.overworld(), profile);
        if (changed) HunterSocietySavedData.get(server.overworld()).setDirty();
        return changed;
    }

    /**
     * The stored entity is discarded only if its tag still names this profile. The fields are
     * cleared either way.
     */
    private static void clearProfile(ServerLevel level, SocietyHunterProfile profile) {
        if (profile.presenceEntityId != null) {
            Entity raw = level.getEntity(profile.presenceEntityId);
            if (raw instanceof HunterEntity hunter && belongsTo(hunter, profile.hunterId)) discardManaged(level, hunter);
        }
        clearPresenceFields(profile);
    }

    /**
     * Runs the ruler-vessel cleanup before discarding, so any state it keeps for this body is
     * released along with it.
     */
    private static void discardManaged(ServerLevel level, HunterEntity hunter) {
        if (hunter == null) return;
        CanonicalRulerVesselAI.cleanupForRemoval(level, hunter);
        hunter.discard();
    }

    /**
     * Resets every presence field, so the profile is no longer seen as anchored, ambient or
     * embodied by any pass.
     */
    private static void clearPresenceFields(SocietyHunterProfile profile) {
        profile.presenceEntityId = null;
        profile.presenceAnchored = false;
        profile.presenceAmbient = false;
        profile.presenceGroupId = null;
        profile.presenceExpiresTick = 0L;
        profile.presenceLastSeenTick = 0L;
    }

    /**
     * RETURNING is always allowed, apart from dead profiles. RECOVERING is allowed while the
     * profile is injured with days remaining. Every other case needs an ACTIVE profile with no
     * injury days and one of the listed states. Example: ACTIVE in RECOVERING with 0 injury days
     * fails, because RECOVERING is not in the final list. A null state counts as IDLE.
     */
    public static boolean canMaterialize(SocietyHunterProfile profile) {
        if (profile == null || profile.status == HunterLifeStatus.DEAD) return false;
        HunterOperationalState state = profile.operationalState == null ? HunterOperationalState.IDLE : profile.operationalState;
        if (state == HunterOperationalState.RETURNING) return true;
        if (state == HunterOperationalState.RECOVERING && profile.status == HunterLifeStatus.INJURED && profile.injuryDaysRemaining > 0) return true;
        if (profile.status != HunterLifeStatus.ACTIVE || profile.injuryDaysRemaining > 0) return false;
        return state == HunterOperationalState.IDLE
                || state == HunterOperationalState.SEEKING_CONTRACT
                || state == HunterOperationalState.WAITING_FOR_RAID
                || state == HunterOperationalState.RAID_PREP
                || state == HunterOperationalState.TRAVELING
                || state == HunterOperationalState.TRAVELING_TO_GATE
                || state == HunterOperationalState.TRAINING;
    }

    /**
     * Ambient presence only draws non-national profiles that are idle or training. Canonical profiles stay out
     * of the ambient pool unless they are an explicit exception by name.
     */
    public static boolean isAmbientEligible(SocietyHunterProfile profile) {
        // canMaterialize already excludes dead and injured profiles. RETURNING passes it, but is
        // then rejected by the IDLE/TRAINING check below.
        if (!canMaterialize(profile) || profile.nationalLevel) return false;
        if (profile.canonical && !isAmbientCanonException(profile)) return false;
        HunterOperationalState state = profile.operationalState == null ? HunterOperationalState.IDLE : profile.operationalState;
        return state == HunterOperationalState.IDLE || state == HunterOperationalState.TRAINING;
    }

    private static boolean isAmbientCanonException(SocietyHunterProfile profile) {
        return profile != null && profile.canonical && profile.name != null && profile.name.equalsIgnoreCase("Kang Taeshik");
    }

    /**
     * Only TAG_MANAGED is checked. Raid and support helpers fail this test but pass
     * isSocietyCombatant.
     */
    public static boolean isManagedPresence(Entity entity) {
        return entity instanceof HunterEntity && entity.getPersistentData().getBoolean(TAG_MANAGED);
    }

    public static boolean isSocietyCombatant(Entity entity) {
        return entity instanceof HunterEntity hunter
                && (hunter.getPersistentData().getBoolean(TAG_MANAGED)
                || hunter.getPersistentData().getBoolean("hs_raid_helper")
                || hunter.getPersistentData().getBoolean("hs_support_helper"));
    }

    /**
     * Returns an empty string for null or untagged entities, since getString yields "" for missing
     * keys.
     */
    public static String displayNameFromEntity(Entity entity) {
        return entity == null ? "" : entity.getPersistentData().getString(TAG_DISPLAY_NAME);
    }

    /**
     * Resolves an entity to its profile through TAG_PROFILE_ID, returning null for non-hunters,
     * missing or malformed tags, and unknown IDs.
     */
    public static SocietyHunterProfile profileFor(HunterSocietySavedData data, Entity entity) {
        if (!(entity instanceof HunterEntity hunter) || data == null) return null;
        UUID id = profileId(hunter);
        return id == null ? null : data.getHunterProfile(id);
    }

    /**
     * Sends a detected attacker into the victim's AI and allies. It records the hit either way,
     * and returns whether it starts a new incident. Example: the same player hitting at ticks 1000
     * and 1150 gives false for the second hit, because 150 < 200. A different player, or a gap of
     * 200 ticks or more, gives true. A missing tag reads as "" and 0, so the first hit is always
     * new.
     */
    public static boolean onPlayerAttack(HunterEntity victim, ServerPlayer attacker, HunterSocietySavedData data) {
        if (victim == null || attacker == null || data == null) return false;
        SocietyHunterProfile victimProfile = profileFor(data, victim);
        if (victimProfile == null || victimProfile.status == HunterLifeStatus.DEAD) return false;

        if (HunterVisibilityManager.canDetect(victim, attacker)) {
            victim.setTarget(attacker);
            HunterEquipmentManager.triggerCombat(victim);
            alertCompatibleAllies(victim, victimProfile, attacker, data);
        } else {
            // An undetected attacker only loses the AI focus; the incident below is still recorded.
            if (victim.getTarget() == attacker) victim.setTarget(null);
        }

        long now = attacker.serverLevel().getGameTime();
        CompoundTag tag = victim.getPersistentData();
        String previous = tag.getString(TAG_LAST_AGGRESSOR);
        long previousTick = tag.getLong(TAG_LAST_AGGRESSION_TICK);
        boolean newIncident = !attacker.getUUID().toString().equals(previous) || now - previousTick >= 200L;
        tag.putString(TAG_LAST_AGGRESSOR, attacker.getUUID().toString());
        tag.putLong(TAG_LAST_AGGRESSION_TICK, now);
        return newIncident;
    }

    /**
     * Makes every society combatant in all levels drop its targeting, hurt-by and aggression state tied to the
     * given player, stop combat movement and clear its combat reasoning engagement.
     */
    public static void resetCombatAgainstPlayer(ServerPlayer player) {
        // A combatant counts as related when the player is its current target, its last attacker
        // or its last victim, or when the player appears in any of the three stored UUID tags.
        // Unrelated combatants are left untouched. The combat timers are reset to 0 rather than
        // removed.
        if (player == null || player.getServer() == null) return;
        UUID playerId = player.getUUID();
        String playerIdString = playerId.toString();
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity raw : level.getAllEntities()) {
                if (!(raw instanceof HunterEntity hunter) || !isSocietyCombatant(hunter)) continue;
                CompoundTag tag = hunter.getPersistentData();
                Entity currentTarget = hunter.getTarget();
                Entity lastHurtBy = hunter.getLastHurtByMob();
                Entity lastHurt = hunter.getLastHurtMob();
                boolean related = sameEntity(playerId, currentTarget)
                        || sameEntity(playerId, lastHurtBy)
                        || sameEntity(playerId, lastHurt)
                        || playerIdString.equals(tag.getString(TAG_LAST_AGGRESSOR))
                        || playerIdString.equals(tag.getString("hs_reason_target"))
                        || playerIdString.equals(tag.getString("hs_reason_last_attacker"));
                if (!related) continue;

                if (sameEntity(playerId, currentTarget)) hunter.setTarget(null);
                hunter.setAggressive(false);
                HunterCombatMovementManager.stop(hunter);
                if (sameEntity(playerId, lastHurtBy)) hunter.setLastHurtByMob(null);
                if (sameEntity(playerId, lastHurt)) hunter.setLastHurtMob(null);
                hunter.setLastHurtByPlayer(null);
                tag.remove(TAG_LAST_AGGRESSOR);
                tag.remove(TAG_LAST_AGGRESSION_TICK);
                tag.putLong("hs_ai_combat_started", 0L);
                tag.putLong("hs_ai_last_decision", 0L);
                HunterCombatReasoningManager.clearEngagement(hunter);
            }
        }
    }

    /**
     * Compares by UUID, so a player object recreated after respawn still matches.
     */
    private static boolean sameEntity(UUID id, Entity entity) {
        return id != null && entity != null && id.equals(entity.getUUID());
    }

    /**
     * Combat runtime is captured before HunterStateManager marks the profile dead, so the final
     * snapshot is taken while the profile is still live. An already dead profile returns early,
     * which makes repeated death events harmless. The body itself is not discarded here. The next
     * reconcile clears the dead profile's presence.
     */
    public static void markDead(HunterEntity hunter, DamageSource source, MinecraftServer server) {
        if (hunter == null || server == null || !isSocietyCombatant(hunter)) return;
        HunterEquipmentManager.clearHands(hunter);
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyHunterProfile profile = profileFor(data, hunter);
        if (profile == null || profile.status == HunterLifeStatus.DEAD) return;
        HunterCombatAIManager.captureRuntime(profile, hunter);
        Entity killer = source == null ? null : source.getEntity();
        String cause = source == null ? "unknown" : source.getMsgId();
        String killerName = killer == null ? "" : killer.getName().getString();
        HunterStateManager.markDead(profile, data.getSimulationCycle(), server.overworld().getGameTime(), cause,
                killerName, "died:" + cause, "Day " + data.getSimulationCycle() + ": killed (" + cause + ")");
        // Remove the dead Hunter from its SLR guild roster and teams immediately.
        if (profile.slrGuildId != null) {
            GuildSavedData slrData = GuildSavedData.get(server.overworld());
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild != null) {
                UUID id = profile.hunterId;
                guild.removeHunterFromAllTeams(id);
                guild.hunters.removeIf(existing -> existing != null && id.equals(existing.id));
                guild.pruneTeamMembers();
                guild.reconcileHunterDeploymentStatus();
                slrData.markDirty();
            }
        }
        // Only open offers for this hunter are cancelled. Closed offers keep their final status.
        for (TransferOffer offer : data.allTransferOffers()) {
            if (offer != null
                    && offer.isOpen()
                    && profile.hunterId.equals(offer.hunterId)) {
                offer.status = TransferOfferStatus.CANCELLED;
                offer.lastAction = "cancelled_hunter_died";
            }
        }
        data.setDirty();
        HunterSociety.LOGGER.info("Persistent Hunter {} ({}) died permanently. Cause={}, killer={}",
                profile.name, profile.hunterId, profile.deathCause, profile.deathKiller);
    }

    /**
     * Allies are managed bodies within 42 blocks, or 56 when the attacker's public reputation is
     * -60 or lower. Normally only the same presence group or SLR guild responds. A public threat
     * removes that restriction. Allies that decline, or that cannot detect the attacker, drop the
     * attacker as their target instead of keeping a stale one.
     */
    private static void alertCompatibleAllies(HunterEntity victim, SocietyHunterProfile victimProfile,
                                              ServerPlayer attacker, HunterSocietySavedData data) {
        ServerLevel level = attacker.serverLevel();
        int attackerReputation = data.getOrCreatePlayerProfile(attacker.getUUID()).publicReputation;
        boolean publicThreat = attackerReputation <= -60;
        AABB area = victim.getBoundingBox().inflate(publicThreat ? 56.0 : 42.0);
        for (HunterEntity ally : level.getEntitiesOfClass(HunterEntity.class, area, HunterPresenceManager::isManagedPresence)) {
            if (ally == victim || !ally.isAlive()) continue;
            SocietyHunterProfile allyProfile = profileFor(data, ally);
            if (allyProfile == null || allyProfile.status != HunterLifeStatus.ACTIVE) continue;
            if (!sameLocalGroup(victimProfile, allyProfile) && !publicThreat) continue;
            if (!shouldAssist(allyProfile, victimProfile)) {
                if (ally.getTarget() == attacker) ally.setTarget(null);
                continue;
            }
            if (HunterVisibilityManager.canDetect(ally, attacker)) {
                long now = level.getGameTime();
                CompoundTag allyTag = ally.getPersistentData();
                allyTag.putString(TAG_LAST_AGGRESSOR, attacker.getUUID().toString());
                allyTag.putLong(TAG_LAST_AGGRESSION_TICK, now);
                ally.setTarget(attacker);
                HunterEquipmentManager.triggerCombat(ally);
            } else if (ally.getTarget() == attacker) {
                ally.setTarget(null);
            }
        }
    }

    /**
     * Presence group is checked first, and a shared non-null SLR guild is the fallback. Two null
     * guilds do not count as the same group.
     */
    private static boolean sameLocalGroup(SocietyHunterProfile a, SocietyHunterProfile b) {
        if (a.presenceGroupId != null && a.presenceGroupId.equals(b.presenceGroupId)) return true;
        return a.slrGuildId != null && a.slrGuildId.equals(b.slrGuildId);
    }

    /**
     * Powers are clamped to at least 1 before the ratio, so a zero power cannot divide by zero.
     * Example: ally power 300 and victim power 1000 give a ratio of 0.3. With rank scores 5 and 2,
     * the gap of 3 is too large, but a ratio of at least 0.30 still makes the ally assist.
     * Healers, Rangers and Mages assist more readily below the top victim ranks.
     */
    private static boolean shouldAssist(SocietyHunterProfile ally, SocietyHunterProfile victim) {
        int allyRank = HunterProgressionRules.rankScore(ally.rank);
        int victimRank = HunterProgressionRules.rankScore(victim.rank);
        double ratio = Math.max(1L, ally.power) / (double) Math.max(1L, victim.power);
        String role = ally.hunterClass == null ? "" : ally.hunterClass;
        boolean support = role.equalsIgnoreCase("Healer") || role.equalsIgnoreCase("Ranger") || role.equalsIgnoreCase("Mage");
        if (victim.nationalLevel) return allyRank >= 5 && ratio >= 0.35;
        if (victimRank >= 6) return allyRank >= 4 && ratio >= 0.28;
        if (victimRank >= 5) return allyRank >= 3 && (ratio >= 0.25 || support);
        return Math.abs(allyRank - victimRank) <= 2 || ratio >= 0.30 || support;
    }

    /**
     * Tries the anchor and then eight neighbouring positions in a fixed order, and uses the first
     * with no collision. It returns null and adds nothing to the level when all nine are blocked
     * or the level rejects the entity. Identity tags are written before addFreshEntity, so the
     * body carries its profile link from the moment it exists.
     */
    private static HunterEntity spawnAtAnchor(ServerLevel level, SocietyHunterProfile profile, long now) {
        HunterEntity hunter = SololevelingModEntities.HUNTER.get().create(level);
        if (hunter == null) return null;
        double[][] offsets = {
                {0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
                {1, 0, 1}, {-1, 0, -1}, {0, 1, 0}, {0, -1, 0}
        };
        boolean found = false;
        for (double[] offset : offsets) {
            hunter.moveTo(profile.presenceX + offset[0], profile.presenceY + offset[1], profile.presenceZ + offset[2], profile.presenceYaw, 0.0F);
            if (level.noCollision(hunter)) {
                found = true;
                break;
            }
        }
        if (!found) return null;

        syncIdentity(profile, hunter, now);
        hunter.setPersistenceRequired();
        hunter.setInvulnerable(false);
        hunter.addTag(ENTITY_MARKER);
        if (!level.addFreshEntity(hunter)) return null;
        profile.presenceEntityId = hunter.getUUID();
        savePhysicalState(profile, hunter, now);
        return hunter;
    }

    /**
     * Rebuilds the body's identity from the profile every time it is called, covering synced data,
     * persistent tags, display name, equipment, AI and combat attributes. A blank rank or class
     * defaults to E or Fighter. The world rank tag is refreshed here before applyVisualIdentity
     * reads it, and a rank of 0 removes the tag. The last-seen tick only moves forward.
     */
    public static void syncIdentity(SocietyHunterProfile profile, HunterEntity hunter, long now) {
        String rank = profile.rank == null || profile.rank.isBlank() ? "E" : profile.rank;
        String hunterClass = profile.hunterClass == null || profile.hunterClass.isBlank() ? "Fighter" : profile.hunterClass;
        // Make sure the loadout and combat profile exist before visuals and combat read them.
        HunterEquipmentManager.ensureLoadout(profile);
        HunterCombatAIManager.ensureCombatProfile(profile);
        hunter.getEntityData().set(HunterEntity.DATA_Rank, rank);
        hunter.getEntityData().set(HunterEntity.DATA_HunterClass, hunterClass);
        CompoundTag tag = hunter.getPersistentData();

        int worldRank = 0;
        if (hunter.level() instanceof ServerLevel serverLevel) {
            worldRank = HunterWorldLeaderboard.rankOf(serverLevel.getServer().overworld(), profile.hunterId);
        }
        if (worldRank > 0) tag.putInt(TAG_WORLD_RANK, worldRank);
        else tag.remove(TAG_WORLD_RANK);

        applyVisualIdentity(hunter, profile);
        hunter.setCustomNameVisible(true);
        hunter.setPersistenceRequired();
        hunter.setInvulnerable(false);
        hunter.addTag(ENTITY_MARKER);
        tag.putBoolean(TAG_MANAGED, true);
        tag.putString(TAG_PROFILE_ID, profile.hunterId.toString());
        if (profile.slrGuildId != null) {
            tag.putString(TAG_GUILD_ID, profile.slrGuildId.toString());
        } else {
            tag.remove(TAG_GUILD_ID);
        }
        tag.putString(TAG_ACTIVITY, profile.operationalState == null ? HunterOperationalState.IDLE.name() : profile.operationalState.name());
        tag.putString(TAG_RANK, rank);
        tag.putString(TAG_CLASS, hunterClass);
        if (profile.presenceGroupId != null) tag.putString(TAG_GROUP_ID, profile.presenceGroupId.toString());
        else tag.remove(TAG_GROUP_ID);
        // Power is stored as at least 1, matching the clamp used in applyCombatProfile.
        tag.putLong(TAG_POWER, Math.max(1, profile.power));
        tag.putBoolean(TAG_NATION, profile.nationalLevel);
        tag.putBoolean(TAG_CANONICAL, profile.canonical);
        tag.putInt(TAG_REPUTATION, profile.publicReputation);
        HunterEquipmentManager.applyProfile(hunter, profile);
        HunterCombatAIManager.applyProfile(hunter, profile);
        applyCombatProfile(hunter, profile);
        profile.presenceLastSeenTick = Math.max(profile.presenceLastSeenTick, now);
    }

    /**
     * Skipped when the stored power and version 3 already match, so repeated syncs do not reset
     * attributes. Example with power 10000 and a rank score of 3: root is 100, health
     * 24+480+24=528, damage 1.9+30+2.1=34.0, armor 3+6.3+4.5=13.8, speed 0.282 and knockback
     * 0.315. Class, national and canonical multipliers follow. Final caps are then applied when
     * the values are set.
     */
    public static void applyCombatProfile(HunterEntity hunter, SocietyHunterProfile profile) {
        long power = Math.max(1, profile.power);
        CompoundTag tag = hunter.getPersistentData();
        if (tag.getLong("hs_combat_power") == power && tag.getInt("hs_combat_profile_version") == 3) return;
        double root = Math.sqrt(power);
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        double health = 24.0 + root * 4.8 + rank * 8.0;
        double damage = 1.9 + root * 0.30 + rank * 0.70;
        double armor = Math.min(40.0, 3.0 + rank * 2.1 + root * 0.045);
        double speed = Math.min(0.5, 0.24 + rank * 0.014);
        double knockback = Math.min(0.85, rank * 0.055 + root * 0.0015);
        String role = profile.hunterClass == null ? "" : profile.hunterClass.toLowerCase(Locale.ROOT);
        switch (role) {
            case "tanker" -> { health *= 1.55; armor += 7.0; damage *= 0.74; speed *= 0.92; knockback += 0.18; }
            case "assassin" -> { health *= 0.82; damage *= 1.25; speed *= 1.18; }
            case "mage" -> { health *= 0.86; damage *= 1.12; speed *= 0.98; }
            case "ranger" -> { health *= 0.90; damage *= 1.08; speed *= 1.08; }
            case "healer" -> { health *= 1.05; damage *= 0.50; }
            default -> { }
        }
        if (profile.nationalLevel) {
            health *= 1.32; damage *= 1.24; armor += 4.0; speed *= 1.1; knockback += 0.14;
        }
        if (CanonicalCombatProfile.isCha(profile)) {
            speed *= 1.20;
        } else if (CanonicalCombatProfile.isLiu(profile)) {
            speed *= 1.12; damage *= 1.05;
        } else if (CanonicalCombatProfile.isThomas(profile)) {
            speed *= 1.06; knockback += 0.08;
        } else if (CanonicalCombatProfile.isGoGunhee(profile)) {
            speed *= 1.05;
        }
        // The health fraction is kept across the max-health change, between 5% and 100%. Example:
        // 50 of 100 health becomes 264 of a new 528 maximum.
        float oldMax = Math.max(1.0F, hunter.getMaxHealth());
        float ratio = Math.max(0.05F, Math.min(1.0F, hunter.getHealth() / oldMax));
        setBase(hunter, Attributes.MAX_HEALTH, Math.min(2048.0, health));
        setBase(hunter, Attributes.ATTACK_DAMAGE, Math.min(260.0, damage));
        setBase(hunter, Attributes.ARMOR, Math.min(60.0, armor));
        setBase(hunter, Attributes.MOVEMENT_SPEED, Math.min(0.62, speed));
        setBase(hunter, Attributes.FOLLOW_RANGE, Math.min(128.0, 36.0 + rank * 10.0 + (profile.nationalLevel ? 24.0 : 0.0)));
        setBase(hunter, Attributes.KNOCKBACK_RESISTANCE, Math.min(0.98, knockback));
        hunter.setHealth(Math.min(hunter.getMaxHealth(), Math.max(1.0F, hunter.getMaxHealth() * ratio)));
        tag.putLong("hs_combat_power", power);
        tag.putInt("hs_combat_profile_version", 3);
    }

    /**
     * Attributes the entity lacks are skipped silently.
     */
    private static void setBase(HunterEntity hunter, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = hunter.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Zeroes the appearance data values, stores the resolved skin key, and builds a label such as
     * "[A • #3] Name". The label uses "NATION" for national profiles, and drops the world rank
     * when it is 0. The custom name is only replaced when it differs, so unchanged names are not
     * synced again.
     */
    public static void applyVisualIdentity(HunterEntity hunter, SocietyHunterProfile profile) {
        if (hunter == null || profile == null) return;
        hunter.getEntityData().set(HunterEntity.DATA_Eyes, 0);
        hunter.getEntityData().set(HunterEntity.DATA_TopIn, 0);
        hunter.getEntityData().set(HunterEntity.DATA_TopOut, 0);
        hunter.getEntityData().set(HunterEntity.DATA_Foot, 0);
        hunter.getEntityData().set(HunterEntity.DATA_EyeBs, 0);
        hunter.getEntityData().set(HunterEntity.DATA_Hair, 0);
        hunter.getEntityData().set(HunterEntity.DATA_Mouth, 0);
        hunter.getEntityData().set(HunterEntity.DATA_Bottom, 0);

        String skin = HunterAppearanceResolver.skinKey(profile);
        if (skin.isBlank()) hunter.getPersistentData().remove(TAG_SKIN);
        else hunter.getPersistentData().putString(TAG_SKIN, skin);

        String name = profile.name == null || profile.name.isBlank() ? "Unknown Hunter" : profile.name;
        String tier = profile.nationalLevel
                ? "NATION"
                : profile.rank == null || profile.rank.isBlank() ? "E" : profile.rank.toUpperCase(Locale.ROOT);
        // Uses the tag written by syncIdentity, and only asks the leaderboard again when the tag
        // is absent or 0.
        int worldRank = hunter.getPersistentData().getInt(TAG_WORLD_RANK);
        if (worldRank <= 0 && hunter.level() instanceof ServerLevel serverLevel && profile.hunterId != null) {
            worldRank = HunterWorldLeaderboard.rankOf(serverLevel.getServer().overworld(), profile.hunterId);
            if (worldRank > 0) hunter.getPersistentData().putInt(TAG_WORLD_RANK, worldRank);
        }
        String visibleText = worldRank > 0
                ? "[" + tier + " \u2022 #" + worldRank + "] " + name
                : "[" + tier + "] " + name;
        hunter.getPersistentData().putString(TAG_DISPLAY_NAME, visibleText);

        Component syncedName = skin.isBlank()
                ? Component.literal(visibleText)
                : HunterAppearanceResolver.syncedName(visibleText, skin);
        if (!syncedName.equals(hunter.getCustomName())) {
            hunter.setCustomName(syncedName);
        }
    }

    /**
     * Clears ambient profiles that are no longer eligible, or whose expiry has passed while no
     * player is within 48 blocks. Expiry is delayed while someone is close. It then tops up each
     * non-spectator player to 4 ambient anchors within 110 blocks, without going over 28 in total.
     * Only anchors are created here. Bodies appear through the next reconcile.
     */
    private static void maintainAmbientPresence(MinecraftServer server, long now) {
        ServerLevel level = server.overworld();
        HunterSocietySavedData data = HunterSocietySavedData.get(level);
        boolean dirty = false;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (!profile.presenceAmbient) continue;
            // An expiry tick of 0 means the anchor never expires.
            if (!isAmbientEligible(profile) || (profile.presenceExpiresTick > 0L && now >= profile.presenceExpiresTick
                    && !hasNearbyPlayer(level, profile.presenceX, profile.presenceY, profile.presenceZ, 48.0))) {
                clearProfile(level, profile);
                dirty = true;
            }
        }

        int ambient = ambientCount(data);
        if (ambient >= MAX_AMBIENT_ANCHORS) {
            if (dirty) data.setDirty();
            return;
        }

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || ambient >= MAX_AMBIENT_ANCHORS) continue;
            int nearby = nearbyAmbientCount(player, data, 110.0);
            if (nearby >= AMBIENT_TARGET_PER_PLAYER) continue;
            // Example: 1 ambient anchor near the player and 26 overall give min(3, 2), which is 2
            // wanted.
            int wanted = Math.min(AMBIENT_TARGET_PER_PLAYER - nearby, MAX_AMBIENT_ANCHORS - ambient);
            int created = assignAmbientGroup(player, data, wanted, now);
            ambient += created;
            dirty |= created > 0;
        }
        if (dirty) data.setDirty();
    }

    /**
     * Picks a weighted leader, then fills the group with compatible, unanchored companions that
     * are closest in guild and power, avoiding skins already used within 104 blocks. The group is
     * anchored 30 to 64 blocks from the player, at a random angle, on the heightmap surface. It
     * returns the number of profiles anchored, which is never more than wanted.
     */
    private static int assignAmbientGroup(ServerPlayer player, HunterSocietySavedData data, int wanted, long now) {
        if (wanted <= 0) return 0;
        // The seed mixes game time with both halves of the player UUID, so players processed in
        // the same tick get different groups.
        long seed = now ^ player.getUUID().getMostSignificantBits() ^ Long.rotateLeft(player.getUUID().getLeastSignificantBits(), 17);
        Random random = new Random(seed);
        List<SocietyHunterProfile> pool = new ArrayList<>();
        for (SocietyHunterProfile p : data.allHunterProfiles()) {
            if (isAmbientEligible(p) && !p.presenceAnchored && ambientWeight(p.rank) > 0) pool.add(p);
        }
        if (pool.isEmpty()) return 0;
        Set<String> usedSkins = nearbyAmbientSkinKeys(player, data, 104.0);
        SocietyHunterProfile leader = weightedPickAvoidingSkins(pool, random, usedSkins);
        if (leader == null) return 0;
        usedSkins.add(HunterAppearanceResolver.skinKey(leader));
        int leaderRank = HunterProgressionRules.rankScore(leader.rank);
        // Strong leaders travel in smaller groups. A rank score of 6 or more means alone, 5 means
        // up to 2, and lower scores mean up to 3. Example: a leader with score 3 and wanted 2
        // gives min(2, 1 + nextInt(3)).
        int maxGroup = leaderRank >= 6 ? 1 : leaderRank >= 5 ? 2 : 3;
        int groupSize = Math.max(1, Math.min(wanted, 1 + random.nextInt(maxGroup)));
        List<SocietyHunterProfile> group = new ArrayList<>();
        group.add(leader);
        pool.remove(leader);
        pool.sort(Comparator.comparingDouble(other -> companionDistance(leader, other)));
        for (SocietyHunterProfile candidate : pool) {
            if (group.size() >= groupSize) break;
            if (!compatibleAmbientCompanion(leader, candidate)) continue;
            String candidateSkin = HunterAppearanceResolver.skinKey(candidate);
            if (usedSkins.contains(candidateSkin)) continue;
            group.add(candidate);
            usedSkins.add(candidateSkin);
        }

        UUID groupId = UUID.randomUUID();
        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = 30.0 + random.nextDouble() * 34.0;
        int centerX = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int centerZ = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        ServerLevel level = player.serverLevel();
        int centerY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centerX, centerZ);
        int made = 0;
        for (int i = 0; i < group.size(); i++) {
            SocietyHunterProfile p = group.get(i);
            // Spreads members around the centre. Index 0 sits at (0, -1.8), index 1 at (-1.7, 0)
            // and index 2 at (3.4, 1.8).
            double offX = (i % 2 == 0 ? 1 : -1) * (i * 1.7);
            double offZ = ((i % 3) - 1) * 1.8;
            p.presenceX = centerX + 0.5 + offX;
            p.presenceY = centerY;
            p.presenceZ = centerZ + 0.5 + offZ;
            p.presenceYaw = random.nextFloat() * 360.0F;
            p.presenceAnchored = true;
            p.presenceAmbient = true;
            p.presenceGroupId = groupId;
            // Ambient anchors last a random 2400 to 4800 ticks before expiry is even considered.
            p.presenceExpiresTick = now + 2400L + random.nextInt(2401);
            p.presenceLastSeenTick = now;
            made++;
        }
        return made;
    }

    /**
     * Walks cumulative weights. Example: weights 100, 20 and 1 give a total of 121, and a roll of
     * 110 leaves 10 after the first profile and -10 after the second, so the second is picked. It
     * returns null when the pool is empty, because the total is then 0.
     */
    private static SocietyHunterProfile weightedPick(List<SocietyHunterProfile> pool, Random random) {
        int total = 0;
        for (SocietyHunterProfile p : pool) total += ambientWeight(p);
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        for (SocietyHunterProfile p : pool) {
            roll -= ambientWeight(p);
            if (roll < 0) return p;
        }
        return pool.get(0);
    }

    /** Prefers profiles whose skin is not already used nearby, falling back to the whole pool. */
    private static SocietyHunterProfile weightedPickAvoidingSkins(List<SocietyHunterProfile> pool, Random random, Set<String> usedSkins) {
        if (pool == null || pool.isEmpty()) return null;
        List<SocietyHunterProfile> unique = new ArrayList<>();
        for (SocietyHunterProfile profile : pool) {
            if (!usedSkins.contains(HunterAppearanceResolver.skinKey(profile))) unique.add(profile);
        }
        return weightedPick(unique.isEmpty() ? pool : unique, random);
    }

    /**
     * Includes every anchored profile in range, explicit or ambient, so new groups avoid all
     * nearby skins.
     */
    private static Set<String> nearbyAmbientSkinKeys(ServerPlayer player, HunterSocietySavedData data, double radius) {
        Set<String> used = new HashSet<>();
        double r2 = radius * radius;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (!profile.presenceAnchored) continue;
            double dx = profile.presenceX - player.getX();
            double dy = profile.presenceY - player.getY();
            double dz = profile.presenceZ - player.getZ();
            if (dx * dx + dy * dy + dz * dz <= r2) used.add(HunterAppearanceResolver.skinKey(profile));
        }
        return used;
    }

    /**
     * Independent profiles get double their rank weight, capped at 300. The one canonical
     * exception has a fixed weight of 240.
     */
    private static int ambientWeight(SocietyHunterProfile profile) {
        if (profile == null) return 0;
        int base = ambientWeight(profile.rank);
        if (isAmbientCanonException(profile)) return 240;
        return profile.isIndependent() ? Math.min(300, base * 2) : base;
    }

    private static int ambientWeight(String rank) {
        return switch (rank == null ? "E" : rank.toUpperCase(Locale.ROOT)) {
            case "S" -> 1;   // deliberately rare
            case "A" -> 5;
            case "B" -> 20;
            case "C" -> 48;
            case "D" -> 82;
            default -> 100;
        };
    }

    /**
     * Companions must be within 2 rank scores of the leader and between 0.28x and 3.5x its power.
     * A leader with score 6 or more accepts only score 5 or above. Guild membership must match
     * exactly: both in the same SLR guild, or both without one.
     */
    private static boolean compatibleAmbientCompanion(SocietyHunterProfile leader, SocietyHunterProfile other) {
        int a = HunterProgressionRules.rankScore(leader.rank);
        int b = HunterProgressionRules.rankScore(other.rank);
        if (Math.abs(a - b) > 2) return false;
        double ratio = Math.max(1L, other.power) / (double) Math.max(1L, leader.power);
        if (ratio < 0.28 || ratio > 3.50) return false;
        if (a >= 6 && b < 5) return false;
        if (leader.slrGuildId != null && other.slrGuildId != null) return leader.slrGuildId.equals(other.slrGuildId);
        return leader.slrGuildId == null && other.slrGuildId == null;
    }

    /**
     * Candidates outside the leader's SLR guild get a penalty of 10000, so same-guild candidates
     * always sort first. Within each group, the closest power ratio comes first. Example: power
     * 200 against 100 gives |ln 2|, about 0.693.
     */
    private static double companionDistance(SocietyHunterProfile leader, SocietyHunterProfile other) {
        double guildPenalty = leader.slrGuildId != null && leader.slrGuildId.equals(other.slrGuildId) ? 0.0 : 10000.0;
        return guildPenalty + Math.abs(Math.log(Math.max(1, other.power) / (double) Math.max(1, leader.power)));
    }

    private static int nearbyAmbientCount(ServerPlayer player, HunterSocietySavedData data, double radius) {
        int count = 0;
        double r2 = radius * radius;
        for (SocietyHunterProfile p : data.allHunterProfiles()) {
            if (!p.presenceAmbient || !p.presenceAnchored) continue;
            double dx = p.presenceX - player.getX();
            double dy = p.presenceY - player.getY();
            double dz = p.presenceZ - player.getZ();
            if (dx * dx + dy * dy + dz * dz <= r2) count++;
        }
        return count;
    }

    /**
     * Combat runtime is captured along with the position, yaw and last-seen tick, so a later
     * respawn restores both.
     */
    private static void savePhysicalState(SocietyHunterProfile profile, HunterEntity hunter, long now) {
        HunterCombatAIManager.captureRuntime(profile, hunter);
        profile.presenceX = hunter.getX();
        profile.presenceY = hunter.getY();
        profile.presenceZ = hunter.getZ();
        profile.presenceYaw = hunter.getYRot();
        profile.presenceLastSeenTick = now;
    }

    private static boolean belongsTo(HunterEntity hunter, UUID profileId) {
        UUID entityProfile = profileId(hunter);
        return entityProfile != null && entityProfile.equals(profileId);
    }

    /**
     * Missing, blank or malformed tags return null, so such bodies are treated as orphans by
     * reconcile.
     */
    private static UUID profileId(HunterEntity hunter) {
        String raw = hunter.getPersistentData().getString(TAG_PROFILE_ID);
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Players' 192-block boxes overlap, so UUIDs are deduplicated and a body near two players
     * appears once.
     */
    private static List<HunterEntity> loadedManagedHuntersNearPlayers(ServerLevel level) {
        List<HunterEntity> found = new ArrayList<>();
        Set<UUID> entityIds = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            AABB area = player.getBoundingBox().inflate(192.0);
            for (HunterEntity hunter : level.getEntitiesOfClass(HunterEntity.class, area, HunterPresenceManager::isManagedPresence)) {
                if (entityIds.add(hunter.getUUID())) found.add(hunter);
            }
        }
        return found;
    }

    /**
     * Counts only managed bodies near non-spectator players, not every loaded one.
     */
    private static int countLoadedManaged(ServerLevel level) {
        return loadedManagedHuntersNearPlayers(level).size();
    }

    /**
     * Uses a 3D spherical distance test and ignores spectators, so spectators never cause spawning
     * or keep bodies alive.
     */
    private static boolean hasNearbyPlayer(ServerLevel level, double x, double y, double z, double distance) {
        double maxSq = distance * distance;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            if (dx * dx + dy * dy + dz * dz <= maxSq) return true;
        }
        return false;
    }

    private static int anchoredCount(HunterSocietySavedData data) {
        int count = 0;
        for (SocietyHunterProfile p : data.allHunterProfiles()) if (p.presenceAnchored) count++;
        return count;
    }

    private static int ambientCount(HunterSocietySavedData data) {
        int count = 0;
        for (SocietyHunterProfile p : data.allHunterProfiles()) if (p.presenceAnchored && p.presenceAmbient) count++;
        return count;
    }

    private static int deadCount(HunterSocietySavedData data) {
        int count = 0;
        for (SocietyHunterProfile p : data.allHunterProfiles()) if (p.status == HunterLifeStatus.DEAD) count++;
        return count;
    }

    /**
     * The query is trimmed and matched against names without case. An exact match wins over a
     * partial one. If several names match exactly, the last in iteration order wins. For partial
     * matches, the first found wins. A blank query returns null.
     */
    public static SocietyHunterProfile findProfile(HunterSocietySavedData data, String query) {
        if (data == null) return null;
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return null;
        SocietyHunterProfile exact = null;
        SocietyHunterProfile partial = null;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            String name = profile.name == null ? "" : profile.name;
            if (name.toLowerCase(Locale.ROOT).equals(normalized)) exact = profile;
            else if (partial == null && name.toLowerCase(Locale.ROOT).contains(normalized)) partial = profile;
        }
        return exact != null ? exact : partial;
    }
}

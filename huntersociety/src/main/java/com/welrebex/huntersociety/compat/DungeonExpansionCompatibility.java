/*
 * Bridges SLHS Gate handling to the optional Dungeon Expansion mod. The mod's classes are looked
 * up by reflection once and cached in an Api record, while SoloCraft's datapack Gate types are
 * called directly. Rank, metadata and reservation queries fall back to SLR values when the mod,
 * the cached API or a reflective call is missing or throws. Gate entry runs as checkEntryReadiness
 * or a prepare method, then enterAuthorized, and rollbackPreparation lets a caller release a
 * reservation that preparation claimed. entryProgress and correctPendingArrival then track and
 * nudge the player's arrival in the generated instance.
 */
package com.welrebex.huntersociety.compat;

import com.welrebex.huntersociety.HunterSociety;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.MagicReadingHelper;

/**
 * Compatibility bridge for Dungeon Expansion.
 *
 * <p>All Dungeon Expansion APIs are resolved lazily by reflection and may be absent. SLHS still runs
 * when the mod is not installed. When present, SLHS delegates gate-rank and dungeon metadata lookups
 * to Dungeon Expansion; Gate entry itself goes through SoloCraft's {@link DatapackDungeonGateHandler}.</p>
 */
public final class DungeonExpansionCompatibility {
    /**
     * Namespace of the other mod. It is both the ModList id checked by isLoaded and the namespace
     * a Gate binding must carry for the Gate to count as a Dungeon Expansion Gate.
     */
    public static final String MOD_ID = "slrdungeons";
    /**
     * Upper bound for every clamped rank. Ranks from the bridge are forced into 1..9, while the
     * SLR fallback in gateRank is capped lower, at 6.
     */
    public static final int MAX_GATE_RANK = 9;

    /**
     * Cached reflective handles. The field is null both before resolution and after a failed
     * resolution, so apiResolved is what tells the two apart.
     */
    private static volatile Api api;
    /**
     * Set only after api has been written, and both fields are volatile. A thread that reads true
     * here therefore also sees the final api value without taking the lock.
     */
    private static volatile boolean apiResolved;
    /**
     * Keys of bridges that have already logged a failure. It is a concurrent set, so add is atomic
     * and two threads cannot both log the same key.
     */
    private static final Set<String> WARNED_RUNTIME_BRIDGES = ConcurrentHashMap.newKeySet();

    private DungeonExpansionCompatibility() {}

    /**
     * Asks the mod loader on each call; nothing here is cached.
     */
    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * True when nothing is needed because the mod is absent, or when the reflective API resolved.
     * With the mod present, the first call triggers resolution.
     */
    public static boolean apiReady() {
        return !isLoaded() || api() != null;
    }

    /**
     * Calling this forces API resolution, so a resolution failure shows up in the log here rather
     * than on first Gate use.
     */
    public static void logCompatibilityStatus() {
        if (!isLoaded()) {
            HunterSociety.LOGGER.info("[SLHS Compat] Dungeon Expansion not installed; standard SLR Gate support active.");
            return;
        }
        // Falls back to "unknown" if no container is registered under MOD_ID.
        String version = ModList.get().getModContainerById(MOD_ID)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("unknown");
        Api resolved = api();
        if (resolved == null) {
            HunterSociety.LOGGER.warn("[SLHS Compat] Dungeon Expansion {} detected, but the compatibility API is unavailable. Standard SLR fallbacks will be used.", version);
            return;
        }
        // Reservation support is reported as legacy only when all five reservation hooks resolved.
        // Otherwise the mod's own Gate and party access is relied on.
        HunterSociety.LOGGER.info("[SLHS Compat] Dungeon Expansion {} detected | Gate rank API: OK | "
                + "Reservation API: {} | Entry API: OK | Instance repair: {}",
            version,
            resolved.hasReservationApi() ? "OK (legacy)" : "NATIVE / NOT REQUIRED",
            resolved.repairDanglingInstance != null ? "OK" : "FALLBACK");
    }

    /** Returns the gate rank as a normalized numeric value in the inclusive range 1..9. */
    public static int gateRank(Entity gate) {
        // A null Gate gets the lowest rank. Otherwise the SLR helper's rank, clamped to 1..6, is
        // computed first so every failure path below can return it. Only a value from the bridge
        // can reach ranks 7..9.
        if (gate == null) return 1;
        int fallback = Math.max(1, Math.min(6, GuildGateHelper.gateRank(gate)));
        Api resolved = api();
        if (resolved == null) return fallback;
        try {
            // The static lookup should return an Optional of the mod's rank type. Anything else,
            // or an empty Optional, means the fallback is used. Example: a rank whose numeric() is
            // 12 is clamped to 9.
            Object optional = resolved.gateRank.invoke(null, gate);
            if (!(optional instanceof Optional<?> rank) || rank.isEmpty()) return fallback;
            Object numeric = resolved.rankNumeric.invoke(rank.get());
            if (!(numeric instanceof Number number)) return fallback;
            return clampGateRank(number.intValue());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Logged once per run under the gate-rank key; later failures fall back silently.
            warnOnce("gate-rank", "Dungeon Expansion gate-rank bridge failed; using the SLR rank fallback.", exception);
            return fallback;
        }
    }

    /**
     * Maps a rank to its label after clamping. Zero or a negative value reads as E, anything above
     * 9 reads as GOD, and rank 1 also falls into the default E.
     */
    public static String rankLabel(int rank) {
        return switch (clampGateRank(rank)) {
            case 2 -> "D";
            case 3 -> "C";
            case 4 -> "B";
            case 5 -> "A";
            case 6 -> "S";
            case 7 -> "SS";
            case 8 -> "NATIONAL";
            case 9 -> "GOD";
            default -> "E";
        };
    }

    /**
     * Example: clampGateRank(0) is 1 and clampGateRank(15) is 9.
     */
    public static int clampGateRank(int rank) {
        return Math.max(1, Math.min(MAX_GATE_RANK, rank));
    }

    /**
     * Outcome of entryProgress. NOT_APPLICABLE covers Gates outside Dungeon Expansion, and PENDING
     * covers generation or arrival still under way. CONFIRMED means the player stands near the
     * start in the instance dimension, and FAILED means entry cannot complete.
     */
    public enum EntryState {
        NOT_APPLICABLE,
        PENDING,
        CONFIRMED,
        FAILED
    }

    /**
     * Read-only dimensional entry state for a Dungeon Expansion Gate.
     * SLHS never treats generation allocation as success: the player must be in the
     * stored instance dimension and close to the generated start.
     */
    public record EntryProgress(
        EntryState state,
        String feedback,
        boolean generated,
        boolean generating,
        UUID instanceId,
        ResourceKey<Level> dimension,
        BlockPos playerStart,
        boolean playerBoundToInstance,
        double distanceToStartSqr
    ) {
        public static EntryProgress notApplicable() {
            // Double.MAX_VALUE marks an unknown distance here and in the other factories, which
            // keeps it above the 64.0 confirmation limit.
            return new EntryProgress(EntryState.NOT_APPLICABLE, "", false, false, null, null, null, false, Double.MAX_VALUE);
        }

        public static EntryProgress pending(
            boolean generated,
            boolean generating,
            UUID instanceId,
            ResourceKey<Level> dimension,
            BlockPos playerStart,
            boolean playerBoundToInstance,
            double distanceToStartSqr
        ) {
            return new EntryProgress(
                EntryState.PENDING, "", generated, generating, instanceId, dimension,
                playerStart, playerBoundToInstance, distanceToStartSqr
            );
        }

        /**
         * Confirmed progress is always generated and bound. Callers pass the squared distance that
         * passed the check.
         */
        public static EntryProgress confirmed(UUID instanceId, ResourceKey<Level> dimension, BlockPos playerStart, double distanceToStartSqr) {
            return new EntryProgress(
                EntryState.CONFIRMED, "", true, false, instanceId, dimension,
                playerStart, true, distanceToStartSqr
            );
        }

        public static EntryProgress failed(String feedback) {
            // Null or blank feedback is replaced, so a failure always carries a message for the
            // player.
            return new EntryProgress(
                EntryState.FAILED,
                feedback == null || feedback.isBlank() ? "Dungeon entry could not be confirmed." : feedback,
                false, false, null, null, null, false, Double.MAX_VALUE
            );
        }

        public boolean confirmed() {
            return state == EntryState.CONFIRMED;
        }

        public boolean failed() {
            return state == EntryState.FAILED;
        }

        /**
         * Only a pending state with a generated instance, a player binding and a known dimension
         * and start lets correctPendingArrival teleport. A player not yet bound is left to the
         * normal entry flow.
         */
        public boolean canCorrectArrival() {
            return state == EntryState.PENDING && generated && playerBoundToInstance
                && instanceId != null && dimension != null && playerStart != null;
        }
    }

    /**
     * True only for a datapack Gate whose binding id is in the Dungeon Expansion namespace. Any
     * other entity, an unbound Gate, or a binding lookup that throws gives false.
     */
    public static boolean isDungeonExpansionGate(Entity gate) {
        return dungeonBinding(gate).map(id -> MOD_ID.equals(id.getNamespace())).orElse(false);
    }

    /** Resolves the real generated-instance binding without exposing mutable persistent data to UI code. */
    public static EntryProgress entryProgress(ServerPlayer player, Entity gate) {
        // Checks run from the Gate outward to the player: availability, Gate type, generated flag
        // and instance id, saved instance, start position, then the player's binding and position.
        // Each step returns at the first gap, as pending when generation may still fill it and as
        // failed otherwise.
        if (player == null || gate == null || gate.isRemoved()) {
            return EntryProgress.failed("That Gate is no longer available.");
        }
        if (!isDungeonExpansionGate(gate)) return EntryProgress.notApplicable();
        if (!(gate instanceof DatapackGateEntity datapackGate)) {
            return EntryProgress.failed("Dungeon Expansion could not resolve this Gate.");
        }
        final boolean generated;
        try {
            generated = DatapackDungeonGateHandler.isGenerated(datapackGate);
        } catch (RuntimeException exception) {
            return EntryProgress.failed("Dungeon Expansion could not read this Gate's generated state.");
        }
        // The flag and instance id are read from the Gate's persistent NBT; a missing key reads as
        // false or an empty string.
        boolean generating = datapackGate.getPersistentData().getBoolean("slr_datapack_gate_generating");
        String gateInstanceText = datapackGate.getPersistentData().getString("slr_datapack_gate_instance");
        // This covers a Gate that is not generated, or generated without an instance id. A Gate
        // still generating is pending; otherwise the entry fails with a message saying which case
        // applied.
        if (!generated || gateInstanceText.isBlank()) {
            return generating
                ? EntryProgress.pending(generated, true, null, null, null, false, Double.MAX_VALUE)
                : EntryProgress.failed(generated
                    ? "This Gate has no valid generated dungeon instance."
                    : "Dungeon generation stopped before entry could be completed.");
        }
        final UUID gateInstanceId;
        try {
            gateInstanceId = UUID.fromString(gateInstanceText);
        } catch (IllegalArgumentException exception) {
            return EntryProgress.failed("This Gate has invalid dungeon instance data.");
        }
        // While generation runs, the saved instance may not exist yet, so a miss on a generating
        // Gate is pending rather than failed.
        DungeonInstanceSavedData.Instance instance = DungeonInstanceSavedData.get(player.getServer())
            .getInstance(gateInstanceId)
            .orElse(null);
        if (instance == null) {
            return generating
                ? EntryProgress.pending(true, true, gateInstanceId, null, null, false, Double.MAX_VALUE)
                : EntryProgress.failed("This Gate no longer has a valid dungeon instance.");
        }
        // An instance without a start position stays pending with its dimension known but the
        // player unbound, so canCorrectArrival is false.
        BlockPos start = instance.playerStart().orElse(null);
        if (start == null) {
            return EntryProgress.pending(true, generating, gateInstanceId, instance.dimension(), null, false, Double.MAX_VALUE);
        }
        // The player's binding comes from the player's own persistent data. Blank means entry has
        // not bound them yet, which is pending and not correctable.
        String playerInstanceText = player.getPersistentData().getString("slr_dungeon_instance");
        if (playerInstanceText.isBlank()) {
            return EntryProgress.pending(true, generating, gateInstanceId, instance.dimension(), start, false, Double.MAX_VALUE);
        }
        final UUID playerInstanceId;
        try {
            playerInstanceId = UUID.fromString(playerInstanceText);
        } catch (IllegalArgumentException exception) {
            return EntryProgress.failed("Your dungeon entry state is invalid and was not committed.");
        }
        // A player bound to another instance is never confirmed or teleported into this one.
        if (!gateInstanceId.equals(playerInstanceId)) {
            return EntryProgress.failed("You became bound to a different dungeon before this entry completed.");
        }
        // The destination level must still exist on the server; an unknown dimension fails the
        // entry.
        ServerLevel destination = player.getServer().getLevel(instance.dimension());
        if (destination == null) return EntryProgress.failed("The dungeon destination dimension is unavailable.");
        boolean correctDimension = player.level().dimension().equals(instance.dimension());
        double distanceSqr = Double.MAX_VALUE;
        // Distance is measured to the centre of the start block on X and Z and to its bottom on Y,
        // the same point correctPendingArrival teleports to. In another dimension it stays at
        // MAX_VALUE.
        if (correctDimension) {
            double dx = player.getX() - (start.getX() + 0.5D);
            double dy = player.getY() - start.getY();
            double dz = player.getZ() - (start.getZ() + 0.5D);
            distanceSqr = dx * dx + dy * dy + dz * dz;
        }
        // 64.0 is an eight-block radius squared. Example: start (10, 64, 20) and player (13.5, 64,
        // 24.5) give dx 3, dy 0, dz 4, so 25, which confirms. A player at (19.5, 64, 20.5) gives
        // 81 and stays pending.
        if (correctDimension && distanceSqr <= 64.0D) {
            return EntryProgress.confirmed(gateInstanceId, instance.dimension(), start, distanceSqr);
        }
        // The player is bound but not yet near the start, or is still in the wrong dimension. The
        // result is pending and correctable, carrying the measured distance.
        return EntryProgress.pending(true, generating, gateInstanceId, instance.dimension(), start, true, distanceSqr);
    }

    /**
     * Teleports a player to the generated start when the instance, target dimension and player
     * binding already exist but the player has not arrived yet.
     */
    public static boolean correctPendingArrival(ServerPlayer player, Entity gate, EntryProgress progress) {
        // Returns false with no side effects unless progress allows correction and the target
        // level exists. Progress is taken as given from entryProgress and not rechecked against
        // the Gate.
        if (player == null || gate == null || progress == null || !progress.canCorrectArrival()) return false;
        if (progress.dimension() == null || progress.playerStart() == null) return false;
        ServerLevel destination = player.getServer().getLevel(progress.dimension());
        if (destination == null) return false;
        BlockPos start = progress.playerStart();
        try {
            // The arrival helper is looked up on every call, not cached in Api. If the class or
            // its five-argument arrive method is absent, the call lands in the catch and returns
            // false.
            Class<?> arrivalClass = Class.forName("net.solocraft.util.DungeonArrival");
            Method arrive = arrivalClass.getMethod(
                "arrive", ServerPlayer.class, ServerLevel.class, double.class, double.class, double.class
            );
            arrive.invoke(null, player, destination, start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D);
            HunterSociety.LOGGER.debug(
                "Corrected pending Dungeon Expansion arrival for {} at Gate {} to {}.",
                player.getGameProfile().getName(), gate.getUUID(), start
            );
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // LinkageError is caught too, so a missing or mismatched helper class only logs a
            // warning.
            HunterSociety.LOGGER.warn("Could not correct pending Dungeon Expansion arrival for Gate {}.", gate.getUUID(), exception);
            return false;
        }
    }

    /**
     * Returns true when an interaction with a Dungeon Expansion Gate should be deferred. Players holding
     * a magic reader and Gates still awaiting a dungeon selection are not deferred.
     */
    public static boolean shouldDeferGateInteraction(ServerPlayer player, Entity gate) {
        // Non-Dungeon-Expansion Gates are never deferred. For Dungeon Expansion Gates the result
        // is true unless the player holds a magic reader or the Gate still awaits a dungeon
        // selection.
        if (player == null || gate == null || !isDungeonExpansionGate(gate)) return false;
        if (MagicReadingHelper.isHoldingMagicReader(player)) return false;
        return !(gate instanceof DatapackGateEntity datapackGate)
            || !DatapackDungeonGateHandler.isAwaitingSelection(datapackGate);
    }

    /**
     * Prepares a new raid entry: checks the Gate reservation, runs Dungeon Expansion's Gate repair and
     * layout hooks, and claims the reservation when the legacy reservation API is available.
     */
    public static EntryPreparation prepareFreshEntry(ServerPlayer player, Entity gate) {
        // freshRaid true turns on both reservation checks and the reservation claim in
        // prepareEntry.
        return prepareEntry(player, gate, true);
    }

    /**
     * Prepares entry for a player joining an existing raid, without checking or claiming the reservation.
     */
    public static EntryPreparation prepareJoinEntry(ServerPlayer player, Entity gate) {
        // freshRaid false skips the reservation checks and claim but still runs the readiness
        // check and the Gate hooks.
        return prepareEntry(player, gate, false);
    }

    /**
     * Non-mutating check that the Gate is configured and idle and that the player is not bound to
     * another dungeon. It skips reservation claims and instance repair.
     */
    public static EntryPreparation checkEntryReadiness(ServerPlayer player, Entity gate) {
        // The order sets which message the player sees: availability, Gate type, API, pending
        // selection, binding, ongoing generation, then the player. Non-Dungeon-Expansion Gates
        // pass with nothing claimed or repaired, even when the API is missing.
        if (player == null || gate == null || gate.isRemoved()) return EntryPreparation.fail("That Gate is no longer available.");
        if (!isDungeonExpansionGate(gate)) return EntryPreparation.ok(false, false);
        if (!(gate instanceof DatapackGateEntity datapackGate)) {
            return EntryPreparation.fail("Dungeon Expansion could not resolve this Gate.");
        }
        Api resolved = api();
        if (resolved == null) {
            return EntryPreparation.fail("Dungeon Expansion compatibility is not ready for this Gate.");
        }
        if (DatapackDungeonGateHandler.isAwaitingSelection(datapackGate)) {
            return EntryPreparation.fail("This Gate is still waiting for a dungeon selection.");
        }
        if (dungeonBinding(gate).isEmpty()) {
            return EntryPreparation.fail("This Dungeon Expansion Gate is not configured anymore.");
        }
        // A Gate whose generating flag is set is refused, and the player is asked to retry rather
        // than waiting here.
        if (datapackGate.getPersistentData().getBoolean("slr_datapack_gate_generating")) {
            return EntryPreparation.fail("This Gate is already preparing its dungeon. Try again in a moment.");
        }
        // Either a stored instance id or the capability's dungeoning flag counts as bound.
        if (playerAlreadyDungeonBound(player)) {
            return EntryPreparation.fail("You are already bound to another dungeon.");
        }
        return EntryPreparation.ok(false, false);
    }

    private static EntryPreparation prepareEntry(ServerPlayer player, Entity gate, boolean freshRaid) {
        // The readiness result is returned unchanged when it denies entry or the Gate is not a
        // Dungeon Expansion Gate. Neither case runs hooks or touches reservations.
        EntryPreparation readiness = checkEntryReadiness(player, gate);
        if (!readiness.allowed()) return readiness;
        if (!isDungeonExpansionGate(gate)) return readiness;

        // The cast holds because readiness allows a Dungeon Expansion Gate only when it is a
        // DatapackGateEntity.
        DatapackGateEntity datapackGate = (DatapackGateEntity) gate;
        Api resolved = api();
        if (resolved == null) return EntryPreparation.fail("Dungeon Expansion compatibility became unavailable. Try again.");
        // The holder is captured before any hook runs, so the later claim is attempted only if
        // nobody held the Gate when preparation began. A reservation that existed beforehand is
        // checked through reservationAllows but never re-claimed.
        UUID holderBefore = reservationHolder(gate);
        if (freshRaid && !reservationAllows(player, gate)) {
            String holderName = reservationHolderName(gate);
            return EntryPreparation.fail(holderName == null || holderName.isBlank()
                ? "This Gate has just been reserved by another Hunter."
                : "This Gate has just been reserved by " + holderName + ".");
        }

        // Hooks run in a fixed order: hold the Gate to its level, repair a dangling instance,
        // release the player if adrift, aim the Gate somewhere real, re-aim if occupied, then make
        // room in the player's level. Null hooks are skipped. Repair runs only when the player and
        // the Gate share the same level object, since it is handed the player's level.
        boolean repaired = false;
        try {
            if (resolved.gateHoldToLevel != null) resolved.gateHoldToLevel.invoke(null, datapackGate);

            if (resolved.repairDanglingInstance != null && player.serverLevel() == datapackGate.level()) {
                Object result = resolved.repairDanglingInstance.invoke(null, datapackGate, player.serverLevel());
                // Only a Boolean true counts as a repair; null or any other return leaves repaired
                // false.
                repaired = result instanceof Boolean b && b;
            }

            if (resolved.releaseIfAdrift != null) resolved.releaseIfAdrift.invoke(null, player);
            if (resolved.aimSomewhereReal != null) resolved.aimSomewhereReal.invoke(null, datapackGate);
            if (resolved.reaimIfOccupied != null) resolved.reaimIfOccupied.invoke(null, datapackGate, player.getServer());
            if (resolved.makeRoomFor != null) resolved.makeRoomFor.invoke(null, player.serverLevel());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Hooks that ran before the failure are not undone here; the caller only learns that
            // no entry was started.
            HunterSociety.LOGGER.warn("Dungeon Expansion Gate preparation failed for {}.", gate.getUUID(), exception);
            return EntryPreparation.fail("Dungeon Expansion could not prepare this Gate safely. No entry was started.");
        }

        // Gate presence and the reservation are checked again after the hooks, so a change made
        // while they ran still blocks entry.
        if (gate.isRemoved()) return EntryPreparation.fail("That Gate disappeared while the entry was being prepared.");
        if (freshRaid && !reservationAllows(player, gate)) {
            String holderName = reservationHolderName(gate);
            return EntryPreparation.fail(holderName == null || holderName.isBlank()
                ? "This Gate was reserved by another Hunter before entry could start."
                : "This Gate was reserved by " + holderName + " before entry could start.");
        }
        boolean claimedNow = false;
        // A claim is made only for fresh raids, on a Gate unreserved at the start, with all five
        // reservation hooks present. Joining players never claim.
        if (freshRaid && holderBefore == null && resolved.hasReservationApi()) {
            try {
                resolved.reservationClaim.invoke(null, player, gate);
                // Treat the observed holder, not the absence of an exception, as authoritative.
                UUID holderAfter = reservationHolder(gate);
                // The claim counts only if the player is now the recorded holder. A claim that
                // returns normally but leaves another holder, or none, fails preparation.
                if (holderAfter == null || !holderAfter.equals(player.getUUID())) {
                    return EntryPreparation.fail("This Gate could not be reserved for your raid. Try again.");
                }
                claimedNow = true;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                return EntryPreparation.fail("This Gate could not be reserved for your raid. Try again.");
            }
        }

        // claimedNow tells rollbackPreparation whether this call took the reservation and so must
        // release it if entry is abandoned.
        return EntryPreparation.ok(claimedNow, repaired);
    }

    /**
     * Starts the actual Gate entry after preparation succeeded. Dungeon Expansion Gates go through
     * SoloCraft's datapack Gate handler; other Gates receive a normal main-hand interaction.
     */
    public static boolean enterAuthorized(ServerPlayer player, Entity gate) {
        // Preparation is not re-run here, so an allowed EntryPreparation is expected first. True
        // means the entry code ran without throwing, not that the player arrived; entryProgress
        // reports arrival.
        if (player == null || gate == null || gate.isRemoved()) return false;
        try {
            if (isDungeonExpansionGate(gate) && gate instanceof DatapackGateEntity datapackGate) {
                DatapackDungeonGateHandler.enter(player, datapackGate);
            } else {
                gate.interact(player, InteractionHand.MAIN_HAND);
            }
            return true;
        } catch (RuntimeException exception) {
            HunterSociety.LOGGER.warn("Authorized Gate entry threw for {}.", gate.getUUID(), exception);
            return false;
        }
    }

    /**
     * Releases only a reservation this preparation claimed itself. A failed or join preparation
     * has claimedReservationNow false, and releaseReservation also checks that the player still
     * holds the Gate.
     */
    public static void rollbackPreparation(ServerPlayer player, Entity gate, EntryPreparation preparation) {
        if (preparation != null && preparation.claimedReservationNow()) releaseReservation(player, gate);
    }

    public static GateInfo gateInfo(Entity gate) {
        // Rank is computed for every Gate, so a non-Dungeon-Expansion Gate still reports the SLR
        // fallback rank with every other field empty or zero.
        int rank = gateRank(gate);
        Optional<ResourceLocation> binding = dungeonBinding(gate);
        if (binding.isEmpty() || !MOD_ID.equals(binding.get().getNamespace())) {
            return new GateInfo(false, "", "", "", rank, false, 0, 0, 0);
        }
        String id = binding.get().getPath();
        // Translation keys are built from the binding path. Example: a binding with path crypt
        // gives dungeon.slrdungeons.crypt.
        String dungeonKey = "dungeon." + MOD_ID + "." + id;
        Api resolved = api();
        // Without the API only the id and dungeon key are known; the boss key, red-Gate flag,
        // levels and creature count stay empty or zero.
        if (resolved == null) return new GateInfo(true, id, dungeonKey, "", rank, false, 0, 0, 0);
        try {
            Object optional = resolved.contentDungeon.invoke(null, id);
            if (!(optional instanceof Optional<?> entryOptional) || entryOptional.isEmpty()) {
                return new GateInfo(true, id, dungeonKey, "", rank, false, 0, 0, 0);
            }
            Object entry = entryOptional.get();
            boolean redGate = Boolean.TRUE.equals(resolved.dungeonRedGate.invoke(entry));
            // The level getters are cast to Number. A null or non-numeric return throws, lands in
            // the catch and yields the basic info.
            int minLevel = ((Number) resolved.dungeonMinLevel.invoke(entry)).intValue();
            int maxLevel = ((Number) resolved.dungeonMaxLevel.invoke(entry)).intValue();
            // String.valueOf turns a null boss id into the text null, which is why that text also
            // means no boss. Otherwise the key is entity.slrdungeons. followed by the id.
            String bossId = String.valueOf(resolved.dungeonBossId.invoke(entry));
            String bossKey = bossId == null || bossId.isBlank() || "null".equalsIgnoreCase(bossId)
                ? ""
                : "entity." + MOD_ID + "." + bossId;
            int creatureTypes = 0;
            Object creatures = resolved.dungeonCreatureIds.invoke(entry);
            // Only the size of a List is used; any other return counts as zero creature types.
            if (creatures instanceof List<?> list) creatureTypes = list.size();
            // Negative levels or counts from the bridge are raised to zero.
            return new GateInfo(true, id, dungeonKey, bossKey, rank, redGate,
                Math.max(0, minLevel), Math.max(0, maxLevel), Math.max(0, creatureTypes));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce("gate-info", "Dungeon Expansion dungeon metadata bridge failed; basic Gate information will be shown.", exception);
            return new GateInfo(true, id, dungeonKey, "", rank, false, 0, 0, 0);
        }
    }

    /**
     * Asks Dungeon Expansion's reservation API whether the player may pass. Non-DE Gates, a missing
     * reservation API and lookup failures all allow entry.
     */
    public static boolean reservationAllows(ServerPlayer player, Entity gate) {
        // Entry is allowed whenever the question cannot be asked, leaving the decision to the
        // other SLHS checks.
        if (player == null || gate == null || !isDungeonExpansionGate(gate)) return true;
        Api resolved = api();
        if (resolved == null || !resolved.hasReservationApi()) return true;
        try {
            Object allowed = resolved.reservationMayPass.invoke(null, player, gate);
            // Only an explicit Boolean false denies; null or any non-Boolean result allows.
            return !(allowed instanceof Boolean b) || b;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce("reservation-may-pass", "Dungeon Expansion reservation check failed; allowing the SLR-side safety checks to decide entry.", exception);
            return true;
        }
    }

    /**
     * Returns null for non-Dungeon-Expansion Gates, without the reservation hooks, on failure, or
     * when the hook returns something other than a UUID. Callers treat null as unreserved.
     */
    public static UUID reservationHolder(Entity gate) {
        if (gate == null || !isDungeonExpansionGate(gate)) return null;
        Api resolved = api();
        if (resolved == null || !resolved.hasReservationApi()) return null;
        try {
            Object holder = resolved.reservationHolder.invoke(null, gate);
            return holder instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce("reservation-holder", "Dungeon Expansion reservation holder lookup failed.", exception);
            return null;
        }
    }

    /**
     * Returns an empty string whenever no name is available; a non-null result is converted with
     * String.valueOf.
     */
    public static String reservationHolderName(Entity gate) {
        if (gate == null || !isDungeonExpansionGate(gate)) return "";
        Api resolved = api();
        if (resolved == null || !resolved.hasReservationApi()) return "";
        try {
            Object name = resolved.reservationHolderName.invoke(null, gate);
            return name == null ? "" : String.valueOf(name);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce("reservation-holder-name", "Dungeon Expansion reservation holder-name lookup failed.", exception);
            return "";
        }
    }

    /**
     * Unlike reservationAllows, a missing API denies here, while a resolved API without
     * reservation hooks allows. An existing holder is never replaced: the result is true if the
     * player is that holder or the mod says they may pass.
     */
    public static boolean claimReservation(ServerPlayer player, Entity gate) {
        if (player == null || gate == null || !isDungeonExpansionGate(gate)) return true;
        Api resolved = api();
        if (resolved == null) return false;
        if (!resolved.hasReservationApi()) return true;
        UUID holder = reservationHolder(gate);
        if (holder != null) return holder.equals(player.getUUID()) || reservationAllows(player, gate);
        try {
            resolved.reservationClaim.invoke(null, player, gate);
            // As in prepareEntry, success is judged by the holder read back after the claim.
            UUID claimed = reservationHolder(gate);
            return claimed != null && claimed.equals(player.getUUID());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce("reservation-claim", "Dungeon Expansion reservation claim failed.", exception);
            return false;
        }
    }

    /**
     * Releases only when this player is the recorded holder, so one Hunter cannot free a Gate held
     * by another.
     */
    public static void releaseReservation(ServerPlayer player, Entity gate) {
        if (player == null || gate == null || !isDungeonExpansionGate(gate)) return;
        UUID holder = reservationHolder(gate);
        if (holder == null || !holder.equals(player.getUUID())) return;
        Api resolved = api();
        if (resolved == null || !resolved.hasReservationApi()) return;
        try {
            resolved.reservationRelease.invoke(null, gate);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce("reservation-release-player", "Dungeon Expansion reservation release failed.", exception);
        }
    }

    /**
     * Releases regardless of who holds the reservation, and uses its own warning key so its
     * failures are logged apart from the player-checked release.
     */
    public static void releaseReservation(Entity gate) {
        if (gate == null || !isDungeonExpansionGate(gate)) return;
        Api resolved = api();
        if (resolved == null || !resolved.hasReservationApi()) return;
        try {
            resolved.reservationRelease.invoke(null, gate);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnOnce("reservation-release-operation", "Dungeon Expansion operation reservation release failed.", exception);
        }
    }

    /**
     * Threat multiplier derived from a Dungeon Expansion mob's tier and rank, both read reflectively.
     * Any lookup failure yields a neutral multiplier.
     */
    public static double mobThreatMultiplier(LivingEntity entity) {
        // Returns a neutral 1.0 for null or non-Dungeon-Expansion mobs. Rank and tier come from
        // public no-argument methods on the entity's runtime class, found by name on every call.
        if (entity == null || !isDungeonExpansionMob(entity)) return 1.0D;
        try {
            Method dungeonRank = entity.getClass().getMethod("dungeonRank");
            Object rank = dungeonRank.invoke(entity);
            // Rank defaults to 1 when the entity reports none or the API is missing, which keeps
            // the rank factor at 1.0.
            int numericRank = 1;
            Api resolved = api();
            if (rank != null && resolved != null) {
                Object numeric = resolved.rankNumeric.invoke(rank);
                if (numeric instanceof Number number) numericRank = clampGateRank(number.intValue());
            }

            Method tierMethod = entity.getClass().getMethod("tier");
            Object tier = tierMethod.invoke(entity);
            // Tier is matched by its upper-cased string form; a null tier or any unlisted name
            // counts as NORMAL with factor 1.0.
            String tierName = tier == null ? "NORMAL" : String.valueOf(tier).toUpperCase(Locale.ROOT);
            double tierFactor = switch (tierName) {
                case "BOSS" -> 1.40D;
                case "MINI_BOSS" -> 1.25D;
                case "ELITE" -> 1.12D;
                default -> 1.00D;
            };
            // Only ranks 6 and above raise the threat; lower ranks keep 1.0.
            double rankFactor = switch (numericRank) {
                case 6 -> 1.08D;
                case 7 -> 1.15D;
                case 8 -> 1.25D;
                case 9 -> 1.35D;
                default -> 1.00D;
            };
            // The two factors multiply. Example: a BOSS at rank 9 gives 1.40 × 1.35 = 1.89, the
            // largest possible value. An ELITE at rank 6 gives 1.12 × 1.08 = 1.2096.
            return tierFactor * rankFactor;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any missing method or failing call returns the neutral 1.0 without logging.
            return 1.0D;
        }
    }

    public static boolean isDungeonExpansionMob(Entity entity) {
        // Mobs are identified by the runtime class's package, not by registry id, so only classes
        // under the mod's mob and boss packages match.
        if (entity == null || !isLoaded()) return false;
        String name = entity.getClass().getName();
        return name.startsWith("fr.saruki.slrdungeons.entity.mob.")
            || name.startsWith("fr.saruki.slrdungeons.entity.boss.");
    }

    private static boolean playerAlreadyDungeonBound(ServerPlayer player) {
        if (player == null) return false;
        // A non-blank instance id in persistent data counts as bound without consulting the
        // capability.
        if (!player.getPersistentData().getString("slr_dungeon_instance").isBlank()) return true;
        try {
            // A lookup that fails with a RuntimeException counts as not bound.
            Optional<SololevelingModVariables.PlayerVariables> variables = player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            // Otherwise the capability's dungeoning flag decides, and an absent capability reads
            // as not bound.
            return variables != null
                && variables.map(variable -> variable.dungeoning)
                    .orElse(false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static Optional<ResourceLocation> dungeonBinding(Entity gate) {
        // Entities other than datapack Gates, and binding lookups that throw, report no binding.
        if (!(gate instanceof DatapackGateEntity datapackGate)) return Optional.empty();
        try {
            return DatapackDungeonGateHandler.binding(datapackGate);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static void warnOnce(String key, String message, Throwable error) {
        // add returns false for a key already seen, so only the first failure per key is logged,
        // with its stack trace.
        if (!WARNED_RUNTIME_BRIDGES.add(key)) return;
        HunterSociety.LOGGER.warn("[SLHS Compat] {}", message, error);
    }

    /**
     * With the mod loaded, resolution runs at most once. The unlocked read of apiResolved returns
     * early after the first success or failure. The second read inside the lock stops a thread
     * that waited from resolving again. When the mod is not loaded, nothing is resolved or cached.
     */
    private static Api api() {
        if (!isLoaded()) return null;
        if (apiResolved) return api;
        synchronized (DungeonExpansionCompatibility.class) {
            if (apiResolved) return api;
            try {
                Class<?> accessClass = Class.forName("fr.saruki.slrdungeons.dungeon.access.GateAccessHandler");
                Class<?> rankClass = Class.forName("fr.saruki.slrdungeons.api.DungeonRank");
                Class<?> contentClass = Class.forName("fr.saruki.slrdungeons.dungeon.definition.ContentIndex");
                Class<?> entryClass = Class.forName("fr.saruki.slrdungeons.dungeon.definition.DungeonEntry");
                Class<?> gateSeedingClass = Class.forName("fr.saruki.slrdungeons.dungeon.GateSeeding");
                Class<?> gateOpenerClass = Class.forName("fr.saruki.slrdungeons.compat.solocraft.GateOpener");
                Class<?> housekeepingClass = Class.forName("fr.saruki.slrdungeons.dungeon.InstanceHousekeeping");
                // These classes are required. If any is missing, the ReflectiveOperationException
                // or LinkageError reaches the outer catch and api stays null.
                Class<?> bindingClass = Class.forName("fr.saruki.slrdungeons.dungeon.access.DungeonBinding");

                // The legacy GateReservation hooks are optional; without them entry relies on
                // native Gate/party access plus SLHS raid occupancy.
                Method reservationMayPass = null;
                Method reservationHolder = null;
                Method reservationHolderName = null;
                Method reservationClaim = null;
                Method reservationRelease = null;
                // The five reservation lookups have their own try, so a failure leaves the later
                // fields null. hasReservationApi then reports false even if some handles were
                // found before the failure.
                try {
                    Class<?> reservationClass = Class.forName("fr.saruki.slrdungeons.dungeon.access.GateReservation");
                    reservationMayPass = reservationClass.getMethod("mayPass", ServerPlayer.class, Entity.class);
                    reservationHolder = reservationClass.getMethod("holder", Entity.class);
                    reservationHolderName = reservationClass.getMethod("holderName", Entity.class);
                    reservationClaim = reservationClass.getMethod("claim", ServerPlayer.class, Entity.class);
                    reservationRelease = reservationClass.getMethod("release", Entity.class);
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                    HunterSociety.LOGGER.info(
                        "[SLHS Compat] Dungeon Expansion has no legacy GateReservation API; "
                            + "using native 0.34+ Gate/party access plus SLHS raid occupancy."
                    );
                }

                // Private repair hook; used when present, otherwise entry relies on the public
                // re-aim/make-room hooks.
                Method repairDanglingInstance = null;
                // getDeclaredMethod with setAccessible reaches the non-public repair method. If
                // either fails, the handle stays null and prepareEntry skips repair.
                try {
                    repairDanglingInstance = accessClass.getDeclaredMethod(
                        "repairDanglingInstance", DatapackGateEntity.class, ServerLevel.class
                    );
                    repairDanglingInstance.setAccessible(true);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    HunterSociety.LOGGER.debug(
                        "Dungeon Expansion private dangling-instance repair hook is unavailable; entry will use public fallbacks."
                    );
                }

                // Every handle here except the reservation and repair ones is required. A missing
                // one throws NoSuchMethodException before api is assigned.
                api = new Api(
                    accessClass.getMethod("gateRank", Entity.class),
                    rankClass.getMethod("numeric"),
                    contentClass.getMethod("dungeon", String.class),
                    entryClass.getMethod("redGate"),
                    entryClass.getMethod("minLevel"),
                    entryClass.getMethod("maxLevel"),
                    entryClass.getMethod("bossId"),
                    entryClass.getMethod("creatureIds"),
                    reservationMayPass, reservationHolder,
                    reservationHolderName, reservationClaim,
                    reservationRelease,
                    gateSeedingClass.getMethod("holdToLevel", DatapackGateEntity.class),
                    gateOpenerClass.getMethod("aimSomewhereReal", DatapackGateEntity.class),
                    gateOpenerClass.getMethod("reaimIfOccupied", DatapackGateEntity.class, MinecraftServer.class),
                    housekeepingClass.getMethod("makeRoomFor", ServerLevel.class),
                    bindingClass.getMethod("releaseIfAdrift", ServerPlayer.class),
                    repairDanglingInstance
                );
                HunterSociety.LOGGER.info("Dungeon Expansion compatibility enabled ({} gate ranks detected).", MAX_GATE_RANK);
            } catch (ReflectiveOperationException | LinkageError exception) {
                HunterSociety.LOGGER.warn(
                    "Dungeon Expansion is installed but its public compatibility API could not be resolved. Falling back to normal SLR behavior.",
                    exception
                );
                // A failed resolution is cached like a success, so the lookup is not retried
                // afterwards.
                api = null;
            }
            // Written after api so the volatile ordering lets lock-free readers trust api once
            // they see true.
            apiResolved = true;
            return api;
        }
    }

    /**
     * Display data for a Gate. When dungeonExpansion is false, only rank carries information.
     */
    public record GateInfo(
        boolean dungeonExpansion,
        String dungeonId,
        String dungeonTranslationKey,
        String bossTranslationKey,
        int rank,
        boolean redGate,
        int minLevel,
        int maxLevel,
        int creatureTypes
    ) {}

    /**
     * Result of readiness and preparation checks; claimedReservationNow and
     * repairedDanglingInstance are false on every failure.
     */
    public record EntryPreparation(
        boolean allowed,
        String feedback,
        boolean claimedReservationNow,
        boolean repairedDanglingInstance
    ) {
        public static EntryPreparation ok(boolean claimedReservationNow, boolean repairedDanglingInstance) {
            return new EntryPreparation(true, "", claimedReservationNow, repairedDanglingInstance);
        }

        public static EntryPreparation fail(String feedback) {
            // Null feedback becomes a generic message, but blank feedback is kept as is, unlike
            // EntryProgress.failed.
            return new EntryPreparation(false, feedback == null ? "Gate entry is unavailable." : feedback, false, false);
        }
    }

    /**
     * Method handles resolved once by api(). The five reservation handles and
     * repairDanglingInstance may be null; all others are present whenever a record exists.
     */
    private record Api(
        Method gateRank,
        Method rankNumeric,
        Method contentDungeon,
        Method dungeonRedGate,
        Method dungeonMinLevel,
        Method dungeonMaxLevel,
        Method dungeonBossId,
        Method dungeonCreatureIds,
        Method reservationMayPass,
        Method reservationHolder,
        Method reservationHolderName,
        Method reservationClaim,
        Method reservationRelease,
        Method gateHoldToLevel,
        Method aimSomewhereReal,
        Method reaimIfOccupied,
        Method makeRoomFor,
        Method releaseIfAdrift,
        Method repairDanglingInstance
    ) {
        /**
         * All five reservation handles are needed; reservation features stay off if any one is
         * null.
         */
        boolean hasReservationApi() {
            return reservationMayPass != null && reservationHolder != null
                && reservationHolderName != null && reservationClaim != null
                && reservationRelease != null;
        }
    }
}

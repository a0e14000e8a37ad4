/*
 * Reshapes natural gate spawning in GateSpawnerUtil. Site search becomes a random sample in a ring
 * around the target that must be dry, rest on a sturdy block and keep clear of existing deployable
 * gates, and rank weights come from NaturalGateRarity. Around each spawnEligibleNaturalGate call,
 * the HEAD hook snapshots existing gate UUIDs into a thread-local set and opens a
 * NaturalGateRarity spawn window, noting whether a rank 6 gate already exists. The TAIL hook finds
 * the new gate by comparing against that snapshot, reports it to diagnostics, broadcasts rank 5
 * and higher gates to the level's players, then clears the snapshot and closes the window, so the
 * two hooks work as a pair on one thread.
 */
package com.welrebex.huntersociety.mixin;

import com.welrebex.huntersociety.gate.GateSpawnDiagnostics;
import com.welrebex.huntersociety.gate.NaturalGateRarity;
import com.welrebex.huntersociety.notification.HunterSocietyNotificationManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.GateSpawnerUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies Hunter Society's site selection, rank rarity and high-rank notifications to SLR's natural
 * gate spawning.
 */
@Mixin(GateSpawnerUtil.class)
public abstract class GateSpawnerUtilMixin {
    /**
     * Number of random ring samples tried before the search gives up and returns null.
     */
    private static final int SITE_ATTEMPTS = 32;
    /**
     * Ring used while the world's firstNaturalGateSpawned flag is still false, keeping the first
     * gate closer to the target.
     */
    private static final double FIRST_MIN_DISTANCE = 64D;
    private static final double FIRST_MAX_DISTANCE = 180D;
    /**
     * Ring used once a natural gate has spawned.
     */
    private static final double NORMAL_MIN_DISTANCE = 120D;
    private static final double NORMAL_MAX_DISTANCE = 420D;
    /**
     * Minimum horizontal distance in blocks from any existing deployable gate; the same value is
     * passed for the first and later gates.
     */
    private static final double MIN_GATE_SPACING = 96D;
    /**
     * Gate UUIDs present at the start of a natural spawn, read at its end; each thread has its own
     * set, and it is removed after every spawn.
     */
    private static final ThreadLocal<Set<UUID>> GATES_BEFORE_NATURAL_SPAWN =
            ThreadLocal.withInitial(HashSet::new);

    /**
     * Picks a dry, spaced-out site in a ring around the target; the ring is closer before the first
     * natural gate has spawned.
     */
    @Inject(method = "findDryGateSite", at = @At("HEAD"), cancellable = true)
    private static void hunterSociety$distributedGateSite(ServerLevel level, Entity target,
            RandomSource random, CallbackInfoReturnable<BlockPos> cir) {
        // With any argument null, no value is set and SLR's own site search runs.
        if (level == null || target == null || random == null) {
            return;
        }
        GateSpawnDiagnostics.recordSiteSearch(level);
        // The map-wide flag picks the ring for every attempt of this search.
        boolean firstGate = !SololevelingModVariables.MapVariables.get(level).firstNaturalGateSpawned;
        double minimumDistance = firstGate ? FIRST_MIN_DISTANCE : NORMAL_MIN_DISTANCE;
        double maximumDistance = firstGate ? FIRST_MAX_DISTANCE : NORMAL_MAX_DISTANCE;
        double centerX = target.getX();
        double centerZ = target.getZ();

        for (int attempt = 0; attempt < SITE_ATTEMPTS; attempt++) {
            // Worked example with the normal ring: minimumSq is 14400 and maximumSq is 176400, so
            // a draw of 0.5 gives sqrt(95400), about 308.9 blocks, past the midpoint of 270
            // because the outer part of the ring holds more area.
            double minimumSq = minimumDistance * minimumDistance;
            double maximumSq = maximumDistance * maximumDistance;
            // Area-uniform distance across the ring.
            double distance = Math.sqrt(minimumSq + random.nextDouble() * (maximumSq - minimumSq));
            // A random angle in [0, 2π) turns the distance into X and Z offsets from the target,
            // floored to block coordinates.
            double angle = random.nextDouble() * Math.PI * 2D;
            int x = (int) Math.floor(centerX + Math.cos(angle) * distance);
            int z = (int) Math.floor(centerZ + Math.sin(angle) * distance);
            // Surface height ignoring leaves; samples whose surface lies below -60 are discarded
            // without further checks.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y < -60) {
                continue;
            }
            BlockPos candidate = new BlockPos(x, y, z);
            // Dryness is tested first, so the spacing check, which scans every entity in the
            // level, runs only for dry candidates.
            if (hunterSociety$isDryGateSite(level, candidate)
                    && hunterSociety$hasGateSpacing(level, candidate,
                            firstGate ? MIN_GATE_SPACING : MIN_GATE_SPACING)) {
                GateSpawnDiagnostics.recordSiteSuccess(level, candidate);
                cir.setReturnValue(candidate);
                return;
            }
        }
        // Once every attempt fails, null is returned instead of falling through to SLR's own
        // search.
        GateSpawnDiagnostics.recordSiteFailure(level);
        cir.setReturnValue(null);
    }

    /** Records the gates present before a natural spawn and whether an S-rank gate is active. */
    @Inject(method = "spawnEligibleNaturalGate", at = @At("HEAD"))
    private static void hunterSociety$captureNaturalGateSet(ServerLevel level, Entity target, BlockPos pos,
            RandomSource random, CallbackInfo ci) {
        GateSpawnDiagnostics.recordNaturalSpawnCall(level);
        Set<UUID> gates = GATES_BEFORE_NATURAL_SPAWN.get();
        // Clears any leftover entries before collecting the current gates.
        gates.clear();
        boolean rateBlockedByS = false;
        // Every deployable gate is recorded, and a single rank 6 gate anywhere in the level sets
        // rateBlockedByS.
        for (Entity entity : level.getAllEntities()) {
            if (!GuildGateHelper.isDeployableGate(entity)) {
                continue;
            }
            gates.add(entity.getUUID());
            if (GuildGateHelper.gateRank(entity) == 6) {
                rateBlockedByS = true;
            }
        }
        // Opens the rarity window that endNaturalSpawn in the TAIL hook closes.
        NaturalGateRarity.beginNaturalSpawn(rateBlockedByS);
    }

    /** Replaces SLR's natural rank weights with Hunter Society's rarity weights. */
    @Inject(method = "openRankWeight", at = @At("RETURN"), cancellable = true, remap = false)
    private static void hunterSociety$naturalRankRarity(ProceduralDungeonRank rank,
            CallbackInfoReturnable<Integer> cir) {
        // Applied at RETURN, so SLR's computed weight is always discarded and the Hunter Society
        // weight is used for every rank.
        cir.setReturnValue(NaturalGateRarity.rankWeight(rank));
    }

    /**
     * Finds the gate the natural spawn created near the position and announces rank 5 and higher
     * gates to every player in the level.
     */
    @Inject(method = "spawnEligibleNaturalGate", at = @At("TAIL"))
    private static void hunterSociety$notifyHighRankNaturalGate(ServerLevel level, Entity target, BlockPos pos,
            RandomSource random, CallbackInfo ci) {
        Set<UUID> beforeGates = GATES_BEFORE_NATURAL_SPAWN.get();
        try {
            Entity gate = null;
            for (Entity entity : level.getAllEntities()) {
                // Only deployable gates missing from the snapshot count as newly spawned.
                if (!GuildGateHelper.isDeployableGate(entity) || beforeGates.contains(entity.getUUID())) {
                    continue;
                }
                // Distance is measured to the centre of the block horizontally and to its bottom
                // vertically; 64 is 8 squared, so the first new gate within 8 blocks is taken.
                double dx = entity.getX() - (pos.getX() + 0.5D);
                double dy = entity.getY() - pos.getY();
                double dz = entity.getZ() - (pos.getZ() + 0.5D);
                if (dx * dx + dy * dy + dz * dz <= 64D) {
                    gate = entity;
                    break;
                }
            }
            // Rank is clamped to 1 through 6, so a reported 9 becomes 6 and 0 becomes 1; 0 is kept
            // only to mean no gate was found.
            int rank = gate == null ? 0 : Math.max(1, Math.min(6, GuildGateHelper.gateRank(gate)));
            GateSpawnDiagnostics.recordNaturalSpawnResult(level, gate != null, rank);
            // Gates below rank 5, or no gate at all, are recorded in diagnostics but not
            // announced.
            if (gate == null || rank < 5) {
                return;
            }
            for (ServerPlayer player : level.players()) {
                // Distance is rounded to whole blocks, so 300.6 becomes 301.
                int distance = (int) Math.round(Math.sqrt(player.distanceToSqr(gate)));
                String direction = hunterSociety$direction(player.getX(), player.getZ(), gate.getX(), gate.getZ());
                Component message = HunterSocietyNotificationManager.highRankGateDetected(rank, distance, direction);
                // Passing true shows the message on the action bar instead of in chat.
                player.displayClientMessage(message, true);
            }
        } finally {
            // Cleanup sits in finally, so even when the search or messaging throws, the snapshot
            // is emptied and the window opened at HEAD is closed.
            beforeGates.clear();
            GATES_BEFORE_NATURAL_SPAWN.remove();
            NaturalGateRarity.endNaturalSpawn();
        }
    }

    /**
     * Maps the bearing from one point to another onto eight compass labels. atan2 on (dz, dx) is 0
     * toward +X (east) and grows toward +Z (south); the angle is scaled to eighths of a turn and
     * rounded. Example: a target 10 blocks along +X and 10 along +Z gives π/4, octant 1, SE.
     */
    private static String hunterSociety$direction(double fromX, double fromZ, double toX, double toZ) {
        double angle = Math.atan2(toZ - fromZ, toX - fromX);
        int octant = (int) Math.round(8D * angle / (Math.PI * 2D));
        // floorMod folds the negative octants from negative angles into 0 to 7, so -2 (straight
        // north) becomes 6, and both π and -π land on 4, W.
        return switch (Math.floorMod(octant, 8)) {
            case 0 -> "E";
            case 1 -> "SE";
            case 2 -> "S";
            case 3 -> "SW";
            case 4 -> "W";
            case 5 -> "NW";
            case 6 -> "N";
            default -> "NE";
        };
    }

    /**
     * The site must lie strictly inside the build height, with no fluid at, above or below it, and
     * sit on a block whose top face is sturdy.
     */
    private static boolean hunterSociety$isDryGateSite(ServerLevel level, BlockPos pos) {
        return pos.getY() > level.getMinBuildHeight()
                && pos.getY() < level.getMaxBuildHeight() - 1
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty()
                && level.getFluidState(pos.below()).isEmpty()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    /**
     * Spacing is horizontal only, ignoring Y; a gate exactly at the minimum distance passes
     * because the test is a strict less-than.
     */
    private static boolean hunterSociety$hasGateSpacing(ServerLevel level, BlockPos candidate, double minimum) {
        double limit = minimum * minimum;
        for (Entity entity : level.getAllEntities()) {
            if (!GuildGateHelper.isDeployableGate(entity)) {
                continue;
            }
            double dx = entity.getX() - (candidate.getX() + 0.5D);
            double dz = entity.getZ() - (candidate.getZ() + 0.5D);
            if (dx * dx + dz * dz < limit) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Collects running counts of natural gate site searches and spawn attempts, along with the time
 * and text of the latest result. It also offers an operator-only action that forces one natural
 * spawn. The record methods update thread-safe counters and volatile fields, and snapshot reads
 * them together with a live count of deployable gates in the Overworld. forceNaturalSpawn calls
 * the gate spawner's own site-finding and spawning methods by reflection, then judges success by
 * whether the active gate count went up.
 */
package com.welrebex.huntersociety.gate;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.util.GateSpawnerUtil;

/**
 * Tracks SLR natural Gate activity and provides diagnostic operations.
 */
public final class GateSpawnDiagnostics {
    private static final AtomicLong SITE_SEARCHES = new AtomicLong();

    private static final AtomicLong SITE_SUCCESSES = new AtomicLong();

    private static final AtomicLong SITE_FAILURES = new AtomicLong();
    private static final AtomicLong NATURAL_SPAWN_CALLS = new AtomicLong();
    private static final AtomicLong NATURAL_SPAWN_SUCCESSES = new AtomicLong();

    /**
     * There are seven slots so that ranks 1 to 6 can be used as direct indexes. Slot 0 is never
     * counted or reported.
     */
    private static final AtomicLong[] NATURAL_SPAWNS_BY_RANK =
        new AtomicLong[7];

    static {
        for (int rank = 0; rank < NATURAL_SPAWNS_BY_RANK.length; rank++) {
            NATURAL_SPAWNS_BY_RANK[rank] = new AtomicLong();
        }
    }

    /**
     * -1 means no attempt has been recorded. Snapshot.ticksSinceLastAttempt relies on this value.
     */
    private static volatile long lastAttemptGameTime = -1L;

    private static volatile String lastResult =
        "No natural Gate attempt recorded this session.";

    private GateSpawnDiagnostics() {}

    /**
     * Only the count and time are updated here. lastResult changes only on a site success or
     * failure, or a spawn result.
     */
    public static void recordSiteSearch(ServerLevel level) {
        SITE_SEARCHES.incrementAndGet();
        if (level != null) {
            lastAttemptGameTime = level.getGameTime();
        }
    }

    public static void recordSiteSuccess(ServerLevel level, BlockPos pos) {
        SITE_SUCCESSES.incrementAndGet();
        if (level != null) {
            lastAttemptGameTime = level.getGameTime();
        }

        lastResult = pos == null
            ? "Valid Gate site found."
            : "Valid Gate site found at "
            + pos.getX()
            + ", "
            + pos.getY()
            + ", "
            + pos.getZ()
            + ".";
    }

    public static void recordSiteFailure(ServerLevel level) {
        SITE_FAILURES.incrementAndGet();
        if (level != null) {
            lastAttemptGameTime = level.getGameTime();
        }

        lastResult =
            "No valid Gate site found during the placement pass.";
    }

    public static void recordNaturalSpawnCall(ServerLevel level) {
        NATURAL_SPAWN_CALLS.incrementAndGet();
        if (level != null) {
            lastAttemptGameTime = level.getGameTime();
        }
    }

    public static void recordNaturalSpawnResult(
        ServerLevel level,
        boolean spawned,
        int gateRank
    ) {
        if (spawned) {
            NATURAL_SPAWN_SUCCESSES.incrementAndGet();

            // Out-of-range ranks are clamped into the E to S buckets. For example, 0 is counted as
            // E and 9 as S.
            int rank = Math.max(1, Math.min(6, gateRank));
            NATURAL_SPAWNS_BY_RANK[rank].incrementAndGet();
        }

        if (level != null) {
            lastAttemptGameTime = level.getGameTime();
        }

        lastResult = spawned
            ? "Natural Gate entity spawned successfully."
            : "SLR natural spawn call finished without creating a Gate entity.";
    }

    /**
     * Counting active gates walks every Overworld entity on each call. With no server or no
     * Overworld, both the count and the current game time stay at 0 and -1.
     */
    public static Snapshot snapshot(MinecraftServer server) {
        int active = 0;
        long gameTime = -1L;
        if (server != null) {
            ServerLevel overworld = server.getLevel(Level.OVERWORLD);
            if (overworld != null) {
                gameTime = overworld.getGameTime();
                for (Entity entity : overworld.getAllEntities()) {
                    if (GuildGateHelper.isDeployableGate(entity)) {
                        active++;
                    }
                }
            }
        }

        return new Snapshot(
            active,
            SITE_SEARCHES.get(),
            SITE_SUCCESSES.get(),
            SITE_FAILURES.get(),
            NATURAL_SPAWN_CALLS.get(),
            NATURAL_SPAWN_SUCCESSES.get(),
            NATURAL_SPAWNS_BY_RANK[1].get(),
            NATURAL_SPAWNS_BY_RANK[2].get(),
            NATURAL_SPAWNS_BY_RANK[3].get(),
            NATURAL_SPAWNS_BY_RANK[4].get(),
            NATURAL_SPAWNS_BY_RANK[5].get(),
            NATURAL_SPAWNS_BY_RANK[6].get(),
            lastAttemptGameTime,
            gameTime,
            lastResult
        );
    }

    public static void reset() {
        SITE_SEARCHES.set(0L);
        SITE_SUCCESSES.set(0L);
        SITE_FAILURES.set(0L);
        NATURAL_SPAWN_CALLS.set(0L);
        NATURAL_SPAWN_SUCCESSES.set(0L);
        // Slot 0 is skipped because it is never incremented.
        for (int rank = 1; rank <= 6; rank++) {
            NATURAL_SPAWNS_BY_RANK[rank].set(0L);
        }
        lastAttemptGameTime = -1L;
        lastResult = "Gate diagnostics reset.";
    }

    public static String forceNaturalSpawn(ServerPlayer player) {
        if (
            player == null || player.getServer() == null
        ) {
            return "Server unavailable.";
        }

        // Requires permission level 2 from the player's own command source.
        if (
            !player.createCommandSourceStack()
            .hasPermission(2)
        ) {
            return "Operator permission required.";
        }

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return "Overworld unavailable.";
        }

        // The site search and spawn are run against the Overworld using the player as the anchor,
        // so the player must be standing in it.
        if (player.serverLevel() != overworld) {
            return "Move to the Overworld before forcing a natural Gate spawn.";
        }

        // The gate count is taken before spawning. Success is judged only by the count rising,
        // because the result of the spawn call is not used.
        int before = countActive(overworld);
        try {
            RandomSource random = RandomSource.create(System.nanoTime());
            Method findSite = GateSpawnerUtil.class.getDeclaredMethod(
                "findDryGateSite",
                ServerLevel.class,
                Entity.class,
                RandomSource.class
            );

            // Both target methods are looked up as declared methods and made accessible before
            // being invoked as static methods.
            findSite.setAccessible(true);

            Object rawPos = findSite.invoke(
                null,
                overworld,
                player,
                random
            );

            // A null or non-BlockPos result from the site search means no site was found, and
            // nothing is spawned.
            if (!(rawPos instanceof BlockPos pos)) {
                return "No valid Gate site was found. "
                    + "Check Gate diagnostics for the failed placement pass.";
            }

            Method spawn = GateSpawnerUtil.class.getDeclaredMethod(
                "spawnEligibleNaturalGate",
                ServerLevel.class,
                Entity.class,
                BlockPos.class,
                RandomSource.class
            );

            spawn.setAccessible(true);
            spawn.invoke(null, overworld, player, pos, random);

            int after = countActive(overworld);
            if (after <= before) {
                return "SLR accepted the forced spawn call, "
                    + "but no Gate entity was created.";
            }

            return "Forced natural Gate spawn succeeded at "
                + pos.getX()
                + ", "
                + pos.getY()
                + ", "
                + pos.getZ()
                + ".";
        } catch (ReflectiveOperationException exception) {
            return "Unable to invoke SLR natural Gate spawning: "
                + exception.getClass().getSimpleName()
                + ".";
        }
    }

    private static int countActive(ServerLevel level) {
        int active = 0;
        for (Entity entity : level.getAllEntities()) {
            if (GuildGateHelper.isDeployableGate(entity)) {
                active++;
            }
        }

        return active;
    }

    /**
     * Holds an immutable copy of the counters at one moment, plus the live gate count, the current
     * Overworld time and the latest result text.
     */
    public record Snapshot(
        int activeGates,
        long siteSearches,
        long siteSuccesses,
        long siteFailures,
        long naturalSpawnCalls,
        long naturalSpawnSuccesses,
        long rankE,
        long rankD,
        long rankC,
        long rankB,
        long rankA,
        long rankS,
        long lastAttemptGameTime,
        long currentGameTime,
        String lastResult
    ) {
        /**
         * Returns -1 when no attempt has been recorded, or when the current time is earlier than
         * the recorded one. Otherwise it returns the difference: for example, last 1200 and
         * current 1500 gives 300.
         */
        public long ticksSinceLastAttempt() {
            if (
                lastAttemptGameTime < 0L
                || currentGameTime < lastAttemptGameTime
            ) {

                return -1L;
            }

            return currentGameTime - lastAttemptGameTime;
        }
    }
}

/*
 * Every 200 game ticks, derives each living hunter's operational state from three sources: injury,
 * the persistent mining flag in the society data, and the guild hunter's legacy status string. For
 * persistently mining hunters it also writes "mining" back into the guild data. tick only
 * throttles, using a static last-run tick that is not saved. reconcile can be called directly, and
 * it returns how many profiles changed state.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Reconciles long-lived operational states with the currently displayed SLR
 * status and the persistent mining mode, at most once per reconcile interval.
 */
public final class HunterOperationalStateManager {
    /**
     * That is 20 ticks × 10, which at the normal 20 ticks per second means every 10 seconds.
     */
    private static final long RECONCILE_INTERVAL_TICKS = 20L * 10L;
    /**
     * Long.MIN_VALUE means "never run", so the first tick after start always reconciles.
     */
    private static long lastReconcileTick = Long.MIN_VALUE;

    private HunterOperationalStateManager() {}

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        // Skips only while time has moved forward by less than the interval. With the last run at
        // 1000, time 1150 skips and 1200 runs. If game time drops, for example to 500, the check
        // fails, so it runs at once and resets the baseline.
        if (lastReconcileTick != Long.MIN_VALUE && now >= lastReconcileTick && now - lastReconcileTick < RECONCILE_INTERVAL_TICKS) return;
        lastReconcileTick = now;
        reconcile(overworld);
    }

    public static int reconcile(ServerLevel overworld) {
        if (overworld == null) return 0;
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        int changed = 0;
        for (GuildData guild : slrData.allGuilds()) {
            for (GuildHunter hunter : guild.hunters) {
                SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
                // Hunters without a society profile, and dead hunters, keep whatever state they
                // have.
                if (profile == null || profile.status == HunterLifeStatus.DEAD) continue;
                HunterOperationalState before = profile.operationalState;
                boolean persistentMining = societyData.isHunterMining(hunter.id);

                // Priority is injury first, then the persistent mining flag, then the legacy
                // status. A recovering hunter stays RECOVERING even while flagged as mining.
                if (profile.injuryDaysRemaining > 0) {
                    profile.operationalState = HunterOperationalState.RECOVERING;
                } else if (persistentMining) {
                    // The persistent mining mode is authoritative. Keep legacy SLR
                    // status aligned with it.
                    profile.operationalState = HunterOperationalState.MINING;
                    // The guild data is marked dirty only when the stored status actually differs,
                    // compared without regard to case after trimming.
                    if (!"mining".equalsIgnoreCase(text(hunter.status))) { hunter.status = "mining"; slrData.markDirty(); }
                } else {
                    // Statuses other than mining, deployed, hs_deployed, idle or blank leave the
                    // current state untouched.
                    String legacy = text(hunter.status);
                    if ("mining".equalsIgnoreCase(legacy)) {
                        profile.operationalState = HunterOperationalState.MINING;
                    } else if ("deployed".equalsIgnoreCase(legacy) || "hs_deployed".equalsIgnoreCase(legacy)) {
                        profile.operationalState = HunterOperationalState.RAIDING;
                    } else if ((profile.operationalState == HunterOperationalState.MINING || profile.operationalState == HunterOperationalState.RAIDING
                            || profile.operationalState == HunterOperationalState.RECOVERING)
                            && (legacy.isEmpty() || "idle".equalsIgnoreCase(legacy))) {
                        profile.operationalState = HunterOperationalState.IDLE;
                    }
                }
                // Counts per-hunter state changes, and only these mark the society data dirty. The
                // status write-back marks the guild data separately.
                if (before != profile.operationalState) changed++;
            }
        }
        if (changed > 0) societyData.setDirty();
        return changed;
    }

    private static String text(String value) {
        // Treats null as empty, so the legacy checks see "" rather than failing on null.
        return value == null ? "" : value.trim();
    }
}

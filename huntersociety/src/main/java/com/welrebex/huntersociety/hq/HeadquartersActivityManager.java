/*
 * Every 40 game ticks, moves assigned hunters into their headquarters rooms. It scans each online
 * overworld headquarters that has territory, skipping storage rooms. Each hunter assigned to a
 * room must have a living profile in the same guild and an operational state that fits the room
 * type. HunterPresenceManager must also allow the hunter to materialize. Only then is the hunter
 * anchored at a spot that depends only on its id and the room bounds.
 */
package com.welrebex.huntersociety.hq;

import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.GuildHeadquartersRoom;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

public final class HeadquartersActivityManager {
    private static final long INTERVAL_TICKS = 40L;
    /**
     * Shared across calls; Long.MIN_VALUE marks that no pass has run, so the first tick after
     * startup or reset always runs.
     */
    private static long lastTick = Long.MIN_VALUE;

    private HeadquartersActivityManager() {
    }

    /**
     * Clears the throttle so the next tick call runs a full pass at once.
     */
    public static void reset() {
        lastTick = Long.MIN_VALUE;
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        // Game time comes from the overworld, so the 40-tick spacing follows that clock. The
        // subtraction skips any call made less than 40 ticks after the last pass.
        if (lastTick != Long.MIN_VALUE && now - lastTick < INTERVAL_TICKS) {
            return;
        }
        lastTick = now;

        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        for (GuildHeadquarters hq : data.allHeadquarters()) {
            // Compares against the "minecraft:overworld" form produced by
            // GuildHeadquartersManager.dimension, so headquarters in any other dimension are never
            // populated.
            if (hq == null || !hq.online || !hq.hasTerritory() || !"minecraft:overworld".equals(hq.dimension)) {
                continue;
            }

            for (GuildHeadquartersRoom room : hq.rooms()) {
                if (room.type == HeadquartersRoomType.STORAGE) {
                    continue;
                }

                for (UUID hunterId : room.assignedHunters()) {
                    SocietyHunterProfile profile = data.getHunterProfile(hunterId);
                    // Skips ids with no profile, dead hunters, and hunters whose guild no longer
                    // matches this headquarters.
                    if (profile == null || profile.status == HunterLifeStatus.DEAD || !hq.guildId.equals(profile.slrGuildId)) {
                        continue;
                    }
                    if (!roomPresenceAllowed(room.type, profile) || !HunterPresenceManager.canMaterialize(profile)) {
                        continue;
                    }
                    HunterPresenceManager.anchorProfileAt(server, profile, anchor(room, hunterId), room.id);
                }
            }
        }
    }

    /**
     * A missing operational state counts as IDLE. Hunters raiding, mining, traveling or returning
     * are never placed in any room. Otherwise each room type admits its own states, and the
     * infirmary also takes anyone with injury days left.
     */
    private static boolean roomPresenceAllowed(HeadquartersRoomType type, SocietyHunterProfile profile) {
        HunterOperationalState state = profile.operationalState == null ? HunterOperationalState.IDLE : profile.operationalState;
        if (state == HunterOperationalState.RAIDING
                || state == HunterOperationalState.MINING
                || state == HunterOperationalState.TRAVELING
                || state == HunterOperationalState.TRAVELING_TO_GATE
                || state == HunterOperationalState.RETURNING) {
            return false;
        }
        return switch (type) {
            case TRAINING -> state == HunterOperationalState.TRAINING || state == HunterOperationalState.IDLE;
            case INFIRMARY -> profile.injuryDaysRemaining > 0 || state == HunterOperationalState.RECOVERING;
            case OPERATIONS -> state == HunterOperationalState.IDLE || state == HunterOperationalState.WAITING_FOR_RAID || state == HunterOperationalState.RAID_PREP;
            case DORMITORY -> state == HunterOperationalState.IDLE || state == HunterOperationalState.TRAINING;
            case STORAGE -> false;
            case RECRUITMENT -> state == HunterOperationalState.IDLE || state == HunterOperationalState.SEEKING_CONTRACT;
        };
    }

    /** Picks a stable spot inside the room for the hunter, derived from its id. */
    private static BlockPos anchor(GuildHeadquartersRoom room, UUID hunterId) {
        BlockPos min = room.min();
        BlockPos max = room.max();
        // Interior width excluding both boundary columns, floored at 1 so floorMod never divides
        // by zero in very small rooms. For min x 0 and max x 6, usableX is 5 and x falls in 1 to
        // 5.
        int usableX = Math.max(1, max.getX() - min.getX() - 1);
        int usableZ = Math.max(1, max.getZ() - min.getZ() - 1);
        int hash = hunterId.hashCode();
        // floorMod keeps negative hash codes in range. A hash of 17 with usableX 5 gives offset 2,
        // so x is min x + 3.
        int x = min.getX() + 1 + Math.floorMod(hash, usableX);
        // Dividing the hash by 31 lets z vary separately from x for the same id.
        int z = min.getZ() + 1 + Math.floorMod(hash / 31, usableZ);
        // One block above the floor, or one below the ceiling if the room is that short.
        int y = Math.min(max.getY() - 1, min.getY() + 1);
        return new BlockPos(x, y, z);
    }
}

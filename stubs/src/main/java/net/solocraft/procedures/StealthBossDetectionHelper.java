// Stand-in for the host mod's (SLR) stealth check: dungeon bosses (persistent "slr_boss") see through stealth.
package net.solocraft.procedures;

import net.minecraft.world.entity.Entity;

public class StealthBossDetectionHelper {
    public static boolean seesThroughStealth(Entity observer) {
        return observer != null && observer.getPersistentData().getBoolean("slr_boss");
    }
}

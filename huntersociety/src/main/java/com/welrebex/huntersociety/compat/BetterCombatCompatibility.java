package com.welrebex.huntersociety.compat;

import net.minecraft.world.entity.LivingEntity;
import net.solocraft.entity.HunterEntity;

/**
 * Bridge for Better Combat attack animations. Without that mod (and no animation API is bundled
 * here) hunters never delegate a swing: every answer is "no delegation", and the caller falls
 * back to its own swing.
 */
public final class BetterCombatCompatibility {
    private BetterCombatCompatibility() {}

    public static boolean isAttackInProgress(HunterEntity hunter) {
        return false;
    }

    public static boolean tryBeginAttack(HunterEntity hunter, LivingEntity target) {
        return false;
    }

    /**
     * Always 0, in keeping with the other methods reporting that no attack was delegated, so there
     * is no commit window.
     */
    public static int attackCommitTicks(HunterEntity hunter) {
        return 0;
    }
}

/*
 * Keeps a society hunter in tactical combat while its current target is alive, hostile and
 * detectable, passing start, per-tick updates and stop to HunterCombatMovementManager. It claims
 * MOVE and LOOK, so goals using those flags can't run alongside it.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.solocraft.entity.HunterEntity;

public final class HunterTacticalCombatGoal extends Goal {
    private final HunterEntity hunter;

    public HunterTacticalCombatGoal(HunterEntity hunter) {
        this.hunter = hunter;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return hasValidCombatTarget();
    }

    @Override
    public boolean canContinueToUse() {
        return hasValidCombatTarget();
    }

    @Override
    public void start() {
        HunterCombatMovementManager.begin(hunter);
    }

    @Override
    public void stop() {
        HunterCombatMovementManager.stop(hunter);
    }

    /**
     * Returning true makes tick run on every game tick rather than only on the goal selector's
     * less frequent updates.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        HunterCombatMovementManager.tick(hunter);
    }

    /**
     * The same test both starts and continues the goal, so losing the target, its hostility or
     * detection ends combat through stop.
     */
    private boolean hasValidCombatTarget() {
        if (!HunterPresenceManager.isSocietyCombatant(hunter)) {
            return false;
        }
        LivingEntity target = hunter.getTarget();
        return target != null
                && target.isAlive()
                && HunterThreatRules.isHostile(hunter, target)
                && HunterVisibilityManager.canDetect(hunter, target);
    }
}

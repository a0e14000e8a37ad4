// Stand-in for Minecraft's goal selector: each tick it stops goals that cannot continue, starts usable goals
// whose flags are free (taking them from lower-priority goals), then ticks the running goals.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    /** Adds a goal; a lower priority number runs first. */
    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }

    public void tick() {
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.running && !wrapped.goal.canContinueToUse()) stop(wrapped);
        }
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.running || !flagsFree(wrapped) || !wrapped.goal.canUse()) continue;
            for (Goal.Flag flag : wrapped.goal.getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null) stop(holder);
                lockedFlags.put(flag, wrapped);
            }
            wrapped.running = true;
            wrapped.goal.start();
        }
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            // Every running goal ticks each tick here. Minecraft ticks goals whose
            // requiresUpdateEveryTick is false only every other tick.
            if (wrapped.running) wrapped.goal.tick();
        }
    }

    // Every flag is unclaimed or held by an interruptable goal of lower priority.
    private boolean flagsFree(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && (holder.priority <= wrapped.priority || !holder.goal.isInterruptable())) return false;
        }
        return true;
    }

    private void stop(WrappedGoal wrapped) {
        wrapped.running = false;
        lockedFlags.values().removeIf(holder -> holder == wrapped);
        wrapped.goal.stop();
    }

    private static final class WrappedGoal {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}

// Stand-in for Minecraft's AI goal: a behaviour a mob's goal selector starts, ticks and stops.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    /** Whether a higher-priority goal wanting the same flags may stop this one. */
    public boolean isInterruptable() { return true; }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() { return false; }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flagSet) {
        flags.clear();
        flags.addAll(flagSet);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    /** The controls a goal claims; two running goals never share one. */
    public enum Flag {
        /**
         * Minecraft also has a JUMP flag, which this stub lacks.
         */
        MOVE,
        LOOK,
        TARGET
    }
}

// Stand-in for the host mod's (SLR) skill cooldowns: the game time a skill is ready again, kept in the entity's
// persistent data under "slr_cooldown_<skill>".
package net.solocraft.util;

import net.minecraft.world.entity.Entity;

public final class CooldownManager {
    private CooldownManager() {
    }

    public static void set(Entity entity, String skillKey, int ticks) {
        entity.getPersistentData().putLong("slr_cooldown_" + skillKey, entity.level().getGameTime() + Math.max(0, ticks));
    }
}

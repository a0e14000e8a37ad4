/*
 * Registers one boolean game rule, in the player category and defaulting to true, while the
 * class's static fields are initialized, and reads its value back for a given server level.
 */
package com.welrebex.huntersociety.gameplay;

import com.welrebex.huntersociety.mixin.GameRulesAccessor;
import com.welrebex.huntersociety.mixin.GameRulesBooleanValueAccessor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

public final class HunterSocietyGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> SOLO_POWER_REQUIREMENT = GameRulesAccessor.hunterSociety$register(
        "slhsSoloPowerRequirement",
        GameRules.Category.PLAYER,
        GameRulesBooleanValueAccessor.hunterSociety$create(true)
    );

    private HunterSocietyGameRules() {}

    public static void init() {
        // Calling this loads the class, which registers the game rule.
    }

    /**
     * With no level to ask, this answers true, the same as the rule's default.
     */
    public static boolean soloPowerRequirement(ServerLevel level) {
        return level == null || level.getGameRules().getBoolean(SOLO_POWER_REQUIREMENT);
    }
}

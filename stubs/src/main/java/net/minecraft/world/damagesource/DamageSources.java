// Stand-in for Minecraft's damage source factory of a level.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    /** A player's own melee hit: the player is both the direct and the causing entity. */
    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }
}

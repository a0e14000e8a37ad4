/*
 * Scales combat damage that involves gate enemies, using a rank score from 1 (E) to 6 (S).
 * adjustIncomingDamage is driven by the damage event. It first reduces damage taken by a ranked
 * gate enemy, then raises damage dealt by a ranked gate enemy. A rank comes from the entity's
 * procedural rank tag if it has one, and otherwise from the dungeon dimension it is in. Mobs
 * recognised by the Dungeon Expansion compatibility check are always treated as unranked.
 */
package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class GateDifficultyBalance {
    private static final String PROCEDURAL_RANK_TAG =
        "slr_procedural_mob_rank";

    private static final TagKey<EntityType<?>> DUNGEON_MOBS = TagKey.create(
        Registries.ENTITY_TYPE,
        ResourceLocation.parse("dm")
    );

    // Indexed by rank score: 0 = unranked, 1 = E through 6 = S.
    private static final float[] INCOMING_DAMAGE = new float[] {
        1.00F,
        0.96F,
        0.94F,
        0.92F,
        0.90F,
        0.87F,
        0.84F
    };

    /**
     * Indexed the same way as INCOMING_DAMAGE. Ranks 0 and 1 leave the damage unchanged.
     */
    private static final float[] OUTGOING_DAMAGE = new float[] {
        1.00F,
        1.00F,
        1.03F,
        1.06F,
        1.09F,
        1.12F,
        1.15F
    };

    private GateDifficultyBalance() {}

    public static void adjustIncomingDamage(
        LivingIncomingDamageEvent event
    ) {
        // Only server-side events with a positive amount are adjusted.
        if (
            event == null
            || event.getAmount() <= 0.0F
            || event.getEntity().level().isClientSide()
        ) {

            return;
        }

        Entity victim = event.getEntity();
        Entity attacker = resolveAttacker(event.getSource());

        int victimGateRank = gateEnemyRank(victim);
        if (victimGateRank > 0) {
            event.setAmount(
                event.getAmount()
                    * INCOMING_DAMAGE[victimGateRank]
            );
        }

        int attackerGateRank = gateEnemyRank(attacker);
        // Both multipliers can stack when both sides are gate enemies. For example, 10 damage from
        // an S-rank attacker to a C-rank victim becomes 10 × 0.92 = 9.2, then 9.2 × 1.15 = 10.58.
        // Players are never ranked, so a player only ever gets one of the two multipliers applied.
        if (attackerGateRank > 0) {
            event.setAmount(
                event.getAmount()
                    * OUTGOING_DAMAGE[attackerGateRank]
            );
        }
    }

    private static int gateEnemyRank(Entity entity) {
        if (
            DungeonExpansionCompatibility.isDungeonExpansionMob(entity)
            || !isDungeonEnemy(entity)
        ) {
            return 0;
        }

        // A valid procedural rank tag takes precedence over the dimension. A blank or unknown tag
        // falls through to the dimension check.
        String taggedRank = entity.getPersistentData()
            .getString(PROCEDURAL_RANK_TAG);
        int parsed = rankScore(taggedRank);
        if (parsed > 0) {
            return parsed;
        }

        ResourceLocation dimension = entity.level().dimension().location();
        if (!"sololeveling".equals(dimension.getNamespace())) {
            return 0;
        }

        // No dimension maps to E, so E rank (1) can only come from the tag.
        return switch (dimension.getPath()) {
            case "dungeon_dimension_d" -> 2;
            case "dungeon_dimension_c" -> 3;
            case "dungeon_dimension_b" -> 4;
            case "dungeon_dimension_a" -> 5;
            case "dungeon_dimension_s" -> 6;
            default -> 0;
        };
    }

    private static boolean isDungeonEnemy(Entity entity) {
        // Players are excluded outright, so they are never scaled as a gate enemy on either side
        // of the hit.
        if (entity == null || entity instanceof Player) {
            return false;
        }

        // Any entity that has a procedural rank tag counts as an enemy, even if it is not a
        // Monster.
        if (!entity.getPersistentData()
            .getString(PROCEDURAL_RANK_TAG)
            .isBlank()) {

            return true;
        }

        return entity instanceof Monster
            || entity.getType().is(DUNGEON_MOBS);
    }

    private static Entity resolveAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }

        // The causing entity, such as a projectile's shooter, is preferred over the direct entity,
        // so ranged hits from gate mobs still count toward their rank.
        Entity attacker = source.getEntity();
        return attacker != null
            ? attacker
            : source.getDirectEntity();
    }

    private static int rankScore(String rank) {
        if (rank == null || rank.isBlank()) {
            return 0;
        }

        // Parsing ignores case and surrounding spaces, so " a " gives 5. Anything unrecognised
        // gives 0.
        return switch (rank.trim().toUpperCase(Locale.ROOT)) {
            case "E" -> 1;
            case "D" -> 2;
            case "C" -> 3;
            case "B" -> 4;
            case "A" -> 5;
            case "S" -> 6;
            default -> 0;
        };
    }
}

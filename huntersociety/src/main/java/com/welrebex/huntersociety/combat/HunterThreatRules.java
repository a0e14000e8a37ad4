/*
 * Decides whom Society hunters treat as enemies and who may attack them. isHostile and
 * mayTargetSocietyHunter pass each candidate through an ordered chain of checks, and the first
 * rule that matches decides. The chain tests null or dead input, Society membership through
 * HunterPresenceManager, fellow hunters, protected and shadow entities from the
 * net.solocraft.entity package, players, monsters, and finally recent hurt or target links. Entity
 * kinds are recognised by their lowercased simple class names and their package prefix. Player
 * aggression is remembered through two persistent-data tags on the hunter, which this class only
 * reads.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.presence.HunterPresenceManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.solocraft.entity.HunterEntity;

/**
 * Central hostility rules for Society hunters.
 */
public final class HunterThreatRules {
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second; a stored aggression stamp older
     * than this no longer makes a player hostile.
     */
    private static final long PLAYER_AGGRESSION_MEMORY_TICKS = 600L;

    private HunterThreatRules() {
    }

    /**
     * Returns the attribute's current value, or fallback when the entity or attribute is null,
     * when the entity lacks that attribute, or when the value is NaN or infinite, so callers can
     * use the result in arithmetic directly.
     */
    public static double attributeOrDefault(LivingEntity entity,
            net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            double fallback) {
        if (entity == null || attribute == null)
            return fallback;
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null)
            return fallback;
        double value = instance.getValue();
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Order matters: non-Society hunters return true before any friendly check, so they treat even
     * other hunters as hostile. Protected NPCs are excluded before the shadow check, so a class
     * whose name matches both tests is never hostile.
     */
    public static boolean isHostile(HunterEntity hunter, LivingEntity candidate) {
        if (hunter == null || candidate == null || candidate == hunter || !candidate.isAlive())
            return false;

        // Hunters outside the Society treat every living candidate as hostile.
        if (!HunterPresenceManager.isSocietyCombatant(hunter))
            return true;

        // Friendly units must not autotarget each other.
        if (candidate instanceof HunterEntity)
            return false;

        // Protected SLR NPCs are never autotargeted; shadows only while their owner
        // is in combat with this hunter.
        if (HunterThreatRules.isProtectedSlrNpc(candidate))
            return false;
        if (HunterThreatRules.isFriendlyShadow(candidate)) {
            // A shadow is hostile only while its owning player is in active combat with this
            // hunter; if no owner can be resolved, the shadow is not hostile.
            net.minecraft.server.level.ServerPlayer owner = HunterCombatRelationManager.resolveOwningPlayer(candidate);
            return owner != null && HunterCombatRelationManager.isCombatActive(owner, hunter);
        }

        // A player counts as hostile while combat with this hunter is active, or when the player
        // was the hunter's last attacker or the stored aggressor within the memory window.
        if (candidate instanceof net.minecraft.server.level.ServerPlayer candidatePlayer) {
            return HunterCombatRelationManager.isCombatActive(candidatePlayer, hunter)
                    || isRecentPlayerAggressor(hunter, candidatePlayer);
        }
        // Hostile monsters are always treated as enemies.
        if (candidate instanceof net.minecraft.world.entity.monster.Monster)
            return true;

        // Other mobs only count once they have attacked or targeted the hunter.
        if (hunter.getLastHurtByMob() == candidate)
            return true;
        // The candidate's last victim being this hunter marks it as the attacker, even if the
        // hunter's own last-attacker slot now points elsewhere.
        if (candidate.getLastHurtMob() == hunter)
            return true;
        return candidate instanceof Mob mob && mob.getTarget() == hunter;
    }

    /**
     * Answers the reverse question: may observer pick this hunter as a target? Society combatants
     * and other hunters never may, and monsters always may. Unlike isHostile, the shadow check
     * runs before the protected check, so an entity matching both defers to maySummonTarget. Any
     * remaining entity from the net.solocraft.entity package may target the hunter even without
     * provocation.
     */
    public static boolean mayTargetSocietyHunter(LivingEntity observer, HunterEntity hunter) {
        if (observer == null || hunter == null || !observer.isAlive() || !hunter.isAlive())
            return false;
        if (observer == hunter || HunterPresenceManager.isSocietyCombatant(observer))
            return false;
        if (observer instanceof HunterEntity)
            return false;
        if (HunterThreatRules.isFriendlyShadow(observer))
            return HunterCombatRelationManager.maySummonTarget(observer, hunter);
        if (HunterThreatRules.isProtectedSlrNpc(observer))
            return false;
        if (observer instanceof net.minecraft.world.entity.monster.Monster)
            return true;

        // Other mobs may target a hunter once they have hurt it or been hurt by it.
        if (observer.getLastHurtMob() == hunter || hunter.getLastHurtByMob() == observer)
            return true;

        // Remaining SLR entities may still target the hunter.
        return isSlrEntity(observer);
    }

    /**
     * An entity is protected if it is in the net.solocraft.entity package and its lowercased
     * simple class name either contains one of the effect-like fragments or equals one of the
     * listed class names. For example, a class FooVfxEntity becomes foovfxentity and matches vfx.
     */
    public static boolean isProtectedSlrNpc(LivingEntity entity) {
        if (entity == null || !HunterThreatRules.isSlrEntity(entity))
            return false;
        String name = entity.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
        if (name.contains("vfx") || name.contains("aura") || name.contains("afterimage")
                || name.contains("deadbody") || name.contains("detecteye") || name.equals("magiceyeentity"))
            return true;
        // Named story and utility NPCs are protected.
        return switch (name) {
            case "thomasandreentity", "sungjinwooentity", "secretaryentity", "trainingbotentity",
                    "chahaeinentity", "baekyoonhoentity", "choijongentity", "esilradiruentity",
                    "kaiselinentity" ->
                true;
            default -> false;
        };
    }

    /**
     * Matches any net.solocraft.entity class whose lowercased simple name contains shadow; for
     * example, IgrisShadowEntity becomes igrisshadowentity.
     */
    public static boolean isFriendlyShadow(LivingEntity entity) {
        if (entity == null || !HunterThreatRules.isSlrEntity(entity))
            return false;
        String name = entity.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
        return name.contains("shadow") || name.equals("tuskshadowentity")
                || name.equals("berushadowentity") || name.equals("igrisshadowentity");
    }

    /**
     * Returns true when the player was the hunter's last attacker, or when the stored UUID string
     * matches and the stamp is positive and at most 600 ticks old. For example, a stamp of 1000
     * still counts at tick 1600 (600 ticks) but not at tick 1601. A missing stamp reads as 0 and
     * fails the positive check.
     */
    private static boolean isRecentPlayerAggressor(HunterEntity hunter, net.minecraft.server.level.ServerPlayer player) {
        if (hunter.getLastHurtByMob() == player)
            return true;
        CompoundTag data = hunter.getPersistentData();
        if (!player.getUUID().toString().equals(data.getString("hs_last_aggressor")))
            return false;
        long stamped = data.getLong("hs_last_aggression_tick");
        long now = hunter.level().getGameTime();
        return stamped > 0L && now - stamped <= PLAYER_AGGRESSION_MEMORY_TICKS;
    }

    /**
     * Identifies mod entities by package-name prefix; a class with no package yields false.
     */
    private static boolean isSlrEntity(LivingEntity entity) {
        Package pkg = entity.getClass().getPackage();
        return pkg != null && pkg.getName().startsWith("net.solocraft.entity");
    }

}

/*
 * Decides how well an observer perceives an invisible entity, and turns Society hunters toward
 * concealed threats. detectionLevel fully acquires unconcealed targets and targets of
 * stealth-seeing observers; otherwise only Society hunters get a graded result, from
 * societyHunterDetection. That method scales a rank-based radius by observer mastery, target
 * concealment, killing intent and target stealth, then splits distance into four bands. An
 * acquisition is held per hunter in persistent-data tags for 50 ticks. Killing intent is a tick
 * deadline that markKillingIntent stores on the attacker and hasKillingIntent reads.
 * senseConcealedThreat combines these with HunterThreatRules.isHostile to choose a target and
 * possibly set it.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.HunterEntity;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.procedures.StealthBossDetectionHelper;

/**
 * Shared stealth rules for Society vision and active hunter targeting.
 *
 * Hunter-on-hunter detection has three bands: exact target, direction, and a
 * vague sense. Only the exact target band can become hunter.getTarget().
 */
public final class HunterVisibilityManager {
    /**
     * Keys on the observing hunter: the UUID string of its last acquired target, and the game tick
     * through which that acquisition is held.
     */
    private static final String TAG_DETECTED_UUID = "hs_stealth_detected_uuid";
    private static final String TAG_DETECTED_UNTIL = "hs_stealth_detected_until";
    /**
     * Key on the concealed attacker holding the last game tick its killing intent lasts.
     */
    private static final String TAG_KILLING_INTENT_UNTIL = "hs_stealth_intent_until";
    /**
     * 50 ticks is 2.5 seconds at 20 ticks per second.
     */
    private static final int DETECTION_HOLD_TICKS = 50;

    /**
     * Ordered from weakest to strongest; senseConcealedThreat compares ordinals, so any new value
     * must keep this order.
     */
    public enum DetectionLevel {
        NONE,
        SENSED,
        DIRECTION,
        ACQUIRED;

        public boolean canTarget() {
            return this == ACQUIRED;
        }
    }

    private HunterVisibilityManager() {
    }

    /**
     * Only the invisibility effect counts as concealment; an entity that is not living is never
     * concealed.
     */
    public static boolean isConcealed(Entity entity) {
        return entity instanceof LivingEntity living && living.hasEffect(MobEffects.INVISIBILITY);
    }

    /**
     * Gives a yes or no for targeting, so DIRECTION and SENSED both count as not detected.
     */
    public static boolean canDetect(Entity observer, Entity target) {
        return detectionLevel(observer, target).canTarget();
    }

    /**
     * An unconcealed living target is ACQUIRED at any distance. A concealed target is NONE for
     * every observer that neither sees through stealth nor is a Society hunter.
     */
    public static DetectionLevel detectionLevel(Entity observer, Entity target) {
        if (observer == null || target == null || !target.isAlive())
            return DetectionLevel.NONE;
        if (!isConcealed(target))
            return DetectionLevel.ACQUIRED;

        // Observers that see through stealth always acquire the target.
        if (StealthBossDetectionHelper.seesThroughStealth(observer))
            return DetectionLevel.ACQUIRED;

        if (observer instanceof HunterEntity hunter && HunterPresenceManager.isSocietyCombatant(hunter))
            return societyHunterDetection(hunter, target);
        return DetectionLevel.NONE;
    }

    /**
     * Sets the intent deadline relative to the current tick, raising any ticks value below 10 to
     * 10. For example, a call with 3 at tick 500 stores 510. Only concealed attackers are marked,
     * and each call overwrites the earlier deadline instead of extending it.
     */
    public static void markKillingIntent(Entity attacker, int ticks) {
        if (attacker == null || !isConcealed(attacker))
            return;
        long now = attacker.level().getGameTime();
        attacker.getPersistentData().putLong(TAG_KILLING_INTENT_UNTIL, now + Math.max(10, ticks));
    }

    /**
     * A concealed entity shows intent if its stored deadline has not passed, if it is a Society
     * hunter with a target or whose combat began less than 120 ticks ago, or if its swing
     * animation is between 0.05 and 0.75. An unconcealed entity returns false, but detectionLevel
     * already acquires those.
     */
    public static boolean hasKillingIntent(Entity target) {
        if (target == null || !isConcealed(target))
            return false;
        long now = target.level().getGameTime();
        if (target.getPersistentData().getLong(TAG_KILLING_INTENT_UNTIL) >= now)
            return true;

        // A Society hunter with a target, or one that entered combat recently,
        // counts as attacking.
        if (target instanceof HunterEntity hunter && HunterPresenceManager.isSocietyCombatant(hunter)) {
            if (hunter.getTarget() != null)
                return true;
            long combatStarted = hunter.getPersistentData().getLong("hs_ai_combat_started");
            if (combatStarted > 0L && now - combatStarted < 120L)
                return true;
        }
        if (target instanceof LivingEntity living) {
            // Partial tick 0 reads the current swing progress; the window leaves out the resting
            // state and the tail of a swing.
            float animation = living.getAttackAnim(0.0F);
            return animation >= 0.05F && animation < 0.75F;
        }
        return false;
    }

    /**
     * Looks for the nearest hostile concealed entity the given Society hunter can at
     * least locate by direction and turns toward it. The entity is set and returned as
     * the hunter's target only when fully acquired; otherwise null is returned.
     */
    public static LivingEntity senseConcealedThreat(HunterEntity observer) {
        // Returns null, with no side effects, on a non-server level or for a hunter outside the
        // Society.
        if (observer == null || !(observer.level() instanceof ServerLevel))
            return null;
        if (!HunterPresenceManager.isSocietyCombatant(observer))
            return null;

        // The search reaches 28 blocks horizontally and 10 vertically beyond the hunter's box. The
        // filter keeps only concealed hostiles detected at DIRECTION or better, and the closest by
        // squared distance wins.
        AABB range = observer.getBoundingBox().inflate(28.0D, 10.0D, 28.0D);
        LivingEntity best = observer.level().getEntitiesOfClass(LivingEntity.class, range,
                        candidate -> candidate != observer && candidate.isAlive() && isConcealed(candidate)
                                && HunterThreatRules.isHostile(observer, candidate)
                                && detectionLevel(observer, candidate).ordinal() >= DetectionLevel.DIRECTION.ordinal())
                .stream()
                .min(java.util.Comparator.comparingDouble(observer::distanceToSqr))
                .orElse(null);
        if (best == null)
            return null;

        // Recomputed because the filter does not keep its result; for an acquired target, this
        // call also restamps the hold.
        DetectionLevel level = detectionLevel(observer, best);
        // The hunter turns toward the best candidate even when only its direction is known, but
        // only ACQUIRED sets and returns it as the target.
        observer.getLookControl().setLookAt(best, 35.0F, 35.0F);
        if (level == DetectionLevel.ACQUIRED) {
            observer.setTarget(best);
            return best;
        }
        return null;
    }

    /**
     * Worked example: a rank-3 observer with power 990 has mastery 0.42·log10(1000) + 0.72·3 =
     * 3.42. Against a player at Level 100, concealment is 4 + 10·0.28 = 6.8, so the divisor is
     * 9.18 and the ratio is 0.58 + 0.3725 = 0.9525. The effective radius is 4.4·0.9525 ≈ 4.19
     * blocks, direction reaches ≈ 6.08 and sensed reaches ≈ 8.59, with no intent and a stealth
     * factor of 1.
     */
    private static DetectionLevel societyHunterDetection(HunterEntity observer, Entity target) {
        double distance = Math.sqrt(observer.distanceToSqr(target));
        int rank = societyRank(observer);
        // Power is floored at 1 before the log, so a missing or non-positive tag gives log10(11).
        double power = Math.max(1.0D, observer.getPersistentData().getLong("hs_power"));
        double observerMastery = 0.42D * Math.log10(power + 10.0D) + (0.72D * rank);
        String observerClass = observer.getPersistentData().getString("hs_class");
        if (observerClass != null && observerClass.toLowerCase(java.util.Locale.ROOT).contains("assassin"))
            observerMastery *= 1.25D;

        double concealment = concealmentStrength(target);
        boolean intent = hasKillingIntent(target);

        // Higher ranks detect from farther away; an attacking target is easier to spot.
        double baseRadius = switch (rank) {
            case 1 -> 1.8D;
            case 2 -> 2.8D;
            case 3 -> 4.4D;
            case 4 -> 6.5D;
            case 5 -> 9.5D;
            case 6 -> 14.0D;
            default -> 20.0D;
        };
        double mastery = observerMastery;
        // The ratio is clamped to 0.48–1.75, and any concealment below about 1.48 is treated as 2
        // in the divisor.
        double effectiveRadius = baseRadius * clamp(0.58D + mastery / Math.max(2.0D, concealment * 1.35D), 0.48D, 1.75D);
        effectiveRadius *= intent ? 1.55D : 1.0D;
        effectiveRadius *= targetStealthFactor(target);

        // Direction and sensed bands reach farther than exact acquisition.
        double directionRadius = effectiveRadius * 1.45D;
        double sensedRadius = effectiveRadius * 2.05D;
        DetectionLevel raw = distance <= effectiveRadius ? DetectionLevel.ACQUIRED
                : (distance <= directionRadius ? DetectionLevel.DIRECTION : (distance <= sensedRadius ? DetectionLevel.SENSED : DetectionLevel.NONE));

        // Exact acquisition is held for a short time after the target slips out of range.
        CompoundTag data = observer.getPersistentData();
        long now = observer.level().getGameTime();
        String id = target.getUUID().toString();
        // A fresh ACQUIRED restamps the hold; otherwise the stored target stays ACQUIRED through
        // the stamped tick. For example, a target acquired at tick 1000 holds through tick 1050
        // even at SENSED or NONE range. Each observer stores only one target, so acquiring another
        // replaces it.
        if (raw == DetectionLevel.ACQUIRED) {
            data.putString(TAG_DETECTED_UUID, id);
            data.putLong(TAG_DETECTED_UNTIL, now + DETECTION_HOLD_TICKS);
            return raw;
        }
        if (id.equals(data.getString(TAG_DETECTED_UUID)) && data.getLong(TAG_DETECTED_UNTIL) >= now)
            return DetectionLevel.ACQUIRED;
        return raw;
    }

    /**
     * Society hunters add rank, power and assassin terms; for example, rank 4, power 990 and
     * assassin give 5 + 2.25 + 2.2 = 9.45. Players get 4 plus 0.28 times the square root of their
     * Level, and every other entity gets 5.
     */
    private static double concealmentStrength(Entity target) {
        if (target instanceof HunterEntity hunter && HunterPresenceManager.isSocietyCombatant(hunter)) {
            int rank = societyRank(hunter);
            double power = Math.max(1.0D, hunter.getPersistentData().getLong("hs_power"));
            String role = hunter.getPersistentData().getString("hs_class").toLowerCase(java.util.Locale.ROOT);
            double strength = (1.25D * rank) + (0.75D * Math.log10(power + 10.0D));
            if (role.contains("assassin"))
                strength += 2.2D;
            return strength;
        }
        if (target instanceof ServerPlayer player) {
            // A player without the capability is read through a freshly constructed
            // PlayerVariables, and Level is floored at 1 before the square root.
            SololevelingModVariables.PlayerVariables vars = player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new SololevelingModVariables.PlayerVariables());
            return 4.0D + Math.sqrt(Math.max(1.0D, vars.Level)) * 0.28D;
        }
        return 5.0D;
    }

    /**
     * The factors multiply, shrinking all three radii; for example, a rank-7 assassin gets 0.92 ×
     * 0.72 × 0.55 ≈ 0.364.
     */
    private static double targetStealthFactor(Entity target) {
        if (target instanceof HunterEntity hunter && HunterPresenceManager.isSocietyCombatant(hunter)) {
            int rank = societyRank(hunter);
            String role = hunter.getPersistentData().getString("hs_class").toLowerCase(java.util.Locale.ROOT);
            double factor = 1.0D;
            if (role.contains("assassin"))
                factor *= 0.92D;
            if (rank >= 5)
                factor *= 0.72D;
            if (rank >= 7)
                factor *= 0.55D;
            return factor;
        }
        if (target instanceof ServerPlayer player) {
            SololevelingModVariables.PlayerVariables vars = player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new SololevelingModVariables.PlayerVariables());
            // Players at HunterRank 5 or above get 0.76; lower-ranked players and all other
            // non-Society entities keep 1.
            if (vars.HunterRank >= 5.0D)
                return 0.76D;
        }
        return 1.0D;
    }

    /**
     * The Nation flag overrides the stored rank with 7; otherwise HunterProgressionRules.rankScore
     * converts the hs_rank string.
     */
    private static int societyRank(HunterEntity hunter) {
        if (hunter.getPersistentData().getBoolean("hs_nation"))
            return 7;
        return HunterProgressionRules.rankScore(hunter.getPersistentData().getString("hs_rank"));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

/*
 * Tracks a hunter's fight against one target in the hunter's persistent NBT and turns that record
 * into combat decisions. beginEngagement resets the counters whenever the stored target UUID
 * changes. observeOpponent, recordAttackResult and recordIncomingDamage then build up kiting,
 * frontal-failure, hit/miss and damage memory. intensity, openingScore and shouldCommitMeleeAttack
 * read that memory together with live geometry (distance, the target's horizontal facing, swing
 * progress, motion) to choose an escalation tier or decide whether to commit a melee attack. The
 * class holds no fields, so all state lives in the tag; "hs_ai_combat_started" and "hs_power" are
 * read here but written elsewhere.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.HunterEntity;

public final class HunterCombatReasoningManager {
    /**
     * Keys in the hunter's persistent data. clearEngagement removes each of them, and
     * beginEngagement writes each except TAG_LAST_ATTACKER, which it removes.
     */
    public static final String TAG_TARGET = "hs_reason_target";
    public static final String TAG_START_HP = "hs_reason_start_hp";
    public static final String TAG_START_TARGET_HP = "hs_reason_start_target_hp";
    public static final String TAG_DAMAGE_TAKEN = "hs_reason_damage_taken";
    public static final String TAG_LAST_DAMAGE = "hs_reason_last_damage";
    public static final String TAG_LAST_ATTACKER = "hs_reason_last_attacker";
    public static final String TAG_LAST_OPENING = "hs_reason_last_opening";
    public static final String TAG_LAST_OPENING_SCORE = "hs_reason_last_opening_score";
    public static final String TAG_KITE_SCORE = "hs_reason_kite_score";
    public static final String TAG_FRONTAL_FAILURES = "hs_reason_frontal_failures";
    public static final String TAG_MISSED_ATTACKS = "hs_reason_missed_attacks";
    public static final String TAG_SUCCESSFUL_ATTACKS = "hs_reason_successful_attacks";
    public static final String TAG_LAST_OBSERVE = "hs_reason_last_observe";
    public static final String TAG_LAST_TARGET_DISTANCE = "hs_reason_last_target_distance";

    private HunterCombatReasoningManager() {}

    /**
     * Tiers are declared from calmest to most extreme, and atLeast compares ordinals, so
     * reordering the constants changes every atLeast result.
     */
    public enum CombatIntensity {
        OBSERVE,
        NORMAL,
        SERIOUS,
        FULL_POWER,
        DESPERATE;

        public boolean atLeast(CombatIntensity other) {
            return ordinal() >= other.ordinal();
        }
    }

    /**
     * Every reasoning entry point calls this first except recordIncomingDamage. It only resets
     * when the target differs from the stored one. Calling it again for the same target is a
     * no-op, so counters keep accumulating for the whole engagement.
     */
    public static void beginEngagement(HunterEntity hunter, LivingEntity target, long now) {
        if (hunter == null || target == null) return;
        CompoundTag tag = hunter.getPersistentData();
        String targetId = target.getUUID().toString();
        if (targetId.equals(tag.getString(TAG_TARGET))) return;
        tag.putString(TAG_TARGET, targetId);
        // Both start HPs are floored at 1 so later ratios against them cannot divide by zero.
        tag.putDouble(TAG_START_HP, Math.max(1.0D, hunter.getHealth()));
        tag.putDouble(TAG_START_TARGET_HP, Math.max(1.0D, target.getHealth()));
        tag.putDouble(TAG_DAMAGE_TAKEN, 0.0D);
        tag.putLong(TAG_LAST_DAMAGE, 0L);
        tag.putLong(TAG_LAST_OPENING, now);
        tag.putDouble(TAG_LAST_OPENING_SCORE, 0.0D);
        tag.putInt(TAG_KITE_SCORE, 0);
        tag.putInt(TAG_FRONTAL_FAILURES, 0);
        tag.putInt(TAG_MISSED_ATTACKS, 0);
        tag.putInt(TAG_SUCCESSFUL_ATTACKS, 0);
        // Stamping the observe time here means the first observeOpponent sample of a new
        // engagement is skipped by the 4-tick throttle. For example, a switch at tick 100 stores
        // 100, so the next real sample happens at 104.
        tag.putLong(TAG_LAST_OBSERVE, now);
        tag.putDouble(TAG_LAST_TARGET_DISTANCE, hunter.distanceTo(target));
        tag.remove(TAG_LAST_ATTACKER);
    }

    public static void clearEngagement(HunterEntity hunter) {
        if (hunter == null) return;
        CompoundTag tag = hunter.getPersistentData();
        tag.remove(TAG_TARGET);
        tag.remove(TAG_START_HP);
        tag.remove(TAG_START_TARGET_HP);
        tag.remove(TAG_DAMAGE_TAKEN);
        tag.remove(TAG_LAST_DAMAGE);
        tag.remove(TAG_LAST_ATTACKER);
        tag.remove(TAG_LAST_OPENING);
        tag.remove(TAG_LAST_OPENING_SCORE);
        tag.remove(TAG_KITE_SCORE);
        tag.remove(TAG_FRONTAL_FAILURES);
        tag.remove(TAG_MISSED_ATTACKS);
        tag.remove(TAG_SUCCESSFUL_ATTACKS);
        tag.remove(TAG_LAST_OBSERVE);
        tag.remove(TAG_LAST_TARGET_DISTANCE);
    }

    public static void observeOpponent(HunterEntity hunter, LivingEntity target, long now) {
        if (hunter == null || target == null || !target.isAlive()) return;
        beginEngagement(hunter, target, now);
        CompoundTag tag = hunter.getPersistentData();
        long last = tag.getLong(TAG_LAST_OBSERVE);
        // Throttle: samples are taken at most once every 4 ticks. A stored time of 0 is treated as
        // never observed.
        if (last > 0L && now - last < 4L) return;
        double dist = hunter.distanceTo(target);
        // If no earlier distance was stored, the current one is used, so the distance-growth test
        // below cannot fire on the first sample.
        double previous = tag.contains(TAG_LAST_TARGET_DISTANCE) ? tag.getDouble(TAG_LAST_TARGET_DISTANCE) : dist;
        int kite = tag.getInt(TAG_KITE_SCORE);
        boolean retreat = targetIsKiting(hunter, target);
        // Counts as the target opening distance when it is beyond 4.8 blocks, has moved more than
        // 0.18 farther since the last sample, and its horizontal speed squared exceeds 0.006.
        boolean opening = dist > 4.8D && dist > previous + 0.18D && horizontal(target.getDeltaMovement()).lengthSqr() > 0.006D;
        // Kite score rises by 1 up to 6. It falls by 1 only when the target is closer than 4.5
        // blocks or has closed in by more than 0.12; otherwise it stays unchanged.
        if (retreat || opening) kite = Math.min(6, kite + 1);
        else if (dist < 4.5D || dist < previous - 0.12D) kite = Math.max(0, kite - 1);
        tag.putInt(TAG_KITE_SCORE, kite);
        tag.putDouble(TAG_LAST_TARGET_DISTANCE, dist);
        tag.putLong(TAG_LAST_OBSERVE, now);
    }

    /**
     * Hit and miss counters move in opposite directions. Successes are capped at 12 and misses at
     * 10. Frontal failures are capped at 6, matching the divisor in failedFrontalMemory. A ranged
     * hit also lowers the kite score. The final stamp pushes back the next observeOpponent sample
     * by 4 ticks.
     */
    public static void recordAttackResult(HunterEntity hunter, LivingEntity target, boolean hit, boolean frontal, boolean ranged, long now) {
        if (hunter == null || target == null) return;
        beginEngagement(hunter, target, now);
        CompoundTag tag = hunter.getPersistentData();
        if (hit) {
            tag.putInt(TAG_SUCCESSFUL_ATTACKS, Math.min(12, tag.getInt(TAG_SUCCESSFUL_ATTACKS) + 1));
            tag.putInt(TAG_MISSED_ATTACKS, Math.max(0, tag.getInt(TAG_MISSED_ATTACKS) - 1));
            if (frontal) tag.putInt(TAG_FRONTAL_FAILURES, Math.max(0, tag.getInt(TAG_FRONTAL_FAILURES) - 1));
            if (ranged) tag.putInt(TAG_KITE_SCORE, Math.max(0, tag.getInt(TAG_KITE_SCORE) - 1));
        } else {
            tag.putInt(TAG_MISSED_ATTACKS, Math.min(10, tag.getInt(TAG_MISSED_ATTACKS) + 1));
            if (frontal) tag.putInt(TAG_FRONTAL_FAILURES, Math.min(6, tag.getInt(TAG_FRONTAL_FAILURES) + 1));
        }
        tag.putLong(TAG_LAST_OBSERVE, now);
    }

    /**
     * Maps the 0..6 kite score onto 0..1; for example, a score of 3 gives 0.5.
     */
    public static double kitingMemory(HunterEntity hunter) {
        return hunter == null ? 0.0D : clamp(hunter.getPersistentData().getInt(TAG_KITE_SCORE) / 6.0D, 0.0D, 1.0D);
    }

    public static double failedFrontalMemory(HunterEntity hunter) {
        return hunter == null ? 0.0D : clamp(hunter.getPersistentData().getInt(TAG_FRONTAL_FAILURES) / 6.0D, 0.0D, 1.0D);
    }

    /**
     * True when the hunter lies within roughly 52 degrees (cosine 0.62) of the target's horizontal
     * facing. It is false when either vector is near zero.
     */
    public static boolean isFrontalExchange(HunterEntity hunter, LivingEntity target) {
        if (hunter == null || target == null) return false;
        Vec3 toHunter = horizontal(hunter.position().subtract(target.position()));
        Vec3 facing = horizontal(target.getLookAngle());
        return toHunter.lengthSqr() > 0.001D && facing.lengthSqr() > 0.001D && facing.normalize().dot(toHunter.normalize()) > 0.62D;
    }

    /**
     * Damage accumulates with no decay. The total is cleared only when beginEngagement sees a new
     * target or clearEngagement runs. Client-side calls and non-positive amounts are ignored.
     */
    public static void recordIncomingDamage(HunterEntity hunter, float amount, Entity attacker) {
        if (hunter == null || hunter.level().isClientSide || amount <= 0.0F) return;
        CompoundTag tag = hunter.getPersistentData();
        double total = Math.max(0.0D, tag.getDouble(TAG_DAMAGE_TAKEN)) + amount;
        tag.putDouble(TAG_DAMAGE_TAKEN, total);
        tag.putLong(TAG_LAST_DAMAGE, hunter.level().getGameTime());
        if (attacker != null) tag.putString(TAG_LAST_ATTACKER, attacker.getUUID().toString());
    }

    /**
     * Conditions are checked from DESPERATE downwards, and the first that matches wins; since &&
     * binds tighter than ||, each duration clause is a single combined condition. Example: max HP
     * 100 with 35 damage taken gives recentDamage 0.35, which is FULL_POWER unless a DESPERATE
     * condition also holds. Missing inputs yield NORMAL.
     */
    public static CombatIntensity intensity(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now, int nearbyMonsters) {
        if (hunter == null || target == null || profile == null) return CombatIntensity.NORMAL;
        beginEngagement(hunter, target, now);
        CompoundTag tag = hunter.getPersistentData();
        double threatRatio = threatRatio(target, profile);
        double hpRatio = healthRatio(hunter);
        double recentDamage = Math.max(0.0D, tag.getDouble(TAG_DAMAGE_TAKEN)) / Math.max(1.0D, hunter.getMaxHealth());
        long started = tag.getLong("hs_ai_combat_started");
        // Duration is 0 when the combat start key is absent, so the duration clauses cannot fire.
        long duration = started <= 0L ? 0L : Math.max(0L, now - started);
        // Floored at 1, so a count of 0 is treated like one monster.
        int monsters = Math.max(1, nearbyMonsters);
        if (hpRatio <= 0.22D || recentDamage >= 0.48D || threatRatio >= 1.20D || monsters >= 8 && hpRatio < 0.55D) return CombatIntensity.DESPERATE;
        if (threatRatio >= 0.70D || recentDamage >= 0.30D || monsters >= 6 || duration >= 500L && threatRatio >= 0.22D) return CombatIntensity.FULL_POWER;
        if (threatRatio >= 0.24D || recentDamage >= 0.12D || monsters >= 4 || duration >= 240L && threatRatio >= 0.08D || hpRatio < 0.58D && recentDamage >= 0.06D) return CombatIntensity.SERIOUS;
        if (threatRatio >= 0.06D || recentDamage >= 0.03D || monsters >= 2 || duration >= 120L && threatRatio >= 0.025D) return CombatIntensity.NORMAL;
        return CombatIntensity.OBSERVE;
    }

    /**
     * Builds a 0..100 score from base 24 plus distance, angle, swing, state, distraction and power
     * terms, then applies jitter. It stores the score, and it refreshes TAG_LAST_OPENING only when
     * the score meets requiredOpeningScore.
     */
    public static double openingScore(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now) {
        if (hunter == null || target == null || profile == null) return 0.0D;
        beginEngagement(hunter, target, now);
        double dist = hunter.distanceTo(target);
        double score;
        score = 24.0D;
        // Within 2.7 blocks adds 11, and up to 4.6 adds 7. From 4.6 to 6 adds nothing. Beyond 6
        // blocks it loses 4 per block, capped at 28; for example, 8 blocks gives -8, and the cap
        // is reached at 13 blocks.
        score += dist <= 2.7D ? 11.0D : dist <= 4.6D ? 7.0D : dist > 6.0D ? -Math.min(28.0D, (dist - 6.0D) * 4.0D) : 0.0D;
        Vec3 toHunter = horizontal(hunter.position().subtract(target.position()));
        Vec3 facing = horizontal(target.getLookAngle());
        // Stays 0 when either vector is degenerate, so later checks treat the target as side-on,
        // for example the bonus below 0.30.
        double facingDot = 0.0D;
        if (toHunter.lengthSqr() > 0.001D && facing.lengthSqr() > 0.001D) {
            facingDot = facing.normalize().dot(toHunter.normalize());
            // Behind the target (dot below -0.15) adds 29, the flank adds 18, and being almost
            // directly faced (above 0.78) costs 5.
            if (facingDot < -0.15D) score += 29.0D;
            else if (facingDot < 0.30D) score += 18.0D;
            else if (facingDot > 0.78D) score -= 5.0D;
        }
        double failedFrontal = failedFrontalMemory(hunter);
        if (facingDot > 0.55D) score -= failedFrontal * 18.0D;
        else if (facingDot < 0.30D) score += failedFrontal * 11.0D;
        if (targetIsKiting(hunter, target)) score += kitingMemory(hunter) * 8.0D;
        // A swing at 0.58 or later is treated as committed and rewarded. An earlier swing while
        // the target is facing the hunter is penalised.
        float swing = target.getAttackAnim(0.0F);
        if (swing >= 0.58F) score += 19.0D;
        else if (swing >= 0.08F && facingDot > 0.40D) score -= 18.0D;
        if (target.hurtTime > 0) score += 10.0D;
        if (target.isUsingItem()) score += facingDot < 0.45D ? 12.0D : 3.0D;
        if (healthRatio(target) < 0.34D) score += 9.0D;
        Vec3 motion = horizontal(target.getDeltaMovement());
        if (motion.lengthSqr() > 0.010D && toHunter.lengthSqr() > 0.001D) {
            double motionDot = motion.normalize().dot(toHunter.normalize());
            if (motionDot < -0.35D) score += 7.0D;
            else if (motionDot > 0.55D && facingDot > 0.45D) score -= 5.0D;
        }
        if (level != null && isDistracted(level, hunter, target)) score += 20.0D;
        double advantage = powerAdvantage(profile, target);
        if (advantage >= 5.0D) score += 24.0D;
        else if (advantage >= 2.5D) score += 13.0D;
        else if (advantage < 0.75D) score -= 5.0D;
        CompoundTag tag = hunter.getPersistentData();
        // With no recorded damage the stored time is 0, so this window only applies while now is
        // at most 5.
        long recentHurt = now - tag.getLong(TAG_LAST_DAMAGE);
        if (recentHurt >= 0L && recentHurt <= 5L && !CanonicalCombatProfile.isThomas(profile)) score -= 6.0D;
        double mastery = mastery(profile);
        // Seeding with now/3 keeps the jitter identical for a given hunter-target pair across each
        // 3-tick window. The span shrinks with mastery: 0.18 gives about ±15.1, and 0.96 gives
        // about ±2.6.
        Random random = new Random((now / 3L) ^ hunter.getUUID().getMostSignificantBits() ^ Long.rotateLeft(target.getUUID().getLeastSignificantBits(), 17));
        double randomSpan = 2.0D + (1.0D - mastery) * 16.0D;
        score += (random.nextDouble() * 2.0D - 1.0D) * randomSpan;
        score = clamp(score, 0.0D, 100.0D);
        tag.putDouble(TAG_LAST_OPENING_SCORE, score);
        if (score >= requiredOpeningScore(profile)) tag.putLong(TAG_LAST_OPENING, now);
        return score;
    }

    /**
     * The central melee gate.  It allows an immediate commitment when the Hunter
     * has enough physical power to punish, unless the opponent is mid-swing while
     * facing the Hunter.  Otherwise the opening score must reach the required threshold.
     */
    public static boolean shouldCommitMeleeAttack(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now) {
        if (hunter == null || target == null || profile == null) return false;
        double force = powerAdvantage(profile, target);
        float swing = target.getAttackAnim(0.0F);
        Vec3 toHunter = horizontal(hunter.position().subtract(target.position()));
        Vec3 facing = horizontal(target.getLookAngle());
        double facingDot = toHunter.lengthSqr() > 0.001D && facing.lengthSqr() > 0.001D ? facing.normalize().dot(toHunter.normalize()) : 0.0D;
        // Power-advantage threshold for skipping the opening check: 2.2 for the Thomas profile and
        // 3.6 otherwise.
        boolean overwhelming = force >= (CanonicalCombatProfile.isThomas(profile) ? 2.2D : 3.6D);
        // The bypass is vetoed only by an early swing (0.08 to just under 0.55) aimed at the
        // hunter (dot above 0.72). This path returns without calling openingScore, so no score or
        // opening time is stored.
        if (overwhelming && !(swing >= 0.08F && swing < 0.55F && facingDot > 0.72D)) return true;
        return openingScore(level, hunter, target, profile, now) >= requiredOpeningScore(profile);
    }

    public static double requiredOpeningScore(SocietyHunterProfile profile) {
        int rank = rank(profile);
        // Example: rank score 3 and mastery 0.5 give 54 - 7.8 - 4 = 42.2; an assassin class would
        // then give 37.2.
        double score = 54.0D - rank * 2.6D - mastery(profile) * 8.0D;
        String cls = normalizeClass(profile == null ? null : profile.hunterClass);
        if (cls.equals("assassin")) score -= 5.0D;
        if (cls.equals("tanker")) score -= 3.0D;
        // Only the first matching canonical profile in this chain applies its reduction.
        if (CanonicalCombatProfile.isCha(profile)) score -= 7.0D;
        else if (CanonicalCombatProfile.isLiu(profile)) score -= 6.0D;
        else if (CanonicalCombatProfile.isThomas(profile)) score -= 9.0D;
        else if (CanonicalCombatProfile.isGoGunhee(profile)) score -= 5.0D;
        String personality = profile == null ? "" : safe(profile.combatPersonality).toUpperCase(Locale.ROOT);
        if (personality.equals("AGGRESSIVE")) score -= 5.0D;
        else if (personality.equals("CAUTIOUS")) score += 5.0D;
        // Whatever the modifiers add up to, the threshold is kept within 28..58.
        return clamp(score, 28.0D, 58.0D);
    }

    /**
     * True only within 5.5 blocks, when the target faces the hunter (dot above 0.48) during the
     * swing band 0.06 up to 0.58. That band ends where openingScore starts rewarding late swings.
     */
    public static boolean targetIsDangerousNow(HunterEntity hunter, LivingEntity target) {
        if (hunter == null || target == null) return false;
        if (hunter.distanceTo(target) > 5.5D) return false;
        Vec3 toHunter = horizontal(hunter.position().subtract(target.position()));
        Vec3 facing = horizontal(target.getLookAngle());
        if (toHunter.lengthSqr() < 0.001D || facing.lengthSqr() < 0.001D) return false;
        double dot = facing.normalize().dot(toHunter.normalize());
        float swing = target.getAttackAnim(0.0F);
        return dot > 0.48D && swing >= 0.06F && swing < 0.58F;
    }

    /**
     * Requires at least 5.5 blocks of separation, horizontal speed squared of at least 0.006, and
     * motion within roughly 69 degrees (cosine 0.36) of the direction away from the hunter.
     */
    public static boolean targetIsKiting(HunterEntity hunter, LivingEntity target) {
        if (hunter == null || target == null || hunter.distanceTo(target) < 5.5D) return false;
        Vec3 away = horizontal(target.position().subtract(hunter.position()));
        Vec3 motion = horizontal(target.getDeltaMovement());
        if (away.lengthSqr() < 0.001D || motion.lengthSqr() < 0.006D) return false;
        return motion.normalize().dot(away.normalize()) > 0.36D;
    }

    /**
     * Both ratios floor their divisor at 1, and powerAdvantage also floors power at 1, so they are
     * not exact reciprocals when the values are small.
     */
    public static double threatRatio(LivingEntity target, SocietyHunterProfile profile) {
        return estimateThreat(target) / Math.max(1.0D, profile == null ? 1.0D : profile.power);
    }

    public static double powerAdvantage(SocietyHunterProfile profile, LivingEntity target) {
        return Math.max(1.0D, profile == null ? 1.0D : profile.power) / Math.max(1.0D, estimateThreat(target));
    }

    /**
     * A society combatant with a positive stored power returns that value directly. Otherwise
     * threat comes from attributes. Example: 20 max HP, 2 armor and 3 attack damage give
     * 20*(4+0.56) + 3*38 = 205.2, before the compatibility multiplier is applied.
     */
    public static double estimateThreat(LivingEntity target) {
        if (target == null) return 1.0D;
        if (target instanceof HunterEntity other && HunterPresenceManager.isSocietyCombatant(other)) {
            long p = other.getPersistentData().getLong("hs_power");
            if (p > 0L) return p;
        }
        double hp = Math.max(1.0D, target.getMaxHealth());
        double armor = Math.max(0.0D, HunterThreatRules.attributeOrDefault(target, Attributes.ARMOR, 0.0D));
        double damage = Math.max(1.0D, HunterThreatRules.attributeOrDefault(target, Attributes.ATTACK_DAMAGE, 1.0D));
        double raw = hp * (4.0D + armor * 0.28D) + damage * 38.0D;
        return raw * DungeonExpansionCompatibility.mobThreatMultiplier(target);
    }

    /**
     * The target counts as distracted if it is a Mob targeting someone else, or if it faces (dot
     * above 0.58) any other living society combatant inside its bounding box grown by 5 blocks.
     */
    private static boolean isDistracted(ServerLevel level, HunterEntity hunter, LivingEntity target) {
        if (target instanceof Mob mob && mob.getTarget() != null && mob.getTarget() != hunter) return true;
        AABB box = target.getBoundingBox().inflate(5.0D);
        List<HunterEntity> allies = level.getEntitiesOfClass(HunterEntity.class, box, HunterPresenceManager::isSocietyCombatant);
        for (HunterEntity ally : allies) {
            if (ally == hunter || !ally.isAlive()) continue;
            Vec3 toAlly = horizontal(ally.position().subtract(target.position()));
            Vec3 facing = horizontal(target.getLookAngle());
            if (toAlly.lengthSqr() > 0.001D && facing.lengthSqr() > 0.001D && facing.normalize().dot(toAlly.normalize()) > 0.58D) return true;
        }
        return false;
    }

    /**
     * A null profile is ranked as "E", and the result is never below 1.
     */
    private static int rank(SocietyHunterProfile profile) { return Math.max(1, HunterProgressionRules.rankScore(profile == null ? "E" : profile.rank)); }

    /**
     * Example: level 50 and potential 62 give 0.18 + 0.333 + 0.1 ≈ 0.61. Level and potential of
     * 100 give about 1.01, which is clamped to 0.96.
     */
    private static double mastery(SocietyHunterProfile profile) {
        if (profile == null) return 0.0D;
        int level = Math.max(1, Math.min(100, profile.level));
        int potential = Math.max(1, Math.min(100, profile.potential));
        return clamp(0.18D + level / 150.0D + potential / 620.0D, 0.18D, 0.96D);
    }

    private static double healthRatio(LivingEntity e) { return e == null ? 0.0D : clamp(e.getHealth() / Math.max(1.0F, e.getMaxHealth()), 0.0D, 1.0D); }
    /**
     * Dropping y keeps every facing and motion dot product in the ground plane, so height
     * differences do not change angles.
     */
    private static Vec3 horizontal(Vec3 v) { return v == null ? Vec3.ZERO : new Vec3(v.x, 0.0D, v.z); }
    /**
     * Any unrecognised or null class name is treated as "fighter".
     */
    private static String normalizeClass(String v) { String c = safe(v).trim().toLowerCase(Locale.ROOT); return switch (c) { case "fighter", "tanker", "assassin", "mage", "ranger", "healer" -> c; default -> "fighter"; }; }
    private static String safe(String v) { return v == null ? "" : v; }
    private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
}

/*
 * Runs server-side combat decisions for society hunters. tickEntity copies the saved profile into
 * the entity's persistent tag and checks or acquires a target: it keeps its own, senses a
 * concealed threat, or adopts an ally's target. It then recovers fatigue and, once a global ready
 * tick and a 10-tick decision interval have both passed, scores every skill that is off cooldown
 * in chooseAction and runs the best one through execute. Per-hunter runtime state lives in the
 * persistent NBT tag: fatigue, cooldown expiry ticks, the ready tick and the last decision tick.
 * Fatigue and usage counters are copied back into the profile, and the saved data is marked dirty.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.combat.HunterCombatReasoningManager.CombatIntensity;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.HunterEntity;
import net.solocraft.util.CooldownManager;

/**
 * Holds only static methods; the private constructor blocks instantiation.
 */
public final class HunterCombatAIManager {
    /**
     * Set on the first applyProfile call so the runtime counters below are seeded from the profile
     * once and not reset on every tick.
     */
    public static final String TAG_AI_INITIALIZED = "hs_ai_initialized";
    /**
     * Fatigue kept within 0..100. It rises by each executed skill's cost and falls in
     * recoverFatigue; reaching 95 or more after a skill applies weakness and slowness.
     */
    public static final String TAG_FATIGUE = "hs_ai_fatigue";
    /**
     * Game tick before which no new skill may be chosen; set to now plus globalSkillDelay after
     * each executed skill.
     */
    public static final String TAG_GLOBAL_READY = "hs_ai_global_ready";
    /**
     * Game tick when the current engagement began, where 0 means no engagement; chooseAction
     * derives combatAge from it.
     */
    public static final String TAG_COMBAT_STARTED = "hs_ai_combat_started";
    public static final String TAG_LAST_SKILL = "hs_ai_last_skill";
    /**
     * Game tick of the last scoring pass, used to enforce DECISION_INTERVAL_TICKS between passes.
     */
    public static final String TAG_LAST_DECISION = "hs_ai_last_decision";

    /**
     * Each skill's cooldown expiry tick is stored under this prefix plus the name normalised by
     * cooldownKey.
     */
    private static final String TAG_COOLDOWN_PREFIX = "hs_ai_cd_";
    /**
     * Also used to bucket the noise seed in chooseAction, so all scoring within one 10-tick bucket
     * draws from the same sequence.
     */
    private static final int DECISION_INTERVAL_TICKS = 10;
    /**
     * inspectTeam inflates the hunter's bounding box by this amount, so allies are gathered from a
     * box rather than a sphere.
     */
    private static final double TEAM_RADIUS = 30.0;

    private HunterCombatAIManager() {
    }

    /**
     * Returns true when the skill library changed the profile; tickEntity uses that result to mark
     * the saved data dirty.
     */
    public static boolean ensureCombatProfile(SocietyHunterProfile profile) {
        return HunterSkillLibrary.ensureCombatProfile(profile);
    }

    /**
     * Runs on every tick from tickEntity, so personality, strategy and loadout edits in the
     * profile reach the entity tag at once; null arguments are ignored.
     */
    public static void applyProfile(HunterEntity hunter, SocietyHunterProfile profile) {
        if (hunter == null || profile == null) {
            return;
        }
        ensureCombatProfile(profile);
        CompoundTag tag = hunter.getPersistentData();
        if (!tag.getBoolean(TAG_AI_INITIALIZED)) {
            tag.putBoolean(TAG_AI_INITIALIZED, true);
            // The seeded fatigue is clamped so an out-of-range saved value never enters the
            // runtime tag.
            tag.putInt(TAG_FATIGUE, clamp(profile.combatFatigue, 0, 100));
            tag.putLong(TAG_GLOBAL_READY, 0L);
            tag.putLong(TAG_COMBAT_STARTED, 0L);
            tag.putLong(TAG_LAST_DECISION, 0L);
        }
        // safe() stores a null profile field as an empty string so the tag always holds a string
        // for these keys.
        tag.putString("hs_ai_personality", safe(profile.combatPersonality));
        tag.putString("hs_ai_strategy", safe(profile.combatStrategy));
        tag.putString("hs_ai_skills", safe(profile.combatSkillLoadout));
        // Written only when non-blank, so an earlier specialization stays in the tag when the
        // profile has none.
        if (profile.mageSpecialization != null && !profile.mageSpecialization.isBlank()) {
            tag.putString("hs_ai_mage_spec", profile.mageSpecialization);
        }
        // Bound after the tag is written, so the vessel logic is handed a hunter that already
        // carries the current settings.
        CanonicalRulerVesselAI.bind(hunter, profile);
    }

    /**
     * Reverse of applyProfile: copies the runtime fatigue back into the profile, clamped to
     * 0..100.
     */
    public static void captureRuntime(SocietyHunterProfile profile, HunterEntity hunter) {
        if (profile == null || hunter == null) {
            return;
        }
        profile.combatFatigue = clamp(hunter.getPersistentData().getInt(TAG_FATIGUE), 0, 100);
    }

    /**
     * Per-tick entry point. It returns early on the client, for non-combatants, without a profile,
     * out of combat, during the global delay or between decision intervals; only a full pass
     * executes a skill and charges its costs.
     */
    public static void tickEntity(HunterEntity hunter) {
        if (hunter == null || hunter.level().isClientSide
                || !HunterPresenceManager.isSocietyCombatant(hunter)) {
            return;
        }
        if (!(hunter.level() instanceof ServerLevel level)) {
            return;
        }
        // Society data is always read from the overworld's storage, whatever dimension the hunter
        // is in.
        HunterSocietySavedData data = HunterSocietySavedData.get(level.getServer().overworld());
        SocietyHunterProfile profile = HunterPresenceManager.profileFor(data, hunter);
        if (profile == null) {
            return;
        }

        if (ensureCombatProfile(profile)) {
            data.setDirty();
        }
        applyProfile(hunter, profile);
        CompoundTag tag = hunter.getPersistentData();
        long now = level.getGameTime();
        LivingEntity target = hunter.getTarget();
        // Drops a target that is dead, is another society combatant, is no longer hostile or can
        // no longer be detected, so hunters never keep fighting one another.
        if (target != null && (!target.isAlive()
                || HunterPresenceManager.isSocietyCombatant(target)
                || !HunterThreatRules.isHostile(hunter, target)
                || !HunterVisibilityManager.canDetect(hunter, target))) {
            hunter.setTarget(null);
            target = null;
        }
        // The team state is computed again after a target is found, because inspectTeam reads
        // enemy power and pressure from hunter.getTarget().
        TeamState team = inspectTeam(level, hunter, profile, data);
        if (target == null) {
            target = HunterVisibilityManager.senseConcealedThreat(hunter);
            if (target == null) {
                target = adoptTeamTarget(hunter, team);
            }
            if (target != null) {
                team = inspectTeam(level, hunter, profile, data);
            }
        }

        // A concealed hunter that has a target records killing intent with a value of 30 on every
        // tick it stays engaged.
        if (target != null && HunterVisibilityManager.isConcealed(hunter)) {
            HunterVisibilityManager.markKillingIntent(hunter, 30);
        }

        // Recovery runs before the out-of-combat return below, so idle hunters also recover, and
        // it ignores the decision gating.
        recoverFatigue(profile, hunter, target != null, now, data);

        // Leaving combat resets the start tick to 0, so the next engagement gets a fresh
        // combatAge.
        if (target == null || !target.isAlive()) {
            tag.putLong(TAG_COMBAT_STARTED, 0L);
            HunterCombatReasoningManager.clearEngagement(hunter);
            CanonicalRulerVesselAI.onOutOfCombat(level, hunter, profile, now);
            return;
        }
        HunterCombatReasoningManager.beginEngagement(hunter, target, now);
        // Equipment combat handling is triggered only while the target is within 12 blocks,
        // compared on squared distance.
        if (hunter.distanceToSqr(target) <= 12.0 * 12.0) {
            HunterEquipmentManager.triggerCombat(hunter);
        }
        // The start tick is written only once per engagement, because it stays non-zero until
        // combat ends.
        if (tag.getLong(TAG_COMBAT_STARTED) <= 0L) {
            tag.putLong(TAG_COMBAT_STARTED, now);
        }

        // The ready check comes before the interval check, so TAG_LAST_DECISION is not advanced
        // while the global delay is still running.
        if (now < tag.getLong(TAG_GLOBAL_READY)) {
            return;
        }
        if (now - tag.getLong(TAG_LAST_DECISION) < DECISION_INTERVAL_TICKS) {
            return;
        }
        tag.putLong(TAG_LAST_DECISION, now);

        // A successful vessel action uses up this decision, and no library skill is scored.
        if (CanonicalRulerVesselAI.tryUseVessel(level, hunter, target, profile, data, now)) {
            return;
        }

        List<HunterSkillLibrary.Skill> skills = HunterSkillLibrary.skillsFor(profile);
        if (skills.isEmpty()) {
            return;
        }
        Decision best = chooseAction(level, hunter, target, profile, team, skills, now);
        // The best expected value must reach a personality threshold; for example a CAUTIOUS
        // hunter below 22% health needs 29 - 8 = 21.
        if (best == null || best.utility < decisionThreshold(profile, hunter)) {
            return;
        }
        // A false result, from a null skill or an unhandled kind, leaves fatigue, cooldowns and
        // counters unchanged.
        boolean launched = execute(level, hunter, target, profile, team, best.skill, best.accuracy);
        if (!launched) {
            return;
        }

        HunterCombatMovementManager.onSkillExecuted(hunter, target, profile, best.skill);

        // Example: a cost of 12 at fatigue 85 gives 97, which triggers the weakness and slowness
        // below.
        int fatigueCost = finalFatigueCost(profile, best.skill);
        int newFatigue = clamp(tag.getInt(TAG_FATIGUE) + fatigueCost, 0, 100);
        tag.putInt(TAG_FATIGUE, newFatigue);
        profile.combatFatigue = newFatigue;
        profile.combatSkillsUsed++;
        if (best.skill.major()) {
            profile.combatMajorSkillsUsed++;
        }
        tag.putString(TAG_LAST_SKILL, best.skill.name());
        // The cooldown is stored as an absolute expiry tick, which chooseAction compares against
        // now.
        tag.putLong(cooldownKey(best.skill.name()),
                now + finalCooldown(profile, best.skill));
        tag.putLong(TAG_GLOBAL_READY, now + globalSkillDelay(profile));
        if (newFatigue >= 95) {
            hunter.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false));
            hunter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0, false, false));
        }
        // Marks the data dirty because the profile's fatigue and skill counters changed.
        data.setDirty();
    }

    /**
     * Scores each available skill as an expected value: base utility from potency and range fit,
     * adjusted by skill kind, team state, combat intensity, opening, fatigue, strategy,
     * personality and reasoning memories. That value is weighted by the estimated hit chance, a
     * miss penalty is subtracted and seeded noise is added. It returns the highest-scoring skill,
     * or null when every skill is cooling down or skipped.
     */
    private static Decision chooseAction(ServerLevel level, HunterEntity hunter,
                                         LivingEntity target, SocietyHunterProfile profile,
                                         TeamState team,
                                         List<HunterSkillLibrary.Skill> skills,
                                         long now) {
        double distance = hunter.distanceTo(target);
        double ownHp = healthRatio(hunter);
        double targetHp = healthRatio(target);
        int fatigue = hunter.getPersistentData().getInt(TAG_FATIGUE);
        long combatAge = Math.max(0L, now - hunter.getPersistentData().getLong(TAG_COMBAT_STARTED));
        double decisionAccuracy = decisionAccuracy(profile, fatigue);
        CombatIntensity combatIntensity = HunterCombatReasoningManager.intensity(
                level, hunter, target, profile, now, team.enemyPressure);
        double opening = HunterCombatReasoningManager.openingScore(level, hunter, target, profile, now);
        double requiredOpening = HunterCombatReasoningManager.requiredOpeningScore(profile);
        // The seed is built from the 10-tick bucket and the hunter's UUID, so repeated scoring in
        // one bucket is deterministic while different hunters get different noise.
        Random noise = new Random((now / DECISION_INTERVAL_TICKS)
                ^ hunter.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(hunter.getUUID().getLeastSignificantBits(), 13));

        Decision best = null;
        for (HunterSkillLibrary.Skill skill : skills) {
            if (now < hunter.getPersistentData().getLong(cooldownKey(skill.name()))) {
                continue;
            }
            int cost = finalFatigueCost(profile, skill);
            // Skips a skill that would push fatigue past 100, unless the team is CRITICAL or own
            // health is below 20%; for example fatigue 90 plus cost 14 gives 104, so the skill is
            // skipped.
            if (fatigue + cost > 100 && team.intensity != Intensity.CRITICAL
                    && !(ownHp < 0.20)) {
                continue;
            }

            // The living ally with the lowest health ratio; this can be the hunter itself, because
            // inspectTeam always adds it to allies.
            LivingEntity supportTarget = supportTarget(team);
            // Example: potency 1.0 gives 44, plus 19 when in range; 6 blocks from the range
            // midpoint gives -18 instead, and the penalty is capped at -32.
            double utility = 18.0 + skill.potency() * 26.0;
            boolean inRange = distance >= skill.idealMinRange()
                    && distance <= skill.idealMaxRange();
            utility += inRange ? 19.0 : -Math.min(32.0,
                    Math.abs(distance - midpoint(skill)) * 3.0);

            switch (skill.kind()) {
                case HEAL -> {
                    double missing = supportTarget == null ? 0.0
                            : (1.0 - healthRatio(supportTarget));
                    // HEAL replaces the base utility instead of adding to it, so potency and range
                    // do not count; missing 0.5 gives 65.5, and below 0.12 missing the result
                    // drops by 55.
                    utility = 8.0 + missing * 115.0;
                    if (supportTarget == null || missing < 0.12) {
                        utility -= 55.0;
                    }
                }
                case GROUP_HEAL -> {
                    // GROUP_HEAL also replaces the base: average missing 0.3 with one critical
                    // ally gives 5 + 31.5 + 16 = 52.5, and a hunter with no other ally loses 22.
                    utility = 5.0 + team.averageMissingHealth * 105.0
                            + team.criticalAllies * 16.0;
                    if (team.allies.size() <= 1) {
                        utility -= 22.0;
                    }
                }
                case DEFENSE -> utility += (1.0 - ownHp) * 68.0
                        + team.criticalAllies * 10.0;
                case TAUNT -> utility += team.threatenedBackliners * 23.0
                        + (team.allies.size() > 1 ? 14.0 : -8.0);
                // Ordinal comparison means HIGH or CRITICAL both add the bonus, so the order of
                // the Intensity constants matters.
                case BUFF -> utility += team.allies.size() * 4.0
                        + (team.intensity.ordinal() >= Intensity.HIGH.ordinal()
                        ? 16.0 : 0.0);
                case ESCAPE -> utility += (1.0 - ownHp) * 50.0
                        + (distance < 3.0 ? 24.0 : -8.0);
                case STEALTH -> {
                    // An already concealed hunter is heavily penalised so it does not recast
                    // stealth.
                    if (HunterVisibilityManager.isConcealed(hunter)) {
                        utility -= 90.0;
                    }
                    utility += profile.combatStrategy.equals("AMBUSH") ? 22.0 : 0.0;
                    utility += distance <= 14.0 ? 12.0 : -8.0;
                    if (ownHp < 0.35) {
                        utility += 18.0;
                    }
                }
                case HEAVY_STRIKE, ULTIMATE -> {
                    utility += targetHp < 0.35 ? 24.0 : 0.0;
                    if (team.intensity == Intensity.LOW) {
                        utility -= 33.0;
                    }
                    if (team.intensity == Intensity.CRITICAL) {
                        utility += 26.0;
                    }
                }
                // Extra enemies near the target raise AOE value: pressure 3 gives +16, and
                // pressure 5 gives 32, capped at 25; a lone enemy gives -5.
                case AOE -> utility += team.enemyPressure > 1
                        ? Math.min(25.0, (team.enemyPressure - 1) * 8.0) : -5.0;
                // Kinds not handled above keep only the base potency and range utility.
                default -> {
                }
            }

            // Major skills are held back when the team is already well ahead and healthy, pushed
            // when it is behind, and scaled by the reasoning manager's combat intensity.
            if (skill.major()) {
                if (team.advantage > 1.45 && team.averageMissingHealth < 0.25) {
                    utility -= 26.0;
                }
                if (team.advantage < 0.78) {
                    utility += 17.0;
                }
                if (combatIntensity == CombatIntensity.OBSERVE) {
                    utility -= 58.0;
                } else if (combatIntensity == CombatIntensity.NORMAL) {
                    utility -= 24.0;
                } else if (combatIntensity.atLeast(CombatIntensity.FULL_POWER)) {
                    utility += 12.0;
                }
            }
            // Offensive skills other than RANGED get credit for the opening margin; a margin of 20
            // adds 13 to a major skill or 7.6 to a minor one, clamped to plus or minus 22.
            if (isOffensive(skill) && skill.kind() != HunterSkillLibrary.Kind.RANGED) {
                double openingDelta = opening - requiredOpening;
                utility += clamp(openingDelta * (skill.major() ? 0.65 : 0.38),
                        -22.0, 22.0);
            }

            // Fatigue cost weighs more as fatigue builds; cost 10 at fatigue 90 subtracts 10 ×
            // (0.35 + 0.5) = 8.5.
            utility -= cost * (0.35 + fatigue / 180.0);
            utility += strategyModifier(profile, skill, targetHp, ownHp, fatigue, team);
            // After failed frontal attacks, dash and control skills gain value and heavy strikes
            // in a frontal exchange lose it.
            double failedFront = HunterCombatReasoningManager.failedFrontalMemory(hunter);
            double kiteMemory = HunterCombatReasoningManager.kitingMemory(hunter);
            if (failedFront > 0.0) {
                if (skill.kind() == HunterSkillLibrary.Kind.DASH_STRIKE
                        || skill.kind() == HunterSkillLibrary.Kind.CONTROL) {
                    utility += failedFront * 16.0;
                } else if (skill.kind() == HunterSkillLibrary.Kind.HEAVY_STRIKE
                        && HunterCombatReasoningManager.isFrontalExchange(hunter, target)) {
                    utility -= failedFront * 13.0;
                }
            }
            if (kiteMemory > 0.0 && (skill.kind() == HunterSkillLibrary.Kind.RANGED
                    || skill.kind() == HunterSkillLibrary.Kind.CONTROL
                    || skill.kind() == HunterSkillLibrary.Kind.DASH_STRIKE)) {
                utility += kiteMemory * 18.0;
            }

            // Personality is uppercased before comparison, so stored case does not matter here.
            String personality = safe(profile.combatPersonality).toUpperCase(Locale.ROOT);
            if (personality.equals("AGGRESSIVE") && isOffensive(skill)) {
                utility += 14.0;
            }
            if (personality.equals("CAUTIOUS") && skill.major()) {
                utility -= 13.0;
            }
            if (personality.equals("OPPORTUNIST") && targetHp < 0.42
                    && isOffensive(skill)) {
                utility += 18.0;
            }
            if ((personality.equals("PROTECTIVE") || personality.equals("SUPPORTIVE"))
                    && (skill.kind() == HunterSkillLibrary.Kind.HEAL
                    || skill.kind() == HunterSkillLibrary.Kind.GROUP_HEAL
                    || skill.kind() == HunterSkillLibrary.Kind.DEFENSE
                    || skill.kind() == HunterSkillLibrary.Kind.TAUNT)) {
                utility += 15.0;
            }
            // During the first 70 ticks of an engagement while fatigue is below 20, major skills
            // are penalised unless intensity is at least SERIOUS and the opening is met.
            if (combatAge < 70L && fatigue < 20 && skill.major()) {
                if (combatIntensity.atLeast(CombatIntensity.SERIOUS)
                        && opening >= requiredOpening) {
                    if (personality.equals("AGGRESSIVE")) {
                        utility += 13.0;
                    } else if (personality.equals("TACTICAL")) {
                        utility += 5.0;
                    }
                } else {
                    utility -= personality.equals("CAUTIOUS") ? 22.0 : 13.0;
                }
            }

            // Weigh utility by hit chance, charge a penalty for misses, then add rank-based noise.
            double accuracy = estimatedAccuracy(profile, hunter, target, skill, distance);
            // Example: a major skill with cost 20 has a penalty of 42; utility 60 at accuracy 0.7
            // gives 42 - 12.6 = 29.4 before noise.
            double failurePenalty = skill.major()
                    ? 24.0 + cost * 0.9
                    : 8.0 + cost * 0.25;
            double expected = utility * accuracy - failurePenalty * (1.0 - accuracy);
            // Noise shrinks as decision accuracy rises: 0.94 allows about ±2.5, while the floor of
            // 0.48 allows about ±21.8.
            double noiseAmplitude = (1.0 - decisionAccuracy) * 42.0;
            expected += (noise.nextDouble() * 2.0 - 1.0) * noiseAmplitude;

            // The strict comparison keeps the earlier skill in the list on a tie.
            if (best == null || expected > best.utility) {
                best = new Decision(skill, expected, accuracy);
            }
        }
        return best;
    }

    /**
     * Applies the chosen skill's effect and returns true for every handled kind even when an
     * attack misses, so a miss still costs cooldown and fatigue; false only for a null skill or an
     * unhandled kind.
     */
    private static boolean execute(ServerLevel level, HunterEntity hunter,
                                   LivingEntity target, SocietyHunterProfile profile,
                                   TeamState team,
                                   HunterSkillLibrary.Skill skill,
                                   double accuracy) {
        if (skill == null) {
            return false;
        }
        // Triggered here at any distance, unlike the 12-block check in tickEntity.
        HunterEquipmentManager.triggerCombat(hunter);
        switch (skill.kind()) {
            case HEAL -> {
                // Falls back to the hunter when no living ally exists. Example: max health 40 and
                // potency 1.0 heal 40 × 0.117 = 4.68, with a floor of 4.
                LivingEntity ally = supportTarget(team);
                if (ally == null) {
                    ally = hunter;
                }
                double amount = Math.max(4.0, hunter.getMaxHealth()
                        * (0.07 + skill.potency() * 0.047));
                ally.heal((float) amount);
                level.sendParticles(ParticleTypes.HEART, ally.getX(),
                        ally.getY() + 1.1, ally.getZ(), 8, 0.35, 0.45, 0.35, 0.02);
                return true;
            }
            case GROUP_HEAL -> {
                // The allies list includes the hunter, so a group heal also heals the caster; each
                // living ally gets at least 3.
                for (HunterEntity ally : team.allies) {
                    if (!ally.isAlive()) {
                        continue;
                    }
                    double amount = Math.max(3.0, ally.getMaxHealth()
                            * (0.04 + skill.potency() * 0.03));
                    ally.heal((float) amount);
                    level.sendParticles(ParticleTypes.HEART, ally.getX(),
                            ally.getY() + 1.0, ally.getZ(), 4, 0.25, 0.35, 0.25, 0.01);
                }
                return true;
            }
            case DEFENSE -> {
                // Major defense lasts 180 ticks at amplifier 1; minor lasts 120 ticks at amplifier
                // 0.
                int duration = skill.major() ? 180 : 120;
                hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                        duration, skill.major() ? 1 : 0, false, false));
                hunter.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,
                        duration, skill.major() ? 1 : 0, false, false));
                level.sendParticles(ParticleTypes.ENCHANT, hunter.getX(),
                        hunter.getY() + 1.0, hunter.getZ(), 16, 0.45, 0.70, 0.45, 0.04);
                return true;
            }
            case TAUNT -> {
                // Living non-society mobs within 14 blocks that can detect the hunter are made to
                // target it, and the hunter gains brief resistance.
                AABB area = hunter.getBoundingBox().inflate(14.0);
                for (Mob mob : level.getEntitiesOfClass(Mob.class, area,
                        candidate -> candidate.isAlive()
                                && !HunterPresenceManager.isSocietyCombatant(candidate))) {
                    if (mob == hunter || !HunterVisibilityManager.canDetect(mob, hunter)) {
                        continue;
                    }
                    mob.setTarget(hunter);
                }
                hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                        100, 0, false, false));
                return true;
            }
            case BUFF -> {
                for (HunterEntity ally : team.allies) {
                    // Only allies within 15 blocks, compared on squared distance, receive the
                    // speed and strength buffs.
                    if (!ally.isAlive() || ally.distanceToSqr(hunter) > 15.0 * 15.0) {
                        continue;
                    }
                    ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,
                            160, 0, false, false));
                    ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST,
                            160, 0, false, false));
                }
                return true;
            }
            case ESCAPE -> {
                // Pushes the hunter away from the target; when the two positions nearly coincide
                // it uses +X, because normalizing a near-zero vector gives no usable direction.
                Vec3 away = hunter.position().subtract(target.position());
                if (away.lengthSqr() < 0.01) {
                    away = new Vec3(1.0, 0.0, 0.0);
                }
                Vec3 impulse = away.normalize().scale(0.95).add(0.0, 0.22, 0.0);
                // Replaces the current velocity instead of adding to it: 0.95 horizontally plus
                // 0.22 upward.
                hunter.setDeltaMovement(impulse);
                level.sendParticles(ParticleTypes.CLOUD, hunter.getX(),
                        hunter.getY() + 0.5, hunter.getZ(), 10, 0.25, 0.25, 0.25, 0.05);
                return true;
            }
            case STEALTH -> {
                // A skill named exactly Stealth, ignoring case, uses amplifier-1 invisibility and
                // also sets a CooldownManager entry besides the AI cooldown tag.
                if (skill.name().equalsIgnoreCase("Stealth")) {
                    int duration = 160;
                    hunter.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                            duration, 1, false, false));
                    forgetConcealedHunter(level, hunter);
                    CooldownManager.set(hunter, "Stealth", finalCooldown(profile, skill));
                } else {
                    int duration = skill.major() ? 220 : 150;
                    hunter.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                            duration, 0, false, false));
                    hunter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,
                            duration, 0, false, false));
                    // Called after the invisibility effect is applied, so mobs that can no longer
                    // detect the hunter drop it as a target.
                    forgetConcealedHunter(level, hunter);
                }
                HunterEquipmentManager.clearHands(hunter);
                return true;
            }
            // Single-target strikes resolve at full damage scale.
            case HEAVY_STRIKE, ULTIMATE, STRIKE -> {
                return resolveHit(level, hunter, target, profile, skill,
                        accuracy, 1.0);
            }
            case AOE -> {
                boolean primaryHit = false;
                // The area is centred on the target's box, with a radius of 5 for major skills and
                // 3.5 otherwise; secondary victims roll at accuracy minus 0.10, floored at 0.35,
                // and take 0.62 scale against the target's 0.88.
                AABB area = target.getBoundingBox().inflate(skill.major() ? 5.0 : 3.5);
                for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                        area, e -> e.isAlive() && e != hunter
                                && HunterThreatRules.isHostile(hunter, e))) {
                    double localAccuracy = victim == target ? accuracy
                            : Math.max(0.35, accuracy - 0.10);
                    if (!rollHit(hunter, victim, skill, localAccuracy)) {
                        continue;
                    }
                    dealDamage(hunter, victim, profile, skill,
                            victim == target ? 0.88 : 0.62);
                    if (victim == target) {
                        primaryHit = true;
                    }
                }
                // Only the primary target's hit or miss is recorded, and the skill still counts as
                // executed even if nothing was hit.
                HunterCombatReasoningManager.recordAttackResult(hunter, target,
                        primaryHit, HunterCombatReasoningManager.isFrontalExchange(
                                hunter, target), false, level.getGameTime());
                emitSkillParticles(level, hunter, target, profile, skill, primaryHit);
                return true;
            }
            case DASH_STRIKE -> {
                // The dash sets velocity before the hit roll, which uses the accuracy computed
                // before the dash.
                dashToward(hunter, target, 0.85);
                return resolveHit(level, hunter, target, profile, skill,
                        accuracy, 1.0);
            }
            case RANGED -> {
                // Ranged hits deal 92% of the normal scale.
                return resolveHit(level, hunter, target, profile, skill,
                        accuracy, 0.92);
            }
            case CONTROL -> {
                // A control hit slows and weakens the target and deals 0.55 scale damage; a miss
                // applies nothing but is still recorded.
                boolean hit = rollHit(hunter, target, skill, accuracy);
                if (hit) {
                    target.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN,
                            skill.major() ? 120 : 80,
                            skill.major() ? 1 : 0, false, false));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                            80, 0, false, false));
                    dealDamage(hunter, target, profile, skill, 0.55);
                }
                HunterCombatReasoningManager.recordAttackResult(hunter, target,
                        hit, HunterCombatReasoningManager.isFrontalExchange(hunter, target),
                        false, level.getGameTime());
                emitSkillParticles(level, hunter, target, profile, skill, hit);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Rolls and applies one hit, records it with the reasoning manager and always returns true;
     * ranged attacks are never recorded as frontal exchanges.
     */
    private static boolean resolveHit(ServerLevel level, HunterEntity hunter,
                                      LivingEntity target, SocietyHunterProfile profile,
                                      HunterSkillLibrary.Skill skill,
                                      double accuracy, double scale) {
        boolean hit = rollHit(hunter, target, skill, accuracy);
        if (hit) {
            dealDamage(hunter, target, profile, skill, scale);
        }
        boolean ranged = skill.kind() == HunterSkillLibrary.Kind.RANGED;
        HunterCombatReasoningManager.recordAttackResult(hunter, target, hit,
                !ranged && HunterCombatReasoningManager.isFrontalExchange(hunter, target),
                ranged, level.getGameTime());
        emitSkillParticles(level, hunter, target, profile, skill, hit);
        return true;
    }

    private static void dealDamage(HunterEntity hunter, LivingEntity target,
                                   SocietyHunterProfile profile,
                                   HunterSkillLibrary.Skill skill,
                                   double scale) {
        // Hostility is checked again here so area or stale targets that are not hostile are never
        // damaged.
        if (!HunterThreatRules.isHostile(hunter, target)) {
            return;
        }

        // Example: attack 6, potency 1.0 and level 50 give 6 × 1.02 × 0.9986 ≈ 6.11; rank 3
        // (×0.979) and fighter (×0.95) give about 5.68, and the result is capped at 180.
        double base = Math.max(2.0, HunterThreatRules.attributeOrDefault(
                hunter, Attributes.ATTACK_DAMAGE, 2.0));
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        double mastery = 0.82 + Math.min(100, Math.max(1, profile.level)) / 280.0;
        double damage = base * (0.52 + skill.potency() * 0.50)
                * mastery * scale;
        damage *= 0.91 + rank * 0.023;
        damage *= offensiveRoleMultiplier(profile);
        target.hurt(hunter.damageSources().mobAttack(hunter),
                (float) Math.min(180.0, damage));
    }

    /**
     * The class name is trimmed and lowercased; null or unknown classes use 0.95, the same as
     * fighter and mage.
     */
    private static double offensiveRoleMultiplier(SocietyHunterProfile profile) {
        String normalized = profile == null || profile.hunterClass == null
                ? "" : profile.hunterClass.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "fighter" -> 0.95;
            case "tanker" -> 0.82;
            case "healer" -> 0.58;
            case "ranger" -> 0.94;
            case "mage" -> 0.95;
            case "assassin" -> 1.0;
            default -> 0.95;
        };
    }

    private static boolean rollHit(HunterEntity hunter, LivingEntity target,
                                   HunterSkillLibrary.Skill skill,
                                   double accuracy) {
        // The seed mixes game time, both UUIDs and the skill name, so the same pair and skill in
        // one tick always roll the same result, while AOE victims differ by target UUID.
        long seed = hunter.level().getGameTime() * 31L
                ^ hunter.getUUID().getLeastSignificantBits()
                ^ target.getUUID().getMostSignificantBits()
                ^ skill.name().hashCode();
        // An accuracy of 1.0 or more always hits, because nextDouble is below 1.
        return new Random(seed).nextDouble() <= accuracy;
    }

    private static void emitSkillParticles(ServerLevel level, HunterEntity hunter,
                                           LivingEntity target,
                                           SocietyHunterProfile profile,
                                           HunterSkillLibrary.Skill skill,
                                           boolean hit) {
        // Crit particles by default; mages use an effect chosen by specialization, with unknown
        // values falling back to enchant.
        SimpleParticleType particle = ParticleTypes.CRIT;
        String role = profile.hunterClass == null ? ""
                : profile.hunterClass.toLowerCase(Locale.ROOT);
        if (role.equals("mage")) {
            particle = switch (safe(profile.mageSpecialization).toLowerCase(Locale.ROOT)) {
                case "fire" -> ParticleTypes.FLAME;
                case "storm" -> ParticleTypes.ELECTRIC_SPARK;
                case "curse" -> ParticleTypes.WITCH;
                default -> ParticleTypes.ENCHANT;
            };
        }
        // On a miss the particles are shifted 0.8 on X and Z away from the target; major skills
        // emit 14 particles and minor ones 7.
        level.sendParticles(particle, hit ? target.getX() : target.getX() + 0.8,
                target.getY() + Math.max(0.7, target.getBbHeight() * 0.55),
                hit ? target.getZ() : target.getZ() + 0.8,
                skill.major() ? 14 : 7, 0.32, 0.40, 0.32, 0.065);
    }

    /**
     * Sets velocity toward the target with a small 0.12 lift; it does nothing when the two are
     * within 0.1 block, where the direction would be undefined.
     */
    private static void dashToward(HunterEntity hunter, LivingEntity target, double strength) {
        Vec3 direction = target.position().subtract(hunter.position());
        if (direction.lengthSqr() < 0.01) {
            return;
        }
        hunter.setDeltaMovement(direction.normalize().scale(strength).add(0.0, 0.12, 0.0));
    }

    /**
     * Surveys society combatants on the hunter's team within TEAM_RADIUS and the enemies near its
     * target. It returns allied power against scaled enemy power, average missing health, critical
     * and threatened-backliner counts, enemy pressure and a derived Intensity.
     */
    private static TeamState inspectTeam(ServerLevel level, HunterEntity hunter,
                                         SocietyHunterProfile profile,
                                         HunterSocietySavedData data) {
        AABB area = hunter.getBoundingBox().inflate(TEAM_RADIUS);
        List<HunterEntity> allies = new ArrayList<>();
        double alliedPower = 0.0;
        double missing = 0.0;
        int critical = 0;
        int backlinersThreatened = 0;
        // Starts at 1 so the pressure scale and AOE logic always count at least one enemy.
        int enemyPressure = 1;

        for (HunterEntity candidate : level.getEntitiesOfClass(HunterEntity.class, area,
                HunterPresenceManager::isSocietyCombatant)) {
            // sameTeam returns true for the hunter itself, so the caster is normally added by this
            // loop.
            if (!candidate.isAlive() || !sameTeam(hunter, candidate)) {
                continue;
            }
            allies.add(candidate);
            SocietyHunterProfile allyProfile = HunterPresenceManager.profileFor(data, candidate);
            // Without a profile, power comes from the hs_power tag; either way it is at least 1 so
            // nobody adds zero.
            double power = allyProfile == null
                    ? Math.max(1L, candidate.getPersistentData().getLong("hs_power"))
                    : Math.max(1L, allyProfile.power);
            alliedPower += power;
            double ratio = healthRatio(candidate);
            missing += 1.0 - ratio;
            if (ratio < 0.35) {
                critical++;
            }
            String role = allyProfile == null ? candidate.getPersistentData().getString("hs_class")
                    : allyProfile.hunterClass;
            // A mage, ranger or healer whose own target is within 5 blocks counts as a threatened
            // backliner.
            if ((equalsRole(role, "mage") || equalsRole(role, "ranger") || equalsRole(role, "healer"))
                    && candidate.getTarget() != null && candidate.distanceTo(candidate.getTarget()) < 5.0) {
                backlinersThreatened++;
            }
        }
        // Makes sure the hunter is counted even if the area query did not return it.
        if (!allies.contains(hunter)) {
            allies.add(hunter);
            alliedPower += Math.max(1L, profile.power);
            missing += 1.0 - healthRatio(hunter);
            if (healthRatio(hunter) < 0.35) {
                critical++;
            }
        }

        LivingEntity target = hunter.getTarget();
        // With no target, enemy power equals the hunter's own power, which gives a neutral
        // advantage for a lone hunter.
        double enemyPower = target == null ? Math.max(1.0, profile.power)
                : estimateThreat(target);
        if (target != null) {
            AABB enemies = target.getBoundingBox().inflate(12.0);
            // Counts living hostiles within 12 blocks of the target, target included, never going
            // below 1.
            enemyPressure = Math.max(enemyPressure, level.getEntitiesOfClass(LivingEntity.class,
                    enemies, e -> e.isAlive() && e != hunter
                            && HunterThreatRules.isHostile(hunter, e)).size());
        }
        // Example: allied power 300 against enemy 200 with pressure 3 gives a scale of 1.6 and an
        // advantage of 300 / 320 ≈ 0.94, which is not below 0.90.
        double pressureScale = 0.70 + Math.max(1, enemyPressure) * 0.30;
        double advantage = alliedPower / Math.max(1.0, enemyPower * pressureScale);
        double avgMissing = missing / Math.max(1, allies.size());
        Intensity intensity;
        // Checked in order, so CRITICAL wins when any of its conditions hold, even if a later rule
        // would also match.
        if (critical >= 2 || advantage < 0.55 || avgMissing > 0.55) {
            intensity = Intensity.CRITICAL;
        } else if (advantage < 0.90 || avgMissing > 0.34) {
            intensity = Intensity.HIGH;
        } else if (advantage > 1.55 && avgMissing < 0.20) {
            intensity = Intensity.LOW;
        } else {
            intensity = Intensity.MEDIUM;
        }
        return new TeamState(allies, advantage, avgMissing, critical,
                backlinersThreatened, enemyPressure, intensity);
    }

    /**
     * Takes the first ally in list order whose target is alive, hostile to this hunter and
     * detectable, and sets it as this hunter's target too.
     */
    private static LivingEntity adoptTeamTarget(HunterEntity hunter, TeamState team) {
        for (HunterEntity ally : team.allies) {
            if (ally == hunter) {
                continue;
            }
            LivingEntity target = ally.getTarget();
            if (target != null && target.isAlive()
                    && HunterThreatRules.isHostile(hunter, target)
                    && HunterVisibilityManager.canDetect(hunter, target)) {
                hunter.setTarget(target);
                return target;
            }
        }
        return null;
    }

    /**
     * Returns the living ally with the lowest health ratio, or null when none is alive.
     */
    private static LivingEntity supportTarget(TeamState team) {
        return team.allies.stream()
                .filter(LivingEntity::isAlive)
                .min(Comparator.comparingDouble(HunterCombatAIManager::healthRatio))
                .orElse(null);
    }

    /**
     * Two hunters are teammates when they share a non-blank presence group or guild id, or when
     * both carry a party owner UUID and those match.
     */
    private static boolean sameTeam(HunterEntity a, HunterEntity b) {
        if (a == b) {
            return true;
        }
        CompoundTag at = a.getPersistentData();
        CompoundTag bt = b.getPersistentData();
        String ag = at.getString("hs_presence_group");
        String bg = bt.getString("hs_presence_group");
        if (!ag.isBlank() && ag.equals(bg)) {
            return true;
        }
        String guildA = at.getString("hs_guild_id");
        String guildB = bt.getString("hs_guild_id");
        if (!guildA.isBlank() && guildA.equals(guildB)) {
            return true;
        }
        if (at.hasUUID("hs_party_owner") && bt.hasUUID("hs_party_owner")) {
            return at.getUUID("hs_party_owner").equals(bt.getUUID("hs_party_owner"));
        }
        return false;
    }

    /**
     * Lowers fatigue by 1, or by 2 out of combat at rank 5 or higher, only on ticks divisible by
     * an interval. Example: rank 3 at level 40 uses 54 - 9 - 2 = 43 in combat and 18 - 3 - 1 = 14
     * out of combat.
     */
    private static void recoverFatigue(SocietyHunterProfile profile, HunterEntity hunter,
                                       boolean inCombat, long now,
                                       HunterSocietySavedData data) {
        CompoundTag tag = hunter.getPersistentData();
        int fatigue = clamp(tag.getInt(TAG_FATIGUE), 0, 100);
        if (fatigue <= 0) {
            return;
        }
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        int level = Math.max(1, Math.min(100, profile.level));
        int interval = inCombat ? Math.max(28, 54 - rank * 3 - level / 20)
                : Math.max(7, 18 - rank - level / 25);
        // The modulo check on absolute game time means recovery happens at fixed ticks, not at a
        // fixed gap after fatigue was gained.
        if (now % interval != 0L) {
            return;
        }
        int recovered = !inCombat && rank >= 5 ? 2 : 1;
        fatigue = Math.max(0, fatigue - recovered);
        tag.putInt(TAG_FATIGUE, fatigue);
        // The profile is updated only every 100 ticks or on reaching zero, to limit dirty saves.
        if (now % 100L == 0L || fatigue == 0) {
            profile.combatFatigue = fatigue;
            data.setDirty();
        }
    }

    /**
     * Example: base 200 at rank 4, level 1 and no injury gives 200 × 1.1 = 220; a national rank 6
     * at level 100 gives 200 × 0.62 × 0.85 × 1.1 ≈ 116; the floor is 50. Rank 1 and scores above 6
     * use the default 1.40.
     */
    private static int finalCooldown(SocietyHunterProfile profile,
                                     HunterSkillLibrary.Skill skill) {
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        double rankMult = switch (rank) {
            case 2 -> 1.25;
            case 3 -> 1.10;
            case 4 -> 1.00;
            case 5 -> 0.85;
            case 6 -> profile.nationalLevel ? 0.62 : 0.70;
            default -> 1.40;
        };
        int level = Math.max(1, Math.min(100, profile.level));
        double mastery = 1.0 - (level - 1) / 660.0;
        double injury = profile.injuryDaysRemaining > 0 ? 1.18 : 1.0;
        // Stretches every skill cooldown by 10%.
        double combatPacing = 1.10;
        return Math.max(50, (int) Math.round(
                skill.baseCooldownTicks() * rankMult * mastery * injury * combatPacing));
    }

    /**
     * Example: rank 4 at level 1 gives round(52 × 1.1) = 57 ticks; injury lengthens it by 12%, and
     * the floor is 16.
     */
    private static int globalSkillDelay(SocietyHunterProfile profile) {
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        int base = switch (rank) {
            case 2 -> 85;
            case 3 -> 70;
            case 4 -> 52;
            case 5 -> 38;
            case 6 -> profile.nationalLevel ? 20 : 26;
            default -> 105;
        };
        int level = Math.max(1, Math.min(100, profile.level));
        double mastery = 1.0 - (level - 1) / 720.0;
        if (profile.injuryDaysRemaining > 0) {
            mastery *= 1.12;
        }
        return Math.max(16, (int) Math.round(base * mastery * 1.10));
    }

    /**
     * Example: base cost 10 at rank 2 and level 1 gives 12; the result is never below 2.
     */
    private static int finalFatigueCost(SocietyHunterProfile profile,
                                        HunterSkillLibrary.Skill skill) {
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        double rankMult = switch (rank) {
            case 2 -> 1.20;
            case 3 -> 1.10;
            case 4 -> 1.00;
            case 5 -> 0.88;
            case 6 -> profile.nationalLevel ? 0.66 : 0.75;
            default -> 1.30;
        };
        int level = Math.max(1, Math.min(100, profile.level));
        double mastery = 1.0 - (level - 1) / 825.0;
        double injury = profile.injuryDaysRemaining > 0 ? 1.14 : 1.0;
        return Math.max(2, (int) Math.round(skill.fatigueCost()
                * rankMult * mastery * injury));
    }

    /**
     * Example: rank 3 at level 50 gives 0.75, plus 0.07 in range makes 0.82, and a target moving
     * 0.3 horizontally lowers it to about 0.748; the result is clamped to 0.28..0.96.
     */
    private static double estimatedAccuracy(SocietyHunterProfile profile, HunterEntity hunter,
                                            LivingEntity target, HunterSkillLibrary.Skill skill,
                                            double distance) {
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        int level = Math.max(1, Math.min(100, profile.level));
        double accuracy = 0.53 + rank * 0.045 + level * 0.0017;
        if (distance >= skill.idealMinRange() && distance <= skill.idealMaxRange()) {
            accuracy += 0.07;
        } else {
            accuracy -= Math.min(0.22, Math.abs(distance - midpoint(skill)) * 0.015);
        }
        accuracy -= Math.min(0.15, target.getDeltaMovement().horizontalDistance() * 0.24);
        int fatigue = hunter.getPersistentData().getInt(TAG_FATIGUE);
        // Fatigue lowers accuracy only above 65, by 0.0022 per point.
        accuracy -= Math.max(0, fatigue - 65) * 0.0022;
        if (profile.injuryDaysRemaining > 0) {
            accuracy -= 0.05;
        }
        return Math.max(0.28, Math.min(0.96, accuracy));
    }

    /**
     * Example: rank 1 at level 1 gives 0.537; fatigue above 60 and injury lower it, and the result
     * is clamped to 0.48..0.94.
     */
    private static double decisionAccuracy(SocietyHunterProfile profile, int fatigue) {
        int rank = Math.max(1, HunterProgressionRules.rankScore(profile.rank));
        int level = Math.max(1, Math.min(100, profile.level));
        double value = 0.48 + rank * 0.055 + level * 0.0020;
        if (profile.injuryDaysRemaining > 0) {
            value -= 0.06;
        }
        value -= Math.max(0, fatigue - 60) * 0.0025;
        return Math.max(0.48, Math.min(0.94, value));
    }

    /**
     * Minimum expected value for acting, lowered by 8 when the hunter's own health is below 22% so
     * a weakened hunter acts more readily.
     */
    private static double decisionThreshold(SocietyHunterProfile profile, HunterEntity hunter) {
        double baseThreshold = switch (safe(profile.combatPersonality).toUpperCase(Locale.ROOT)) {
            case "AGGRESSIVE" -> 18.0;
            case "CAUTIOUS" -> 29.0;
            default -> 23.0;
        };
        if (healthRatio(hunter) < 0.22) {
            baseThreshold -= 8.0;
        }
        return baseThreshold;
    }

    /**
     * Society hunters with a positive hs_power use it directly; otherwise threat is health × (4 +
     * armor × 0.28) + attack × 38, so 20 health, 2 armor and 3 attack give 91.2 + 114 = 205.2.
     */
    private static double estimateThreat(LivingEntity entity) {
        if (entity instanceof HunterEntity hunter
                && HunterPresenceManager.isSocietyCombatant(hunter)) {
            long power = hunter.getPersistentData().getLong("hs_power");
            if (power > 0L) {
                return power;
            }
        }
        double health = Math.max(1.0, entity.getMaxHealth());
        double armor = Math.max(0.0, HunterThreatRules.attributeOrDefault(
                entity, Attributes.ARMOR, 0.0));
        double attack = Math.max(1.0, HunterThreatRules.attributeOrDefault(
                entity, Attributes.ATTACK_DAMAGE, 1.0));
        return health * (4.0 + armor * 0.28) + attack * 38.0;
    }

    /**
     * Living mobs within 24 blocks that target the hunter but can no longer detect it lose that
     * target.
     */
    private static void forgetConcealedHunter(ServerLevel level, HunterEntity hunter) {
        AABB area = hunter.getBoundingBox().inflate(24.0);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area, LivingEntity::isAlive)) {
            if (mob.getTarget() == hunter && !HunterVisibilityManager.canDetect(mob, hunter)) {
                mob.setTarget(null);
            }
        }
    }

    /**
     * Adds a flat bonus for skill kinds that fit the hunter's strategy, uppercased first; unknown
     * or blank strategies add 0, and CONSERVE penalises major skills or any skill once fatigue is
     * above 60.
     */
    private static double strategyModifier(SocietyHunterProfile profile,
                                           HunterSkillLibrary.Skill skill,
                                           double targetHp, double ownHp, int fatigue,
                                           TeamState team) {
        String strategy = safe(profile.combatStrategy).toUpperCase(Locale.ROOT);
        return switch (strategy) {
            case "AMBUSH" -> skill.kind() == HunterSkillLibrary.Kind.STEALTH ? 18.0
                    : skill.kind() == HunterSkillLibrary.Kind.HEAVY_STRIKE
                    || skill.kind() == HunterSkillLibrary.Kind.DASH_STRIKE ? 9.0 : 0.0;
            case "HIT_AND_RUN" -> skill.kind() == HunterSkillLibrary.Kind.ESCAPE
                    || skill.kind() == HunterSkillLibrary.Kind.DASH_STRIKE ? 13.0 : 0.0;
            case "COUNTER_ATTACK" -> ownHp < 0.70 && isOffensive(skill) ? 8.0 : 0.0;
            case "PRESSURE" -> isOffensive(skill) && !skill.major() ? 9.0 : 0.0;
            case "DUELIST" -> skill.kind() == HunterSkillLibrary.Kind.STRIKE
                    || skill.kind() == HunterSkillLibrary.Kind.DASH_STRIKE ? 11.0 : 0.0;
            case "BREAKER" -> skill.kind() == HunterSkillLibrary.Kind.HEAVY_STRIKE
                    || skill.kind() == HunterSkillLibrary.Kind.AOE ? 13.0 : 0.0;
            case "ANCHOR" -> skill.kind() == HunterSkillLibrary.Kind.DEFENSE
                    || skill.kind() == HunterSkillLibrary.Kind.TAUNT ? 14.0 : 0.0;
            case "PROTECTOR" -> skill.kind() == HunterSkillLibrary.Kind.DEFENSE
                    || skill.kind() == HunterSkillLibrary.Kind.BUFF
                    ? 10.0 + team.criticalAllies * 4.0 : 0.0;
            case "AGGRO_CONTROL" -> skill.kind() == HunterSkillLibrary.Kind.TAUNT ? 20.0 : 0.0;
            case "KITE" -> skill.kind() == HunterSkillLibrary.Kind.RANGED
                    || skill.kind() == HunterSkillLibrary.Kind.ESCAPE ? 12.0 : 0.0;
            case "FOCUS_FIRE" -> skill.kind() == HunterSkillLibrary.Kind.RANGED
                    ? 9.0 + (targetHp < 0.45 ? 8.0 : 0.0) : 0.0;
            case "SUPPORT_FIRE" -> skill.kind() == HunterSkillLibrary.Kind.AOE
                    || skill.kind() == HunterSkillLibrary.Kind.BUFF ? 10.0 : 0.0;
            case "BACKLINE" -> skill.kind() == HunterSkillLibrary.Kind.RANGED
                    || skill.kind() == HunterSkillLibrary.Kind.DEFENSE ? 10.0 : 0.0;
            case "BURST" -> skill.major() ? 15.0 : 0.0;
            case "CONTROL" -> skill.kind() == HunterSkillLibrary.Kind.CONTROL ? 18.0 : 0.0;
            case "TRIAGE" -> skill.kind() == HunterSkillLibrary.Kind.HEAL
                    || skill.kind() == HunterSkillLibrary.Kind.GROUP_HEAL
                    ? team.criticalAllies * 8.0 : 0.0;
            case "CONSERVE" -> skill.major() || fatigue > 60 ? -14.0 : 6.0;
            case "GUARDIAN" -> skill.kind() == HunterSkillLibrary.Kind.DEFENSE
                    || skill.kind() == HunterSkillLibrary.Kind.GROUP_HEAL
                    || skill.kind() == HunterSkillLibrary.Kind.BUFF ? 12.0 : 0.0;
            default -> 0.0;
        };
    }

    /**
     * Decides which kinds receive the offensive personality, strategy and opening adjustments.
     */
    private static boolean isOffensive(HunterSkillLibrary.Skill skill) {
        return switch (skill.kind()) {
            case STRIKE, HEAVY_STRIKE, RANGED, AOE, CONTROL,
                    DASH_STRIKE, ULTIMATE -> true;
            default -> false;
        };
    }

    /**
     * Null gives 0; max health is floored at 1 to avoid dividing by zero, and the ratio is clamped
     * to 0..1.
     */
    private static double healthRatio(LivingEntity entity) {
        return entity == null ? 0.0
                : Math.max(0.0, Math.min(1.0, entity.getHealth()
                / Math.max(1.0F, entity.getMaxHealth())));
    }

    /**
     * Centre of the ideal range, used for the out-of-range utility and accuracy penalties.
     */
    private static double midpoint(HunterSkillLibrary.Skill skill) {
        return (skill.idealMinRange() + skill.idealMaxRange()) * 0.5;
    }

    /**
     * Lowercases the name and replaces each run of other characters with one underscore, so Shadow
     * Step! becomes hs_ai_cd_shadow_step_; names differing only in case or punctuation share a
     * cooldown.
     */
    private static String cooldownKey(String skillName) {
        return TAG_COOLDOWN_PREFIX + skillName.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_");
    }

    private static boolean equalsRole(String value, String role) {
        return value != null && value.equalsIgnoreCase(role);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Declaration order matters, because BUFF scoring compares ordinals against HIGH.
     */
    private enum Intensity { LOW, MEDIUM, HIGH, CRITICAL }

    /**
     * utility holds the final expected value after accuracy weighting and noise, which tickEntity
     * compares to the decision threshold.
     */
    private record Decision(HunterSkillLibrary.Skill skill,
                            double utility,
                            double accuracy) {
    }

    /**
     * A snapshot built by inspectTeam; the allies list always contains the acting hunter.
     */
    private record TeamState(List<HunterEntity> allies,
                             double advantage,
                             double averageMissingHealth,
                             int criticalAllies,
                             int threatenedBackliners,
                             int enemyPressure,
                             Intensity intensity) {
    }
}

/*
 * Drives a server-side hunter's movement, evasion and basic attacks against its current target,
 * one game tick at a time. tick first checks for a live, detectable target that is not a society
 * combatant. It then scores any pending delegated swing, takes a snapshot of nearby teammates, and
 * works in order through the movement lock, the attack-commit hold, an active dash, predictive and
 * reactive evasion, forced intent overrides and periodic replanning. After that it calls
 * applyMovement, a melee attack and a backline attack. Per-hunter state lives in the entity's
 * persistent tag under the TAG_ keys, mostly as game-time deadlines, so decisions span ticks while
 * the class itself holds no mutable fields. Random draws are seeded from both UUIDs and the game
 * time, so a given hunter and target get the same draws within each five-tick window.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.compat.BetterCombatCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.HunterEntity;

/**
 * Static-only holder. Every method reads or writes the hunter's persistent tag, so the combat
 * state stays with each entity rather than with this class.
 */
public final class HunterCombatMovementManager {
    /**
     * Keys in the hunter's persistent tag. Long-valued keys hold absolute game-time ticks, and 0
     * (which is also what getLong returns for a missing key) means the deadline has passed or
     * nothing is pending. TAG_INTENT stores an Intent constant's name(), so renaming a constant
     * makes readIntent fall back to ENGAGE for values already stored.
     */
    public static final String TAG_INTENT = "hs_move_intent";
    public static final String TAG_INTENT_UNTIL = "hs_move_intent_until";
    public static final String TAG_NEXT_THINK = "hs_move_next_think";
    public static final String TAG_TARGET_ID = "hs_move_target";
    public static final String TAG_SIDE = "hs_move_side";
    public static final String TAG_DEST_X = "hs_move_dest_x";
    public static final String TAG_DEST_Y = "hs_move_dest_y";
    public static final String TAG_DEST_Z = "hs_move_dest_z";
    public static final String TAG_LAST_MOVE_COMMAND = "hs_move_last_command";
    public static final String TAG_LAST_REACTIVE_EVADE = "hs_move_last_evade";
    public static final String TAG_NEXT_BASIC_ATTACK = "hs_move_next_attack";
    public static final String TAG_LAST_BASIC_ATTACK = "hs_move_last_attack";
    public static final String TAG_LAST_MOVEMENT_FATIGUE = "hs_move_last_fatigue";
    public static final String TAG_NEXT_PREDICTIVE_EVADE = "hs_move_next_predictive_evade";
    /**
     * Dash state: BURST_UNTIL ends the dash, BURST_X and BURST_Z are the horizontal goal fixed
     * when it starts, BURST_STRENGTH is the horizontal speed reapplied each tick, and NEXT_BURST
     * is the cooldown deadline for starting another.
     */
    public static final String TAG_BURST_UNTIL = "hs_move_burst_until";
    public static final String TAG_BURST_X = "hs_move_burst_x";
    public static final String TAG_BURST_Z = "hs_move_burst_z";
    public static final String TAG_BURST_STRENGTH = "hs_move_burst_strength";
    public static final String TAG_NEXT_BURST = "hs_move_next_burst";
    public static final String TAG_ATTACK_COMMIT_UNTIL = "hs_move_attack_commit_until";
    public static final String TAG_NEXT_BACKLINE_ATTACK = "hs_move_next_backline_attack";
    public static final String TAG_LAST_BACKLINE_ATTACK = "hs_move_last_backline_attack";
    /**
     * Follow-up for a swing handed to the combat library: the tick at which to judge it, the
     * target's health when the swing began, and whether the exchange was frontal. All three are
     * cleared once resolveDelegatedAttackOutcome has scored the swing.
     */
    public static final String TAG_PENDING_ATTACK_CHECK = "hs_move_pending_attack_check";
    public static final String TAG_PENDING_ATTACK_HP = "hs_move_pending_attack_hp";
    public static final String TAG_PENDING_ATTACK_FRONTAL = "hs_move_pending_attack_frontal";

    /**
     * Distance in blocks by which the hunter's bounding box is grown when inspectTeam searches for
     * allies.
     */
    private static final double TEAM_RADIUS = 30.0D;
    /**
     * Squared horizontal distance, compared with dx*dx + dz*dz. A hunter within about 1.55 blocks
     * of its stored destination counts as arrived.
     */
    private static final double DESTINATION_REACHED_SQR = 2.4025000000000003D;

    private HunterCombatMovementManager() {
    }

    /**
     * Zeroes the think, intent, burst, predictive-evade, attack-commit and backline deadlines and
     * drops the stored target id. The next tick therefore treats the target as new, may open with
     * OBSERVE, and replans at once. The reasoning manager's engagement memory is cleared too.
     */
    public static void begin(HunterEntity hunter) {
        if (hunter == null) {
            return;
        }
        CompoundTag tag = hunter.getPersistentData();
        tag.putLong(TAG_NEXT_THINK, 0L);
        tag.putLong(TAG_INTENT_UNTIL, 0L);
        tag.remove(TAG_INTENT);
        tag.remove(TAG_TARGET_ID);
        tag.putLong(TAG_BURST_UNTIL, 0L);
        tag.putLong(TAG_NEXT_BURST, 0L);
        tag.putLong(TAG_NEXT_PREDICTIVE_EVADE, 0L);
        tag.putLong(TAG_ATTACK_COMMIT_UNTIL, 0L);
        tag.putLong(TAG_NEXT_BACKLINE_ATTACK, 0L);
        tag.putLong(TAG_PENDING_ATTACK_CHECK, 0L);
        HunterCombatReasoningManager.clearEngagement(hunter);
    }

    /**
     * Halts navigation and sprinting and resets the intent and think deadlines like begin. Unlike
     * begin, it leaves NEXT_BURST, NEXT_PREDICTIVE_EVADE and NEXT_BACKLINE_ATTACK untouched, so
     * those cooldowns keep running after a stop.
     */
    public static void stop(HunterEntity hunter) {
        if (hunter == null) {
            return;
        }
        hunter.setSprinting(false);
        hunter.getNavigation().stop();
        CompoundTag tag = hunter.getPersistentData();
        tag.remove(TAG_INTENT);
        tag.remove(TAG_TARGET_ID);
        tag.putLong(TAG_INTENT_UNTIL, 0L);
        tag.putLong(TAG_NEXT_THINK, 0L);
        tag.putLong(TAG_BURST_UNTIL, 0L);
        tag.putLong(TAG_ATTACK_COMMIT_UNTIL, 0L);
        tag.putLong(TAG_PENDING_ATTACK_CHECK, 0L);
        HunterCombatReasoningManager.clearEngagement(hunter);
    }

    /**
     * Per-tick driver. Every early return before the tag is first read leaves stored state
     * untouched, so a hunter that briefly loses its target or sight of it resumes with its old
     * deadlines once the checks pass again.
     */
    public static void tick(HunterEntity hunter) {
        if (hunter == null || hunter.level().isClientSide || !HunterPresenceManager.isSocietyCombatant(hunter)) {
            return;
        }
        if (!(hunter.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = hunter.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        // Hunters never run this maneuvering against another society combatant, even if one is
        // their target.
        if (HunterPresenceManager.isSocietyCombatant(target)) {
            return;
        }

        // An undetected target gets no update at all, not even a look-at, so the hunter keeps
        // whatever velocity and path it already had.
        if (!HunterVisibilityManager.canDetect(hunter, target)) {
            return;
        }

        // Saved data is always read from the overworld's storage, whichever dimension the hunter
        // is in, so profiles are the same across dimensions.
        HunterSocietySavedData data = HunterSocietySavedData.get(level.getServer().overworld());
        SocietyHunterProfile profile = HunterPresenceManager.profileFor(data, hunter);
        if (profile == null) {
            return;
        }

        CompoundTag tag = hunter.getPersistentData();
        long now = level.getGameTime();
        String targetId = target.getUUID().toString();
        // A target switch resets every timer tied to the previous opponent. Clearing
        // PENDING_ATTACK_CHECK here makes resolveDelegatedAttackOutcome return early below, so a
        // swing at the old target is never scored against the new one.
        boolean newTarget = !targetId.equals(tag.getString(TAG_TARGET_ID));
        if (newTarget) {
            tag.putString(TAG_TARGET_ID, targetId);
            tag.putLong(TAG_INTENT_UNTIL, 0L);
            tag.putLong(TAG_NEXT_THINK, 0L);
            tag.putLong(TAG_LAST_REACTIVE_EVADE, 0L);
            tag.putLong(TAG_NEXT_PREDICTIVE_EVADE, 0L);
            tag.putLong(TAG_BURST_UNTIL, 0L);
            tag.putLong(TAG_ATTACK_COMMIT_UNTIL, 0L);
            tag.putLong(TAG_PENDING_ATTACK_CHECK, 0L);
            HunterCombatReasoningManager.beginEngagement(hunter, target, now);
        } else {
            HunterCombatReasoningManager.beginEngagement(hunter, target, now);
        }
        // Observation and scoring of the delegated swing run before any decision, so the opening
        // and failed-frontal memories consulted later this tick already include them.
        HunterCombatReasoningManager.observeOpponent(hunter, target, now);
        resolveDelegatedAttackOutcome(hunter, target, now, tag);

        // The team snapshot is rebuilt every tick and passed to side choice, position scoring,
        // retreat and protect logic. None of it is stored.
        TeamContext team = inspectTeam(level, hunter, profile, data, target);
        // Facing is set before the lock check, so a hunter whose movement is locked still turns
        // toward its target.
        hunter.getLookControl().setLookAt(target, lookYawSpeed(profile), 35.0F);

        // While locked, navigation and sprint are cancelled every tick, and no dash, evade, replan
        // or attack runs.
        if (CanonicalRulerVesselAI.isMovementLocked(hunter)) {
            hunter.setSprinting(false);
            hunter.getNavigation().stop();
            return;
        }

        // Inside a delegated swing's commit window the hunter only turns harder toward the target.
        // No path, impulse or new intent is issued until the window ends or the library reports
        // the swing finished.
        if (now < tag.getLong(TAG_ATTACK_COMMIT_UNTIL)
                && BetterCombatCompatibility.isAttackInProgress(hunter)) {
            hunter.getLookControl().setLookAt(target, lookYawSpeed(profile) + 16.0F, 50.0F);
            return;
        }

        // An active dash overrides all planning: only a basic attack with the stored intent is
        // tried. Evasion and replanning resume on the first tick after BURST_UNTIL, or once
        // applyActiveBurst ends the dash early on arrival.
        if (applyActiveBurst(hunter, target, profile, now, tag)) {
            Intent activeIntent = readIntent(tag);
            tryBasicAttack(hunter, target, profile, activeIntent, now);
            return;
        }

        boolean evadingThisTick = false;
        // Under 22% health or above 90 fatigue, the predicted dodge becomes a BACKSTEP. The
        // predictive check has its own cooldown, but it also stamps LAST_REACTIVE_EVADE, so
        // shouldReactiveEvade waits its 12 ticks after a predictive dodge as well.
        if (shouldPredictiveEvade(hunter, target, profile, now, tag)) {
            int side = chooseSide(level, hunter, target, profile, team, now);
            Intent evade = healthRatio(hunter) < 0.22D || fatigue(hunter) > 90
                    ? Intent.BACKSTEP
                    : (side < 0 ? Intent.DODGE_LEFT : Intent.DODGE_RIGHT);
            setIntent(hunter, profile, evade, now, shortCommitment(profile, evade), side);
            tag.putLong(TAG_LAST_REACTIVE_EVADE, now);
            tag.putLong(TAG_NEXT_PREDICTIVE_EVADE, now + predictiveEvadeCooldown(profile, hunter));
            applyImpulseForEvade(hunter, target, profile, evade, side);
            evadingThisTick = true;
        }

        // A reactive dodge is considered only when no predictive dodge fired this tick. Its
        // backstep thresholds (24% health, fatigue over 88) are slightly looser than the
        // predictive ones.
        if (!evadingThisTick && shouldReactiveEvade(hunter, profile, now, tag)) {
            int side = chooseSide(level, hunter, target, profile, team, now);
            Intent evade = side < 0 ? Intent.DODGE_LEFT : Intent.DODGE_RIGHT;
            if (healthRatio(hunter) < 0.24D || fatigue(hunter) > 88) {
                evade = Intent.BACKSTEP;
            }
            setIntent(hunter, profile, evade, now, shortCommitment(profile, evade), side);
            tag.putLong(TAG_LAST_REACTIVE_EVADE, now);
            applyImpulseForEvade(hunter, target, profile, evade, side);
        }

        Intent current = readIntent(tag);
        boolean forceRetreat = shouldRetreat(hunter, profile, team);
        // Backline danger starts one block inside the role's minimum range. For example, a ranger,
        // whose minimum is 9, is in danger under 8 blocks.
        boolean backlineDanger = isBackline(profile) && hunter.distanceTo(target) < backlineMinRange(profile) - 1.0D;
        // A tanker interrupts its plan when the target is within 6 blocks of the backliner that
        // inspectTeam marked as threatened.
        boolean protectInterrupt = isRole(profile, "tanker")
                && team.threatenedBackliner != null
                && target.distanceTo(team.threatenedBackliner) < 6.0D;
        // destinationReached is also true when no destination has been stored yet, so the first
        // decision can happen on arrival logic alone.
        boolean arrived = destinationReached(hunter, tag);
        boolean expired = now >= tag.getLong(TAG_INTENT_UNTIL);
        boolean thinkReady = now >= tag.getLong(TAG_NEXT_THINK);

        // On the first tick against a new target, the hunter may hold OBSERVE for a
        // profile-dependent number of ticks. Profiles that get 0 ticks (aggressive or high-mastery
        // ones) skip this opening.
        if (newTarget && current != Intent.OBSERVE) {
            int observeTicks = initialObservationTicks(profile);
            if (observeTicks > 0) {
                setIntent(hunter, profile, Intent.OBSERVE, now, observeTicks, chooseSide(level, hunter, target, profile, team, now));
                current = Intent.OBSERVE;
            }
        }

        // Overrides in priority order: forced retreat, then backline danger, then tanker
        // protection, then normal replanning. A forced retreat keeps a running RETREAT or
        // BACKSTEP. Backline danger also keeps sideways dodges, and protection only yields when
        // the hunter is already protecting.
        if (forceRetreat && current != Intent.RETREAT && current != Intent.BACKSTEP) {
            setIntent(hunter, profile, Intent.RETREAT, now, commitmentTicks(profile, Intent.RETREAT), chooseSide(level, hunter, target, profile, team, now));
            current = Intent.RETREAT;
        } else if (backlineDanger && current != Intent.RETREAT && current != Intent.DODGE_LEFT && current != Intent.DODGE_RIGHT && current != Intent.BACKSTEP) {
            setIntent(hunter, profile, Intent.RETREAT, now, commitmentTicks(profile, Intent.RETREAT), chooseSide(level, hunter, target, profile, team, now));
            current = Intent.RETREAT;
        } else if (protectInterrupt && current != Intent.PROTECT) {
            setIntent(hunter, profile, Intent.PROTECT, now, commitmentTicks(profile, Intent.PROTECT), chooseSide(level, hunter, target, profile, team, now));
            current = Intent.PROTECT;
        } else if ((expired || (arrived && thinkReady)) && thinkReady) {
            current = chooseIntent(level, hunter, target, profile, team, now);
            int side = chooseSide(level, hunter, target, profile, team, now);
            setIntent(hunter, profile, current, now, commitmentTicks(profile, current), side);
        }

        // Movement and both attack attempts use the intent settled this tick. A successful melee
        // attack can rewrite the stored intent through chainAfterBasicAttack, which takes effect
        // on the next tick's readIntent.
        applyMovement(level, hunter, target, profile, team, data, current, now);
        tryBasicAttack(hunter, target, profile, current, now);
        tryBacklineBasicAttack(level, hunter, target, profile, current, now);
    }

    /**
     * Picks a follow-up intent for a skill just executed, based on the skill's kind. It commits to
     * it for half the usual time (at least 8 ticks) and thinks again after half the usual interval
     * (at least 4). Zeroing LAST_MOVE_COMMAND makes applyMovement send a fresh path on the next
     * tick.
     */
    public static void onSkillExecuted(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, HunterSkillLibrary.Skill skill) {
        if (hunter == null || target == null || profile == null || skill == null || !target.isAlive()) {
            return;
        }

        CompoundTag tag = hunter.getPersistentData();
        long now = hunter.level().getGameTime();
        int side = tag.getInt(TAG_SIDE);
        // With no stored side, the parity of the UUID's low bits XOR the game time picks one. It
        // is stable within a tick but flips when the time's parity flips.
        if (side == 0) {
            side = ((hunter.getUUID().getLeastSignificantBits() ^ now) & 1L) == 0L ? -1 : 1;
        }

        Intent next;
        switch (skill.kind()) {
            case ESCAPE -> next = Intent.RETREAT;
            case HEAL, GROUP_HEAL, BUFF, DEFENSE -> next = isBackline(profile) ? Intent.REPOSITION : Intent.STRAFE;
            case RANGED -> next = isBackline(profile) ? Intent.HOLD_DISTANCE : Intent.STRAFE;
            case STEALTH -> next = isRole(profile, "assassin") ? Intent.FLANK : Intent.REPOSITION;
            // Attack and other kinds: isCha alternates FLANK and STRAFE on even and odd ticks,
            // isLiu backsteps on ticks divisible by 3 and flanks otherwise, and non-canonical
            // profiles follow their role.
            default -> {
                if (CanonicalCombatProfile.isThomas(profile)) {
                    next = hunter.distanceTo(target) > 4.8D ? Intent.CHASE : Intent.ENGAGE;
                } else if (CanonicalCombatProfile.isCha(profile)) {
                    next = (now & 1L) == 0L ? Intent.FLANK : Intent.STRAFE;
                } else if (CanonicalCombatProfile.isLiu(profile)) {
                    next = (now % 3L) == 0L ? Intent.BACKSTEP : Intent.FLANK;
                } else if (CanonicalCombatProfile.isGoGunhee(profile)) {
                    next = hunter.distanceTo(target) > 5.5D ? Intent.ENGAGE : Intent.STRAFE;
                } else if (isBackline(profile)) {
                    next = Intent.REPOSITION;
                } else if (isRole(profile, "assassin")) {
                    next = Intent.FLANK;
                } else if (isRole(profile, "tanker")) {
                    next = Intent.ENGAGE;
                } else {
                    next = Intent.STRAFE;
                }
            }
        }

        tag.putString(TAG_INTENT, next.name());
        // Example: FLANK at level 50 has 26 commitment ticks, so the intent holds for 13 ticks. A
        // think interval of 11 puts the next think 5 ticks away.
        tag.putLong(TAG_INTENT_UNTIL, now + Math.max(8, commitmentTicks(profile, next) / 2));
        tag.putLong(TAG_NEXT_THINK, now + Math.max(4, thinkInterval(profile, hunter) / 2));
        tag.putLong(TAG_LAST_MOVE_COMMAND, 0L);
        tag.putInt(TAG_SIDE, side);

        boolean lateralExit = next == Intent.FLANK || next == Intent.STRAFE || next == Intent.BACKSTEP;
        // Within 7 blocks, a lateral or backward follow-up also gets an immediate velocity nudge,
        // so the hunter leaves the target straight after the skill instead of waiting for the
        // path.
        if (lateralExit && hunter.distanceTo(target) < 7.0D) {
            Vec3 away = horizontal(hunter.position().subtract(target.position()));
            if (away.lengthSqr() < 0.01D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            away = away.normalize();
            // tangent is the away vector turned a quarter-turn in the horizontal plane and flipped
            // for side -1. The same construction appears in every lateral helper in this class.
            Vec3 tangent = new Vec3(-away.z, 0.0D, away.x).scale(side < 0 ? -1.0D : 1.0D);
            Vec3 direction = next == Intent.BACKSTEP ? away.scale(0.78D).add(tangent.scale(0.22D))
                    : tangent.scale(0.84D).add(away.scale(0.16D));
            // Example: rank 4 gives 0.13 + 0.08 = 0.21, times 1.75 for isCha gives 0.3675, capped
            // at 0.52. The hunter keeps 38% of its current velocity and adds this push.
            double strength = 0.13D + rank(profile) * 0.02D;
            if (CanonicalCombatProfile.isCha(profile)) {
                strength *= 1.75D;
            } else if (CanonicalCombatProfile.isLiu(profile)) {
                strength *= 1.45D;
            }
            hunter.setDeltaMovement(hunter.getDeltaMovement().scale(0.38D).add(direction.normalize().scale(Math.min(0.52D, strength))));
            hunter.hasImpulse = true;
        }
    }

    /**
     * Full replanning decision. Forced retreat and tanker protection come first, then canonical
     * profiles hand off to their own choosers. Backline roles then pick by range band, and melee
     * roles pick by distance: chase beyond 13, approach beyond 6, and otherwise decide from their
     * own recent attack and the reasoning manager's opening score. All draws come from one seeded
     * stream, so the order of nextDouble calls affects which outcome each gets.
     */
    private static Intent chooseIntent(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, TeamContext team, long now) {
        double distance = hunter.distanceTo(target);
        double hp = healthRatio(hunter);
        int fatigue = fatigue(hunter);
        String role = role(profile);
        String personality = safe(profile.combatPersonality).toUpperCase(Locale.ROOT);
        String strategy = safe(profile.combatStrategy).toUpperCase(Locale.ROOT);
        // The same hunter, target and five-tick window give the same sequence, so two replans
        // within one window make the same random draws.
        Random random = seededRandom(hunter, target, now, 5570766119729712724L);

        if (shouldRetreat(hunter, profile, team)) {
            return Intent.RETREAT;
        }
        if (role.equals("tanker") && team.threatenedBackliner != null) {
            return Intent.PROTECT;
        }

        // Canonical characters use their own movement reasoning instead of the
        // generic branches below.
        if (CanonicalCombatProfile.isCha(profile)) {
            return chooseChaIntent(hunter, target, profile, now, random);
        }
        if (CanonicalCombatProfile.isThomas(profile)) {
            return chooseThomasIntent(hunter, target, profile, now, random);
        }
        if (CanonicalCombatProfile.isLiu(profile)) {
            return chooseLiuIntent(hunter, target, profile, now, random);
        }
        if (CanonicalCombatProfile.isGoGunhee(profile)) {
            return chooseGoGunheeIntent(hunter, target, profile, now, random);
        }

        // Example for a ranger (min 9, ideal 14.5, max 19): under 9 it retreats and beyond 22 it
        // repositions. After more than 55 ticks without a shot, it repositions when it has no
        // sight and strafes anywhere from 9 to 19. Otherwise it holds distance beyond 17.
        if (isBackline(profile)) {
            double min = backlineMinRange(profile);
            double ideal = backlineIdealRange(profile);
            double max = backlineMaxRange(profile);
            CompoundTag movementTag = hunter.getPersistentData();
            long lastBacklineAttack = movementTag.getLong(TAG_LAST_BACKLINE_ATTACK);
            // A backliner that has never attacked (stored 0) counts as stale, so its first shot is
            // sought right away.
            boolean attackStale = lastBacklineAttack <= 0L
                    || now - lastBacklineAttack > 55L;
            if (distance < min) {
                return Intent.RETREAT;
            }
            if (distance > max + 3.0D) {
                return Intent.REPOSITION;
            }
            if (attackStale && !hunter.hasLineOfSight(target)) {
                return Intent.REPOSITION;
            }
            if (attackStale && distance >= min && distance <= max) {
                return Intent.STRAFE;
            }
            // A healer drifts toward the weakest ally when it is more than 8 blocks away, unless
            // the weakest ally is the healer itself.
            if (role.equals("healer") && team.weakestAlly != null && team.weakestAlly != hunter && hunter.distanceTo(team.weakestAlly) > 8.0D) {
                return Intent.REPOSITION;
            }
            if (distance > ideal + 2.5D) {
                return Intent.HOLD_DISTANCE;
            }
            if (fatigue > 82 || hp < 0.42D) {
                return Intent.HOLD_DISTANCE;
            }
            if (strategy.equals("KITE") || strategy.equals("BACKLINE") || strategy.equals("SUPPORT_FIRE")) {
                return random.nextDouble() < 0.7D ? Intent.STRAFE : Intent.HOLD_DISTANCE;
            }
            return random.nextDouble() < 0.58D ? Intent.STRAFE : Intent.HOLD_DISTANCE;
        }

        if (distance > 13.0D) {
            return Intent.CHASE;
        }
        if (distance > 6.0D) {
            // Example: a TACTICAL hunter with at least one other ally has 0.055 + 0.012 = 0.067
            // chance to pause and observe. The pause is only possible while fatigue is under 80.
            // allies always includes the hunter itself, so size > 1 means someone else is present.
            double observeChance = 0.0D;
            if (personality.equals("TACTICAL")) {
                observeChance = 0.055D;
            } else if (personality.equals("CAUTIOUS")) {
                observeChance = 0.04D;
            }
            if (team.allies.size() > 1) {
                observeChance += 0.012D;
            }
            if (fatigue < 80 && random.nextDouble() < observeChance) {
                return Intent.OBSERVE;
            }
            if (role.equals("assassin") || strategy.equals("AMBUSH") || strategy.equals("HIT_AND_RUN")) {
                return Intent.FLANK;
            }
            if (role.equals("tanker")) {
                return Intent.ENGAGE;
            }
            return random.nextDouble() < 0.55D ? Intent.FLANK : Intent.ENGAGE;
        }

        // Within 8 ticks of its own basic attack, a non-tanker may disengage. Example: an assassin
        // at level 100 gets 0.72 + 0.12 = 0.84, and AGGRESSIVE lowers that by 0.15. Of those that
        // disengage, 38% backstep and the rest strafe.
        long lastAttack = hunter.getPersistentData().getLong(TAG_LAST_BASIC_ATTACK);
        if (now - lastAttack <= 8L && !role.equals("tanker")) {
            double repositionChance = role.equals("assassin") ? 0.72D : 0.42D;
            repositionChance += mastery(profile) * 0.12D;
            if (personality.equals("AGGRESSIVE")) {
                repositionChance -= 0.15D;
            }
            if (random.nextDouble() < repositionChance) {
                return random.nextDouble() < 0.38D ? Intent.BACKSTEP : Intent.STRAFE;
            }
        }

        // Close range: commit only when the observed opening justifies it;
        // otherwise circle, probe or reopen from an angle.
        double opening = HunterCombatReasoningManager.openingScore(level, hunter, target, profile, now);
        boolean commit = opening >= HunterCombatReasoningManager.requiredOpeningScore(profile);
        if (!commit) {
            double failedFront = HunterCombatReasoningManager.failedFrontalMemory(hunter);
            // Example: a failed-frontal memory of 0.5 flanks with chance 0.48 + 0.5 × 0.34 = 0.65.
            if (failedFront >= 0.34D && random.nextDouble() < 0.48D + failedFront * 0.34D) {
                return Intent.FLANK;
            }
            if (role.equals("assassin")) {
                return random.nextDouble() < 0.58D ? Intent.FLANK : Intent.PROBE;
            }
            if (role.equals("tanker") || personality.equals("AGGRESSIVE")) {
                return Intent.PROBE;
            }
            if (personality.equals("CAUTIOUS") && HunterCombatReasoningManager.targetIsDangerousNow(hunter, target)) {
                return Intent.BACKSTEP;
            }
            return random.nextDouble() < 0.62D ? Intent.PROBE : Intent.STRAFE;
        }

        // With a sufficient opening, the role and personality only set the mix between going
        // straight in and angling around.
        if (role.equals("tanker")) {
            return random.nextDouble() < 0.80D ? Intent.ENGAGE : Intent.STRAFE;
        }
        if (role.equals("assassin")) {
            return random.nextDouble() < 0.66D ? Intent.FLANK : Intent.ENGAGE;
        }
        if (personality.equals("AGGRESSIVE")) {
            return random.nextDouble() < 0.73D ? Intent.ENGAGE : Intent.FLANK;
        }
        if (personality.equals("CAUTIOUS")) {
            return random.nextDouble() < 0.64D ? Intent.FLANK : Intent.ENGAGE;
        }
        return random.nextDouble() < 0.55D ? Intent.FLANK : Intent.ENGAGE;
    }

    /**
     * The danger check comes first: within 6 blocks of a target the reasoning manager marks
     * dangerous, this profile flanks 78% of the time and strafes otherwise. Off a server level the
     * opening score falls back to 50 before it is compared with the required score.
     */
    private static Intent chooseChaIntent(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now, Random random) {
        double distance = hunter.distanceTo(target);
        long lastAttack = hunter.getPersistentData().getLong(TAG_LAST_BASIC_ATTACK);
        ServerLevel level = hunter.level() instanceof ServerLevel sl ? sl : null;
        double opening = level == null ? 50.0D
                : HunterCombatReasoningManager.openingScore(level, hunter, target, profile, now);
        boolean commit = opening >= HunterCombatReasoningManager.requiredOpeningScore(profile);
        double failedFront = HunterCombatReasoningManager.failedFrontalMemory(hunter);
        if (HunterCombatReasoningManager.targetIsDangerousNow(hunter, target)
                && distance <= 6.0D) {
            return random.nextDouble() < 0.78D ? Intent.FLANK : Intent.STRAFE;
        }
        if (failedFront >= 0.34D && distance <= 8.0D) {
            return Intent.FLANK;
        }
        if (distance > 11.0D) {
            return Intent.CHASE;
        }
        if (distance > 5.2D) {
            return commit ? Intent.FLANK : (random.nextDouble() < 0.68D ? Intent.FLANK : Intent.PROBE);
        }
        if (now - lastAttack <= 8L) {
            return random.nextDouble() < 0.62D ? Intent.FLANK : Intent.STRAFE;
        }
        if (!commit) {
            return random.nextDouble() < 0.58D ? Intent.PROBE : Intent.FLANK;
        }
        return random.nextDouble() < 0.72D ? Intent.FLANK : Intent.ENGAGE;
    }

    /**
     * Mostly presses forward. It chases beyond 12 blocks, or beyond 6 when kiting memory is at
     * least 0.5, and engages beyond 5.5. Up close it only probes when no melee commit is advised
     * and the target is dangerous. Just after its own attack it strafes with chance 0.16 + 0.05 ×
     * mastery.
     */
    private static Intent chooseThomasIntent(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now, Random random) {
        double distance = hunter.distanceTo(target);
        double kiteMemory = HunterCombatReasoningManager.kitingMemory(hunter);
        if (distance > 12.0D || (kiteMemory >= 0.50D && distance > 6.0D)) {
            return Intent.CHASE;
        }
        if (distance > 5.5D) {
            return Intent.ENGAGE;
        }
        ServerLevel level = hunter.level() instanceof ServerLevel sl ? sl : null;
        boolean commit = level == null
                || HunterCombatReasoningManager.shouldCommitMeleeAttack(level, hunter, target, profile, now);
        if (!commit && HunterCombatReasoningManager.targetIsDangerousNow(hunter, target)) {
            return Intent.PROBE;
        }
        long lastAttack = hunter.getPersistentData().getLong(TAG_LAST_BASIC_ATTACK);
        if (now - lastAttack <= 7L && random.nextDouble() < 0.16D + mastery(profile) * 0.05D) {
            return Intent.STRAFE;
        }
        return Intent.ENGAGE;
    }

    /**
     * Flanking dominates. Right after its own attack, it backsteps with chance 0.14 + 0.09 ×
     * mastery (0.23 at level 100) and flanks otherwise. With no opening at close range it mostly
     * probes.
     */
    private static Intent chooseLiuIntent(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now, Random random) {
        double distance = hunter.distanceTo(target);
        ServerLevel level = hunter.level() instanceof ServerLevel sl ? sl : null;
        double opening = level == null ? 50.0D
                : HunterCombatReasoningManager.openingScore(level, hunter, target, profile, now);
        boolean commit = opening >= HunterCombatReasoningManager.requiredOpeningScore(profile);
        double failedFront = HunterCombatReasoningManager.failedFrontalMemory(hunter);
        if (failedFront >= 0.34D && distance <= 9.0D) {
            return Intent.FLANK;
        }
        if (distance > 14.0D) {
            return Intent.CHASE;
        }
        if (distance > 6.0D) {
            return commit ? Intent.FLANK : (random.nextDouble() < 0.58D ? Intent.FLANK : Intent.PROBE);
        }
        long lastAttack = hunter.getPersistentData().getLong(TAG_LAST_BASIC_ATTACK);
        if (now - lastAttack <= 8L) {
            double backstep = 0.14D + mastery(profile) * 0.09D;
            if (random.nextDouble() < backstep) {
                return Intent.BACKSTEP;
            }
            return Intent.FLANK;
        }
        if (!commit) {
            return random.nextDouble() < 0.62D ? Intent.PROBE : Intent.STRAFE;
        }
        return random.nextDouble() < 0.64D ? Intent.FLANK : Intent.ENGAGE;
    }

    /**
     * Off a server level it only engages beyond 5 blocks and strafes closer. Otherwise kiting
     * memory of 0.42 or more makes it chase beyond 4.5 blocks, and full pressure shifts every
     * close-range split toward ENGAGE and FLANK.
     */
    private static Intent chooseGoGunheeIntent(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now, Random random) {
        double distance = hunter.distanceTo(target);
        if (distance > 10.5D) {
            return Intent.CHASE;
        }
        if (hunter.level() instanceof ServerLevel level) {
            HunterCombatReasoningManager.CombatIntensity intensity = HunterCombatReasoningManager.intensity(
                    level,
                    hunter,
                    target,
                    profile,
                    now,
                    1
            );
            // The "hs_ruler_manifested" flag is read from the persistent tag. Full pressure needs
            // it set, plus either FULL_POWER intensity or health under 36%.
            boolean manifested = hunter.getPersistentData().getBoolean("hs_ruler_manifested");
            boolean fullPressure = manifested
                    && (intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.FULL_POWER)
                    || healthRatio(hunter) < 0.36D);
            boolean dangerous = HunterCombatReasoningManager.targetIsDangerousNow(hunter, target);
            double kiteMemory = HunterCombatReasoningManager.kitingMemory(hunter);
            if (kiteMemory >= 0.42D && distance > 4.5D) {
                return Intent.CHASE;
            }
            if (distance > 5.0D) {
                return fullPressure ? Intent.CHASE : Intent.ENGAGE;
            }
            boolean commit = HunterCombatReasoningManager.shouldCommitMeleeAttack(level, hunter, target, profile, now);
            if (dangerous && !commit) {
                return random.nextDouble() < 0.76D ? Intent.STRAFE : Intent.BACKSTEP;
            }
            if (!commit) {
                if (fullPressure) {
                    return random.nextDouble() < 0.62D ? Intent.FLANK : Intent.ENGAGE;
                }
                return random.nextDouble() < 0.58D ? Intent.STRAFE : Intent.FLANK;
            }
            long lastAttack = hunter.getPersistentData().getLong(TAG_LAST_BASIC_ATTACK);
            if (now - lastAttack <= 8L) {
                if (fullPressure) {
                    return random.nextDouble() < 0.68D ? Intent.ENGAGE : Intent.STRAFE;
                }
                return random.nextDouble() < 0.64D ? Intent.STRAFE : Intent.FLANK;
            }
            if (fullPressure) {
                return random.nextDouble() < 0.82D ? Intent.ENGAGE : Intent.FLANK;
            }
            return random.nextDouble() < 0.68D ? Intent.ENGAGE : Intent.STRAFE;
        }
        return distance > 5.0D ? Intent.ENGAGE : Intent.STRAFE;
    }

    /**
     * Turns the intent into a destination and a pace. A new path is only sent once
     * movementCommandInterval ticks have passed since LAST_MOVE_COMMAND; between sends only the
     * sprint flag is refreshed. setIntent and the post-skill and post-attack chains zero that
     * stamp to force a send next tick.
     */
    private static void applyMovement(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, TeamContext team, HunterSocietySavedData data, Intent intent, long now) {
        if (intent == null) {
            intent = Intent.ENGAGE;
        }
        CompoundTag tag = hunter.getPersistentData();
        int updateInterval = movementCommandInterval(profile, intent);
        if (now - tag.getLong(TAG_LAST_MOVE_COMMAND) < updateInterval) {
            applySprintFlag(hunter, profile, intent);
            return;
        }
        tag.putLong(TAG_LAST_MOVE_COMMAND, now);

        // A side of 0 means unset and is treated as the positive side here.
        int side = tag.getInt(TAG_SIDE);
        if (side == 0) {
            side = 1;
        }

        Vec3 destination;
        MovementPace pace;
        switch (intent) {
            case OBSERVE -> {
                // Rank 2 or below at level 38 or lower (mastery under 0.38) stands still while
                // observing. Storing its own position makes destinationReached true on the next
                // tick.
                if (rank(profile) <= 2 && mastery(profile) < 0.38D) {
                    hunter.setSprinting(false);
                    hunter.getNavigation().stop();
                    storeDestination(tag, hunter.position());
                    return;
                }
                // Example for a fighter against a 0.6-wide target, whose meleeOrbitRange is 2.77:
                // OBSERVE orbits at 3.57 with a 22° turn, PROBE at 3.22 with 28°, STRAFE at 2.77
                // with 38°, and FLANK at 2.77 with 78°.
                double radius = isBackline(profile) ? backlineIdealRange(profile) : Math.max(3.4D, meleeOrbitRange(profile, target) + 0.8D);
                destination = bestOrbitPoint(level, hunter, target, profile, team, side, radius, 22.0D, now);
                pace = rank(profile) >= 5 ? MovementPace.RUN : MovementPace.WALK;
            }
            case ENGAGE -> {
                destination = target.position();
                pace = hunter.distanceTo(target) > 5.0D ? MovementPace.COMBAT_RUN : MovementPace.RUN;
            }
            case CHASE -> {
                destination = target.position();
                pace = MovementPace.SPRINT;
            }
            case PROBE -> {
                double radius = isBackline(profile) ? backlineIdealRange(profile) : Math.max(3.0D, meleeOrbitRange(profile, target) + 0.45D);
                destination = bestOrbitPoint(level, hunter, target, profile, team, side, radius, 28.0D, now);
                pace = rank(profile) >= 5 ? MovementPace.COMBAT_RUN : MovementPace.RUN;
            }
            case STRAFE -> {
                double radius = isBackline(profile) ? backlineIdealRange(profile) : meleeOrbitRange(profile, target);
                destination = bestOrbitPoint(level, hunter, target, profile, team, side, radius, 38.0D, now);
                pace = isBackline(profile) ? MovementPace.RUN : MovementPace.COMBAT_RUN;
            }
            case FLANK -> {
                double radius = isBackline(profile) ? backlineIdealRange(profile) : Math.max(2.4D, meleeOrbitRange(profile, target));
                destination = bestOrbitPoint(level, hunter, target, profile, team, side, radius, 78.0D, now);
                pace = MovementPace.SPRINT;
            }
            case HOLD_DISTANCE -> {
                double radius = isBackline(profile) ? backlineIdealRange(profile) : 3.3D;
                destination = bestOrbitPoint(level, hunter, target, profile, team, side, radius, 18.0D, now);
                pace = fatigue(hunter) >= 74 ? MovementPace.WALK : MovementPace.RUN;
            }
            case REPOSITION -> {
                if (isRole(profile, "healer") && team.weakestAlly != null && team.weakestAlly != hunter) {
                    destination = healerSupportPosition(hunter, target, team.weakestAlly, profile, side);
                } else {
                    destination = bestOrbitPoint(level, hunter, target, profile, team, side, isBackline(profile) ? backlineIdealRange(profile) : 4.0D, 58.0D, now);
                }
                pace = hunter.distanceTo(target) > 18.0D ? MovementPace.SPRINT : MovementPace.COMBAT_RUN;
            }
            case RETREAT -> {
                destination = retreatPosition(hunter, target, profile, team, side);
                pace = MovementPace.SPRINT;
            }
            case PROTECT -> {
                destination = protectPosition(hunter, target, team, side);
                pace = MovementPace.COMBAT_RUN;
            }
            case DODGE_LEFT, DODGE_RIGHT -> {
                destination = localDodgePosition(hunter, target, intent == Intent.DODGE_LEFT ? -1 : 1, false);
                pace = MovementPace.SPRINT;
            }
            case BACKSTEP -> {
                destination = localDodgePosition(hunter, target, side, true);
                pace = MovementPace.SPRINT;
            }
            default -> {
                destination = target.position();
                pace = MovementPace.RUN;
            }
        }
        // At fatigue 96 or more a sprint pace drops to COMBAT_RUN, which matches applySprintFlag
        // turning sprint off at the same level.
        if (pace == MovementPace.SPRINT && fatigue(hunter) >= 96) {
            pace = MovementPace.COMBAT_RUN;
        }
        storeDestination(tag, destination);
        // A SPRINT pace is passed as CHASE so the sprint flag turns on whatever the intent. Other
        // paces keep the intent-based rule.
        applySprintFlag(hunter, profile, pace == MovementPace.SPRINT ? Intent.CHASE : intent);
        // When a dash starts, it replaces the path request for this command. maybeStartBurst has
        // already stopped navigation, and the first dash step is applied at once.
        // applyMovementFatigue is then skipped, because the dash charged its own fatigue.
        if (maybeStartBurst(level, hunter, target, profile, data, intent, destination, now, tag)) {
            applyActiveBurst(hunter, target, profile, now, tag);
            return;
        }
        hunter.getNavigation().moveTo(destination.x, destination.y, destination.z, movementSpeedModifier(profile, hunter, pace));
        applyMovementFatigue(hunter, profile, data, pace, now);
    }

    /**
     * Adds one fatigue point per interval while actually moving, or two for a sprinting hunter of
     * rank 2 or below under level 35. Example: RUN at rank 3, level 40 is 105 + 27 + 10 = 142
     * ticks per point. National-level hunters get 12 more ticks, and injured ones multiply the
     * interval by 0.82 with a floor of 16. Walking or an idle navigator costs nothing.
     */
    private static void applyMovementFatigue(HunterEntity hunter, SocietyHunterProfile profile, HunterSocietySavedData data, MovementPace pace, long now) {
        if (pace == MovementPace.WALK || hunter.getNavigation().isDone()) {
            return;
        }
        CompoundTag tag = hunter.getPersistentData();
        long last = tag.getLong(TAG_LAST_MOVEMENT_FATIGUE);
        int rank = rank(profile);
        int level = Math.max(1, Math.min(100, profile.level));
        int paceInterval = switch (pace) {
            case RUN -> 105 + (rank * 9) + (level / 4);
            case COMBAT_RUN -> 62 + (rank * 7) + (level / 5);
            case SPRINT -> 24 + (rank * 4) + (level / 8);
            default -> Integer.MAX_VALUE;
        };
        int interval = paceInterval;
        if (profile.nationalLevel) {
            interval += 12;
        }
        if (profile.injuryDaysRemaining > 0) {
            interval = Math.max(16, (int) Math.round(interval * 0.82D));
        }
        if (now - last < interval) {
            return;
        }
        // Fatigue is kept in "hs_ai_fatigue" on the entity, clamped to 0..100, and mirrored into
        // the profile. setDirty marks the saved data for writing.
        int fatigue = Math.max(0, Math.min(100, tag.getInt("hs_ai_fatigue")));
        if (fatigue >= 100) {
            return;
        }
        int cost = pace == MovementPace.SPRINT && rank <= 2 && level < 35 ? 2 : 1;
        fatigue = Math.min(100, fatigue + cost);
        tag.putInt("hs_ai_fatigue", fatigue);
        tag.putLong(TAG_LAST_MOVEMENT_FATIGUE, now);
        profile.combatFatigue = fatigue;
        data.setDirty();
    }

    /**
     * Melee roles only, and never during OBSERVE, RETREAT or the dodge intents. It also waits for
     * both the attack cooldown and any commit window, needs the target within reach, and needs the
     * reasoning manager to approve committing.
     */
    private static void tryBasicAttack(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, Intent intent, long now) {
        if (!isMelee(profile) || target == null || !target.isAlive()) {
            return;
        }
        if (intent == Intent.OBSERVE || intent == Intent.RETREAT || intent == Intent.DODGE_LEFT || intent == Intent.DODGE_RIGHT || intent == Intent.BACKSTEP) {
            return;
        }
        if (!(hunter.level() instanceof ServerLevel level)) {
            return;
        }

        CompoundTag tag = hunter.getPersistentData();
        if (now < tag.getLong(TAG_NEXT_BASIC_ATTACK) || now < tag.getLong(TAG_ATTACK_COMMIT_UNTIL)) {
            return;
        }
        // Example: two 0.6-wide entities give a reach of 1.25 + 0.3 + 0.3 = 1.85 blocks, compared
        // squared (3.4225) against the squared distance between their positions.
        double reach = 1.25D + hunter.getBbWidth() * 0.5D + target.getBbWidth() * 0.5D;
        if (hunter.distanceToSqr(target) > reach * reach) {
            return;
        }
        if (!HunterCombatReasoningManager.shouldCommitMeleeAttack(level, hunter, target, profile, now)) {
            return;
        }

        HunterEquipmentManager.triggerCombat(hunter);
        hunter.getLookControl().setLookAt(target, lookYawSpeed(profile) + 20.0F, 45.0F);
        boolean delegated = BetterCombatCompatibility.tryBeginAttack(hunter, target);
        int interval = basicAttackInterval(profile, hunter);
        boolean frontal = HunterCombatReasoningManager.isFrontalExchange(hunter, target);
        // A delegated swing is not judged now. Its outcome is checked a tick after the commit
        // window, against the health snapshot taken here.
        if (delegated) {
            int commit = BetterCombatCompatibility.attackCommitTicks(hunter);
            // Example: with 9 commit ticks and an interval of 17, nothing else moves the hunter
            // until now + 9, the next attack is allowed at now + 17, and the hit is judged at now
            // + 10.
            tag.putLong(TAG_ATTACK_COMMIT_UNTIL, now + commit);
            tag.putLong(TAG_NEXT_BASIC_ATTACK, now + Math.max(interval, commit));
            tag.putLong(TAG_PENDING_ATTACK_CHECK, now + Math.max(4, commit + 1));
            tag.putDouble(TAG_PENDING_ATTACK_HP, target.getHealth());
            tag.putBoolean(TAG_PENDING_ATTACK_FRONTAL, frontal);
        } else {
            // Without delegation, damage is applied at once and the hit is recorded immediately,
            // with the cooldown set to the plain interval.
            hunter.swing(InteractionHand.MAIN_HAND);
            boolean hit = hunter.doHurtTarget(target);
            HunterCombatReasoningManager.recordAttackResult(hunter, target, hit, frontal, false, now);
            tag.putLong(TAG_NEXT_BASIC_ATTACK, now + interval);
        }
        tag.putLong(TAG_LAST_BASIC_ATTACK, now);
        // Also stamps the reasoning key "hs_reason_last_opening" with this tick, then sets up a
        // follow-up intent and nudge.
        tag.putLong("hs_reason_last_opening", now);
        chainAfterBasicAttack(hunter, target, profile, now, tag);
    }

    /**
     * Counts the swing as a hit when the target has lost more than 0.001 health since the
     * snapshot, or is still in its hurt animation. It records the swing as a non-backline attack
     * and clears the pending keys, so each swing is scored once.
     */
    private static void resolveDelegatedAttackOutcome(HunterEntity hunter, LivingEntity target,
                                                      long now, CompoundTag tag) {
        long check = tag.getLong(TAG_PENDING_ATTACK_CHECK);
        if (check <= 0L || now < check) {
            return;
        }
        double before = tag.getDouble(TAG_PENDING_ATTACK_HP);
        boolean hit = target.getHealth() + 0.001D < before || target.hurtTime > 0;
        boolean frontal = tag.getBoolean(TAG_PENDING_ATTACK_FRONTAL);
        HunterCombatReasoningManager.recordAttackResult(hunter, target, hit, frontal, false, now);
        tag.putLong(TAG_PENDING_ATTACK_CHECK, 0L);
        tag.remove(TAG_PENDING_ATTACK_HP);
        tag.remove(TAG_PENDING_ATTACK_FRONTAL);
    }

    /**
     * Backline roles deal damage straight to the target with a swing and particles, with no
     * projectile. It needs 3 to max + 3 blocks of distance and a clear line of sight, and it skips
     * retreating, dodging and observing intents.
     */
    private static void tryBacklineBasicAttack(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, Intent intent, long now) {
        if (!isBackline(profile) || target == null || !target.isAlive()) {
            return;
        }
        if (intent == Intent.RETREAT || intent == Intent.DODGE_LEFT || intent == Intent.DODGE_RIGHT || intent == Intent.BACKSTEP || intent == Intent.OBSERVE) {
            return;
        }
        CompoundTag tag = hunter.getPersistentData();
        if (now < tag.getLong(TAG_NEXT_BACKLINE_ATTACK)) {
            return;
        }
        double distance = hunter.distanceTo(target);
        double max = backlineMaxRange(profile) + 3.0D;
        if (distance < 3.0D || distance > max || !hunter.hasLineOfSight(target)) {
            return;
        }

        String role = role(profile);
        // Example: a mage with attack damage 10 deals 10 × 0.60 = 6.0, well under its cap of 16 +
        // rank × 9. A healer with 8 deals 8 × 0.27 = 2.16. The attribute is floored at 2 and the
        // damage at 1.
        double attack = Math.max(2.0D, HunterThreatRules.attributeOrDefault(hunter, Attributes.ATTACK_DAMAGE, 2.0D));
        double multiplier = role.equals("ranger") ? 0.70D : role.equals("mage") ? 0.60D : 0.27D;
        double cap = 16.0D + rank(profile) * (role.equals("healer") ? 5.0D : 9.0D);
        float amount = (float) Math.min(cap, Math.max(1.0D, attack * multiplier));
        HunterEquipmentManager.triggerCombat(hunter);
        hunter.getLookControl().setLookAt(target, lookYawSpeed(profile) + 12.0F, 45.0F);
        hunter.swing(InteractionHand.MAIN_HAND);
        boolean hit = target.hurt(hunter.damageSources().mobAttack(hunter), amount);
        HunterCombatReasoningManager.recordAttackResult(hunter, target, hit, false, true, now);
        tag.putLong(TAG_LAST_BACKLINE_ATTACK, now);

        if (role.equals("ranger")) {
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 2, 0.12D, 0.16D, 0.12D, 0.015D);
        } else if (role.equals("mage")) {
            level.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 2, 0.14D, 0.18D, 0.14D, 0.02D);
        } else {
            level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 1, 0.08D, 0.10D, 0.08D, 0.005D);
        }

        // Example: a ranger at rank 4, level 100 waits 27 − 4 − 3 = 20 ticks between shots. The
        // wait never drops below 15.
        int interval = role.equals("ranger") ? 27 : role.equals("mage") ? 33 : 42;
        interval -= Math.min(5, rank(profile));
        interval -= (int) Math.round(mastery(profile) * 3.0D);
        tag.putLong(TAG_NEXT_BACKLINE_ATTACK, now + Math.max(15, interval));
    }

    /**
     * Turns the target-to-hunter direction by desiredTurnDegrees toward the chosen side, then
     * scores five candidates at 0°, ±13° and ±26° around that angle. Each is jittered by up to
     * ±13° × (1 − mastery) and placed at radius from the target at the hunter's height, and the
     * best score wins. Low-level hunters therefore land on looser angles.
     */
    private static Vec3 bestOrbitPoint(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, TeamContext team, int side, double radius, double desiredTurnDegrees, long now) {
        Vec3 radial = horizontal(hunter.position().subtract(target.position()));
        if (radial.lengthSqr() < 0.01D) {
            radial = new Vec3(1.0D, 0.0D, 0.0D);
        }
        radial = radial.normalize();
        double baseTurn = Math.toRadians(desiredTurnDegrees * (side < 0 ? -1.0D : 1.0D));
        double[] offsets = new double[]{-26.0D, -13.0D, 0.0D, 13.0D, 26.0D};
        Random random = seededRandom(hunter, target, now, 340682492244L);
        double judgementNoise = (1.0D - mastery(profile)) * 13.0D;
        // Initial point is only a fallback; the first candidate scored above -Double.MAX_VALUE
        // replaces it.
        Vec3 best = target.position().add(rotateY(radial, baseTurn).scale(radius));
        double bestScore = -Double.MAX_VALUE;
        for (double offset : offsets) {
            double noisyOffset = offset + (random.nextDouble() * 2.0D - 1.0D) * judgementNoise;
            Vec3 dir = rotateY(radial, baseTurn + Math.toRadians(noisyOffset));
            Vec3 candidate = new Vec3(target.getX() + dir.x * radius, hunter.getY(), target.getZ() + dir.z * radius);
            double score = positionScore(level, hunter, target, profile, team, candidate, radius, random);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Higher is better. The range term is 80 minus 10 per block off the desired range, but for
     * bestOrbitPoint candidates the range equals the radius, so it stays near 80 and the other
     * terms decide. Example: a clear spot with sight for a backliner scores 80 + 18 + 30 = 128
     * before ally penalties and noise.
     */
    private static double positionScore(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, TeamContext team, Vec3 candidate, double desiredRange, Random random) {
        double range = horizontal(candidate.subtract(target.position())).length();
        double score = 80.0D - Math.abs(range - desiredRange) * 10.0D;

        Vec3 delta = candidate.subtract(hunter.position());
        // The hunter's box is only shifted horizontally, so the test checks the spot at the
        // hunter's current height, not the path to it.
        AABB movedBox = hunter.getBoundingBox().move(delta.x, 0.0D, delta.z);
        if (!level.noCollision(hunter, movedBox)) {
            score -= 120.0D;
        } else {
            score += 18.0D;
        }

        if (hasLineOfSightFrom(level, hunter, target, candidate)) {
            score += isBackline(profile) ? 30.0D : 12.0D;
        } else {
            score -= isBackline(profile) ? 42.0D : 14.0D;
        }

        // Each other ally closer than 1.8 blocks costs 42 and each closer than 3.2 costs 15, which
        // spreads teammates around the target.
        for (HunterEntity ally : team.allies) {
            if (ally == hunter) {
                continue;
            }
            double d = horizontal(candidate.subtract(ally.position())).length();
            if (d < 1.8D) {
                score -= 42.0D;
            } else if (d < 3.2D) {
                score -= 15.0D;
            }
        }

        // Backliners gain up to 18 for standing on the frontliner's side of the target and farther
        // out than it, i.e. behind it. An alignment over 0.55 means within about 57° of the
        // frontliner's direction.
        if (isBackline(profile) && team.frontliner != null) {
            Vec3 frontDir = horizontal(team.frontliner.position().subtract(target.position()));
            Vec3 candidateDir = horizontal(candidate.subtract(target.position()));
            if (frontDir.lengthSqr() > 0.01D && candidateDir.lengthSqr() > 0.01D) {
                double alignment = frontDir.normalize().dot(candidateDir.normalize());
                if (alignment > 0.55D && candidate.distanceTo(target.position()) > team.frontliner.distanceTo(target)) {
                    score += 18.0D * alignment;
                }
            }
        }

        // Noise is ±(24 × (1 − mastery) + 3): ±27 at level 1 and ±3 at level 100.
        score += (random.nextDouble() * 2.0D - 1.0D) * ((1.0D - mastery(profile)) * 24.0D + 3.0D);
        return score;
    }

    /**
     * With a living frontliner other than itself, the hunter aims behind that frontliner on the
     * far side from the target: 4.5 blocks back for backliners, 3.2 for others, plus 1.4 sideways.
     * Otherwise it runs 7.5 or 6 blocks straight away from the target, plus 2 sideways.
     */
    private static Vec3 retreatPosition(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, TeamContext team, int side) {
        Vec3 away = horizontal(hunter.position().subtract(target.position()));
        if (away.lengthSqr() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.normalize();
        Vec3 tangent = new Vec3(-away.z, 0.0D, away.x).scale(side < 0 ? -1.0D : 1.0D);
        if (team.frontliner != null && team.frontliner != hunter && team.frontliner.isAlive()) {
            Vec3 coverAway = horizontal(team.frontliner.position().subtract(target.position()));
            if (coverAway.lengthSqr() < 0.01D) {
                coverAway = away;
            }
            coverAway = coverAway.normalize();
            double behind = isBackline(profile) ? 4.5D : 3.2D;
            return team.frontliner.position().add(coverAway.scale(behind)).add(tangent.scale(1.4D));
        }
        return hunter.position().add(away.scale(isBackline(profile) ? 7.5D : 6.0D)).add(tangent.scale(2.0D));
    }

    /**
     * Places the hunter 2.4 blocks from the target on the line toward the threatened backliner (or
     * the weakest ally), 0.7 to the chosen side, at the hunter's height. With no one to protect it
     * just heads for the target.
     */
    private static Vec3 protectPosition(HunterEntity hunter, LivingEntity target, TeamContext team, int side) {
        LivingEntity protectedAlly = team.threatenedBackliner != null ? team.threatenedBackliner : team.weakestAlly;
        if (protectedAlly == null) {
            return target.position();
        }
        Vec3 fromTarget = horizontal(protectedAlly.position().subtract(target.position()));
        // If the ally stands on the target, the hunter's own bearing is used instead, and after
        // that a fixed x axis.
        if (fromTarget.lengthSqr() < 0.01D) {
            fromTarget = horizontal(hunter.position().subtract(target.position()));
        }
        if (fromTarget.lengthSqr() < 0.01D) {
            fromTarget = new Vec3(1.0D, 0.0D, 0.0D);
        }
        fromTarget = fromTarget.normalize();
        Vec3 tangent = new Vec3(-fromTarget.z, 0.0D, fromTarget.x).scale(side < 0 ? -0.70D : 0.70D);
        return new Vec3(target.getX() + fromTarget.x * 2.4D + tangent.x, hunter.getY(), target.getZ() + fromTarget.z * 2.4D + tangent.z);
    }

    /**
     * Aims 4 blocks beyond the ally on the far side from the target and 2.2 to the side. Example
     * for a healer: with the ally 3 blocks from the target, the spot is about √(7² + 2.2²) ≈ 7.3
     * blocks out. That is under the minimum of 9.5, so it is moved to 12 blocks from the target
     * and 1.1 to the side.
     */
    private static Vec3 healerSupportPosition(HunterEntity hunter, LivingEntity target, LivingEntity ally, SocietyHunterProfile profile, int side) {
        Vec3 away = horizontal(ally.position().subtract(target.position()));
        if (away.lengthSqr() < 0.01D) {
            away = horizontal(hunter.position().subtract(target.position()));
        }
        if (away.lengthSqr() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.normalize();
        Vec3 tangent = new Vec3(-away.z, 0.0D, away.x).scale(side < 0 ? -2.2D : 2.2D);
        Vec3 candidate = ally.position().add(away.scale(4.0D)).add(tangent);
        double minTarget = backlineMinRange(profile);
        if (horizontal(candidate.subtract(target.position())).length() < minTarget) {
            candidate = target.position().add(away.scale(backlineIdealRange(profile))).add(tangent.scale(0.5D));
        }
        return new Vec3(candidate.x, hunter.getY(), candidate.z);
    }

    /**
     * Backward dodge: 4.3 blocks away and 1.1 sideways. Lateral dodge: 4 sideways and 1.2 away.
     * Both are measured from the hunter's current position.
     */
    private static Vec3 localDodgePosition(HunterEntity hunter, LivingEntity target, int side, boolean backward) {
        Vec3 away = horizontal(hunter.position().subtract(target.position()));
        if (away.lengthSqr() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.normalize();
        Vec3 tangent = new Vec3(-away.z, 0.0D, away.x).scale(side < 0 ? -1.0D : 1.0D);
        Vec3 delta = backward ? away.scale(4.3D).add(tangent.scale(1.1D)) : tangent.scale(4.0D).add(away.scale(1.2D));
        return hunter.position().add(delta);
    }


    /**
     * Keeps 30% of the current velocity, adds dodgeImpulse along the dodge direction and a 0.04
     * lift, and turns sprint on. The intent set just before zeroed the move stamp, so
     * applyMovement also paths to localDodgePosition this tick.
     */
    private static void applyImpulseForEvade(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, Intent intent, int side) {
        Vec3 away = horizontal(hunter.position().subtract(target.position()));
        if (away.lengthSqr() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.normalize();
        Vec3 tangent = new Vec3(-away.z, 0.0D, away.x);
        tangent = tangent.scale(side < 0 ? -1.0D : 1.0D);
        Vec3 direction = intent == Intent.BACKSTEP ? away.scale(0.88D).add(tangent.scale(0.22D)) : tangent.scale(0.88D).add(away.scale(0.22D));
        double strength = dodgeImpulse(profile, hunter);
        hunter.setDeltaMovement(hunter.getDeltaMovement().scale(0.30D).add(direction.normalize().scale(strength)).add(0.0D, 0.04D, 0.0D));
        hunter.hasImpulse = true;
        hunter.setSprinting(true);
    }

    /**
     * Fires only within 5.4 blocks, after its cooldown, when the target faces the hunter and
     * either has started its swing or is moving toward the hunter. isThomas profiles skip it while
     * above 30% health.
     */
    private static boolean shouldPredictiveEvade(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now, CompoundTag tag) {
        if (target == null || !target.isAlive() || now < tag.getLong(TAG_NEXT_PREDICTIVE_EVADE)) {
            return false;
        }
        double distance = hunter.distanceTo(target);
        if (distance > 5.4D) {
            return false;
        }
        if (CanonicalCombatProfile.isThomas(profile) && healthRatio(hunter) > 0.30D) {
            return false;
        }
        Vec3 targetLook = horizontal(target.getLookAngle());
        Vec3 towardHunter = horizontal(hunter.position().subtract(target.position()));
        if (targetLook.lengthSqr() < 0.01D || towardHunter.lengthSqr() < 0.01D) {
            return false;
        }
        // A facing value of 0.42 is roughly within 65° of the target's look direction. Closing
        // motion needs a squared horizontal speed over 0.006 aimed within about 61° of the hunter.
        double facing = targetLook.normalize().dot(towardHunter.normalize());
        if (facing < 0.42D) {
            return false;
        }
        boolean attackCue = target.getAttackAnim(0.0F) > 0.05F;
        Vec3 targetMotion = horizontal(target.getDeltaMovement());
        boolean closing = targetMotion.lengthSqr() > 0.006D
                && targetMotion.normalize().dot(towardHunter.normalize()) > 0.48D;
        if (!attackCue && !closing) {
            return false;
        }

        int rank = rank(profile);
        // Example: rank 3 at level 50 gives 0.05 + 0.165 + 0.119 = 0.334, times dodgeBias. A
        // visible swing adds 0.20. Fatigue 72 takes away 0.05. The result is then clamped between
        // 0.03 and the cap, 0.78 for ordinary hunters.
        double chance = 0.05D + rank * 0.055D + mastery(profile) * 0.24D;
        chance *= CanonicalCombatProfile.dodgeBias(profile);
        if (attackCue) {
            chance += 0.20D;
        }
        chance -= Math.max(0, fatigue(hunter) - 62) * 0.005D;
        if (healthRatio(hunter) < 0.35D) {
            chance += 0.08D;
        }
        double cap = CanonicalCombatProfile.isCha(profile) ? 0.97D
                : CanonicalCombatProfile.isLiu(profile) ? 0.95D
                : profile.nationalLevel ? 0.86D : 0.78D;
        chance = clamp(chance, 0.03D, cap);
        Random random = seededRandom(hunter, target, now, 5787764630814476101L);
        return random.nextDouble() < chance;
    }

    /**
     * Example: rank 3 at level 50 gives 24 − 6 − 2 = 16 ticks. Fatigue 86 adds 16 / 8 = 2 for 18
     * ticks. The cooldown never drops below 7.
     */
    private static int predictiveEvadeCooldown(SocietyHunterProfile profile, HunterEntity hunter) {
        int base = 24 - rank(profile) * 2 - (int) Math.round(mastery(profile) * 5.0D);
        if (CanonicalCombatProfile.isCha(profile)) {
            base -= 6;
        } else if (CanonicalCombatProfile.isLiu(profile)) {
            base -= 4;
        }
        base += Math.max(0, fatigue(hunter) - 70) / 8;
        return Math.max(7, base);
    }

    /**
     * Tries to replace the path with a short dash. It needs the dash cooldown to have passed, no
     * dash running, fatigue under 92 (97 for national level) and a fitting intent, then rolls a
     * rank-based chance. On success it writes the dash keys, stops navigation, charges fatigue and
     * returns true.
     */
    private static boolean maybeStartBurst(ServerLevel level, HunterEntity hunter, LivingEntity target,
                                           SocietyHunterProfile profile, HunterSocietySavedData data,
                                           Intent intent, Vec3 destination, long now, CompoundTag tag) {
        if (destination == null || now < tag.getLong(TAG_NEXT_BURST) || now < tag.getLong(TAG_BURST_UNTIL)) {
            return false;
        }
        int fatigue = fatigue(hunter);
        if (fatigue >= (profile.nationalLevel ? 97 : 92)) {
            return false;
        }
        int rank = rank(profile);
        boolean backline = isBackline(profile);
        boolean allowed = switch (intent) {
            // Dashing fits chase, flank, dodges, retreat and reposition, and ENGAGE only beyond
            // 5.5 blocks. Backliners are further limited to retreat, reposition and dodges.
            case CHASE, FLANK, DODGE_LEFT, DODGE_RIGHT, BACKSTEP -> true;
            case ENGAGE -> hunter.distanceTo(target) > 5.5D;
            case RETREAT, REPOSITION -> true;
            default -> false;
        };
        if (!allowed) {
            return false;
        }
        if (backline && intent != Intent.RETREAT && intent != Intent.REPOSITION && intent != Intent.DODGE_LEFT && intent != Intent.DODGE_RIGHT && intent != Intent.BACKSTEP) {
            return false;
        }
        // Example: rank 4 at level 50 gives 0.25 + 0.05 = 0.30, and fatigue 80 takes away 0.07 for
        // 0.23. isCha replaces the chance with 0.90, and isThomas only dashes when chasing or
        // engaging. The result is clamped to 0.01–0.94.
        double chance = switch (rank) {
            case 2 -> 0.065D;
            case 3 -> 0.140D;
            case 4 -> 0.250D;
            case 5 -> 0.390D;
            case 6 -> 0.520D;
            default -> 0.025D;
        };
        chance += mastery(profile) * 0.10D;
        if (CanonicalCombatProfile.isCha(profile)) {
            chance = 0.90D;
        } else if (CanonicalCombatProfile.isLiu(profile)) {
            chance = Math.max(chance, 0.76D);
        } else if (CanonicalCombatProfile.isThomas(profile)) {
            if (intent != Intent.CHASE && intent != Intent.ENGAGE) {
                return false;
            }
            chance = hunter.distanceTo(target) > 6.0D ? 0.78D : 0.20D;
        } else if (CanonicalCombatProfile.isGoGunhee(profile)) {
            boolean manifested = tag.getBoolean("hs_ruler_manifested");
            chance = Math.max(chance, manifested ? 0.76D : 0.55D);
        }
        chance -= Math.max(0, fatigue - 70) * 0.007D;
        Random random = seededRandom(hunter, target, now, 0x4255525354L);
        if (random.nextDouble() > clamp(chance, 0.01D, 0.94D)) {
            return false;
        }

        // A far goal is clipped to the profile's maximum dash travel. For example, a goal 12
        // blocks away becomes a point 8 blocks along the same line for an ordinary hunter. A goal
        // under about 1.1 blocks away is not worth a dash.
        Vec3 delta = horizontal(destination.subtract(hunter.position()));
        double maxBurstTravel = CanonicalCombatProfile.isCha(profile) ? 5.2D
                : CanonicalCombatProfile.isLiu(profile) ? 6.4D
                : CanonicalCombatProfile.isGoGunhee(profile) ? 4.8D : 8.0D;
        if (delta.length() > maxBurstTravel) {
            destination = hunter.position().add(delta.normalize().scale(maxBurstTravel));
            delta = horizontal(destination.subtract(hunter.position()));
        }
        if (delta.lengthSqr() < 1.2D) {
            return false;
        }

        // Dashes last 2 or 3 ticks. Example: rank 4 gives 0.38 + 0.30 = 0.68 strength, plus 0.20
        // when national level, times the profile multiplier, clamped between 0.45 and the cap.
        int duration = CanonicalCombatProfile.isCha(profile) ? 3
                : (profile.nationalLevel || CanonicalCombatProfile.isLiu(profile) ? 3 : 2);
        double strength = 0.38D + rank * 0.075D;
        if (profile.nationalLevel) {
            strength += 0.20D;
        }
        strength *= CanonicalCombatProfile.burstStrengthMultiplier(profile);
        double cap = CanonicalCombatProfile.isCha(profile) ? 1.58D
                : CanonicalCombatProfile.isLiu(profile) ? 1.43D
                : CanonicalCombatProfile.isThomas(profile) ? 1.38D
                : (profile.nationalLevel ? 1.30D : 1.05D);
        strength = clamp(strength, 0.45D, cap);
        tag.putLong(TAG_BURST_UNTIL, now + duration);
        tag.putDouble(TAG_BURST_X, destination.x);
        tag.putDouble(TAG_BURST_Z, destination.z);
        tag.putDouble(TAG_BURST_STRENGTH, strength);
        // Example: rank 4 at level 50 gives 32 − 12 − 2 = 18 ticks plus the profile adjustment,
        // never under 6.
        int cooldown = 32 - rank * 3 - (int) Math.round(mastery(profile) * 5.0D)
                + CanonicalCombatProfile.burstCooldownAdjustment(profile);
        tag.putLong(TAG_NEXT_BURST, now + Math.max(6, cooldown));
        hunter.getNavigation().stop();
        hunter.setSprinting(true);
        int newFatigue = Math.min(100, fatigue + (rank <= 2 ? 2 : 1));
        tag.putInt("hs_ai_fatigue", newFatigue);
        profile.combatFatigue = newFatigue;
        data.setDirty();
        return true;
    }

    /**
     * Sets the horizontal velocity straight to the stored strength toward the goal each tick, and
     * returns whether it did. Within about 0.45 blocks it ends the dash by setting BURST_UNTIL to
     * now.
     */
    private static boolean applyActiveBurst(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now, CompoundTag tag) {
        if (now >= tag.getLong(TAG_BURST_UNTIL)) {
            return false;
        }
        // The goal uses the hunter's current Y, so only horizontal distance counts.
        Vec3 destination = new Vec3(tag.getDouble(TAG_BURST_X), hunter.getY(), tag.getDouble(TAG_BURST_Z));
        Vec3 delta = horizontal(destination.subtract(hunter.position()));
        if (delta.lengthSqr() < 0.20D) {
            tag.putLong(TAG_BURST_UNTIL, now);
            return false;
        }
        double strength = tag.getDouble(TAG_BURST_STRENGTH);
        // A stored strength of 0 or less (for example a missing key) falls back to 0.65.
        if (strength <= 0.0D) {
            strength = 0.65D;
        }
        Vec3 direction = delta.normalize();
        // Vertical speed is kept but clamped to −0.08..0.12, so the dash neither launches nor
        // slams the hunter.
        double y = Math.max(-0.08D, Math.min(0.12D, hunter.getDeltaMovement().y));
        hunter.setDeltaMovement(direction.x * strength, y, direction.z * strength);
        hunter.hasImpulse = true;
        hunter.setSprinting(true);
        hunter.getLookControl().setLookAt(target, lookYawSpeed(profile) + 18.0F, 55.0F);
        return true;
    }

    /**
     * Sets the intent that follows a basic attack, with half-length commitment and think timers
     * like onSkillExecuted. Flank, strafe and backstep follow-ups also get an immediate push, so
     * the hunter moves off the target the same tick.
     */
    private static void chainAfterBasicAttack(HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, long now, CompoundTag tag) {
        int side = tag.getInt(TAG_SIDE);
        if (side == 0) {
            side = 1;
        }
        Intent next;
        if (CanonicalCombatProfile.isThomas(profile)) {
            next = Intent.ENGAGE;
        } else if (CanonicalCombatProfile.isCha(profile)) {
            next = (now & 1L) == 0L ? Intent.FLANK : Intent.STRAFE;
        } else if (CanonicalCombatProfile.isLiu(profile)) {
            next = (now % 3L) == 0L ? Intent.BACKSTEP : Intent.FLANK;
        } else if (isRole(profile, "assassin")) {
            next = Intent.FLANK;
        } else if (isRole(profile, "tanker")) {
            next = Intent.ENGAGE;
        } else {
            next = Intent.STRAFE;
        }
        tag.putString(TAG_INTENT, next.name());
        tag.putLong(TAG_INTENT_UNTIL, now + Math.max(8, commitmentTicks(profile, next) / 2));
        tag.putLong(TAG_NEXT_THINK, now + Math.max(4, thinkInterval(profile, hunter) / 2));
        tag.putLong(TAG_LAST_MOVE_COMMAND, 0L);
        if (next == Intent.FLANK || next == Intent.STRAFE || next == Intent.BACKSTEP) {
            Vec3 away = horizontal(hunter.position().subtract(target.position()));
            if (away.lengthSqr() < 0.01D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            away = away.normalize();
            Vec3 tangent = new Vec3(-away.z, 0.0D, away.x).scale(side < 0 ? -1.0D : 1.0D);
            Vec3 direction = next == Intent.BACKSTEP ? away.scale(0.82D).add(tangent.scale(0.18D)) : tangent.scale(0.82D).add(away.scale(0.18D));
            // Example: rank 3 gives 0.16 + 0.075 = 0.235, or 0.411 for isCha, capped at 0.58. The
            // hunter keeps 35% of its prior velocity.
            double strength = 0.16D + rank(profile) * 0.025D;
            if (CanonicalCombatProfile.isCha(profile)) {
                strength *= 1.75D;
            } else if (CanonicalCombatProfile.isLiu(profile)) {
                strength *= 1.45D;
            }
            hunter.setDeltaMovement(hunter.getDeltaMovement().scale(0.35D).add(direction.normalize().scale(Math.min(0.58D, strength))));
            hunter.hasImpulse = true;
        }
    }

    /**
     * Collects living society combatants on the same team within TEAM_RADIUS. It picks the weakest
     * ally by health ratio, the healthiest-enough melee ally (over 30% health) nearest the target
     * as frontliner, and the backliner within 6.5 blocks of the target nearest to it as
     * threatened. The hunter itself may fill any of these slots.
     */
    private static TeamContext inspectTeam(ServerLevel level, HunterEntity hunter, SocietyHunterProfile profile, HunterSocietySavedData data, LivingEntity target) {
        AABB area = hunter.getBoundingBox().inflate(TEAM_RADIUS);
        List<HunterEntity> allies = new ArrayList<>();
        HunterEntity frontliner = null;
        HunterEntity threatenedBackliner = null;
        HunterEntity weakestAlly = null;
        double weakestRatio = Double.MAX_VALUE;
        double bestFrontDistance = Double.MAX_VALUE;
        double threatenedDistance = Double.MAX_VALUE;

        for (HunterEntity candidate : level.getEntitiesOfClass(HunterEntity.class, area, HunterPresenceManager::isSocietyCombatant)) {
            if (!candidate.isAlive() || !sameTeam(hunter, candidate)) {
                continue;
            }
            allies.add(candidate);
            SocietyHunterProfile allyProfile = HunterPresenceManager.profileFor(data, candidate);
            // Without a profile, the ally's role falls back to the "hs_class" tag on the entity.
            String allyRole = allyProfile == null ? candidate.getPersistentData().getString("hs_class") : allyProfile.hunterClass;
            double ratio = healthRatio(candidate);
            if (ratio < weakestRatio) {
                weakestRatio = ratio;
                weakestAlly = candidate;
            }
            double toTarget = candidate.distanceTo(target);
            if (isFrontlineRole(allyRole) && ratio > 0.30D && toTarget < bestFrontDistance) {
                frontliner = candidate;
                bestFrontDistance = toTarget;
            }
            if (isBacklineRole(allyRole) && toTarget < 6.5D && toTarget < threatenedDistance) {
                threatenedBackliner = candidate;
                threatenedDistance = toTarget;
            }
        }
        // Makes sure the hunter is counted, so allies.size() > 1 always means someone else is
        // present.
        if (!allies.contains(hunter)) {
            allies.add(hunter);
        }
        // A melee hunter with no qualifying frontliner treats itself as frontliner. shouldRetreat
        // and retreatPosition require a frontliner other than the hunter, so this gives no cover.
        if (frontliner == null && isMelee(profile)) {
            frontliner = hunter;
        }
        return new TeamContext(allies, frontliner, threatenedBackliner, weakestAlly);
    }

    /**
     * A retreat happens when health is under a personal threshold and a frontliner other than the
     * hunter offers cover, or, regardless of cover, when health is under 16% with fatigue above
     * 65. isLiu and isCha profiles use their own tighter limits.
     */
    private static boolean shouldRetreat(HunterEntity hunter, SocietyHunterProfile profile, TeamContext team) {
        double hp = healthRatio(hunter);
        int fatigue = fatigue(hunter);
        boolean hasCover = team.allies.size() > 1 && team.frontliner != null && team.frontliner != hunter;
        if (CanonicalCombatProfile.isThomas(profile)) {
            // Thomas never disengages.
            return false;
        }
        if (CanonicalCombatProfile.isLiu(profile)) {
            if (hasCover && hp < 0.18D + (fatigue >= 90 ? 0.06D : 0.0D)) {
                return true;
            }
            return hp < 0.10D && fatigue > 86;
        }
        if (CanonicalCombatProfile.isCha(profile)) {
            if (hasCover && hp < 0.20D + (fatigue >= 90 ? 0.08D : 0.0D)) {
                return true;
            }
            return hp < 0.11D && fatigue > 88;
        }
        if (CanonicalCombatProfile.isGoGunhee(profile)) {
            // Go Gunhee never disengages.
            return false;
        }
        // Example: a CAUTIOUS healer at fatigue 85 retreats under 0.43 + 0.05 + 0.07 + 0.06 = 0.61
        // health when covered.
        double threshold = isBackline(profile) ? 0.43D : 0.30D;
        if (isRole(profile, "healer")) {
            threshold += 0.05D;
        }
        String personality = safe(profile.combatPersonality).toUpperCase(Locale.ROOT);
        if (personality.equals("CAUTIOUS") || personality.equals("SUPPORTIVE")) {
            threshold += 0.07D;
        }
        if (personality.equals("AGGRESSIVE")) {
            threshold -= 0.05D;
        }
        if (fatigue >= 82) {
            threshold += 0.06D;
        }
        if (hasCover && hp < threshold) {
            return true;
        }
        return hp < 0.16D && fatigue > 65;
    }

    /**
     * Reacts only while the hunter is in its hurt animation, at least 12 ticks after the last
     * dodge of either kind, with the target within 6 blocks. Example: rank 2 at level 1 gives 0.08
     * + 0.11 = 0.19, and CAUTIOUS raises it to 0.27 before dodgeBias and clamping.
     */
    private static boolean shouldReactiveEvade(HunterEntity hunter, SocietyHunterProfile profile, long now, CompoundTag tag) {
        if (hunter.hurtTime <= 0 || now - tag.getLong(TAG_LAST_REACTIVE_EVADE) < 12L) {
            return false;
        }
        if (hunter.getTarget() == null || hunter.distanceTo(hunter.getTarget()) > 6.0D) {
            return false;
        }
        int rank = rank(profile);
        double chance = 0.08D + rank * 0.055D + mastery(profile) * 0.22D;
        chance -= Math.max(0, fatigue(hunter) - 65) * 0.004D;
        if (safe(profile.combatPersonality).equalsIgnoreCase("CAUTIOUS")) {
            chance += 0.08D;
        }
        if (safe(profile.combatPersonality).equalsIgnoreCase("AGGRESSIVE")) {
            chance -= 0.04D;
        }
        chance *= CanonicalCombatProfile.dodgeBias(profile);
        double upper = CanonicalCombatProfile.isCha(profile) ? 0.96D
                : CanonicalCombatProfile.isLiu(profile) ? 0.94D
                : profile.nationalLevel ? 0.84D : 0.74D;
        chance = clamp(chance, 0.06D, upper);
        // This seed changes every tick, unlike seededRandom's five-tick windows, so each hurt tick
        // gets an independent roll.
        Random random = new Random(now ^ hunter.getUUID().getLeastSignificantBits() ^ 0x4556414445L);
        return random.nextDouble() < chance;
    }

    /**
     * Probes points 4 blocks to either side of the hunter, across the line to the target, and
     * returns −1 for left or 1 for right; ties go left. The noise is ±(28 × (1 − mastery) + 2), at
     * most ±30. A free side (30) and a blocked side (−60) differ by 90, more than the largest
     * 60-point noise gap, so without ally penalties a blocked side is never picked.
     */
    private static int chooseSide(ServerLevel level, HunterEntity hunter, LivingEntity target, SocietyHunterProfile profile, TeamContext team, long now) {
        Vec3 away = horizontal(hunter.position().subtract(target.position()));
        if (away.lengthSqr() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.normalize();
        Vec3 tangent = new Vec3(-away.z, 0.0D, away.x);
        Vec3 left = hunter.position().add(tangent.scale(-4.0D));
        Vec3 right = hunter.position().add(tangent.scale(4.0D));
        double leftScore = localSideScore(level, hunter, team, left);
        double rightScore = localSideScore(level, hunter, team, right);
        double knowledge = mastery(profile);
        Random random = seededRandom(hunter, target, now, 0x53494445L);
        double noise = ((1.0D - knowledge) * 28.0D) + 2.0D;
        leftScore += (random.nextDouble() * 2.0D - 1.0D) * noise;
        rightScore += (random.nextDouble() * 2.0D - 1.0D) * noise;
        return leftScore >= rightScore ? -1 : 1;
    }

    /**
     * The side's spot scores 30 if the shifted box is free and −60 if blocked, minus 30 for each
     * other ally within 2 blocks and 8 for each within 4.
     */
    private static double localSideScore(ServerLevel level, HunterEntity hunter, TeamContext team, Vec3 candidate) {
        Vec3 delta = candidate.subtract(hunter.position());
        AABB movedBox = hunter.getBoundingBox().move(delta.x, 0.0D, delta.z);
        double score = level.noCollision(hunter, movedBox) ? 30.0D : -60.0D;
        for (HunterEntity ally : team.allies) {
            if (ally == hunter) {
                continue;
            }
            double d = horizontal(candidate.subtract(ally.position())).length();
            if (d < 2.0D) {
                score -= 30.0D;
            } else if (d < 4.0D) {
                score -= 8.0D;
            }
        }
        return score;
    }

    /**
     * Commitment is at least 6 ticks, and the think deadline is set from the full think interval.
     * A side of 0 is stored as 1. Zeroing LAST_MOVE_COMMAND makes applyMovement send the new path
     * immediately.
     */
    private static void setIntent(HunterEntity hunter, SocietyHunterProfile profile, Intent intent, long now, int commitmentTicks, int side) {
        CompoundTag tag = hunter.getPersistentData();
        tag.putString(TAG_INTENT, intent.name());
        tag.putLong(TAG_INTENT_UNTIL, now + Math.max(6, commitmentTicks));
        tag.putLong(TAG_NEXT_THINK, now + thinkInterval(profile, hunter));
        tag.putInt(TAG_SIDE, side == 0 ? 1 : side);
        tag.putLong(TAG_LAST_MOVE_COMMAND, 0L);
    }

    /**
     * A missing, blank or unknown name reads as ENGAGE, so corrupted or outdated tags degrade to
     * approaching the target.
     */
    private static Intent readIntent(CompoundTag tag) {
        String raw = tag.getString(TAG_INTENT);
        if (raw.isBlank()) {
            return Intent.ENGAGE;
        }
        try {
            return Intent.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return Intent.ENGAGE;
        }
    }

    /**
     * Example: a CAUTIOUS hunter using AMBUSH at level 50 watches for 22 + 8 − 4 = 26 ticks.
     * AGGRESSIVE profiles start at 0, and no profile goes below 0.
     */
    private static int initialObservationTicks(SocietyHunterProfile profile) {
        if (CanonicalCombatProfile.isThomas(profile)) {
            // Thomas engages without an initial observation delay.
            return 0;
        }
        if (CanonicalCombatProfile.isCha(profile)) {
            return 0;
        }
        if (CanonicalCombatProfile.isLiu(profile)) {
            return 2;
        }
        if (CanonicalCombatProfile.isGoGunhee(profile)) {
            return 3;
        }
        String personality = safe(profile.combatPersonality).toUpperCase(Locale.ROOT);
        String strategy = safe(profile.combatStrategy).toUpperCase(Locale.ROOT);
        int base = personality.equals("AGGRESSIVE") ? 0 : (personality.equals("CAUTIOUS") || personality.equals("TACTICAL") ? 22 : 10);
        if (strategy.equals("AMBUSH") || strategy.equals("COUNTER_ATTACK") || strategy.equals("BACKLINE")) {
            base += 8;
        }
        base -= (int) Math.round(mastery(profile) * 8.0D);
        return Math.max(0, base);
    }

    /**
     * Example: rank 4 at level 61 gives 14 − 3 = 11 ticks. Fatigue 81 adds 2, and health under 30%
     * adds 2, for 15. The interval never drops below 5.
     */
    private static int thinkInterval(SocietyHunterProfile profile, HunterEntity hunter) {
        int base = switch (rank(profile)) {
            case 2 -> 20;
            case 3 -> 17;
            case 4 -> 14;
            case 5 -> 11;
            case 6 -> profile.nationalLevel ? 7 : 9;
            default -> 24;
        };
        base -= Math.min(5, Math.max(0, profile.level - 1) / 20);
        if (CanonicalCombatProfile.isCha(profile) || CanonicalCombatProfile.isLiu(profile)) {
            base -= 2;
        } else if (CanonicalCombatProfile.isThomas(profile) || CanonicalCombatProfile.isGoGunhee(profile)) {
            base -= 1;
        }
        base += Math.max(0, fatigue(hunter) - 65) / 8;
        if (healthRatio(hunter) < 0.30D) {
            base += 2;
        }
        return Math.max(5, base);
    }

    /**
     * Commitment per intent, plus 1 tick per 25 levels (up to 4 at level 100). Example: FLANK at
     * level 50 is 24 + 2 = 26 ticks.
     */
    private static int commitmentTicks(SocietyHunterProfile profile, Intent intent) {
        int level = Math.max(1, Math.min(100, profile.level));
        int base = switch (intent) {
            case OBSERVE -> 16;
            case CHASE -> 20;
            case STRAFE -> 22;
            case FLANK -> 24;
            case HOLD_DISTANCE -> 28;
            case REPOSITION -> 28;
            case RETREAT -> 26;
            case PROTECT -> 26;
            case DODGE_LEFT, DODGE_RIGHT, BACKSTEP -> 10;
            default -> 20;
        };
        base += level / 25;
        return base;
    }

    /**
     * Clamps commitment to 7–14 ticks. Dodges (base 10) therefore last 10 to 14 ticks depending on
     * level.
     */
    private static int shortCommitment(SocietyHunterProfile profile, Intent intent) {
        return Math.max(7, Math.min(14, commitmentTicks(profile, intent)));
    }

    /**
     * Ticks between path sends. Dodges resend every 3 ticks, and chase, flank and retreat every 3
     * or 5 by rank. isCha and isLiu use 3 for everything else, and the rest use 4, 6 or 8 by rank.
     */
    private static int movementCommandInterval(SocietyHunterProfile profile, Intent intent) {
        if (intent == Intent.DODGE_LEFT || intent == Intent.DODGE_RIGHT || intent == Intent.BACKSTEP) {
            return 3;
        }
        if (intent == Intent.CHASE || intent == Intent.FLANK || intent == Intent.RETREAT) {
            return rank(profile) >= 5 ? 3 : 5;
        }
        if (CanonicalCombatProfile.isCha(profile) || CanonicalCombatProfile.isLiu(profile)) {
            return 3;
        }
        return rank(profile) >= 5 ? 4 : (rank(profile) >= 3 ? 6 : 8);
    }

    /**
     * Example: rank 3, not national, with a profile multiplier of 1.0 gives 0.99. At SPRINT that
     * becomes 1.3266, and fatigue 75 multiplies it by 0.93 for about 1.234. That is within 0.55
     * and the 1.72 cap.
     */
    private static double movementSpeedModifier(SocietyHunterProfile profile, HunterEntity hunter, MovementPace pace) {
        int rank = rank(profile);
        double rankPhysical = 0.78D + rank * 0.07D;
        if (profile.nationalLevel) {
            rankPhysical *= 1.22D;
        }
        rankPhysical *= CanonicalCombatProfile.movementMultiplier(profile);
        boolean manifested = hunter.getPersistentData().getBoolean("hs_ruler_manifested");
        if (CanonicalCombatProfile.isThomas(profile) && manifested) {
            rankPhysical *= 0.90D;
        } else if (CanonicalCombatProfile.isGoGunhee(profile) && manifested && healthRatio(hunter) < 0.45D) {
            rankPhysical *= 1.08D;
        }
        double paceMult = switch (pace) {
            case WALK -> 0.68D;
            case RUN -> 0.94D;
            case COMBAT_RUN -> 1.12D;
            case SPRINT -> 1.34D;
        };
        int fatigue = fatigue(hunter);
        double fatigueMult = 1.0D - Math.max(0, fatigue - 55) * 0.0035D;
        double woundMult = healthRatio(hunter) < 0.22D ? 0.88D : 1.0D;
        double cap = CanonicalCombatProfile.isCha(profile) ? 2.45D
                : CanonicalCombatProfile.isLiu(profile) ? 2.35D
                : CanonicalCombatProfile.isThomas(profile) ? 2.22D
                : profile.nationalLevel ? 2.18D
                : rank >= 6 ? 1.92D : 1.72D;
        return clamp(rankPhysical * paceMult * fatigueMult * woundMult, 0.55D, cap);
    }

    /**
     * Example: rank 3 gives 0.16 + 0.126 = 0.286, times 1.22 for national level and dodgeBias.
     * Fatigue above 60 shrinks it by 0.35% per point. It is clamped between 0.16 and the profile
     * cap.
     */
    private static double dodgeImpulse(SocietyHunterProfile profile, HunterEntity hunter) {
        double physical = 0.16D + rank(profile) * 0.042D;
        if (profile.nationalLevel) {
            physical *= 1.22D;
        }
        physical *= CanonicalCombatProfile.dodgeBias(profile);
        physical *= 1.0D - Math.max(0, fatigue(hunter) - 60) * 0.0035D;
        double cap = CanonicalCombatProfile.isCha(profile) ? 0.82D
                : CanonicalCombatProfile.isLiu(profile) ? 0.70D
                : profile.nationalLevel ? 0.58D : 0.50D;
        return clamp(physical, 0.16D, cap);
    }

    /**
     * Example: rank 5 at level 76 gives 17 − 3 = 14 ticks, and fatigue 86 adds 2 for 16. The
     * interval never drops below 10.
     */
    private static int basicAttackInterval(SocietyHunterProfile profile, HunterEntity hunter) {
        int base = switch (rank(profile)) {
            case 2 -> 24;
            case 3 -> 21;
            case 4 -> 19;
            case 5 -> 17;
            case 6 -> profile.nationalLevel ? 13 : 15;
            default -> 27;
        };
        base -= Math.min(3, Math.max(0, profile.level - 1) / 25);
        base += Math.max(0, fatigue(hunter) - 70) / 8;
        return Math.max(10, base);
    }

    /**
     * Example: rank 3 at level 50 gives 22 + 15 + 5.94 ≈ 42.9 degrees per tick, clamped to 25–86.
     */
    private static float lookYawSpeed(SocietyHunterProfile profile) {
        double canonical = CanonicalCombatProfile.isCha(profile) || CanonicalCombatProfile.isLiu(profile) ? 12.0D
                : (profile.nationalLevel ? 7.0D : 0.0D);
        return (float) clamp(22.0D + rank(profile) * 5.0D + mastery(profile) * 12.0D + canonical, 25.0D, 86.0D);
    }

    /**
     * Sprint rules are checked in order, and each later rule overrides the earlier ones. Fatigue
     * 96 or more always ends sprinting.
     */
    private static void applySprintFlag(HunterEntity hunter, SocietyHunterProfile profile, Intent intent) {
        boolean sprint = intent == Intent.CHASE || intent == Intent.FLANK || intent == Intent.RETREAT || intent == Intent.DODGE_LEFT || intent == Intent.DODGE_RIGHT || intent == Intent.BACKSTEP;
        if (rank(profile) >= 4 && (intent == Intent.STRAFE || intent == Intent.ENGAGE || intent == Intent.PROTECT || intent == Intent.REPOSITION)) {
            sprint = true;
        }
        if (CanonicalCombatProfile.isCha(profile) || CanonicalCombatProfile.isLiu(profile)) {
            sprint = intent != Intent.OBSERVE && intent != Intent.HOLD_DISTANCE;
        }
        if (fatigue(hunter) >= 96) {
            sprint = false;
        }
        hunter.setSprinting(sprint);
    }

    /**
     * For each role, minimum < ideal < maximum (ranger 9 / 14.5 / 19, mage 8 / 12.5 / 17, healer
     * 9.5 / 12 / 17, other 7 / 10 / 15). chooseIntent's range bands depend on this order.
     */
    private static double backlineMinRange(SocietyHunterProfile profile) {
        return switch (role(profile)) {
            case "ranger" -> 9.0D;
            case "mage" -> 8.0D;
            case "healer" -> 9.5D;
            default -> 7.0D;
        };
    }

    private static double backlineIdealRange(SocietyHunterProfile profile) {
        return switch (role(profile)) {
            case "ranger" -> 14.5D;
            case "mage" -> 12.5D;
            case "healer" -> 12.0D;
            default -> 10.0D;
        };
    }

    private static double backlineMaxRange(SocietyHunterProfile profile) {
        return switch (role(profile)) {
            case "ranger" -> 19.0D;
            case "mage" -> 17.0D;
            case "healer" -> 17.0D;
            default -> 15.0D;
        };
    }

    /**
     * Orbit distance from the target's centre, widened by 0.45 per block of target width (floored
     * at 0.6). Example: a fighter against a 0.6-wide target orbits at 2.5 + 0.27 = 2.77.
     */
    private static double meleeOrbitRange(SocietyHunterProfile profile, LivingEntity target) {
        double targetWidth = Math.max(0.6D, target.getBbWidth());
        if (isRole(profile, "tanker")) {
            return 2.1D + targetWidth * 0.45D;
        }
        if (isRole(profile, "assassin")) {
            return 2.8D + targetWidth * 0.45D;
        }
        return 2.5D + targetWidth * 0.45D;
    }

    /**
     * Casts from the candidate spot at the hunter's eye height to the target's eyes against block
     * collision shapes, ignoring fluids. A MISS means nothing blocks the ray.
     */
    private static boolean hasLineOfSightFrom(ServerLevel level, HunterEntity hunter, LivingEntity target, Vec3 candidate) {
        Vec3 from = new Vec3(candidate.x, candidate.y + hunter.getEyeHeight(), candidate.z);
        Vec3 to = new Vec3(target.getX(), target.getEyeY(), target.getZ());
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hunter));
        return hit.getType() == HitResult.Type.MISS;
    }

    private static boolean destinationReached(HunterEntity hunter, CompoundTag tag) {
        if (!tag.contains(TAG_DEST_X) || !tag.contains(TAG_DEST_Z)) {
            return true;
        }
        double dx = hunter.getX() - tag.getDouble(TAG_DEST_X);
        double dz = hunter.getZ() - tag.getDouble(TAG_DEST_Z);
        return dx * dx + dz * dz <= DESTINATION_REACHED_SQR;
    }

    /**
     * Stores the path goal that destinationReached compares against on later ticks.
     */
    private static void storeDestination(CompoundTag tag, Vec3 destination) {
        tag.putDouble(TAG_DEST_X, destination.x);
        tag.putDouble(TAG_DEST_Y, destination.y);
        tag.putDouble(TAG_DEST_Z, destination.z);
    }

    /**
     * Two hunters count as allies when they share a non-blank presence group or guild id. Failing
     * that, when both carry a party owner UUID, the answer is whether those owners match.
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
     * A null profile or class counts as "fighter", so it is treated as melee.
     */
    private static boolean isMelee(SocietyHunterProfile profile) {
        String role = role(profile);
        return role.equals("fighter") || role.equals("assassin") || role.equals("tanker");
    }

    private static boolean isBackline(SocietyHunterProfile profile) {
        return isBacklineRole(profile == null ? null : profile.hunterClass);
    }

    /**
     * Matches the role case-insensitively. Null counts as no role, so it is neither backline nor
     * frontline.
     */
    private static boolean isBacklineRole(String rawRole) {
        String role = rawRole == null ? "" : rawRole.toLowerCase(Locale.ROOT);
        return role.equals("mage") || role.equals("ranger") || role.equals("healer");
    }

    private static boolean isFrontlineRole(String rawRole) {
        String role = rawRole == null ? "" : rawRole.toLowerCase(Locale.ROOT);
        return role.equals("fighter") || role.equals("assassin") || role.equals("tanker");
    }

    private static boolean isRole(SocietyHunterProfile profile, String expected) {
        return role(profile).equals(expected);
    }

    /**
     * Lower-cased class name, with "fighter" as the default for a null profile or class.
     */
    private static String role(SocietyHunterProfile profile) {
        return profile == null || profile.hunterClass == null ? "fighter" : profile.hunterClass.toLowerCase(Locale.ROOT);
    }

    /**
     * Rank score from the progression rules, at least 1. A null profile is scored as "E".
     */
    private static int rank(SocietyHunterProfile profile) {
        return Math.max(1, HunterProgressionRules.rankScore(profile == null ? "E" : profile.rank));
    }

    /**
     * Maps level 1..100 onto 0..1, e.g. level 50 gives 49 / 99 ≈ 0.495. Levels outside that range
     * are clamped first.
     */
    private static double mastery(SocietyHunterProfile profile) {
        int level = profile == null ? 1 : Math.max(1, Math.min(100, profile.level));
        return (level - 1) / 99.0D;
    }

    /**
     * Reads the stored fatigue clamped to 0..100. A missing key reads as 0.
     */
    private static int fatigue(HunterEntity hunter) {
        return Math.max(0, Math.min(100, hunter.getPersistentData().getInt("hs_ai_fatigue")));
    }

    /**
     * A null entity or one with no max health reads as 0, so it trips every low-health threshold.
     */
    private static double healthRatio(LivingEntity entity) {
        if (entity == null || entity.getMaxHealth() <= 0.0F) {
            return 0.0D;
        }
        return clamp(entity.getHealth() / entity.getMaxHealth(), 0.0D, 1.0D);
    }

    private static Vec3 horizontal(Vec3 value) {
        return new Vec3(value.x, 0.0D, value.z);
    }

    /**
     * Rotates in the horizontal plane only, dropping any Y component.
     */
    private static Vec3 rotateY(Vec3 vector, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(vector.x * cos - vector.z * sin, 0.0D, vector.x * sin + vector.z * cos);
    }

    /**
     * Mixes both hunters' UUID bits, the game time in five-tick buckets and a per-decision salt.
     * Ticks 100 to 104 share the term 20 × 31 = 620, so they repeat the same draws. Different
     * salts keep side, orbit, intent and dash rolls from sharing one stream.
     */
    private static Random seededRandom(HunterEntity hunter, LivingEntity target, long now, long salt) {
        long seed = hunter.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(hunter.getUUID().getLeastSignificantBits(), 17)
                ^ target.getUUID().getLeastSignificantBits()
                ^ ((now / 5L) * 31L)
                ^ salt;
        return new Random(seed);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Path speed classes, each mapped to a factor by movementSpeedModifier and a fatigue interval
     * by applyMovementFatigue.
     */
    private enum MovementPace {
        WALK,
        RUN,
        COMBAT_RUN,
        SPRINT
    }

    /**
     * Movement plans. They are stored by name in TAG_INTENT, so renaming a constant changes how
     * stored tags read.
     */
    public enum Intent {
        OBSERVE,
        ENGAGE,
        CHASE,
        PROBE,
        STRAFE,
        FLANK,
        HOLD_DISTANCE,
        REPOSITION,
        RETREAT,
        PROTECT,
        DODGE_LEFT,
        DODGE_RIGHT,
        BACKSTEP
    }

    /**
     * Per-tick team snapshot from inspectTeam. The three entity slots may be null or the hunter
     * itself.
     */
    private record TeamContext(
            List<HunterEntity> allies,
            HunterEntity frontliner,
            HunterEntity threatenedBackliner,
            HunterEntity weakestAlly
    ) {
    }
}

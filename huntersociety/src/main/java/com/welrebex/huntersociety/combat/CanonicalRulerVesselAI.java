/*
 * Runs the special combat behaviour of three canonical ruler profiles: each profile is bound to a
 * RULER vessel, can enter a timed manifestation state, and casts skills gated by cooldowns and
 * fatigue. tryUseVessel is the per-decision entry during combat and dispatches to one thinker per
 * profile; onOutOfCombat winds a manifestation down once combat has stopped; handleIncomingDamage
 * lets two of the profiles answer a hit with a counter. Per-hunter state lives in the entity's
 * persistent NBT: binding, manifestation and lock timers, per-skill cooldown ticks and fatigue.
 * Two static maps keyed by hunter UUID track spawned aura entities and the current capture
 * session. Multi-tick effects are queued through SololevelingMod.queueServerWork, and each skill
 * cast that returns true ends in commitSkill.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.solocraft.SololevelingMod;
import net.solocraft.api.HunterProgress;
import net.solocraft.api.vessel.Vessel;
import net.solocraft.api.vessel.VesselRegistry;
import net.solocraft.entity.HunterEntity;
import net.solocraft.entity.LiuSwordVfxEntity;
import net.solocraft.entity.RulersAuthorityAuraEntity;
import net.solocraft.init.SololevelingModItems;
import net.solocraft.network.SololevelingModVariables;

/**
 * Vessel-bound combat behaviour for the canonical ruler hunters (Thomas Andre, Liu Zhigang
 * and Go Gunhee), using the society cooldown, fatigue, injury and mastery values.
 */
public final class CanonicalRulerVesselAI {
    /**
     * Persistent-data flag that bind sets once the profile's identity resolves to a RULER vessel.
     * tryUseVessel and both damage handlers do nothing while it is false.
     */
    public static final String TAG_VESSEL_BOUND = "hs_ruler_vessel_bound";
    /**
     * Identity string stored by bind. A later bind compares it with the profile's identity and
     * skips the registry lookup when both match.
     */
    public static final String TAG_VESSEL_IDENTITY = "hs_ruler_vessel_identity";
    /**
     * Written on a successful bind with the resolved vessel's id; the kind tag below holds the
     * enum name, which is always RULER because bind rejects every other kind.
     */
    public static final String TAG_VESSEL_ID = "hs_ruler_vessel_id";
    public static final String TAG_VESSEL_KIND = "hs_ruler_vessel_kind";
    /**
     * True while manifested. Every skill in the three thinkers and the Liu counter require it;
     * only the Brilliant Counter still fires without it, at reduced strength.
     */
    public static final String TAG_MANIFESTED = "hs_ruler_manifested";
    /**
     * Game tick up to which the manifestation is held. Activation sets now + 180, and each combat
     * decision pushes it to at least now + 100, so onOutOfCombat cannot end it while fighting
     * continues.
     */
    public static final String TAG_MANIFEST_UNTIL = "hs_ruler_manifest_until";
    /**
     * Game tick before which isMovementLocked reports true. Activations and counters raise it with
     * Math.max so a short lock never cuts a longer one; skill casts overwrite it directly with
     * their own lock length.
     */
    public static final String TAG_MOVEMENT_LOCK_UNTIL = "hs_ruler_move_lock_until";
    /**
     * Tick up to which queued domainPulse calls still hit; deactivation and removal zero it, which
     * silences any pulses still waiting in the queue.
     */
    public static final String TAG_DOMAIN_UNTIL = "hs_liu_domain_until";
    /**
     * Tick up to which a capture counts as set up. While it lies in the future thinkThomas raises
     * the Power Smash roll from 0.46 to 0.90, and Power Smash resets it to 0.
     */
    public static final String TAG_CAPTURE_UNTIL = "hs_thomas_capture_until";

    /**
     * Prefix for the per-skill cooldown keys built by cooldownKey.
     */
    private static final String TAG_CD_PREFIX = "hs_ruler_cd_";
    /**
     * Tick of the last tryUseVessel call that got past the binding check; onOutOfCombat waits 120
     * ticks past it before ending a manifestation.
     */
    private static final String TAG_LAST_COMBAT = "hs_ruler_last_combat";
    /**
     * Tick of the last bind attempt, used to space registry lookups at least 40 ticks apart.
     */
    private static final String TAG_LAST_BIND_ATTEMPT = "hs_ruler_last_bind_attempt";

    /**
     * Display names are matched case-insensitively after trimming; the *_IDENTITY strings are what
     * VesselRegistry.byStoredIdentity is queried with.
     */
    private static final String THOMAS_NAME = "Thomas Andre";
    private static final String THOMAS_IDENTITY = "thomas_andre";
    private static final String LIU_NAME = "Liu Zhigang";
    private static final String LIU_IDENTITY = "liu_zhigang";
    private static final String GO_GUNHEE_NAME = "Go Gunhee";
    private static final String GO_GUNHEE_IDENTITY = "go_gunhee";
    /**
     * These skill names also feed cooldownKey, so renaming one changes its NBT key and any
     * cooldown stored under the old key is no longer read.
     */
    private static final String GO_GUNHEE_MANIFESTATION = "Spiritual Body Manifestation";
    private static final String GO_AUTHORITY = "Ruler's Authority";
    private static final String GO_BRILLIANT_COUNTER = "Brilliant Counter";
    private static final String GO_BRILLIANT_IMPACT = "Brilliant Impact";
    private static final String GO_LIGHT_BURST = "Brilliant Light Burst";
    /**
     * Tick up to which a successful Liu counter leaves an opening; while it is in the future
     * thinkLiu raises the Golden Dragon Dance roll from 0.44 to 0.82.
     */
    private static final String TAG_LIU_COUNTER_WINDOW_UNTIL = "hs_liu_counter_window_until";
    /**
     * Owner hunter UUID mapped to the UUIDs of aura entities that hunter spawned. It is held only
     * in memory; resetTransientState empties it.
     */
    private static final Map<UUID, Set<UUID>> ACTIVE_AURAS = new HashMap<>();
    /**
     * Owner UUID mapped to that hunter's single capture session; starting a new capture cleans up
     * the previous one first, and queued tasks check the session id before acting.
     */
    private static final Map<UUID, CaptureSession> ACTIVE_CAPTURES = new HashMap<>();

    /**
     * Distances in blocks, compared with distanceTo from the hunter; LIU_DANCE_RANGE is also the
     * search radius for dance targets and for retargeting a strike.
     */
    private static final double THOMAS_CAPTURE_RANGE = 15.0D;
    private static final double THOMAS_SMASH_RANGE = 5.8D;
    private static final double LIU_DANCE_RANGE = 27.0D;

    /**
     * Holds only static methods and is never instantiated.
     */
    private CanonicalRulerVesselAI() {
    }

    /**
     * Resolves the profile's vessel identity through VesselRegistry and records the outcome in
     * persistent data. It returns at once when the hunter is already bound to the same identity.
     * Otherwise it tries at most once every 40 ticks, so a vessel that fails to resolve is not
     * looked up on every tick. A non-canonical profile, or one whose name matches none of the
     * three rulers, leaves the tags untouched.
     */
    public static void bind(HunterEntity hunter, SocietyHunterProfile profile) {
        if (hunter == null || profile == null || !profile.canonical) return;
        String identity = vesselIdentity(profile);
        if (identity.isBlank()) return;

        CompoundTag tag = hunter.getPersistentData();
        long now = hunter.level().getGameTime();
        if (tag.getBoolean(TAG_VESSEL_BOUND)
                && identity.equals(tag.getString(TAG_VESSEL_IDENTITY))) {
            return;
        }
        // Throttle: after an attempt at tick 1000, calls before tick 1040 return here without
        // touching the registry.
        if (tag.contains(TAG_LAST_BIND_ATTEMPT)
                && now - tag.getLong(TAG_LAST_BIND_ATTEMPT) < 40L) {
            return;
        }
        // Stamped before the lookup so a failing lookup is throttled as well.
        tag.putLong(TAG_LAST_BIND_ATTEMPT, now);

        Optional<Vessel> resolved = VesselRegistry.byStoredIdentity(identity);
        // A missing or non-RULER vessel clears the bound flag, so an earlier binding to another
        // identity stops counting.
        if (resolved.isEmpty() || resolved.get().kind() != Vessel.Kind.RULER) {
            tag.putBoolean(TAG_VESSEL_BOUND, false);
            return;
        }
        Vessel vessel = resolved.get();
        tag.putBoolean(TAG_VESSEL_BOUND, true);
        // The identity is re-derived from the resolved vessel, so the stored value is whatever the
        // registry's storedIdentity returns rather than the input string.
        tag.putString(TAG_VESSEL_IDENTITY, VesselRegistry.storedIdentity(vessel));
        tag.putString(TAG_VESSEL_ID, vessel.id().toString());
        tag.putString(TAG_VESSEL_KIND, vessel.kind().name());
    }

    public static boolean isCanonicalRuler(SocietyHunterProfile profile) {
        return isThomas(profile) || isLiu(profile) || isGoGunhee(profile);
    }

    public static boolean isThomas(SocietyHunterProfile profile) {
        return profile != null && profile.canonical && equalsName(profile.name, THOMAS_NAME);
    }

    public static boolean isLiu(SocietyHunterProfile profile) {
        return profile != null && profile.canonical && equalsName(profile.name, LIU_NAME);
    }

    /**
     * Hyphens become spaces and runs of whitespace collapse, so "Go-Gunhee" and "Go  Gun   Hee"
     * both match, case-insensitively.
     */
    public static boolean isGoGunhee(SocietyHunterProfile profile) {
        if (profile == null || !profile.canonical) return false;
        String normalized = safe(profile.name).trim()
                .replace("-", " ")
                .replaceAll("\\s+", " ");
        return normalized.equalsIgnoreCase(GO_GUNHEE_NAME)
                || normalized.equalsIgnoreCase("Go Gun Hee");
    }

    /**
     * Strict less-than: with the lock at tick 500, ticks up to 499 are locked. A missing tag reads
     * as 0, which locks nothing.
     */
    public static boolean isMovementLocked(HunterEntity hunter) {
        return hunter != null
                && hunter.level().getGameTime() < hunter.getPersistentData().getLong(TAG_MOVEMENT_LOCK_UNTIL);
    }

    /**
     * Runs one combat decision for a ruler against target. Inputs are validated, the vessel is
     * bound, the last-combat tick is stamped, an active manifestation is refreshed, and the
     * matching thinker is called. Its result is returned, and it is true only when that thinker
     * cast something or activated a manifestation.
     */
    public static boolean tryUseVessel(ServerLevel level,
                                       HunterEntity hunter,
                                       LivingEntity target,
                                       SocietyHunterProfile profile,
                                       HunterSocietySavedData data,
                                       long now) {
        if (level == null || hunter == null || target == null || profile == null || data == null) return false;
        // Targets for which isSocietyCombatant is true are never engaged here.
        if (!target.isAlive() || HunterPresenceManager.isSocietyCombatant(target)) return false;
        if (!isCanonicalRuler(profile)) return false;

        bind(hunter, profile);
        CompoundTag tag = hunter.getPersistentData();
        if (!tag.getBoolean(TAG_VESSEL_BOUND)) return false;
        // Stamped before the thinkers run, so onOutOfCombat sees ongoing combat even on calls
        // where no skill fires.
        tag.putLong(TAG_LAST_COMBAT, now);
        if (tag.getBoolean(TAG_MANIFESTED)) {
            // Extends rather than resets: with the timer at 1180 and now 1100 it becomes 1200; a
            // timer already at 1300 stays at 1300.
            tag.putLong(TAG_MANIFEST_UNTIL, Math.max(tag.getLong(TAG_MANIFEST_UNTIL), now + 100L));
            // Re-applies gear and the 45-tick effects on every decision so they do not lapse
            // during a long manifestation.
            maintainManifestation(hunter, profile);
        }

        if (isThomas(profile)) return thinkThomas(level, hunter, target, profile, data, now);
        if (isLiu(profile)) return thinkLiu(level, hunter, target, profile, data, now);
        if (isGoGunhee(profile)) return thinkGoGunhee(level, hunter, target, profile, data, now);
        return false;
    }

    /**
     * Ends the manifestation only after both its timer has passed and 120 ticks have gone by since
     * the last combat decision. Example: with last combat at 2000 and the timer at 2100,
     * deactivation comes no earlier than tick 2120.
     */
    public static void onOutOfCombat(ServerLevel level, HunterEntity hunter, SocietyHunterProfile profile, long now) {
        if (level == null || hunter == null || profile == null || !isCanonicalRuler(profile)) return;
        bind(hunter, profile);

        CompoundTag tag = hunter.getPersistentData();
        if (!tag.getBoolean(TAG_MANIFESTED)) return;
        long lastCombat = tag.getLong(TAG_LAST_COMBAT);
        long manifestUntil = tag.getLong(TAG_MANIFEST_UNTIL);
        // A last-combat value of 0 means none was recorded, and then only the timer decides.
        if (now < manifestUntil || (lastCombat > 0L && now - lastCombat < 120L)) return;
        deactivateManifestation(level, hunter, profile);
    }

    /**
     * Only forgets the tracked UUIDs; unlike cleanupForRemoval it does not discard aura entities
     * still present in a level.
     */
    public static void resetTransientState() {
        ACTIVE_AURAS.clear();
        ACTIVE_CAPTURES.clear();
    }

    /**
     * Ends any capture, discards this hunter's auras and zeroes every timer tag. Equipment is left
     * as it is.
     */
    public static void cleanupForRemoval(ServerLevel level, HunterEntity hunter) {
        if (level == null || hunter == null) return;
        cleanupCapture(level, hunter.getUUID());
        discardOwnedAuras(level, hunter.getUUID());
        CompoundTag tag = hunter.getPersistentData();
        tag.putBoolean(TAG_MANIFESTED, false);
        tag.putLong(TAG_CAPTURE_UNTIL, 0L);
        tag.putLong(TAG_DOMAIN_UNTIL, 0L);
        tag.putLong(TAG_MANIFEST_UNTIL, 0L);
        tag.putLong(TAG_MOVEMENT_LOCK_UNTIL, 0L);
    }

    /**
     * Reactive counter hook. Go Gunhee profiles are handed to their own handler, every other
     * profile except Liu is ignored, and a Liu counter needs a bound vessel, a ready Heavenly
     * Counter cooldown, fatigue below 97, a live attacker that is not a society combatant, and
     * either a serious fight or a dangerous blow. Returns true when the event amount was reduced
     * and the counter fired.
     */
    public static boolean handleIncomingDamage(LivingIncomingDamageEvent event,
                                               HunterEntity victim,
                                               SocietyHunterProfile profile,
                                               HunterSocietySavedData data) {
        if (event == null || victim == null || profile == null || data == null) return false;
        if (isGoGunhee(profile)) return handleGoGunheeIncomingDamage(event, victim, profile, data);
        if (!isLiu(profile)) return false;
        if (!(victim.level() instanceof ServerLevel level)) return false;
        if (!victim.isAlive() || event.getAmount() <= 0.0F) return false;

        bind(victim, profile);
        CompoundTag tag = victim.getPersistentData();
        if (!tag.getBoolean(TAG_VESSEL_BOUND)) return false;
        long now = level.getGameTime();
        if (!cooldownReady(tag, "Heavenly Counter", now)) return false;
        int fatigue = fatigue(victim);
        if (fatigue >= 97) return false;

        // The causing entity, such as a projectile's shooter, is preferred; the direct entity is
        // used only when the causing one is not a LivingEntity.
        Entity causing = event.getSource() == null ? null : event.getSource().getEntity();
        Entity direct = event.getSource() == null ? null : event.getSource().getDirectEntity();
        LivingEntity attacker = null;
        if (causing instanceof LivingEntity livingCausing) attacker = livingCausing;
        else if (direct instanceof LivingEntity livingDirect) attacker = livingDirect;
        // Self-damage, dead attackers and society combatants never trigger a counter.
        if (attacker == null || !attacker.isAlive() || attacker == victim
                || HunterPresenceManager.isSocietyCombatant(attacker)) return false;

        float incoming = event.getAmount();
        double hp = healthRatio(victim);
        HunterCombatReasoningManager.CombatIntensity intensity =
                HunterCombatReasoningManager.intensity(level, victim, attacker, profile, now, 1);
        // Dangerous-blow threshold: max health 400 gives max(7, 18) = 18 damage; max health 100
        // gives the floor of 7.
        boolean dangerousBlow = incoming >= Math.max(7.0F, victim.getMaxHealth() * 0.045F);
        // Only serious fights or dangerous blows are countered; ordinary hits pass through.
        if (!intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS) && !dangerousBlow) {
            return false;
        }

        double mastery = mastery(profile);
        // Example at level 80 with fatigue 78: 0.72 + 0.8 × 0.18 = 0.864, minus 10 × 0.006 =
        // 0.804, plus 0.08 for a dangerous blow = 0.884, which is inside the 0.58–0.96 clamp.
        double chance = 0.72D + mastery * 0.18D;
        chance -= Math.max(0, fatigue - 68) * 0.006D;
        if (dangerousBlow) chance += 0.08D;
        if (hp < 0.42D) chance += 0.04D;
        chance = clamp(chance, 0.58D, 0.96D);

        // Seeded with the exact tick rather than a ten-tick bucket, so each hit gets its own roll,
        // and the same hit from the same attacker on the same tick always rolls the same.
        Random random = seededRandom(victim, attacker, now, 5497018567764561492L);
        if (random.nextDouble() > chance) return false;

        // A counter needs the manifestation. A hit that qualifies can trigger one here with
        // consumeDecisionFatigue false, so that activation costs no fatigue and sets no cooldown.
        boolean manifested = tag.getBoolean(TAG_MANIFESTED);
        if (!manifested) {
            double threatRatio = HunterCombatReasoningManager.threatRatio(attacker, profile);
            long combatAge = combatAge(tag, now);
            if (shouldManifestLiu(victim, attacker, profile, intensity, combatAge, 1, threatRatio)) {
                activateLiuManifestation(level, victim, profile, data, now, false);
                // Re-read because activation declines when the flag is already set.
                manifested = tag.getBoolean(TAG_MANIFESTED);
            }
        }
        if (!manifested) return false;

        // Reduce the incoming hit and answer it with a counter-slash against the source.
        event.setAmount(Math.max(0.0F, incoming * (manifested ? 0.20F : 0.32F)));
        // Roots the hunter for at least 8 ticks while the counter animation plays.
        tag.putLong(TAG_MOVEMENT_LOCK_UNTIL, Math.max(tag.getLong(TAG_MOVEMENT_LOCK_UNTIL), now + 8L));
        victim.getNavigation().stop();
        victim.getLookControl().setLookAt(attacker, 80.0F, 60.0F);

        LiuSwordVfxEntity.spawnAttached(level, victim, 4, 0xFFD34E, 0xFFF3B0,
                manifested ? 2.5F : 2.0F, manifested ? 4.1F : 3.3F, 0.0F,
                manifested ? 34 : 24, true);
        spawnLiuSlash(level, victim, attacker, 0, manifested ? 1.55F : 1.25F,
                manifested ? 4.5F : 3.6F, 7);
        level.playSound(null, victim.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.9F, 1.42F);

        // Counter damage and knockback land only within 22 blocks, compared squared to avoid a
        // square root; the visuals and sound play at any range.
        if (victim.distanceToSqr(attacker) <= 22.0D * 22.0D) {
            damage(victim, attacker, manifested ? 1.35D : 1.08D, 145.0D);
            // Points from the hunter to the attacker, so the push drives the attacker back; when
            // both stand on the same spot the vector is near zero and no push is applied.
            Vec3 away = horizontal(attacker.position().subtract(victim.position()));
            if (away.lengthSqr() > 0.001D) {
                // Keeps 55% of the attacker's current velocity, adds 0.48 outward and 0.12 upward.
                attacker.setDeltaMovement(attacker.getDeltaMovement().scale(0.55D)
                        .add(away.normalize().scale(0.48D)).add(0.0D, 0.12D, 0.0D));
                attacker.hasImpulse = true;
            }
        }

        // Opens a 42-tick window in which thinkLiu favours the Golden Dragon Dance.
        victim.getPersistentData().putLong(TAG_LIU_COUNTER_WINDOW_UNTIL, now + 42L);
        // Charges base fatigue 13 and a global delay of 12 ticks, and the counter's cooldown base
        // is then scaled by scaledCooldown.
        commitSkill(victim, profile, data, "Heavenly Counter", 13,
                manifested ? 105 : 125, 12, false, now);
        return true;
    }

    /**
     * Counter for Go Gunhee. Unlike Liu's, the attacker must pass validEnemy (hostile and
     * detectable), intensity counts enemies within 10 blocks, any manifestation happens before the
     * roll, and the counter also fires unmanifested, only weaker.
     */
    private static boolean handleGoGunheeIncomingDamage(LivingIncomingDamageEvent event,
                                                        HunterEntity victim,
                                                        SocietyHunterProfile profile,
                                                        HunterSocietySavedData data) {
        if (!(victim.level() instanceof ServerLevel level)) return false;
        if (!victim.isAlive() || event.getAmount() <= 0.0F) return false;
        Entity causing = event.getSource() == null ? null : event.getSource().getEntity();
        Entity direct = event.getSource() == null ? null : event.getSource().getDirectEntity();
        LivingEntity attacker = null;
        if (causing instanceof LivingEntity livingCausing) attacker = livingCausing;
        else if (direct instanceof LivingEntity livingDirect) attacker = livingDirect;
        if (!validEnemy(victim, attacker)) return false;

        bind(victim, profile);
        CompoundTag tag = victim.getPersistentData();
        if (!tag.getBoolean(TAG_VESSEL_BOUND)) return false;
        long now = level.getGameTime();
        float incoming = event.getAmount();
        int enemies = nearbyEnemyCount(level, victim, 10.0D);
        HunterCombatReasoningManager.CombatIntensity intensity =
                HunterCombatReasoningManager.intensity(level, victim, attacker, profile, now, enemies);
        // Lower threshold than Liu's: max health 400 gives max(6, 14) = 14 damage.
        boolean dangerousBlow = incoming >= Math.max(6.0F, victim.getMaxHealth() * 0.035F);
        if (!intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS) && !dangerousBlow) {
            return false;
        }
        if (!tag.getBoolean(TAG_MANIFESTED)) {
            double threatRatio = HunterCombatReasoningManager.threatRatio(attacker, profile);
            if (shouldManifestGoGunhee(victim, attacker, profile, intensity,
                    combatAge(tag, now), enemies, threatRatio)) {
                activateGoGunheeManifestation(level, victim, profile, data, now, false);
            }
        }
        boolean manifested = tag.getBoolean(TAG_MANIFESTED);
        // Example at level 100, manifested, dangerous blow: 0.43 + 0.34 = 0.77, + 0.10 + 0.08 =
        // 0.95, clamped to 0.94. Fatigue above 80 costs 0.005 per point.
        double chance = 0.43D + mastery(profile) * 0.34D;
        if (manifested) chance += 0.10D;
        if (dangerousBlow) chance += 0.08D;
        if (healthRatio(victim) < 0.38D) chance += 0.08D;
        chance -= Math.max(0, fatigue(victim) - 80) * 0.005D;
        // Its own salt keeps these rolls apart from Liu's counter rolls on the same tick.
        Random random = seededRandom(victim, attacker, now, 5138399707865699397L);
        if (random.nextDouble() > clamp(chance, 0.34D, 0.94D)) return false;

        // Reduce the incoming hit, then strike back at the attacker.
        event.setAmount(Math.max(0.0F, incoming * (manifested ? 0.38F : 0.68F)));
        // Shorter lock than Liu's counter: at least 5 ticks.
        tag.putLong(TAG_MOVEMENT_LOCK_UNTIL, Math.max(tag.getLong(TAG_MOVEMENT_LOCK_UNTIL), now + 5L));
        victim.getNavigation().stop();
        victim.getLookControl().setLookAt(attacker, 90.0F, 65.0F);
        // Manifested: a 3-tick aura on the attacker, a 0.82-scaled hit capped at 86 and a
        // knockback. Unmanifested: a 0.48-scaled hit capped at 54 with no knockback.
        if (manifested) {
            spawnTimedAuthorityAura(level, attacker, victim.getUUID(), 3, true, false);
            level.sendParticles(ParticleTypes.END_ROD, attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.55D,
                    attacker.getZ(), 2, 0.10D, 0.14D, 0.10D, 0.010D);
            damage(victim, attacker, 0.82D, 86.0D);
            launchAway(victim, attacker, 0.34D, 0.08D);
        } else {
            damage(victim, attacker, 0.48D, 54.0D);
        }
        // The sound pitch rises from 1.08 to 1.28 when manifested.
        level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 0.78F, manifested ? 1.28F : 1.08F);
        // Cheapest commit here: base fatigue 6, cooldown base 72 when manifested or 92 otherwise,
        // global delay 7.
        commitSkill(victim, profile, data, GO_BRILLIANT_COUNTER, 6,
                manifested ? 72 : 92, 7, false, now);
        return true;
    }

    /**
     * Decision order for Thomas: manifest if allowed, else Collapse, else Power Smash, else
     * Capture. The first option whose gates and roll pass is cast and the method returns, so at
     * most one action happens per call. All three skills require the manifestation.
     */
    private static boolean thinkThomas(ServerLevel level,
                                       HunterEntity hunter,
                                       LivingEntity target,
                                       SocietyHunterProfile profile,
                                       HunterSocietySavedData data,
                                       long now) {
        CompoundTag tag = hunter.getPersistentData();
        double distance = hunter.distanceTo(target);
        // Enemies within 14 blocks feed both the intensity estimate and the crowd conditions
        // below.
        int enemies = nearbyEnemyCount(level, hunter, 14.0D);
        double threatRatio = HunterCombatReasoningManager.threatRatio(target, profile);
        long combatAge = combatAge(tag, now);
        int fatigue = fatigue(hunter);
        boolean manifested = tag.getBoolean(TAG_MANIFESTED);
        HunterCombatReasoningManager.CombatIntensity intensity =
                HunterCombatReasoningManager.intensity(level, hunter, target, profile, now, enemies);

        // Seeded with now / 10, so within one ten-tick bucket the same hunter and target draw the
        // same sequence; a failed roll tends to repeat for those ticks instead of being retried on
        // every tick.
        Random deterministic = seededRandom(hunter, target, now / 10L, 92669544841555L);

        // Manifesting uses up the whole decision; skills can follow on later calls.
        if (!manifested
                && cooldownReady(tag, "Goliath Manifestation", now)
                && shouldManifestThomas(hunter, target, profile, intensity, combatAge, enemies, threatRatio)) {
            return activateThomasManifestation(level, hunter, profile, data, now, true);
        }
        // Keeps the armour and the 45-tick effects in place on every decision.
        if (manifested) maintainThomasManifestation(hunter);

        boolean collapseReady = cooldownReady(tag, "Collapse", now);
        // Collapse needs full-power intensity plus one of: at least 4 enemies, a threat ratio of
        // at least 0.48, a target with at least 480 max health, the hunter below 34% health, or a
        // fight lasting 420 ticks or more.
        boolean collapseSituation = intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.FULL_POWER)
                && (enemies >= 4 || threatRatio >= 0.48D || target.getMaxHealth() >= 480.0F
                || healthRatio(hunter) < 0.34D || combatAge >= 420L);
        // Collapse also requires fatigue of at most 82 and no society allies near the target (see
        // collapseTeamSafe). It fires on 72% of rolls when desperate and 38% otherwise.
        if (collapseReady && fatigue <= 82 && manifested && collapseSituation
                && collapseTeamSafe(level, hunter, target, 7.5D)
                && deterministic.nextDouble() < (intensity == HunterCombatReasoningManager.CombatIntensity.DESPERATE ? 0.72D : 0.38D)) {
            return castThomasCollapse(level, hunter, target, profile, data, now);
        }

        // A capture whose timer is still running counts as setup for the smash.
        boolean capturedSetup = now < tag.getLong(TAG_CAPTURE_UNTIL);
        // Power Smash needs at most 5.8 blocks of distance, fatigue of at most 91, serious
        // intensity, and either the capture setup, an opening score of at least 48, or the target
        // below 42% health.
        if (cooldownReady(tag, "Power Smash", now)
                && manifested && fatigue <= 91 && distance <= THOMAS_SMASH_RANGE
                && intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)
                && (capturedSetup
                    || HunterCombatReasoningManager.openingScore(level, hunter, target, profile, now) >= 48.0D
                    || healthRatio(target) < 0.42D)
                && deterministic.nextDouble() < (capturedSetup ? 0.90D : 0.46D)) {
            return castThomasPowerSmash(level, hunter, target, profile, data, now);
        }

        boolean kiting = HunterCombatReasoningManager.targetIsKiting(hunter, target);
        // Capture is worthwhile against a kiting target, a target 8.5 or more blocks away, or 3 or
        // more enemies.
        boolean captureUseful = kiting || distance >= 8.5D || enemies >= 3;
        // Capture fires only between 4.2 and 15 blocks, so it is not spent on a target already in
        // smash range; a kiting target raises the roll to 0.62.
        if (cooldownReady(tag, "Capture", now)
                && manifested && fatigue <= 90 && distance >= 4.2D
                && distance <= THOMAS_CAPTURE_RANGE
                && intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)
                && captureUseful
                && deterministic.nextDouble() < (kiting ? 0.62D : 0.34D)) {
            return castThomasCapture(level, hunter, target, profile, data, now);
        }
        return false;
    }

    /**
     * Decision order for Liu: manifest if allowed, else Sovereign Sword Domain, else Golden Dragon
     * Dance; at most one action per call. The dual swords are re-equipped in tryUseVessel's
     * maintainManifestation before this runs.
     */
    private static boolean thinkLiu(ServerLevel level,
                                    HunterEntity hunter,
                                    LivingEntity target,
                                    SocietyHunterProfile profile,
                                    HunterSocietySavedData data,
                                    long now) {
        CompoundTag tag = hunter.getPersistentData();
        double distance = hunter.distanceTo(target);
        // The wide 22-block count reflects how far the dance and domain reach.
        int enemies = nearbyEnemyCount(level, hunter, 22.0D);
        double threatRatio = HunterCombatReasoningManager.threatRatio(target, profile);
        long combatAge = combatAge(tag, now);
        int fatigue = fatigue(hunter);
        boolean manifested = tag.getBoolean(TAG_MANIFESTED);
        HunterCombatReasoningManager.CombatIntensity intensity =
                HunterCombatReasoningManager.intensity(level, hunter, target, profile, now, enemies);

        Random deterministic = seededRandom(hunter, target, now / 10L, 5497018666430580545L);

        if (!manifested
                && cooldownReady(tag, "Dragon Sword Manifestation", now)
                && shouldManifestLiu(hunter, target, profile, intensity, combatAge, enemies, threatRatio)) {
            return activateLiuManifestation(level, hunter, profile, data, now, true);
        }

        boolean domainReady = cooldownReady(tag, "Sovereign Sword Domain", now);
        // Domain needs full-power intensity plus one of: at least 4 enemies, a threat ratio of at
        // least 0.52, a target with at least 600 max health, a fight of 460 or more ticks, or the
        // hunter below 32% health.
        boolean domainSituation = intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.FULL_POWER)
                && (enemies >= 4 || threatRatio >= 0.52D || target.getMaxHealth() >= 600.0F
                || combatAge >= 460L || healthRatio(hunter) < 0.32D);
        // Domain also needs fatigue of at most 78 and domainTeamSafe within 11 blocks; it fires on
        // 70% of rolls when desperate and 34% otherwise.
        if (domainReady
                && fatigue <= 78 && manifested && domainSituation
                && domainTeamSafe(level, hunter, 11.0D)
                && deterministic.nextDouble() < (intensity == HunterCombatReasoningManager.CombatIntensity.DESPERATE ? 0.70D : 0.34D)) {
            return castLiuDomain(level, hunter, target, profile, data, now);
        }

        boolean danceReady = cooldownReady(tag, "Golden Dragon Dance", now);
        // A target moving faster than 0.109 blocks per tick horizontally counts as mobile, which
        // favours the dashing dance.
        boolean targetMobile = target.getDeltaMovement().horizontalDistance() > 0.109D;
        boolean counterOpening = now < tag.getLong(TAG_LIU_COUNTER_WINDOW_UNTIL);
        double opening = HunterCombatReasoningManager.openingScore(level, hunter, target, profile, now);
        // Dance needs fatigue of at most 88, a target within 27 blocks and serious intensity, plus
        // one of: the counter window, 2 or more enemies, more than 8 blocks of distance, a mobile
        // target, or an opening score of at least 55.
        if (danceReady
                && fatigue <= 88 && manifested && distance <= LIU_DANCE_RANGE
                && intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)
                && (counterOpening || enemies >= 2 || distance > 8.0D || targetMobile || opening >= 55.0D)
                && deterministic.nextDouble() < (counterOpening ? 0.82D : 0.44D)) {
            return castLiuDance(level, hunter, target, profile, data, now);
        }
        return false;
    }

    /**
     * Decision order for Go Gunhee: manifest if allowed, else Ruler's Authority, else Brilliant
     * Impact, else Brilliant Light Burst. No skill is considered without the manifestation, and
     * the first option that passes ends the call.
     */
    private static boolean thinkGoGunhee(ServerLevel level,
                                         HunterEntity hunter,
                                         LivingEntity target,
                                         SocietyHunterProfile profile,
                                         HunterSocietySavedData data,
                                         long now) {
        CompoundTag tag = hunter.getPersistentData();
        int enemies = nearbyEnemyCount(level, hunter, 12.0D);
        double threatRatio = HunterCombatReasoningManager.threatRatio(target, profile);
        long combatAge = combatAge(tag, now);
        int fatigue = fatigue(hunter);
        double distance = hunter.distanceTo(target);
        HunterCombatReasoningManager.CombatIntensity intensity =
                HunterCombatReasoningManager.intensity(level, hunter, target, profile, now, enemies);
        Random deterministic = seededRandom(hunter, target, now / 10L, 5138404131564176709L);

        if (!tag.getBoolean(TAG_MANIFESTED)
                && cooldownReady(tag, GO_GUNHEE_MANIFESTATION, now)
                && shouldManifestGoGunhee(hunter, target, profile, intensity, combatAge, enemies, threatRatio)) {
            return activateGoGunheeManifestation(level, hunter, profile, data, now, true);
        }
        // Without a manifestation nothing is cast; the reactive counter is the only action left.
        if (!tag.getBoolean(TAG_MANIFESTED)) return false;
        maintainGoGunheeManifestation(hunter);

        double opening = HunterCombatReasoningManager.openingScore(level, hunter, target, profile, now);
        // Recent kiting remembered at 0.42 or more counts the same as kiting seen right now.
        boolean kiting = HunterCombatReasoningManager.targetIsKiting(hunter, target)
                || HunterCombatReasoningManager.kitingMemory(hunter) >= 0.42D;
        // Desperate means either the DESPERATE intensity level or the hunter below 28% health, and
        // it raises the rolls for Impact and Light Burst.
        boolean desperate = intensity == HunterCombatReasoningManager.CombatIntensity.DESPERATE
                || healthRatio(hunter) < 0.28D;

        // Authority pulls from between 4.6 and 13 blocks, needs a kiting target or at least 7.5
        // blocks of distance, and rolls 0.72 against kiting and 0.40 otherwise.
        if (cooldownReady(tag, GO_AUTHORITY, now)
                && fatigue <= 92 && distance >= 4.6D && distance <= 13.0D
                && intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)
                && (kiting || distance >= 7.5D)
                && deterministic.nextDouble() < (kiting ? 0.72D : 0.40D)) {
            return castGoAuthority(level, hunter, target, profile, data, now);
        }
        // Impact fires within 5.6 blocks when the opening score is at least 50, the target is
        // still in its hurt animation, or the hunter is desperate.
        if (cooldownReady(tag, GO_BRILLIANT_IMPACT, now)
                && fatigue <= 94 && distance <= 5.6D
                && intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)
                && (opening >= 50.0D || target.hurtTime > 0 || desperate)
                && deterministic.nextDouble() < (desperate ? 0.82D : 0.56D)) {
            return castGoBrilliantImpact(level, hunter, target, profile, data, now);
        }
        // Light Burst needs one of: 3 or more enemies, a threat ratio of at least 0.55, a target
        // with at least 520 max health, desperation, or a fight of 460 or more ticks.
        boolean lightSituation = enemies >= 3 || threatRatio >= 0.55D
                || target.getMaxHealth() >= 520.0F || desperate || combatAge >= 460L;
        // Light Burst has the strictest gates here: fatigue of at most 80, full-power intensity,
        // and at most 9 blocks of distance.
        if (cooldownReady(tag, GO_LIGHT_BURST, now)
                && fatigue <= 80
                && intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.FULL_POWER)
                && distance <= 9.0D
                && lightSituation
                && deterministic.nextDouble() < (desperate ? 0.58D : 0.30D)) {
            return castGoLightBurst(level, hunter, target, profile, data, now);
        }
        return false;
    }

    /**
     * Intensity below SERIOUS never manifests, FULL_POWER always does, and in between any one of
     * the listed threat, crowd, health or fight-length conditions is enough. Liu and Go Gunhee
     * follow the same pattern with their own thresholds.
     */
    private static boolean shouldManifestThomas(HunterEntity hunter,
                                                LivingEntity target,
                                                SocietyHunterProfile profile,
                                                HunterCombatReasoningManager.CombatIntensity intensity,
                                                long combatAge,
                                                int enemies,
                                                double threatRatio) {
        if (!intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)) return false;
        if (intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.FULL_POWER)) return true;
        // The last case lets a long fight (260 or more ticks) trigger manifestation even against a
        // mild threat ratio of 0.10.
        return threatRatio >= 0.27D
                || enemies >= 5
                || healthRatio(hunter) < 0.68D
                || (combatAge >= 260L && threatRatio >= 0.10D);
    }

    private static boolean shouldManifestLiu(HunterEntity hunter,
                                             LivingEntity target,
                                             SocietyHunterProfile profile,
                                             HunterCombatReasoningManager.CombatIntensity intensity,
                                             long combatAge,
                                             int enemies,
                                             double threatRatio) {
        if (!intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)) return false;
        if (intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.FULL_POWER)) return true;
        return threatRatio >= 0.25D
                || enemies >= 4
                || healthRatio(hunter) < 0.70D
                || (combatAge >= 240L && threatRatio >= 0.09D);
    }

    /**
     * Go Gunhee differs in one rule that is checked first: below half health he manifests even
     * below SERIOUS intensity, once the fight has lasted 80 ticks or the threat ratio reaches
     * 0.15.
     */
    private static boolean shouldManifestGoGunhee(HunterEntity hunter,
                                                  LivingEntity target,
                                                  SocietyHunterProfile profile,
                                                  HunterCombatReasoningManager.CombatIntensity intensity,
                                                  long combatAge,
                                                  int enemies,
                                                  double threatRatio) {
        // Below half health he manifests as soon as the fight is serious, long-running or threatening.
        if (healthRatio(hunter) < 0.50D && (intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)
                || combatAge >= 80L || threatRatio >= 0.15D)) {
            return true;
        }
        if (!intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.SERIOUS)) return false;
        if (intensity.atLeast(HunterCombatReasoningManager.CombatIntensity.FULL_POWER)) return true;
        // Outside the low-health case his thresholds are higher than the others': a threat ratio
        // of 0.42, or 0.20 after 240 ticks.
        return threatRatio >= 0.42D
                || enemies >= 4
                || healthRatio(hunter) < 0.66D
                || (combatAge >= 240L && threatRatio >= 0.20D);
    }

    /**
     * Starts the Thomas manifestation: Goliath armour, a 180-tick hold, a 10-tick root and a
     * 7-tick aura. Returns false when already manifested. With consumeDecisionFatigue false, as in
     * the reactive path, no fatigue or cooldown is charged.
     */
    private static boolean activateThomasManifestation(ServerLevel level,
                                                       HunterEntity hunter,
                                                       SocietyHunterProfile profile,
                                                       HunterSocietySavedData data,
                                                       long now,
                                                       boolean consumeDecisionFatigue) {
        CompoundTag tag = hunter.getPersistentData();
        if (tag.getBoolean(TAG_MANIFESTED)) return false;
        equipGoliathArmor(hunter);
        tag.putBoolean(TAG_MANIFESTED, true);
        tag.putLong(TAG_MANIFEST_UNTIL, now + 180L);
        tag.putLong(TAG_MOVEMENT_LOCK_UNTIL, Math.max(tag.getLong(TAG_MOVEMENT_LOCK_UNTIL), now + 10L));
        spawnTimedAuthorityAura(level, hunter, hunter.getUUID(), 7, true, false);
        level.sendParticles(ParticleTypes.ENCHANT, hunter.getX(), hunter.getY() + 1.0D, hunter.getZ(),
                3, 0.32D, 0.54D, 0.32D, 0.03D);
        level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.1F, 0.70F);
        // Applies the resistance and strength effects straight away rather than waiting for the
        // next decision.
        maintainThomasManifestation(hunter);
        if (consumeDecisionFatigue) {
            // Charges base fatigue 11 with a cooldown base of 60 and a global delay of 16, and
            // counts as a major skill.
            commitSkill(hunter, profile, data, "Goliath Manifestation", 11, 60, 16, true, now);
        }
        return true;
    }

    /**
     * Starts the Liu manifestation by setting the flag and timers, equipping dragon shortswords in
     * both hands and spawning two attached sword effects. Returns false when already manifested.
     */
    private static boolean activateLiuManifestation(ServerLevel level,
                                                    HunterEntity hunter,
                                                    SocietyHunterProfile profile,
                                                    HunterSocietySavedData data,
                                                    long now,
                                                    boolean consumeDecisionFatigue) {
        CompoundTag tag = hunter.getPersistentData();
        if (tag.getBoolean(TAG_MANIFESTED)) return false;
        tag.putBoolean(TAG_MANIFESTED, true);
        tag.putLong(TAG_MANIFEST_UNTIL, now + 180L);
        tag.putLong(TAG_MOVEMENT_LOCK_UNTIL, Math.max(tag.getLong(TAG_MOVEMENT_LOCK_UNTIL), now + 10L));
        equipLiuDragonSwords(hunter);
        LiuSwordVfxEntity.spawnAttached(level, hunter, 1, 0xFFD34E, 0xFFF3B0,
                3.8F, 6.2F, 0.0F, 32, true);
        LiuSwordVfxEntity.spawnAttached(level, hunter, 7, 0xFFD34E, 0xFFF3B0,
                4.5F, 7.0F, 18.0F, 20, true);
        level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.0F, 1.18F);
        if (consumeDecisionFatigue) {
            // scaledCooldown floors the result at 35 ticks, so this 45-tick base stays near its
            // base even at high level.
            commitSkill(hunter, profile, data, "Dragon Sword Manifestation", 9, 45, 14, true, now);
        }
        return true;
    }

    /**
     * Starts the Go Gunhee manifestation with a shorter 7-tick root and a 6-tick aura, then
     * applies the health-scaled effects at once.
     */
    private static boolean activateGoGunheeManifestation(ServerLevel level,
                                                         HunterEntity hunter,
                                                         SocietyHunterProfile profile,
                                                         HunterSocietySavedData data,
                                                         long now,
                                                         boolean consumeDecisionFatigue) {
        CompoundTag tag = hunter.getPersistentData();
        if (tag.getBoolean(TAG_MANIFESTED)) return false;
        tag.putBoolean(TAG_MANIFESTED, true);
        tag.putLong(TAG_MANIFEST_UNTIL, now + 180L);
        tag.putLong(TAG_MOVEMENT_LOCK_UNTIL, Math.max(tag.getLong(TAG_MOVEMENT_LOCK_UNTIL), now + 7L));
        spawnTimedAuthorityAura(level, hunter, hunter.getUUID(), 6, true, false);
        level.sendParticles(ParticleTypes.END_ROD, hunter.getX(), hunter.getY() + 1.0D, hunter.getZ(),
                3, 0.30D, 0.48D, 0.30D, 0.018D);
        level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.82F, 1.08F);
        maintainGoGunheeManifestation(hunter);
        if (consumeDecisionFatigue) {
            commitSkill(hunter, profile, data, GO_GUNHEE_MANIFESTATION, 8,
                    55, 12, true, now);
        }
        return true;
    }

    /**
     * Re-applies per-profile manifestation gear or effects; the Liu branch only re-equips the
     * swords.
     */
    private static void maintainManifestation(HunterEntity hunter, SocietyHunterProfile profile) {
        if (isThomas(profile)) maintainThomasManifestation(hunter);
        else if (isLiu(profile)) equipLiuDragonSwords(hunter);
        else if (isGoGunhee(profile)) maintainGoGunheeManifestation(hunter);
    }

    private static void maintainThomasManifestation(HunterEntity hunter) {
        equipGoliathArmor(hunter);
        hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 45, 0, false, false));
        hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 45, 0, false, false));
    }

    private static void maintainGoGunheeManifestation(HunterEntity hunter) {
        double hp = healthRatio(hunter);
        hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 45,
                hp < 0.30D ? 1 : 0, false, false));
        hunter.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 45,
                hp < 0.48D ? 1 : 0, false, false));
        hunter.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 0, false, false));
    }

    /**
     * Ends any manifestation: clears the flag and the manifest, domain and capture timers, ends
     * the capture session and discards owned auras, then plays a per-profile exit. Does nothing
     * when not manifested.
     */
    private static void deactivateManifestation(ServerLevel level, HunterEntity hunter, SocietyHunterProfile profile) {
        CompoundTag tag = hunter.getPersistentData();
        if (!tag.getBoolean(TAG_MANIFESTED)) return;
        tag.putBoolean(TAG_MANIFESTED, false);
        tag.putLong(TAG_MANIFEST_UNTIL, 0L);
        tag.putLong(TAG_DOMAIN_UNTIL, 0L);
        tag.putLong(TAG_CAPTURE_UNTIL, 0L);
        cleanupCapture(level, hunter.getUUID());
        discardOwnedAuras(level, hunter.getUUID());
        if (isThomas(profile)) {
            // Removes only slots that hold the exact Goliath items, so other armour a Thomas
            // hunter wears is kept.
            clearGoliathArmor(hunter);
            level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 0.75F, 0.82F);
        } else if (isLiu(profile)) {
            LiuSwordVfxEntity.spawnAttached(level, hunter, 7, 0xFFD34E, 0xFFF3B0,
                    3.1F, 5.2F, 18.0F, 15, true);
            level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 0.72F, 1.45F);
            HunterEquipmentManager.clearHands(hunter);
        } else if (isGoGunhee(profile)) {
            level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 0.68F, 1.20F);
        }
    }

    /**
     * Ruler's Authority pulls the target toward the hunter, briefly slows it, and marks it with a
     * 4-tick aura. Returns false without charging anything when the target is no longer a valid
     * enemy.
     */
    private static boolean castGoAuthority(ServerLevel level,
                                           HunterEntity hunter,
                                           LivingEntity target,
                                           SocietyHunterProfile profile,
                                           HunterSocietySavedData data,
                                           long now) {
        if (!validEnemy(hunter, target)) return false;
        hunter.getPersistentData().putLong(TAG_MOVEMENT_LOCK_UNTIL, now + 6L);
        hunter.getNavigation().stop();
        hunter.getLookControl().setLookAt(target, 90.0F, 65.0F);
        spawnTimedAuthorityAura(level, target, hunter.getUUID(), 4, true, false);
        // Points from the target to the hunter, so the added velocity drags the target in.
        Vec3 toward = horizontal(hunter.position().subtract(target.position()));
        if (toward.lengthSqr() > 0.001D) {
            // Pull grows with distance and is capped: at 10 blocks 0.42 + 0.35 = 0.77; at 13
            // blocks 0.875 is capped to 0.82.
            double pull = Math.min(0.82D, 0.42D + hunter.distanceTo(target) * 0.035D);
            target.setDeltaMovement(target.getDeltaMovement().scale(0.30D)
                    .add(toward.normalize().scale(pull)).add(0.0D, 0.055D, 0.0D));
            target.hasImpulse = true;
            // Marking a player hurt makes the server send the new velocity to that player's
            // client; without it the pull would not show for players.
            if (target instanceof ServerPlayer player) player.hurtMarked = true;
        }
        // Slowness II for 16 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 16, 1, false, false));
        level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 2, 0.10D, 0.14D, 0.10D, 0.008D);
        level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.68F, 1.28F);
        // Base fatigue 8, cooldown base 105, global delay 8.
        commitSkill(hunter, profile, data, GO_AUTHORITY, 8, 105, 8, false, now);
        return true;
    }

    /**
     * Brilliant Impact closes in, hits hard and launches the target away.
     */
    private static boolean castGoBrilliantImpact(ServerLevel level,
                                                 HunterEntity hunter,
                                                 LivingEntity target,
                                                 SocietyHunterProfile profile,
                                                 HunterSocietySavedData data,
                                                 long now) {
        // Allows 6.2 blocks, a little more than the thinker's 5.6 gate, so a target that stepped
        // back a bit is still hit.
        if (!validEnemy(hunter, target) || hunter.distanceTo(target) > 6.2D) return false;
        hunter.getPersistentData().putLong(TAG_MOVEMENT_LOCK_UNTIL, now + 8L);
        hunter.getNavigation().stop();
        hunter.getLookControl().setLookAt(target, 100.0F, 70.0F);
        Vec3 close = horizontal(target.position().subtract(hunter.position()));
        // Dashes only when more than 2.6 blocks away, keeping 22% of current velocity and adding
        // 0.52 toward the target.
        if (close.lengthSqr() > 0.001D && hunter.distanceTo(target) > 2.6D) {
            hunter.setDeltaMovement(hunter.getDeltaMovement().scale(0.22D)
                    .add(close.normalize().scale(0.52D)).add(0.0D, 0.04D, 0.0D));
            hunter.hasImpulse = true;
        }
        // Scale 1.92 below 32% health and 1.62 otherwise, capped at 148 damage.
        damage(hunter, target, healthRatio(hunter) < 0.32D ? 1.92D : 1.62D, 148.0D);
        launchAway(hunter, target, 0.54D, 0.16D);
        level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 3, 0.14D, 0.18D, 0.14D, 0.020D);
        level.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + 0.5D, target.getZ(),
                2, 0.20D, 0.12D, 0.20D, 0.020D);
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS, 0.92F, 0.82F);
        commitSkill(hunter, profile, data, GO_BRILLIANT_IMPACT, 11, 128, 10, false, now);
        return true;
    }

    /**
     * Brilliant Light Burst hits up to four enemies clustered around the primary target.
     */
    private static boolean castGoLightBurst(ServerLevel level,
                                            HunterEntity hunter,
                                            LivingEntity primary,
                                            SocietyHunterProfile profile,
                                            HunterSocietySavedData data,
                                            long now) {
        if (!validEnemy(hunter, primary)) return false;
        hunter.getPersistentData().putLong(TAG_MOVEMENT_LOCK_UNTIL, now + 12L);
        hunter.getNavigation().stop();
        hunter.getLookControl().setLookAt(primary, 100.0F, 70.0F);
        // Searches 4.2 blocks around the primary horizontally and 2.8 vertically; the primary is
        // added when it was not found, so it is always hit.
        List<LivingEntity> victims = nearbyEnemies(level, primary.getBoundingBox().inflate(4.2D, 2.8D, 4.2D), hunter);
        if (!victims.contains(primary)) victims.add(0, primary);
        // Sorting by distance to the primary puts the primary itself first, at distance zero, so
        // the four-victim limit never drops it.
        victims.sort(Comparator.comparingDouble(primary::distanceToSqr));
        int limit = Math.min(4, victims.size());
        for (int i = 0; i < limit; i++) {
            LivingEntity victim = victims.get(i);
            // The primary takes scale 1.08 capped at 112; the others take 0.72 capped at 76.
            damage(hunter, victim, victim == primary ? 1.08D : 0.72D, victim == primary ? 112.0D : 76.0D);
            launchAway(hunter, victim, 0.38D, 0.12D);
        }
        level.sendParticles(ParticleTypes.END_ROD, primary.getX(), primary.getY() + 0.8D, primary.getZ(),
                5, 0.42D, 0.32D, 0.42D, 0.030D);
        level.playSound(null, primary.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.95F, 1.42F);
        // Base fatigue 18, cooldown base 300, global delay 16, and counts as a major skill.
        commitSkill(hunter, profile, data, GO_LIGHT_BURST, 18, 300, 16, true, now);
        return true;
    }

    /**
     * Capture holds up to four enemies (three when not manifested) in front of the hunter for a
     * fixed number of ticks. It records a session in ACTIVE_CAPTURES and queues one pull per tick
     * plus a final cleanup.
     */
    private static boolean castThomasCapture(ServerLevel level,
                                             HunterEntity hunter,
                                             LivingEntity primary,
                                             SocietyHunterProfile profile,
                                             HunterSocietySavedData data,
                                             long now) {
        boolean manifested = hunter.getPersistentData().getBoolean(TAG_MANIFESTED);
        double range = manifested ? THOMAS_CAPTURE_RANGE : 10.0D;
        // Enemies within 3.8 blocks of the primary are candidates; the primary is added when
        // missing, and the list is ordered nearest to the hunter first.
        List<LivingEntity> victims = nearbyEnemies(level, primary.getBoundingBox().inflate(3.8D), hunter);
        if (!victims.contains(primary)) victims.add(0, primary);
        victims.sort(Comparator.comparingDouble(hunter::distanceToSqr));
        int limit = Math.min(manifested ? 4 : 3, victims.size());
        if (limit <= 0) return false;
        // Ends any earlier session first, which also discards that session's auras.
        cleanupCapture(level, hunter.getUUID());
        int duration = manifested ? 28 : 18;
        // Example, manifested: duration 28 puts the capture timer at now + 30, two ticks after the
        // last pull.
        long until = now + duration + 2L;
        hunter.getPersistentData().putLong(TAG_CAPTURE_UNTIL, until);
        hunter.getPersistentData().putLong(TAG_MOVEMENT_LOCK_UNTIL, now + 8L);
        hunter.getNavigation().stop();
        level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.84F, manifested ? 0.58F : 0.74F);

        List<UUID> capturedIds = new ArrayList<>();
        List<UUID> auraIds = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            LivingEntity victim = victims.get(i);
            // Candidates farther than the range plus 5 blocks are skipped: 20 blocks when
            // manifested, 15 otherwise.
            if (hunter.distanceTo(victim) > range + 5.0D) continue;
            capturedIds.add(victim.getUUID());
            // Only the first two list positions get an aura, whether or not an earlier position
            // was skipped. Each aura is discarded after 4 ticks, and its id is also kept in the
            // session so cleanup can remove it.
            RulersAuthorityAuraEntity aura = i < 2
                    ? spawnOwnedAuthorityAura(level, victim, hunter.getUUID(), true, false) : null;
            if (aura != null) {
                UUID auraId = aura.getUUID();
                auraIds.add(auraId);
                SololevelingMod.queueServerWork(level.getServer(), 4,
                        () -> discardAura(level, hunter.getUUID(), auraId));
            }
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration + 4, 3, false, false));
            victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration + 4, 0, false, false));
        }
        // When every candidate was out of range the capture ends without fatigue or cooldown.
        if (capturedIds.isEmpty()) return false;
        // Hunter UUID plus start tick makes the id unique per cast, so queued tasks from an older
        // capture can tell they are stale.
        String sessionId = hunter.getUUID() + ":" + now;
        ACTIVE_CAPTURES.put(hunter.getUUID(), new CaptureSession(sessionId, List.copyOf(capturedIds),
                List.copyOf(auraIds), until));

        MinecraftServer server = level.getServer();
        // Pull every captured victim toward the same held point once per tick.
        for (int delay = 0; delay <= duration; delay++) {
            final int scheduled = delay;
            SololevelingMod.queueServerWork(server, scheduled,
                    () -> pullCaptured(level, hunter, sessionId));
        }
        // Cleanup runs two ticks after the last pull and only removes the session when the id
        // still matches.
        SololevelingMod.queueServerWork(server, duration + 2,
                () -> cleanupCapture(level, hunter.getUUID(), sessionId));
        commitSkill(hunter, profile, data, "Capture", 17, manifested ? 150 : 100, 16, false, now);
        return true;
    }

    /**
     * One tick of the capture. Stale or expired sessions and a dead or removed hunter end the
     * capture; otherwise each captured enemy that is still valid is steered toward a point in
     * front of the hunter.
     */
    private static void pullCaptured(ServerLevel level, HunterEntity hunter, String sessionId) {
        CaptureSession session = ACTIVE_CAPTURES.get(hunter.getUUID());
        if (session == null || !session.id().equals(sessionId)
                || !hunter.isAlive() || hunter.isRemoved()
                || level.getGameTime() > session.untilTick()) {
            cleanupCapture(level, hunter.getUUID(), sessionId);
            return;
        }
        Vec3 look = horizontal(hunter.getLookAngle());
        if (look.lengthSqr() < 0.001D) look = new Vec3(0.0D, 0.0D, 1.0D);
        // The hold point is 2.75 blocks ahead along the hunter's horizontal facing and 0.85 blocks
        // up; when the hunter looks straight up or down, facing falls back to +Z.
        Vec3 hold = hunter.position().add(look.normalize().scale(2.75D)).add(0.0D, 0.85D, 0.0D);
        for (UUID id : session.targetIds()) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof LivingEntity victim) || !validEnemy(hunter, victim)) continue;
            Vec3 delta = hold.subtract(victim.position());
            Vec3 desired;
            // Within about 0.245 blocks of the hold point (0.06 squared) the victim's motion is
            // only damped to 12% instead of pulled, which stops it from jittering around the
            // point.
            if (delta.lengthSqr() < 0.06D) {
                desired = victim.getDeltaMovement().scale(0.12D);
            } else {
                // Speed grows with distance and is capped: at 6 blocks 0.34 + 0.51 = 0.85; from
                // about 10.4 blocks on it is capped at 1.22.
                double speed = Math.min(1.22D, 0.34D + delta.length() * 0.085D);
                desired = victim.getDeltaMovement().scale(0.10D)
                        .add(delta.normalize().scale(speed)).add(0.0D, 0.045D, 0.0D);
            }
            victim.setDeltaMovement(desired);
            // Resetting fall distance keeps the drag through the air from building up fall damage.
            victim.fallDistance = 0.0F;
            victim.hasImpulse = true;
            if (victim instanceof ServerPlayer player) player.hurtMarked = true;
        }
    }

    /**
     * Power Smash hits the primary and nearby enemies, knocks them away, and uses up any capture
     * setup.
     */
    private static boolean castThomasPowerSmash(ServerLevel level,
                                                HunterEntity hunter,
                                                LivingEntity primary,
                                                SocietyHunterProfile profile,
                                                HunterSocietySavedData data,
                                                long now) {
        boolean manifested = hunter.getPersistentData().getBoolean(TAG_MANIFESTED);
        hunter.getPersistentData().putLong(TAG_MOVEMENT_LOCK_UNTIL, now + 12L);
        hunter.getNavigation().stop();
        hunter.getLookControl().setLookAt(primary, 75.0F, 55.0F);
        spawnTimedAuthorityAura(level, primary, hunter.getUUID(), 4, true, false);
        level.sendParticles(ParticleTypes.EXPLOSION, primary.getX(), primary.getY() + 0.7D, primary.getZ(),
                1, 0.28D, 0.20D, 0.28D, 0.015D);
        level.playSound(null, primary.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.25F, manifested ? 0.68F : 0.82F);
        // The hit area is the primary's bounding box grown by 3.8 blocks when manifested and 2.8
        // otherwise.
        AABB area = primary.getBoundingBox().inflate(manifested ? 3.8D : 2.8D);
        List<LivingEntity> victims = nearbyEnemies(level, area, hunter);
        // The primary is added only when it is still a valid enemy, so a target that died or
        // became invisible is not hit.
        if (validEnemy(hunter, primary) && !victims.contains(primary)) victims.add(0, primary);
        for (LivingEntity victim : victims) {
            // The primary takes scale 2.05 (1.65 unmanifested) capped at 210; the others take 1.15
            // (0.82) capped at 125.
            double scale = victim == primary ? (manifested ? 2.05D : 1.65D) : (manifested ? 1.15D : 0.82D);
            damage(hunter, victim, scale, victim == primary ? 210.0D : 125.0D);
            launchAway(hunter, victim, manifested ? 0.90D : 0.68D, 0.24D);
        }
        // Ends the capture and clears its timer so the 0.90 smash chance does not carry over to a
        // later decision.
        cleanupCapture(level, hunter.getUUID());
        hunter.getPersistentData().putLong(TAG_CAPTURE_UNTIL, 0L);
        commitSkill(hunter, profile, data, "Power Smash", 24, manifested ? 150 : 180, 18, true, now);
        return true;
    }

    /**
     * Collapse hits in three waves around the primary's position at cast time. The first wave is
     * strong and launches; two weaker waves follow 6 and 12 ticks later.
     */
    private static boolean castThomasCollapse(ServerLevel level,
                                              HunterEntity hunter,
                                              LivingEntity primary,
                                              SocietyHunterProfile profile,
                                              HunterSocietySavedData data,
                                              long now) {
        boolean manifested = hunter.getPersistentData().getBoolean(TAG_MANIFESTED);
        // Radius 8.5 blocks manifested, 6.0 otherwise.
        double radius = manifested ? 8.5D : 6.0D;
        hunter.getPersistentData().putLong(TAG_MOVEMENT_LOCK_UNTIL, now + 18L);
        hunter.getNavigation().stop();
        spawnTimedAuthorityAura(level, hunter, hunter.getUUID(), 5, true, false);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, primary.getX(), primary.getY() + 0.5D,
                primary.getZ(), 1, 0.20D, 0.12D, 0.20D, 0.0D);
        level.sendParticles(ParticleTypes.CLOUD, primary.getX(), primary.getY() + 0.2D, primary.getZ(),
                7, radius * 0.18D, 0.22D, radius * 0.18D, 0.065D);
        level.playSound(null, primary.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.7F, 0.48F);
        // The centre is captured once, so the follow-up waves land where the primary stood even if
        // it moves away.
        Vec3 impactCenter = primary.position();
        // Only the first wave launches, and only it exceeds the 1.5 scale needed for the higher
        // 260 damage cap.
        collapsePulse(level, hunter, impactCenter, radius, manifested ? 2.35D : 1.85D, true);
        MinecraftServer server = level.getServer();
        // Two weaker follow-up waves; each rechecks the hunter and hits only actual hostiles.
        SololevelingMod.queueServerWork(server, 6,
                () -> collapsePulse(level, hunter, impactCenter, radius, 0.90D, false));
        SololevelingMod.queueServerWork(server, 12,
                () -> collapsePulse(level, hunter, impactCenter, radius, 0.72D, false));
        // The costliest Thomas skill: base fatigue 50, cooldown base 520 manifested or 640
        // otherwise, global delay 24.
        commitSkill(hunter, profile, data, "Collapse", 50, manifested ? 520 : 640, 24, true, now);
        return true;
    }

    /**
     * One collapse wave. It skips when the hunter is dead or removed and damages every valid enemy
     * in a box around the centre.
     */
    private static void collapsePulse(ServerLevel level, HunterEntity hunter, Vec3 center,
                                      double radius, double damageScale, boolean launch) {
        if (!hunter.isAlive() || hunter.isRemoved()) return;
        // Vertical reach is max(3, radius × 0.55): 4.675 blocks at radius 8.5, and 3.3 at radius
        // 6.
        AABB area = new AABB(center, center).inflate(radius, Math.max(3.0D, radius * 0.55D), radius);
        for (LivingEntity victim : nearbyEnemies(level, area, hunter)) {
            damage(hunter, victim, damageScale, damageScale > 1.5D ? 260.0D : 130.0D);
            if (launch) launchAway(hunter, victim, 1.05D, 0.36D);
        }
    }

    /**
     * Golden Dragon Dance picks the nearest enemies and queues a string of dashing slashes four
     * ticks apart that cycle through them. It falls back to the primary alone when the search
     * finds nobody, and returns false when even the primary is invalid.
     */
    private static boolean castLiuDance(ServerLevel level,
                                        HunterEntity hunter,
                                        LivingEntity primary,
                                        SocietyHunterProfile profile,
                                        HunterSocietySavedData data,
                                        long now) {
        boolean manifested = hunter.getPersistentData().getBoolean(TAG_MANIFESTED);
        double range = manifested ? LIU_DANCE_RANGE : 20.0D;
        // The search box reaches the full range horizontally and half of it vertically.
        List<LivingEntity> candidates = nearbyEnemies(level, hunter.getBoundingBox().inflate(range, range * 0.5D, range), hunter);
        candidates.sort(Comparator.comparingDouble(hunter::distanceToSqr));
        // Up to 6 targets when manifested and 4 otherwise, taken nearest first.
        int maxTargets = Math.min(manifested ? 6 : 4, candidates.size());
        if (maxTargets == 0 && validEnemy(hunter, primary)) {
            candidates.add(primary);
            maxTargets = 1;
        }
        if (maxTargets <= 0) return false;
        List<UUID> targets = new ArrayList<>();
        for (int i = 0; i < maxTargets; i++) targets.add(candidates.get(i).getUUID());

        hunter.getPersistentData().putLong(TAG_MOVEMENT_LOCK_UNTIL, now + (manifested ? 28L : 22L));
        hunter.getNavigation().stop();
        level.playSound(null, hunter.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.0F, 1.55F);
        MinecraftServer server = level.getServer();
        int strikes = manifested ? 6 : 4;
        for (int step = 0; step < strikes; step++) {
            // Strikes land at delays 0, 4, 8 and so on; six manifested strikes end at tick 20.
            int delay = step * 4;
            // Round-robin over the chosen targets: with 2 targets, strikes alternate A, B, A, B,
            // A, B.
            int index = step % targets.size();
            UUID targetId = targets.get(index);
            int stepIndex = step;
            SololevelingMod.queueServerWork(server, delay,
                    () -> danceStrike(level, hunter, targetId, stepIndex, manifested));
        }
        // Base fatigue 30, cooldown base 155 manifested or 185 otherwise, global delay 18, and
        // counts as a major skill.
        commitSkill(hunter, profile, data, "Golden Dragon Dance", 30,
                manifested ? 155 : 185, 18, true, now);
        return true;
    }

    /**
     * One dance strike. It re-resolves the target by UUID, and when that target is gone or invalid
     * it retargets to the nearest valid enemy within range; with none left it does nothing.
     */
    private static void danceStrike(ServerLevel level, HunterEntity hunter, UUID targetId,
                                    int step, boolean manifested) {
        if (!hunter.isAlive() || hunter.isRemoved()) return;
        Entity raw = level.getEntity(targetId);
        LivingEntity target = raw instanceof LivingEntity living && validEnemy(hunter, living)
                ? living : nearestEnemy(level, hunter, manifested ? LIU_DANCE_RANGE : 20.0D);
        if (target == null) return;
        hunter.getLookControl().setLookAt(target, 100.0F, 70.0F);
        Vec3 toTarget = horizontal(target.position().subtract(hunter.position()));
        if (toTarget.lengthSqr() > 0.001D) {
            Vec3 forward = toTarget.normalize();
            // The sideways component is forward turned by 90 degrees, and its sign flips with the
            // step's parity, so consecutive dashes weave from side to side.
            Vec3 tangent = new Vec3(-forward.z, 0.0D, forward.x).scale((step & 1) == 0 ? 0.42D : -0.42D);
            // Dash strength 0.86 when more than 4 blocks away and 0.52 when closer, on top of 20%
            // of the current velocity.
            double dash = hunter.distanceTo(target) > 4.0D ? 0.86D : 0.52D;
            hunter.setDeltaMovement(hunter.getDeltaMovement().scale(0.20D)
                    .add(forward.scale(dash)).add(tangent).add(0.0D, 0.05D, 0.0D));
            hunter.hasImpulse = true;
        }
        spawnLiuSlash(level, hunter, target, 8, manifested ? 1.65F : 1.35F,
                manifested ? 4.5F : 3.4F, 8);
        damage(hunter, target, manifested ? 0.58D : 0.46D, manifested ? 92.0D : 72.0D);
    }

    /**
     * Sovereign Sword Domain sets a domain timer and queues pulses through its duration; each
     * pulse slashes a few nearby enemies.
     */
    private static boolean castLiuDomain(ServerLevel level,
                                         HunterEntity hunter,
                                         LivingEntity primary,
                                         SocietyHunterProfile profile,
                                         HunterSocietySavedData data,
                                         long now) {
        boolean manifested = hunter.getPersistentData().getBoolean(TAG_MANIFESTED);
        // Lasts 280 ticks manifested, with a pulse every 18 ticks, or 220 ticks otherwise, with a
        // pulse every 22.
        int duration = manifested ? 280 : 220;
        hunter.getPersistentData().putLong(TAG_DOMAIN_UNTIL, now + duration);
        hunter.getPersistentData().putLong(TAG_MOVEMENT_LOCK_UNTIL, now + 14L);
        hunter.getNavigation().stop();
        LiuSwordVfxEntity.spawnAttached(level, hunter, 5, 0xFFD34E, 0xFFF3B0,
                manifested ? 29.0F : 22.0F, manifested ? 11.0F : 8.5F, 0.0F,
                duration, true);
        level.playSound(null, hunter.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.2F, 0.78F);
        MinecraftServer server = level.getServer();
        int interval = manifested ? 18 : 22;
        // Manifested pulses fire at delays 8, 26, …, 278, giving 16 pulses with indices 0–15;
        // unmanifested ones fire at 8, 30, …, 206, giving 10 pulses with indices 0–9.
        for (int delay = 8; delay < duration; delay += interval) {
            int pulseIndex = delay / interval;
            SololevelingMod.queueServerWork(server, delay,
                    () -> domainPulse(level, hunter, pulseIndex, manifested));
        }
        // Base fatigue 55, cooldown base 520 manifested or 600 otherwise, global delay 26, and
        // counts as a major skill.
        commitSkill(hunter, profile, data, "Sovereign Sword Domain", 55,
                manifested ? 520 : 600, 26, true, now);
        return true;
    }

    /**
     * One domain pulse. It stops when the hunter is gone or the domain timer has passed, which
     * lets deactivation cancel the remaining pulses. It hits up to 4 enemies (3 unmanifested)
     * within the radius, nearest first.
     */
    private static void domainPulse(ServerLevel level, HunterEntity hunter, int pulseIndex, boolean manifested) {
        if (!hunter.isAlive() || hunter.isRemoved()) return;
        long now = level.getGameTime();
        if (now > hunter.getPersistentData().getLong(TAG_DOMAIN_UNTIL)) return;
        double radius = manifested ? 13.0D : 10.0D;
        List<LivingEntity> targets = nearbyEnemies(level, hunter.getBoundingBox().inflate(radius, 7.0D, radius), hunter);
        targets.sort(Comparator.comparingDouble(hunter::distanceToSqr));
        int max = Math.min(manifested ? 4 : 3, targets.size());
        for (int i = 0; i < max; i++) {
            // Adding the pulse index rotates which enemies are hit when more are present than the
            // limit; with no enemies the loop never runs, so the modulo never divides by zero.
            LivingEntity victim = targets.get((i + pulseIndex) % targets.size());
            // Roll angle in −60..59 that varies per pulse and victim; for pulse 2, victim 1 it is
            // (62 + 47) % 120 − 60 = 49.
            float roll = ((pulseIndex * 31 + i * 47) % 120) - 60.0F;
            LiuSwordVfxEntity.spawnAttached(level, victim, 0, 0xFFD34E, 0xFFF3B0,
                    manifested ? 1.65F : 1.35F, manifested ? 4.2F : 3.4F, roll, 9, true);
            damage(hunter, victim, manifested ? 0.31D : 0.24D, manifested ? 58.0D : 46.0D);
        }
    }

    /**
     * Draws a slash with one effect attached to the target and another flying from the hunter's
     * chest height (62% of its height) toward the target's centre. There is no flying effect when
     * the two points coincide.
     */
    private static void spawnLiuSlash(ServerLevel level, HunterEntity hunter, LivingEntity target,
                                      int style, float scale, float length, int lifetime) {
        if (target == null) return;
        LiuSwordVfxEntity.spawnAttached(level, target, style, 0xFFD34E, 0xFFF3B0,
                scale, length, 0.0F, lifetime, true);
        Vec3 origin = hunter.position().add(0.0D, hunter.getBbHeight() * 0.62D, 0.0D);
        Vec3 direction = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(origin);
        if (direction.lengthSqr() > 0.001D) {
            // The flying effect lives one tick less than the attached one, but never fewer than 4
            // ticks.
            LiuSwordVfxEntity.spawnMoving(level, origin, direction.normalize(), 0, 0xFFD34E, 0xFFF3B0,
                    scale, length, 0.0F, Math.max(4, lifetime - 1), true, 1.12F);
        }
    }

    /**
     * Fills all four armour slots with the Goliath set, replacing only slots that do not already
     * hold the exact item.
     */
    private static void equipGoliathArmor(HunterEntity hunter) {
        equipExact(hunter, EquipmentSlot.HEAD, SololevelingModItems.GOLIATH_ARMOR_HELMET.get());
        equipExact(hunter, EquipmentSlot.CHEST, SololevelingModItems.GOLIATH_ARMOR_CHESTPLATE.get());
        equipExact(hunter, EquipmentSlot.LEGS, SololevelingModItems.GOLIATH_ARMOR_LEGGINGS.get());
        equipExact(hunter, EquipmentSlot.FEET, SololevelingModItems.GOLIATH_ARMOR_BOOTS.get());
    }

    private static void clearGoliathArmor(HunterEntity hunter) {
        clearExact(hunter, EquipmentSlot.HEAD, SololevelingModItems.GOLIATH_ARMOR_HELMET.get());
        clearExact(hunter, EquipmentSlot.CHEST, SololevelingModItems.GOLIATH_ARMOR_CHESTPLATE.get());
        clearExact(hunter, EquipmentSlot.LEGS, SololevelingModItems.GOLIATH_ARMOR_LEGGINGS.get());
        clearExact(hunter, EquipmentSlot.FEET, SololevelingModItems.GOLIATH_ARMOR_BOOTS.get());
    }

    /**
     * Puts a dragon shortsword in both hands and sets the hs_weapon_drawn flag.
     */
    private static void equipLiuDragonSwords(HunterEntity hunter) {
        Item sword = SololevelingModItems.DRAGON_SHORTSWORD.get();
        equipExact(hunter, EquipmentSlot.MAINHAND, sword);
        equipExact(hunter, EquipmentSlot.OFFHAND, sword);
        hunter.getPersistentData().putBoolean("hs_weapon_drawn", true);
    }

    /**
     * Creates a new stack only when the slot does not already hold this item, so an existing
     * matching stack and its data are kept. A null item changes nothing.
     */
    private static void equipExact(HunterEntity hunter, EquipmentSlot slot, Item item) {
        if (item == null) return;
        ItemStack current = hunter.getItemBySlot(slot);
        if (current != null && !current.isEmpty() && current.getItem() == item) return;
        hunter.setItemSlot(slot, new ItemStack(item));
    }

    /**
     * Empties the slot only when it holds exactly this item.
     */
    private static void clearExact(HunterEntity hunter, EquipmentSlot slot, Item item) {
        ItemStack current = hunter.getItemBySlot(slot);
        if (current != null && !current.isEmpty() && current.getItem() == item) {
            hunter.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /**
     * Books a used skill. Fatigue rises by the scaled cost and is clamped to 0–100, the skill's
     * cooldown tick and the last skill name are stored, and the global ready tick is raised. The
     * new fatigue and the usage counters are copied to the profile, and the saved data is marked
     * dirty so they are written out.
     */
    private static void commitSkill(HunterEntity hunter,
                                    SocietyHunterProfile profile,
                                    HunterSocietySavedData data,
                                    String skillName,
                                    int baseFatigue,
                                    int cooldownTicks,
                                    int globalDelay,
                                    boolean major,
                                    long now) {
        CompoundTag tag = hunter.getPersistentData();
        int cost = scaledFatigueCost(profile, baseFatigue);
        int newFatigue = clamp(fatigue(hunter) + cost, 0, 100);
        tag.putInt("hs_ai_fatigue", newFatigue);
        tag.putString("hs_ai_last_skill", skillName);
        tag.putLong(cooldownKey(skillName), now + scaledCooldown(profile, cooldownTicks));
        // The global delay is at least 10 ticks and never shortens a later ready tick already
        // stored.
        tag.putLong("hs_ai_global_ready", Math.max(tag.getLong("hs_ai_global_ready"), now + Math.max(10, globalDelay)));
        profile.combatFatigue = newFatigue;
        ++profile.combatSkillsUsed;
        if (major) ++profile.combatMajorSkillsUsed;
        data.setDirty();
    }

    /**
     * Example at level 100, national level, base 13: 1 − 99/620 ≈ 0.840, × 0.70 gives 13 × 0.588 ≈
     * 7.65, which rounds to 8; an injury makes it ≈ 8.79, rounded to 9. The minimum is 2.
     */
    private static int scaledFatigueCost(SocietyHunterProfile profile, int base) {
        double levelEfficiency = 1.0D - (Math.max(0, Math.min(100, profile.level) - 1) / 620.0D);
        double nationEfficiency = profile.nationalLevel ? 0.70D : 1.0D;
        double injury = profile.injuryDaysRemaining > 0 ? 1.15D : 1.0D;
        return Math.max(2, (int) Math.round(base * levelEfficiency * nationEfficiency * injury));
    }

    /**
     * Example at level 100, national level, base 105: 1 − 99/820 ≈ 0.879, so 105 × 0.879 × 0.92 ≈
     * 84.9, which rounds to 85 ticks. The result is never below 35.
     */
    private static int scaledCooldown(SocietyHunterProfile profile, int base) {
        double mastery = 1.0D - (Math.max(0, Math.min(100, profile.level) - 1) / 820.0D);
        double nation = profile.nationalLevel ? 0.92D : 1.0D;
        double injury = profile.injuryDaysRemaining > 0 ? 1.12D : 1.0D;
        return Math.max(35, (int) Math.round(base * mastery * nation * injury));
    }

    /**
     * A cooldown that was never set reads as 0, so a skill that has never been used is ready.
     */
    private static boolean cooldownReady(CompoundTag tag, String skillName, long now) {
        return now >= tag.getLong(cooldownKey(skillName));
    }

    /**
     * Lower-cases the name and turns each run of other characters into "_": "Ruler's Authority"
     * becomes hs_ruler_cd_ruler_s_authority.
     */
    private static String cooldownKey(String skillName) {
        return TAG_CD_PREFIX + safe(skillName).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    /**
     * Ticks since hs_ai_combat_started; when that tag is missing or not positive the age is 0, and
     * it never goes negative.
     */
    private static long combatAge(CompoundTag tag, long now) {
        long start = tag.getLong("hs_ai_combat_started");
        return start <= 0L ? 0L : Math.max(0L, now - start);
    }

    /**
     * Counts other living society combatants within the radius of the target (4 blocks
     * vertically). With none the collapse is allowed; otherwise it is allowed only when the hunter
     * is below 20% health and at most one ally is exposed.
     */
    private static boolean collapseTeamSafe(ServerLevel level, HunterEntity hunter, LivingEntity target, double radius) {
        AABB danger = target.getBoundingBox().inflate(radius, 4.0D, radius);
        int exposed = level.getEntitiesOfClass(HunterEntity.class, danger,
                ally -> ally != hunter && ally.isAlive() && HunterPresenceManager.isSocietyCombatant(ally)).size();
        if (exposed == 0) return true;
        return healthRatio(hunter) < 0.20D && exposed <= 1;
    }

    /**
     * Allows the domain when at most one ally is nearby, or when enemies number at least max(2,
     * allies). Example: 3 allies and 2 enemies fails both tests; 3 allies and 3 enemies passes.
     */
    private static boolean domainTeamSafe(ServerLevel level, HunterEntity hunter, double radius) {
        int allies = level.getEntitiesOfClass(HunterEntity.class, hunter.getBoundingBox().inflate(radius),
                ally -> ally != hunter && ally.isAlive() && HunterPresenceManager.isSocietyCombatant(ally)).size();
        int enemies = nearbyEnemyCount(level, hunter, radius);
        return enemies >= Math.max(2, allies) || allies <= 1;
    }

    private static int nearbyEnemyCount(ServerLevel level, HunterEntity hunter, double radius) {
        return nearbyEnemies(level, hunter.getBoundingBox().inflate(radius), hunter).size();
    }

    /**
     * Returns a new ArrayList so callers can add the primary target and sort without touching the
     * list the level returned.
     */
    private static List<LivingEntity> nearbyEnemies(ServerLevel level, AABB area, HunterEntity hunter) {
        return new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> validEnemy(hunter, entity)));
    }

    /**
     * Nearest valid enemy by squared distance within range, or null when there is none.
     */
    private static LivingEntity nearestEnemy(ServerLevel level, HunterEntity hunter, double range) {
        return level.getEntitiesOfClass(LivingEntity.class, hunter.getBoundingBox().inflate(range),
                        entity -> validEnemy(hunter, entity)).stream()
                .min(Comparator.comparingDouble(hunter::distanceToSqr)).orElse(null);
    }

    /**
     * An enemy is a different, living entity that HunterThreatRules marks hostile and that
     * HunterVisibilityManager says the hunter can detect; every skill uses this to decide whom to
     * hit.
     */
    private static boolean validEnemy(HunterEntity hunter, LivingEntity entity) {
        return entity != null
                && entity != hunter
                && entity.isAlive()
                && HunterThreatRules.isHostile(hunter, entity)
                && HunterVisibilityManager.canDetect(hunter, entity);
    }

    /**
     * Damage is attack × scale, at least 1 and at most cap, where attack is the hunter's
     * ATTACK_DAMAGE but never below 2. Example: attack 40 at scale 2.05 gives 82, under the 210
     * cap. It is dealt as a mob attack from the hunter, and invalid targets are skipped.
     */
    private static void damage(HunterEntity hunter, LivingEntity target, double scale, double cap) {
        if (!validEnemy(hunter, target)) return;
        double attack = Math.max(2.0D, HunterThreatRules.attributeOrDefault(hunter, Attributes.ATTACK_DAMAGE, 2.0D));
        double amount = Math.min(cap, Math.max(1.0D, attack * scale));
        target.hurt(hunter.damageSources().mobAttack(hunter), (float) amount);
    }

    /**
     * Knocks the victim away from the hunter, keeping 25% of its velocity. When the two stand at
     * the same spot it uses the hunter's horizontal facing, and when that is zero too it uses +X.
     */
    private static void launchAway(HunterEntity hunter, LivingEntity victim, double horizontalStrength, double y) {
        Vec3 away = horizontal(victim.position().subtract(hunter.position()));
        if (away.lengthSqr() < 0.001D) away = horizontal(hunter.getLookAngle());
        if (away.lengthSqr() < 0.001D) away = new Vec3(1.0D, 0.0D, 0.0D);
        victim.setDeltaMovement(victim.getDeltaMovement().scale(0.25D)
                .add(away.normalize().scale(horizontalStrength)).add(0.0D, y, 0.0D));
        victim.hasImpulse = true;
        if (victim instanceof ServerPlayer player) player.hurtMarked = true;
    }

    /**
     * Spawns an authority aura on the target and records its UUID under the owner; it is recorded
     * only when the spawn succeeded, so the owner's set holds only auras that exist.
     */
    private static RulersAuthorityAuraEntity spawnOwnedAuthorityAura(ServerLevel level,
                                                                     Entity target,
                                                                     UUID ownerId,
                                                                     boolean authority,
                                                                     boolean resisted) {
        if (level == null || target == null || ownerId == null) return null;
        RulersAuthorityAuraEntity aura = RulersAuthorityAuraEntity.spawn(level, target, authority, resisted);
        if (aura != null) {
            ACTIVE_AURAS.computeIfAbsent(ownerId, ignored -> new HashSet<>()).add(aura.getUUID());
        }
        return aura;
    }

    private static RulersAuthorityAuraEntity spawnTimedAuthorityAura(ServerLevel level,
                                                                     Entity target,
                                                                     UUID ownerId,
                                                                     int lifetime,
                                                                     boolean authority,
                                                                     boolean resisted) {
        RulersAuthorityAuraEntity aura = spawnOwnedAuthorityAura(level, target, ownerId, authority, resisted);
        if (aura == null) return null;
        UUID auraId = aura.getUUID();
        // Discard the aura after 'lifetime' ticks (at least two).
        SololevelingMod.queueServerWork(level.getServer(), Math.max(2, lifetime),
                () -> discardAura(level, ownerId, auraId));
        return aura;
    }

    /**
     * Discards the aura entity when it is still loaded, then drops its UUID from the owner's set,
     * and removes the set once it is empty so the map does not keep empty entries.
     */
    private static void discardAura(ServerLevel level, UUID ownerId, UUID auraId) {
        if (level == null || ownerId == null || auraId == null) return;
        Entity raw = level.getEntity(auraId);
        if (raw instanceof RulersAuthorityAuraEntity) raw.discard();
        var set = ACTIVE_AURAS.get(ownerId);
        if (set != null) {
            set.remove(auraId);
            if (set.isEmpty()) ACTIVE_AURAS.remove(ownerId);
        }
    }

    /**
     * Takes the owner's whole set out of the map first, then discards each aura still loaded.
     */
    private static void discardOwnedAuras(ServerLevel level, UUID ownerId) {
        if (level == null || ownerId == null) return;
        var set = ACTIVE_AURAS.remove(ownerId);
        if (set == null) return;
        for (UUID auraId : set) {
            Entity raw = level.getEntity(auraId);
            if (raw instanceof RulersAuthorityAuraEntity) raw.discard();
        }
    }

    /**
     * Cleans up whatever session the owner currently has, using that session's own id.
     */
    private static void cleanupCapture(ServerLevel level, UUID ownerId) {
        CaptureSession session = ACTIVE_CAPTURES.get(ownerId);
        if (session != null) cleanupCapture(level, ownerId, session.id());
    }

    /**
     * Acts only when the id matches the current session, so a cleanup queued for an older capture
     * cannot end a newer one; removing the session also discards the auras it recorded.
     */
    private static void cleanupCapture(ServerLevel level, UUID ownerId, String sessionId) {
        CaptureSession session = ACTIVE_CAPTURES.get(ownerId);
        if (session == null || !session.id().equals(sessionId)) return;
        ACTIVE_CAPTURES.remove(ownerId);
        for (UUID auraId : session.auraIds()) discardAura(level, ownerId, auraId);
    }

    private static double estimateThreat(LivingEntity entity) {
        if (entity instanceof HunterEntity hunter && HunterPresenceManager.isSocietyCombatant(hunter)) {
            long power = hunter.getPersistentData().getLong("hs_power");
            if (power > 0L) return power;
        }
        if (entity instanceof ServerPlayer player) {
            int rank = HunterProgress.hunterRank(player);
            if (rank <= 0) rank = rankScore(HunterProgress.rank(player));
            int level = Math.max(1, HunterProgress.level(player));
            double statSum = 0.0D;
            Optional<SololevelingModVariables.PlayerVariables> vars = player.getCapability(
                    SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            if (vars != null && vars.isPresent()) {
                SololevelingModVariables.PlayerVariables value = vars.get();
                statSum = Math.max(0.0D, value.Strength) + Math.max(0.0D, value.Vitality)
                        + Math.max(0.0D, value.Intelligence) + Math.max(0.0D, value.Speed)
                        + Math.max(0.0D, value.perception);
            }
            long rankBase = switch (Math.max(1, Math.min(6, rank))) {
                case 2 -> 260L;
                case 3 -> 540L;
                case 4 -> 1050L;
                case 5 -> 2100L;
                case 6 -> 4400L;
                default -> 120L;
            };
            double levelFactor = 0.85D + level * 0.015D + Math.pow(level / 100.0D, 1.35D) * 0.90D;
            double statFactor = 1.0D + Math.log1p(statSum / 250.0D) * 0.55D + statSum / 4000.0D;
            double result = rankBase * levelFactor * statFactor;
            if (Double.isFinite(result)) return Math.max(1.0D, result);
        }
        double health = Math.max(1.0D, entity.getMaxHealth());
        double armor = Math.max(0.0D, HunterThreatRules.attributeOrDefault(entity, Attributes.ARMOR, 0.0D));
        double attack = Math.max(1.0D, HunterThreatRules.attributeOrDefault(entity, Attributes.ATTACK_DAMAGE, 1.0D));
        return health * (4.0D + armor * 0.28D) + attack * 38.0D;
    }

    private static int rankScore(String rank) {
        if (rank == null) return 1;
        return switch (rank.trim().toUpperCase(Locale.ROOT)) {
            case "S" -> 6;
            case "A" -> 5;
            case "B" -> 4;
            case "C" -> 3;
            case "D" -> 2;
            default -> 1;
        };
    }

    /**
     * Fatigue read from hs_ai_fatigue and clamped to 0–100; a missing tag reads as 0.
     */
    private static int fatigue(HunterEntity hunter) {
        return clamp(hunter.getPersistentData().getInt("hs_ai_fatigue"), 0, 100);
    }

    /**
     * Level clamped to 1–100 and divided by 100: level 0 gives 0.01, level 150 gives 1.0.
     */
    private static double mastery(SocietyHunterProfile profile) {
        return clamp(Math.max(1, Math.min(100, profile.level)) / 100.0D, 0.01D, 1.0D);
    }

    /**
     * Health divided by max health (with max health floored at 1) and clamped to 0–1; a null
     * entity gives 0.
     */
    private static double healthRatio(LivingEntity entity) {
        return entity == null ? 0.0D : clamp(entity.getHealth() / Math.max(1.0F, entity.getMaxHealth()), 0.0D, 1.0D);
    }

    /**
     * Builds a repeatable generator from the time argument, a per-call-site salt and the actor's
     * and target's UUID bits. Identical inputs always give the same draws, and a null target
     * simply leaves out its bits.
     */
    private static Random seededRandom(Entity actor, Entity target, long now, long salt) {
        long seed = now ^ salt
                ^ actor.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(actor.getUUID().getLeastSignificantBits(), 17);
        if (target != null) {
            seed ^= Long.rotateLeft(target.getUUID().getMostSignificantBits(), 31);
        }
        return new Random(seed);
    }

    /**
     * Drops the vertical component; the callers normalize the result only after checking that its
     * length is not near zero.
     */
    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0.0D, vector.z);
    }

    /**
     * Maps the profile to its vessel identity string, or an empty string, which bind treats as "no
     * vessel".
     */
    private static String vesselIdentity(SocietyHunterProfile profile) {
        if (isThomas(profile)) return THOMAS_IDENTITY;
        if (isLiu(profile)) return LIU_IDENTITY;
        if (isGoGunhee(profile)) return GO_GUNHEE_IDENTITY;
        return "";
    }

    /**
     * Trims only the value; the expected name must already be trimmed and non-null.
     */
    private static boolean equalsName(String value, String expected) {
        return value != null && expected.equalsIgnoreCase(value.trim());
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
     * State of one capture: a unique id, the captured and aura UUIDs (copied with List.copyOf, so
     * the queued tasks read an unchanging list) and the tick after which pullCaptured ends the
     * session.
     */
    private record CaptureSession(String id, List<UUID> targetIds, List<UUID> auraIds, long untilTick) {
    }
}

/*
 * Tracks, per online player, how they stand toward each hunter entity. It gates player hits on
 * hunters through a two-hit probe, a click-to-confirm prompt and a short countdown, or starts
 * combat at once when the hunter is already hostile. Damage and kills from sanctioned,
 * non-self-defense fights are collected as incidents with witnesses and reported to the reputation
 * system after a delay. The mutable state lives in static maps keyed by player UUID and is not
 * persisted. `tick` must run every server tick to advance countdowns, end idle fights, expire
 * prompts, push relation snapshots to the client and report due incidents.
 */
package com.welrebex.huntersociety.combat;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import com.welrebex.huntersociety.reputation.HunterReputationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.HunterEntity;

/**
 * Server-side source of truth for player-to-hunter combat relationships.
 */
public final class HunterCombatRelationManager {
    /**
     * All durations are in game ticks, 20 per second: 60 is three seconds and 600 is thirty.
     * `INCIDENT_REPORT_DELAY` of 6000 is five minutes after the most recent hit or kill.
     */
    private static final long ATTACK_PROBE_WINDOW = 60L;
    private static final long PROMPT_LIFETIME = 200L;
    private static final long COMBAT_COUNTDOWN = 60L;
    private static final long DISENGAGE_AFTER = 600L;
    private static final long INCIDENT_REPORT_DELAY = 6_000L;
    private static final long RELATION_SYNC_INTERVAL = 20L;
    private static final double WITNESS_RADIUS = 32.0D;
    private static final double RELATION_SYNC_RADIUS = 128.0D;

    public enum RelationState {
        NEUTRAL,
        ALLY,
        HOSTILE
    }

    public enum DamageDecision {
        ALLOW,
        BLOCK
    }

    /**
     * One entry per player UUID, created lazily by `state` whenever any query touches the player,
     * and dropped on logout or by `resetTransientState`.
     */
    private static final Map<UUID, PlayerState> PLAYER_STATES = new HashMap<>();
    /**
     * Keyed by attacker and victim profile id, so repeated hits on the same hunter accumulate into
     * one incident. The linked map makes reports run in creation order.
     */
    private static final Map<IncidentKey, CombatIncident> INCIDENTS = new LinkedHashMap<>();
    /**
     * Caches the reflective owner-getter lookup per runtime class, including classes that have
     * none, so each class is inspected once.
     */
    private static final Map<Class<?>, List<Method>> OWNER_METHOD_CACHE = new HashMap<>();

    private HunterCombatRelationManager() {}

    /**
     * Clears everything held in memory: sessions, prompts, allies, pending incidents and the
     * reflection cache. Unreported incidents are lost.
     */
    public static void resetTransientState() {
        PLAYER_STATES.clear();
        INCIDENTS.clear();
        OWNER_METHOD_CACHE.clear();
    }

    public static void onPlayerLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PLAYER_STATES.remove(player.getUUID());
    }

    /**
     * Ends every tracked fight for this player, releasing the hunter's targeting and the player's
     * summons, then wipes prompts, probes and temporary allies and turns alliance mode off.
     * Iterating over a copy keeps the loop independent of the later `clear`. Hunters that can no
     * longer be found are only forgotten.
     */
    public static void resetCombatForPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerState state = state(player);
        for (CombatSession session : new ArrayList<>(state.combat.values())) {
            HunterEntity hunter = findHunter(player, session.relationKey, session.entityId);
            if (hunter != null) {
                endCombat(player, hunter);
            }
        }
        state.combat.clear();
        state.pending.clear();
        state.probes.clear();
        state.temporaryAllies.clear();
        state.allianceMode = false;
        // Forced so the client sees the reset at once instead of waiting for the periodic sync.
        syncRelations(player, true);
    }

    /**
     * Reading the flag also creates the player's state entry if it did not exist yet.
     */
    public static boolean isAllianceMode(ServerPlayer player) {
        return player != null && state(player).allianceMode;
    }

    public static void toggleAllianceMode(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerState state = state(player);
        state.allianceMode = !state.allianceMode;
        // The `true` flag sends the text to the action bar rather than to chat.
        player.displayClientMessage(
                Component.translatable(state.allianceMode
                        ? "message.hunter_society.alliance_mode.on"
                        : "message.hunter_society.alliance_mode.off")
                        .withStyle(state.allianceMode ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                true
        );
        syncRelations(player, true);
    }

    /**
     * Returns false only when nothing applies: invalid input, a dead hunter or alliance mode off.
     * A refusal because of combat still returns true, since the request was handled and the player
     * was told why.
     */
    public static boolean toggleTemporaryAlly(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null || !hunter.isAlive()) {
            return false;
        }
        PlayerState state = state(player);
        if (!state.allianceMode) {
            return false;
        }

        UUID key = relationKey(hunter);
        // Any hostility, pending countdown or recent provocation blocks toggling, so a hunter
        // can't be made an ally mid-fight.
        if (isCombatActive(player, hunter) || isCountdownActive(player, hunter) || isHunterAggressiveToPlayer(player, hunter)) {
            player.sendSystemMessage(
                    Component.translatable("message.hunter_society.alliance_mode.combat_blocked", displayName(hunter))
                            .withStyle(ChatFormatting.RED)
            );
            return true;
        }

        // `remove` returning true means the hunter was already an ally, so the same call toggles
        // it off.
        if (state.temporaryAllies.remove(key)) {
            player.sendSystemMessage(
                    Component.translatable("message.hunter_society.alliance_mode.removed", displayName(hunter))
                            .withStyle(ChatFormatting.GRAY)
            );
        } else {
            state.temporaryAllies.add(key);
            // Becoming an ally discards half-finished attack probes and prompts for this hunter
            // and stands down any lingering aggression and summon targeting.
            clearAttackIntent(state, key);
            endCombat(player, hunter);
            player.sendSystemMessage(
                    Component.translatable("message.hunter_society.alliance_mode.added", displayName(hunter))
                            .withStyle(ChatFormatting.GREEN)
            );
        }
        syncRelations(player, true);
        return true;
    }

    /**
     * Decides whether a player's hit on a hunter lands. Existing sessions come first, then hunter
     * aggression, then the probe-and-prompt path for unprovoked attacks. A null argument always
     * blocks.
     */
    public static DamageDecision handlePlayerDamageAttempt(
            ServerPlayer player,
            HunterEntity hunter,
            DamageSource source,
            float amount
    ) {
        if (player == null || hunter == null || source == null) {
            return DamageDecision.BLOCK;
        }

        PlayerState state = state(player);
        UUID key = relationKey(hunter);
        CombatSession session = state.combat.get(key);
        long now = player.serverLevel().getGameTime();

        if (session != null) {
            // Only a started session past its countdown lets damage through. Each landed hit
            // refreshes `lastPlayerAttackTick`, which keeps the fight from timing out in `tick`.
            if (session.started && now >= session.countdownUntil) {
                session.lastPlayerAttackTick = now;
                return DamageDecision.ALLOW;
            }
            // Countdown attacks are intentionally ineffective, but never spawn a
            // second prompt while a fight is pending/active.
            return DamageDecision.BLOCK;
        }

        // A hunter already targeting or recently provoked by the player lets the hit through. If
        // the provocation came from this player, combat starts immediately.
        if (isHunterAggressiveToPlayer(player, hunter)) {
            if (wasProvokedByPlayer(player, hunter)) {
                startImmediateProvokedCombat(player, hunter);
            } else {
                // Only a provocation by this player starts combat immediately;
                // otherwise the player fights back in self-defense.
                markSelfDefense(player, hunter);
            }
            return DamageDecision.ALLOW;
        }

        // Unprovoked attacks count only when the player hits in person and is looking at the
        // hunter. Projectiles and summons fall out here.
        if (!isDirectPlayerAttack(player, source) || !isAimedAt(player, hunter)) {
            return DamageDecision.BLOCK;
        }

        // Do not raise a new confirmation prompt while one is still pending.
        if (state.hasAnyPending(now)) {
            return DamageDecision.BLOCK;
        }

        AttackProbe probe = state.probes.computeIfAbsent(key, ignored -> new AttackProbe());
        // Attempts more than `ATTACK_PROBE_WINDOW` ticks apart restart the count. For example,
        // hits at tick 100 and 140 (gap 40) reach two attempts and raise a prompt. Hits at 100 and
        // 170 (gap 70) reset the count, leaving one attempt and no prompt.
        if (probe.lastAttemptTick == Long.MIN_VALUE || now - probe.lastAttemptTick > ATTACK_PROBE_WINDOW) {
            probe.attempts = 0;
        }
        probe.lastAttemptTick = now;
        probe.attempts++;
        if (probe.attempts < 2) {
            // The first attempt is only blocked; the second eligible attempt raises
            // the consent prompt. The hit itself stays cancelled either way.
            return DamageDecision.BLOCK;
        }
        // The count is zeroed after prompting, so a later prompt again needs two fresh attempts.
        probe.attempts = 0;
        createAttackPrompt(player, hunter, key, now);
        return DamageDecision.BLOCK;
    }

    /**
     * The token is removed before any check, so each token works once even if the confirmation
     * then fails.
     */
    public static boolean confirmAttack(ServerPlayer player, String token) {
        if (player == null || token == null || token.isBlank()) {
            return false;
        }
        PlayerState state = state(player);
        PendingPrompt pending = state.pending.remove(token);
        if (pending == null) {
            return false;
        }
        long now = player.serverLevel().getGameTime();
        // Expiry is checked here as well because `tick` may not have purged the prompt yet.
        if (now > pending.expiresTick) {
            return false;
        }
        HunterEntity hunter = findHunter(player, pending.relationKey, pending.entityId);
        // The hunter must be alive and within 64 blocks, compared as squared distance.
        if (hunter == null || !hunter.isAlive() || player.distanceToSqr(hunter) > 64.0D * 64.0D) {
            player.sendSystemMessage(Component.translatable("message.hunter_society.combat.target_unavailable").withStyle(ChatFormatting.RED));
            return false;
        }
        // Drops any other prompts aimed at the same hunter so they can't create a second session.
        state.pending.values().removeIf(other -> other.relationKey.equals(pending.relationKey));
        state.temporaryAllies.remove(pending.relationKey);
        // Starts a countdown session: `started` is false until `tick` reaches `countdownUntil`.
        // `lastPlayerAttackTick` is set to the same tick so the disengage timer measures from the
        // end of the countdown.
        CombatSession session = new CombatSession(pending.relationKey, hunter.getUUID(), false, now + COMBAT_COUNTDOWN, now + COMBAT_COUNTDOWN);
        state.combat.put(pending.relationKey, session);
        player.sendSystemMessage(Component.translatable("message.hunter_society.combat.confirmed", displayName(hunter)).withStyle(ChatFormatting.GOLD));
        syncRelations(player, true);
        return true;
    }

    /**
     * Unlike `confirmAttack`, an expired but not yet purged token can still be cancelled. It also
     * clears the attack probe for that hunter.
     */
    public static boolean cancelAttack(ServerPlayer player, String token) {
        if (player == null || token == null || token.isBlank()) {
            return false;
        }
        PlayerState state = state(player);
        PendingPrompt pending = state.pending.remove(token);
        if (pending == null) {
            return false;
        }
        clearAttackIntent(state, pending.relationKey);
        player.sendSystemMessage(Component.translatable("message.hunter_society.combat.cancelled").withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * A started fight is left alone. A countdown session or no session is replaced by a
     * self-defense session that is active immediately, because the constructor sets `started` from
     * `selfDefense`. Damage in such sessions never produces incidents or opinion loss.
     */
    public static void markSelfDefense(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return;
        }
        PlayerState state = state(player);
        UUID key = relationKey(hunter);
        CombatSession existing = state.combat.get(key);
        if (existing != null && existing.started) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        state.temporaryAllies.remove(key);
        state.pending.values().removeIf(pending -> pending.relationKey.equals(key));
        state.combat.put(key, new CombatSession(key, hunter.getUUID(), true, now, now));
        player.displayClientMessage(
                Component.translatable("message.hunter_society.combat.self_defense", displayName(hunter))
                        .withStyle(ChatFormatting.RED),
                true
        );
        commandOwnedSummons(player, hunter);
        syncRelations(player, true);
    }

    /**
     * Active means started and past the countdown tick. Sessions created as started use the
     * current tick as their countdown, so they are active at once.
     */
    public static boolean isCombatActive(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return false;
        }
        CombatSession session = state(player).combat.get(relationKey(hunter));
        return session != null && session.started && player.serverLevel().getGameTime() >= session.countdownUntil;
    }

    /**
     * True only during a confirmed attack's countdown. Sessions that begin started never count as
     * a countdown.
     */
    public static boolean isCountdownActive(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return false;
        }
        CombatSession session = state(player).combat.get(relationKey(hunter));
        return session != null && !session.started;
    }

    /**
     * Hostility and countdowns override every ally source. Otherwise an ally is a temporary ally,
     * a raid ally from `GateEntryManager`, or a hunter whose profile's `slrGuildId` equals the
     * player's guild id. A player with no guild is never a guild ally.
     */
    public static boolean isGameplayAlly(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null || isCombatActive(player, hunter) || isCountdownActive(player, hunter)
                || isHunterAggressiveToPlayer(player, hunter)) {
            return false;
        }
        UUID key = relationKey(hunter);
        PlayerState state = state(player);
        if (state.temporaryAllies.contains(key) || GateEntryManager.areRaidAllies(player, hunter)) {
            return true;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile pp = data.getOrCreatePlayerProfile(player.getUUID());
        SocietyHunterProfile hp = HunterPresenceManager.profileFor(data, hunter);
        return pp.guildId != null && hp != null && pp.guildId.equals(hp.slrGuildId);
    }

    /**
     * Called with no null check of its own: the helpers return false on null, so null input yields
     * `NEUTRAL`. The enum ordinal is what `syncRelations` sends to the client, so reordering the
     * constants changes the bytes the client receives.
     */
    public static RelationState relationState(ServerPlayer player, HunterEntity hunter) {
        // Hostility takes precedence over any ally entry.
        if (isCombatActive(player, hunter) || isHunterAggressiveToPlayer(player, hunter)) {
            return RelationState.HOSTILE;
        }
        if (isGameplayAlly(player, hunter)) {
            return RelationState.ALLY;
        }
        return RelationState.NEUTRAL;
    }

    public static boolean isHunterAggressiveToPlayer(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return false;
        }
        if (hunter.getTarget() == player) {
            return true;
        }
        return wasProvokedByPlayer(player, hunter);
    }

    /**
     * Reads provocation markers stored on the hunter's persistent data: the aggressor's UUID as a
     * string and the game tick of the last aggression. A missing tick reads as 0 and is rejected.
     * For example, with last 1000, tick 1500 is provoked (500 < 600) and tick 1600 is not.
     */
    private static boolean wasProvokedByPlayer(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return false;
        }
        CompoundTag tag = hunter.getPersistentData();
        if (!player.getUUID().toString().equals(tag.getString("hs_last_aggressor"))) {
            return false;
        }
        long last = tag.getLong("hs_last_aggression_tick");
        long now = hunter.level().getGameTime();
        return last > 0L && now - last < DISENGAGE_AFTER;
    }

    /**
     * Any existing session, including a countdown, is kept as is. A new one is marked started by
     * hand because the constructor only starts self-defense sessions. It is not self-defense, so
     * its damage will be recorded as an incident.
     */
    private static void startImmediateProvokedCombat(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return;
        }
        PlayerState state = state(player);
        UUID key = relationKey(hunter);
        if (state.combat.containsKey(key)) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        CombatSession session = new CombatSession(key, hunter.getUUID(), false, now, now);
        session.started = true;
        state.combat.put(key, session);
        state.temporaryAllies.remove(key);
        state.pending.values().removeIf(pending -> pending.relationKey.equals(key));
        commandOwnedSummons(player, hunter);
        syncRelations(player, true);
    }

    /**
     * Players are tested first because a `ServerPlayer` is also a `LivingEntity`. For other living
     * entities, hostility comes from the combat state of the online player that owns them.
     */
    public static boolean explicitHostility(Entity first, Entity second) {
        if (first instanceof ServerPlayer player && second instanceof HunterEntity hunter) {
            return isCombatActive(player, hunter);
        }
        if (second instanceof ServerPlayer player && first instanceof HunterEntity hunter) {
            return isCombatActive(player, hunter);
        }
        if (first instanceof LivingEntity living && second instanceof HunterEntity hunter) {
            ServerPlayer owner = resolveOwningPlayer(living);
            return owner != null && isCombatActive(owner, hunter);
        }
        if (second instanceof LivingEntity living && first instanceof HunterEntity hunter) {
            ServerPlayer owner = resolveOwningPlayer(living);
            return owner != null && isCombatActive(owner, hunter);
        }
        return false;
    }

    /**
     * Only entities that `HunterThreatRules.isFriendlyShadow` accepts may hurt a hunter, and only
     * while their owner's fight with that hunter is active.
     */
    public static boolean maySummonDamageHunter(LivingEntity attacker, HunterEntity hunter) {
        if (attacker == null || hunter == null || !HunterThreatRules.isFriendlyShadow(attacker)) {
            return false;
        }
        ServerPlayer owner = resolveOwningPlayer(attacker);
        return owner != null && isCombatActive(owner, hunter);
    }

    public static boolean maySummonTarget(LivingEntity attacker, HunterEntity hunter) {
        return maySummonDamageHunter(attacker, hunter);
    }

    /**
     * Returns only online players. It first tries the cached public owner getters in order, then a
     * fixed list of persistent-data keys stored either as UUID tags or as UUID strings. The first
     * candidate that resolves to an online player wins, and any failure just moves on to the next
     * candidate.
     */
    public static ServerPlayer resolveOwningPlayer(Entity entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        MinecraftServer server = entity.level().getServer();
        if (server == null) {
            return null;
        }

        // Reflection errors and exceptions thrown by the getters are swallowed so one broken
        // getter doesn't stop the lookup.
        for (Method method : ownerMethods(entity.getClass())) {
            try {
                Object value = method.invoke(entity);
                ServerPlayer resolved = ownerValue(server, value);
                if (resolved != null) {
                    return resolved;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        CompoundTag tag = entity.getPersistentData();
        for (String key : List.of("Owner", "OwnerUUID", "owner", "ownerUUID", "owner_uuid",
                "Caster", "caster", "Summoner", "summoner")) {
            try {
                if (tag.hasUUID(key)) {
                    ServerPlayer ownerPlayer = server.getPlayerList().getPlayer(tag.getUUID(key));
                    if (ownerPlayer != null) {
                        return ownerPlayer;
                    }
                }
                // Keys that are missing or not strings read as blank and are skipped. A malformed
                // UUID string throws `IllegalArgumentException`, which is caught so the next key
                // is tried.
                String raw = tag.getString(key);
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                ServerPlayer ownerPlayer = server.getPlayerList().getPlayer(UUID.fromString(raw));
                if (ownerPlayer != null) {
                    return ownerPlayer;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * A player's own hit refreshes the disengage timer. Summon damage in `recordOwnedSummonDamage`
     * does not, so a fight can time out while only summons keep attacking.
     */
    public static void recordPlayerDamage(ServerPlayer player, HunterEntity hunter, float amount) {
        recordAuthorizedDamage(player, hunter, amount, true);
    }

    public static void recordOwnedSummonDamage(ServerPlayer player, HunterEntity hunter, float amount) {
        recordAuthorizedDamage(player, hunter, amount, false);
    }

    private static void recordAuthorizedDamage(ServerPlayer player, HunterEntity hunter, float amount, boolean refreshPlayerIntent) {
        if (player == null || hunter == null || amount <= 0.0F || player.getServer() == null) {
            return;
        }
        PlayerState state = state(player);
        CombatSession session = state.combat.get(relationKey(hunter));
        // Damage outside a started session is ignored.
        if (session == null || !session.started) {
            return;
        }
        if (refreshPlayerIntent) {
            session.lastPlayerAttackTick = player.serverLevel().getGameTime();
        }
        // Self-defense fights still refresh the timer above but skip incident and opinion
        // bookkeeping.
        if (session.selfDefense) {
            return;
        }
        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        SocietyHunterProfile victim = HunterPresenceManager.profileFor(data, hunter);
        if (victim == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        IncidentKey incidentKey = new IncidentKey(player.getUUID(), victim.hunterId);
        // Each hit increments the count, adds to the total damage and pushes `reportAtTick` to
        // 6000 ticks after this hit. The report therefore waits until hitting has stopped for that
        // long.
        CombatIncident incident = INCIDENTS.computeIfAbsent(incidentKey,
                ignored -> new CombatIncident(player.getUUID(), victim.hunterId, victim.name, now));
        incident.hits++;
        incident.damage += Math.max(0.0F, amount);
        incident.maxHealth = Math.max(1.0F, hunter.getMaxHealth());
        incident.lastHitTick = now;
        incident.reportAtTick = now + INCIDENT_REPORT_DELAY;
        captureWitnesses(player, hunter, victim, incident, data);

        // Opinion loss scales with the hit's share of max health times 24, plus one, clamped to
        // 1..8. For example, 5 damage on a 40-health hunter gives ceil(3.0)=3, so the loss is 4. A
        // 40-damage hit gives 25, clamped to 8.
        int personalLoss = Math.max(1, Math.min(8, 1 + (int) Math.ceil(Math.max(0.0F, amount)
                / Math.max(1.0F, hunter.getMaxHealth()) * 24.0F)));
        victim.adjustPlayerOpinion(player.getUUID(), -personalLoss);
        data.putHunterProfile(victim);
        data.setDirty();
    }

    /**
     * Skipped only when this fight is a self-defense session. A kill with no session at all still
     * creates or updates an incident.
     */
    public static void recordHunterKilled(ServerPlayer player, HunterEntity hunter, SocietyHunterProfile victim) {
        if (player == null || hunter == null || victim == null || player.getServer() == null) {
            return;
        }
        CombatSession session = state(player).combat.get(relationKey(hunter));
        if (session != null && session.selfDefense) {
            return;
        }
        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        long now = player.serverLevel().getGameTime();
        IncidentKey key = new IncidentKey(player.getUUID(), victim.hunterId);
        CombatIncident incident = INCIDENTS.computeIfAbsent(key,
                ignored -> new CombatIncident(player.getUUID(), victim.hunterId, victim.name, now));
        incident.killed = true;
        // Raising damage to at least max health makes the reported damage ratio 1.0 for any kill.
        incident.damage = Math.max(incident.damage, Math.max(1.0F, hunter.getMaxHealth()));
        incident.maxHealth = Math.max(1.0F, hunter.getMaxHealth());
        incident.lastHitTick = now;
        incident.reportAtTick = now + INCIDENT_REPORT_DELAY;
        // The dead victim is removed from its own incident's witnesses, and nearby witnesses are
        // collected with the victim excluded.
        incident.witnesses.remove(victim.hunterId);
        captureNearbyWitnesses(player, hunter, incident, data, victim.hunterId);

        victim.adjustPlayerOpinion(player.getUUID(), -30);
        data.putHunterProfile(victim);
        data.setDirty();
    }

    /**
     * The order matters. Stale aggression is cleared and expired prompts and probes are purged
     * before sessions advance, and incidents are processed after all players. `now` comes from the
     * overworld clock.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerState state = state(player);
            cleanupExpiredHunterAggression(player, now);
            state.pending.entrySet().removeIf(entry -> now > entry.getValue().expiresTick);
            // Probes are dropped after 200 idle ticks. That is longer than the 60-tick window, so
            // within that time an old probe is reset by the window check rather than removed.
            state.probes.entrySet().removeIf(entry -> now - entry.getValue().lastAttemptTick > PROMPT_LIFETIME);

            Iterator<Map.Entry<UUID, CombatSession>> iterator = state.combat.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, CombatSession> entry = iterator.next();
                CombatSession session = entry.getValue();
                HunterEntity hunter = findHunter(player, entry.getKey(), session.entityId);
                // A hunter that is dead or can't be found near the player ends the session
                // silently, without `endCombat` or a message.
                if (hunter == null || !hunter.isAlive()) {
                    iterator.remove();
                    continue;
                }
                if (!session.started) {
                    long remaining = session.countdownUntil - now;
                    if (remaining <= 0L) {
                        session.started = true;
                        session.lastPlayerAttackTick = now;
                        beginCombat(player, hunter);
                        player.displayClientMessage(
                                Component.translatable("message.hunter_society.combat.started", displayName(hunter))
                                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                                true
                        );
                        syncRelations(player, true);
                    } else {
                        // Rounds the remaining ticks up to whole seconds, with a minimum of 1. For
                        // example, 60 ticks gives 79/20=3, 41 gives 3 and 40 gives 2. The message
                        // is sent only when the number changes, and `lastCountdownSecond` starting
                        // at -1 guarantees the first one.
                        int seconds = (int) Math.max(1L, (remaining + 19L) / 20L);
                        if (seconds != session.lastCountdownSecond) {
                            session.lastCountdownSecond = seconds;
                            player.displayClientMessage(
                                    Component.translatable("message.hunter_society.combat.countdown", seconds)
                                            .withStyle(ChatFormatting.GOLD),
                                    true
                            );
                        }
                    }
                    continue;
                }

                // Ends a fight after 600 ticks without a hit from the player. Hits by summons
                // don't reset this timer.
                if (now - session.lastPlayerAttackTick >= DISENGAGE_AFTER) {
                    endCombat(player, hunter);
                    iterator.remove();
                    player.displayClientMessage(
                            Component.translatable("message.hunter_society.combat.ended", displayName(hunter))
                                    .withStyle(ChatFormatting.GRAY),
                            true
                    );
                    syncRelations(player, true);
                }
            }

            // Periodic unforced sync, about once per second. `syncRelations` skips sending when
            // nothing changed.
            if (state.lastSyncTick == Long.MIN_VALUE || now - state.lastSyncTick >= RELATION_SYNC_INTERVAL) {
                syncRelations(player, false);
                state.lastSyncTick = now;
            }
        }
        processIncidentReports(server, now);
    }

    /**
     * For live hunters within 128 blocks that have no session with this player, clears leftover
     * targeting and the provocation markers once this player's last aggression is at least 600
     * ticks old. A fresh provocation is left in place, so the hunter stays hostile.
     */
    private static void cleanupExpiredHunterAggression(ServerPlayer player, long now) {
        if (player == null) {
            return;
        }
        AABB area = player.getBoundingBox().inflate(RELATION_SYNC_RADIUS);
        for (HunterEntity hunter : player.serverLevel().getEntitiesOfClass(HunterEntity.class, area, Entity::isAlive)) {
            UUID key = relationKey(hunter);
            CombatSession session = state(player).combat.get(key);
            if (session != null) {
                continue;
            }

            CompoundTag tag = hunter.getPersistentData();
            if (!player.getUUID().toString().equals(tag.getString("hs_last_aggressor"))) {
                continue;
            }
            long last = tag.getLong("hs_last_aggression_tick");
            if (last <= 0L || now - last < DISENGAGE_AFTER) {
                continue;
            }
            if (hunter.getTarget() == player) {
                hunter.setTarget(null);
            }
            hunter.setAggressive(false);
            if (hunter.getLastHurtByMob() == player) {
                hunter.setLastHurtByMob(null);
            }
            if (hunter.getLastHurtMob() == player) {
                hunter.setLastHurtMob(null);
            }
            hunter.setLastHurtByPlayer(null);
            tag.remove("hs_last_aggressor");
            tag.remove("hs_last_aggression_tick");
        }
    }

    /**
     * The hunter targets the player only if `HunterVisibilityManager` says it can detect them. The
     * presence notification and summon commands happen either way.
     */
    private static void beginCombat(ServerPlayer player, HunterEntity hunter) {
        if (HunterVisibilityManager.canDetect(hunter, player)) {
            hunter.setTarget(player);
            hunter.setAggressive(true);
        }
        if (player.getServer() != null) {
            HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
            HunterPresenceManager.onPlayerAttack(hunter, player, data);
        }
        commandOwnedSummons(player, hunter);
    }

    /**
     * Aggression and the player-hurt reference are cleared regardless of who caused them. The
     * provocation markers are removed only if this player was the recorded aggressor, so another
     * player's provocation survives.
     */
    private static void endCombat(ServerPlayer player, HunterEntity hunter) {
        UUID playerId = player.getUUID();
        if (hunter.getTarget() == player) {
            hunter.setTarget(null);
        }
        hunter.setAggressive(false);
        if (hunter.getLastHurtByMob() == player) {
            hunter.setLastHurtByMob(null);
        }
        if (hunter.getLastHurtMob() == player) {
            hunter.setLastHurtMob(null);
        }
        hunter.setLastHurtByPlayer(null);
        CompoundTag tag = hunter.getPersistentData();
        if (playerId.toString().equals(tag.getString("hs_last_aggressor"))) {
            tag.remove("hs_last_aggressor");
            tag.remove("hs_last_aggression_tick");
        }
        clearOwnedSummonTargets(player, hunter);
    }

    /**
     * Points every nearby friendly shadow owned by this player at the hunter. Non-`Mob` entities
     * can't be given targets and are skipped.
     */
    private static void commandOwnedSummons(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return;
        }
        AABB area = player.getBoundingBox().inflate(64.0D);
        for (LivingEntity living : player.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                area,
                entity -> entity != player && HunterThreatRules.isFriendlyShadow(entity)
        )) {
            ServerPlayer owner = resolveOwningPlayer(living);
            if (owner == player && living instanceof Mob mob) {
                mob.setTarget(hunter);
            }
        }
    }

    /**
     * Searches a wider radius than `commandOwnedSummons`, 96 against 64 blocks, to catch summons
     * that drifted away. Only summons still aimed at this hunter are reset.
     */
    private static void clearOwnedSummonTargets(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return;
        }
        AABB area = player.getBoundingBox().inflate(96.0D);
        for (LivingEntity living : player.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                area,
                entity -> entity != player && HunterThreatRules.isFriendlyShadow(entity)
        )) {
            ServerPlayer owner = resolveOwningPlayer(living);
            if (owner == player && living instanceof Mob mob && mob.getTarget() == hunter) {
                mob.setTarget(null);
            }
        }
    }

    private static void createAttackPrompt(ServerPlayer player, HunterEntity hunter, UUID key, long now) {
        PlayerState state = state(player);
        // The token is a random UUID without dashes. It is the key in `pending` and is embedded in
        // both clickable commands.
        String token = UUID.randomUUID().toString().replace("-", "");
        state.pending.put(token, new PendingPrompt(key, hunter.getUUID(), now + PROMPT_LIFETIME));
        Component yes = Component.translatable("message.hunter_society.combat.yes")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/hscombat confirm " + token)));
        Component no = Component.translatable("message.hunter_society.combat.no")
                .withStyle(style -> style.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/hscombat cancel " + token)));
        Component message = Component.translatable("message.hunter_society.combat.confirm_prompt", displayName(hunter))
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal("  "))
                .append(yes)
                .append(Component.literal("  "))
                .append(no);
        player.sendSystemMessage(message);
    }

    private static boolean isDirectPlayerAttack(ServerPlayer player, DamageSource source) {
        if (source == null || player == null) {
            return false;
        }
        // Both the causing and the direct entity must be the player, which rules out projectiles
        // and other indirect damage.
        if (source.getEntity() != player || source.getDirectEntity() != player) {
            return false;
        }
        String id = source.getMsgId();
        // Accepts a blank message id, or any id containing "player" in any letter case.
        return id == null || id.isBlank() || id.equals("player") || id.toLowerCase(Locale.ROOT).contains("player");
    }

    /**
     * Requires the hunter's box center to be within 9 blocks of the player's eyes and within the
     * look cone. A dot product of at least 0.88 means an angle of about 28 degrees or less. Zero
     * distance is rejected so `normalize` never sees a zero vector.
     */
    private static boolean isAimedAt(ServerPlayer player, HunterEntity hunter) {
        if (player == null || hunter == null) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 target = hunter.getBoundingBox().getCenter();
        Vec3 delta = target.subtract(eye);
        double distance = delta.length();
        if (distance <= 0.001D || distance > 9.0D) {
            return false;
        }
        double dot = player.getLookAngle().normalize().dot(delta.normalize());
        return dot >= 0.88D;
    }

    private static void captureWitnesses(
            ServerPlayer player,
            HunterEntity hunter,
            SocietyHunterProfile victim,
            CombatIncident incident,
            HunterSocietySavedData data
    ) {
        // A living victim counts as its own witness, so an assault can be reported even with no
        // bystanders.
        if (victim != null && victim.status != HunterLifeStatus.DEAD) {
            incident.witnesses.add(victim.hunterId);
        }
        captureNearbyWitnesses(player, hunter, incident, data, victim == null ? null : victim.hunterId);
    }

    /**
     * Bystanders are live society combatants within 32 blocks of the victim, with a profile that
     * is not dead, other than the excluded victim. They must have line of sight to either the
     * attacker or the victim. The witness set deduplicates repeats across hits.
     */
    private static void captureNearbyWitnesses(
            ServerPlayer player,
            HunterEntity hunter,
            CombatIncident incident,
            HunterSocietySavedData data,
            UUID excludedVictim
    ) {
        if (!(hunter.level() instanceof ServerLevel level)) {
            return;
        }
        AABB area = hunter.getBoundingBox().inflate(WITNESS_RADIUS);
        for (HunterEntity witness : level.getEntitiesOfClass(
                HunterEntity.class,
                area,
                entity -> entity != hunter && entity.isAlive() && HunterPresenceManager.isSocietyCombatant(entity)
        )) {
            SocietyHunterProfile profile = HunterPresenceManager.profileFor(data, witness);
            if (profile == null || profile.status == HunterLifeStatus.DEAD
                    || (excludedVictim != null && excludedVictim.equals(profile.hunterId))) {
                continue;
            }
            if (witness.hasLineOfSight(player) || witness.hasLineOfSight(hunter)) {
                incident.witnesses.add(profile.hunterId);
            }
        }
    }

    /**
     * Only incidents whose report time has passed are handled, and each is removed whether or not
     * it was reported. Witnesses are recounted at report time, so those who died or retired since
     * do not count. With no valid witness, nothing is reported.
     */
    private static void processIncidentReports(MinecraftServer server, long now) {
        if (INCIDENTS.isEmpty()) {
            return;
        }
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        Iterator<Map.Entry<IncidentKey, CombatIncident>> iterator = INCIDENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            CombatIncident incident = iterator.next().getValue();
            if (now < incident.reportAtTick) {
                continue;
            }
            SocietyHunterProfile victim = data.getHunterProfile(incident.victimId);
            if (victim == null) {
                iterator.remove();
                continue;
            }
            int survivingWitnesses = 0;
            for (UUID witnessId : incident.witnesses) {
                SocietyHunterProfile witness = data.getHunterProfile(witnessId);
                if (witness != null && witness.status != HunterLifeStatus.DEAD && witness.status != HunterLifeStatus.RETIRED) {
                    survivingWitnesses++;
                }
            }
            if (survivingWitnesses > 0) {
                // The ratio is clamped to 0..1. For example, 15 damage on a 40-health hunter gives
                // 0.375, and a kill gives 1.0.
                double damageRatio = Math.max(0.0D, Math.min(1.0D, incident.damage / Math.max(1.0F, incident.maxHealth)));
                int loss = HunterReputationManager.recordReportedIncident(
                        incident.attackerId, victim, incident.hits, damageRatio, incident.killed, data);
                ServerPlayer player = server.getPlayerList().getPlayer(incident.attackerId);
                // The attacker is messaged only if online and the reputation manager reported a
                // positive loss.
                if (player != null && loss > 0) {
                    player.sendSystemMessage(Component.translatable(
                            incident.killed
                                    ? "message.hunter_society.incident.murder_reported"
                                    : "message.hunter_society.incident.assault_reported",
                            incident.victimName,
                            survivingWitnesses,
                            loss
                    ).withStyle(ChatFormatting.RED));
                }
            }
            iterator.remove();
        }
        // Marks the saved data dirty whenever any incidents existed, even if none were due.
        data.setDirty();
    }

    /**
     * The snapshot maps each live hunter within 128 blocks, by entity UUID rather than relation
     * key, to its `RelationState` ordinal. Unforced calls are throttled to the sync interval and
     * skip the network send when neither the snapshot nor alliance mode changed. The client always
     * receives the full list, not a diff.
     */
    private static void syncRelations(ServerPlayer player, boolean force) {
        if (player == null || player.getServer() == null) {
            return;
        }
        PlayerState state = state(player);
        long now = player.serverLevel().getGameTime();
        if (!force && state.lastSyncTick != Long.MIN_VALUE && now - state.lastSyncTick < RELATION_SYNC_INTERVAL) {
            return;
        }
        Map<UUID, Byte> current = new HashMap<>();
        AABB area = player.getBoundingBox().inflate(RELATION_SYNC_RADIUS);
        for (HunterEntity hunter : player.serverLevel().getEntitiesOfClass(HunterEntity.class, area, Entity::isAlive)) {
            current.put(hunter.getUUID(), (byte) relationState(player, hunter).ordinal());
        }
        // Map equality also catches hunters that left range, since a smaller map no longer equals
        // the last one sent.
        if (!force && state.lastSyncedAllianceMode == state.allianceMode && state.lastSyncedRelations.equals(current)) {
            state.lastSyncTick = now;
            return;
        }
        CompoundTag root = new CompoundTag();
        root.putBoolean("allianceMode", state.allianceMode);
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Byte> entry : current.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("entityId", entry.getKey());
            row.putByte("state", entry.getValue());
            list.add(row);
        }
        root.put("relations", list);
        HunterSocietyNetwork.sendCombatRelations(player, root);
        state.lastSyncedRelations.clear();
        state.lastSyncedRelations.putAll(current);
        state.lastSyncedAllianceMode = state.allianceMode;
        state.lastSyncTick = now;
    }

    /**
     * Tries the remembered entity id first, but only in the player's current level, and accepts it
     * only if its relation key still matches. Otherwise it scans live hunters within 128 blocks
     * for the same relation key.
     */
    private static HunterEntity findHunter(ServerPlayer player, UUID relationKeyValue, UUID preferredEntityId) {
        if (player == null) {
            return null;
        }
        Entity preferred = preferredEntityId == null ? null : player.serverLevel().getEntity(preferredEntityId);
        if (preferred instanceof HunterEntity hunter && relationKey(hunter).equals(relationKeyValue)) {
            return hunter;
        }
        AABB area = player.getBoundingBox().inflate(RELATION_SYNC_RADIUS);
        for (HunterEntity candidate : player.serverLevel().getEntitiesOfClass(HunterEntity.class, area, Entity::isAlive)) {
            if (relationKey(candidate).equals(relationKeyValue)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Prefers the `hs_profile_id` stored on the hunter so relations follow the profile rather than
     * a single entity. A blank or malformed value falls back to the entity UUID.
     */
    private static UUID relationKey(HunterEntity hunter) {
        if (hunter == null) {
            return new UUID(0L, 0L);
        }
        String raw = hunter.getPersistentData().getString("hs_profile_id");
        if (raw != null && !raw.isBlank()) {
            try {
                return UUID.fromString(raw);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return hunter.getUUID();
    }

    private static String displayName(HunterEntity hunter) {
        String managed = HunterPresenceManager.displayNameFromEntity(hunter);
        return managed == null || managed.isBlank() ? hunter.getName().getString() : managed;
    }

    private static void clearAttackIntent(PlayerState state, UUID key) {
        state.probes.remove(key);
        state.pending.values().removeIf(pending -> pending.relationKey.equals(key));
    }

    private static PlayerState state(ServerPlayer player) {
        return PLAYER_STATES.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
    }

    /**
     * Collects the public zero-argument getters the class actually has from a fixed list, with
     * inherited ones included by `getMethod`. Names that are absent are skipped, and the list is
     * cached even when empty.
     */
    private static List<Method> ownerMethods(Class<?> type) {
        return OWNER_METHOD_CACHE.computeIfAbsent(type, clazz -> {
            List<Method> methods = new ArrayList<>();
            for (String name : List.of("getOwner", "getOwnerUUID", "getOwnerId", "getCaster", "getSummoner")) {
                try {
                    Method method = clazz.getMethod(name);
                    method.setAccessible(true);
                    methods.add(method);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            return methods;
        });
    }

    /**
     * Accepts a player, any entity whose UUID belongs to an online player, a UUID or a UUID
     * string. Any other value, or a malformed string, yields null.
     */
    private static ServerPlayer ownerValue(MinecraftServer server, Object value) {
        if (value instanceof ServerPlayer player) {
            return player;
        }
        if (value instanceof Entity entity) {
            ServerPlayer direct = server.getPlayerList().getPlayer(entity.getUUID());
            if (direct != null) {
                return direct;
            }
        }
        if (value instanceof UUID id) {
            return server.getPlayerList().getPlayer(id);
        }
        if (value instanceof String text) {
            try {
                return server.getPlayerList().getPlayer(UUID.fromString(text));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Per-player transient state. `lastSyncTick` of `Long.MIN_VALUE` marks "never synced", which
     * both `tick` and `syncRelations` treat as due.
     */
    private static final class PlayerState {
        boolean allianceMode;
        boolean lastSyncedAllianceMode;
        long lastSyncTick = Long.MIN_VALUE;
        final Map<UUID, Byte> lastSyncedRelations = new HashMap<>();
        final Set<UUID> temporaryAllies = new HashSet<>();
        final Map<UUID, AttackProbe> probes = new HashMap<>();
        final Map<String, PendingPrompt> pending = new HashMap<>();
        final Map<UUID, CombatSession> combat = new HashMap<>();

        /**
         * Ignores prompts that have expired but are still present because `tick` has not purged
         * them yet.
         */
        boolean hasAnyPending(long now) {
            for (PendingPrompt prompt : pending.values()) {
                if (now <= prompt.expiresTick) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A `lastAttemptTick` of `Long.MIN_VALUE` marks a fresh probe, which
     * `handlePlayerDamageAttempt` treats as outside the window.
     */
    private static final class AttackProbe {
        int attempts;
        long lastAttemptTick = Long.MIN_VALUE;
    }

    /**
     * `relationKey` identifies the hunter across entities, and `entityId` is the entity seen when
     * the prompt was raised.
     */
    private record PendingPrompt(UUID relationKey, UUID entityId, long expiresTick) {}

    /**
     * One session per player and hunter relation key. It is either a countdown (not started) or a
     * fight (started), and it ends by timeout, by reset or when the hunter disappears.
     */
    private static final class CombatSession {
        final UUID relationKey;
        UUID entityId;
        final boolean selfDefense;
        final long countdownUntil;
        long lastPlayerAttackTick;
        boolean started;
        int lastCountdownSecond = -1;

        CombatSession(UUID relationKey, UUID entityId, boolean selfDefense, long countdownUntil, long lastPlayerAttackTick) {
            this.relationKey = relationKey;
            this.entityId = entityId;
            this.selfDefense = selfDefense;
            this.countdownUntil = countdownUntil;
            this.lastPlayerAttackTick = lastPlayerAttackTick;
            // Self-defense sessions skip the countdown entirely. Every other session starts
            // unstarted unless the caller sets `started` itself.
            this.started = selfDefense;
        }
    }

    private record IncidentKey(UUID attackerId, UUID victimId) {}

    /**
     * Accumulated record of one attacker's aggression against one hunter profile. `reportAtTick`
     * is pushed forward by each new hit or kill, and `maxHealth` defaults to 1 so the damage ratio
     * never divides by zero.
     */
    private static final class CombatIncident {
        final UUID attackerId;
        final UUID victimId;
        final String victimName;
        final long createdTick;
        long lastHitTick;
        long reportAtTick;
        int hits;
        float damage;
        float maxHealth = 1.0F;
        boolean killed;
        final Set<UUID> witnesses = new HashSet<>();

        CombatIncident(UUID attackerId, UUID victimId, String victimName, long createdTick) {
            this.attackerId = attackerId;
            this.victimId = victimId;
            // A missing profile name is replaced with "Hunter" so the report message always has a
            // name.
            this.victimName = victimName == null ? "Hunter" : victimName;
            this.createdTick = createdTick;
            this.lastHitTick = createdTick;
            this.reportAtTick = createdTick + INCIDENT_REPORT_DELAY;
        }
    }
}

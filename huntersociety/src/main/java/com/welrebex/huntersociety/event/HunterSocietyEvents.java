/*
 * Connects the game's event bus to the hunter society managers: server start, each server tick,
 * damage, targeting, deaths, respawns, logins, logouts and player interactions all pass through
 * here. On server start each manager's per-run state is reset, and NPC guilds, gates, integrity
 * and presence are set up before the first tick. Damage to a society hunter goes through a chain
 * of cancellation checks before it feeds combat, reasoning, reputation and damage records. Both
 * the damage handler and the death handler read the saved data from the overworld, whichever
 * dimension the hunter is in.
 */
package com.welrebex.huntersociety.event;

import com.welrebex.huntersociety.combat.CanonicalRulerVesselAI;
import com.welrebex.huntersociety.combat.HunterCombatRelationManager;
import com.welrebex.huntersociety.combat.HunterCombatReasoningManager;
import com.welrebex.huntersociety.combat.HunterVisibilityManager;
import com.welrebex.huntersociety.command.HunterSocietyCommands;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.contact.CanonicalContactManager;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.gate.GateBreakResponseManager;
import com.welrebex.huntersociety.gate.GateDifficultyBalance;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.gate.GateWorldRuntime;
import com.welrebex.huntersociety.gate.GuildSupportManager;
import com.welrebex.huntersociety.gate.PlayerCreatedGateProtection;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.hq.HeadquartersActivityManager;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;
import com.welrebex.huntersociety.hq.HunterSocietyAccessManager;
import com.welrebex.huntersociety.hunter.HunterOperationalStateManager;
import com.welrebex.huntersociety.hunter.HunterSocietyIntegrityManager;
import com.welrebex.huntersociety.hunter.IndependentHunterWorldRuntime;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import com.welrebex.huntersociety.ranking.PlayerNationalRecognition;
import com.welrebex.huntersociety.reputation.HunterReputationManager;
import com.welrebex.huntersociety.simulation.HunterSocietySimulation;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.solocraft.entity.HunterEntity;

@EventBusSubscriber(modid = "hunter_society")
public final class HunterSocietyEvents {
    private HunterSocietyEvents() {}

    /**
     * Runs once each time a server finishes starting, before any ServerTickEvent reaches the
     * handlers below, so the tick code starts from the state set here.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        CanonicalRulerVesselAI.resetTransientState();
        HunterSocietyAccessManager.clearAll();
        HeadquartersPlannerManager.clearAll();
        HeadquartersActivityManager.reset();
        GateEntryManager.onServerStarted(event.getServer());
        // The guild bootstrap is reset before ensureNpcGuilds runs, so the guilds are ensured
        // against the state for this server.
        NpcGuildBootstrap.resetTransientState(event.getServer());
        NpcGuildBootstrap.ensureNpcGuilds(event.getServer());
        HunterSocietyIntegrityManager.onServerStarted(event.getServer());
        HunterPresenceManager.onServerStarted(event.getServer());
        GateWorldRuntime.resetTransientState();
        GateBreakResponseManager.resetTransientState();
        IndependentHunterWorldRuntime.resetTransientState();
        HunterCombatRelationManager.resetTransientState();
        GuildSupportManager.resetTransientState();
        CanonicalContactManager.resetTransientState();
        DungeonExpansionCompatibility.logCompatibilityStatus();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        HunterSocietyCommands.register(event.getDispatcher());
    }

    /**
     * Post fires after the server's own work for the tick. The managers run one after another in
     * this fixed order on every tick, so a manager later in the list sees changes an earlier one
     * made in the same tick.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        NpcGuildBootstrap.tick(event.getServer());
        HunterSocietySimulation.tick(event.getServer());
        HunterOperationalStateManager.tick(event.getServer());
        HunterSocietyIntegrityManager.tick(event.getServer());
        GateEntryManager.tick(event.getServer());
        GateWorldRuntime.tick(event.getServer());
        GateBreakResponseManager.tick(event.getServer());
        IndependentHunterWorldRuntime.tick(event.getServer());
        PlayerNationalRecognition.tick(event.getServer());
        HunterReputationManager.tick(event.getServer());
        HunterPresenceManager.tick(event.getServer());
        HeadquartersPlannerManager.tick(event.getServer());
        HeadquartersActivityManager.tick(event.getServer());
        HunterCombatRelationManager.tick(event.getServer());
        GuildSupportManager.tick(event.getServer());
        CanonicalContactManager.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Friendly fire inside a raid or a support squad is cancelled before the difficulty
        // adjustment, so the balance step never sees damage that will not land.
        if (GateEntryManager.isRaidFriendlyFire(event.getEntity(), source) || GuildSupportManager.isSupportFriendlyFire(event.getEntity(), source)) {
            event.setCanceled(true);
            return;
        }
        // The balance step applies to every living entity, not only hunters, and runs only once
        // both friendly fire checks have passed.
        GateDifficultyBalance.adjustIncomingDamage(event);
        // Entities that are not society-combatant hunters stop here with only the balanced damage
        // applied; everything below concerns society hunters.
        if (!(event.getEntity() instanceof HunterEntity hunter && HunterPresenceManager.isSocietyCombatant(hunter))) return;

        // actor is the entity responsible for the hit, such as a shooter, and direct is what
        // struck, such as its arrow. With no source both are null.
        Entity actor = source == null ? null : source.getEntity();
        Entity direct = source == null ? null : source.getDirectEntity();
        // Both entities are checked, so a society combatant's projectile is caught even when only
        // one of the two is a combatant. A society hunter never takes damage from another society
        // combatant.
        boolean societyDamage = HunterPresenceManager.isSocietyCombatant(actor) || HunterPresenceManager.isSocietyCombatant(direct);
        if (societyDamage) {
            event.setCanceled(true);
            return;
        }

        // A player's own hit must pass the combat consent rules, and a hit by a player's summon
        // needs its owner in active combat with the hunter. A refused hit is cancelled here, before
        // it can provoke the hunter, so a blocked hit never counts as a provocation.
        ServerPlayer summonOwner = actor instanceof ServerPlayer ? null : HunterCombatRelationManager.resolveOwningPlayer(actor);
        boolean playerRefused = actor instanceof ServerPlayer attacker
                && HunterCombatRelationManager.handlePlayerDamageAttempt(attacker, hunter, source, event.getAmount()) == HunterCombatRelationManager.DamageDecision.BLOCK;
        boolean summonRefused = summonOwner != null
                && !(actor instanceof LivingEntity summon && HunterCombatRelationManager.maySummonDamageHunter(summon, hunter));
        if (playerRefused || summonRefused) {
            event.setCanceled(true);
            return;
        }

        // Combat starts, and the damage is recorded for reasoning, only for hits that survived
        // every cancellation above. The amount used is the one left after the balance step.
        HunterEquipmentManager.triggerCombat(hunter);
        // When the source has no responsible entity, the direct entity is used instead, so
        // environmental hits with a projectile still have someone to blame.
        HunterCombatReasoningManager.recordIncomingDamage(hunter, event.getAmount(), actor != null ? actor : direct);

        HunterSocietySavedData data = null;
        SocietyHunterProfile profile = null;
        // Profiles can only be resolved on the server side. On any other side, data and profile
        // stay null, and the ruler vessel AI and reputation steps are skipped.
        if (hunter.level() instanceof ServerLevel level) {
            data = HunterSocietySavedData.get(level.getServer().overworld());
            profile = HunterPresenceManager.profileFor(data, hunter);
            if (profile != null) {
                CanonicalRulerVesselAI.handleIncomingDamage(event, hunter, profile, data);
            }
        }

        // Reputation can change only when a player's own hit lands on a managed-presence hunter
        // that has a profile. Summon hits and non-player hits never change reputation here.
        if (data != null && profile != null && HunterPresenceManager.isManagedPresence(hunter) && actor instanceof ServerPlayer player) {
            // onPlayerAttack reports whether the presence state changed. Example: if the first hit
            // turns the hunter against the player, it returns true and the player gets one
            // reputation message with the delta and their new tier. Later hits that change nothing
            // return false and send no message.
            boolean changed = player.getServer() != null && HunterPresenceManager.onPlayerAttack(hunter, player, data);
            if (changed) {
                int delta = HunterReputationManager.recordHunterAssault(player, profile, data);
                player.sendSystemMessage(Component.translatable(
                        "message.hunter_society.reputation.change",
                        delta,
                        HunterReputationManager.playerTier(data.getOrCreatePlayerProfile(player.getUUID()).publicReputation)));
            }
        }

        // The hit lands, so it is recorded with the amount left after the adjustments above.
        if (actor instanceof ServerPlayer player) HunterCombatRelationManager.recordPlayerDamage(player, hunter, event.getAmount());
        else if (summonOwner != null) HunterCombatRelationManager.recordOwnedSummonDamage(summonOwner, hunter, event.getAmount());
    }


    /**
     * Runs whenever a mob is about to set a new target. Cancelling keeps the mob's old target.
     */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        Entity observer = event.getEntity();
        Entity target = event.getNewAboutToBeSetTarget();
        // A society combatant may not target raid allies or other society combatants, and may not
        // target anyone it cannot detect. The return keeps the non-combatant rule below from
        // running for it.
        if (HunterPresenceManager.isSocietyCombatant(observer)) {
            if (GateEntryManager.areRaidAllies(observer, target)
                    || HunterPresenceManager.isSocietyCombatant(target)
                    || target != null && !HunterVisibilityManager.canDetect(observer, target)) {
                event.setCanceled(true);
            }
            return;
        }
        // Any other mob is stopped from locking onto a society combatant it cannot detect.
        // Clearing a target (a null target) is never cancelled in this branch.
        if (target != null && HunterPresenceManager.isSocietyCombatant(target) && !HunterVisibilityManager.canDetect(observer, target)) {
            event.setCanceled(true);
        }
    }

    /**
     * LivingDeathEvent fires for all living entities; only player deaths clear the presence and
     * combat-relation state held against that player.
     */
    @SubscribeEvent
    public static void onPlayerDeathCombatReset(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            HunterPresenceManager.resetCombatAgainstPlayer(player);
            HunterCombatRelationManager.resetCombatForPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawnCombatReset(PlayerEvent.PlayerRespawnEvent event) {
        // isEndConquered is true when the player returns from the End through the exit portal,
        // which is not a death, so combat state is kept in that case.
        if (!event.isEndConquered() && event.getEntity() instanceof ServerPlayer player) {
            HunterPresenceManager.resetCombatAgainstPlayer(player);
            HunterCombatRelationManager.resetCombatForPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only gate entry reacts to logins; the other per-player state builds up again as the
        // player acts.
        if (event.getEntity() instanceof ServerPlayer player) GateEntryManager.onPlayerLoggedIn(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears the per-player gate, access, planner and combat-relation state, so no
        // entries stay behind for a player who has gone.
        if (event.getEntity() instanceof ServerPlayer player) {
            GateEntryManager.onPlayerLoggedOut(player);
            HunterSocietyAccessManager.clear(player);
            HeadquartersPlannerManager.clear(player);
            HunterCombatRelationManager.onPlayerLogout(player);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // In Alliance Mode a right click on a hunter toggles it as a temporary ally; when the
        // toggle handles the click, the interaction goes no further.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof HunterEntity hunter
                && HunterCombatRelationManager.toggleTemporaryAlly(player, hunter)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Noted before the item acts, so a gate the sigil opens can be matched to this player.
        if (event.getEntity() instanceof ServerPlayer player) PlayerCreatedGateProtection.notePossibleSigilUse(player, event.getItemStack());
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Fires both for newly spawned entities and for entities loaded into a server level. The
        // protection code decides which of them matter, with help from the sigil use noted
        // earlier.
        if (event.getLevel() instanceof ServerLevel level) PlayerCreatedGateProtection.onEntityCreated(level, event.getEntity());
    }

    @SubscribeEvent
    public static void onHunterDeath(LivingDeathEvent event) {
        // Only managed-presence hunters are handled. Other hunters and other entities die with no
        // society bookkeeping.
        if (!(event.getEntity() instanceof HunterEntity hunter) || !HunterPresenceManager.isManagedPresence(hunter)) return;
        if (!(hunter.level() instanceof ServerLevel level)) return;
        HunterSocietySavedData data = HunterSocietySavedData.get(level.getServer().overworld());
        SocietyHunterProfile profile = HunterPresenceManager.profileFor(data, hunter);
        // A hunter with no profile gets no reputation change, cleanup or death mark from this
        // handler.
        if (profile == null) return;
        Entity killer = event.getSource() == null ? null : event.getSource().getEntity();
        // Only a player killer is charged a reputation delta and told about it; kills by mobs,
        // summons or the environment skip straight to cleanup.
        if (killer instanceof ServerPlayer player) {
            int delta = HunterReputationManager.recordHunterKill(player, profile, data);
            HunterCombatRelationManager.recordHunterKilled(player, hunter, profile);
            player.sendSystemMessage(Component.translatable("message.hunter_society.reputation.hunter_killed", profile.name, delta));
        }
        // Cleanup and the death mark run whoever the killer was, and they come after the kill has
        // been recorded against the profile.
        CanonicalRulerVesselAI.cleanupForRemoval(level, hunter);
        HunterPresenceManager.markDead(hunter, event.getSource(), level.getServer());
    }

}

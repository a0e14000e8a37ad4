/*
 * Runs guild support deployments. A player can ask for paid or free support at a chosen rank, call
 * an emergency ranked from nearby threats, or, as a Guild Master, send one of their own teams. A
 * responder team is scored across all guilds, its hunter profiles are marked SUPPORTING, and they
 * are spawned as tamed hunter entities around the player. A throttled tick keeps each active squad
 * beside its requester and aims it at the nearest threat. It ends requests that expire or whose
 * requester goes offline, turning lost health into injuries and releasing the profiles. Guild
 * partnerships are managed here too and give partner teams higher priority. Persistent state lives
 * in HunterSocietySavedData, and spawned entities carry owner and request tags that the
 * friendly-fire check reads.
 */
package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.combat.HunterCombatAIManager;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GuildPartnership;
import com.welrebex.huntersociety.data.GuildSupportRequest;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.InjurySeverity;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.HunterStateManager;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;
import net.solocraft.init.SololevelingModEntities;

/**
 * Static-only coordinator. Its only in-memory state is the two tick timestamps; everything else is
 * read from and written back to the saved data on each call.
 */
public final class GuildSupportManager {

    /**
     * Charged only when the responder is outside the requester's guild, or the requester has no
     * guild, and the clamped rank is 6, the top of the 1..6 request range.
     */
    public static final long EXTERNAL_S_RANK_FEE = 45_000L;

    /**
     * 20 × 60 × 4 = 4800 game ticks, which is four minutes at 20 ticks per second. This is the
     * span from createdTick to expiresTick.
     */
    private static final long SUPPORT_DURATION_TICKS = 20L * 60L * 4L;
    /**
     * The body of tick runs at most once every 10 game ticks; calls in between return at once.
     */
    private static final long TICK_INTERVAL = 10L;
    /**
     * 20 × 60 = 1200 ticks between periodic history prunes, in addition to the prune that
     * finishRequest does.
     */
    private static final long HISTORY_PRUNE_INTERVAL_TICKS = 20L * 60L;
    /**
     * Limit passed to pruneGuildSupportRequests, both on the periodic prune and after each
     * finished request.
     */
    private static final int MAX_TERMINAL_REQUESTS_PER_PLAYER = 20;
    /**
     * A hunter's current target is dropped once it is farther than this from the requester. The
     * check compares squared distances, so the threshold is 48² = 2304.
     */
    private static final double SUPPORT_SCAN_RADIUS = 48.0D;
    /**
     * Marker tag written on every spawned support hunter.
     */
    private static final String TAG_SUPPORT = "hs_support_helper";
    /**
     * Holds the id of the request that spawned the entity.
     */
    private static final String TAG_REQUEST = "hs_support_request";
    /**
     * Holds the requester's UUID. supportOwner reads it, and it drives friendly-fire and threat
     * decisions.
     */
    private static final String TAG_OWNER = "hs_support_owner";

    /**
     * Long.MIN_VALUE means "never ran", so the first tick after start or reset always does its
     * work.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static long lastHistoryPruneTick = Long.MIN_VALUE;

    private GuildSupportManager() {
    }

    /**
     * Restores both sentinels so the next tick runs and prunes immediately instead of waiting out
     * the old intervals.
     */
    public static void resetTransientState() {
        lastTick = Long.MIN_VALUE;
        lastHistoryPruneTick = Long.MIN_VALUE;
    }

    /**
     * Clamps the rank to 1..6 (9 becomes 6, 0 becomes 1) and refuses if the player already has an
     * active request. It then picks a responder, charges any S-rank fee, and deploys. Returns a
     * message for the player in every case.
     */
    public static String requestSupport(ServerPlayer player, int requestedRank) {
        if (player == null || player.getServer() == null) return "Support network unavailable.";
        int rank = Math.max(1, Math.min(6, requestedRank));
        MinecraftServer server = player.getServer();
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        if (hasActiveRequest(society, player.getUUID(), server.overworld().getGameTime()))
            return "You already have an active support deployment.";
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        GuildData myGuild = PlayerGuildMembership.currentGuild(player, slr);
        Candidate candidate = chooseResponder(server, society, slr, myGuild, rank, false, null);
        if (candidate == null) return "No available team can answer that support request right now.";

        // External means the player has no guild or the chosen team belongs to another guild. Only
        // this case can incur the fee.
        boolean external = myGuild == null || !myGuild.id.equals(candidate.guild.id);
        long fee = external && rank >= 6 ? EXTERNAL_S_RANK_FEE : 0L;
        // Funds are taken before deploying. If spend fails nothing is created, and if deploy fails
        // below, the fee is handed back.
        if (fee > 0L && !PlayerGuildFunds.spend(player, fee))
            return "External S-Rank support requires " + fee + " Gold.";

        GuildSupportRequest request = deploy(player, myGuild, candidate, rank, rank, false, fee, society);
        if (request == null) {
            if (fee > 0L) PlayerGuildFunds.add(player, fee);
            return "The selected response team could not be deployed.";
        }
        return responseMessage(request, false);
    }

    /**
     * The rank is not chosen by the player but comes from assessThreatRank. Emergencies are never
     * charged. Passing emergency=true changes both the rank gate in candidateForTeam and the
     * adequacy threshold in chooseResponder.
     */
    public static String requestEmergency(ServerPlayer player) {
        if (player == null || player.getServer() == null) return "Emergency network unavailable.";
        MinecraftServer server = player.getServer();
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        long now = server.overworld().getGameTime();
        if (hasActiveRequest(society, player.getUUID(), now))
            return "You already have an active support deployment.";
        int threat = assessThreatRank(player);
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        GuildData myGuild = PlayerGuildMembership.currentGuild(player, slr);
        // Emergency mode requires 72% of the required power instead of 55%, but only enforces
        // hunter rank for S-rank threats.
        Candidate candidate = chooseResponder(server, society, slr, myGuild, threat, true, null);
        if (candidate == null) return "EMERGENCY: no qualified response team is currently available.";
        GuildSupportRequest request = deploy(player, myGuild, candidate, threat, threat, true, 0L, society);
        if (request == null) return "The emergency response team could not be deployed.";
        return responseMessage(request, true);
    }

    /**
     * Only the guild owner may call this, and only for a team of their own guild, so
     * chooseResponder is bypassed entirely.
     */
    public static String deployOwnTeam(ServerPlayer player, UUID teamId) {
        if (player == null || player.getServer() == null || teamId == null) return "Team not found.";
        MinecraftServer server = player.getServer();
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        GuildData guild = PlayerGuildMembership.currentGuild(player, slr);
        if (guild == null) return "You do not own a guild.";
        if (!player.getUUID().equals(guild.ownerUUID)) return "Only the Guild Master can directly mobilize guild teams.";
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        if (hasActiveRequest(society, player.getUUID(), server.overworld().getGameTime()))
            return "You already have an active support deployment.";
        GuildTeam team = guild.getTeam(teamId);
        if (team == null) return "Team not found.";
        // Rank 1 with emergency=false means the rank gate always passes, since bestRank is at
        // least 1. The team is accepted whenever every member is alive, uninjured and in an
        // allowed state.
        Candidate candidate = candidateForTeam(society, guild, team, 1, false);
        if (candidate == null) return "That team is unavailable, injured, mining or already deployed.";
        // The threat is only recorded on the request; it does not affect whether the team goes.
        int threat = assessThreatRank(player);
        GuildSupportRequest request = deploy(player, guild, candidate, 1, threat, false, 0L, society);
        if (request == null) return "That team could not be deployed.";
        return guild.name + " deployed " + candidate.teamName + ". You accepted the operational risk.";
    }

    /**
     * Creates or reuses the partnership record for the guild pair. An existing record is reused
     * only when it is neither active nor pending, and all its fields are overwritten as a fresh
     * PENDING proposal from this guild.
     */
    public static String proposePartnership(ServerPlayer player, UUID targetGuildId) {
        if (player == null || player.getServer() == null || targetGuildId == null) return "Guild not found.";
        MinecraftServer server = player.getServer();
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        GuildData own = PlayerGuildMembership.currentGuild(player, slr);
        if (own == null || !player.getUUID().equals(own.ownerUUID)) return "Only a Guild Master can propose a partnership.";
        GuildData target = slr.getGuild(targetGuildId);
        if (target == null || own.id.equals(target.id)) return "Guild not found.";
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        GuildPartnership existing = society.findPartnershipBetween(own.id, target.id);
        if (existing != null && (existing.active() || existing.pending()))
            return "A partnership already exists or is pending with that guild.";

        GuildPartnership partnership = existing == null ? new GuildPartnership() : existing;
        partnership.guildA = own.id;
        partnership.guildB = target.id;
        partnership.guildAName = own.name;
        partnership.guildBName = target.name;
        partnership.proposerGuildId = own.id;
        partnership.status = "PENDING";
        partnership.createdCycle = society.getSimulationCycle();
        partnership.updatedCycle = partnership.createdCycle;

        // NPC-run guilds answer immediately based on their reputation
        boolean playerOwned = target.ownerUUID != null && society.getPlayerProfile(target.ownerUUID) != null;
        // A target counts as NPC-run unless its owner has a player profile. For these, reputation
        // decides at once: 38 or more accepts. Relation is 45 + reputation/4 clamped to 50..75, so
        // reputation 50 gives 57 and reputation 100 gives 70. A missing profile is treated as
        // reputation 50.
        if (!playerOwned) {
            SocietyGuildProfile targetProfile = society.getProfile(target.id);
            int reputation = targetProfile == null ? 50 : targetProfile.reputation;
            if (reputation >= 38) {
                partnership.status = "ACTIVE";
                partnership.relation = Math.max(50, Math.min(75, 45 + reputation / 4));
            } else {
                partnership.status = "REJECTED";
            }
        }
        // The record is stored even when REJECTED. The returned message follows the final status:
        // active, still pending (player-owned target), or declined.
        society.putGuildPartnership(partnership);
        return partnership.active() ? target.name + " accepted the cooperation agreement." :
                partnership.pending() ? "Partnership proposal sent to " + target.name + "." :
                        target.name + " declined the partnership proposal.";
    }

    public static String acceptPartnership(ServerPlayer player, UUID partnershipId) {
        return setPartnershipState(player, partnershipId, "ACTIVE");
    }

    public static String rejectPartnership(ServerPlayer player, UUID partnershipId) {
        return setPartnershipState(player, partnershipId, "REJECTED");
    }

    public static String endPartnership(ServerPlayer player, UUID partnershipId) {
        return setPartnershipState(player, partnershipId, "ENDED");
    }

    /**
     * Shared by accept, reject and end. The caller must own their guild, and the partnership must
     * involve that guild. Only ACTIVE has an extra rule: the record must be pending, and the
     * caller must not be the proposing guild. REJECTED and ENDED are applied without checking the
     * current status or which side proposed.
     */
    private static String setPartnershipState(ServerPlayer player, UUID partnershipId, String status) {
        if (player == null || player.getServer() == null || partnershipId == null) return "Partnership not found.";
        MinecraftServer server = player.getServer();
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        GuildData guild = PlayerGuildMembership.currentGuild(player, slr);
        if (guild == null || !player.getUUID().equals(guild.ownerUUID)) return "Only a Guild Master can manage partnerships.";
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        GuildPartnership partnership = society.getGuildPartnership(partnershipId);
        if (partnership == null || !partnership.involves(guild.id)) return "Partnership not found.";
        if ("ACTIVE".equals(status) && (!partnership.pending() || guild.id.equals(partnership.proposerGuildId)))
            return "Only the receiving guild can accept that proposal.";
        partnership.status = status;
        partnership.updatedCycle = society.getSimulationCycle();
        // Acceptance lifts relation to at least 50 and keeps any higher value.
        if ("ACTIVE".equals(status)) partnership.relation = Math.max(50, partnership.relation);
        society.putGuildPartnership(partnership);
        return switch (status) {
            case "ACTIVE" -> "Partnership accepted with " + partnership.otherGuildName(guild.id) + ".";
            case "REJECTED" -> "Partnership proposal declined.";
            default -> "Partnership ended with " + partnership.otherGuildName(guild.id) + ".";
        };
    }

    /**
     * Periodic driver, expected to be called every server tick; it throttles itself to once per
     * TICK_INTERVAL. Only requests with status ACTIVE are processed, and each is finished,
     * relocated or driven.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.overworld().getGameTime();
        // If game time went backwards (now < lastTick), the throttle is skipped and the timestamp
        // resets, so a time jump cannot stall processing.
        if (lastTick != Long.MIN_VALUE && now >= lastTick && now - lastTick < TICK_INTERVAL) return;
        lastTick = now;
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        // The same backwards-time guard applies to history pruning. For example,
        // lastHistoryPruneTick 5000 and now 6200 gives a difference of 1200, so pruning runs.
        if (lastHistoryPruneTick == Long.MIN_VALUE || now < lastHistoryPruneTick
                || now - lastHistoryPruneTick >= HISTORY_PRUNE_INTERVAL_TICKS) {
            society.pruneGuildSupportRequests(MAX_TERMINAL_REQUESTS_PER_PLAYER);
            lastHistoryPruneTick = now;
        }
        for (GuildSupportRequest request : society.allGuildSupportRequests()) {
            if (request == null || !"ACTIVE".equals(request.status)) continue;
            ServerPlayer requester = request.requesterPlayerId == null ? null :
                    server.getPlayerList().getPlayer(request.requesterPlayerId);
            // An offline requester takes precedence in the status. An expired request whose
            // requester is online is marked COMPLETED.
            if (!request.active(now) || requester == null) {
                finishRequest(server, society, request, requester == null ? "REQUESTER_OFFLINE" : "COMPLETED");
                continue;
            }
            // Brings the squad to the requester's current dimension when none of its entities are
            // alive there. If nothing could be respawned, the request ends as TEAM_UNAVAILABLE.
            if (!ensureSquadInPlayerDimension(server, requester, request, society)) {
                finishRequest(server, society, request, "TEAM_UNAVAILABLE");
                continue;
            }
            driveSupportSquad(server, requester, request);
        }
    }

    /**
     * Returns true when the victim and attacker have the same support owner, when a player hits a
     * helper they own, or when a helper hits its owner. A player's "owner" is the player
     * themselves, so two different players never match here.
     */
    public static boolean isSupportFriendlyFire(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null) return false;
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        UUID victimOwner = supportOwner(victim);
        UUID attackerOwner = supportOwner(attacker);
        // The direct entity is consulted only when the causing entity yields no owner, including
        // when there is no causing entity.
        if (attackerOwner == null) attackerOwner = supportOwner(direct);
        if (victimOwner != null && attackerOwner != null && victimOwner.equals(attackerOwner)) return true;
        if (victimOwner != null && attacker instanceof ServerPlayer p && victimOwner.equals(p.getUUID())) return true;
        return attackerOwner != null && victim instanceof ServerPlayer p && attackerOwner.equals(p.getUUID());
    }

    /**
     * Takes the highest of the gate-break threat near the player, the rank of any deployable gate
     * within 96 blocks, and a rank from the toughest hostile within 42 blocks. It adds one when
     * the player is badly hurt while hostiles are present, then clamps. Example: 15 hostiles with
     * a strongest max health of 300 gives healthThreatRank 4, plus 1 for 12 or more hostiles, so
     * 5.
     */
    public static int assessThreatRank(ServerPlayer player) {
        if (player == null || player.getServer() == null) return 1;
        // The base rank is at least 1 even when no gate break is nearby.
        int rank = Math.max(1, GateBreakResponseManager.threatRankNear(player));
        ServerLevel level = player.serverLevel();
        AABB gateArea = player.getBoundingBox().inflate(96.0D);
        for (Entity gate : level.getEntitiesOfClass(Entity.class, gateArea, GuildGateHelper::isDeployableGate))
            rank = Math.max(rank, DungeonExpansionCompatibility.gateRank(gate));

        int hostileCount = 0;
        double maxHealth = 0.0D;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(42.0D),
                candidate -> isThreat(candidate, player))) {
            hostileCount++;
            maxHealth = Math.max(maxHealth, entity.getMaxHealth());
        }
        if (hostileCount > 0) {
            int mobRank = healthThreatRank(maxHealth);
            // Crowd bonuses stack: 28 or more hostiles adds two ranks over the health-based rank.
            if (hostileCount >= 12) mobRank++;
            if (hostileCount >= 28) mobRank++;
            rank = Math.max(rank, mobRank);
        }
        // "Badly hurt" means health at or below the larger of 4 and 20% of max health. With 20 max
        // health the threshold is 4; with 40 it is 8.
        if (player.getHealth() <= Math.max(4.0F, player.getMaxHealth() * 0.20F) && hostileCount > 0) rank++;
        return DungeonExpansionCompatibility.clampGateRank(rank);
    }

    /**
     * Builds the request from the candidate and the player's position, and strengthens an active
     * partnership for external help. It marks usable hunters SUPPORTING, saves, then spawns. If no
     * entity spawns, it stores the request as DEPLOY_FAILED, releases the hunters and returns
     * null, so callers can refund.
     */
    private static GuildSupportRequest deploy(ServerPlayer player, GuildData requesterGuild, Candidate candidate,
                                              int requestedRank, int threatRank, boolean emergency,
                                              long fee, HunterSocietySavedData society) {
        if (player == null || candidate == null || candidate.memberIds.isEmpty()) return null;
        MinecraftServer server = player.getServer();
        if (server == null) return null;
        long now = server.overworld().getGameTime();
        GuildSupportRequest request = new GuildSupportRequest();
        request.requesterPlayerId = player.getUUID();
        request.requesterGuildId = requesterGuild == null ? null : requesterGuild.id;
        request.requesterGuildName = requesterGuild == null ? "Independent Ranker" : requesterGuild.name;
        request.responderGuildId = candidate.guild.id;
        request.responderGuildName = candidate.guild.name;
        request.responderTeamId = candidate.teamId;
        request.responderTeamName = candidate.teamName;
        request.requestType = emergency ? "EMERGENCY" : "SUPPORT";
        // Both ranks are floored at 1. Emergency callers pass the same threat value for both.
        request.requestedRank = Math.max(1, requestedRank);
        request.threatRank = Math.max(1, threatRank);
        request.external = requesterGuild == null || !requesterGuild.id.equals(candidate.guild.id);
        request.paidSRank = fee > 0L;
        request.fee = fee;
        request.dimension = player.level().dimension().location().toString();
        request.x = player.getX();
        request.y = player.getY();
        request.z = player.getZ();
        request.createdTick = now;
        request.expiresTick = now + SUPPORT_DURATION_TICKS;
        request.hunterIds.addAll(candidate.memberIds);

        // Only an external response from an active partner raises relation: +2 for an emergency,
        // +1 otherwise, capped at 100.
        if (requesterGuild != null && request.external) {
            GuildPartnership partnership = society.findPartnershipBetween(requesterGuild.id, candidate.guild.id);
            if (partnership != null && partnership.active()) {
                partnership.relation = Math.min(100, partnership.relation + (emergency ? 2 : 1));
                partnership.updatedCycle = society.getSimulationCycle();
                society.putGuildPartnership(partnership);
            }
        }

        // Dead or injured members are skipped here and again when spawning, so only hunters that
        // are actually spawnable change state.
        for (UUID hunterId : candidate.memberIds) {
            SocietyHunterProfile hunter = society.getHunterProfile(hunterId);
            if (hunter == null || hunter.status == HunterLifeStatus.DEAD || hunter.injuryDaysRemaining > 0) continue;
            HunterStateManager.setOperational(hunter, HunterOperationalState.SUPPORTING);
            hunter.lastOutcome = emergency ? "emergency_response" : "support_response";
            HunterPresenceManager.clearProfile(server, hunter);
        }
        // The request is saved before spawning; spawnSupportSquad saves it again once entityIds is
        // filled.
        society.putGuildSupportRequest(request);
        spawnSupportSquad(player, request, society);
        // An empty entity list means every spawn failed or every member was skipped.
        if (request.entityIds.isEmpty()) {
            request.status = "DEPLOY_FAILED";
            for (UUID hunterId : request.hunterIds) {
                SocietyHunterProfile hunter = society.getHunterProfile(hunterId);
                if (hunter != null && hunter.operationalState == HunterOperationalState.SUPPORTING)
                    HunterStateManager.release(hunter);
            }
            // The failed record is kept in saved data; only the return value signals failure.
            society.putGuildSupportRequest(request);
            return null;
        }
        society.setDirty();
        return request;
    }

    /**
     * Spawns one tamed HunterEntity per usable profile, styled from that profile and tagged with
     * request and owner. Spawned ids are appended to request.entityIds. Spots are spread on a ring
     * sized by hunterIds, but index advances only on success, so skipped hunters leave the end of
     * the ring empty. Example with 4 hunters: angles 0°, 90°, 180°, 270°, with radii 2.0, 2.65,
     * 2.0, 2.65.
     */
    private static void spawnSupportSquad(ServerPlayer player, GuildSupportRequest request, HunterSocietySavedData society) {
        ServerLevel level = player.serverLevel();
        int index = 0;
        for (UUID hunterId : request.hunterIds) {
            SocietyHunterProfile hunter = society.getHunterProfile(hunterId);
            if (hunter == null || hunter.status == HunterLifeStatus.DEAD || hunter.injuryDaysRemaining > 0) continue;
            // Spread the squad in a ring around the player, alternating between two radii
            double angle = Math.PI * 2.0D * index / Math.max(1, request.hunterIds.size());
            double radius = 2.0D + (index % 2) * 0.65D;
            double sx = player.getX() + Math.cos(angle) * radius;
            double sz = player.getZ() + Math.sin(angle) * radius;
            BlockPos pos = BlockPos.containing(sx, player.getY(), sz);
            // The entity type's spawn may return null; that hunter is then skipped without
            // advancing index.
            HunterEntity entity = (HunterEntity) ((EntityType) SololevelingModEntities.HUNTER.get()).spawn(level, pos,
                    MobSpawnType.MOB_SUMMONED);
            if (entity == null) continue;
            // spawn places the entity by block position, so it is moved to the exact ring point
            // and given the player's facing.
            entity.moveTo(sx, player.getY(), sz, player.getYRot(), 0.0F);
            entity.getEntityData().set(HunterEntity.DATA_Rank, hunter.rank == null ? "E" : hunter.rank);
            entity.getEntityData().set(HunterEntity.DATA_HunterClass,
                    hunter.hunterClass == null ? "Fighter" : hunter.hunterClass);
            entity.setCustomName(Component.literal(hunter.name == null ? "Hunter" : hunter.name));
            entity.setCustomNameVisible(true);
            entity.setPersistenceRequired();
            // Taming to the requester and clearing the sit order make the hunter follow and fight
            // for this player.
            entity.tame(player);
            entity.setOrderedToSit(false);
            entity.getPersistentData().putBoolean(TAG_SUPPORT, true);
            entity.getPersistentData().putUUID(TAG_REQUEST, request.id);
            entity.getPersistentData().putUUID(TAG_OWNER, player.getUUID());
            entity.getPersistentData().putString("hs_profile_id", hunter.hunterId.toString());
            if (hunter.slrGuildId != null) entity.getPersistentData().putString("hs_guild_id", hunter.slrGuildId.toString());
            HunterPresenceManager.applyVisualIdentity(entity, hunter);
            HunterCombatAIManager.applyProfile(entity, hunter);
            HunterEquipmentManager.setRaidReady(entity, hunter);
            HunterPresenceManager.applyCombatProfile(entity, hunter);
            // entityIds is the only link the tick uses to find the squad again.
            request.entityIds.add(entity.getUUID());
            index++;
        }
        society.putGuildSupportRequest(request);
    }

    /**
     * Returns true at once if any live HunterEntity of the request is in the player's current
     * level. Otherwise it discards the request's entities in every level, moves the request's
     * recorded position to the player, and respawns from profiles. This also happens when the
     * whole squad died in place. Returns false only when that respawn produced nothing.
     */
    private static boolean ensureSquadInPlayerDimension(MinecraftServer server, ServerPlayer player,
                                                        GuildSupportRequest request, HunterSocietySavedData society) {
        ServerLevel current = player.serverLevel();
        boolean hasCurrent = false;
        for (UUID entityId : request.entityIds) {
            Entity entity = current.getEntity(entityId);
            if (entity instanceof HunterEntity hunter && hunter.isAlive()) {
                hasCurrent = true;
                break;
            }
        }
        if (hasCurrent) return true;
        // Squad is not with the player: remove it everywhere and respawn beside the player
        for (ServerLevel level : server.getAllLevels()) {
            for (UUID entityId : request.entityIds) {
                Entity entity = level.getEntity(entityId);
                if (entity != null) entity.discard();
            }
        }
        request.entityIds.clear();
        request.dimension = current.dimension().location().toString();
        request.x = player.getX();
        request.y = player.getY();
        request.z = player.getZ();
        spawnSupportSquad(player, request, society);
        return !request.entityIds.isEmpty();
    }

    /**
     * Gives every live squad member in the player's level the same nearest threat within 30
     * blocks. Hunters beyond 40 blocks (squared distance 1600) are teleported to 2 blocks beside
     * the player with no target. Hunters whose target died or strayed past 48 blocks lose it. Idle
     * hunters more than 7 blocks away (squared 49) walk back at speed factor 1.18.
     */
    private static void driveSupportSquad(MinecraftServer server, ServerPlayer player, GuildSupportRequest request) {
        ServerLevel level = player.serverLevel();
        LivingEntity sharedTarget = findThreat(level, player, 30.0D);
        // Iterates over a copy of entityIds.
        for (UUID entityId : new ArrayList<>(request.entityIds)) {
            Entity raw = level.getEntity(entityId);
            if (!(raw instanceof HunterEntity hunter) || !hunter.isAlive()) continue;
            double distance = hunter.distanceToSqr(player);
            if (distance > 1_600.0D) {
                hunter.teleportTo(player.getX() + 2.0D, player.getY(), player.getZ() + 2.0D);
                hunter.setTarget(null);
                continue;
            }
            LivingEntity current = hunter.getTarget();
            if (current != null && (!current.isAlive() || current.distanceToSqr(player) > SUPPORT_SCAN_RADIUS * SUPPORT_SCAN_RADIUS))
                hunter.setTarget(null);
            if (hunter.getTarget() == null && sharedTarget != null) hunter.setTarget(sharedTarget);
            if (hunter.getTarget() == null && distance > 49.0D) hunter.getNavigation().moveTo(player, 1.18D);
        }
    }

    /**
     * Sets the final status and removes every squad entity from every level. Before removal, each
     * live hunter's remaining health fraction becomes an injury on its profile. It then counts
     * deaths and injuries over all hunterIds, releases anyone still SUPPORTING, stamps the finish
     * tick, saves and prunes history.
     */
    private static void finishRequest(MinecraftServer server, HunterSocietySavedData society,
                                      GuildSupportRequest request, String status) {
        request.status = status;
        for (ServerLevel level : server.getAllLevels()) {
            for (UUID entityId : request.entityIds) {
                Entity entity = level.getEntity(entityId);
                if (entity instanceof HunterEntity hunter && hunter.isAlive()) {
                    SocietyHunterProfile profile = HunterPresenceManager.profileFor(society, hunter);
                    if (profile != null && profile.status != HunterLifeStatus.DEAD && hunter.getMaxHealth() > 0.0F) {
                        double ratio = hunter.getHealth() / hunter.getMaxHealth();
                        // Bands: below 0.28 is CRITICAL for 5 days, below 0.48 is SEVERE for 3,
                        // below 0.72 is MODERATE for 2. Example: 30 of 100 health gives 0.30, so
                        // SEVERE for 3 days with the 0.04 value; 80 of 100 gives no injury.
                        if (ratio < 0.72D) {
                            int days = ratio < 0.28D ? 5 : ratio < 0.48D ? 3 : 2;
                            InjurySeverity severity = ratio < 0.28D ? InjurySeverity.CRITICAL :
                                    ratio < 0.48D ? InjurySeverity.SEVERE : InjurySeverity.MODERATE;
                            HunterStateManager.injure(profile, days, severity, "Support operation injuries",
                                    ratio < 0.28D ? 0.12D : ratio < 0.48D ? 0.04D : 0.01D,
                                    society.getSimulationCycle(), "injured_support",
                                    severity.displayName() + " injury during support response (" + days + "d)");
                        }
                    }
                    entity.discard();
                } else if (entity != null) {
                    entity.discard();
                }
            }
        }
        // Counts come from profiles after injuries were applied above, so hunters just injured are
        // included in injured.
        int injured = 0;
        int dead = 0;
        for (UUID hunterId : request.hunterIds) {
            SocietyHunterProfile hunter = society.getHunterProfile(hunterId);
            if (hunter == null) continue;
            if (hunter.status == HunterLifeStatus.DEAD) {
                dead++;
                continue;
            }
            if (hunter.injuryDaysRemaining > 0 || hunter.status == HunterLifeStatus.INJURED) injured++;
            if (hunter.operationalState == HunterOperationalState.SUPPORTING) HunterStateManager.release(hunter);
        }
        request.finishedTick = server.overworld().getGameTime();
        request.injuries = injured;
        request.deaths = dead;
        society.putGuildSupportRequest(request);
        society.pruneGuildSupportRequests(MAX_TERMINAL_REQUESTS_PER_PLAYER);
    }

    /**
     * Collects an eligible candidate for every team of every guild not in recovery. It scores own
     * guild +1000, active partner +500, power meeting the requirement +200, plus reputation up to
     * 100 (50 if no profile). It keeps teams with at least 55% of the required power, or 72% in
     * emergencies, falling back to all candidates if none qualify. The highest score wins, and
     * ties go to the power closest to the requirement.
     */
    private static Candidate chooseResponder(MinecraftServer server, HunterSocietySavedData society,
                                             GuildSavedData slr, GuildData requesterGuild,
                                             int requestedRank, boolean emergency, UUID forcedGuild) {
        int rank = DungeonExpansionCompatibility.clampGateRank(requestedRank);
        long requiredPower = Math.max(1L, HunterProgressionRules.gateTeamPower(rank));
        List<Candidate> candidates = new ArrayList<>();
        Set<UUID> partners = new HashSet<>();
        if (requesterGuild != null) {
            for (GuildPartnership partnership : society.partnershipsForGuild(requesterGuild.id)) {
                if (partnership.active() && partnership.otherGuild(requesterGuild.id) != null)
                    partners.add(partnership.otherGuild(requesterGuild.id));
            }
        }
        for (GuildData guild : slr.allGuilds()) {
            if (guild == null) continue;
            // Every call in this class passes null for forcedGuild, so no guild is excluded by
            // this check.
            if (forcedGuild != null && !forcedGuild.equals(guild.id)) continue;
            SocietyGuildProfile profile = society.getProfile(guild.id);
            if (profile != null && profile.recoveryDaysRemaining > 0) continue;
            for (GuildTeam team : guild.teams) {
                Candidate candidate = candidateForTeam(society, guild, team, rank, emergency);
                if (candidate == null) continue;
                // Own guild first, then partners; strong enough teams and reputation break ties
                int priority = 0;
                if (requesterGuild != null && requesterGuild.id.equals(guild.id)) priority += 1_000;
                else if (partners.contains(guild.id)) priority += 500;
                // Example with a requirement of 1000: an own-guild team of power 600 and
                // reputation 40 scores 1040. A partner team of power 1200 and reputation 90 scores
                // 790. For normal support the own team wins, since 600 ≥ 550. In an emergency it
                // is filtered out by 600 < 720.
                if (candidate.power >= requiredPower) priority += 200;
                priority += Math.min(100, profile == null ? 50 : profile.reputation);
                candidate.priority = priority;
                candidates.add(candidate);
            }
        }
        if (candidates.isEmpty()) return null;
        List<Candidate> adequate = candidates.stream()
                .filter(candidate -> candidate.power >= Math.max(1L, (long) (requiredPower * (emergency ? 0.72D : 0.55D))))
                .toList();
        List<Candidate> pool = adequate.isEmpty() ? candidates : adequate;
        return pool.stream()
                .sorted(Comparator.comparingInt((Candidate c) -> c.priority).reversed()
                        .thenComparingLong(c -> Math.abs(c.power - requiredPower)))
                .findFirst()
                .orElse(null);
    }

    /**
     * All-or-nothing per team: a missing, dead or injured member, or one not IDLE, TRAINING or
     * WAITING_FOR_RAID, rejects the whole team, as does a running deployment. Power is the sum of
     * members, each counted as at least 1.
     */
    private static Candidate candidateForTeam(HunterSocietySavedData society, GuildData guild,
                                              GuildTeam team, int requestedRank, boolean emergency) {
        if (guild == null || team == null || team.memberIds.isEmpty()) return null;
        GuildDeployment active = guild.getDeploymentForTeam(team.id);
        if (active != null) return null;
        List<UUID> ready = new ArrayList<>();
        long power = 0L;
        int bestRank = 1;
        for (UUID memberId : team.memberIds) {
            SocietyHunterProfile hunter = society.getHunterProfile(memberId);
            if (hunter == null || hunter.status == HunterLifeStatus.DEAD || hunter.injuryDaysRemaining > 0)
                return null;
            // A null operational state is treated as IDLE.
            HunterOperationalState state = hunter.operationalState == null ? HunterOperationalState.IDLE : hunter.operationalState;
            if (state != HunterOperationalState.IDLE && state != HunterOperationalState.TRAINING
                    && state != HunterOperationalState.WAITING_FOR_RAID) return null;
            ready.add(memberId);
            power += Math.max(1L, hunter.power);
            bestRank = Math.max(bestRank, HunterProgressionRules.rankScore(hunter.rank));
        }
        // Normal requests need a member ranked at least min(requestedRank, 6), so requesting 8
        // needs a rank-6 hunter. Emergencies check rank only for threats of 6 and above.
        int minimumHunterRank = requestedRank > 6 ? 6 : Math.max(1, requestedRank);
        if (!emergency && bestRank < minimumHunterRank) return null;
        if (emergency && requestedRank >= 6 && bestRank < 6) return null;
        return new Candidate(guild, team.id,
                team.name == null || team.name.isBlank() ? "Response Team" : team.name,
                ready, power, bestRank);
    }

    /**
     * Linear scan over all stored requests. It relies on request.active(now) rather than on status
     * alone.
     */
    private static boolean hasActiveRequest(HunterSocietySavedData society, UUID playerId, long now) {
        for (GuildSupportRequest request : society.allGuildSupportRequests())
            if (request != null && playerId.equals(request.requesterPlayerId) && request.active(now)) return true;
        return false;
    }

    /**
     * Emergencies report the assessed threat rank, normal requests the requested one. The fee
     * suffix appears only when something was charged.
     */
    private static String responseMessage(GuildSupportRequest request, boolean emergency) {
        String rank = DungeonExpansionCompatibility.rankLabel(emergency ? request.threatRank : request.requestedRank);
        String prefix = emergency ? "EMERGENCY " : "";
        String fee = request.fee > 0L ? " • Fee: " + request.fee + " Gold" : "";
        return prefix + "response accepted: " + request.responderGuildName + " / " + request.responderTeamName
                + " • " + rank + " response" + fee + ".";
    }

    /**
     * Nearest qualifying threat by squared distance inside the inflated bounding box, or null if
     * none.
     */
    private static LivingEntity findThreat(ServerLevel level, ServerPlayer player, double radius) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius),
                candidate -> isThreat(candidate, player))) {
            double distance = entity.distanceToSqr(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Every HunterEntity is excluded, whoever owns it, as are the player and dead entities. Enemy
     * types and dungeon-expansion mobs always count. Any other Mob counts only while targeting
     * this player or one of this player's support hunters.
     */
    private static boolean isThreat(LivingEntity entity, ServerPlayer player) {
        if (entity == null || entity == player || !entity.isAlive() || entity instanceof HunterEntity) return false;
        if (entity instanceof Enemy) return true;
        if (DungeonExpansionCompatibility.isDungeonExpansionMob(entity)) return true;
        if (entity instanceof Mob mob) {
            LivingEntity target = mob.getTarget();
            return target == player || (target instanceof HunterEntity hunter && player.getUUID().equals(supportOwner(hunter)));
        }
        return false;
    }

    /**
     * Maps the strongest hostile's max health to a rank. For example, 300 gives 4, 1200 gives 6,
     * and anything under 50 gives 1.
     */
    private static int healthThreatRank(double maxHealth) {
        if (maxHealth >= 12_000.0D) return 9;
        if (maxHealth >= 6_000.0D) return 8;
        if (maxHealth >= 3_000.0D) return 7;
        if (maxHealth >= 1_200.0D) return 6;
        if (maxHealth >= 550.0D) return 5;
        if (maxHealth >= 240.0D) return 4;
        if (maxHealth >= 110.0D) return 3;
        if (maxHealth >= 50.0D) return 2;
        return 1;
    }

    /**
     * A player is their own owner. Other entities have an owner only if they carry the owner tag,
     * which spawnSupportSquad writes.
     */
    private static UUID supportOwner(Entity entity) {
        if (entity == null) return null;
        if (entity instanceof ServerPlayer player) return player.getUUID();
        if (entity.getPersistentData().hasUUID(TAG_OWNER)) return entity.getPersistentData().getUUID(TAG_OWNER);
        return null;
    }

    /**
     * Snapshot of one eligible team: member ids, summed power and best member rank. Only priority
     * is mutable, and it is filled in by chooseResponder for sorting.
     */
    private static final class Candidate {
        final GuildData guild;
        final UUID teamId;
        final String teamName;
        final List<UUID> memberIds;
        final long power;
        final int bestRank;
        int priority;

        Candidate(GuildData guild, UUID teamId, String teamName, List<UUID> memberIds, long power, int bestRank) {
            this.guild = guild;
            this.teamId = teamId;
            this.teamName = teamName;
            // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
            // affect the candidate.
            this.memberIds = List.copyOf(memberIds);
            this.power = power;
            this.bestRank = bestRank;
        }
    }
}

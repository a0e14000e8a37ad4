/*
 * Tracks dungeon breaks in the overworld, which happen when an expired gate leaves freshly spawned
 * mobs around its origin, and sends guild hunters to clear them. observeExpiredGate opens an
 * incident, tags the escaped mobs and dispatches a response team. tick runs every ten game ticks:
 * it rebuilds incidents from tagged mobs, steers responders toward threats, retries dispatch when
 * no responder is alive, and resolves an incident once its threats are gone and a player is near.
 * Incidents live only in a static in-memory map. The mob tags and the hunter profiles' presence
 * group ids let the incidents be rebuilt after that map is lost.
 */
package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.contact.CanonicalContactManager;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.InjurySeverity;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.HunterStateManager;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

public final class GateBreakResponseManager {
    /**
     * Persistent-data keys written on escaped mobs and responder entities; the rank, name and
     * origin keys carry enough to rebuild an incident without the in-memory map.
     */
    private static final String BREAK_ID = "hs_gate_break_id";
    private static final String BREAK_RANK = "hs_gate_break_rank";
    private static final String BREAK_GATE_NAME = "hs_gate_break_gate_name";
    private static final String BREAK_ORIGIN_X = "hs_gate_break_origin_x";
    private static final String BREAK_ORIGIN_Y = "hs_gate_break_origin_y";
    private static final String BREAK_ORIGIN_Z = "hs_gate_break_origin_z";
    private static final String RESPONDER = "hs_gate_break_responder";

    /**
     * The small radius finds the gate's own spawns when it expires, the large one keeps following
     * mobs that wander off, and responders are placed on a 9-block ring around the origin.
     */
    private static final double INITIAL_SCAN_RADIUS = 18.0D;
    private static final double ACTIVE_SCAN_RADIUS = 192.0D;
    private static final double RESPONSE_ANCHOR_RADIUS = 9.0D;
    /**
     * Time values are game ticks: logic runs every 10, dead teams are replaced at most every 200,
     * resolved incidents stay for 240 before release, and an incident must be 30 ticks old before
     * it can resolve.
     */
    private static final long TICK_INTERVAL = 10L;
    private static final long REINFORCEMENT_RETRY_TICKS = 200L;
    private static final long RESOLUTION_LINGER_TICKS = 240L;
    private static final long MIN_RESOLVE_AGE_TICKS = 30L;

    /**
     * Keyed by incident id, which is the expired gate's UUID; resolved entries stay here until
     * their linger time has passed.
     */
    private static final Map<UUID, Incident> INCIDENTS = new HashMap<>();
    /**
     * Long.MIN_VALUE means tick has not run yet, so the next call always runs.
     */
    private static long lastTick = Long.MIN_VALUE;

    private GateBreakResponseManager() {
    }

    /**
     * Clears the map and the throttle; incidents come back only through discoverPersistedBreaks
     * from mobs that still carry a break tag.
     */
    public static void resetTransientState() {
        INCIDENTS.clear();
        lastTick = Long.MIN_VALUE;
    }

    /**
     * Returns the highest rank among unresolved incidents whose origin is within 240 blocks (a 3D
     * distance, compared squared) of the player, and 1 when there is none, the player is null or
     * outside the overworld. For example, incidents of rank 4 at 100 blocks and rank 7 at 300
     * blocks give 4.
     */
    public static int threatRankNear(ServerPlayer player) {
        if (player == null || player.level().dimension() != Level.OVERWORLD) return 1;
        BlockPos pos = player.blockPosition();
        double radiusSqr = 240.0D * 240.0D;
        int rank = 1;
        for (Incident incident : INCIDENTS.values()) {
            if (incident == null || incident.resolved || incident.origin == null) continue;
            double dx = incident.origin.getX() - pos.getX();
            double dy = incident.origin.getY() - pos.getY();
            double dz = incident.origin.getZ() - pos.getZ();
            if (dx * dx + dy * dy + dz * dz <= radiusSqr) rank = Math.max(rank, incident.rank);
        }
        return rank;
    }

    /** Opens an incident when an expired gate leaves freshly spawned mobs around its origin. */
    public static void observeExpiredGate(ServerLevel level, Entity gate, BlockPos origin) {
        // The gate UUID becomes the incident id, so a second expiry report for the same gate is
        // ignored.
        if (level == null || gate == null || origin == null || level.dimension() != Level.OVERWORLD) return;
        UUID incidentId = gate.getUUID();
        if (INCIDENTS.containsKey(incidentId)) return;
        // With a null incident id the scan accepts only untagged, non-responder mobs from the
        // checked registry namespace that are at most 10 ticks old, meaning mobs the gate has just
        // spawned.
        List<Mob> escaped = escapedMobsNear(level, origin, INITIAL_SCAN_RADIUS, null);
        if (escaped.isEmpty()) return;
        int rank = DungeonExpansionCompatibility.gateRank(gate);
        String gateName = GuildGateHelper.gateLabel(gate);
        // Falls back to a label built from the rank, such as rank label plus "-Rank Gate", when
        // the gate has no usable name.
        if (gateName == null || gateName.isBlank()) gateName = DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gate";
        // Tagging every escaped mob lets later scans follow them by incident id and lets the
        // incident be rebuilt after the map is lost.
        for (Mob mob : escaped) tagEscapedMob(mob, incidentId, rank, gateName, origin);
        long now = level.getGameTime();
        Incident incident = new Incident(incidentId, gate.getUUID(), origin.immutable(), rank, gateName, now);
        incident.lastThreatSeenTick = now;
        INCIDENTS.put(incidentId, incident);
        MinecraftServer server = level.getServer();
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        // Dispatch runs before the operation record is created so the new record already holds the
        // chosen guild and team.
        ensureResponse(server, data, incident, now);
        maybeAddRareCanonResponder(server, data, incident, now);
        ensureOperationRecord(data, incident);
        broadcastBreak(server, incident);
        HunterSociety.LOGGER.info("Hunter Society detected real Dungeon Break {} [{}] at {} with {} escaped mob(s).", incident.gateName, DungeonExpansionCompatibility.rankLabel(rank), origin, escaped.size());
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        // Skips the call unless 10 ticks have passed; if game time went backwards (now < lastTick)
        // it runs anyway. With lastTick 100, now 105 is skipped and now 110 runs.
        if (lastTick != Long.MIN_VALUE && now >= lastTick && now - lastTick < TICK_INTERVAL) return;
        lastTick = now;

        discoverPersistedBreaks(server, level, now);
        if (INCIDENTS.isEmpty()) return;
        HunterSocietySavedData data = HunterSocietySavedData.get(level);
        List<UUID> remove = new ArrayList<>();
        // Iterates a copy of the values, and ids are removed only after the loop.
        for (Incident incident : new ArrayList<>(INCIDENTS.values())) {
            if (incident.resolved) {
                // A resolved incident stays in the map so threatRankNear ignores it but discovery
                // does not recreate it; after 240 ticks its responders are released and it is
                // dropped.
                if (now - incident.resolvedAt >= RESOLUTION_LINGER_TICKS) {
                    releaseResponders(server, data, incident);
                    remove.add(incident.id);
                }
                continue;
            }

            // Only mobs tagged with this incident's id count, within the cube spanned by the
            // 192-block radius.
            List<Mob> threats = escapedMobsNear(level, incident.origin, ACTIVE_SCAN_RADIUS, incident.id);
            if (!threats.isEmpty()) {
                incident.lastThreatSeenTick = now;
                // Replaces the team only when every current responder is dead or unknown and 200
                // ticks have passed since the last dispatch attempt. Responders and guild/team ids
                // are cleared first because ensureResponse does nothing while the responder list
                // is non-empty.
                if (livingResponders(data, incident).isEmpty() && now - incident.lastResponseAttemptTick >= REINFORCEMENT_RETRY_TICKS) {
                    incident.responders.clear();
                    incident.guildId = null;
                    incident.teamId = null;
                    ensureResponse(server, data, incident, now);
                }
                driveCombat(server, level, data, incident, threats);
                continue;
            }

            // With no threats left, the incident resolves only once it is 30 ticks old and a
            // non-spectator player is within 96 blocks; otherwise it stays open until a player
            // comes near.
            if (now - incident.startedTick >= MIN_RESOLVE_AGE_TICKS && playerNear(level, incident.origin, 96.0D)) {
                resolveIncident(server, data, incident, now);
            }
        }
        for (UUID id : remove) INCIDENTS.remove(id);
    }

    /**
     * Scans every overworld entity on each tick run and rebuilds an incident for any tagged mob
     * whose id is not in the map, using the rank, name and origin stored on the mob; the first mob
     * found for an id creates the incident and later mobs with the same id are skipped.
     */
    private static void discoverPersistedBreaks(MinecraftServer server, ServerLevel level, long now) {
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Mob mob) || !isEscapedTagged(mob)) continue;
            UUID id = mob.getPersistentData().getUUID(BREAK_ID);
            if (INCIDENTS.containsKey(id)) continue;
            int rank = clampRank(mob.getPersistentData().getInt(BREAK_RANK));
            String name = mob.getPersistentData().getString(BREAK_GATE_NAME);
            BlockPos origin = new BlockPos(mob.getPersistentData().getInt(BREAK_ORIGIN_X), mob.getPersistentData().getInt(BREAK_ORIGIN_Y), mob.getPersistentData().getInt(BREAK_ORIGIN_Z));
            // The gate id is set to the incident id, as it is when the incident is first opened.
            // The start is one tick back, never below zero, so the minimum resolve age counts from
            // rediscovery.
            Incident rebuilt = new Incident(id, id, origin, rank, name != null && !name.isBlank() ? name : DungeonExpansionCompatibility.rankLabel(rank) + "-Rank Gate", Math.max(0L, now - 1L));
            rebuilt.lastThreatSeenTick = now;
            // Responders recovered from profiles come before ensureResponse, so a team that was
            // already out is reused rather than a new one being chosen.
            recoverResponderIds(HunterSocietySavedData.get(level), rebuilt);
            INCIDENTS.put(id, rebuilt);
            HunterSocietySavedData persistedData = HunterSocietySavedData.get(level);
            ensureResponse(server, persistedData, rebuilt, now);
            maybeAddRareCanonResponder(server, persistedData, rebuilt, now);
            ensureOperationRecord(persistedData, rebuilt);
        }
    }

    /**
     * Each non-dead profile whose presence group id equals the incident id is a current and
     * historical responder; the guild id comes from the first such profile's guild, and the team
     * id is not recovered.
     */
    private static void recoverResponderIds(HunterSocietySavedData data, Incident incident) {
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile == null || profile.presenceGroupId == null || !profile.presenceGroupId.equals(incident.id) || profile.status == HunterLifeStatus.DEAD) continue;
            incident.responders.add(profile.hunterId);
            if (!incident.historicalResponders.contains(profile.hunterId)) incident.historicalResponders.add(profile.hunterId);
            if (incident.guildId == null) incident.guildId = profile.slrGuildId;
        }
    }

    /**
     * The attempt tick is stamped before the early return, so each call restarts the 200-tick
     * retry timer even when responders already exist.
     */
    private static void ensureResponse(MinecraftServer server, HunterSocietySavedData data, Incident incident, long now) {
        incident.lastResponseAttemptTick = now;
        if (!incident.responders.isEmpty()) return;
        Candidate candidate = selectResponseTeam(server, data, incident.rank);
        if (candidate == null) {
            // The "no unit" message is sent once per incident until a later dispatch succeeds and
            // clears the flag.
            if (!incident.unansweredAnnounced) {
                incident.unansweredAnnounced = true;
                broadcast(server, Component.translatable("message.hunter_society.dungeon_break.no_unit", incident.gateName).withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            }
            return;
        }
        incident.guildId = candidate.guild.id;
        incident.guildName = candidate.guild.name;
        incident.teamId = candidate.teamId;
        incident.teamName = candidate.teamName;
        // All chosen members become responders even if their placement fails below; driveCombat
        // retries placement on later ticks.
        incident.responders.addAll(candidate.memberIds);
        for (UUID id : candidate.memberIds) if (!incident.historicalResponders.contains(id)) incident.historicalResponders.add(id);
        incident.unansweredAnnounced = false;
        for (int i = 0; i < candidate.memberIds.size(); i++) {
            UUID hunterId = candidate.memberIds.get(i);
            SocietyHunterProfile profile = data.getHunterProfile(hunterId);
            if (profile == null || !profile.isAvailable()) continue;
            // Member i of n gets slot i on the ring around the origin, so the team spreads evenly
            // around the break.
            BlockPos anchor = responseAnchor(server.overworld(), incident.origin, i, candidate.memberIds.size());
            // A member whose presence cannot be anchored keeps its state and is not marked; only
            // anchored members switch to traveling.
            if (!HunterPresenceManager.anchorProfileAt(server, profile, anchor, incident.id)) continue;
            profile.operationalState = HunterOperationalState.TRAVELING_TO_GATE;
            profile.lastOutcome = "responding_to_gate_break";
            markResponderEntity(server.overworld(), profile, incident.id);
        }
        SocietyGuildProfile guildProfile = data.getProfile(candidate.guild.id);
        if (guildProfile != null) {
            guildProfile.emergencyOperations += 1L;
            guildProfile.lastOutcome = "gate_break_response";
        }
        data.setDirty();
        broadcast(server, Component.translatable("message.hunter_society.dungeon_break.dispatched", candidate.guild.name, candidate.teamName).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }


    /**
     * For rank 7 and above, may add one of two specific canonical hunters by name, unless either
     * of them has ever responded to this incident.
     */
    private static void maybeAddRareCanonResponder(MinecraftServer server, HunterSocietySavedData data, Incident incident, long now) {
        if (incident == null || incident.rank < 7) return;
        for (UUID id : incident.historicalResponders) {
            SocietyHunterProfile existing = data.getHunterProfile(id);
            if (existing != null && existing.canonical && ("Thomas Andre".equalsIgnoreCase(existing.name) || "Liu Zhigang".equalsIgnoreCase(existing.name))) return;
        }
        // Rank 8 gives 8%, rank 9 gives 20%, and any other rank reaching here gives 1.5%.
        double chance = switch (incident.rank) {
            case 8 -> 0.08D;
            case 9 -> 0.20D;
            default -> 0.015D;
        };
        // The seed depends only on the incident id and a fixed constant, so repeat calls for the
        // same incident, such as after rediscovery, roll the same result and the same name.
        Random roll = new Random(incident.id.getMostSignificantBits() ^ incident.id.getLeastSignificantBits() ^ 0x5A17_C0DEL);
        if (roll.nextDouble() >= chance) return;
        // The second draw from the same seeded generator picks which of the two names is sought;
        // if that hunter is missing or unavailable, the other name is not tried.
        String preferredName = roll.nextBoolean() ? "Thomas Andre" : "Liu Zhigang";
        SocietyHunterProfile chosen = null;
        for (SocietyHunterProfile profile : data.allHunterProfiles()) {
            if (profile != null && profile.canonical && profile.isAvailable() && preferredName.equalsIgnoreCase(profile.name)) {
                chosen = profile;
                break;
            }
        }
        if (chosen == null) return;
        // The added hunter takes the next slot on a ring one larger than the current responder
        // count.
        BlockPos anchor = responseAnchor(server.overworld(), incident.origin, incident.responders.size(), incident.responders.size() + 1);
        if (!HunterPresenceManager.anchorProfileAt(server, chosen, anchor, incident.id)) return;
        chosen.operationalState = HunterOperationalState.TRAVELING_TO_GATE;
        chosen.lastOutcome = "international_gate_break_response";
        if (!incident.responders.contains(chosen.hunterId)) incident.responders.add(chosen.hunterId);
        if (!incident.historicalResponders.contains(chosen.hunterId)) incident.historicalResponders.add(chosen.hunterId);
        markResponderEntity(server.overworld(), chosen, incident.id);
        data.setDirty();
        broadcast(server, Component.literal("International response: " + chosen.name + " has joined the " + DungeonExpansionCompatibility.rankLabel(incident.rank) + "-Rank emergency.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }

    /**
     * Builds candidates from each guild not in recovery: every undeployed team whose members all
     * have profiles and are available, plus one ad-hoc unit from the guild's available hunters. A
     * single unavailable member rules out the whole team.
     */
    private static Candidate selectResponseTeam(MinecraftServer server, HunterSocietySavedData data, int gateRank) {
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        // Required power comes from the progression rules for the gate rank, at least 1.
        long required = Math.max(1L, HunterProgressionRules.gateTeamPower(gateRank));
        List<Candidate> candidates = new ArrayList<>();
        for (GuildData guild : slrData.allGuilds()) {
            if (guild == null) continue;
            SocietyGuildProfile gp = data.getProfile(guild.id);
            if (gp != null && gp.recoveryDaysRemaining > 0) continue;
            for (GuildTeam team : guild.teams) {
                if (team == null || team.memberIds.isEmpty() || guild.getDeploymentForTeam(team.id) != null) continue;
                List<UUID> available = new ArrayList<>();
                long power = 0L;
                boolean blocked = false;
                for (UUID id : team.memberIds) {
                    SocietyHunterProfile hp = data.getHunterProfile(id);
                    if (hp == null || !hp.isAvailable()) { blocked = true; break; }
                    available.add(id);
                    power += Math.max(1L, hp.power);
                }
                // A team smaller than the rank's minimum size is skipped even when every member is
                // available.
                if (blocked || available.size() < minimumResponseSize(gateRank)) continue;
                candidates.add(new Candidate(guild, team.id, team.name == null || team.name.isBlank() ? "Emergency Team" : team.name, available, power));
            }

            List<SocietyHunterProfile> fallback = new ArrayList<>();
            for (GuildHunter hunter : guild.hunters) {
                if (hunter == null) continue;
                SocietyHunterProfile hp = data.getHunterProfile(hunter.id);
                if (hp == null || !hp.isAvailable()) continue;
                // For gates of rank 6 and above, the ad-hoc unit only takes hunters whose rank
                // score is at least 6.
                if (gateRank >= 6 && HunterProgressionRules.rankScore(hp.rank) < 6) continue;
                fallback.add(hp);
            }
            fallback.sort(Comparator.comparingLong((SocietyHunterProfile p) -> p.power).reversed());
            int minimum = minimumResponseSize(gateRank);
            // The unit draws from the strongest hunters, up to 12 for rank 6 and above or up to 5
            // otherwise, never fewer than the minimum and never more than are available. For rank
            // 3, minimum 4: five hunters available gives 5, three gives 3, which is then skipped.
            int wanted = Math.min(Math.max(minimum, gateRank >= 6 ? 12 : 5), fallback.size());
            if (wanted < minimum) continue;
            List<UUID> ids = new ArrayList<>();
            long power = 0L;
            for (int i = 0; i < wanted; i++) {
                ids.add(fallback.get(i).hunterId);
                power += Math.max(1L, fallback.get(i).power);
                // Stops adding hunters as soon as both the minimum size and the required power are
                // met, so the unit can be smaller than the number wanted.
                if (ids.size() >= minimum && power >= required) break;
            }
            if (ids.size() >= minimum) candidates.add(new Candidate(guild, null, "Emergency Unit", ids, power));
        }
        if (candidates.isEmpty()) return null;
        // A candidate is adequate at 72% of the required power. With required 1000 and candidates
        // of 700, 900 and 1500, the adequate ones are 900 and 1500, and 900 wins as the closest to
        // 1000; if none were adequate, the strongest would be chosen.
        List<Candidate> adequate = candidates.stream().filter(c -> c.power >= Math.max(1L, (long) (required * 0.72D))).toList();
        if (!adequate.isEmpty()) return adequate.stream().min(Comparator.comparingLong(c -> Math.abs(c.power - required))).orElse(adequate.get(0));
        return candidates.stream().max(Comparator.comparingLong(c -> c.power)).orElse(null);
    }

    /**
     * Minimum team size per clamped rank: 3 for ranks 1–2, 4 for 3–4, then equal to the rank up to
     * 8, and 9 for anything else.
     */
    private static int minimumResponseSize(int rank) {
        return switch (clampRank(rank)) {
            case 1, 2 -> 3;
            case 3, 4 -> 4;
            case 5 -> 5;
            case 6 -> 6;
            case 7 -> 7;
            case 8 -> 8;
            default -> 9;
        };
    }

    /**
     * Each run forces every non-dead responder into the traveling state, re-anchors any whose
     * presence is not bound to this incident, and sends its loaded entity after the nearest live
     * threat.
     */
    private static void driveCombat(MinecraftServer server, ServerLevel level, HunterSocietySavedData data, Incident incident, List<Mob> threats) {
        if (threats.isEmpty()) return;
        for (UUID hunterId : new ArrayList<>(incident.responders)) {
            SocietyHunterProfile profile = data.getHunterProfile(hunterId);
            if (profile == null || profile.status == HunterLifeStatus.DEAD) continue;
            if (profile.operationalState != HunterOperationalState.TRAVELING_TO_GATE) profile.operationalState = HunterOperationalState.TRAVELING_TO_GATE;
            if (!profile.presenceAnchored || profile.presenceGroupId == null || !profile.presenceGroupId.equals(incident.id)) {
                // The responder's slot is its index in the current list, so placements shift when
                // the list is rebuilt.
                boolean anchored = HunterPresenceManager.anchorProfileAt(server, profile, responseAnchor(level, incident.origin, incident.responders.indexOf(hunterId), incident.responders.size()), incident.id);
                if (!anchored) continue;
                profile.operationalState = HunterOperationalState.TRAVELING_TO_GATE;
            }
            markResponderEntity(level, profile, incident.id);
            Entity raw = profile.presenceEntityId == null ? null : level.getEntity(profile.presenceEntityId);
            if (!(raw instanceof HunterEntity hunter) || !hunter.isAlive()) continue;
            Mob target = nearestThreat(hunter, threats);
            if (target == null) continue;
            // Keeps a current target that is alive and belongs to this incident; otherwise targets
            // the nearest threat. Navigation still heads for the nearest threat either way.
            if (hunter.getTarget() == null || !hunter.getTarget().isAlive() || !isIncidentThreat(hunter.getTarget(), incident.id)) {
                hunter.setTarget(target);
            }
            hunter.getNavigation().moveTo(target, 1.15D);
        }
        // Marks the data dirty on every run that has threats, since states may have been rewritten
        // above.
        data.setDirty();
    }

    /**
     * Picks by squared distance among live mobs; returns null when none of the list is alive.
     */
    private static Mob nearestThreat(HunterEntity hunter, List<Mob> threats) {
        Mob best = null;
        double bestDist = Double.MAX_VALUE;
        for (Mob threat : threats) {
            if (threat == null || !threat.isAlive()) continue;
            double dist = hunter.distanceToSqr(threat);
            if (dist < bestDist) {
                best = threat;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * Guarded by the resolved flag so results are applied once. The random seed mixes the incident
     * id with the resolve tick.
     */
    private static void resolveIncident(MinecraftServer server, HunterSocietySavedData data, Incident incident, long now) {
        if (incident.resolved) return;
        incident.resolved = true;
        incident.resolvedAt = now;
        int injuries = 0;
        int deaths = 0;
        Random random = new Random(incident.id.getMostSignificantBits() ^ incident.id.getLeastSignificantBits() ^ now);
        // Historical responders are counted, so hunters replaced during the incident still get
        // credit or are counted among the deaths.
        for (UUID hunterId : incident.historicalResponders) {
            SocietyHunterProfile profile = data.getHunterProfile(hunterId);
            if (profile == null) continue;
            if (profile.status == HunterLifeStatus.DEAD) { deaths++; continue; }
            profile.raids += 1L;
            profile.wins += 1L;
            profile.daysSinceRaid = 0;
            profile.lastGateRank = incident.rank;
            profile.lastOutcome = "gate_break_cleared";
            double healthRatio = responderHealthRatio(server.overworld(), profile);
            // A responder below 82% health is injured based on the health ratio; others are set to
            // returning. A responder whose entity is not loaded reads as full health.
            if (healthRatio < 0.82D) {
                applyPhysicalInjury(profile, incident.rank, healthRatio, random, data.getSimulationCycle());
                injuries++;
            } else {
                profile.operationalState = HunterOperationalState.RETURNING;
            }
            Entity raw = profile.presenceEntityId == null ? null : server.overworld().getEntity(profile.presenceEntityId);
            // Clears the entity's target, navigation and aggression so it stops fighting once the
            // incident is over.
            if (raw instanceof HunterEntity hunter) { hunter.setTarget(null); hunter.getNavigation().stop(); hunter.setAggressive(false); }
        }
        // Credit goes to the guild of the most recent dispatch. Reputation rises by 2 and is held
        // within 0–100.
        SocietyGuildProfile gp = incident.guildId == null ? null : data.getProfile(incident.guildId);
        if (gp != null) {
            gp.emergencySuccesses += 1L;
            gp.reputation = Math.max(0, Math.min(100, gp.reputation + 2));
            gp.lastOutcome = "gate_break_cleared";
        }
        // Removing the break id from this incident's remaining mobs keeps discoverPersistedBreaks
        // from rebuilding a resolved incident from them.
        for (Entity entity : server.overworld().getAllEntities()) {
            if (isIncidentThreat(entity, incident.id)) entity.getPersistentData().remove(BREAK_ID);
        }
        finishOperationRecord(data, incident, injuries, deaths);
        // Every overworld player within 96 blocks of the origin gets a shared-break entry with
        // each canonical responder, keyed by the incident id.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.serverLevel() != server.overworld() || player.blockPosition().distSqr(incident.origin) > 96.0D * 96.0D) continue;
            for (UUID hunterId : incident.historicalResponders) {
                SocietyHunterProfile canon = data.getHunterProfile(hunterId);
                if (canon != null && canon.canonical) {
                    CanonicalContactManager.recordSharedGateBreak(player, canon, incident.rank, incident.gateName, "gate_break:" + incident.id, data);
                }
            }
        }
        data.setDirty();
        // The message turns red when any responder died and green otherwise.
        broadcast(server, Component.translatable("message.hunter_society.dungeon_break.resolved", incident.gateName, Math.max(0, injuries), Math.max(0, deaths)).withStyle(deaths > 0 ? ChatFormatting.RED : ChatFormatting.GREEN, ChatFormatting.BOLD));
    }

    /**
     * Runs after the linger period; clears each non-dead historical responder's presence before
     * calling the profile's idle release.
     */
    private static void releaseResponders(MinecraftServer server, HunterSocietySavedData data, Incident incident) {
        for (UUID hunterId : incident.historicalResponders) {
            SocietyHunterProfile profile = data.getHunterProfile(hunterId);
            if (profile == null || profile.status == HunterLifeStatus.DEAD) continue;
            HunterPresenceManager.clearProfile(server, profile);
            profile.releaseToIdleIfNotInjured();
        }
        data.setDirty();
    }

    private static void applyPhysicalInjury(SocietyHunterProfile profile, int gateRank, double healthRatio, Random random, long cycle) {
        // Health ratio maps to severity: below 0.22 critical, below 0.42 severe, below 0.65
        // moderate, otherwise minor. A ratio of 0.3 is severe.
        InjurySeverity severity = healthRatio < 0.22D ? InjurySeverity.CRITICAL : healthRatio < 0.42D ? InjurySeverity.SEVERE : healthRatio < 0.65D ? InjurySeverity.MODERATE : InjurySeverity.MINOR;
        // Recovery days: minor 1–2, moderate 2–4, severe 4–7, critical 7–12, each drawn from the
        // seeded random.
        int days = switch (severity) { case MINOR -> 1 + random.nextInt(2); case MODERATE -> 2 + random.nextInt(3); case SEVERE -> 4 + random.nextInt(4); case CRITICAL -> 7 + random.nextInt(6); case NONE -> 0; };
        // Only critical injuries pass a non-zero extra value, 0.025 plus 0.005 per gate rank, so
        // rank 7 gives 0.06.
        HunterStateManager.injure(profile, days, severity, "Dungeon Break combat trauma", severity == InjurySeverity.CRITICAL ? 0.025D + gateRank * 0.005D : 0.0D, cycle, "injured_gate_break", severity.displayName() + " injury during Dungeon Break response (" + days + "d)");
    }

    private static double responderHealthRatio(ServerLevel level, SocietyHunterProfile profile) {
        Entity raw = profile.presenceEntityId == null ? null : level.getEntity(profile.presenceEntityId);
        // The ratio is clamped to 0–1; a missing entity or zero max health returns 1.0, which
        // never causes an injury.
        if (raw instanceof HunterEntity hunter && hunter.getMaxHealth() > 0.0F) return Math.max(0.0D, Math.min(1.0D, hunter.getHealth() / hunter.getMaxHealth()));
        return 1.0D;
    }

    /**
     * Used to decide whether the current team is wiped out; unknown ids are treated the same as
     * dead.
     */
    private static List<SocietyHunterProfile> livingResponders(HunterSocietySavedData data, Incident incident) {
        List<SocietyHunterProfile> result = new ArrayList<>();
        for (UUID id : incident.responders) {
            SocietyHunterProfile hp = data.getHunterProfile(id);
            if (hp != null && hp.status != HunterLifeStatus.DEAD) result.add(hp);
        }
        return result;
    }

    /**
     * Places slot index of total on a circle of radius 9 around the origin. Slot 1 of 4 is 90
     * degrees, giving offset (0, +9) on x and z. The index wraps with floorMod, so a -1 from
     * indexOf still gives a valid slot.
     */
    private static BlockPos responseAnchor(ServerLevel level, BlockPos origin, int index, int total) {
        int safeTotal = Math.max(1, total);
        double angle = Math.PI * 2.0D * Math.floorMod(index, safeTotal) / safeTotal;
        int x = origin.getX() + (int) Math.round(Math.cos(angle) * RESPONSE_ANCHOR_RADIUS);
        int z = origin.getZ() + (int) Math.round(Math.sin(angle) * RESPONSE_ANCHOR_RADIUS);
        // Searches 3 below to 6 above the origin height for air at the feet and head above a
        // non-air block, skipping heights at the build limits.
        for (int dy = -3; dy <= 6; dy++) {
            int y = origin.getY() + dy;
            BlockPos feet = new BlockPos(x, y, z);
            if (y <= level.getMinBuildHeight() || y + 1 >= level.getMaxBuildHeight()) continue;
            if (level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir() && !level.getBlockState(feet.below()).isAir()) return feet;
        }
        // If no spot fits, uses the heightmap surface at that column, at least one above the
        // minimum build height.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int y = Math.max(level.getMinBuildHeight() + 1, surface);
        return new BlockPos(x, y, z);
    }

    /**
     * The responder flag keeps hunter entities out of the escaped-mob scan and out of
     * isEscapedTagged, even though they also carry the incident id.
     */
    private static void markResponderEntity(ServerLevel level, SocietyHunterProfile profile, UUID incidentId) {
        Entity raw = profile.presenceEntityId == null ? null : level.getEntity(profile.presenceEntityId);
        if (!(raw instanceof HunterEntity hunter)) return;
        hunter.getPersistentData().putBoolean(RESPONDER, true);
        hunter.getPersistentData().putUUID(BREAK_ID, incidentId);
    }

    private static List<Mob> escapedMobsNear(ServerLevel level, BlockPos origin, double radius, UUID incidentId) {
        // A one-block box at the origin inflated by the radius, so the area is a cube 2r+1 wide
        // rather than a sphere.
        AABB area = new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 1.0D, origin.getY() + 1.0D, origin.getZ() + 1.0D).inflate(radius);
        return level.getEntitiesOfClass(Mob.class, area, mob -> {
            if (!mob.isAlive() || mob instanceof HunterEntity) return false;
            // With an incident id, only mobs tagged for that incident pass; the namespace and age
            // checks below apply only to the first scan of a fresh break.
            if (incidentId != null) return isIncidentThreat(mob, incidentId);
            if (mob.getPersistentData().getBoolean(RESPONDER)) return false;
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
            return key != null && "sololeveling".equals(key.getNamespace()) && mob.tickCount <= 10;
        });
    }

    /**
     * A mob counts as an escaped threat only while alive, carrying a break id and not flagged as a
     * responder.
     */
    private static boolean isEscapedTagged(Mob mob) {
        return mob != null && mob.isAlive() && mob.getPersistentData().hasUUID(BREAK_ID) && !mob.getPersistentData().getBoolean(RESPONDER);
    }

    private static boolean isIncidentThreat(Entity entity, UUID incidentId) {
        return entity instanceof Mob mob && isEscapedTagged(mob) && incidentId != null && incidentId.equals(mob.getPersistentData().getUUID(BREAK_ID));
    }

    /**
     * A null gate name is stored as "Gate", and the origin is stored per axis so discovery can
     * rebuild the position.
     */
    private static void tagEscapedMob(Mob mob, UUID incidentId, int rank, String gateName, BlockPos origin) {
        mob.getPersistentData().putUUID(BREAK_ID, incidentId);
        mob.getPersistentData().putInt(BREAK_RANK, rank);
        mob.getPersistentData().putString(BREAK_GATE_NAME, gateName == null ? "Gate" : gateName);
        mob.getPersistentData().putInt(BREAK_ORIGIN_X, origin.getX());
        mob.getPersistentData().putInt(BREAK_ORIGIN_Y, origin.getY());
        mob.getPersistentData().putInt(BREAK_ORIGIN_Z, origin.getZ());
    }

    /**
     * Measures to the center of the origin block and ignores spectators and players in other
     * levels.
     */
    private static boolean playerNear(ServerLevel level, BlockPos origin, double radius) {
        double r2 = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            if (player.distanceToSqr(origin.getX() + 0.5D, origin.getY() + 0.5D, origin.getZ() + 0.5D) <= r2) return true;
        }
        return false;
    }

    /**
     * Reuses an active gate-break record with the same gate id so a rebuilt incident does not log
     * a second operation. Otherwise it records a new active one, with defaults for guild and team
     * names that are still null.
     */
    private static void ensureOperationRecord(HunterSocietySavedData data, Incident incident) {
        for (GuildOperationRecord existing : data.operationHistory()) {
            if (existing == null || !"GATE_BREAK".equalsIgnoreCase(existing.type)) continue;
            if ((incident.gateId != null && incident.gateId.equals(existing.gateId)) && "ACTIVE".equalsIgnoreCase(existing.outcome)) {
                incident.operationId = existing.id;
                return;
            }
        }
        GuildOperationRecord record = new GuildOperationRecord();
        record.guildId = incident.guildId;
        record.teamId = incident.teamId;
        record.gateId = incident.gateId;
        record.guildName = incident.guildName == null ? "Hunter Society" : incident.guildName;
        record.teamName = incident.teamName == null ? "Emergency Unit" : incident.teamName;
        record.gateName = incident.gateName;
        record.type = "GATE_BREAK";
        record.outcome = "ACTIVE";
        record.gateRank = incident.rank;
        record.cycle = data.getSimulationCycle();
        record.note = "REAL_SLR_DUNGEON_BREAK";
        data.recordOperation(record);
        incident.operationId = record.id;
    }

    /**
     * Finds the record by the incident's operation id and marks it successful with the final
     * guild, team and counts; names are kept if the incident has none. If no record matches,
     * nothing changes.
     */
    private static void finishOperationRecord(HunterSocietySavedData data, Incident incident, int injuries, int deaths) {
        for (GuildOperationRecord record : data.operationHistory()) {
            if (record == null || incident.operationId == null || !incident.operationId.equals(record.id)) continue;
            record.guildId = incident.guildId;
            record.teamId = incident.teamId;
            record.guildName = incident.guildName == null ? record.guildName : incident.guildName;
            record.teamName = incident.teamName == null ? record.teamName : incident.teamName;
            record.outcome = "SUCCESS";
            record.injuries = Math.max(0, injuries);
            record.deaths = Math.max(0, deaths);
            record.note = "REAL_SLR_DUNGEON_BREAK_RESOLVED";
            data.setDirty();
            return;
        }
    }

    private static void broadcastBreak(MinecraftServer server, Incident incident) {
        broadcast(server, Component.translatable("message.hunter_society.dungeon_break.alert", DungeonExpansionCompatibility.rankLabel(incident.rank), incident.gateName, incident.origin.getX(), incident.origin.getY(), incident.origin.getZ()).withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    }

    /**
     * Sends to every player on the server, whatever their dimension or distance.
     */
    private static void broadcast(MinecraftServer server, Component message) {
        if (server == null || message == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) player.sendSystemMessage(message);
    }

    private static int clampRank(int rank) { return DungeonExpansionCompatibility.clampGateRank(rank); }

    /**
     * A possible dispatch; teamId is null for an ad-hoc unit built from individual hunters, and
     * power is the sum of member powers, each counted as at least 1.
     */
    private record Candidate(GuildData guild, UUID teamId, String teamName, List<UUID> memberIds, long power) {}

    /**
     * Mutable state of one break. Responders are the current team, cleared when it is wiped out;
     * historical responders keep everyone ever dispatched, for resolution credit and release.
     */
    private static final class Incident {
        final UUID id;
        final UUID gateId;
        final BlockPos origin;
        final int rank;
        final String gateName;
        final long startedTick;
        final List<UUID> responders = new ArrayList<>();
        final List<UUID> historicalResponders = new ArrayList<>();
        UUID guildId;
        UUID teamId;
        UUID operationId;
        String guildName = "Hunter Society";
        String teamName = "Emergency Unit";
        long lastThreatSeenTick;
        /**
         * Starts at Long.MIN_VALUE, but ensureResponse stamps it before tick compares it.
         */
        long lastResponseAttemptTick = Long.MIN_VALUE;
        long resolvedAt;
        boolean unansweredAnnounced;
        boolean resolved;

        Incident(UUID id, UUID gateId, BlockPos origin, int rank, String gateName, long startedTick) {
            this.id = id;
            this.gateId = gateId;
            this.origin = origin;
            this.rank = rank;
            this.gateName = gateName;
            this.startedTick = startedTick;
        }
    }
}

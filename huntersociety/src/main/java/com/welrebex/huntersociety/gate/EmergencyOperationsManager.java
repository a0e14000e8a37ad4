/*
 * Settles failed high-rank raids that are still marked as open emergencies by sending the
 * strongest idle team from another guild to answer them. resolveDailyEmergencies picks the open
 * incidents out of the operation history, and resolveOne handles each one. It finds a responder
 * through strongestResponder, rolls a seeded success chance from team power and guild reputation,
 * and applies raid effects to the team's hunter profiles. It then updates both guild profiles,
 * logs an EMERGENCY record and rewrites the incident's note. Because that note no longer reads
 * EMERGENCY_OPEN, later calls skip the incident, so each one is settled at most once.
 */
package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.hunter.HunterLifeSimulation;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.notification.HunterSocietyNotificationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

public final class EmergencyOperationsManager {
    private EmergencyOperationsManager() {}

    /**
     * Same as the three-argument form, with player broadcasts turned on.
     */
    public static void resolveDailyEmergencies(MinecraftServer server, long cycle) {
        resolveDailyEmergencies(server, cycle, true);
    }

    public static void resolveDailyEmergencies(MinecraftServer server, long cycle, boolean notifyPlayers) {
        if (server == null) {
            return;
        }

        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        List<GuildOperationRecord> open = new ArrayList<>();
        // An incident qualifies only if it is a failed RAID of rank 5 or higher, from this cycle
        // or earlier, whose note is exactly EMERGENCY_OPEN. The matches are gathered into a
        // separate list before any is resolved, because resolveOne writes new operation records
        // while handling each one.
        for (GuildOperationRecord record : data.operationHistory()) {
            if (record != null
                && record.cycle <= cycle
                && "RAID".equalsIgnoreCase(record.type)
                && "FAILED".equalsIgnoreCase(record.outcome)
                && record.gateRank >= 5
                && "EMERGENCY_OPEN".equals(record.note)) {

                open.add(record);
            }
        }

        for (GuildOperationRecord incident : open) {
            resolveOne(server, slrData, data, incident, cycle, notifyPlayers);
        }
    }

    private static void resolveOne(
        MinecraftServer server,
        GuildSavedData slrData,
        HunterSocietySavedData data,
        GuildOperationRecord incident,
        long cycle,
        boolean notifyPlayers
    ) {
        // The guild that suffered the incident is excluded, so it never answers its own emergency.
        Candidate responder = strongestResponder(slrData, data, incident.guildId);
        if (responder == null) {
            // Without a responder the incident is closed as unanswered instead of staying open, so
            // it is not retried on later cycles.
            incident.note = "EMERGENCY_UNANSWERED";
            data.setDirty();
            if (notifyPlayers) {
                broadcast(
                    server,
                    HunterSocietyNotificationManager.emergencyUnanswered(incident.gateRank)
                );
            }
            return;
        }

        // The required power uses rank 5 or higher, so any lower rank is still judged at rank 5.
        long required = HunterProgressionRules.gateTeamPower(
            Math.max(5, incident.gateRank)
        );
        // The seed mixes the incident id, the responder guild id and the cycle. The same incident,
        // answered by the same guild in the same cycle, therefore always gives the same rolls.
        Random random = new Random(
            incident.id.getMostSignificantBits()
                ^ responder.guild.id.getLeastSignificantBits()
                ^ cycle
        );
        double powerRatio = (double) responder.power / Math.max(1L, required);
        // Worked example: a team with 800 power against 1000 required has ratio 0.8, giving 0.24 +
        // 0.384 = 0.624. Reputation 50 adds 0.1, for a 0.724 chance. A ratio of 2.0 with
        // reputation 100 sums to 1.4 and is capped at 0.93.
        double chance = clamp(
            0.24D + powerRatio * 0.48D + responder.profile.reputation / 500.0D,
            0.18D,
            0.93D
        );
        boolean success = random.nextDouble() < chance;
        List<UUID> ids = new ArrayList<>();
        // Dead and injured members are counted before the raid so that the totals reported
        // afterwards only include harm done by this raid.
        int beforeInjured = 0;
        int beforeDead = 0;
        for (GuildHunter hunter : responder.members) {
            ids.add(hunter.id);
            SocietyHunterProfile hp = data.getHunterProfile(hunter.id);
            if (hp != null) {
                if (hp.status == HunterLifeStatus.DEAD) beforeDead++;
                else if (hp.injuryDaysRemaining > 0 || hp.status == HunterLifeStatus.INJURED) beforeInjured++;
                // Every member with a profile is marked RAIDING, which keeps strongestResponder
                // from choosing their team again while that state lasts.
                hp.operationalState = HunterOperationalState.RAIDING;
            }
        }
        HunterLifeSimulation.recordRaidProfiles(
            ids,
            data,
            incident.gateRank,
            success,
            random,
            !success
        );
        int injuries = 0;
        int deaths = 0;
        for (GuildHunter hunter : responder.members) {
            SocietyHunterProfile hp = data.getHunterProfile(hunter.id);
            if (hp == null) {
                continue;
            }

            if (hp.status == HunterLifeStatus.DEAD) {
                deaths++;
                continue;
            }

            if (hp.injuryDaysRemaining > 0
                || hp.status == HunterLifeStatus.INJURED) {
                injuries++;
            }
        }
        // Only the increase is reported, floored at zero. For example, 1 injured before and 3
        // after reports 2 injuries.
        injuries = Math.max(0, injuries - beforeInjured);
        deaths = Math.max(0, deaths - beforeDead);
        // The guild roster is stored in the other mod's saved data, so that data is marked dirty
        // only when dead hunters were actually removed.
        if (HunterLifeSimulation.pruneDeadRoster(responder.guild, data) > 0) {
            slrData.markDirty();
        }

        responder.profile.emergencyOperations++;
        if (success) {
            responder.profile.emergencySuccesses++;
        }
        // Reputation moves +2 on success and -1 on failure, and is kept within 0 to 100.
        responder.profile.reputation = Math.max(
            0,
            Math.min(100, responder.profile.reputation + (success ? 2 : -1))
        );
        responder.profile.lastOutcome = success
            ? "emergency_success"
            : "emergency_failed";
        SocietyGuildProfile origin = incident.guildId == null
            ? null
            : data.getProfile(incident.guildId);
        if (origin != null) {
            origin.assistedRaids++;
        }
        GuildOperationRecord record = new GuildOperationRecord();
        record.guildId = responder.guild.id;
        record.teamId = responder.team == null ? null : responder.team.id;
        record.gateId = incident.gateId;
        record.guildName = responder.guild.name;
        record.teamName = responder.team == null
            ? "Emergency Unit"
            : responder.team.name;
        record.gateName = incident.gateName;
        record.type = "EMERGENCY";
        record.outcome = success ? "SUCCESS" : "FAILED";
        record.gateRank = incident.gateRank;
        record.cycle = cycle;
        record.injuries = injuries;
        record.deaths = deaths;
        record.note = "Response to " + incident.guildName;
        // The response is logged as its own EMERGENCY record under the responder's guild. The
        // incident record is updated separately, just below.
        data.recordOperation(record);
        incident.note = success ? "EMERGENCY_RESOLVED" : "EMERGENCY_RESPONSE_FAILED";
        data.setDirty();
        if (notifyPlayers) {
            broadcast(
                server,
                HunterSocietyNotificationManager.emergencyResolved(
                    success,
                    responder.guild.name,
                    incident.gateRank,
                    injuries,
                    deaths
                )
            );
        }
    }

    /**
     * Returns the eligible team with the highest total power, or null when no team anywhere
     * qualifies.
     */
    private static Candidate strongestResponder(
        GuildSavedData slrData,
        HunterSocietySavedData data,
        UUID excludedGuild
    ) {
        List<Candidate> candidates = new ArrayList<>();
        for (GuildData guild : slrData.allGuilds()) {
            if (guild == null
                || excludedGuild != null
                && excludedGuild.equals(guild.id)) {

                continue;
            }

            SocietyGuildProfile gp = data.getProfile(guild.id);
            // Guilds with no society profile, or still recovering, cannot send any team.
            if (gp == null || gp.recoveryDaysRemaining > 0) {
                continue;
            }

            for (GuildTeam team : guild.teams) {
                // Teams that already have a deployment are skipped.
                if (team == null
                    || guild.getDeploymentForTeam(team.id) != null) {

                    continue;
                }

                List<GuildHunter> members = new ArrayList<>();
                long power = 0L;
                boolean blocked = false;
                for (UUID id : team.memberIds) {
                    GuildHunter hunter = guild.getHunter(id);
                    SocietyHunterProfile hp = data.getHunterProfile(id);
                    if (hunter == null
                        || hp == null
                        || hp.status == HunterLifeStatus.DEAD) {

                        // Missing or dead hunters are left out of the team but do not disqualify
                        // it.
                        continue;
                    }

                    if (hp.injuryDaysRemaining > 0
                        || hp.operationalState
                        == HunterOperationalState.RAIDING
                        || hp.operationalState
                        == HunterOperationalState.MINING
                        || hp.operationalState
                        == HunterOperationalState.RECOVERING) {

                        // A single hunter who is injured, raiding, mining or recovering
                        // disqualifies the whole team, not just that hunter.
                        blocked = true;
                        break;
                    }

                    members.add(hunter);
                    // Each eligible member adds at least 1 power, even with a zero or negative
                    // power value.
                    power += Math.max(1L, hp.power);
                }
                // A team needs at least 3 eligible members to respond.
                if (blocked
                    || members.size()
                    < 3) {

                    continue;
                }

                candidates.add(new Candidate(guild, gp, team, members, power));
            }
        }
        // Stream.max keeps the earlier candidate when two are tied, so ties go to the guild and
        // team visited first.
        return candidates
            .stream()
            .max(Comparator.comparingLong(Candidate::power))
            .orElse(null);
    }

    private static void broadcast(MinecraftServer server, Component message) {
        // Every online player receives the message, whatever their guild.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(message);
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Collects everything resolveOne needs about a chosen team: its guild, the guild's society
     * profile, the team, its eligible members and their summed power.
     */
    private record Candidate(
        GuildData guild,
        SocietyGuildProfile profile,
        GuildTeam team,
        List<GuildHunter> members,
        long power
    ) {}
}

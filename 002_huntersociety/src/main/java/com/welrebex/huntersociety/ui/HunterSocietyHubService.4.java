package com.welrebex.huntersociety.ui;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.RankerAssignment;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.guild.GuildMultiplayerManager;
import com.welrebex.huntersociety.ranker.RankerCareerManager;
import com.welrebex.huntersociety.reputation.HunterReputationManager;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildTeam;

public final class HunterSocietyHubService {

    /**
     * Builds the ranker career view under "view" in root. Guild-only figures (warnings, quota,
     * grade, team, active duty) fall back to neutral values when currentGuild is null, so an
     * independent ranker never shows stale guild data.
     */
    private static void writeRankerCareer(CompoundTag root, SocietyPlayerProfile profile, GuildData currentGuild, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        // An offer stays live through its expiry cycle itself (>=), so an offer expiring on cycle
        // 40 is still shown on cycle 40 and gone on 41.
        boolean leadershipOffer = profile.pendingLeadershipGuildId != null
                && profile.pendingLeadershipExpiresCycle >= societyData.getSimulationCycle();
        view.putBoolean("leadershipOffer", leadershipOffer);
        // Guild name and expiry are written only while the offer is live, so readers must check
        // "leadershipOffer" before reading them.
        if (leadershipOffer) {
            view.putString("leadershipGuild", profile.pendingLeadershipGuildName == null ? "Guild" : profile.pendingLeadershipGuildName);
            view.putLong("leadershipExpires", profile.pendingLeadershipExpiresCycle);
        }
        // A missing grade is shown as RECRUIT, both as the enum name and as its display label.
        view.putString("guildGrade", profile.guildGrade == null ? GuildMemberGrade.RECRUIT.name() : profile.guildGrade.name());
        view.putString("guildGradeLabel", profile.guildGrade == null ? GuildMemberGrade.RECRUIT.displayName() : profile.guildGrade.displayName());
        view.putLong("joinedCycle", profile.joinedCycle);
        boolean affiliated = currentGuild != null;
        view.putBoolean("affiliated", affiliated);
        view.putString("status", affiliated ? "Guild Ranker" : "Independent Ranker");
        view.putString("guild", affiliated ? currentGuild.name : "Unaffiliated");
        view.putLong("joinedCycle", profile.joinedCycle);
        view.putLong("leftCycle", profile.leftCycle);
        view.putInt("reputation", profile.guildReputation);
        view.putInt("publicReputation", profile.publicReputation);
        view.putString("publicReputationTier", HunterReputationManager.playerTier(profile.publicReputation));
        view.putLong("contribution", profile.guildContribution);
        view.putLong("applications", profile.applicationsSent);
        view.putLong("accepted", profile.applicationsAccepted);
        view.putLong("rejected", profile.applicationsRejected);
        view.putLong("societyDay", societyData.getSimulationCycle());
        view.putLong("raids", profile.rankerRaids);
        view.putLong("raidWins", profile.rankerRaidSuccesses);
        view.putLong("emergencies", profile.rankerEmergencyResponses);
        view.putLong("training", profile.rankerTrainingSessions);
        view.putLong("careerEarnings", profile.rankerCareerEarnings);
        view.putInt("fame", profile.rankerFame);
        view.putLong("contractSalary", profile.rankerDailySalary);
        // Counts as contracted only when the contract points at the guild the player is in now. A
        // contract id left over from a former guild reads as false.
        view.putBoolean("contracted", affiliated && profile.rankerContractGuildId != null && profile.rankerContractGuildId.equals(currentGuild.id));
        view.putString("grade", affiliated ? RankerCareerManager.gradeFor(profile) : "INDEPENDENT");
        view.putString("assignedTeam", affiliated && profile.rankerAssignedTeamName != null ? profile.rankerAssignedTeamName : "Unassigned");
        view.putInt("dutiesCompleted", profile.rankerDutiesCompleted);
        view.putInt("dutiesMissed", profile.rankerDutiesMissed);
        // Warnings and both quota counters read 0 for independents, whatever the profile still
        // holds.
        view.putInt("warnings", affiliated ? profile.rankerWarnings : 0);
        view.putInt("quotaRequired", affiliated ? profile.rankerDutyQuotaRequired : 0);
        view.putInt("quotaCompleted", affiliated ? profile.rankerDutyQuotaCompleted : 0);
        view.putLong("quotaWindowStart", profile.rankerDutyWindowStartCycle);
        view.putLong("nextDutyCycle", profile.rankerNextDutyCycle);
        long cycle = societyData.getSimulationCycle();
        // Active duty is looked up only for affiliated rankers, against the current simulation
        // cycle.
        RankerAssignment activeDuty = affiliated ? profile.activeRankerAssignment(cycle) : null;
        if (activeDuty != null) {
            CompoundTag duty = new CompoundTag();
            duty.putString("key", activeDuty.shortId());
            duty.putString("type", activeDuty.type);
            duty.putString("title", activeDuty.title);
            duty.putString("detail", activeDuty.detail);
            duty.putString("guild", activeDuty.guildName);
            duty.putLong("dueCycle", activeDuty.dueCycle);
            // Overdue duties report 0 days rather than a negative count. Due cycle 10 on cycle 12
            // gives 0, not -2.
            duty.putLong("daysLeft", Math.max(0L, activeDuty.dueCycle - cycle));
            duty.putInt("targetRank", activeDuty.targetGateRank);
            duty.putString("targetRankLabel", DungeonExpansionCompatibility.rankLabel(activeDuty.targetGateRank));
            duty.putLong("rewardGold", activeDuty.rewardGold);
            duty.putInt("rewardReputation", activeDuty.rewardReputation);
            duty.putInt("rewardFame", activeDuty.rewardFame);
            view.put("activeDuty", duty);
            view.putBoolean("hasActiveDuty", true);
        } else {
            view.putBoolean("hasActiveDuty", false);
        }
        ListTag dutyHistory = new ListTag();
        java.util.List<RankerAssignment> assignments = profile.rankerAssignments();
        // Newest first, at most five finished duties
        for (int i = assignments.size() - 1; i >= 0 && dutyHistory.size() < 5; i--) {
            RankerAssignment assignment = assignments.get(i);
            // Null entries and still-open duties are skipped and do not use up one of the five
            // history slots.
            if (assignment == null || "OPEN".equals(assignment.status)) continue;
            CompoundTag row = new CompoundTag();
            row.putString("title", assignment.title);
            row.putString("status", assignment.status);
            row.putLong("cycle", assignment.completedCycle);
            dutyHistory.add(row);
        }
        view.put("dutyHistory", dutyHistory);
        root.put("view", view);
    }

    /**
     * Builds the raid view. Deployment rows appear only for a guild member. Independents get
     * contract flags and emergency history instead.
     */
    private static void writeRankerRaids(CompoundTag root, ServerPlayer player, SocietyPlayerProfile profile, GuildData guild, HunterSocietySavedData societyData, MinecraftServer server) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("affiliated", guild != null);
        view.putLong("careerRaids", profile.rankerRaids);
        view.putLong("careerWins", profile.rankerRaidSuccesses);
        view.putLong("emergencies", profile.rankerEmergencyResponses);
        view.putInt("fame", profile.rankerFame);
        view.putBoolean("independentContractAvailable", guild == null);
        // An emergency contract needs both no guild and a public reputation of at least -20. At
        // -21 it is unavailable.
        view.putBoolean("emergencyContractAvailable", guild == null && profile.publicReputation >= -20);
        ListTag rows = new ListTag();
        if (guild != null) {
            view.putString("guild", guild.name);
            long gameTime = server.overworld().getGameTime();
            for (GuildDeployment deployment : guild.deployments) {
                CompoundTag row = new CompoundTag();
                row.putString("team", deployment.teamName == null ? "Team" : deployment.teamName);
                row.putString("gate", deployment.gateLabel == null ? DungeonExpansionCompatibility.rankLabel(deployment.gateRank) + "-Rank Gate" : deployment.gateLabel);
                row.putInt("rank", deployment.gateRank);
                row.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(deployment.gateRank));
                // Ticks to seconds
                row.putLong("remaining", Math.max(0L, deployment.ticksRemaining(gameTime) / 20L));
                rows.add(row);
            }
        }
        view.put("rows", rows);
        view.put("finderRows", GateEntryManager.raidFinderRows(player));
        view.put("finderState", GateEntryManager.raidFinderState(player));
        ListTag history = new ListTag();
        // A null guild id is passed when the player has no guild. At most 12 records are fetched
        // before filtering.
        for (GuildOperationRecord op : societyData.recentOperations(guild == null ? null : guild.id, 12)) {
            CompoundTag row = operationTag(op);
            // Without a guild, only EMERGENCY records are kept, matched without regard to case.
            // The history can therefore hold fewer than 12 rows.
            if (guild != null || "EMERGENCY".equalsIgnoreCase(op.type)) {
                history.add(row);
            }
        }
        view.put("history", history);
        root.put("view", view);
    }

    /**
     * Builds the team management view. With no guild it writes empty "rows" and "hunters" lists
     * and returns early, so the client always finds both keys.
     */
    private static void writeTeams(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData societyData, boolean management) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("hasGuild", guild != null);
        view.putBoolean("management", management);
        if (guild == null) {
            view.put("rows", new ListTag());
            view.put("hunters", new ListTag());
            root.put("view", view);
            return;
        }
        MinecraftServer server = player == null ? null : player.getServer();
        if (server != null) {
            // Members are synchronised before pruning, so pruning works on the current membership.
            GuildMultiplayerManager.synchronizeGuildMembers(server, guild);
        }
        guild.pruneTeamMembers();
        SocietyPlayerProfile viewer = societyData.getOrCreatePlayerProfile(player.getUUID());
        view.putString("guild", guild.name);
        view.putBoolean("owner", player != null && guild.ownerUUID != null && guild.ownerUUID.equals(player.getUUID()));
        // Caps of 10 teams and 5 members per team are sent as fixed values.
        view.putInt("maxTeams", 10);
        view.putInt("maxTeamSize", 5);
        view.putInt("recommendedTeams", GuildMultiplayerManager.requiredTeamCount(societyData, guild));
        view.putString("viewerTeamId", viewer.guildTeamId == null ? "" : viewer.guildTeamId.toString());
        view.putString("viewerTeamName", viewer.guildTeamName == null ? "Unassigned" : viewer.guildTeamName);
        view.putString("pendingTeamRequestId", viewer.pendingTeamRequestId == null ? "" : viewer.pendingTeamRequestId.toString());
        view.putString("pendingTeamRequestName", viewer.pendingTeamRequestName == null ? "none" : viewer.pendingTeamRequestName);
        view.putBoolean("hasPendingTeamRequest", viewer.pendingTeamRequestId != null);
        // The guild owner cannot request a team change; every other member can.
        view.putBoolean("canRequestTeamChange", !player.getUUID().equals(guild.ownerUUID));
        ListTag rows = new ListTag();
        for (GuildTeam team : guild.teams) {
            CompoundTag row = new CompoundTag();
            row.putString("key", team.id.toString());
            row.putString("name", team.name == null ? "Team" : team.name);
            row.putBoolean("viewerInTeam", viewer.guildTeamId != null && team.id.equals(viewer.guildTeamId));
            row.putBoolean("viewerRequestedTeam", viewer.pendingTeamRequestId != null && team.id.equals(viewer.pendingTeamRequestId));
            // This NPC-only count is overwritten further down once player members are added.
            row.putInt("members", team.memberIds.size());
            row.putBoolean("autoRaid", team.autoRaidEnabled);
            row.putInt("maxRank", team.autoRaidMaxRank);
            // Only the label is clamped to ranks 1 through 6. A stored 9 is labelled as rank 6 and
            // a 0 as rank 1, while "maxRank" keeps the raw value.
            row.putString("maxRankLabel", GuildDeployment.rankLabel(Math.max(1, Math.min(6, team.autoRaidMaxRank))));
            row.putBoolean("deployed", guild.getDeploymentForTeam(team.id) != null);
            long power = 0L;
            int fit = 0;
            int injured = 0;
            int dead = 0;
            int onlinePlayers = 0;
            int absentPlayers = 0;
            StringBuilder memberNames = new StringBuilder();
            ListTag members = new ListTag();
            for (UUID hunterId : team.memberIds) {
                GuildHunter gh = guild.getHunter(hunterId);
                SocietyHunterProfile hp = societyData.getHunterProfile(hunterId);
                // Ids with no matching guild hunter are skipped entirely: not named, not listed
                // and not counted in power or health totals.
                if (gh == null) continue;
                if (memberNames.length() > 0) memberNames.append(", ");
                memberNames.append(gh.name);
                CompoundTag member = new CompoundTag();
                member.putString("key", hunterId.toString());
                member.putString("name", gh.name);
                member.putString("rank", gh.rank);
                member.putString("class", gh.hunterClass);
                if (hp != null) {
                    member.putInt("level", hp.level);
                    member.putLong("power", hp.power);
                    member.putInt("injury", hp.injuryDaysRemaining);
                    // Negative power adds nothing, so one bad profile cannot pull the team total
                    // down.
                    power += Math.max(0L, hp.power);
                    putHealth(member, hp);
                    // Dead is checked first. Fit needs both zero injury days and a status other
                    // than INJURED. Everything else, including a hunter with days left but a
                    // non-injured status, counts as injured. Hunters without a profile are in none
                    // of the three counts.
                    if (hp.status == HunterLifeStatus.DEAD) {
                        dead++;
                    } else if (hp.injuryDaysRemaining <= 0 && hp.status != HunterLifeStatus.INJURED) {
                        fit++;
                    } else {
                        injured++;
                    }
                } else {
                    putHealth(member, null);
                }
                members.add(member);
            }
            // Taken before player members are appended, so it counts only NPC rows that were
            // actually listed.
            int npcMembers = members.size();
            for (SocietyPlayerProfile pp : societyData.allPlayerProfiles()) {
                // Players belong to this row only when both their guild id and their team id
                // match. Profiles with either id null are skipped.
                if (pp == null
                        || pp.guildId == null
                        || !guild.id.equals(pp.guildId)
                        || pp.guildTeamId == null
                        || !team.id.equals(pp.guildTeamId)) {
                    continue;
                }
                boolean online = server != null
                        && server.getPlayerList().getPlayer(pp.playerId) != null;
                if (online) {
                    onlinePlayers++;
                } else {
                    absentPlayers++;
                }
                if (memberNames.length() > 0) memberNames.append(", ");
                memberNames.append(pp.lastKnownName == null ? "Player" : pp.lastKnownName);
                CompoundTag member = new CompoundTag();
                member.putString("key", pp.playerId.toString());
                member.putString("name", pp.lastKnownName == null ? "Player" : pp.lastKnownName);
                member.putString("rank", "PLAYER");
                member.putString("class", pp.guildGrade == null ? "Member" : pp.guildGrade.displayName());
                member.putBoolean("player", true);
                member.putBoolean("online", online);
                // For players, availability is exactly online presence.
                member.putBoolean("available", online);
                member.putString("presence", online ? "ONLINE" : "ABSENT");
                members.add(member);
            }
            // Replaces the earlier count with NPCs plus players.
            row.putInt("members", members.size());
            row.putInt("npcMembers", npcMembers);
            row.putInt("onlinePlayers", onlinePlayers);
            row.putInt("absentPlayers", absentPlayers);
            // Only absent players are subtracted; NPCs always count. Three NPCs plus two players
            // with one absent gives 4.
            row.putInt("activeRoster", Math.max(0, members.size() - absentPlayers));
            row.putString("memberNames", memberNames.toString());
            row.put("memberRows", members);
            row.putLong("power", power);
            row.putInt("fit", fit);
            row.putInt("injured", injured);
            row.putInt("dead", dead);
            rows.add(row);
        }
        view.put("rows", rows);
        ListTag hunters = new ListTag();
        for (GuildHunter hunter : guild.hunters) {
            CompoundTag row = new CompoundTag();
            row.putString("key", hunter.id.toString());
            row.putString("name", hunter.name);
            row.putString("rank", hunter.rank);
            row.putString("class", hunter.hunterClass);
            SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id);
            // The profile's operational state wins when present. Otherwise the guild hunter's own
            // status is used, and "idle" when that is null too.
            row.putString("status", hp != null
                    && hp.operationalState != null ? hp.operationalState.name()
                    : hunter.status == null ? "idle" : hunter.status);
            GuildTeam assigned = guild.getTeamForHunter(hunter.id);
            row.putString("teamId", assigned == null ? "" : assigned.id.toString());
            row.putString("team", assigned == null ? "Unassigned" : assigned.name);
            if (hp != null) {
                row.putInt("level", hp.level);
                row.putLong("power", hp.power);
                row.putInt("injury", hp.injuryDaysRemaining);
                row.putString("guildGrade", hp.guildGrade == null ? GuildMemberGrade.RECRUIT.name() : hp.guildGrade.name());
                row.putString("guildGradeLabel", hp.guildGrade == null ? GuildMemberGrade.RECRUIT.displayName() : hp.guildGrade.displayName());
                row.putLong("joinedGuildCycle", hp.joinedGuildCycle);
                row.putInt("careerSatisfaction", hp.careerSatisfaction);
                row.putBoolean("customSalary", hp.contractSalaryCustomized);
                row.putBoolean("resignationPending", hp.resignationPending);
                row.putBoolean("retirementRequested", hp.retirementRequested);
                row.putString("resignationReason", hp.resignationReason == null ? "" : hp.resignationReason);
                row.putLong("resignationDeadline", hp.resignationDeadlineCycle);
                row.putInt("resignationPressure", hp.resignationPressure);
            }
            // Called even when no profile exists, so every hunter row gets health fields.
            putHealth(row, hp);
            hunters.add(row);
        }
        view.put("hunters", hunters);
        root.put("view", view);
    }

}

package com.welrebex.huntersociety.ui;

import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.RankerGuildOffer;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.debug.HunterSocietySelfTest;
import com.welrebex.huntersociety.guild.GuildMultiplayerManager;
import com.welrebex.huntersociety.guild.GuildPermission;
import com.welrebex.huntersociety.guild.GuildPermissionManager;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.ranking.PlayerNationalRecognition;
import com.welrebex.huntersociety.reputation.HunterReputationManager;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

/**
 * Server-side hub actions for guild teams, the operator self-test and the NBT views sent to the
 * hub screen. Manage methods return a player-facing message and only call markDirty after a change
 * has been applied.
 */
public final class HunterSocietyHubService {
    /**
     * Keyed by player UUID, so each operator keeps only their latest self-test report and a rerun
     * replaces it. Entries are never removed here.
     */
    private static final Map<UUID, HunterSocietySelfTest.Report> LAST_REPORTS = new HashMap<>();

    private static String manageCreateTeam(ServerPlayer player, GuildData guild, String rawName, GuildSavedData slrData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        String name = rawName == null ? "" : rawName.trim();
        if (name.length() < 2 || name.length() > 24) {
            return "Team name must be 2-24 characters.";
        }
        if (guild.teams.size() >= 10) {
            return "Team limit reached (10).";
        }
        // Names are compared case-insensitively, so "Alpha" and "alpha" count as duplicates. Teams
        // with a null name never block a new name.
        if (guild.teams.stream().anyMatch(t -> t.name != null && t.name.equalsIgnoreCase(name))) {
            return "A team with that name already exists.";
        }
        guild.teams.add(new GuildTeam(UUID.randomUUID(), name));
        slrData.markDirty();
        return "Team created: " + name + ".";
    }

    private static String manageRenameTeam(ServerPlayer player, GuildData guild, String teamKey, String rawName, GuildSavedData slrData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        GuildTeam team = parseTeam(guild, teamKey);
        if (team == null) {
            return "Team not found.";
        }
        if (guild.getDeploymentForTeam(team.id) != null) {
            return "Cannot rename a deployed team.";
        }
        String name = rawName == null ? "" : rawName.trim();
        if (name.length() < 2 || name.length() > 24) {
            return "Team name must be 2-24 characters.";
        }
        // The team itself is excluded so a rename that only changes case, or keeps the same name,
        // is accepted.
        if (guild.teams.stream().anyMatch(t -> t != team && t.name != null && t.name.equalsIgnoreCase(name))) {
            return "A team with that name already exists.";
        }
        team.name = name;
        slrData.markDirty();
        return "Team renamed to " + name + ".";
    }

    private static String manageDeleteTeam(ServerPlayer player, GuildData guild, String teamKey, GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        GuildTeam team = parseTeam(guild, teamKey);
        if (team == null) {
            return "Team not found.";
        }
        if (guild.getDeploymentForTeam(team.id) != null) {
            return "Cannot delete a deployed team.";
        }
        // Checked after the deployment test, so deleting the last remaining team is refused even
        // when it is idle.
        if (guild.teams.size() <= 1) {
            return "A guild must keep at least one team.";
        }
        // The team is removed before profiles are scanned. Player profiles only hold the team id,
        // so they must be cleared here or they would keep pointing at a team that no longer
        // exists.
        guild.teams.remove(team);
        if (societyData != null) {
            for (SocietyPlayerProfile profile : societyData.allPlayerProfiles()) {
                // Only profiles in this guild are touched. Another guild cannot hold this team id
                // in its profiles, and skipping them avoids needless writes.
                if (profile == null || profile.guildId == null || !guild.id.equals(profile.guildId)) {
                    continue;
                }
                boolean assignedToDeleted = profile.guildTeamId != null && team.id.equals(profile.guildTeamId);
                boolean requestedDeleted = profile.pendingTeamRequestId != null && team.id.equals(profile.pendingTeamRequestId);
                if (!assignedToDeleted && !requestedDeleted) {
                    continue;
                }
                // Clearing the assignment also clears the ranker-assigned team, so both views of
                // the player's team agree on "Unassigned".
                if (assignedToDeleted) {
                    profile.guildTeamId = null;
                    profile.guildTeamName = "Unassigned";
                    profile.rankerAssignedTeamId = null;
                    profile.rankerAssignedTeamName = "Unassigned";
                }
                if (requestedDeleted) {
                    profile.pendingTeamRequestId = null;
                    profile.pendingTeamRequestName = "none";
                    // Long.MIN_VALUE marks "no pending request cycle", with "none" as the display
                    // name.
                    profile.pendingTeamRequestCycle = Long.MIN_VALUE;
                }
                // Profiles are written back with putPlayerProfile only when one of the two flags
                // matched. The society data is not marked dirty directly in this method.
                societyData.putPlayerProfile(profile);
            }
        }
        slrData.markDirty();
        return "Team deleted. Its Hunters and player members are now unassigned.";
    }

    private static String manageAssignHunter(ServerPlayer player, GuildData guild, String teamKey, String hunterKey, GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        GuildTeam team = parseTeam(guild, teamKey);
        UUID hunterId = parseUuid(hunterKey);
        // The hunter must belong to this guild. A well-formed UUID for someone else's hunter is
        // rejected.
        if (team == null || hunterId == null || guild.getHunter(hunterId) == null) {
            return "Team or Hunter not found.";
        }
        if (guild.getDeploymentForTeam(team.id) != null) {
            return "Cannot modify a deployed team.";
        }
        GuildTeam previous = guild.getTeamForHunter(hunterId);
        // Moving a hunter out of a deployed team is blocked just like changing the deployed target
        // team.
        if (previous != null && guild.getDeploymentForTeam(previous.id) != null) {
            return "That Hunter belongs to a deployed team.";
        }
        if (team.hasHunter(hunterId)) {
            return "Hunter is already in this team.";
        }
        // The cap of 5 counts the whole roster from GuildMultiplayerManager, not only memberIds.
        // The hunter's current team is not counted, because the earlier check ensures they are not
        // in the target team.
        if (GuildMultiplayerManager.teamRosterSize(societyData, guild, team) >= 5) {
            return "Team is full (max 5 total members).";
        }
        // Clears every team first, so a hunter is in at most one team after assignment.
        guild.removeHunterFromAllTeams(hunterId);
        team.memberIds.add(hunterId);
        slrData.markDirty();
        return "Hunter assigned to " + team.name + ".";
    }

    private static String manageRemoveHunter(ServerPlayer player, GuildData guild, String teamKey, String hunterKey, GuildSavedData slrData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        GuildTeam team = parseTeam(guild, teamKey);
        UUID hunterId = parseUuid(hunterKey);
        if (team == null || hunterId == null) {
            return "Team or Hunter not found.";
        }
        if (guild.getDeploymentForTeam(team.id) != null) {
            return "Cannot modify a deployed team.";
        }
        // Removal succeeds only if the hunter was in this team. The team's existence is checked,
        // but the hunter's guild membership is not.
        if (!team.memberIds.remove(hunterId)) {
            return "Hunter is not in this team.";
        }
        slrData.markDirty();
        return "Hunter removed from " + team.name + ".";
    }

    /**
     * Toggling is allowed even while the team is deployed, because no deployment check is made.
     */
    private static String manageToggleTeamAuto(ServerPlayer player, GuildData guild, String teamKey, GuildSavedData slrData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        GuildTeam team = parseTeam(guild, teamKey);
        if (team == null) {
            return "Team not found.";
        }
        team.autoRaidEnabled = !team.autoRaidEnabled;
        slrData.markDirty();
        return "Auto Raid " + (team.autoRaidEnabled ? "enabled" : "disabled") + " for " + team.name + ".";
    }

    private static String manageCycleTeamRank(ServerPlayer player, GuildData guild, String teamKey, String deltaText, GuildSavedData slrData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        GuildTeam team = parseTeam(guild, teamKey);
        if (team == null) {
            return "Team not found.";
        }
        // Any text other than exactly "-1", including null, steps up by one.
        int step = "-1".equals(deltaText) ? -1 : 1;
        // Clamped to 1..6. For example, at 6 with +1 it stays 6, and at 1 with -1 it stays 1. It
        // does not wrap.
        team.autoRaidMaxRank = Math.max(1, Math.min(6, team.autoRaidMaxRank + step));
        slrData.markDirty();
        return "Auto Raid max rank: " + GuildDeployment.rankLabel(team.autoRaidMaxRank) + ".";
    }

    private static boolean canManageTeams(ServerPlayer player, GuildData guild) {
        // Null player, guild or server means no permission, so every manage action fails closed on
        // missing context.
        if (player == null || guild == null || player.getServer() == null) {
            return false;
        }
        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        // Creating the profile here means a first-time player still gets a profile to check
        // permissions against.
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
        return GuildPermissionManager.can(player, guild, profile, GuildPermission.MANAGE_TEAMS);
    }

    private static GuildTeam parseTeam(GuildData guild, String key) {
        UUID id = parseUuid(key);
        return id == null || guild == null ? null : guild.getTeam(id);
    }

    /**
     * Returns null for null, blank or malformed text, so callers only need a null check and never
     * see an exception.
     */
    private static UUID parseUuid(String key) {
        try {
            return key == null || key.isBlank() ? null : UUID.fromString(key);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String runDebug(ServerPlayer player, int days) {
        // Requires permission level 2, the usual operator level, because the self-test runs
        // against the live server.
        if (!player.createCommandSourceStack().hasPermission(2)) {
            return "Operator permission required for self-test.";
        }
        HunterSocietySelfTest.Report report = HunterSocietySelfTest.run(player.getServer(), days, player::sendSystemMessage);
        LAST_REPORTS.put(player.getUUID(), report);
        HunterSociety.LOGGER.info("Hunter Society {}-day self-test complete: {}/{} checks passed ({} failed).",
                report.days(), report.passed(), report.checks().size(), report.failed());
        for (HunterSocietySelfTest.Result result : report.checks()) {
            // These two checks are always logged at info for their detail, even when they pass.
            // Other checks are logged only when they fail, at warn.
            if ("Simulated Gate mix".equals(result.name()) || "Emergency escalation".equals(result.name())) {
                HunterSociety.LOGGER.info("Hunter Society self-test [{}]: {}", result.name(), result.detail());
            } else if (!result.passed()) {
                HunterSociety.LOGGER.warn("Hunter Society self-test FAIL [{}]: {}", result.name(), result.detail());
            }
        }
        // The message shows the pass ratio on success and only the failure count otherwise.
        return report.allPassed()
                ? "Self-test complete: " + report.passed() + "/" + report.checks().size() + " passed."
                : "Self-test complete: " + report.failed() + " test(s) failed.";
    }

    private static void writePlayerSummary(CompoundTag root, ServerPlayer player, SocietyPlayerProfile profile, GuildData guild, GuildSavedData slrData, HunterSocietySavedData societyData) {
        CompoundTag p = new CompoundTag();
        p.putString("name", player.getName().getString());
        // Null enum fields fall back to UNAFFILIATED, RECRUIT and UNCHOSEN, so the client always
        // receives a valid enum name.
        p.putString("role", profile.role == null ? PlayerGuildRole.UNAFFILIATED.name() : profile.role.name());
        p.putString("guildGrade", profile.guildGrade == null ? GuildMemberGrade.RECRUIT.name() : profile.guildGrade.name());
        p.putString("guildGradeLabel", profile.guildGrade == null ? GuildMemberGrade.RECRUIT.displayName() : profile.guildGrade.displayName());
        p.putString("careerPath", profile.careerPath == null ? PlayerCareerPath.UNCHOSEN.name() : profile.careerPath.name());
        p.putLong("joinedCycle", profile.joinedCycle);
        if (profile.guildTeamId != null) {
            p.putString("guildTeamId", profile.guildTeamId.toString());
        }
        p.putString("guildTeamName", profile.guildTeamName == null ? "Unassigned" : profile.guildTeamName);
        // An invite counts as active up to and including its expiry cycle. For example, if it
        // expires at cycle 40, it is still active at cycle 40 and gone at 41.
        boolean inviteActive = profile.pendingGuildInviteId != null && profile.pendingGuildInviteExpiresCycle >= societyData.getSimulationCycle();
        p.putBoolean("pendingGuildInvite", inviteActive);
        // The invite name and expiry are written only when the invite is active, so the client
        // must treat them as optional keys.
        if (inviteActive) {
            p.putString("pendingGuildInviteName", profile.pendingGuildInviteName == null ? "Guild" : profile.pendingGuildInviteName);
            p.putLong("pendingGuildInviteExpires", profile.pendingGuildInviteExpiresCycle);
        }
        p.putBoolean("affiliated", guild != null);
        p.putBoolean("owner", guild != null && player.getUUID().equals(guild.ownerUUID));
        p.putInt("guildReputation", profile.guildReputation);
        p.putInt("publicReputation", profile.publicReputation);
        p.putString("publicReputationTier", HunterReputationManager.playerTier(profile.publicReputation));
        p.putLong("contribution", profile.guildContribution);
        if (guild != null) {
            // All guild keys are absent for unaffiliated players, and "affiliated" tells the
            // client which case applies.
            p.putUUID("guildId", guild.id);
            p.putString("guildName", guild.name);
            p.putString("guildMaster", guild.ownerName == null ? "Unknown" : guild.ownerName);
            p.putInt("guildLevel", guild.level);
            p.putInt("guildClears", guild.totalClears);
            p.putInt("guildHunters", guild.hunters.size());
            p.putInt("guildRank", findRank(guild.id, slrData));
            SocietyGuildProfile gp = societyData.getProfile(guild.id);
            // NPC reputation and financial health are written only when the guild has a society
            // profile.
            if (gp != null) {
                p.putInt("guildNpcReputation", gp.reputation);
                p.putString("guildFinancialHealth", String.valueOf(gp.financialHealth));
            }
        }
        PlayerGuildMembership.CreationRequirements requirements = PlayerGuildMembership.creationRequirements(player, slrData);
        p.putBoolean("registeredHunter", requirements.registeredHunter());
        p.putInt("hunterLevel", requirements.level());
        p.putString("hunterRank", requirements.rank() != null && !requirements.rank().isBlank() ? requirements.rank() : "?");
        p.putBoolean("nationalLevel", profile.nationalLevel);
        // Negative stored world rank or power values are sent as 0.
        p.putInt("worldHunterRank", Math.max(0, profile.lastWorldRank));
        p.putLong("worldHunterPower", Math.max(0L, profile.lastWorldPower));
        p.putInt("nationalRecognitionRank", Math.max(0, profile.nationalRecognitionWorldRank));
        p.putLong("nationalRecognizedCycle", profile.nationalRecognizedCycle);
        root.put("player", p);
    }

    private static void writePathChoice(CompoundTag root, ServerPlayer player, GuildSavedData slrData, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        PlayerGuildMembership.CreationRequirements req = PlayerGuildMembership.creationRequirements(player, slrData);
        view.putBoolean("registeredHunter", req.registeredHunter());
        view.putBoolean("moneyOk", req.moneyOk());
        view.putInt("level", req.level());
        view.putLong("balance", req.balance());
        // The guild creation fee is sent as a fixed 50000 for display. The money check itself
        // comes from req.moneyOk().
        view.putLong("createFee", 50000L);
        view.putInt("guilds", societyData.allProfiles().size());
        view.putInt("hunters", societyData.allHunterProfiles().size());
        root.put("view", view);
    }

    private static void writeRankerProfile(CompoundTag root, ServerPlayer player, SocietyPlayerProfile profile) {
        CompoundTag view = new CompoundTag();
        view.putInt("guildReputation", Math.max(0, profile.guildReputation));
        view.putInt("publicReputation", profile.publicReputation);
        view.putString("publicReputationTier", HunterReputationManager.playerTier(profile.publicReputation));
        view.putLong("hunterAssaults", profile.hunterAssaults);
        view.putLong("hunterKills", profile.hunterKills);
        view.putString("lastReputationReason", profile.lastReputationReason == null ? "none" : profile.lastReputationReason);
        view.putLong("contribution", Math.max(0L, profile.guildContribution));
        view.putLong("joinedCycle", profile.joinedCycle);
        view.putLong("leftCycle", profile.leftCycle);
        view.putLong("applicationsSent", profile.applicationsSent);
        view.putLong("applicationsAccepted", profile.applicationsAccepted);
        view.putLong("applicationsRejected", profile.applicationsRejected);
        PlayerNationalRecognition.Requirements nation = PlayerNationalRecognition.requirements(player);
        view.putBoolean("nationalLevel", nation.nationalLevel());
        view.putBoolean("nationalEligible", nation.eligible());
        view.putBoolean("nationalRankOk", nation.rankOk());
        view.putBoolean("nationalLevelOk", nation.levelOk());
        view.putBoolean("nationalPowerOk", nation.powerOk());
        view.putBoolean("nationalWorldRankOk", nation.worldRankOk());
        // These thresholds are display values only. Eligibility comes from
        // PlayerNationalRecognition.requirements, so they must be kept in step with it by hand.
        view.putInt("nationalMinLevel", 100);
        view.putLong("nationalMinPower", 8500L);
        view.putInt("nationalMaxWorldRank", 10);
        view.putInt("worldHunterRank", nation.worldRank());
        view.putLong("worldHunterPower", nation.power());
        view.putLong("nationalRecognizedCycle", profile.nationalRecognizedCycle);
        view.putInt("nationalRecognitionRank", profile.nationalRecognitionWorldRank);
        root.put("view", view);
    }

    private static void writeRankerOffers(CompoundTag root, SocietyPlayerProfile profile, GuildData currentGuild) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("affiliated", currentGuild != null);
        view.putLong("applicationsSent", profile.applicationsSent);
        view.putLong("applicationsAccepted", profile.applicationsAccepted);
        view.putLong("applicationsRejected", profile.applicationsRejected);
        view.putString("lastGuild", profile.lastApplicationGuildName == null ? "none" : profile.lastApplicationGuildName);
        view.putString("lastResult", profile.lastApplicationResult == null ? "none" : profile.lastApplicationResult);
        view.putLong("lastCycle", profile.lastApplicationCycle);
        ListTag offers = new ListTag();
        Math.max(0L, profile.lastApplicationCycle);
        for (RankerGuildOffer offer : profile.rankerOffers()) {
            CompoundTag row = new CompoundTag();
            row.putString("key", offer.id.toString());
            // The short id is the first 8 hex digits of the UUID with dashes removed. For example,
            // "1a2b3c4d-..." becomes "1a2b3c4d".
            row.putString("shortId", offer.id.toString().replace("-", "").substring(0, 8));
            row.putString("guild", offer.guildName == null ? "Guild" : offer.guildName);
            row.putLong("signingBonus", offer.signingBonus);
            row.putLong("dailySalary", offer.dailySalary);
            row.putInt("interest", offer.interest);
            row.putLong("expiresCycle", offer.expiresCycle);
            // A null status is shown as "OPEN", but "open" checks the raw field, so a null-status
            // offer is sent with open=false.
            row.putString("status", offer.status == null ? "OPEN" : offer.status);
            row.putBoolean("open", "OPEN".equals(offer.status));
            offers.add(row);
        }
        view.putInt("incomingOffers", offers.size());
        view.put("offers", offers);
        root.put("view", view);
    }

}

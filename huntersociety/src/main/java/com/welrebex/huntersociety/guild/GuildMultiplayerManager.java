/*
 * Carries out guild commands issued by server players: invitations and their acceptance, kicks,
 * grade changes, player team placement, team transfer requests, automatic team organization and
 * team reordering. Each public command loads GuildSavedData and HunterSocietySavedData from the
 * overworld and reconciles the caller through PlayerGuildMembership. It then checks the caller's
 * right through GuildPermissionManager or guild ownership. Most commands also call
 * synchronizeGuildMembers, so that society profiles match the guild's memberPermissions list
 * before a member is searched for. Each command then edits profiles or teams and writes them back
 * with putPlayerProfile or markDirty. Results come back as user-facing message strings instead of
 * exceptions. A team roster is the NPC hunter ids in GuildTeam.memberIds plus the player profiles
 * whose guildTeamId points at that team, and placement code treats five as full.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildMemberPermissions;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

/**
 * Server-side authority for the player-owned guild layer: player invitations,
 * one-guild-per-player rules, player/NPC team roster edits.
 * Membership, grade and team-order changes are guarded by a per-guild lock.
 */
public final class GuildMultiplayerManager {
    /**
     * Added to the society simulation cycle when an invite is written. acceptInvite rejects only
     * when the stored expiry is below the current cycle, so an invite sent at cycle 100 expires at
     * 107, can still be accepted at 107 and is refused from 108.
     */
    public static final long INVITE_LIFETIME_CYCLES = 7L;
    /**
     * Upper bound used by requiredTeamCount and by both loops that create teams automatically.
     * With five members per team, automatic capacity tops out at fifty roster slots.
     */
    public static final int MAX_GUILD_TEAMS = 10;

    /**
     * Ten names, matching MAX_GUILD_TEAMS. nextAutomaticTeamName starts its search at the index
     * equal to the current team count and wraps around.
     */
    private static final String[] AUTO_TEAM_NAMES = {
            "Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Zeta", "Eta", "Theta", "Iota", "Kappa"
    };
    /**
     * One monitor object per guild id, created on first use and kept for the life of the server.
     * computeIfAbsent on a ConcurrentHashMap hands every thread the same object for the same
     * guild.
     */
    private static final Map<UUID, Object> LOCKS = new ConcurrentHashMap<>();

    private GuildMultiplayerManager() {
    }

    /**
     * Callers synchronize on the returned object around membership, grade and team-list edits of
     * that guild.
     */
    private static Object lock(UUID guildId) {
        return LOCKS.computeIfAbsent(guildId, ignored -> new Object());
    }

    /* ----------------------------------------------------------- invitations */

    public static String invitePlayer(ServerPlayer actor, String playerName) {
        // A null actor, or an actor with no server, yields this message instead of an exception.
        // Every public command opens with the same guard.
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        // The reconciled profile, not a fresh lookup, is what the permission check below judges.
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData actorGuild = PlayerGuildMembership.currentGuild(actor, guilds);

        // A caller with no guild and a caller without the INVITE_PLAYER permission get the same
        // refusal.
        if (actorGuild == null || !GuildPermissionManager.can(actor, actorGuild, actorProfile, GuildPermission.INVITE_PLAYER)) {
            return "You do not have permission to invite players.";
        }
        if (playerName == null || playerName.isBlank()) {
            return "Enter a player name.";
        }

        // The lookup uses the trimmed name and only finds online players, so offline players
        // cannot be invited.
        ServerPlayer target = server.getPlayerList().getPlayerByName(playerName.trim());
        if (target == null) {
            return "That player must be online to receive a guild invitation.";
        }
        // Compared by UUID, so a caller cannot invite themselves.
        if (target.getUUID().equals(actor.getUUID())) {
            return "You are already in this guild.";
        }

        // The affiliation check and the invite write run under the inviting guild's lock. Only one
        // set of pending-invite fields exists, so a newer invite overwrites any older one held by
        // the target.
        synchronized (lock(actorGuild.id)) {
            // A count above zero means the target is already in some guild, which enforces the
            // one-guild-per-player rule at invite time.
            if (PlayerGuildMembership.affiliationCount(target.getUUID(), guilds) > 0) {
                return target.getName().getString() + " already belongs to a guild.";
            }
            SocietyPlayerProfile targetProfile = society.getOrCreatePlayerProfile(target.getUUID());
            targetProfile.lastKnownName = target.getName().getString();
            targetProfile.pendingGuildInviteId = actorGuild.id;
            // A null guild name falls back to "Guild" so the invite text is never "null".
            targetProfile.pendingGuildInviteName = actorGuild.name == null ? "Guild" : actorGuild.name;
            targetProfile.pendingGuildInviteFrom = actor.getUUID();
            // The expiry is an absolute cycle number, compared against the current cycle in
            // acceptInvite.
            targetProfile.pendingGuildInviteExpiresCycle = society.getSimulationCycle() + INVITE_LIFETIME_CYCLES;
            society.putPlayerProfile(targetProfile);
        }

        return "Invitation sent to " + target.getName().getString() + ".";
    }

    public static String acceptInvite(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.getServer();
        if (server == null) {
            return "Server unavailable.";
        }

        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = society.getOrCreatePlayerProfile(player.getUUID());
        UUID guildId = profile.pendingGuildInviteId;
        if (guildId == null) {
            return "You have no pending guild invitation.";
        }

        // The guild may have been deleted since the invite was sent. The invite is then cleared
        // and saved so it is not offered again.
        GuildData guild = guilds.getGuild(guildId);
        if (guild == null) {
            clearInvite(profile);
            society.putPlayerProfile(profile);
            return "That guild no longer exists.";
        }
        // Strict less-than makes the expiry cycle itself still valid.
        if (profile.pendingGuildInviteExpiresCycle < society.getSimulationCycle()) {
            clearInvite(profile);
            society.putPlayerProfile(profile);
            return "That guild invitation expired.";
        }

        // The affiliation is checked again under the joining guild's lock, because the player may
        // have joined another guild after this invite was written. In that case the stale invite
        // is dropped.
        synchronized (lock(guild.id)) {
            if (PlayerGuildMembership.affiliationCount(player.getUUID(), guilds) > 0) {
                clearInvite(profile);
                society.putPlayerProfile(profile);
                return "You already belong to a guild.";
            }

            // Joining players always start from the default tab permissions built by
            // defaultPermissions.
            GuildMemberPermissions permissions = defaultPermissions(player.getUUID(), player.getName().getString());
            // Any earlier permissions entry for this player is removed before the new one is
            // added. After a join the list holds exactly one entry for them, and
            // synchronizeGuildMembers treats that entry as membership.
            guild.memberPermissions.removeIf(entry -> player.getUUID().equals(entry.playerUUID));
            guild.memberPermissions.add(permissions);
            guilds.markDirty();

            long now = society.getSimulationCycle();
            profile.guildId = guild.id;
            profile.role = PlayerGuildRole.MEMBER;
            profile.guildGrade = GuildMemberGrade.RECRUIT;
            profile.careerPath = PlayerCareerPath.RANKER;
            profile.lastKnownName = player.getName().getString();
            profile.joinedCycle = now;
            profile.guildRoleChangedCycle = now;
            // Reputation is raised to at least 50 and a higher earlier value is kept. Contribution
            // always restarts at zero.
            profile.guildReputation = Math.max(50, profile.guildReputation);
            profile.guildContribution = 0L;
            profile.guildTeamId = null;
            // New members join without a team, and both team field pairs are reset to
            // "Unassigned".
            profile.guildTeamName = "Unassigned";
            profile.rankerAssignedTeamId = null;
            profile.rankerAssignedTeamName = "Unassigned";
            // Any transfer request left from an earlier membership is dropped, as is the invite
            // just used.
            clearTeamRequest(profile);
            clearInvite(profile);
            society.putPlayerProfile(profile);
        }

        return "You joined " + guild.name + ".";
    }

    public static String declineInvite(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = society.getOrCreatePlayerProfile(player.getUUID());
        if (profile.pendingGuildInviteId == null) {
            return "You have no pending guild invitation.";
        }
        // The guild name is read before clearInvite replaces it with "none", so the reply can
        // still name the guild.
        String guildName = profile.pendingGuildInviteName;
        clearInvite(profile);
        society.putPlayerProfile(profile);
        return "Invitation from " + guildName + " declined.";
    }

    /* ---------------------------------------------------------- membership */

    public static String kickMember(ServerPlayer actor, String query) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);

        if (guild == null || !GuildPermissionManager.can(actor, guild, actorProfile, GuildPermission.KICK_PLAYER)) {
            return "You do not have permission to remove player members.";
        }
        // Brings every player in memberPermissions into this guild's profiles first, so findMember
        // can locate them by name or UUID.
        synchronizeGuildMembers(server, guild);
        // findMember returns null both when nothing matches and when a partial name matches more
        // than one member.
        SocietyPlayerProfile target = findMember(society, guild.id, query);
        if (target == null) {
            return "Player member not found.";
        }
        // The owner is protected here, before the authority comparison runs.
        if (target.playerId.equals(guild.ownerUUID)) {
            return "The Guild Master cannot be kicked.";
        }
        if (target.playerId.equals(actor.getUUID())) {
            return "Use Leave Guild to leave yourself.";
        }

        // A null role counts as MEMBER. The owner may kick anyone except the owner. Anyone else
        // needs strictly higher authority than the target, so an officer cannot remove another
        // officer.
        PlayerGuildRole actorRole = actorProfile.role == null ? PlayerGuildRole.MEMBER : actorProfile.role;
        PlayerGuildRole targetRole = target.role == null ? PlayerGuildRole.MEMBER : target.role;
        if (actorRole != PlayerGuildRole.OWNER && targetRole.authority() >= actorRole.authority()) {
            return "You cannot remove a member with equal or higher authority.";
        }

        synchronized (lock(guild.id)) {
            // Deleting the permissions entry is what removes the player as synchronizeGuildMembers
            // sees it. The profile is cleared as well, so both views agree.
            guild.memberPermissions.removeIf(entry -> target.playerId.equals(entry.playerUUID));
            guilds.markDirty();

            // clearMembership stamps leftCycle. synchronizeGuildMembers later uses it to give a
            // rejoining player a fresh join cycle.
            clearMembership(target, society.getSimulationCycle());
            society.putPlayerProfile(target);
        }
        return target.lastKnownName + " was removed from the guild.";
    }

    public static String promoteMember(ServerPlayer actor, String query) {
        // Shared with demoteMember. The flag chooses between next() and previous() of the current
        // grade.
        return changeGrade(actor, query, true);
    }

    public static String demoteMember(ServerPlayer actor, String query) {
        return changeGrade(actor, query, false);
    }

    /**
     * Checks the caller's permission, the target, ownership and authority before taking the lock.
     * Under the lock it computes the new grade, applies the Vice Guild Master rules, and writes
     * grade, role and change cycle together.
     */
    private static String changeGrade(ServerPlayer actor, String query, boolean promote) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null || !GuildPermissionManager.can(actor, guild, actorProfile, GuildPermission.PROMOTE_MEMBER)) {
            return "You do not have permission to change guild grades.";
        }
        synchronizeGuildMembers(server, guild);
        SocietyPlayerProfile target = findMember(society, guild.id, query);
        if (target == null) {
            return "Player member not found.";
        }
        if (target.playerId.equals(guild.ownerUUID)) {
            return "The Guild Master's grade follows ownership.";
        }
        // Self-edits are allowed only for a caller whose role is OWNER. The owner's own profile is
        // already refused above because of its UUID.
        if (target.playerId.equals(actor.getUUID()) && actorProfile.role != PlayerGuildRole.OWNER) {
            return "You cannot change your own administrative grade.";
        }
        PlayerGuildRole actorRole = actorProfile.role == null ? PlayerGuildRole.MEMBER : actorProfile.role;
        PlayerGuildRole targetRole = target.role == null ? PlayerGuildRole.MEMBER : target.role;
        // The equal-or-higher authority rule applies only to demotions. Promotions are limited by
        // the grade ceiling and the Vice Guild Master rules below.
        if (!promote && actorRole != PlayerGuildRole.OWNER && targetRole.authority() >= actorRole.authority()) {
            return "You cannot demote a member with equal or higher authority.";
        }

        synchronized (lock(guild.id)) {
            // A missing grade counts as RECRUIT, so a first promotion starts from there.
            GuildMemberGrade before = target.guildGrade == null ? GuildMemberGrade.RECRUIT : target.guildGrade;
            GuildMemberGrade after = promote ? before.next() : before.previous();
            // If next() gives GUILD_MASTER, the result is capped at VICE_MASTER. A Vice Guild
            // Master promoted again therefore ends at VICE_MASTER and reaches the checks that
            // follow.
            if (after == GuildMemberGrade.GUILD_MASTER) {
                after = GuildMemberGrade.VICE_MASTER; // ownership stays explicit
            }
            // The rule is tested on the resulting grade, so any change that produces VICE_MASTER
            // needs a caller whose role is OWNER.
            if (after == GuildMemberGrade.VICE_MASTER && actorProfile.role != PlayerGuildRole.OWNER) {
                return "Only the Guild Master can appoint a Vice Guild Master.";
            }
            // Toda guilda admite apenas um player Vice Guild Master.
            if (after == GuildMemberGrade.VICE_MASTER) {
                // Scans every profile in this guild except the target. A matching role or a
                // matching grade is enough to block, so a profile whose role and grade disagree
                // still counts.
                for (SocietyPlayerProfile other : society.allPlayerProfiles()) {
                    if (other == null || other.playerId.equals(target.playerId) || other.guildId == null || !guild.id.equals(other.guildId)) {
                        continue;
                    }
                    if (other.role == PlayerGuildRole.VICE_MASTER || other.guildGrade == GuildMemberGrade.VICE_MASTER) {
                        return "This guild already has a Vice Guild Master.";
                    }
                }
            }
            // Checked after the Vice Guild Master rules. For example, an owner promoting the only
            // Vice Guild Master passes the scan and then gets this limit message, because the
            // capped result equals the current grade.
            if (before == after) {
                return "That member is already at the grade limit.";
            }

            target.guildGrade = after;
            // The role is derived from the new grade so the two fields stay consistent.
            target.role = roleForGrade(after);
            // Records when the grade last changed, using the simulation cycle.
            target.guildRoleChangedCycle = society.getSimulationCycle();
            society.putPlayerProfile(target);
            return target.lastKnownName + ": " + before.displayName() + " -> " + after.displayName() + ".";
        }
    }

    /* ----------------------------------------------------------------- teams */

    public static String cyclePlayerTeam(ServerPlayer actor, String playerQuery) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null || !GuildPermissionManager.can(actor, guild, actorProfile, GuildPermission.MANAGE_TEAMS)) {
            return "You do not have permission to manage teams.";
        }
        // Loads every member listed in the permissions into this guild's profiles before the
        // search.
        synchronizeGuildMembers(server, guild);

        SocietyPlayerProfile target = findMember(society, guild.id, playerQuery);
        if (target == null) {
            return "Player member not found.";
        }
        // With no teams there is nowhere to cycle to.
        if (guild.teams.isEmpty()) {
            return "Create a guild team first.";
        }

        // Stays -1 when the player has no team or its stored team id matches none of the guild's
        // teams, so the search below starts at index 0.
        int current = -1;
        if (target.guildTeamId != null) {
            for (int i = 0; i < guild.teams.size(); i++) {
                if (target.guildTeamId.equals(guild.teams.get(i).id)) {
                    current = i;
                    break;
                }
            }
        }
        GuildTeam destination = null;
        // Searches only forward in list order, with no wrap. The target is left out of each count,
        // so its own place never counts against it. Example: with teams [A, B, C] and the player
        // in B, only C is tried, and if C holds five the player becomes unassigned.
        for (int offset = current + 1; offset < guild.teams.size(); offset++) {
            GuildTeam candidate = guild.teams.get(offset);
            if (teamRosterSize(society, guild, candidate, target.playerId) < 5) {
                destination = candidate;
                break;
            }
        }
        if (destination == null) {
            // An unassigned player with every team full stays unchanged, and nothing is saved.
            if (current < 0) {
                return "No guild team currently has an available slot.";
            }
            // Running past the last team, or past only full later teams, ends the cycle at
            // "Unassigned". The next call then starts again from the first team.
            setPlayerTeam(target, null);
        } else {
            setPlayerTeam(target, destination);
        }
        // Any placement by a manager drops the member's pending transfer request.
        clearTeamRequest(target);
        society.putPlayerProfile(target);
        return target.lastKnownName + " team: " + target.guildTeamName + ".";
    }

    public static String assignPlayerTeam(ServerPlayer actor, String playerQuery, String teamKey) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null || !GuildPermissionManager.can(actor, guild, actorProfile, GuildPermission.MANAGE_TEAMS)) {
            return "You do not have permission to manage teams.";
        }
        synchronizeGuildMembers(server, guild);

        SocietyPlayerProfile target = findMember(society, guild.id, playerQuery);
        // If the query names the owner but the owner's profile carries no guild id, the owner's
        // profile is fetched or created and tied to this guild. This lets an owner be placed
        // before their profile was ever synchronized.
        if (target == null && guild.ownerUUID != null && matchesOwner(guild, playerQuery)) {
            target = society.getOrCreatePlayerProfile(guild.ownerUUID);
            target.guildId = guild.id;
        }
        if (target == null) {
            return "Player member not found.";
        }
        UUID teamId;
        // A malformed key gives "Team not found." instead of an exception. Catching Exception also
        // covers a null key, which makes UUID.fromString throw.
        try {
            teamId = UUID.fromString(teamKey);
        } catch (Exception ignored) {
            return "Team not found.";
        }
        GuildTeam team = guild.getTeam(teamId);
        if (team == null) {
            return "Team not found.";
        }
        // Staying on one's own team skips the size check. Otherwise the target is left out of the
        // count, so a team holding four others accepts and one holding five refuses.
        if (!team.id.equals(target.guildTeamId) && teamRosterSize(society, guild, team, target.playerId) >= 5) {
            return "Team is full (max 5 total members).";
        }
        setPlayerTeam(target, team);
        clearTeamRequest(target);
        society.putPlayerProfile(target);
        return target.lastKnownName + " assigned to " + target.guildTeamName + ".";
    }

    public static String removePlayerTeam(ServerPlayer actor, String playerQuery) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null || !GuildPermissionManager.can(actor, guild, actorProfile, GuildPermission.MANAGE_TEAMS)) {
            return "You do not have permission to manage teams.";
        }
        synchronizeGuildMembers(server, guild);

        SocietyPlayerProfile target = findMember(society, guild.id, playerQuery);
        if (target == null) {
            return "Player member not found.";
        }
        // Clears both the guild and ranker team fields. NPC rosters are untouched.
        setPlayerTeam(target, null);
        clearTeamRequest(target);
        society.putPlayerProfile(target);
        return target.lastKnownName + " removed from the guild team.";
    }

    /**
     * The member asks, a member with team-management permission decides. In guilds
     * that are not player-owned the request is resolved immediately.
     */
    public static String requestTeamChange(ServerPlayer player, String teamKey) {
        MinecraftServer server = player == null ? null : player.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        // The reconciled profile must name the same guild that currentGuild returns. Otherwise the
        // caller counts as unaffiliated.
        SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(player, guilds);
        if (guild == null || profile.guildId == null || !guild.id.equals(profile.guildId)) {
            return "You are not in a guild.";
        }
        // The owner is refused whether detected by UUID or by role.
        if (player.getUUID().equals(guild.ownerUUID) || profile.role == PlayerGuildRole.OWNER) {
            return "The Guild Master can assign themselves directly from Guild Management.";
        }

        // Blank, malformed or unknown keys all resolve to null.
        GuildTeam team = teamFromKey(guild, teamKey);
        if (team == null) {
            return "Team not found.";
        }
        if (team.id.equals(profile.guildTeamId)) {
            return "You are already assigned to " + safeTeamName(team) + ".";
        }
        // Asking again for the same team changes nothing. Asking for a different team replaces the
        // earlier request at the assignments below.
        if (profile.pendingTeamRequestId != null && profile.pendingTeamRequestId.equals(team.id)) {
            return "A transfer request to " + safeTeamName(team) + " is already pending.";
        }

        profile.pendingTeamRequestId = team.id;
        profile.pendingTeamRequestName = safeTeamName(team);
        // The request cycle stamp is set now and cleared back to its sentinel if the request is
        // resolved at once.
        profile.pendingTeamRequestCycle = society.getSimulationCycle();
        // Player-owned guilds wait for a human decision; other guilds approve or decline at once,
        // moving an NPC member out of the requested team if that frees a slot.
        if (!GuildTreasuryManager.isPlayerOwned(guild.id, society)) {
            // Runs first so that missing teams exist and spare NPCs are spread out before any
            // roster is counted.
            ensureGuildTeamCapacity(server, guild);
            // At most one NPC hunter is moved out of the requested team. A team that would still
            // hold five or more after that move declines below.
            if (teamRosterSize(society, guild, team, profile.playerId) >= 5
                    && makeNpcSlotForRequestedPlayer(society, guild, team, profile.playerId)) {
                guilds.markDirty();
            }
            // A team that is currently deployed declines even when it has a free slot.
            if (teamRosterSize(society, guild, team, profile.playerId) >= 5
                    || guild.getDeploymentForTeam(team.id) != null) {
                // A declined request is cleared rather than left pending, so the player must ask
                // again.
                clearTeamRequest(profile);
                society.putPlayerProfile(profile);
                return "Guild management declined the transfer: " + safeTeamName(team)
                        + " has no available slot right now.";
            }
            // Approval writes the team into both team fields through setPlayerTeam.
            setPlayerTeam(profile, team);
            clearTeamRequest(profile);
            society.putPlayerProfile(profile);
            return "Guild management approved your transfer to " + safeTeamName(team) + ".";
        }
        // In a player-owned guild the request is stored and waits for approveTeamChangeRequest or
        // declineTeamChangeRequest.
        society.putPlayerProfile(profile);

        if (guild.ownerUUID != null) {
            // Only the owner is notified, and only while online. Other members with team rights
            // see the request only through their own interface.
            ServerPlayer owner = server.getPlayerList().getPlayer(guild.ownerUUID);
            if (owner != null && !owner.getUUID().equals(player.getUUID())) {
                owner.sendSystemMessage(Component.literal(player.getName().getString()
                        + " requested a team transfer to " + profile.pendingTeamRequestName + "."));
            }
        }
        return "Team transfer requested: " + profile.pendingTeamRequestName + ". The Guild Master must approve it.";
    }

    public static String cancelTeamChangeRequest(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        // Reads the profile directly without reconciling, because only the caller's own request
        // fields are touched.
        SocietyPlayerProfile profile = society.getOrCreatePlayerProfile(player.getUUID());
        if (profile.pendingTeamRequestId == null) {
            return "You have no pending team transfer request.";
        }
        String old = profile.pendingTeamRequestName;
        clearTeamRequest(profile);
        society.putPlayerProfile(profile);
        // The "none" placeholder left by clearTeamRequest, or a blank name, gives a reply without
        // a team name.
        return "Team transfer request cancelled" + (old == null || old.isBlank() || "none".equalsIgnoreCase(old) ? "." : ": " + old + ".");
    }

    public static String approveTeamChangeRequest(ServerPlayer actor, String playerQuery) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null || !GuildPermissionManager.can(actor, guild, actorProfile, GuildPermission.MANAGE_TEAMS)) {
            return "You do not have permission to approve team transfers.";
        }
        synchronizeGuildMembers(server, guild);

        SocietyPlayerProfile target = findMember(society, guild.id, playerQuery);
        if (target == null) {
            return "Player member not found.";
        }
        if (target.pendingTeamRequestId == null) {
            return "That player has no pending team transfer request.";
        }
        // The requested team may have been deleted since the request. The request is then cleared
        // and saved.
        GuildTeam destination = guild.getTeam(target.pendingTeamRequestId);
        if (destination == null) {
            clearTeamRequest(target);
            society.putPlayerProfile(target);
            return "The requested team no longer exists. The request was cleared.";
        }
        // Uses the same room check as assignPlayerTeam. No NPC hunter is moved to make room on
        // this path.
        if (!destination.id.equals(target.guildTeamId)
                && teamRosterSize(society, guild, destination, target.playerId) >= 5) {
            // The request stays pending, so a manager can free a slot and approve again.
            return "Requested team is full (max 5 total members). Move someone first or choose another team.";
        }

        setPlayerTeam(target, destination);
        clearTeamRequest(target);
        society.putPlayerProfile(target);

        // The member is told only if online. The returned string goes to the approving caller.
        ServerPlayer online = server.getPlayerList().getPlayer(target.playerId);
        if (online != null) {
            online.sendSystemMessage(Component.literal("Your team transfer to " + safeTeamName(destination) + " was approved."));
        }
        return target.lastKnownName + " transferred to " + safeTeamName(destination) + ".";
    }

    public static String declineTeamChangeRequest(ServerPlayer actor, String playerQuery) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null || !GuildPermissionManager.can(actor, guild, actorProfile, GuildPermission.MANAGE_TEAMS)) {
            return "You do not have permission to decline team transfers.";
        }
        synchronizeGuildMembers(server, guild);

        SocietyPlayerProfile target = findMember(society, guild.id, playerQuery);
        if (target == null) {
            return "Player member not found.";
        }
        if (target.pendingTeamRequestId == null) {
            return "That player has no pending team transfer request.";
        }
        // Read before clearTeamRequest replaces it with "none".
        String requested = target.pendingTeamRequestName;
        clearTeamRequest(target);
        society.putPlayerProfile(target);

        ServerPlayer online = server.getPlayerList().getPlayer(target.playerId);
        if (online != null) {
            online.sendSystemMessage(Component.literal("Your team transfer request"
                    + (requested == null || requested.isBlank() ? "" : " to " + requested)
                    + " was declined."));
        }
        return "Team transfer request declined for " + target.lastKnownName + ".";
    }

    /**
     * Deterministic team organization: players are placed first, then Healers and Tankers
     * are spread evenly across teams, then the rest balances team size, role mix and power.
     */
    public static String autoOrganizeTeams(ServerPlayer actor) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null) {
            return "You are not in a guild.";
        }
        // Checked against the stored owner UUID rather than a permission, so only the owner may
        // run it.
        if (guild.ownerUUID == null || !guild.ownerUUID.equals(actor.getUUID())) {
            return "Only the Guild Master can automatically organize Guild Teams.";
        }
        synchronizeGuildMembers(server, guild);
        // Runs before the lock. It may add teams and, in guilds that are not player-owned, move
        // NPC hunters before the reorganization starts.
        ensureGuildTeamCapacity(server, guild);

        synchronized (lock(guild.id)) {
            // Any deployed team aborts the reorganization before a roster is cleared.
            for (GuildTeam team : guild.teams) {
                if (team != null && guild.getDeploymentForTeam(team.id) != null) {
                    return "Recall all deployed teams before using automatic team organization.";
                }
            }
            // Same growth rule as ensureGuildTeamCapacity, run again under the lock.
            int required = requiredTeamCount(society, guild);
            while (guild.teams.size() < required && guild.teams.size() < MAX_GUILD_TEAMS) {
                guild.teams.add(new GuildTeam(UUID.randomUUID(), nextAutomaticTeamName(guild)));
            }
            // Only the first 'required' teams in list order receive members. Example: 12 members
            // need 3 teams, so a guild with 5 teams fills teams 1 to 3 and leaves 4 and 5 empty.
            int activeCount = Math.max(1, Math.min(required, guild.teams.size()));
            List<AutoTeamState> states = new ArrayList<>();
            for (int i = 0; i < activeCount; i++) {
                GuildTeam team = guild.teams.get(i);
                if (team != null) {
                    states.add(new AutoTeamState(team));
                }
            }
            // Reached only when every one of the first activeCount team entries is null.
            if (states.isEmpty()) {
                return "No Guild Team is available.";
            }
            // NPC rosters of all teams are cleared, including inactive ones, because every hunter
            // is placed again from scratch below.
            for (GuildTeam team : guild.teams) {
                if (team != null && team.memberIds != null) {
                    team.memberIds.clear();
                }
            }
            List<AutoMember> players = new ArrayList<>();
            List<AutoMember> healers = new ArrayList<>();
            List<AutoMember> tankers = new ArrayList<>();
            List<AutoMember> others = new ArrayList<>();
            // Every profile carrying this guild id counts as a player member, whatever its current
            // team. Negative power is raised to zero.
            for (SocietyPlayerProfile profile : society.allPlayerProfiles()) {
                if (profile != null && profile.playerId != null && profile.guildId != null && guild.id.equals(profile.guildId)) {
                    long power = Math.max(0L, profile.lastWorldPower);
                    players.add(AutoMember.player(profile, power));
                }
            }
            // NPC hunters are sorted into buckets by normalized class. A hunter with no society
            // profile counts as power 0.
            for (GuildHunter hunter : guild.hunters) {
                if (hunter == null || hunter.id == null) {
                    continue;
                }
                SocietyHunterProfile profile = society.getHunterProfile(hunter.id);
                long power = profile == null ? 0L : Math.max(0L, profile.power);
                String role = normalizeAutoRole(hunter.hunterClass);
                AutoMember member = AutoMember.hunter(hunter.id, role, power);
                if ("HEALER".equals(role)) {
                    healers.add(member);
                } else if ("TANKER".equals(role)) {
                    tankers.add(member);
                } else {
                    others.add(member);
                }
            }
            // Strongest first, with the id string as tie-breaker, so equal inputs always give the
            // same layout.
            Comparator<AutoMember> strongestFirst = Comparator.comparingLong((AutoMember member) -> member.power)
                    .reversed()
                    .thenComparing(member -> member.id.toString());
            players.sort(strongestFirst);
            healers.sort(strongestFirst);
            tankers.sort(strongestFirst);
            others.sort(strongestFirst);
            // Players are placed first, then healers, then tankers, then everyone else, each to
            // the best team with room. Members who arrive after all active teams hold five are not
            // placed.
            for (AutoMember member : players) {
                assignAutoMember(states, member);
            }
            for (AutoMember member : healers) {
                assignAutoMember(states, member);
            }
            for (AutoMember member : tankers) {
                assignAutoMember(states, member);
            }
            for (AutoMember member : others) {
                assignAutoMember(states, member);
            }
            // Counts only members actually placed, which can be fewer than the guild's total.
            int assigned = 0;
            for (AutoTeamState state : states) {
                assigned += state.size;
            }
            // Player placements go into the player's profile. NPC placements go into the team's
            // memberIds list.
            for (AutoTeamState state : states) {
                for (AutoMember member : state.members) {
                    if (member.playerProfile != null) {
                        setPlayerTeam(member.playerProfile, state.team);
                        clearTeamRequest(member.playerProfile);
                        society.putPlayerProfile(member.playerProfile);
                    } else {
                        state.team.memberIds.add(member.id);
                    }
                }
            }
            guilds.markDirty();
            // The society data is also marked dirty as a whole, on top of the individual profile
            // writes.
            society.setDirty();
            return "Teams automatically organized: " + assigned + " members across "
                    + states.size() + " teams (roles, power and players balanced).";
        }
    }

    /**
     * Moves a team one position up or down in the guild's team list.
     */
    public static String moveTeamOrder(ServerPlayer actor, String teamKey, int direction) {
        MinecraftServer server = actor == null ? null : actor.getServer();
        if (server == null) {
            return "Server unavailable.";
        }
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        PlayerGuildMembership.reconcile(actor, guilds, society);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null) {
            return "You are not in a guild.";
        }
        if (guild.ownerUUID == null || !guild.ownerUUID.equals(actor.getUUID())) {
            return "Only the Guild Master can reorder Guild Teams.";
        }
        // Only the sign of direction matters. A value of 3 still moves one step toward the end.
        if (direction == 0) {
            return "Team order unchanged.";
        }
        synchronized (lock(guild.id)) {
            GuildTeam team = teamFromKey(guild, teamKey);
            if (team == null) {
                return "Team not found.";
            }
            int current = guild.teams.indexOf(team);
            if (current < 0) {
                return "Team not found.";
            }
            // The new index is clamped to the list. Example: with 3 teams, the team at index 2
            // moved forward gives next = 2, and the end-of-list message is returned.
            int next = Math.max(0, Math.min(guild.teams.size() - 1, current + (direction < 0 ? -1 : 1)));
            if (next == current) {
                return "Team is already at this end of the list.";
            }
            // Removing and reinserting one step away swaps the team with its neighbour.
            guild.teams.remove(current);
            guild.teams.add(next, team);
            guilds.markDirty();
            // The position is reported one-based.
            return safeTeamName(team) + " moved to position " + (next + 1) + ".";
        }
    }

    /**
     * One candidate for automatic organization. Player entries carry the profile to update and
     * have role "PLAYER". NPC entries carry only the hunter id and a normalized class role.
     */
    private static final class AutoMember {
        final UUID id;
        final String role;
        final long power;
        final SocietyPlayerProfile playerProfile;

        private AutoMember(UUID id, String role, long power, SocietyPlayerProfile playerProfile) {
            this.id = id;
            this.role = role;
            this.power = power;
            this.playerProfile = playerProfile;
        }

        static AutoMember player(SocietyPlayerProfile profile, long power) {
            return new AutoMember(profile.playerId, "PLAYER", power, profile);
        }

        static AutoMember hunter(UUID id, String role, long power) {
            return new AutoMember(id, role, power, null);
        }
    }

    /**
     * Running totals for one active team while members are handed out: member list, size, summed
     * power and a count per role. compareAutoTeam reads these totals.
     */
    private static final class AutoTeamState {
        final GuildTeam team;
        final List<AutoMember> members = new ArrayList<>();
        final Map<String, Integer> roles = new HashMap<>();
        int size;
        long power;

        AutoTeamState(GuildTeam team) {
            this.team = team;
        }

        /**
         * Adds the member and updates size, power and role count together, so the totals always
         * match the member list.
         */
        void add(AutoMember member) {
            members.add(member);
            size++;
            // Power is clamped again here so a negative value can never lower a team total.
            power += Math.max(0L, member.power);
            roles.merge(member.role, 1, Integer::sum);
        }

        int roleCount(String role) {
            return roles.getOrDefault(role, 0);
        }
    }

    /**
     * Keeps the team that compares lowest among those with fewer than five members. If all are
     * full the member is dropped and stays unassigned.
     */
    private static void assignAutoMember(List<AutoTeamState> states, AutoMember member) {
        AutoTeamState best = null;
        for (AutoTeamState candidate : states) {
            if (candidate != null && candidate.size < 5
                    && (best == null || compareAutoTeam(candidate, best, member) < 0)) {
                best = candidate;
            }
        }
        if (best != null) {
            best.add(member);
        }
    }

    /**
     * A negative result means left is the better home for this member. The order of keys is: the
     * fewest of the member's role for healers and tankers, then the smaller team, then the fewest
     * of the same role for other NPC classes, then the lower total power, then the team id.
     * Example: for a healer, a three-member team with no healer beats a two-member team that
     * already has one.
     */
    private static int compareAutoTeam(AutoTeamState left, AutoTeamState right, AutoMember member) {
        String role = member.role;
        boolean critical = "HEALER".equals(role) || "TANKER".equals(role);
        if (critical) {
            int cmp = Integer.compare(left.roleCount(role), right.roleCount(role));
            if (cmp != 0) {
                return cmp;
            }
        }
        int cmp = Integer.compare(left.size, right.size);
        if (cmp != 0) {
            return cmp;
        }
        // Players skip the role count, so they spread by team size first. Among teams of equal
        // size, the next strongest player goes to the weakest team.
        if (!critical && !"PLAYER".equals(role)) {
            cmp = Integer.compare(left.roleCount(role), right.roleCount(role));
            if (cmp != 0) {
                return cmp;
            }
        }
        cmp = Long.compare(left.power, right.power);
        if (cmp != 0) {
            return cmp;
        }
        // The final key makes the choice deterministic when every other key ties.
        return left.team.id.toString().compareTo(right.team.id.toString());
    }

    /**
     * Maps free-form hunter class text to a bucket by substring, tested in the order shown. "MAGIC
     * RANGER" contains "RANG" and becomes RANGER before "MAG" is tested. Unmatched classes keep
     * their uppercased text, so they still balance among themselves as other roles.
     */
    private static String normalizeAutoRole(String value) {
        if (value == null || value.isBlank()) {
            return "UNKNOWN";
        }
        // Locale.ROOT keeps the uppercase conversion independent of the server's locale.
        String role = value.trim().toUpperCase(java.util.Locale.ROOT);
        if (role.contains("HEAL")) {
            return "HEALER";
        }
        if (role.contains("TANK")) {
            return "TANKER";
        }
        if (role.contains("ASSASS")) {
            return "ASSASSIN";
        }
        if (role.contains("RANG")) {
            return "RANGER";
        }
        if (role.contains("MAG")) {
            return "MAGE";
        }
        if (role.contains("FIGHT")) {
            return "FIGHTER";
        }
        return role;
    }

    /* --------------------------------------------------------------- helpers */

    /** Keeps the team count derived from current membership, up to the public limit. */
    public static void ensureGuildTeamCapacity(MinecraftServer server, GuildData guild) {
        // Only ever adds teams and never removes one. Saved data is marked dirty only when
        // something changed.
        if (server == null || guild == null) {
            return;
        }
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        int required = requiredTeamCount(society, guild);
        boolean changed = false;
        while (guild.teams.size() < required && guild.teams.size() < MAX_GUILD_TEAMS) {
            guild.teams.add(new GuildTeam(UUID.randomUUID(), nextAutomaticTeamName(guild)));
            changed = true;
        }
        // In guilds that are not player-owned, move excess NPC members into available slots;
        // player members keep their assignment.
        if (!GuildTreasuryManager.isPlayerOwned(guild.id, society)) {
            // The NPC rebalance runs only for guilds that are not player-owned. Player-owned
            // guilds keep their team layout as arranged.
            changed |= rebalanceNpcGuildTeams(society, guild);
        }
        if (changed) {
            guilds.markDirty();
            society.setDirty();
        }
    }

    /** ceil((NPC hunters + player members) / 5), at least 1 and capped by MAX_GUILD_TEAMS. */
    public static int requiredTeamCount(HunterSocietySavedData society, GuildData guild) {
        // A missing guild still needs one team.
        if (guild == null) {
            return 1;
        }
        // Counts every profile with this guild id, whether or not it has a team.
        int realPlayers = 0;
        if (society != null) {
            for (SocietyPlayerProfile profile : society.allPlayerProfiles()) {
                if (profile != null && profile.guildId != null && guild.id.equals(profile.guildId)) {
                    realPlayers++;
                }
            }
        }
        int total = Math.max(1, guild.hunters.size() + realPlayers);
        // Integer ceiling division. Example: 7 hunters plus 4 players make 11, and (11 + 4) / 5 =
        // 3. An empty guild counts as 1 member and needs 1 team. Sixty members would need 12,
        // which the next line caps at 10.
        int needed = (total + 5 - 1) / 5;
        return Math.max(1, Math.min(MAX_GUILD_TEAMS, needed));
    }

    /**
     * Two passes over teams that are not deployed. The first moves NPC hunters out of teams
     * holding more than five. The second places hunters that belong to no team. Player members are
     * never moved, so a team over five through players alone stays over. Returns whether any
     * roster changed.
     */
    private static boolean rebalanceNpcGuildTeams(HunterSocietySavedData society, GuildData guild) {
        boolean changed = false;
        // Iterates over a copy of the team list.
        for (GuildTeam source : new ArrayList<>(guild.teams)) {
            if (source == null || guild.getDeploymentForTeam(source.id) != null) {
                continue;
            }
            // Stops when the team is down to five, has no NPC ids left to move, or no other team
            // has room.
            while (teamRosterSize(society, guild, source) > 5 && !source.memberIds.isEmpty()) {
                GuildTeam destination = guild.teams.stream()
                        .filter(team -> team != null && team != source)
                        .filter(team -> guild.getDeploymentForTeam(team.id) == null)
                        .filter(team -> teamRosterSize(society, guild, team) < 5)
                        .min(Comparator.comparingInt(team -> teamRosterSize(society, guild, team)))
                        .orElse(null);
                if (destination == null) {
                    break;
                }
                // The most recently added hunter is moved first.
                UUID movingHunter = source.memberIds.get(source.memberIds.size() - 1);
                source.memberIds.remove(source.memberIds.size() - 1);
                destination.memberIds.add(movingHunter);
                changed = true;
            }
        }
        // Also absorb unassigned NPC hunters, keeping deployed teams locked.
        for (GuildHunter hunter : guild.hunters) {
            // Hunters already on some team are skipped. Only unplaced hunters are given a team.
            if (hunter == null || hunter.id == null || guild.getTeamForHunter(hunter.id) != null) {
                continue;
            }
            GuildTeam destination = guild.teams.stream()
                    .filter(team -> team != null && guild.getDeploymentForTeam(team.id) == null
                            && teamRosterSize(society, guild, team) < 5)
                    .min(Comparator.comparingInt(team -> teamRosterSize(society, guild, team)))
                    .orElse(null);
            if (destination == null) {
                // Once no team has room, the remaining unplaced hunters stay unassigned.
                break;
            }
            destination.memberIds.add(hunter.id);
            changed = true;
        }
        return changed;
    }

    private static boolean makeNpcSlotForRequestedPlayer(HunterSocietySavedData society, GuildData guild,
                                                         GuildTeam requested, UUID movingPlayerId) {
        // Fails when the requested team is missing, holds no NPC ids or is deployed. Players on it
        // are never displaced.
        if (requested == null || requested.memberIds.isEmpty() || guild.getDeploymentForTeam(requested.id) != null) {
            return false;
        }
        // The destination must be another team that is not deployed and holds fewer than five,
        // counted without the requesting player. The emptiest such team is chosen.
        GuildTeam destination = guild.teams.stream()
                .filter(team -> team != null && team != requested && guild.getDeploymentForTeam(team.id) == null)
                .filter(team -> teamRosterSize(society, guild, team, movingPlayerId) < 5)
                .min(Comparator.comparingInt(team -> teamRosterSize(society, guild, team, movingPlayerId)))
                .orElse(null);
        if (destination == null) {
            return false;
        }
        // Moves only the last NPC id, freeing one slot.
        UUID movingHunter = requested.memberIds.get(requested.memberIds.size() - 1);
        requested.memberIds.remove(requested.memberIds.size() - 1);
        destination.memberIds.add(movingHunter);
        return true;
    }

    private static String nextAutomaticTeamName(GuildData guild) {
        // Starting at the current team count usually gives the Nth team the Nth name. Example:
        // with teams "Alpha" and "Custom", Gamma is tried first, and Beta is reached only after
        // wrapping around.
        int start = Math.max(0, guild.teams.size());
        for (int step = 0; step < AUTO_TEAM_NAMES.length; step++) {
            int idx = (start + step) % AUTO_TEAM_NAMES.length;
            String candidate = AUTO_TEAM_NAMES[idx];
            boolean used = guild.teams.stream().anyMatch(team ->
                    team != null && team.name != null && team.name.equalsIgnoreCase(candidate));
            if (!used) {
                return candidate;
            }
        }
        // Used only when all ten names are taken, for example "Team 11".
        return "Team " + (guild.teams.size() + 1);
    }

    private static GuildTeam teamFromKey(GuildData guild, String teamKey) {
        // Null guild and null or blank keys return null before parsing.
        if (guild == null || teamKey == null || teamKey.isBlank()) {
            return null;
        }
        try {
            return guild.getTeam(UUID.fromString(teamKey));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String safeTeamName(GuildTeam team) {
        // Null or blank team names display as "Team".
        return team == null || team.name == null || team.name.isBlank() ? "Team" : team.name;
    }

    private static void clearTeamRequest(SocietyPlayerProfile profile) {
        if (profile == null) {
            return;
        }
        // Other code treats a null id as "no request". The name "none" and Long.MIN_VALUE are the
        // empty values, and cancelTeamChangeRequest checks for "none".
        profile.pendingTeamRequestId = null;
        profile.pendingTeamRequestName = "none";
        profile.pendingTeamRequestCycle = Long.MIN_VALUE;
    }

    /**
     * Syncs the society profile of every player listed in guild.memberPermissions with the guild:
     * guild id, role, grade, career path, name, join cycle, team and pending requests.
     * The owner is always Guild Master; other members are kept at a consistent role and grade.
     */
    public static void synchronizeGuildMembers(MinecraftServer server, GuildData guild) {
        if (server == null || guild == null) {
            return;
        }
        HunterSocietySavedData society = HunterSocietySavedData.get(server.overworld());
        // The same cycle value is used for every member touched in this pass.
        long cycle = society.getSimulationCycle();
        for (GuildMemberPermissions permissions : guild.memberPermissions) {
            if (permissions == null || permissions.playerUUID == null) {
                continue;
            }
            SocietyPlayerProfile profile = society.getOrCreatePlayerProfile(permissions.playerUUID);
            // Read before guildId is overwritten. It tells whether the player is arriving from
            // outside, which decides whether role and grade are reset.
            boolean alreadyMemberOfThisGuild = guild.id.equals(profile.guildId);
            boolean owner = guild.ownerUUID != null && guild.ownerUUID.equals(permissions.playerUUID);
            // Every player listed in memberPermissions is forced into this guild, whatever guild
            // their profile named before.
            profile.guildId = guild.id;
            if (owner) {
                profile.role = PlayerGuildRole.OWNER;
                profile.guildGrade = GuildMemberGrade.GUILD_MASTER;
                profile.careerPath = PlayerCareerPath.GUILD_MASTER;
            } else {
                // Keep PlayerGuildRole and GuildMemberGrade consistent for non-owner members.
                if (!alreadyMemberOfThisGuild || profile.role == null
                        || profile.role == PlayerGuildRole.UNAFFILIATED
                        || profile.role == PlayerGuildRole.OWNER) {
                    profile.role = PlayerGuildRole.MEMBER;
                }
                // The grade is derived from the role only for arriving players or when the grade
                // is missing or GUILD_MASTER. An existing grade otherwise survives.
                if (!alreadyMemberOfThisGuild || profile.guildGrade == null || profile.guildGrade == GuildMemberGrade.GUILD_MASTER) {
                    GuildMemberGrade grade = switch (profile.role) {
                        case VICE_MASTER -> GuildMemberGrade.VICE_MASTER;
                        case OFFICER -> GuildMemberGrade.OFFICER;
                        default -> GuildMemberGrade.RECRUIT;
                    };
                    profile.guildGrade = grade;
                }
                // A VICE_MASTER role forces the matching grade. An OFFICER role raises the grade
                // to at least OFFICER by weight. A MEMBER role leaves the grade as it is.
                if (profile.role == PlayerGuildRole.VICE_MASTER) {
                    profile.guildGrade = GuildMemberGrade.VICE_MASTER;
                } else if (profile.role == PlayerGuildRole.OFFICER
                        && profile.guildGrade.weight() < GuildMemberGrade.OFFICER.weight()) {
                    profile.guildGrade = GuildMemberGrade.OFFICER;
                }
                profile.careerPath = PlayerCareerPath.RANKER;
            }
            if (permissions.playerName != null && !permissions.playerName.isBlank()) {
                profile.lastKnownName = permissions.playerName;
            }
            // A new join cycle is stamped when none is recorded or the player left at or after the
            // recorded join. Example: joined at 10 and left at 20 means a rejoin is stamped with
            // the current cycle.
            if (profile.joinedCycle < 0L || profile.leftCycle >= profile.joinedCycle) {
                profile.joinedCycle = cycle;
            }
            // The guild team id is preferred, then the ranker team id. If both point at missing
            // teams, both are cleared. setPlayerTeam writes both fields, so they end equal.
            GuildTeam multiplayerTeam = profile.guildTeamId == null ? null : guild.getTeam(profile.guildTeamId);
            GuildTeam rankerTeam = profile.rankerAssignedTeamId == null ? null : guild.getTeam(profile.rankerAssignedTeamId);
            GuildTeam requestedTeam = profile.pendingTeamRequestId == null ? null : guild.getTeam(profile.pendingTeamRequestId);
            // A request for a team that no longer exists is dropped. Otherwise the stored name is
            // refreshed in case the team was renamed.
            if (profile.pendingTeamRequestId != null) {
                if (requestedTeam == null) {
                    clearTeamRequest(profile);
                } else {
                    profile.pendingTeamRequestName = safeTeamName(requestedTeam);
                }
            }
            if (multiplayerTeam != null) {
                setPlayerTeam(profile, multiplayerTeam);
            } else if (rankerTeam != null) {
                setPlayerTeam(profile, rankerTeam);
            } else if (profile.guildTeamId != null || profile.rankerAssignedTeamId != null) {
                setPlayerTeam(profile, null);
            }

            // A listed member's pending invite is always cleared, since they are already in a
            // guild.
            clearInvite(profile);
            society.putPlayerProfile(profile);
        }
        // Runs after the profile updates, because the number of teams needed depends on how many
        // profiles name this guild.
        ensureGuildTeamCapacity(server, guild);
    }

    /** Number of NPC members plus player members currently assigned to a guild team. */
    public static int teamRosterSize(HunterSocietySavedData society, GuildData guild, GuildTeam team) {
        // Counts every player member on the team, with nobody left out.
        return teamRosterSize(society, guild, team, null);
    }

    /**
     * NPC ids on the team plus player profiles whose guildTeamId is this team in this guild. The
     * ranker team field is not counted. excludePlayerId leaves out the player being moved, so
     * checking their own destination does not count them twice.
     */
    private static int teamRosterSize(HunterSocietySavedData society, GuildData guild, GuildTeam team, UUID excludePlayerId) {
        if (guild == null || team == null) {
            return 0;
        }
        // A null memberIds list counts as no NPCs.
        int count = team.memberIds == null ? 0 : team.memberIds.size();
        if (society == null) {
            // Without society data only NPCs are counted.
            return count;
        }
        for (SocietyPlayerProfile profile : society.allPlayerProfiles()) {
            if (profile == null || profile.playerId == null || profile.guildId == null || profile.guildTeamId == null) {
                continue;
            }
            if (guild.id.equals(profile.guildId) && team.id.equals(profile.guildTeamId)
                    && (excludePlayerId == null || !excludePlayerId.equals(profile.playerId))) {
                count++;
            }
        }
        return count;
    }

    /**
     * An exact, case-insensitive match on the UUID string or last known name returns at once.
     * Otherwise a single substring match is returned. Example: with members "Alex" and "Alexa",
     * the query "alex" finds Alex exactly, while "ale" finds two partial matches and returns null.
     */
    public static SocietyPlayerProfile findMember(HunterSocietySavedData society, UUID guildId, String query) {
        if (society == null || guildId == null || query == null || query.isBlank()) {
            return null;
        }
        // Exact comparisons use the query as given, while the substring search uses the trimmed,
        // lowercased needle.
        String needle = query.trim().toLowerCase(java.util.Locale.ROOT);
        SocietyPlayerProfile partial = null;
        for (SocietyPlayerProfile profile : society.allPlayerProfiles()) {
            if (profile == null || profile.guildId == null || !guildId.equals(profile.guildId)) {
                continue;
            }
            boolean exact = profile.playerId.toString().equalsIgnoreCase(query)
                    || (profile.lastKnownName != null && profile.lastKnownName.equalsIgnoreCase(query));
            boolean matches = exact || (profile.lastKnownName != null && profile.lastKnownName.toLowerCase(java.util.Locale.ROOT).contains(needle));
            if (!matches) {
                continue;
            }
            if (exact) {
                return profile;
            }
            if (partial != null) {
                return null; // ambiguous admin action; require an exact name or UUID
            }
            partial = profile;
        }
        return partial;
    }

    private static boolean matchesOwner(GuildData guild, String query) {
        // Matches the owner's UUID string or the owner name stored on the guild, ignoring case.
        return guild != null && query != null && guild.ownerUUID != null
                && (guild.ownerUUID.toString().equalsIgnoreCase(query)
                || (guild.ownerName != null && guild.ownerName.equalsIgnoreCase(query)));
    }

    private static PlayerGuildRole roleForGrade(GuildMemberGrade grade) {
        // Only VICE_MASTER and OFFICER map to their own roles. Every other grade maps to MEMBER,
        // including GUILD_MASTER.
        return grade == GuildMemberGrade.VICE_MASTER ? PlayerGuildRole.VICE_MASTER
                : grade == GuildMemberGrade.OFFICER ? PlayerGuildRole.OFFICER : PlayerGuildRole.MEMBER;
    }

    /**
     * Writes the guild team and ranker team fields with the same id and name so the two stay in
     * step. A null team resets both to "Unassigned". Team memberIds lists are never touched.
     */
    private static void setPlayerTeam(SocietyPlayerProfile profile, GuildTeam team) {
        if (profile == null) {
            return;
        }
        if (team == null) {
            profile.guildTeamId = null;
            profile.guildTeamName = "Unassigned";
            profile.rankerAssignedTeamId = null;
            profile.rankerAssignedTeamName = "Unassigned";
        } else {
            // A null team name is stored as "Team".
            String name = team.name == null ? "Team" : team.name;
            profile.guildTeamId = team.id;
            profile.guildTeamName = name;
            profile.rankerAssignedTeamId = team.id;
            profile.rankerAssignedTeamName = name;
        }
    }

    /**
     * Resets every guild-related field of a departing player and records the leave cycle. Invite
     * fields are left alone.
     */
    private static void clearMembership(SocietyPlayerProfile profile, long cycle) {
        profile.guildId = null;
        profile.role = PlayerGuildRole.UNAFFILIATED;
        profile.guildGrade = GuildMemberGrade.RECRUIT;
        profile.guildTeamId = null;
        profile.guildTeamName = "Unassigned";
        profile.rankerAssignedTeamId = null;
        profile.rankerAssignedTeamName = "Unassigned";
        profile.careerPath = PlayerCareerPath.RANKER;
        profile.leftCycle = cycle;
        // Reputation drops to 0 on leaving. Rejoining through acceptInvite raises it back to at
        // least 50.
        profile.guildReputation = 0;
        profile.guildContribution = 0L;
        clearTeamRequest(profile);
    }

    private static void clearInvite(SocietyPlayerProfile profile) {
        // The empty values are a null id, the name "none", a null sender and Long.MIN_VALUE for
        // the expiry.
        profile.pendingGuildInviteId = null;
        profile.pendingGuildInviteName = "none";
        profile.pendingGuildInviteFrom = null;
        profile.pendingGuildInviteExpiresCycle = Long.MIN_VALUE;
    }

    /**
     * New joiners can open the guild screen and see the overview, roster, teams, dungeons and
     * leaderboard tabs. The storage and buffs tabs stay off.
     */
    private static GuildMemberPermissions defaultPermissions(UUID playerId, String playerName) {
        GuildMemberPermissions permissions = new GuildMemberPermissions(playerId, playerName);
        permissions.canOpen = true;
        permissions.tabOverview = true;
        permissions.tabRoster = true;
        permissions.tabTeams = true;
        permissions.tabDungeons = true;
        permissions.tabStorage = false;
        permissions.tabBuffs = false;
        permissions.tabLeaderboard = true;
        return permissions;
    }
}

/*
 * Keeps a pre-raid party lobby for a Gate entity. Lobby state lives as tags in the gate's
 * persistent data, and each member's persistent data records which gate and lobby they belong to,
 * so a player cannot hold two lobbies at once. Players create or join a lobby near the gate, and
 * the leader can change access, invite players or a guild team, and launch once validateStart
 * passes. At launch, copyLobbyToActiveRaid and appendLobbyMembersToActiveRoster must run before
 * finishLobbyAfterRaidCommit, because that last step erases the lobby tags they read. cleanup
 * drops long-offline members and expired invites, and may hand leadership to someone else.
 */
package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

/**
 * Player-owned Gate raid party lobby.
 *
 * Handles creating a party, joining a nearby party, access restrictions, invites,
 * readiness, launch validation, and handing the lobby roster over to the active raid.
 */
public final class GateRaidPartyManager {

    /**
     * Lobby keys stored on the gate entity. clearLobbyOnlyTags removes each of these keys together
     * when the lobby disbands or hands over to an active raid.
     */
    private static final String LOBBY_ACTIVE = "hs_player_party_lobby";
    private static final String LOBBY_ID = "hs_player_party_lobby_id";
    private static final String LOBBY_LEADER = "hs_player_party_leader";
    private static final String LOBBY_LEADER_NAME = "hs_player_party_leader_name";
    private static final String LOBBY_ACCESS = "hs_player_party_access";
    private static final String LOBBY_GUILD = "hs_player_party_guild";
    private static final String LOBBY_GUILD_NAME = "hs_player_party_guild_name";
    private static final String LOBBY_CREATED = "hs_player_party_created";
    private static final String LOBBY_MAX_PLAYERS = "hs_player_party_max_players";
    /**
     * Member rows are compounds holding id, name, ready, joinedAt and lastSeen. Row order matters,
     * because leadership fallback picks from the front of the list.
     */
    private static final String LOBBY_MEMBERS = "hs_player_party_members";
    /**
     * Invite rows hold id, name and an expires game time. A row counts only while expires is
     * greater than or equal to the current time.
     */
    private static final String LOBBY_INVITES = "hs_player_party_invites";
    private static final String LOBBY_SELECTED_TEAM = "hs_player_party_selected_guild_team";
    private static final String LOBBY_SELECTED_TEAM_NAME = "hs_player_party_selected_guild_team_name";
    private static final String LOBBY_INVITED_TEAM = "hs_player_party_invited_guild_team";
    private static final String LOBBY_INVITED_TEAM_NAME = "hs_player_party_invited_guild_team_name";
    /**
     * Holds rows with only an id, naming the NPC hunters captured by the last successful
     * guild-team invite. lobbyGuildHelpers revalidates them on every read.
     */
    private static final String LOBBY_GUILD_HELPERS = "hs_player_party_guild_helpers";

    // Tags describing the party once the raid is active.
    private static final String ACTIVE_ACCESS = "hs_raid_player_party_access";
    /**
     * These active-raid keys are outside clearLobbyOnlyTags, so they survive the lobby handover.
     * They are removed only through clearActivePartyMetadata.
     */
    private static final String ACTIVE_MAX_PLAYERS = "hs_raid_player_party_max_players";
    private static final String ACTIVE_GUILD = "hs_raid_player_party_guild";
    private static final String ACTIVE_INVITES = "hs_raid_player_party_invites";
    /**
     * The active-party checks below only count and match rows in this list whose kind is PLAYER.
     */
    private static final String ACTIVE_PARTY_MEMBERS = "hs_raid_party_members";

    /**
     * Player-side binding to a gate UUID and a lobby UUID. createLobby and joinLobby refuse a
     * player still bound to a different gate, unless clearStalePlayerLobby has dropped that
     * binding first.
     */
    private static final String PLAYER_LOBBY_GATE = "hs_player_party_gate";
    private static final String PLAYER_LOBBY_ID = "hs_player_party_id";

    /**
     * Distances are compared in squared form, so a 64-block join distance becomes 4096 and a
     * 128-block invite scan becomes 16384.
     */
    public static final double JOIN_DISTANCE = 64.0D;
    public static final double INVITE_SCAN_DISTANCE = 128.0D;
    /**
     * 20 × 60 × 10 = 12000 game ticks, which is ten minutes at the normal 20 ticks per second.
     */
    private static final long INVITE_TTL_TICKS = 20L * 60L * 10L;

    private GateRaidPartyManager() {
    }

    public enum AccessMode {
        PUBLIC,
        GUILD,
        INVITE;

        /**
         * Text for messages and UI. It differs from name() only for INVITE, which shows as "INVITE
         * ONLY".
         */
        public String display() {
            return switch (this) {
                case PUBLIC -> "PUBLIC";
                case GUILD -> "GUILD";
                case INVITE -> "INVITE ONLY";
            };
        }

        /**
         * Any stored value is trimmed and upper-cased before matching. For example, " guild "
         * parses to GUILD. Null, blank or unknown text such as "friends" falls back to PUBLIC.
         */
        public static AccessMode parse(String value) {
            if (value == null || value.isBlank()) return PUBLIC;
            try {
                return AccessMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return PUBLIC;
            }
        }
    }

    /**
     * Both the active flag and a lobby id must be present. A gate holding only one of them is
     * treated as having no lobby.
     */
    public static boolean hasLobby(Entity gate) {
        return gate != null
                && gate.getPersistentData().getBoolean(LOBBY_ACTIVE)
                && gate.getPersistentData().hasUUID(LOBBY_ID);
    }

    public static String createLobby(ServerPlayer player, Entity gate, GuildSavedData guilds) {
        // The checks run from cheapest and most general to most specific. The first failing one
        // sets the message, and none of them changes any state.
        if (player == null || gate == null || gate.isRemoved()) return "Gate unavailable.";
        if (GateEntryManager.isOccupied(gate)) return "A raid is already in progress at this Gate.";
        if (hasLobby(gate)) return "A player raid party already exists for this Gate.";
        if (!withinJoinDistance(player, gate)) return "Move within 64 blocks of the Gate to create a raid party.";
        if (GuildGateHelper.isGateInteracted(gate)) return "This Gate is already being entered by another raid.";
        // A reservation blocks creation unless GateOperationsManager reports the gate as owned.
        if (GuildGateHelper.isGateReserved(gate) && !GateOperationsManager.isOwnedGate(gate)) {
            return "This Gate is reserved by another party.";
        }
        if (DungeonExpansionCompatibility.isDungeonExpansionGate(gate)
                && !DungeonExpansionCompatibility.reservationAllows(player, gate)) {
            return "Dungeon Expansion has reserved this Gate for another raid.";
        }

        // Drops this player's binding if it points at a gate that is unloaded, has no lobby, or no
        // longer lists them. A dead binding then cannot block the check below.
        clearStalePlayerLobby(player);
        CompoundTag pd = player.getPersistentData();
        // A binding to this same gate passes, and a binding to any other gate is refused.
        if (pd.hasUUID(PLAYER_LOBBY_GATE) && !gate.getUUID().equals(pd.getUUID(PLAYER_LOBBY_GATE))) {
            return "Leave your current raid party before creating another one.";
        }

        CompoundTag gd = gate.getPersistentData();
        UUID lobbyId = UUID.randomUUID();
        GuildData guild = guilds == null ? null : guilds.getGuildForPlayer(player.getUUID());
        // Leaders who belong to a guild start in GUILD mode. Everyone else starts PUBLIC.
        AccessMode access = guild == null ? AccessMode.PUBLIC : AccessMode.GUILD;
        gd.putBoolean(LOBBY_ACTIVE, true);
        gd.putUUID(LOBBY_ID, lobbyId);
        gd.putUUID(LOBBY_LEADER, player.getUUID());
        gd.putString(LOBBY_LEADER_NAME, player.getName().getString());
        gd.putString(LOBBY_ACCESS, access.name());
        gd.putLong(LOBBY_CREATED, player.serverLevel().getGameTime());
        // The cap is fixed at creation from the gate rank (see maxPlayersForGate). lobbyMaxPlayers
        // recomputes it only if this tag is missing or zero.
        gd.putInt(LOBBY_MAX_PLAYERS, maxPlayersForGate(gate));
        if (guild != null) {
            gd.putUUID(LOBBY_GUILD, guild.id);
            gd.putString(LOBBY_GUILD_NAME, guild.name == null ? "Guild" : guild.name);
            // Preselects the first non-null guild team. Without a guild, any selection, invited
            // team or helper list left over is cleared instead.
            selectFirstGuildTeam(gate, guild);
        } else {
            gd.remove(LOBBY_GUILD);
            gd.remove(LOBBY_GUILD_NAME);
            clearGuildTeamSelection(gate);
        }
        // Fresh empty lists replace whatever rows an earlier lobby on this gate may have left.
        gd.put(LOBBY_MEMBERS, new ListTag());
        gd.put(LOBBY_INVITES, new ListTag());
        gd.put(LOBBY_GUILD_HELPERS, new ListTag());
        // The creator becomes the first member, marked not ready, so they must toggle READY before
        // validateStart accepts them.
        addOrRefreshMember(gate, player, false);
        bindPlayerToLobby(player, gate, lobbyId);
        return "Player raid party created. Other players must come near this Gate to join.";
    }

    public static String joinLobby(ServerPlayer player, Entity gate, GuildSavedData guilds) {
        if (player == null || gate == null || !hasLobby(gate)) return "This Gate has no open player raid party.";
        if (!withinJoinDistance(player, gate)) return "Move within 64 blocks of the Gate to join this raid party.";
        // Runs cleanup before the capacity check so that stale offline rows do not fill the party.
        // cleanup can disband the lobby, which is why hasLobby is checked again.
        cleanup(gate, player.getServer());
        if (!hasLobby(gate)) return "That raid party is no longer available.";
        // Rejoining as an existing member only rebinds the player. Their row, including the ready
        // flag, is left alone.
        if (isLobbyMember(gate, player.getUUID())) {
            bindPlayerToLobby(player, gate, gate.getPersistentData().getUUID(LOBBY_ID));
            return "You are already in this raid party.";
        }
        clearStalePlayerLobby(player);
        CompoundTag pd = player.getPersistentData();
        if (pd.hasUUID(PLAYER_LOBBY_GATE) && !gate.getUUID().equals(pd.getUUID(PLAYER_LOBBY_GATE))) {
            return "Leave your current raid party before joining another one.";
        }
        // Capacity is tested here so that a full party gets its own message. canJoinLobby repeats
        // the test and would otherwise report it as an access denial.
        if (lobbyPlayerCount(gate) >= lobbyMaxPlayers(gate)) return "This raid party is full.";
        if (!canJoinLobby(player, gate, guilds)) return accessDeniedMessage(gate);
        addOrRefreshMember(gate, player, false);
        // An invite is used up only after a successful join, so a failed attempt keeps it.
        consumeInvite(gate, player.getUUID());
        bindPlayerToLobby(player, gate, gate.getPersistentData().getUUID(LOBBY_ID));
        return "Joined the raid party. Mark yourself READY when you are prepared.";
    }

    /**
     * Removes the row and the player's binding first. An empty party is then disbanded; otherwise
     * leadership moves on only if the leaver was the leader.
     */
    public static String leaveLobby(ServerPlayer player, Entity gate) {
        if (player == null || gate == null || !hasLobby(gate)) return "You are not in a Gate raid party.";
        if (!isLobbyMember(gate, player.getUUID())) return "You are not a member of this raid party.";
        removeLobbyMember(gate, player.getUUID());
        clearPlayerLobbyBinding(player);
        if (lobbyPlayerCount(gate) <= 0) {
            clearLobby(gate, player.getServer());
            return "Raid party disbanded.";
        }
        // Passing the leaver's id lets transferLobbyLeadershipIfNeeded return early when someone
        // other than the leader leaves.
        transferLobbyLeadershipIfNeeded(gate, player.getServer(), player.getUUID());
        return "You left the raid party.";
    }

    /**
     * Flips the caller's own ready flag. It also refreshes lastSeen and the stored name, which
     * keeps cleanup from pruning the row.
     */
    public static String toggleReady(ServerPlayer player, Entity gate) {
        if (player == null || gate == null || !hasLobby(gate) || !isLobbyMember(gate, player.getUUID())) {
            return "Join this raid party before changing your ready state.";
        }
        if (!withinJoinDistance(player, gate)) return "Stay within 64 blocks of the Gate while preparing the raid.";
        // Type 10 is the compound tag type, so only compound rows are read. The row is edited in
        // place and the list is then stored back under the same key.
        ListTag rows = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id") && player.getUUID().equals(row.getUUID("id"))) {
                boolean ready = !row.getBoolean("ready");
                row.putBoolean("ready", ready);
                row.putLong("lastSeen", player.serverLevel().getGameTime());
                row.putString("name", player.getName().getString());
                gate.getPersistentData().put(LOBBY_MEMBERS, rows);
                return ready ? "You are READY." : "You are NOT READY.";
            }
        }
        return "Raid party membership could not be refreshed.";
    }

    /**
     * The next mode depends on whether the leader belongs to a guild now, not on the guild stored
     * at creation. With a guild the cycle is PUBLIC, GUILD, INVITE, then PUBLIC again. Without
     * one, PUBLIC becomes INVITE and any other mode becomes PUBLIC.
     */
    public static String cycleAccess(ServerPlayer player, Entity gate, GuildSavedData guilds) {
        if (!isLobbyLeader(gate, player)) return "Only the raid leader can change party access.";
        AccessMode current = lobbyAccess(gate);
        GuildData guild = guilds == null || player == null ? null : guilds.getGuildForPlayer(player.getUUID());
        AccessMode next;
        if (guild == null) {
            next = current == AccessMode.PUBLIC ? AccessMode.INVITE : AccessMode.PUBLIC;
        } else {
            next = switch (current) {
                case PUBLIC -> AccessMode.GUILD;
                case GUILD -> AccessMode.INVITE;
                case INVITE -> AccessMode.PUBLIC;
            };
        }
        gate.getPersistentData().putString(LOBBY_ACCESS, next.name());
        // Entering GUILD makes sure a guild team is selected. Leaving GUILD drops the invited team
        // and its helpers but keeps the selection for when GUILD returns.
        if (next == AccessMode.GUILD && guild != null) {
            ensureGuildTeamSelection(gate, guild);
        } else if (next != AccessMode.GUILD) {
            clearInvitedGuildTeam(gate);
        }
        return "Raid party access: " + next.display() + ".";
    }

    /**
     * Advances the selection to the next non-null team in the guild's list, wrapping around at the
     * end. Any guild-team invite already issued is discarded.
     */
    public static String cycleGuildTeam(ServerPlayer leader, Entity gate, GuildSavedData guilds) {
        if (!isLobbyLeader(gate, leader)) return "Only the raid leader can choose a Guild Team.";
        if (lobbyAccess(gate) != AccessMode.GUILD) return "Set raid party access to GUILD before selecting a Guild Team.";
        GuildData guild = guilds == null || leader == null ? null : guilds.getGuildForPlayer(leader.getUUID());
        if (guild == null || guild.teams == null || guild.teams.isEmpty()) return "Your guild has no teams to invite.";

        CompoundTag gd = gate.getPersistentData();
        UUID current = gd.hasUUID(LOBBY_SELECTED_TEAM) ? gd.getUUID(LOBBY_SELECTED_TEAM) : null;
        // Stays at -1 when nothing is selected or the selected team is gone. The loop below then
        // starts from index 0.
        int currentIndex = -1;
        for (int i = 0; i < guild.teams.size(); i++) {
            GuildTeam team = guild.teams.get(i);
            if (team != null && current != null && current.equals(team.id)) {
                currentIndex = i;
                break;
            }
        }
        GuildTeam next = null;
        for (int offset = 1; offset <= guild.teams.size(); offset++) {
            // Adding the list size keeps the modulo operand non-negative. With 3 teams and
            // currentIndex 2, offset 1 gives (2+1+3)%3 = 0. With currentIndex -1, offset 1 also
            // gives (-1+1+3)%3 = 0.
            GuildTeam candidate = guild.teams.get((currentIndex + offset + guild.teams.size()) % guild.teams.size());
            if (candidate != null) {
                next = candidate;
                break;
            }
        }
        if (next == null) return "Your guild has no valid team to select.";
        gd.putUUID(LOBBY_SELECTED_TEAM, next.id);
        gd.putString(LOBBY_SELECTED_TEAM_NAME, safeTeamName(next));
        // Changing the selection invalidates any invite made for the previous team.
        clearInvitedGuildTeam(gate);
        return "Selected Guild Team: " + safeTeamName(next) + ".";
    }

    /**
     * Invites the selected team in two parts. It collects idle, available NPC hunters as helpers,
     * and it sends invites to online players whose society profile lists this guild and team.
     * Player invites here skip the distance and capacity checks that invite applies.
     */
    public static String inviteSelectedGuildTeam(ServerPlayer leader, Entity gate, GuildSavedData guilds, HunterSocietySavedData societyData) {
        if (!isLobbyLeader(gate, leader)) return "Only the raid leader can invite a Guild Team.";
        if (lobbyAccess(gate) != AccessMode.GUILD) return "Set raid party access to GUILD before inviting a Guild Team.";
        GuildData guild = guilds == null || leader == null ? null : guilds.getGuildForPlayer(leader.getUUID());
        if (guild == null) return "You are not currently affiliated with a guild.";
        GuildTeam team = selectedGuildTeam(gate, guild);
        // If the stored selection no longer resolves to a team, it falls back to the first team
        // before giving up.
        if (team == null) {
            ensureGuildTeamSelection(gate, guild);
            team = selectedGuildTeam(gate, guild);
        }
        if (team == null) return "Your guild has no team available to invite.";
        // A team that already has a deployment cannot be invited.
        if (guild.getDeploymentForTeam(team.id) != null) return safeTeamName(team) + " is already deployed on another operation.";

        ListTag helpers = new ListTag();
        int npcInvited = 0;
        for (UUID hunterId : team.memberIds) {
            GuildHunter hunter = guild.getHunter(hunterId);
            SocietyHunterProfile hp = societyData == null ? null : societyData.getHunterProfile(hunterId);
            // A hunter is kept only if the guild knows it and its society profile exists and is
            // available. Its status must also be blank or "idle" in any case.
            if (hunter == null || hp == null || !hp.isAvailable()) continue;
            if (hunter.status != null && !hunter.status.isBlank() && !"idle".equalsIgnoreCase(hunter.status)) continue;
            CompoundTag row = new CompoundTag();
            row.putUUID("id", hunterId);
            helpers.add(row);
            npcInvited++;
        }

        // leader is non-null here because isLobbyLeader already returned true.
        long expires = leader.serverLevel().getGameTime() + INVITE_TTL_TICKS;
        int playerInvited = 0;
        if (societyData != null && leader.getServer() != null) {
            for (SocietyPlayerProfile profile : societyData.allPlayerProfiles()) {
                if (profile == null || profile.playerId == null) continue;
                if (profile.guildId == null || profile.guildTeamId == null) continue;
                if (!guild.id.equals(profile.guildId) || !team.id.equals(profile.guildTeamId)) continue;
                // The leader and players already in the lobby are skipped, and an offline player
                // gets no invite.
                if (profile.playerId.equals(leader.getUUID())) continue;
                if (isLobbyMember(gate, profile.playerId)) continue;
                ServerPlayer target = leader.getServer().getPlayerList().getPlayer(profile.playerId);
                if (target == null) continue;
                // addInvite replaces any earlier invite for the same player, so re-inviting
                // refreshes the expiry rather than adding a duplicate.
                addInvite(gate, target.getUUID(), target.getName().getString(), expires);
                target.displayClientMessage(Component.literal(leader.getName().getString() + " invited your Guild Team (" + safeTeamName(team) + ") to a Gate raid. Travel within 64 blocks of the Gate and interact with it to join."), false);
                playerInvited++;
            }
        }

        CompoundTag gd = gate.getPersistentData();
        // When nobody qualifies, any previous team invite and its helper list are cleared, not
        // kept.
        if (npcInvited == 0 && playerInvited == 0) {
            clearInvitedGuildTeam(gate);
            return safeTeamName(team) + " has no available NPC Hunters or online players to invite.";
        }
        gd.putUUID(LOBBY_INVITED_TEAM, team.id);
        gd.putString(LOBBY_INVITED_TEAM_NAME, safeTeamName(team));
        // On success the helper list is replaced outright by this run's results.
        gd.put(LOBBY_GUILD_HELPERS, helpers);
        return "Guild Team " + safeTeamName(team) + " invited: " + npcInvited + " Hunter(s), " + playerInvited + " player(s).";
    }

    /**
     * Sends a single player a timed invite. The target must be online, not the leader, not already
     * a member, and within 128 blocks of the gate in the same dimension.
     */
    public static String invite(ServerPlayer leader, Entity gate, UUID targetId) {
        if (!isLobbyLeader(gate, leader)) return "Only the raid leader can invite players.";
        if (targetId == null || leader == null || leader.getServer() == null) return "Player unavailable.";
        ServerPlayer target = leader.getServer().getPlayerList().getPlayer(targetId);
        if (target == null) return "That player is offline.";
        if (target.getUUID().equals(leader.getUUID())) return "You are already the raid leader.";
        if (isLobbyMember(gate, target.getUUID())) return target.getName().getString() + " is already in the party.";
        if (target.level().dimension() != gate.level().dimension() || target.distanceToSqr(gate) > INVITE_SCAN_DISTANCE * INVITE_SCAN_DISTANCE) {
            return "That player must be within 128 blocks of the Gate to receive this local raid invitation.";
        }
        // Capacity is checked here as a courtesy only. joinLobby checks it again when the invite
        // is used.
        if (lobbyPlayerCount(gate) >= lobbyMaxPlayers(gate)) return "This raid party is full.";
        long expires = leader.serverLevel().getGameTime() + INVITE_TTL_TICKS;
        // Rebuilds the invite list without any old row for this target, then appends a fresh row.
        // Each player therefore has at most one invite, carrying the latest expiry.
        ListTag old = gate.getPersistentData().getList(LOBBY_INVITES, 10);
        ListTag rows = new ListTag();
        for (int i = 0; i < old.size(); i++) {
            CompoundTag row = old.getCompound(i);
            if (!row.hasUUID("id") || !targetId.equals(row.getUUID("id"))) rows.add(row.copy());
        }
        CompoundTag invite = new CompoundTag();
        invite.putUUID("id", targetId);
        invite.putString("name", target.getName().getString());
        invite.putLong("expires", expires);
        rows.add(invite);
        gate.getPersistentData().put(LOBBY_INVITES, rows);
        target.displayClientMessage(Component.literal(leader.getName().getString() + " invited you to a Gate raid party nearby. Interact with the Gate to join."), false);
        return "Raid invitation sent to " + target.getName().getString() + ".";
    }

    /**
     * Only the leader may start. cleanup runs first, and then every remaining member must be
     * online, in the gate's dimension within 64 blocks, and READY. The leader counts too, and
     * starts not ready.
     */
    public static StartCheck validateStart(ServerPlayer leader, Entity gate) {
        if (leader == null || gate == null || !hasLobby(gate)) return new StartCheck(false, "No player raid party exists for this Gate.");
        if (!isLobbyLeader(gate, leader)) return new StartCheck(false, "Only the raid leader can start the Gate raid.");
        if (!withinJoinDistance(leader, gate)) return new StartCheck(false, "The raid leader must stay within 64 blocks of the Gate.");
        cleanup(gate, leader.getServer());
        List<UUID> ids = lobbyMemberIds(gate);
        // An empty list here means cleanup disbanded the lobby or left no rows with an id.
        if (ids.isEmpty()) return new StartCheck(false, "The raid party has no player members.");
        for (UUID id : ids) {
            // The first member that fails a check decides the message, in list order.
            ServerPlayer member = leader.getServer().getPlayerList().getPlayer(id);
            if (member == null) return new StartCheck(false, "Every raid party member must be online before the raid starts.");
            if (member.level().dimension() != gate.level().dimension() || !withinJoinDistance(member, gate)) {
                return new StartCheck(false, member.getName().getString() + " is too far from the Gate.");
            }
            if (!isReady(gate, id)) return new StartCheck(false, member.getName().getString() + " is not READY.");
        }
        return new StartCheck(true, "Raid party ready.");
    }

    /**
     * Snapshots access, cap, guild and a deep copy of the invites into the active-raid keys. Later
     * lobby edits or clearing therefore do not change them.
     */
    public static void copyLobbyToActiveRaid(Entity gate) {
        if (gate == null || !hasLobby(gate)) return;
        CompoundTag gd = gate.getPersistentData();
        gd.putString(ACTIVE_ACCESS, lobbyAccess(gate).name());
        gd.putInt(ACTIVE_MAX_PLAYERS, lobbyMaxPlayers(gate));
        if (gd.hasUUID(LOBBY_GUILD)) gd.putUUID(ACTIVE_GUILD, gd.getUUID(LOBBY_GUILD));
        else gd.remove(ACTIVE_GUILD);
        // copyList copies each row, so the active invite list shares no tags with the lobby's
        // list.
        gd.put(ACTIVE_INVITES, copyList(gd.getList(LOBBY_INVITES, 10)));
    }

    /**
     * Adds a PLAYER row for each lobby member who is not already a PLAYER row in the caller's
     * roster. Members are never duplicated. joinedAt is carried over, and the name comes from the
     * online player when available.
     */
    public static void appendLobbyMembersToActiveRoster(Entity gate, ListTag activeMembers, MinecraftServer server) {
        if (gate == null || activeMembers == null || !hasLobby(gate)) return;
        ListTag lobby = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        for (int i = 0; i < lobby.size(); i++) {
            CompoundTag source = lobby.getCompound(i);
            if (!source.hasUUID("id")) continue;
            UUID id = source.getUUID("id");
            boolean exists = false;
            for (int j = 0; j < activeMembers.size(); j++) {
                CompoundTag current = activeMembers.getCompound(j);
                if (current.hasUUID("id") && id.equals(current.getUUID("id")) && "PLAYER".equals(current.getString("kind"))) {
                    exists = true;
                    break;
                }
            }
            if (exists) continue;
            ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(id);
            CompoundTag row = new CompoundTag();
            row.putUUID("id", id);
            row.putString("name", online != null ? online.getName().getString() : source.getString("name"));
            row.putString("kind", "PLAYER");
            row.putLong("joinedAt", source.getLong("joinedAt"));
            activeMembers.add(row);
        }
    }

    /**
     * Ends the lobby after a raid is committed. Only online members are unbound here; offline
     * members keep a binding until clearStalePlayerLobby finds the lobby gone. The active-raid
     * keys are left in place.
     */
    public static void finishLobbyAfterRaidCommit(Entity gate, MinecraftServer server) {
        if (gate == null || !hasLobby(gate)) return;
        List<UUID> members = lobbyMemberIds(gate);
        for (UUID id : members) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(id);
            if (player != null) clearPlayerLobbyBinding(player);
        }
        clearLobbyOnlyTags(gate);
    }

    /**
     * Only the four snapshot keys are removed. The party-type tag and the active member list are
     * left untouched.
     */
    public static void clearActivePartyMetadata(Entity gate) {
        if (gate == null) return;
        CompoundTag gd = gate.getPersistentData();
        gd.remove(ACTIVE_ACCESS);
        gd.remove(ACTIVE_MAX_PLAYERS);
        gd.remove(ACTIVE_GUILD);
        gd.remove(ACTIVE_INVITES);
    }

    public static boolean isActivePlayerParty(Entity gate) {
        // The match ignores case, and a missing tag reads as an empty string, which does not
        // match.
        return gate != null && "PLAYER_PARTY".equalsIgnoreCase(gate.getPersistentData().getString("hs_raid_party_type"));
    }

    /**
     * Returns true on the first PLAYER row with an id other than excluding. A null excluding means
     * any PLAYER row with an id counts.
     */
    public static boolean hasOtherActiveMember(Entity gate, UUID excluding) {
        if (gate == null) return false;
        ListTag rows = gate.getPersistentData().getList(ACTIVE_PARTY_MEMBERS, 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (!"PLAYER".equals(row.getString("kind"))) continue;
            if (!row.hasUUID("id")) continue;
            UUID id = row.getUUID("id");
            if (excluding != null && excluding.equals(id)) continue;
            return true;
        }
        return false;
    }

    public static boolean isActiveMember(Entity gate, UUID playerId) {
        if (gate == null || playerId == null) return false;
        ListTag rows = gate.getPersistentData().getList(ACTIVE_PARTY_MEMBERS, 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id") && playerId.equals(row.getUUID("id")) && "PLAYER".equals(row.getString("kind"))) return true;
        }
        return false;
    }

    public static boolean canJoinActiveParty(ServerPlayer player, Entity gate, GuildSavedData guilds) {
        if (player == null || gate == null || !isActivePlayerParty(gate)) return false;
        // Existing active members may always re-enter, even when the party is at its cap.
        if (isActiveMember(gate, player.getUUID())) return true;
        // The cap never drops below 2. A missing tag reads as 0 and becomes 2, and a stored 6
        // stays 6.
        int max = Math.max(2, gate.getPersistentData().getInt(ACTIVE_MAX_PLAYERS));
        if (activePlayerCount(gate) >= max) return false;
        AccessMode access = AccessMode.parse(gate.getPersistentData().getString(ACTIVE_ACCESS));
        return switch (access) {
            case PUBLIC -> true;
            case GUILD -> {
                if (!gate.getPersistentData().hasUUID(ACTIVE_GUILD) || guilds == null) yield false;
                GuildData playerGuild = guilds.getGuildForPlayer(player.getUUID());
                yield playerGuild != null && playerGuild.id.equals(gate.getPersistentData().getUUID(ACTIVE_GUILD));
            }
            case INVITE -> {
                ListTag invites = gate.getPersistentData().getList(ACTIVE_INVITES, 10);
                // Expiry is compared against the joiner's current game time, using the invite list
                // snapshotted at launch.
                yield hasInvite(invites, player.getUUID(), player.serverLevel().getGameTime());
            }
        };
    }

    /**
     * Produces the explanation shown to a player, following the same order as canJoinActiveParty:
     * membership, then the cap, then access mode. It does not check the party type, so a PUBLIC or
     * unreadable mode always gets the open message.
     */
    public static String activeJoinReason(ServerPlayer player, Entity gate, GuildSavedData guilds) {
        if (isActiveMember(gate, player == null ? null : player.getUUID())) return "You are already registered in this raid party and may re-enter.";
        if (activePlayerCount(gate) >= Math.max(2, gate.getPersistentData().getInt(ACTIVE_MAX_PLAYERS))) return "This player raid party is full.";
        AccessMode mode = AccessMode.parse(gate.getPersistentData().getString(ACTIVE_ACCESS));
        if (mode == AccessMode.GUILD) return "This raid party is restricted to members of the leader's guild.";
        if (mode == AccessMode.INVITE) return "This raid party is invite-only.";
        return "This player raid party is open to nearby Hunters.";
    }

    public static String lobbyAccessLabel(Entity gate) {
        return lobbyAccess(gate).display();
    }

    public static int lobbyPlayerCount(Entity gate) {
        // Counts every compound row, including any that lack an id, and returns 0 when there is no
        // lobby.
        return hasLobby(gate) ? gate.getPersistentData().getList(LOBBY_MEMBERS, 10).size() : 0;
    }

    public static int lobbyMaxPlayers(Entity gate) {
        if (gate == null) return 0;
        int configured = gate.getPersistentData().getInt(LOBBY_MAX_PLAYERS);
        // A tag that is zero, negative or missing falls back to the rank-based cap.
        return configured > 0 ? configured : maxPlayersForGate(gate);
    }

    public static boolean isLobbyLeader(Entity gate, ServerPlayer player) {
        return player != null && gate != null && hasLobby(gate)
                && gate.getPersistentData().hasUUID(LOBBY_LEADER)
                && player.getUUID().equals(gate.getPersistentData().getUUID(LOBBY_LEADER));
    }

    public static boolean isLobbyMember(Entity gate, UUID playerId) {
        if (gate == null || playerId == null || !hasLobby(gate)) return false;
        // A linear scan, so each call re-reads the whole member list.
        for (UUID id : lobbyMemberIds(gate)) {
            if (playerId.equals(id)) return true;
        }
        return false;
    }

    /**
     * The lobby flag is not checked here, and a player without a row counts as not ready.
     */
    public static boolean isReady(Entity gate, UUID playerId) {
        if (gate == null || playerId == null) return false;
        ListTag rows = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id") && playerId.equals(row.getUUID("id"))) return row.getBoolean("ready");
        }
        return false;
    }

    public static List<UUID> lobbyMemberIds(Entity gate) {
        List<UUID> result = new ArrayList<>();
        if (gate == null || !hasLobby(gate)) return result;
        ListTag rows = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id")) result.add(row.getUUID("id"));
        }
        return result;
    }

    /**
     * Builds display rows with the id stored as a string. A null viewer means no server lookup, so
     * every member shows as offline under their stored name.
     */
    public static ListTag lobbyRoster(ServerPlayer viewer, Entity gate) {
        ListTag result = new ListTag();
        if (gate == null || !hasLobby(gate)) return result;
        MinecraftServer server = viewer == null ? null : viewer.getServer();
        ListTag rows = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag source = rows.getCompound(i);
            if (!source.hasUUID("id")) continue;
            UUID id = source.getUUID("id");
            ServerPlayer member = server == null ? null : server.getPlayerList().getPlayer(id);
            CompoundTag row = new CompoundTag();
            row.putString("id", id.toString());
            row.putString("name", member != null ? member.getName().getString() : source.getString("name"));
            row.putBoolean("online", member != null);
            row.putBoolean("ready", source.getBoolean("ready"));
            row.putBoolean("leader", gate.getPersistentData().hasUUID(LOBBY_LEADER) && id.equals(gate.getPersistentData().getUUID(LOBBY_LEADER)));
            result.add(row);
        }
        return result;
    }

    /**
     * Lists up to three online players who are not members, are in the gate's dimension within 128
     * blocks, and are in player-list order. Each row is flagged with whether that player holds a
     * live invite.
     */
    public static ListTag nearbyInviteCandidates(ServerPlayer leader, Entity gate) {
        ListTag result = new ListTag();
        if (!isLobbyLeader(gate, leader) || leader.getServer() == null) return result;
        for (ServerPlayer candidate : leader.getServer().getPlayerList().getPlayers()) {
            if (candidate.getUUID().equals(leader.getUUID())) continue;
            if (isLobbyMember(gate, candidate.getUUID())) continue;
            if (candidate.level().dimension() != gate.level().dimension()) continue;
            if (candidate.distanceToSqr(gate) > INVITE_SCAN_DISTANCE * INVITE_SCAN_DISTANCE) continue;
            CompoundTag row = new CompoundTag();
            row.putString("id", candidate.getUUID().toString());
            row.putString("name", candidate.getName().getString());
            row.putBoolean("invited", isInvited(gate, candidate.getUUID(), leader.serverLevel().getGameTime()));
            result.add(row);
            // The list is cut off at three candidates.
            if (result.size() >= 3) break;
        }
        return result;
    }


    public static boolean isGuildAccess(Entity gate) {
        return gate != null && hasLobby(gate) && lobbyAccess(gate) == AccessMode.GUILD;
    }

    /**
     * Returns an empty string when nothing is selected, because the tag is then absent.
     */
    public static String selectedGuildTeamName(Entity gate) {
        if (gate == null) return "";
        return gate.getPersistentData().getString(LOBBY_SELECTED_TEAM_NAME);
    }

    public static String invitedGuildTeamName(Entity gate) {
        if (gate == null) return "";
        return gate.getPersistentData().getString(LOBBY_INVITED_TEAM_NAME);
    }

    public static boolean hasInvitedGuildTeam(Entity gate) {
        return gate != null && gate.getPersistentData().hasUUID(LOBBY_INVITED_TEAM);
    }

    public static boolean hasGuildTeamSelection(Entity gate) {
        return gate != null && gate.getPersistentData().hasUUID(LOBBY_SELECTED_TEAM);
    }

    /**
     * Returns the hunters from the stored helper list that still pass the invite-time availability
     * checks. Rows that fail are pruned from storage. If the invited team no longer exists or is
     * now deployed, the invite is cleared and nothing is returned.
     */
    public static List<GuildHunter> lobbyGuildHelpers(Entity gate, GuildData guild, HunterSocietySavedData societyData) {
        List<GuildHunter> result = new ArrayList<>();
        if (gate == null || guild == null || societyData == null || !hasLobby(gate)) return result;
        CompoundTag gd = gate.getPersistentData();
        if (gd.hasUUID(LOBBY_INVITED_TEAM)) {
            GuildTeam invited = guild.getTeam(gd.getUUID(LOBBY_INVITED_TEAM));
            if (invited == null || guild.getDeploymentForTeam(invited.id) != null) {
                clearInvitedGuildTeam(gate);
                return result;
            }
        }
        ListTag rows = gd.getList(LOBBY_GUILD_HELPERS, 10);
        ListTag valid = new ListTag();
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("id")) continue;
            UUID id = row.getUUID("id");
            GuildHunter hunter = guild.getHunter(id);
            SocietyHunterProfile hp = societyData.getHunterProfile(id);
            if (hunter == null || hp == null || !hp.isAvailable()) continue;
            if (hunter.status != null && !hunter.status.isBlank() && !"idle".equalsIgnoreCase(hunter.status)) continue;
            result.add(hunter);
            CompoundTag keep = new CompoundTag();
            keep.putUUID("id", id);
            valid.add(keep);
        }
        // Storage is rewritten only when at least one row was dropped.
        if (valid.size() != rows.size()) gate.getPersistentData().put(LOBBY_GUILD_HELPERS, valid);
        return result;
    }

    public static boolean canJoinLobby(ServerPlayer player, Entity gate, GuildSavedData guilds) {
        if (player == null || gate == null || !hasLobby(gate)) return false;
        // Existing members always pass, before the cap or access mode are considered.
        if (isLobbyMember(gate, player.getUUID())) return true;
        if (lobbyPlayerCount(gate) >= lobbyMaxPlayers(gate)) return false;
        AccessMode access = lobbyAccess(gate);
        return switch (access) {
            case PUBLIC -> true;
            case GUILD -> {
                // GUILD mode needs the stored lobby guild, and compares it with the player's
                // current guild. A missing tag or missing guild data refuses the join.
                if (!gate.getPersistentData().hasUUID(LOBBY_GUILD) || guilds == null) yield false;
                GuildData playerGuild = guilds.getGuildForPlayer(player.getUUID());
                yield playerGuild != null && playerGuild.id.equals(gate.getPersistentData().getUUID(LOBBY_GUILD));
            }
            case INVITE -> isInvited(gate, player.getUUID(), player.serverLevel().getGameTime());
        };
    }

    /**
     * Requires the same dimension and a squared distance of at most 4096, which is 64 blocks. A
     * null player or gate fails.
     */
    public static boolean withinJoinDistance(ServerPlayer player, Entity gate) {
        return player != null && gate != null
                && player.level().dimension().equals(gate.level().dimension())
                && player.distanceToSqr(gate) <= JOIN_DISTANCE * JOIN_DISTANCE;
    }

    /**
     * Looks up a lobby by the gate's UUID string, searching only the overworld. It then applies
     * the same 64-block rule before passing to joinLobby with the overworld's guild data.
     */
    public static String joinFromFinder(ServerPlayer player, String gateKey) {
        if (player == null || player.getServer() == null) return "Server unavailable.";
        UUID gateId;
        try {
            // Any parse failure, including a null key, is reported as an unknown gate.
            gateId = UUID.fromString(gateKey);
        } catch (Exception ignored) {
            return "Gate not found.";
        }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return "Overworld unavailable.";
        Entity gate = GuildGateHelper.findGate(overworld, gateId);
        if (gate == null || gate.isRemoved()) return "That Gate is no longer loaded.";
        if (!withinJoinDistance(player, gate)) return "Raid Finder only lets you join once you are within 64 blocks of the Gate.";
        return joinLobby(player, gate, GuildSavedData.get(overworld));
    }

    /**
     * Rebuilds the member list from copies. Online members get their lastSeen and name refreshed,
     * and an offline leader is always kept. Other offline members are dropped once lastSeen is
     * more than 2400 ticks old, which is two minutes. It then prunes expired invites and settles
     * leadership.
     */
    public static void cleanup(Entity gate, MinecraftServer server) {
        if (gate == null || !hasLobby(gate)) return;
        ListTag old = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        ListTag members = new ListTag();
        UUID leader = gate.getPersistentData().hasUUID(LOBBY_LEADER) ? gate.getPersistentData().getUUID(LOBBY_LEADER) : null;
        for (int i = 0; i < old.size(); i++) {
            CompoundTag row = old.getCompound(i).copy();
            if (!row.hasUUID("id")) continue;
            UUID id = row.getUUID("id");
            ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(id);
            if (online != null) {
                // A gate whose level is not a ServerLevel records time 0.
                row.putLong("lastSeen", gate.level() instanceof ServerLevel level ? level.getGameTime() : 0L);
                row.putString("name", online.getName().getString());
            } else if (leader != null && leader.equals(id)) {
                // An offline leader stays listed here; leadership handover is decided after the roster is rebuilt.
            } else {
                long lastSeen = row.getLong("lastSeen");
                long now = gate.level() instanceof ServerLevel level ? level.getGameTime() : 0L;
                // Example: lastSeen 1000 and now 3500 gives 2500, which is over 2400, so the row
                // is dropped. A lastSeen of 0 never expires through this test.
                if (lastSeen > 0L && now - lastSeen > 20L * 60L * 2L) continue;
            }
            members.add(row);
        }
        gate.getPersistentData().put(LOBBY_MEMBERS, members);
        // Uses the same time source as above, so invites with expires below now are removed.
        pruneInvites(gate, gate.level() instanceof ServerLevel level ? level.getGameTime() : 0L);
        if (members.isEmpty()) {
            clearLobby(gate, server);
        } else if (leader == null || !containsMember(members, leader)) {
            transferLobbyLeadershipIfNeeded(gate, server, leader);
        } else {
            ServerPlayer onlineLeader = server == null ? null : server.getPlayerList().getPlayer(leader);
            // An offline leader is replaced only when their own lastSeen has expired and another
            // member is online. Otherwise they keep leadership and their place in the party.
            if (onlineLeader == null) {
                long leaderLastSeen = 0L;
                for (int i = 0; i < members.size(); i++) {
                    CompoundTag row = members.getCompound(i);
                    if (row.hasUUID("id") && leader.equals(row.getUUID("id"))) {
                        leaderLastSeen = row.getLong("lastSeen");
                        break;
                    }
                }
                long now = gate.level() instanceof ServerLevel level ? level.getGameTime() : 0L;
                boolean expired = leaderLastSeen > 0L && now - leaderLastSeen > 20L * 60L * 2L;
                boolean replacementOnline = false;
                // lobbyMemberIds reads the list just stored above, so dropped rows are not
                // considered here.
                for (UUID id : lobbyMemberIds(gate)) {
                    if (!leader.equals(id) && server != null && server.getPlayerList().getPlayer(id) != null) {
                        replacementOnline = true;
                        break;
                    }
                }
                if (expired && replacementOnline) {
                    // Passing the old leader as the leaver skips the early return, so a new leader
                    // is chosen from the current list.
                    transferLobbyLeadershipIfNeeded(gate, server, leader);
                    UUID newLeader = gate.getPersistentData().hasUUID(LOBBY_LEADER)
                            ? gate.getPersistentData().getUUID(LOBBY_LEADER)
                            : leader;
                    // The old leader's row is removed only if leadership actually moved. Their
                    // binding is left, since they are offline.
                    if (!leader.equals(newLeader)) removeLobbyMember(gate, leader);
                }
            }
        }
    }

    /**
     * The rank is clamped to at least 1. Ranks 1–2 allow 4 players, 3–4 allow 6, and anything
     * higher allows 8. For example, rank 0 is treated as 1 and gives 4, while rank 5 gives 8.
     */
    private static int maxPlayersForGate(Entity gate) {
        int rank = Math.max(1, DungeonExpansionCompatibility.gateRank(gate));
        if (rank <= 2) return 4;
        if (rank <= 4) return 6;
        return 8;
    }

    private static AccessMode lobbyAccess(Entity gate) {
        return gate == null ? AccessMode.PUBLIC : AccessMode.parse(gate.getPersistentData().getString(LOBBY_ACCESS));
    }

    /**
     * In PUBLIC mode canJoinLobby refuses only on capacity, which explains the generic wording of
     * that message.
     */
    private static String accessDeniedMessage(Entity gate) {
        return switch (lobbyAccess(gate)) {
            case PUBLIC -> "This raid party cannot accept more players.";
            case GUILD -> "This raid party is restricted to the leader's guild.";
            case INVITE -> "This raid party is invite-only.";
        };
    }

    /**
     * Keeps a selection that still resolves to a team in this guild. Otherwise it falls back to
     * the first non-null team.
     */
    private static void ensureGuildTeamSelection(Entity gate, GuildData guild) {
        if (gate == null || guild == null) return;
        GuildTeam selected = selectedGuildTeam(gate, guild);
        if (selected != null) return;
        selectFirstGuildTeam(gate, guild);
    }

    /**
     * When the guild has no non-null team, the selection, any invited team and the helper list are
     * all cleared.
     */
    private static void selectFirstGuildTeam(Entity gate, GuildData guild) {
        if (gate == null || guild == null || guild.teams == null) return;
        for (GuildTeam team : guild.teams) {
            if (team == null) continue;
            gate.getPersistentData().putUUID(LOBBY_SELECTED_TEAM, team.id);
            gate.getPersistentData().putString(LOBBY_SELECTED_TEAM_NAME, safeTeamName(team));
            return;
        }
        clearGuildTeamSelection(gate);
    }

    private static GuildTeam selectedGuildTeam(Entity gate, GuildData guild) {
        if (gate == null || guild == null || !gate.getPersistentData().hasUUID(LOBBY_SELECTED_TEAM)) return null;
        return guild.getTeam(gate.getPersistentData().getUUID(LOBBY_SELECTED_TEAM));
    }

    /**
     * Clearing the selection also discards the invited team and its helpers, so an invite never
     * outlives the selection.
     */
    private static void clearGuildTeamSelection(Entity gate) {
        if (gate == null) return;
        CompoundTag gd = gate.getPersistentData();
        gd.remove(LOBBY_SELECTED_TEAM);
        gd.remove(LOBBY_SELECTED_TEAM_NAME);
        clearInvitedGuildTeam(gate);
    }

    /**
     * The helper list is replaced with an empty list rather than removed, so the key stays
     * present.
     */
    private static void clearInvitedGuildTeam(Entity gate) {
        if (gate == null) return;
        CompoundTag gd = gate.getPersistentData();
        gd.remove(LOBBY_INVITED_TEAM);
        gd.remove(LOBBY_INVITED_TEAM_NAME);
        gd.put(LOBBY_GUILD_HELPERS, new ListTag());
    }

    private static String safeTeamName(GuildTeam team) {
        return team == null || team.name == null || team.name.isBlank() ? "Team" : team.name;
    }

    /**
     * An upsert like the one in invite: any old row for the target is dropped, and a new row with
     * the given expiry is appended. A null name is stored as "Player".
     */
    private static void addInvite(Entity gate, UUID targetId, String targetName, long expires) {
        if (gate == null || targetId == null) return;
        ListTag old = gate.getPersistentData().getList(LOBBY_INVITES, 10);
        ListTag rows = new ListTag();
        for (int i = 0; i < old.size(); i++) {
            CompoundTag row = old.getCompound(i);
            if (!row.hasUUID("id") || !targetId.equals(row.getUUID("id"))) rows.add(row.copy());
        }
        CompoundTag invite = new CompoundTag();
        invite.putUUID("id", targetId);
        invite.putString("name", targetName == null ? "Player" : targetName);
        invite.putLong("expires", expires);
        rows.add(invite);
        gate.getPersistentData().put(LOBBY_INVITES, rows);
    }

    /**
     * Replaces any existing row for the player with a fresh one at the end of the list. This
     * resets ready, joinedAt and lastSeen, and moves the player behind the others in leadership
     * fallback order.
     */
    private static void addOrRefreshMember(Entity gate, ServerPlayer player, boolean ready) {
        ListTag old = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        ListTag rows = new ListTag();
        for (int i = 0; i < old.size(); i++) {
            CompoundTag row = old.getCompound(i);
            if (!row.hasUUID("id") || !player.getUUID().equals(row.getUUID("id"))) rows.add(row.copy());
        }
        CompoundTag row = new CompoundTag();
        row.putUUID("id", player.getUUID());
        row.putString("name", player.getName().getString());
        row.putBoolean("ready", ready);
        row.putLong("joinedAt", player.serverLevel().getGameTime());
        row.putLong("lastSeen", player.serverLevel().getGameTime());
        rows.add(row);
        gate.getPersistentData().put(LOBBY_MEMBERS, rows);
    }

    /**
     * Rows without an id are kept, so they still count in lobbyPlayerCount.
     */
    private static void removeLobbyMember(Entity gate, UUID id) {
        ListTag old = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        ListTag rows = new ListTag();
        for (int i = 0; i < old.size(); i++) {
            CompoundTag row = old.getCompound(i);
            if (!row.hasUUID("id") || !id.equals(row.getUUID("id"))) rows.add(row.copy());
        }
        gate.getPersistentData().put(LOBBY_MEMBERS, rows);
    }

    /**
     * Keeps the current leader if someone else is leaving and the leader is still a member.
     * Otherwise it promotes the first online member in list order, or the first member if nobody
     * is online, and clears the lobby if no members remain.
     */
    private static void transferLobbyLeadershipIfNeeded(Entity gate, MinecraftServer server, UUID leaving) {
        if (gate == null || !hasLobby(gate)) return;
        CompoundTag gd = gate.getPersistentData();
        UUID current = gd.hasUUID(LOBBY_LEADER) ? gd.getUUID(LOBBY_LEADER) : null;
        // Example: A leads and B leaves, so leaving is B and current is A, who is still a member.
        // The method returns with A still leader.
        if (leaving != null && current != null && !leaving.equals(current) && isLobbyMember(gate, current)) return;
        List<UUID> ids = lobbyMemberIds(gate);
        if (ids.isEmpty()) {
            clearLobby(gate, server);
            return;
        }
        UUID next = ids.get(0);
        for (UUID id : ids) {
            if (server != null && server.getPlayerList().getPlayer(id) != null) {
                next = id;
                break;
            }
        }
        gd.putUUID(LOBBY_LEADER, next);
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(next);
        // The stored leader name comes from the online player, or else the member row, or else
        // "Hunter".
        gd.putString(LOBBY_LEADER_NAME, online == null ? memberName(gate, next) : online.getName().getString());
    }

    /**
     * Returns "Hunter" when no row matches. A row stored without a name yields an empty string.
     */
    private static String memberName(Entity gate, UUID id) {
        ListTag rows = gate.getPersistentData().getList(LOBBY_MEMBERS, 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id") && id.equals(row.getUUID("id"))) return row.getString("name");
        }
        return "Hunter";
    }

    private static void bindPlayerToLobby(ServerPlayer player, Entity gate, UUID lobbyId) {
        CompoundTag data = player.getPersistentData();
        data.putUUID(PLAYER_LOBBY_GATE, gate.getUUID());
        data.putUUID(PLAYER_LOBBY_ID, lobbyId);
    }

    private static void clearPlayerLobbyBinding(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().remove(PLAYER_LOBBY_GATE);
        player.getPersistentData().remove(PLAYER_LOBBY_ID);
    }

    /**
     * Checks the gate this player is bound to, looking only in the overworld. The binding is
     * cleared when that gate cannot be found, has no lobby, or does not list the player, so an
     * unloaded gate also counts as stale.
     */
    private static void clearStalePlayerLobby(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        CompoundTag pd = player.getPersistentData();
        if (!pd.hasUUID(PLAYER_LOBBY_GATE)) return;
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        Entity gate = overworld == null ? null : GuildGateHelper.findGate(overworld, pd.getUUID(PLAYER_LOBBY_GATE));
        if (gate == null || !hasLobby(gate) || !isLobbyMember(gate, player.getUUID())) clearPlayerLobbyBinding(player);
    }

    private static boolean isInvited(Entity gate, UUID id, long now) {
        if (gate == null || id == null) return false;
        return hasInvite(gate.getPersistentData().getList(LOBBY_INVITES, 10), id, now);
    }

    /**
     * The expiry is inclusive: an invite with expires equal to now still counts.
     */
    private static boolean hasInvite(ListTag rows, UUID id, long now) {
        if (rows == null || id == null) return false;
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id") && id.equals(row.getUUID("id")) && row.getLong("expires") >= now) return true;
        }
        return false;
    }

    /**
     * Removes every row for this id, whether or not it has expired.
     */
    private static void consumeInvite(Entity gate, UUID id) {
        if (gate == null || id == null) return;
        ListTag old = gate.getPersistentData().getList(LOBBY_INVITES, 10);
        ListTag rows = new ListTag();
        for (int i = 0; i < old.size(); i++) {
            CompoundTag row = old.getCompound(i);
            if (!row.hasUUID("id") || !id.equals(row.getUUID("id"))) rows.add(row.copy());
        }
        gate.getPersistentData().put(LOBBY_INVITES, rows);
    }

    /**
     * A row without an expires value reads as 0, so it is dropped as soon as now is positive.
     */
    private static void pruneInvites(Entity gate, long now) {
        ListTag old = gate.getPersistentData().getList(LOBBY_INVITES, 10);
        ListTag rows = new ListTag();
        for (int i = 0; i < old.size(); i++) {
            CompoundTag row = old.getCompound(i);
            if (row.getLong("expires") >= now) rows.add(row.copy());
        }
        gate.getPersistentData().put(LOBBY_INVITES, rows);
    }

    private static ListTag copyList(ListTag source) {
        ListTag copy = new ListTag();
        if (source == null) return copy;
        for (int i = 0; i < source.size(); i++) copy.add(source.get(i).copy());
        return copy;
    }

    private static boolean containsMember(ListTag rows, UUID id) {
        if (rows == null || id == null) return false;
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (row.hasUUID("id") && id.equals(row.getUUID("id"))) return true;
        }
        return false;
    }

    /**
     * Counts PLAYER rows whether or not they carry an id, so the count can differ from
     * isActiveMember matches.
     */
    private static int activePlayerCount(Entity gate) {
        if (gate == null) return 0;
        int count = 0;
        ListTag rows = gate.getPersistentData().getList(ACTIVE_PARTY_MEMBERS, 10);
        for (int i = 0; i < rows.size(); i++) if ("PLAYER".equals(rows.getCompound(i).getString("kind"))) count++;
        return count;
    }

    /**
     * Unbinds only the members who are online. Offline members keep a binding until
     * clearStalePlayerLobby sees that the lobby is gone.
     */
    private static void clearLobby(Entity gate, MinecraftServer server) {
        if (gate == null) return;
        List<UUID> members = lobbyMemberIds(gate);
        for (UUID id : members) {
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(id);
            if (player != null) clearPlayerLobbyBinding(player);
        }
        clearLobbyOnlyTags(gate);
    }

    /**
     * Removes every lobby key, including team selection and helpers. The active-raid keys and the
     * player bindings are not touched.
     */
    private static void clearLobbyOnlyTags(Entity gate) {
        CompoundTag gd = gate.getPersistentData();
        gd.remove(LOBBY_ACTIVE);
        gd.remove(LOBBY_ID);
        gd.remove(LOBBY_LEADER);
        gd.remove(LOBBY_LEADER_NAME);
        gd.remove(LOBBY_ACCESS);
        gd.remove(LOBBY_GUILD);
        gd.remove(LOBBY_GUILD_NAME);
        gd.remove(LOBBY_CREATED);
        gd.remove(LOBBY_MAX_PLAYERS);
        gd.remove(LOBBY_MEMBERS);
        gd.remove(LOBBY_INVITES);
        gd.remove(LOBBY_SELECTED_TEAM);
        gd.remove(LOBBY_SELECTED_TEAM_NAME);
        gd.remove(LOBBY_INVITED_TEAM);
        gd.remove(LOBBY_INVITED_TEAM_NAME);
        gd.remove(LOBBY_GUILD_HELPERS);
    }

    /**
     * The result of validateStart. allowed is true only when every check passed, and reason
     * carries the message to show the player.
     */
    public record StartCheck(boolean allowed, String reason) {}
}

package com.welrebex.huntersociety.gate;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.gameplay.HunterSocietyGameRules;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class GateEntryManager {

    private record PlayerRating(int rankScore, int level, long estimatedPower) {}

    private record SoloAssessment(boolean allowed, String state, String reason) {}

    private record JoinAssessment(boolean allowed, String state, String reason) {}

    /**
     * Builds the entry snapshot shown to a player for a gate, covering occupied raids,
     * player lobbies and helper selection.
     */
    public static CompoundTag buildSnapshot(ServerPlayer player, Entity gate, String feedback) {
        CompoundTag root = new CompoundTag();
        root.putString("feedback", feedback == null ? "" : feedback);
        if (player == null || gate == null || gate.isRemoved()) {
            root.putBoolean("valid", false);
            return root;
        }

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        GuildSavedData slrData = overworld == null ? null : GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = overworld == null ? null : HunterSocietySavedData.get(overworld);
        ensureDeploymentOccupancy(gate, slrData);

        int gateRank = DungeonExpansionCompatibility.gateRank(gate);
        DungeonExpansionCompatibility.GateInfo dungeonInfo = DungeonExpansionCompatibility.gateInfo(gate);
        PlayerRating rating = playerRating(player);
        GuildData guild = slrData == null ? null : slrData.getGuildForPlayer(player.getUUID());
        boolean nationalLevel = isNationalLevel(player, societyData);
        boolean requireSoloPower = HunterSocietyGameRules.soloPowerRequirement(player.serverLevel());
        SoloAssessment solo = assessSolo(rating.rankScore, rating.level, rating.estimatedPower, gateRank,
                nationalLevel, requireSoloPower);
        long targetPower = HunterProgressionRules.gateTeamPower(gateRank);
        DungeonExpansionCompatibility.EntryPreparation entryReadiness =
                DungeonExpansionCompatibility.checkEntryReadiness(player, gate);

        root.putBoolean("valid", true);
        root.putBoolean("entryCompatibilityReady", entryReadiness.allowed());
        root.putString("entryCompatibilityReason", entryReadiness.feedback());
        root.putString("gateKey", gate.getUUID().toString());
        String label = GuildGateHelper.gateLabel(gate);
        root.putString("gateLabel", label == null || label.isBlank()
                ? rankName(gateRank) + "-Rank Gate" : label);
        root.putInt("gateRank", gateRank);
        root.putString("gateRankLabel", rankName(gateRank));
        root.putBoolean("dungeonExpansion", dungeonInfo.dungeonExpansion());
        root.putString("dungeonId", dungeonInfo.dungeonId());
        root.putString("dungeonTranslationKey", dungeonInfo.dungeonTranslationKey());
        root.putString("bossTranslationKey", dungeonInfo.bossTranslationKey());
        root.putBoolean("redGate", dungeonInfo.redGate());
        root.putInt("dungeonMinLevel", dungeonInfo.minLevel());
        root.putInt("dungeonMaxLevel", dungeonInfo.maxLevel());
        root.putInt("dungeonCreatureTypes", dungeonInfo.creatureTypes());
        root.putInt("x", gate.blockPosition().getX());
        root.putInt("y", gate.blockPosition().getY());
        root.putInt("z", gate.blockPosition().getZ());
        root.putBoolean("occupied", isOccupied(gate));
        root.putBoolean("ownedByGuild", guild != null && GateOperationsManager.isOwnedBy(gate, guild));
        root.putString("playerName", player.getName().getString());
        root.putString("hunterRank", rankName(rating.rankScore));
        root.putInt("hunterRankScore", rating.rankScore);
        root.putInt("hunterLevel", rating.level);
        root.putLong("hunterPower", rating.estimatedPower);
        root.putBoolean("nationalLevel", nationalLevel);
        root.putBoolean("soloPowerRequirement", requireSoloPower);
        root.putBoolean("soloAllowed", solo.allowed);
        root.putString("soloState", solo.state);
        root.putString("soloReason", solo.reason);
        long soloPermitCost = soloPermitCost(gateRank);
        // A permit is offered only when the power rule is on and the solo assessment refused
        // entry; with the rule off it is never offered.
        boolean soloPermitAvailable = requireSoloPower && !solo.allowed;
        long playerGold = PlayerGuildFunds.balance(player);
        root.putBoolean("soloPermitAvailable", soloPermitAvailable);
        root.putLong("soloPermitCost", soloPermitCost);
        root.putLong("playerGold", playerGold);
        root.putBoolean("soloPermitAffordable", soloPermitAvailable && playerGold >= soloPermitCost);
        root.putBoolean("hasGuild", guild != null);
        root.putString("guildName", guild == null || guild.name == null ? "" : guild.name);
        root.putInt("availableGuildHunters", guild == null || societyData == null ? 0 : countAvailable(guild, societyData));
        root.putInt("availableIndependentHunters", societyData == null ? 0
            : countAvailableIndependent(societyData, gateRank, player.serverLevel().getGameTime()));
        root.putInt("publicMinimumHunters", minimumIndependentHelpers(gateRank));
        root.putLong("targetPower", targetPower);

        if (isOccupied(gate)) {
            UUID occupiedGuildId = occupiedGuildId(gate);
            GuildData occupiedGuild = occupiedGuildId != null && slrData != null
                    ? slrData.getGuild(occupiedGuildId) : null;
            boolean ownGuild = guild != null && occupiedGuildId != null && guild.id.equals(occupiedGuildId);
            JoinAssessment join = assessOccupiedJoin(player, gate, guild, rating, societyData);
            ListTag occupiedHelpers = occupiedRoster(gate, occupiedGuild, societyData);
            ListTag occupiedPlayers = occupiedPlayerRoster(player.getServer(), gate);
            // An occupied gate with neither helper rows nor player rows cannot be joined, whatever
            // the join assessment said, because there is no team to join into.
            if (occupiedHelpers.isEmpty() && occupiedPlayers.isEmpty()) {
                join = new JoinAssessment(false, "ROSTER_UNAVAILABLE",
                        "This raid has no recoverable party roster yet. Entry is blocked until its team state is synchronized.");
            }
            // Dungeon readiness is checked after the roster check so that a missing roster keeps
            // its own state; readiness only turns an allowed join into a refusal.
            if (join.allowed && !entryReadiness.allowed()) {
                join = new JoinAssessment(false, "DUNGEON_NOT_READY", entryReadiness.feedback());
            }
            // Every member counts for at least 1 power, so a row stored with zero or negative
            // power still raises the total. For example, three rows of 0, 50 and 0 sum to 52.
            long occupiedPower = 0L;
            for (int i = 0; i < occupiedHelpers.size(); i++) {
                occupiedPower += Math.max(1L, occupiedHelpers.getCompound(i).getLong("power"));
            }
            for (int i = 0; i < occupiedPlayers.size(); i++) {
                occupiedPower += Math.max(1L, occupiedPlayers.getCompound(i).getLong("power"));
            }
            // The displayed party name falls back in order: the name stored on the gate, then the
            // occupying guild's name, then the stored owner name, then a fixed label, so it is
            // never blank.
            String occupiedGuildName = gate.getPersistentData().getString("hs_raid_party_guild_name");
            if (occupiedGuildName.isBlank() && occupiedGuild != null && occupiedGuild.name != null) {
                occupiedGuildName = occupiedGuild.name;
            }
            if (occupiedGuildName.isBlank()) occupiedGuildName = gate.getPersistentData().getString("hs_raid_party_owner_name");
            if (occupiedGuildName.isBlank()) occupiedGuildName = "Raid Party";

            root.putBoolean("occupiedOwnGuild", ownGuild);
            root.putString("occupiedGuildName", occupiedGuildName);
            root.putString("occupiedPartyType", occupiedPartyType(gate));
            // Guild helpers and players are counted together as the party size.
            root.putInt("occupiedMemberCount", occupiedHelpers.size() + occupiedPlayers.size());
            root.putBoolean("joinOccupiedAllowed", join.allowed);
            root.putString("occupiedJoinState", join.state);
            root.putString("occupiedJoinReason", join.reason);
            root.putLong("partyPower", occupiedPower);
            // In the occupied branch the lobby and matchmaking flags are always false, so the
            // screen shows only the join option.
            root.putBoolean("guildPartyReady", false);
            root.putBoolean("publicPartyReady", false);
            root.putBoolean("publicPartySelected", false);
            root.putBoolean("matchmaking", false);
            root.put("helpers", occupiedHelpers);
            root.put("partyPlayers", occupiedPlayers);
            return root;
        }

        // Stale lobby state is cleared before the lobby check, so a lobby whose members are gone
        // does not keep the gate in lobby mode.
        GateRaidPartyManager.cleanup(gate, player.getServer());
        if (GateRaidPartyManager.hasLobby(gate)) {
            ListTag lobbyPlayers = GateRaidPartyManager.lobbyRoster(player, gate);
            long lobbyPower = 0L;
            for (int i = 0; i < lobbyPlayers.size(); i++) {
                CompoundTag row = lobbyPlayers.getCompound(i);
                UUID memberId = parseUuid(row.getString("id"));
                ServerPlayer member = memberId == null ? null : player.getServer().getPlayerList().getPlayer(memberId);
                // Members who are offline are still listed, with placeholder rank and level and
                // zero power, and add nothing to the lobby power. Online members count for at
                // least 1.
                if (member != null) {
                    PlayerRating memberRating = playerRating(member);
                    row.putString("rank", rankName(memberRating.rankScore));
                    row.putString("class", "PLAYER");
                    row.putInt("level", Math.max(1, memberRating.level));
                    row.putLong("power", Math.max(1L, memberRating.estimatedPower));
                    lobbyPower += Math.max(1L, memberRating.estimatedPower);
                } else {
                    row.putString("rank", "-");
                    row.putString("class", "PLAYER");
                    row.putInt("level", 1);
                    row.putLong("power", 0L);
                }
            }
            // Guild helpers are only listed when both the player's guild and the society data
            // exist, so the societyData lookups in the loop below cannot run against null.
            List<GuildHunter> lobbyGuildHelpers = guild == null || societyData == null
                    ? List.of() : GateRaidPartyManager.lobbyGuildHelpers(gate, guild, societyData);
            ListTag lobbyHelperRows = new ListTag();
            for (GuildHunter helper : lobbyGuildHelpers) {
                CompoundTag row = new CompoundTag();
                row.putString("name", helper.name == null ? "Hunter" : helper.name);
                row.putString("rank", rankName(clampRank(helper.rankScore())));
                row.putString("class", helper.hunterClass == null ? "Fighter" : helper.hunterClass);
                SocietyHunterProfile hp = societyData.getHunterProfile(helper.id);
                row.putInt("level", hp == null ? 1 : Math.max(1, hp.level));
                row.putLong("power", hunterPower(helper, societyData));
                lobbyHelperRows.add(row);
            }
            lobbyPower += helperPower(lobbyGuildHelpers, societyData);
            boolean lobbyMember = GateRaidPartyManager.isLobbyMember(gate, player.getUUID());
            boolean lobbyLeader = GateRaidPartyManager.isLobbyLeader(gate, player);
            boolean lobbyCanJoin = GateRaidPartyManager.canJoinLobby(player, gate, slrData)
                    && GateRaidPartyManager.withinJoinDistance(player, gate);
            // Only the leader gets a real start check; everyone else sees a fixed refusal reason.
            GateRaidPartyManager.StartCheck readinessCheck = lobbyLeader
                    ? GateRaidPartyManager.validateStart(player, gate)
                    : new GateRaidPartyManager.StartCheck(false, "Only the raid leader can start the Gate raid.");
            int participantCount = lobbyPlayers.size() + lobbyGuildHelpers.size();
            // A lobby needs at least two participants, counting guild helpers, unless the player
            // may enter solo. Readiness problems keep their own reason, and the composition reason
            // replaces it only when readiness itself passed.
            boolean compositionAllowed = participantCount >= 2 || solo.allowed;
            boolean canStart = readinessCheck.allowed() && compositionAllowed;
            String startReason = readinessCheck.reason();
            if (readinessCheck.allowed() && !compositionAllowed) {
                startReason = "Invite another player or a Guild Team, or use Solo entry authorization.";
            } else if (canStart && participantCount == 1 && solo.allowed) {
                startReason = "Raid party ready. Your Solo authorization allows you to launch alone.";
            }
            root.putBoolean("playerLobbyActive", true);
            root.putBoolean("playerLobbyMember", lobbyMember);
            root.putBoolean("playerLobbyLeader", lobbyLeader);
            root.putBoolean("playerLobbyReady", lobbyMember && GateRaidPartyManager.isReady(gate, player.getUUID()));
            root.putBoolean("playerLobbyCanJoin", !lobbyMember && lobbyCanJoin);
            root.putBoolean("playerLobbyCanStart", canStart);
            root.putString("playerLobbyStartReason", startReason);
            root.putString("playerLobbyAccess", GateRaidPartyManager.lobbyAccessLabel(gate));
            root.putInt("playerLobbyPlayers", GateRaidPartyManager.lobbyPlayerCount(gate));
            root.putInt("playerLobbyMaxPlayers", GateRaidPartyManager.lobbyMaxPlayers(gate));
            root.putBoolean("playerLobbyGuildAccess", GateRaidPartyManager.isGuildAccess(gate));
            root.putBoolean("playerLobbyHasGuildTeam", GateRaidPartyManager.hasGuildTeamSelection(gate));
            root.putString("playerLobbySelectedGuildTeam", GateRaidPartyManager.selectedGuildTeamName(gate));
            root.putBoolean("playerLobbyGuildTeamInvited", GateRaidPartyManager.hasInvitedGuildTeam(gate));
            root.putString("playerLobbyInvitedGuildTeam", GateRaidPartyManager.invitedGuildTeamName(gate));
            root.put("partyPlayers", lobbyPlayers);
            root.put("nearbyPartyCandidates", GateRaidPartyManager.nearbyInviteCandidates(player, gate));
            root.put("helpers", lobbyHelperRows);
            root.putLong("partyPower", lobbyPower);
            root.putBoolean("guildPartyReady", false);
            root.putBoolean("publicPartyReady", false);
            root.putBoolean("publicPartySelected", false);
            root.putBoolean("matchmaking", false);
            root.putBoolean("joinOccupiedAllowed", false);
            root.putBoolean("occupiedOwnGuild", false);
            root.putString("occupiedGuildName", "");
            root.putString("occupiedPartyType", "");
            root.putString("occupiedJoinReason", "");
            return root;
        }
        // With no occupying raid and no lobby, every lobby field is still written with an empty
        // value, so the snapshot always carries the same keys.
        root.putBoolean("playerLobbyActive", false);
        root.putBoolean("playerLobbyMember", false);
        root.putBoolean("playerLobbyLeader", false);
        root.putBoolean("playerLobbyReady", false);
        root.putBoolean("playerLobbyGuildAccess", false);
        root.putBoolean("playerLobbyHasGuildTeam", false);
        root.putString("playerLobbySelectedGuildTeam", "");
        root.putBoolean("playerLobbyGuildTeamInvited", false);
        root.putString("playerLobbyInvitedGuildTeam", "");
        root.putBoolean("playerLobbyCanJoin", false);
        root.putBoolean("playerLobbyCanStart", false);
        root.putString("playerLobbyAccess", "");
        root.putInt("playerLobbyPlayers", 0);
        root.putInt("playerLobbyMaxPlayers", 0);
        root.put("nearbyPartyCandidates", new ListTag());

        int helperLimit = helperSearchLimit(gateRank);
        // Guild helpers are chosen only for players in a guild, and public helpers only for
        // players outside one, so the two lists are never both filled.
        List<GuildHunter> guildHelpers = guild == null || societyData == null
                ? List.of() : selectGuildHelpers(guild, societyData, gateRank, rating.estimatedPower, helperLimit);
        // A public party that is already picked wins over matchmaking. Matchmaking counts only
        // when the marker stored on the player names this same gate; a marker for another gate is
        // ignored.
        boolean publicPartySelected = guild == null && hasPendingPublicParty(player, gate);
        boolean matchmakingActive = guild == null
                && player.getPersistentData().hasUUID("hs_gate_matchmaking_gate")
                && player.getPersistentData().getUUID("hs_gate_matchmaking_gate").equals(gate.getUUID());
        List<SocietyHunterProfile> publicHelpers = guild != null || societyData == null ? List.of()
                : publicPartySelected ? loadPendingPublicHelpers(player, societyData)
                : matchmakingActive ? selectIndependentHelpers(societyData, gateRank,
                rating.estimatedPower, helperLimit, player.serverLevel().getGameTime()) : List.of();
        // Party power always includes the player's own estimate. The guild total is used for guild
        // members and the public total for everyone else.
        long guildPartyPower = rating.estimatedPower + (societyData == null ? 0L : helperPower(guildHelpers, societyData));
        long publicPartyPower = rating.estimatedPower + profilePower(publicHelpers);
        long partyPower = guild == null ? publicPartyPower : guildPartyPower;
        int publicMinimum = minimumIndependentHelpers(gateRank);
        root.putLong("partyPower", partyPower);
        int guildMinimum = minimumGuildHelpers(gateRank);
        // Guild readiness needs at least one helper, at least the rank minimum of helpers, and
        // enough power for a rank-dependent share of the target. For example, a target of 1000
        // with a ratio of 0.75 needs 750 after rounding.
        root.putBoolean("guildPartyReady",
                !guildHelpers.isEmpty()
                        && guildHelpers.size() >= guildMinimum
                        && guildPartyPower >= Math.round(targetPower * guildTeamPowerRatio(gateRank)));
        // Public readiness has no separate non-empty check, so when the rank minimum is zero the
        // player's own power can be enough.
        root.putBoolean("publicPartyReady",
                publicHelpers.size() >= publicMinimum
                        && publicPartyPower >= Math.round(targetPower * playerTeamPowerRatio(gateRank)));
        root.putBoolean("publicPartySelected", publicPartySelected);
        root.putBoolean("matchmaking", matchmakingActive);
        root.putBoolean("joinOccupiedAllowed", false);
        root.putBoolean("occupiedOwnGuild", false);
        root.putString("occupiedGuildName", "");
        root.putString("occupiedPartyType", "");
        root.putString("occupiedJoinReason", "");
        ListTag helperList = new ListTag();
        for (GuildHunter helper : guildHelpers) {
            CompoundTag row = new CompoundTag();
            row.putString("id", helper.id.toString());
            row.putString("name", helper.name == null ? "Hunter" : helper.name);
            row.putString("rank", helper.rank == null ? "E" : helper.rank);
            row.putString("class", helper.hunterClass == null ? "Fighter" : helper.hunterClass);
            SocietyHunterProfile hp = societyData == null ? null : societyData.getHunterProfile(helper.id);
            // Guild helper rows take the profile level and power without the floor of 1 used for
            // public helpers; only a missing profile falls back to 1.
            row.putInt("level", hp == null ? 1 : hp.level);
            row.putLong("power", hp == null ? 1L : hp.power);
            row.putBoolean("independent", false);
            helperList.add(row);
        }
        for (SocietyHunterProfile helper : publicHelpers) {
            CompoundTag row = new CompoundTag();
            row.putString("id", helper.hunterId.toString());
            row.putString("name", helper.name == null ? "Hunter" : helper.name);
            row.putString("rank", helper.rank == null ? "E" : helper.rank);
            row.putString("class", helper.hunterClass == null ? "Fighter" : helper.hunterClass);
            row.putInt("level", Math.max(1, helper.level));
            row.putLong("power", Math.max(1L, helper.power));
            row.putBoolean("independent", true);
            helperList.add(row);
        }
        root.put("helpers", helperList);
        return root;
    }

}

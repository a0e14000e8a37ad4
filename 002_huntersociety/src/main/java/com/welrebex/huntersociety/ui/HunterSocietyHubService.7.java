package com.welrebex.huntersociety.ui;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.GuildPartnership;
import com.welrebex.huntersociety.data.GuildSupportRequest;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterRecruitmentOffer;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.gate.GuildSupportManager;
import com.welrebex.huntersociety.guild.GuildMultiplayerManager;
import com.welrebex.huntersociety.guild.GuildPermission;
import com.welrebex.huntersociety.guild.GuildPermissionManager;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.market.FreeAgentMarket;
import com.welrebex.huntersociety.market.HunterRecruitmentAI;
import com.welrebex.huntersociety.market.HunterRecruitmentContractManager;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildMemberPermissions;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

public final class HunterSocietyHubService {

    private static void writeMyGuild(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        if (guild == null) {
            PlayerGuildMembership.CreationRequirements requirements = PlayerGuildMembership.creationRequirements(player, slrData);
            view.putBoolean("hasGuild", false);
            view.putBoolean("registeredHunter", requirements.registeredHunter());
            view.putBoolean("moneyOk", requirements.moneyOk());
            view.putBoolean("unaffiliated", requirements.unaffiliated());
            view.putInt("level", requirements.level());
            view.putLong("balance", requirements.balance());
            // The creation fee is sent as a fixed value of 50000, separate from the moneyOk check
            // that the creation requirements compute.
            view.putLong("createFee", 50000L);

            SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
            // An invite counts as pending only while its expiry cycle is at or after the current
            // simulation cycle, so an invite that expires in cycle 10 still shows during cycle 10
            // and disappears in cycle 11.
            boolean pendingInvite = profile.pendingGuildInviteId != null
                && profile.pendingGuildInviteExpiresCycle >= data.getSimulationCycle();
            view.putBoolean("pendingGuildInvite", pendingInvite);
            if (pendingInvite) {
                view.putString("pendingGuildInviteName", profile.pendingGuildInviteName);
            }

            root.put("view", view);
            return;
        }

        // Guild members are synchronized before the view is built so that the member list and
        // permissions below reflect the current roster.
        GuildMultiplayerManager.synchronizeGuildMembers(player.getServer(), guild);

        view.putBoolean("hasGuild", true);
        view.putString("name", guild.name);
        view.putString("master", guild.ownerName == null ? "Unknown" : guild.ownerName);
        view.putInt("level", guild.level);
        view.putLong("xp", guild.xp);
        view.putInt("clears", guild.totalClears);
        view.putInt("rank", findRank(guild.id, slrData));
        view.putBoolean("owner", player.getUUID().equals(guild.ownerUUID));

        SocietyPlayerProfile playerProfile = data.getOrCreatePlayerProfile(player.getUUID());
        boolean invite = GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.INVITE_PLAYER);
        boolean promote = GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.PROMOTE_MEMBER);
        boolean kick = GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.KICK_PLAYER);
        boolean teams = GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_TEAMS);
        boolean hunters = GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_HUNTERS);
        boolean careers = GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS);
        boolean transfers = GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.TRANSFER_LEADERSHIP);
        // "manager" is true if any of the six management permissions is granted;
        // TRANSFER_LEADERSHIP is left out, so a member holding only that permission is still not
        // shown as a manager.
        view.putBoolean("manager", invite || promote || kick || teams || hunters || careers);
        view.putBoolean("canInvitePlayers", invite);
        view.putBoolean("canPromotePlayers", promote);
        view.putBoolean("canKickPlayers", kick);
        view.putBoolean("canManagePlayerTeams", teams);
        view.putBoolean("canManageHunters", hunters);
        view.putBoolean("canHandleHunterCareer", careers);
        view.putBoolean("canTransferLeadership", transfers);
        view.putString("viewerRole", playerProfile.role == null ? PlayerGuildRole.MEMBER.name() : playerProfile.role.name());
        view.putString("viewerGrade", playerProfile.guildGrade == null ? GuildMemberGrade.RECRUIT.displayName() : playerProfile.guildGrade.displayName());

        view.putInt("hunterCount", guild.hunters.size());

        ListTag playerMembers = new ListTag();
        int pendingTeamRequests = 0;
        for (GuildMemberPermissions permissions : guild.memberPermissions) {
            if (permissions.playerUUID == null) continue;

            SocietyPlayerProfile memberProfile = data.getOrCreatePlayerProfile(permissions.playerUUID);
            CompoundTag member = new CompoundTag();
            member.putString("key", permissions.playerUUID.toString());
            // The profile's last known name wins unless it is null, blank or the literal
            // placeholder "Unknown Player"; in those cases the name stored on the guild permission
            // entry is used, and if that is also null the placeholder is kept.
            String memberName = memberProfile.lastKnownName == null
                || memberProfile.lastKnownName.isBlank()
                || "Unknown Player".equals(memberProfile.lastKnownName)
                ? (permissions.playerName == null ? "Unknown Player" : permissions.playerName)
                : memberProfile.lastKnownName;
            member.putString("name", memberName);
            member.putString("role", memberProfile.role == null ? PlayerGuildRole.MEMBER.name() : memberProfile.role.name());
            member.putString("grade", memberProfile.guildGrade == null ? GuildMemberGrade.RECRUIT.name() : memberProfile.guildGrade.name());
            member.putString("gradeLabel", memberProfile.guildGrade == null ? GuildMemberGrade.RECRUIT.displayName() : memberProfile.guildGrade.displayName());
            member.putLong("joinedCycle", memberProfile.joinedCycle);
            member.putString("team", memberProfile.guildTeamName == null ? "Unassigned" : memberProfile.guildTeamName);
            member.putBoolean("teamRequestPending", memberProfile.pendingTeamRequestId != null);
            member.putString("teamRequestId", memberProfile.pendingTeamRequestId == null ? "" : memberProfile.pendingTeamRequestId.toString());
            member.putString("teamRequest", memberProfile.pendingTeamRequestName == null ? "none" : memberProfile.pendingTeamRequestName);
            member.putLong("teamRequestCycle", memberProfile.pendingTeamRequestCycle);
            if (memberProfile.pendingTeamRequestId != null) pendingTeamRequests++;
            member.putBoolean("online", player.getServer() != null && player.getServer().getPlayerList().getPlayer(permissions.playerUUID) != null);
            playerMembers.add(member);
        }
        view.put("playerMembers", playerMembers);
        view.putInt("playerMemberCount", playerMembers.size());
        view.putInt("pendingTeamRequests", pendingTeamRequests);

        ListTag rows = new ListTag();
        for (GuildHunter gh : guild.hunters) {
            SocietyHunterProfile h = data.getHunterProfile(gh.id);
            CompoundTag row = new CompoundTag();
            row.putString("key", gh.id.toString());
            row.putString("name", gh.name);
            row.putString("rank", gh.rank);
            row.putString("class", gh.hunterClass);
            // Status prefers the society profile's operational state; only when there is no
            // profile or its state is null does it fall back to the guild hunter's own status, and
            // finally to "IDLE".
            row.putString("status", h == null || h.operationalState == null ? (gh.status == null ? "IDLE" : gh.status) : h.operationalState.name());
            // Rows for hunters without a society profile omit every stat key below, so the client
            // must handle missing level, power, salary and similar fields; health is still written
            // for them.
            if (h != null) {
                row.putInt("level", h.level);
                row.putLong("power", h.power);
                row.putInt("potential", h.potential);
                row.putInt("reputation", h.publicReputation);
                row.putLong("salary", h.dailySalary);
                row.putLong("value", h.marketValue);
                row.putInt("loyalty", h.loyalty);
                row.putInt("ambition", h.ambition);
                row.putInt("satisfaction", h.salarySatisfaction);
                row.putLong("raids", h.raids);
                row.putInt("injury", h.injuryDaysRemaining);
                row.putString("guildGrade", h.guildGrade == null ? GuildMemberGrade.RECRUIT.name() : h.guildGrade.name());
                row.putString("guildGradeLabel", h.guildGrade == null ? GuildMemberGrade.RECRUIT.displayName() : h.guildGrade.displayName());
                row.putLong("joinedGuildCycle", h.joinedGuildCycle);
                row.putInt("careerSatisfaction", h.careerSatisfaction);
                row.putBoolean("customSalary", h.contractSalaryCustomized);
                row.putBoolean("resignationPending", h.resignationPending);
                row.putBoolean("retirementRequested", h.retirementRequested);
                row.putString("resignationReason", h.resignationReason == null ? "" : h.resignationReason);
                row.putLong("resignationDeadline", h.resignationDeadlineCycle);
                row.putInt("resignationPressure", h.resignationPressure);
            }
            putHealth(row, h);
            rows.add(row);
        }
        view.put("hunters", rows);

        root.put("view", view);
    }

    private static void writeEmergency(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        int rank = GuildSupportManager.assessThreatRank(player);
        view.putInt("threatRank", rank);
        view.putString("threatLabel", DungeonExpansionCompatibility.rankLabel(rank));
        // The S-rank support fee is sent as a fixed value of 45000.
        view.putLong("sRankFee", 45000L);
        view.putLong("gold", PlayerGuildFunds.balance(player));
        view.putBoolean("hasGuild", guild != null);
        view.putBoolean("guildMaster", guild != null && player.getUUID().equals(guild.ownerUUID));
        view.putString("guildName", guild == null ? "Independent Ranker" : guild.name);
        view.putBoolean("dungeonExpansion", DungeonExpansionCompatibility.isLoaded());

        ListTag teams = new ListTag();
        // Only the guild owner receives the team list; other members and unaffiliated players get
        // an empty "teams" list.
        if (guild != null && player.getUUID().equals(guild.ownerUUID)) {
            for (GuildTeam team : guild.teams) {
                if (team == null) continue;
                CompoundTag row = new CompoundTag();
                row.putString("id", team.id.toString());
                row.putString("name", team.name == null || team.name.isBlank() ? "Guild Team" : team.name);
                row.putInt("members", team.memberIds.size());
                long power = 0L;
                // The best rank starts at 1, so a team whose members are all skipped still reports
                // rank 1.
                int bestRank = 1;
                // A team starts as available only when it has no active deployment and at least
                // one member, so an empty team is never offered for support.
                boolean available = guild.getDeploymentForTeam(team.id) == null && !team.memberIds.isEmpty();
                for (UUID hunterId : team.memberIds) {
                    SocietyHunterProfile h = data.getHunterProfile(hunterId);
                    // A missing profile, a dead hunter or any remaining injury days makes the
                    // whole team unavailable, and that member adds nothing to the team's power or
                    // rank.
                    if (h == null || h.status == HunterLifeStatus.DEAD || h.injuryDaysRemaining > 0) {
                        available = false;
                        continue;
                    }
                    HunterOperationalState state = h.operationalState == null ? HunterOperationalState.IDLE : h.operationalState;
                    // Only IDLE, TRAINING and WAITING_FOR_RAID count as free, with a null state
                    // treated as IDLE; any other state blocks the team but the hunter's power and
                    // rank are still counted.
                    if (state != HunterOperationalState.IDLE && state != HunterOperationalState.TRAINING && state != HunterOperationalState.WAITING_FOR_RAID) {
                        available = false;
                    }
                    // Each counted hunter adds at least 1 power, so three hunters with power 0, 0
                    // and 500 give a team power of 502.
                    power += Math.max(1L, h.power);
                    bestRank = Math.max(bestRank, HunterProgressionRules.rankScore(h.rank));
                }
                row.putLong("power", power);
                row.putInt("rank", bestRank);
                row.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(bestRank));
                row.putBoolean("available", available);
                teams.add(row);
            }
        }
        view.put("teams", teams);

        ListTag recent = new ListTag();
        // At most six recent support requests for this player are listed.
        for (GuildSupportRequest request : data.supportRequestsForPlayer(player.getUUID(), 6)) {
            CompoundTag row = new CompoundTag();
            row.putString("id", request.shortId());
            row.putString("type", request.requestType);
            row.putString("status", request.status);
            row.putString("guild", request.responderGuildName);
            row.putString("team", request.responderTeamName);
            // Emergency requests show the assessed threat rank, while every other request type
            // shows the rank that was requested.
            row.putString("rank", DungeonExpansionCompatibility.rankLabel("EMERGENCY".equals(request.requestType) ? request.threatRank : request.requestedRank));
            row.putBoolean("external", request.external);
            row.putLong("fee", request.fee);
            row.putLong("finishedTick", request.finishedTick);
            row.putInt("injuries", request.injuries);
            row.putInt("deaths", request.deaths);
            recent.add(row);
        }
        view.put("recent", recent);
        root.put("view", view);
    }

    private static void writePartnerships(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("hasGuild", guild != null);
        boolean leader = guild != null && player.getUUID().equals(guild.ownerUUID);
        view.putBoolean("guildMaster", leader);
        view.putString("guildName", guild == null ? "" : guild.name);

        ListTag partnerships = new ListTag();
        if (guild != null) {
            for (GuildPartnership partnership : data.partnershipsForGuild(guild.id)) {
                // Rejected and ended partnerships are hidden; only active and pending ones reach
                // the client.
                if (partnership == null || "REJECTED".equals(partnership.status) || "ENDED".equals(partnership.status)) continue;
                CompoundTag row = new CompoundTag();
                row.putString("id", partnership.id.toString());
                row.putString("otherGuild", partnership.otherGuildName(guild.id));
                java.util.UUID otherId = partnership.otherGuild(guild.id);
                row.putString("otherGuildId", otherId == null ? "" : otherId.toString());
                row.putString("status", partnership.status);
                row.putInt("relation", partnership.relation);
                // A pending partnership is incoming only when another guild proposed it, so the
                // client can offer accept or decline on it.
                row.putBoolean("incoming", partnership.pending() && !guild.id.equals(partnership.proposerGuildId));
                partnerships.add(row);
            }
        }
        view.put("partnerships", partnerships);

        ListTag candidates = new ListTag();
        if (guild != null && leader) {
            java.util.ArrayList<GuildData> list = new java.util.ArrayList<>(slrData.allGuilds());
            // The player's own guild and null entries are removed before sorting so a guild can
            // never be offered as its own partner.
            list.removeIf(candidate -> candidate == null || guild.id.equals(candidate.id));
            // Candidates are ordered from highest to lowest reputation, and a guild with no
            // society profile is ranked as if it had reputation 50, the same default shown in the
            // row.
            list.sort(java.util.Comparator.comparingInt((GuildData candidate) -> {
                SocietyGuildProfile profile = data.getProfile(candidate.id);
                return profile == null ? 50 : profile.reputation;
            }).reversed());
            for (GuildData candidate : list) {
                // The cap of 12 counts only rows actually added, so guilds skipped for an existing
                // active or pending partnership do not use up the limit.
                if (candidates.size() >= 12) break;
                GuildPartnership existing = data.findPartnershipBetween(guild.id, candidate.id);
                // Guilds that already have an active or pending partnership with this guild are
                // skipped; a previously rejected or ended partnership does not block a new
                // proposal.
                if (existing != null && (existing.active() || existing.pending())) continue;
                CompoundTag row = new CompoundTag();
                row.putString("id", candidate.id.toString());
                row.putString("name", candidate.name);
                SocietyGuildProfile profile = data.getProfile(candidate.id);
                row.putInt("reputation", profile == null ? 50 : profile.reputation);
                row.putInt("hunters", candidate.hunters.size());
                candidates.add(row);
            }
        }
        view.put("candidates", candidates);
        root.put("view", view);
    }

    private static void writeRecruitment(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData data, SocietyPlayerProfile playerProfile) {
        CompoundTag view = new CompoundTag();
        // Ownership and contract permission are written before the no-guild check, so both keys
        // are always present even in the early-return view.
        boolean owner = isOwner(playerProfile, guild);
        boolean contractManager = guild != null && GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS);
        view.putBoolean("owner", owner);
        view.putBoolean("contractManager", contractManager);
        if (guild == null) {
            view.putString("message", "Join or create a guild before recruiting Hunters.");
            root.put("view", view);
            return;
        }

        HunterRecruitmentAI.RecruitmentNeed need = HunterRecruitmentAI.primaryNeed(guild, data);
        view.putString("need", need.hunterClass());
        view.putInt("urgency", need.urgency());
        view.putInt("roster", guild.hunters.size());
        view.putInt("freeAgentCount", FreeAgentMarket.count(data));
        view.putLong("treasury", GuildTreasuryManager.balance(guild, data));

        ListTag rows = new ListTag();
        // Free-agent rows and open offers are filled only for players with MANAGE_CONTRACTS; other
        // members still see need, roster and treasury, but with empty lists.
        if (contractManager) {
            for (FreeAgentMarket.FreeAgentEntry entry : FreeAgentMarket.scout(guild, data)) {
                CompoundTag row = new CompoundTag();
                row.putString("key", entry.hunterId().toString());
                row.putString("name", entry.name());
                row.putString("rank", entry.rank());
                row.putString("class", entry.hunterClass());
                row.putInt("level", entry.level());
                row.putLong("power", entry.power());
                row.putInt("potential", entry.potential());
                row.putLong("value", entry.marketValue());
                row.putLong("ask", entry.askingPrice());
                SocietyHunterProfile agentHunter = data.getHunterProfile(entry.hunterId());
                // When the free agent has no society profile the expected salary falls back to 1,
                // and the contract health check below then uses that value.
                long expected = agentHunter == null
                    ? 1L
                    : HunterRecruitmentContractManager.expectedSalary(guild, agentHunter, GuildMemberGrade.MEMBER, data);
                row.putLong("expectedSalary", expected);
                row.putString("contractHealth", GuildEconomyRules.contractHealth(guild, data, expected).name());
                HunterRecruitmentOffer pending = data.findOpenRecruitmentOffer(guild.id, entry.hunterId());
                row.putBoolean("offerPending", pending != null);
                if (pending != null) {
                    row.putString("offerId", pending.shortId());
                    row.putLong("offerSalary", pending.salaryOffer);
                    row.putLong("offerBonus", pending.signingBonus);
                    row.putLong("decisionCycle", pending.decisionCycle);
                    row.putInt("interest", pending.lastInterestScore);
                }
                row.putInt("fit", entry.fitScore());
                row.putString("formerGuild", entry.formerGuild());
                rows.add(row);
            }
        }
        view.put("rows", rows);

        ListTag offers = new ListTag();
        if (contractManager) {
            for (HunterRecruitmentOffer offer : data.recruitmentOffersForGuild(guild.id)) {
                // Only offers that are still open are listed; closed or decided offers for this
                // guild are dropped.
                if (!offer.isOpen()) continue;
                SocietyHunterProfile h = data.getHunterProfile(offer.hunterId);
                CompoundTag o = new CompoundTag();
                o.putString("id", offer.shortId());
                o.putString("hunter", h == null ? "Unknown Hunter" : h.name);
                o.putString("hunterKey", offer.hunterId.toString());
                o.putLong("salary", offer.salaryOffer);
                o.putLong("bonus", offer.signingBonus);
                o.putLong("decisionCycle", offer.decisionCycle);
                o.putInt("interest", offer.lastInterestScore);
                o.putString("status", offer.status.name());
                offers.add(o);
            }
        }
        view.put("offers", offers);
        root.put("view", view);
    }

    private static void writeTransfers(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData data, SocietyPlayerProfile playerProfile, String search) {
        CompoundTag view = new CompoundTag();
        boolean owner = isOwner(playerProfile, guild);
        boolean contractManager = guild != null && GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS);
        view.putBoolean("owner", owner);
        view.putBoolean("contractManager", contractManager);
        if (guild == null) {
            view.putString("message", "You are not affiliated with a guild.");
            root.put("view", view);
            return;
        }

        ListTag incoming = new ListTag();
        ListTag outgoing = new ListTag();
        ListTag history = new ListTag();
        if (contractManager) {
            for (TransferOffer offer : HunterTransferMarket.openOffersForGuild(guild.id, data)) {
                CompoundTag row = writeTransferOfferRow(offer, guild, slrData, data);
                // An offer counts as received only when this guild is the seller and a player did
                // not start it; every other open offer, including player-started sales, is listed
                // as outgoing.
                boolean received = guild.id.equals(offer.sellerGuildId) && !offer.playerInitiated;
                if (received) incoming.add(row);
                else outgoing.add(row);
            }
            for (TransferOffer offer : HunterTransferMarket.recentOffersForGuild(guild.id, data)) {
                // History keeps closed offers only, so an offer never appears both in the open
                // lists and in history.
                if (offer.isOpen()) continue;
                history.add(writeTransferOfferRow(offer, guild, slrData, data));
                // History stops after 16 closed offers.
                if (history.size() >= 16) break;
            }
        }
        view.put("incoming", incoming);
        view.put("outgoing", outgoing);
        view.put("history", history);
        view.putInt("incomingCount", incoming.size());
        view.putInt("outgoingCount", outgoing.size());

        ListTag scout = new ListTag();
        if (contractManager) {
            for (HunterTransferMarket.PlayerScoutEntry entry : HunterTransferMarket.scoutForPlayer(guild, slrData, data, search)) {
                CompoundTag row = new CompoundTag();
                row.putString("key", entry.hunterId().toString());
                row.putString("name", entry.name());
                row.putString("rank", entry.rank());
                row.putString("class", entry.hunterClass());
                row.putString("seller", entry.sellerGuild());
                row.putLong("value", entry.marketValue());
                row.putLong("ask", entry.estimatedAsk());
                row.putInt("fit", entry.fitScore());
                row.putInt("interest", entry.interestScore());
                row.putString("availability", entry.availability());
                row.putBoolean("transferable", entry.transferable());
                row.putInt("publicRep", entry.publicReputation());
                row.putInt("professionalRep", entry.professionalReputation());
                row.putInt("loyalty", entry.loyalty());
                SocietyHunterProfile transferHunter = data.getHunterProfile(entry.hunterId());
                // Health data is written even when the scouted hunter has no society profile; in
                // that case the same missing profile is passed to the severity helper.
                putHealth(row, transferHunter);
                row.putString("healthSeverity", healthSeverity(transferHunter));
                scout.add(row);
            }
        }
        view.put("scout", scout);
        // The market count is the number of scouted rows actually sent, so it is 0 for members
        // without contract permission.
        view.putInt("marketCount", scout.size());
        root.put("view", view);
    }

}

package com.welrebex.huntersociety.ui;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GateMiningOperation;
import com.welrebex.huntersociety.data.GateRightsOffer;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.gate.GateOperationsManager;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.market.FreeAgentMarket;
import com.welrebex.huntersociety.market.GateRightsMarket;
import com.welrebex.huntersociety.market.HunterRecruitmentAI;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;
import net.solocraft.guild.GuildTickHandler;

/**
 * Server-side builders of hub screen state; each writer fills a "view" compound under the given
 * root tag, and the client reads it by the key names used here.
 */
public final class HunterSocietyHubService {

    /**
     * Builds the gates view: the viewer's guild teams, nearby gates, gate-rights deals, active
     * deployments and recent operations. Without a guild, every list the screen reads is written
     * empty so the client still finds each key.
     */
    private static void writeGates(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData societyData, MinecraftServer server) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("hasGuild", guild != null);
        view.putBoolean("owner", guild != null && guild.canOperate(player.getUUID()));
        if (guild == null) {
            view.put("available", new ListTag());
            view.put("activeOps", new ListTag());
            view.put("owned", new ListTag());
            view.put("teams", new ListTag());
            root.put("view", view);
            return;
        }
        // Resolve due deployments and refresh team state before snapshotting the teams.
        GuildTickHandler.resolveDueDeployments(server, server.overworld(), slrData);
        guild.pruneTeamMembers();
        guild.reconcileHunterDeploymentStatus();
        GateOperationsManager.restorePersistentMiningAssignments(server);
        view.putString("guild", guild.name);
        view.putLong("gold", PlayerGuildFunds.balance(player));
        SocietyPlayerProfile viewer = societyData.getOrCreatePlayerProfile(player.getUUID());
        ListTag teams = new ListTag();
        for (GuildTeam team : guild.teams) {
            CompoundTag row = new CompoundTag();
            row.putString("key", team.id.toString()); row.putString("name", team.name == null ? "Team" : team.name);
            row.putBoolean("viewerInTeam", viewer.guildTeamId != null && team.id.equals(viewer.guildTeamId));
            row.putBoolean("viewerRequestedTeam", viewer.pendingTeamRequestId != null && team.id.equals(viewer.pendingTeamRequestId));
            row.putInt("members", team.memberIds.size());
            boolean deployed = guild.getDeploymentForTeam(team.id) != null; row.putBoolean("deployed", deployed);
            // A member counts toward power, fit, injured and dead only if a society hunter profile
            // exists; negative power is clamped to zero so it cannot lower the team total.
            long power = 0L; int fit = 0; int injured = 0; int dead = 0; boolean busy = false; boolean mining = false; boolean recovering = false;
            for (UUID id : team.memberIds) {
                GuildHunter gh = guild.getHunter(id);
                SocietyHunterProfile hp = societyData.getHunterProfile(id);
                if (hp != null) {
                    power += Math.max(0L, hp.power);
                    if (hp.status == HunterLifeStatus.DEAD) dead++;
                    else if (hp.injuryDaysRemaining <= 0 && hp.status != HunterLifeStatus.INJURED) fit++;
                    else { injured++; recovering = true; }
                    if (!hp.isAvailable()) busy = true;
                    if (hp.operationalState == HunterOperationalState.MINING) mining = true;
                    if (hp.operationalState == HunterOperationalState.RECOVERING) recovering = true;
                }
                // A member with no guild hunter record marks the whole team busy, so a stale
                // member id blocks the team from new operations instead of being ignored.
                if (gh == null) { busy = true; continue; }
                String status = gh.status == null ? "" : gh.status.trim();
                if ("mining".equalsIgnoreCase(status)) mining = true;
                // Any guild hunter status other than blank or "idle" (case-insensitive, trimmed)
                // counts as busy, so "mining" sets both the mining and busy flags.
                if (!status.isEmpty() && !"idle".equalsIgnoreCase(status)) busy = true;
            }
            boolean availableForOperation = !deployed && !busy && !team.memberIds.isEmpty();
            // The first matching state wins: a deployed team shows RAIDING even if members are
            // also mining or recovering, and EMPTY is reached only when no earlier flag is set.
            String operationState = deployed ? "RAIDING" : mining ? "MINING" : recovering ? "RECOVERING" : busy ? "BUSY" : team.memberIds.isEmpty() ? "EMPTY" : "AVAILABLE";
            row.putLong("power", power); row.putInt("fit", fit); row.putInt("injured", injured); row.putInt("dead", dead);
            row.putBoolean("available", availableForOperation);
            row.putString("operationState", operationState); teams.add(row);
        }
        view.put("teams", teams);

        ListTag available = new ListTag(); ListTag owned = new ListTag(); ListTag traffic = new ListTag();
        for (GateOperationsManager.GateView gate : GateOperationsManager.nearbyGates(player, guild, slrData)) {
            CompoundTag row = new CompoundTag();
            row.putString("key", gate.id().toString());
            row.putString("label", gate.label());
            row.putString("dungeonTranslationKey", gate.dungeonTranslationKey());
            row.putBoolean("redGate", gate.redGate());
            row.putInt("rank", gate.rank());
            row.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(gate.rank()));
            row.putInt("x", gate.pos().getX()); row.putInt("y", gate.pos().getY()); row.putInt("z", gate.pos().getZ());
            row.putDouble("distance", gate.distance());
            row.putLong("claimCost", gate.claimCost());
            row.putBoolean("owned", gate.owned());
            row.putBoolean("ownedByGuild", gate.ownedByGuild());
            row.putString("rightsOwner", gate.ownerName() == null ? "" : gate.ownerName());
            GateMiningOperation rightsOperation = societyData.getGateMiningOperation(gate.id());
            row.putLong("rightsValue", GateRightsMarket.marketValue(rightsOperation));
            row.putBoolean("transferableRights", rightsOperation != null && GateOperationsManager.canTransferRights(rightsOperation));
            row.putBoolean("occupied", gate.occupied());
            row.putBoolean("reserved", gate.reserved());
            row.putString("occupiedGuild", gate.occupiedGuildName());
            row.putString("partyType", gate.occupiedPartyType());
            row.putString("assignedGuild", gate.assignedGuildName());
            // A gate is traffic when occupied, reserved or assigned to a guild. Traffic rows are
            // copied before the owned-only fields are added, so the traffic list never carries
            // mining details.
            boolean busyTraffic = gate.occupied() || gate.reserved() || !gate.assignedGuildName().isBlank();
            // The copy keeps the traffic entry separate from the row, which may still gain mining
            // fields below and be added to the owned list.
            if (busyTraffic) traffic.add(row.copy());
            if (gate.ownedByGuild()) {
                row.putBoolean("mining", gate.mining());
                row.putInt("reserve", gate.crystalReserve());
                row.putInt("stored", gate.crystalStored());
                row.putInt("miningCrew", gate.miningCrew());
                row.putString("miningTeamKey", gate.miningTeamId());
                row.putString("miningTeam", gate.miningTeamName());
                // Whole seconds left, rounded up from ticks at 20 per second: 21 ticks gives 2, 20
                // gives 1, 0 gives 0. Negative remainders are clamped to 0.
                row.putLong("nextExtraction", Math.max(0L, (gate.miningRemainingTicks() + 19L) / 20L));
                row.putInt("requiredCrew", GateOperationsManager.miningTeamMinimumForRank(gate.rank()));
                row.putLong("operatingCost", gate.operatingCost());
                row.putString("owner", gate.ownerName());
                owned.add(row);
            } else if (!gate.owned() && !busyTraffic) available.add(row);
        }
        view.put("available", available); view.put("owned", owned); view.put("traffic", traffic);
        ListTag rightsDeals = new ListTag();
        long rightsCycle = societyData.getSimulationCycle();
        for (GateRightsOffer offer : societyData.gateRightsOffersForGuild(guild.id, 24)) {
            CompoundTag deal = new CompoundTag();
            deal.putString("key", offer.shortId());
            deal.putString("gateKey", offer.gateId == null ? "" : offer.gateId.toString());
            deal.putString("gate", offer.gateName == null ? "Gate" : offer.gateName);
            deal.putInt("rank", offer.gateRank);
            deal.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(offer.gateRank));
            deal.putLong("amount", offer.amount);
            deal.putInt("round", offer.round);
            deal.putString("status", offer.status == null ? "OPEN" : offer.status);
            boolean viewerBuyer = guild.id.equals(offer.buyerGuildId);
            boolean viewerSeller = guild.id.equals(offer.sellerGuildId);
            boolean viewerLast = guild.id.equals(offer.lastActorGuildId);
            // An offer is open only while its status is exactly "OPEN" and the current cycle has
            // not passed expiresCycle; the expiry cycle itself still counts as open. A null status
            // shows as "OPEN" but is not treated as open here.
            boolean open = "OPEN".equals(offer.status) && rightsCycle <= offer.expiresCycle;
            deal.putBoolean("viewerBuyer", viewerBuyer);
            deal.putBoolean("viewerSeller", viewerSeller);
            // Turn-based: the guild that acted last cannot accept, counter or reject its own move,
            // but either party may withdraw while the offer is open.
            deal.putBoolean("yourTurn", open && !viewerLast);
            deal.putBoolean("canAccept", open && !viewerLast);
            // Counters are allowed only while round is below 5.
            deal.putBoolean("canCounter", open && !viewerLast && offer.round < 5);
            deal.putBoolean("canReject", open && !viewerLast);
            deal.putBoolean("canWithdraw", open);
            // A guild that is not the buyer sees the buyer's name here, and that includes the
            // seller and any guild that is only viewing.
            deal.putString("otherGuild", viewerBuyer ? offer.sellerGuildName : offer.buyerGuildName);
            deal.putString("direction", viewerBuyer ? "BUY" : viewerSeller ? "SELL" : "VIEW");
            deal.putLong("expiresCycle", offer.expiresCycle);
            rightsDeals.add(deal);
        }
        view.put("rightsDeals", rightsDeals);
        view.putInt("rightsDealCount", rightsDeals.size());
        ListTag activeOps = new ListTag(); long gameTime = player.serverLevel().getGameTime();
        for (GuildDeployment deployment : guild.deployments) {
            CompoundTag row = new CompoundTag();
            row.putString("key", deployment.id.toString()); row.putString("teamKey", deployment.teamId.toString()); row.putString("team", deployment.teamName == null ? "Team" : deployment.teamName);
            row.putString("gate", deployment.gateLabel == null ? "Gate" : deployment.gateLabel); row.putInt("rank", deployment.gateRank);
            row.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(deployment.gateRank));
            // Remaining time is in whole seconds, rounded down (39 ticks gives 1), and never
            // negative.
            row.putLong("remaining", Math.max(0L, deployment.ticksRemaining(gameTime) / 20L)); row.putLong("xp", deployment.xpReward);
            row.putString("gateEntity", deployment.gateEntityUUID == null ? "" : deployment.gateEntityUUID);
            GuildTeam team = guild.getTeam(deployment.teamId); long power = 0L; int members = 0;
            // Power is recomputed from the current team roster; if the team no longer exists,
            // members and power stay 0.
            if (team != null) { members = team.memberIds.size(); for (UUID id : team.memberIds) { SocietyHunterProfile hp = societyData.getHunterProfile(id); if (hp != null) power += Math.max(0L, hp.power); } }
            row.putLong("power", power); row.putInt("members", members);
            activeOps.add(row);
        }
        view.put("activeOps", activeOps);
        ListTag operationHistory = new ListTag();
        for (GuildOperationRecord op : societyData.recentOperations(guild.id, 24)) operationHistory.add(operationTag(op));
        view.put("history", operationHistory);
        view.putInt("trafficCount", traffic.size());
        view.putInt("availableCount", available.size()); view.putInt("activeCount", activeOps.size()); view.putInt("ownedCount", owned.size());
        root.put("view", view);
    }

    /**
     * Builds the overview: society-wide counters, the viewer's pending guild invite, and, when in
     * a guild, the recruitment need and transfer offer counts.
     */
    private static void writeOverview(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData societyData, SocietyPlayerProfile playerProfile) {
        CompoundTag view = new CompoundTag();
        view.putInt("totalGuilds", slrData.getLeaderboard().size());
        view.putInt("managedGuilds", societyData.allProfiles().size());
        view.putInt("freeAgents", FreeAgentMarket.count(societyData));
        view.putLong("transferAttempts", societyData.getTransferAttempts());
        view.putLong("transferCompleted", societyData.getTransferCompleted());
        view.putLong("transferValue", societyData.getTransferValue());
        // An invite shows only while its expiry cycle has not passed; the expiry cycle itself
        // still counts as active.
        boolean inviteActive = playerProfile != null
                && playerProfile.pendingGuildInviteId != null
                && playerProfile.pendingGuildInviteExpiresCycle >= societyData.getSimulationCycle();
        view.putBoolean("pendingGuildInvite", inviteActive);
        if (inviteActive) {
            view.putString("pendingGuildInviteName", playerProfile.pendingGuildInviteName == null ? "Guild" : playerProfile.pendingGuildInviteName);
            view.putLong("pendingGuildInviteExpires", playerProfile.pendingGuildInviteExpiresCycle);
        }
        if (guild != null) {
            // primaryNeed is called twice, once for the class and once for the urgency, so both
            // values come from separate calls.
            view.putString("primaryNeed", HunterRecruitmentAI.primaryNeed(guild, societyData).hunterClass());
            view.putInt("needUrgency", HunterRecruitmentAI.primaryNeed(guild, societyData).urgency());
            List<TransferOffer> openTransfers = HunterTransferMarket.openOffersForGuild(guild.id, societyData);
            view.putInt("openOffers", openTransfers.size());
            int incomingOffers = 0;
            for (TransferOffer offer : openTransfers) {
                // Incoming offers are those in which this guild sells and the other side did not
                // start the deal as a player.
                if (guild.id.equals(offer.sellerGuildId) && !offer.playerInitiated)
                    incomingOffers++;
            }
            view.putInt("incomingOffers", incomingOffers);
        }
        root.put("view", view);
    }

    /**
     * Builds one page of the guild directory. Every browse page is loaded first, so that search
     * and paging cover all guilds and not just one source page.
     */
    private static void writeDirectory(CompoundTag root, ServerPlayer player, MinecraftServer server, int requestedPage, String search) {
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        List<PlayerGuildMembership.BrowseEntry> entries = new ArrayList<>();
        // browsePageCount is evaluated once, before the loop starts.
        for (int p = 1, pages = PlayerGuildMembership.browsePageCount(server); p <= pages; p++) entries.addAll(PlayerGuildMembership.browse(player, server, p));
        if (search != null && !search.isBlank()) {
            String needle = search.toLowerCase(Locale.ROOT);
            // The search is a case-insensitive substring match on guild name or master name, using
            // the root locale so case folding does not depend on the server's default locale.
            entries.removeIf(entry -> !entry.name().toLowerCase(Locale.ROOT).contains(needle) && !entry.master().toLowerCase(Locale.ROOT).contains(needle));
        }
        // Ten rows per page, at least one page even with no results: 25 entries give maxPage 3.
        // The requested page is clamped into 1..maxPage.
        int maxPage = Math.max(1, (entries.size() + 10 - 1) / 10); int page = Math.min(Math.max(1, requestedPage), maxPage);
        // The bounds are clamped to the list size, so an empty result gives an empty range rather
        // than an index error.
        int from = Math.min(entries.size(), (page - 1) * 10); int to = Math.min(entries.size(), from + 10);
        ListTag list = new ListTag();
        for (int i = from; i < to; i++) {
            PlayerGuildMembership.BrowseEntry entry = entries.get(i);
            CompoundTag row = new CompoundTag();
            // "rank" is the position in the filtered list, counted from 1, while "worldRank" is
            // the entry's own rank.
            row.putString("key", entry.name()); row.putString("guildId", entry.guildId().toString()); row.putInt("rank", i + 1); row.putInt("worldRank", entry.rank());
            row.putString("name", entry.name()); row.putString("master", entry.master());
            row.putInt("level", entry.level()); row.putInt("reputation", entry.reputation()); row.putInt("hunters", entry.hunters());
            row.putString("need", entry.primaryNeed()); row.putInt("urgency", entry.needUrgency()); row.putInt("score", entry.playerScore()); row.putInt("required", entry.requiredScore());
            row.putBoolean("likely", entry.likelyAccepted());
            SocietyGuildProfile directoryProfile = societyData.getProfile(entry.guildId());
            // Acquisition is open only for a non-official guild with a profile whose window has
            // not passed the current cycle.
            row.putBoolean("acquisitionOpen", directoryProfile != null && !directoryProfile.officialGuild && directoryProfile.acquisitionWindowUntilCycle >= societyData.getSimulationCycle());
            row.putString("country", directoryProfile != null && directoryProfile.country != null ? directoryProfile.country : "");
            list.add(row);
        }
        CompoundTag view = new CompoundTag();
        view.put("rows", list); view.putInt("page", page); view.putInt("maxPage", maxPage); view.putInt("results", entries.size());
        // The clamped page is written both inside the view and at the root.
        root.put("view", view); root.putInt("page", page);
    }

}

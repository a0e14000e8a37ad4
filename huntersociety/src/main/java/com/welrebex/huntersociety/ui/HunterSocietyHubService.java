/*
 * Server-side hub service with two entry points. buildSnapshot answers a screen refresh with an
 * NBT compound. performAction answers a client action with a reply string. Both first ensure NPC
 * guilds, load the guild store and the society store from the overworld, reconcile the player's
 * profile and look up the player's current guild, so the writers and handlers below see the same
 * state. A snapshot writes a shared header, the player and headquarters summaries, and then one
 * tab-specific view. Besides the saved stores, the only state the class keeps is the per-player
 * self-test report map, which runDebug fills and resetTransientState clears together with the gate
 * diagnostics.
 */
package com.welrebex.huntersociety.ui;

import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.debug.HunterSocietySelfTest;
import com.welrebex.huntersociety.gate.GateSpawnDiagnostics;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.market.FreeAgentMarket;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;
import com.welrebex.huntersociety.career.GuildCareerManager;
import com.welrebex.huntersociety.career.HunterRetentionManager;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.debug.OperatorDebugTools;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.gate.GateOperationsManager;
import com.welrebex.huntersociety.gate.GateRaidPartyManager;
import com.welrebex.huntersociety.gate.GuildSupportManager;
import com.welrebex.huntersociety.guild.GuildAcquisitionManager;
import com.welrebex.huntersociety.guild.GuildMultiplayerManager;
import com.welrebex.huntersociety.guild.GuildPermission;
import com.welrebex.huntersociety.guild.GuildPermissionManager;
import com.welrebex.huntersociety.guild.GuildStorageManager;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;
import com.welrebex.huntersociety.hq.HunterSocietyAccessManager;
import com.welrebex.huntersociety.market.GateRightsMarket;
import com.welrebex.huntersociety.market.HunterMarketManager;
import com.welrebex.huntersociety.market.HunterRecruitmentContractManager;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.ranker.RankerCareerManager;
import java.util.Locale;
import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.RankerGuildOffer;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.ranking.PlayerNationalRecognition;
import com.welrebex.huntersociety.reputation.HunterReputationManager;
import net.minecraft.nbt.ListTag;
import net.solocraft.guild.GuildDeployment;
import net.solocraft.guild.GuildTeam;
import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.RankerAssignment;
import java.util.List;
import net.solocraft.guild.GuildHunter;
import com.welrebex.huntersociety.data.GateMiningOperation;
import com.welrebex.huntersociety.data.GateRightsOffer;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.market.HunterRecruitmentAI;
import java.util.ArrayList;
import net.solocraft.guild.GuildTickHandler;
import com.welrebex.huntersociety.contact.CanonicalContactManager;
import com.welrebex.huntersociety.data.CanonicalContactRecord;
import com.welrebex.huntersociety.ranking.HunterSocietyLeaderboard;
import com.welrebex.huntersociety.ranking.HunterWorldLeaderboard;
import com.welrebex.huntersociety.data.GuildPartnership;
import com.welrebex.huntersociety.data.GuildSupportRequest;
import com.welrebex.huntersociety.data.HunterRecruitmentOffer;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import net.solocraft.guild.GuildMemberPermissions;
import com.welrebex.huntersociety.data.GuildEconomyAccount;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.presence.HunterAppearanceResolver;
import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.economy.EconomyBalance;
import java.util.Comparator;
import java.util.LinkedHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import com.welrebex.huntersociety.data.GuildHeadquartersRoom;
import com.welrebex.huntersociety.data.InjurySeverity;
import com.welrebex.huntersociety.hq.GuildHeadquartersManager;

/**
 * Server-side hub actions for guild teams, the operator self-test and the NBT views sent to the
 * hub screen. Manage methods return a player-facing message and only call markDirty after a change
 * has been applied.
 * <p>
 * Server-side builders of hub screen state; each writer fills a "view" compound under the given
 * root tag, and the client reads it by the key names used here.
 * <p>
 * Builds the NBT "view" payloads for the hunter society hub screens and decides which hub mode,
 * tab and device each player request maps to.
 */
public final class HunterSocietyHubService {
	/**
	 * Rows per directory page. writeDirectory uses it both to slice the filtered entries and to
	 * compute maxPage by ceiling division.
	 */
	private static final int DIRECTORY_PAGE_SIZE = 10;
	/**
	 * Upper bound on teams per guild, enforced by manageCreateTeam and sent to the screen as
	 * maxTeams by writeTeams.
	 */
	private static final int MAX_MANAGED_TEAMS = 10;
	/**
	 * Caps how many filtered hunter rows writeDebug serializes. The full match count is still sent
	 * as hunterRowsTotal, so the screen can tell how many were cut.
	 */
	private static final int DEBUG_HUNTER_RESULT_LIMIT = 300;
	/**
	 * Last self-test report per player UUID. It is held only in memory and is emptied by
	 * resetTransientState.
	 * <p>
	 * Keyed by player UUID, so each operator keeps only their latest self-test report and a rerun
	 * replaces it. Entries are never removed here.
	 * <p>
	 * Keyed by player UUID, so each player sees only the self-test report stored for them; entries
	 * are never removed in this class and stay until overwritten.
	 */
	private static final Map<UUID, HunterSocietySelfTest.Report> LAST_REPORTS = new HashMap<>();

	/**
	 * The class only has static members; the private constructor keeps it from being instantiated.
	 */
	private HunterSocietyHubService() {
	}

	/**
	 * Drops only state held in memory: all stored self-test reports and the gate spawn diagnostic
	 * counters. Saved guild and society data are left untouched, so nothing persistent is lost by
	 * calling it.
	 */
	public static void resetTransientState() {
		LAST_REPORTS.clear();
		GateSpawnDiagnostics.reset();
	}

	/**
	 * Entry point for one hub screen refresh. The tab that gets written can differ from
	 * requestedTab: normalizeTab maps unknown names to overview, and resolveTabForMode then limits
	 * the name to what the player's hub mode and device allow. The chosen tab is echoed under
	 * "tab", so the screen can follow it.
	 */
	public static CompoundTag buildSnapshot(ServerPlayer player, String requestedTab, int requestedPage, String search, String feedback, String accessMode) {
		MinecraftServer server = player.getServer();

		// With no server there is nothing to read, so the caller gets a compound with no tab, mode
		// or view keys. The screen must cope with a tag that lacks every key.
		if (server == null) {
			return new CompoundTag();
		}

		// Runs before any saved data is read, so whatever this ensures about NPC guilds is already
		// in place for the counts, directory and ranking written below. performAction takes the
		// same first step.
		NpcGuildBootstrap.ensureNpcGuilds(server);
		// Both stores always come from the overworld, whichever dimension the player stands in, so
		// a hub opened anywhere shows the same state.
		GuildSavedData slrData = GuildSavedData.get(server.overworld());
		HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
		// The profile returned here drives the hub mode, the player summary and several writers.
		// It is fetched after the NPC bootstrap and before the tab is resolved.
		SocietyPlayerProfile playerProfile = PlayerGuildMembership.reconcile(player, slrData, societyData);
		GuildData currentGuild = PlayerGuildMembership.currentGuild(player, slrData);
		// The hub mode comes from guild ownership, the profile role and, for unaffiliated players,
		// the chosen career path. See resolveHubMode for its four outcomes.
		String hubMode = resolveHubMode(player, playerProfile, currentGuild);
		// Normalizing first matters because resolveTabForMode matches exact lowercase names, so "
		// Teams " must become "teams" before it can be allowed. Example: a guild master on a
		// tablet asking for "finances" ends on "overview", because the tablet list omits that tab.
		String tab = resolveTabForMode(hubMode, normalizeTab(requestedTab), currentGuild != null, accessMode);
		// Pages start at 1, so zero or negative requests become 1. The directory writer also
		// clamps from above and rewrites the root "page" key with its own result.
		int page = Math.max(1, requestedPage);
		// The search string is reused per tab: as a filter for the directory and the debug hunter
		// list, as a guild name or UUID for guild_profile, and as a hunter UUID for
		// hunter_profile.
		String safeSearch = search == null ? "" : search.trim();
		CompoundTag root = new CompoundTag();

		root.putString("tab", tab);
		root.putString("hubMode", hubMode);
		// Only COMPUTER, TABLET or NONE can reach the screen here, whatever text the request
		// carried.
		root.putString("accessMode", normalizeAccess(accessMode));
		root.putInt("page", page);
		root.putString("search", safeSearch);
		root.putString("feedback", feedback == null ? "" : feedback);
		// The simulation cycle is the counter that the writers below compare invite, offer and
		// duty expiry cycles against.
		root.putLong("cycle", societyData.getSimulationCycle());
		// managedGuilds counts society guild profiles. writeOverview also sends the full
		// leaderboard size as totalGuilds, so the two numbers can differ.
		root.putInt("managedGuilds", societyData.allProfiles().size());
		root.putInt("hunterProfiles", societyData.allHunterProfiles().size());
		root.putInt("freeAgents", FreeAgentMarket.count(societyData));
		// This is the player's own gold from PlayerGuildFunds, not a guild treasury.
		root.putLong("playerGold", PlayerGuildFunds.balance(player));
		// Permission level 2 is the standard Minecraft operator level. The same test gates the
		// self-test, the diagnostics reset and the bootstrap action in this class.
		root.putBoolean("operator", player.createCommandSourceStack().hasPermission(2));
		NpcGuildBootstrap.BootstrapStatus bootstrap = NpcGuildBootstrap.status(server);
		// populationInitializing is the inverse of the bootstrap's complete flag, so the screen
		// can show a loading state while the bootstrap reports itself incomplete.
		root.putBoolean("populationInitializing", !bootstrap.complete());
		root.putInt("bootstrapGuilds", bootstrap.activeGuilds());
		root.putInt("bootstrapGuildTarget", bootstrap.targetGuilds());
		root.putInt("bootstrapIndependent", bootstrap.independentHunters());
		root.putInt("bootstrapIndependentTarget", bootstrap.targetIndependentHunters());
		// Overall progress is the slower of the two bootstrap targets; a missing target counts as done
		int guildPct = bootstrap.targetGuilds() <= 0 ? 100 : Math.min(100, bootstrap.activeGuilds() * 100 / bootstrap.targetGuilds());
		int independentPct = bootstrap.targetIndependentHunters() <= 0 ? 100 : Math.min(100, bootstrap.independentHunters() * 100 / bootstrap.targetIndependentHunters());
		// Worked example: 12 of 40 target guilds gives 12*100/40 = 30, and 250 of 200 target
		// independents gives 125, capped to 100, so bootstrapPercent is 30. Integer division
		// truncates, so 39 of 40 guilds reports 97.
		root.putInt("bootstrapPercent", Math.min(guildPct, independentPct));
		// The player and headquarters compounds are written for every tab, beside whichever view
		// follows, so header widgets never depend on the selected tab.
		writePlayerSummary(root, player, playerProfile, currentGuild, slrData, societyData);
		writeHeadquarters(root, player, currentGuild, societyData);

		// Several tab names share a writer. create_guild, my_guild, hunters and management all use
		// writeMyGuild. raids and guild_raids both use writeRankerRaids. my_team and teams differ
		// only in the management flag passed to writeTeams. "overview" and any unmatched name fall
		// through to the default.
		switch (tab) {
			case "path" -> writePathChoice(root, player, slrData, societyData);
			case "create_guild" -> writeMyGuild(root, player, currentGuild, slrData, societyData);
			// writeDirectory loads the society store again from the server and overwrites root
			// "page" with its clamped page.
			case "directory" -> writeDirectory(root, player, server, page, safeSearch);
			// safeSearch is read here as a guild UUID or name. An empty search makes the writer
			// report the profile as unavailable.
			case "guild_profile" -> writeGuildProfile(root, player, currentGuild, slrData, societyData, safeSearch);
			case "ranking" -> writeRanking(root, player, currentGuild, server);
			case "contacts" -> writeContacts(root, playerProfile, societyData);
			case "profile" -> writeRankerProfile(root, player, playerProfile);
			// safeSearch must hold a hunter UUID here; anything else yields the unavailable
			// message.
			case "hunter_profile" -> writeHunterProfile(root, player, currentGuild, slrData, societyData, safeSearch);
			case "offers" -> writeRankerOffers(root, playerProfile, currentGuild);
			case "career" -> writeRankerCareer(root, playerProfile, currentGuild, societyData);
			case "raids", "guild_raids" -> writeRankerRaids(root, player, playerProfile, currentGuild, societyData, server);
			case "my_team" -> writeTeams(root, player, currentGuild, societyData, false);
			case "my_guild", "hunters", "management" -> writeMyGuild(root, player, currentGuild, slrData, societyData);
			case "infirmary" -> writeInfirmary(root, player, currentGuild, societyData);
			case "headquarters" -> writeHeadquartersPage(root, player, currentGuild, societyData);
			case "teams" -> writeTeams(root, player, currentGuild, societyData, true);
			case "gates" -> writeGates(root, player, currentGuild, slrData, societyData, server);
			case "emergency" -> writeEmergency(root, player, currentGuild, slrData, societyData);
			case "partnerships" -> writePartnerships(root, player, currentGuild, slrData, societyData);
			case "recruitment" -> writeRecruitment(root, player, currentGuild, societyData, playerProfile);
			case "transfers" -> writeTransfers(root, player, currentGuild, slrData, societyData, playerProfile, safeSearch);
			case "finances" -> writeFinances(root, player, currentGuild, societyData, playerProfile);
			case "storage" -> writeStorage(root, player, currentGuild, societyData);
			case "shop" -> writeShop(root, player, playerProfile, slrData, societyData);
			case "debug" -> writeDebug(root, player, slrData, societyData, safeSearch);
			default -> writeOverview(root, player, currentGuild, slrData, societyData, playerProfile);
		}

		return root;
	}

    /**
     * Routes a hub action to the manager that carries it out and returns the text shown to the player.
     */
    public static String performAction(ServerPlayer player, HunterSocietyNetwork.HubActionPayload payload, String accessMode) {
        MinecraftServer server = player.getServer();
        // Mirrors buildSnapshot: without a server no handler can run, so the player only gets this
        // text.
        if (server == null) return "Server unavailable.";

        // Same preparation as buildSnapshot, in the same order, so each handler sees the
        // reconciled profile and the player's current guild. guild is null for unaffiliated
        // players, and the team manage methods turn that into a permission message.
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile playerProfile = PlayerGuildMembership.reconcile(player, slrData, societyData);
        GuildData guild = PlayerGuildMembership.currentGuild(player, slrData);

        // Actions match regardless of case. Trimming and upper-casing with Locale.ROOT turns "
        // create_team" into "CREATE_TEAM" whatever the server's default locale is, where a
        // locale-sensitive upper-case could change the letter i.
        String action = payload.action() == null ? "" : payload.action().trim().toUpperCase(Locale.ROOT);
        // target keeps its case because, depending on the action, it carries UUIDs, guild names,
        // player names or offer codes.
        String target = payload.target() == null ? "" : payload.target().trim();
        // Negative amounts are floored to zero once here. Handlers that need a positive quantity
        // apply their own minimum of 1 on top.
        long amount = Math.max(0L, payload.amount());
        // extra holds the second argument, depending on the action: a team or room UUID, a
        // pipe-separated list of contract terms, a move offset, or a stat=value pair.
        String extra = payload.extra() == null ? "" : payload.extra().trim();

        // The device check runs before the switch, so a listed administrative action fails from a
        // tablet or with no device even when the player holds the permission. normalizeAccess
        // treats any text other than computer or tablet, null included, as NONE.
        if (requiresComputer(action) && !"COMPUTER".equals(normalizeAccess(accessMode))) {
            return "Guild Computer access required for this administrative action.";
        }

        // Any RuntimeException from a handler becomes a chat reply instead of reaching the network
        // layer. Changes a handler made before throwing are kept, since nothing here undoes them.
        try {
            return switch (action) {
                // PlayerGuildMembership methods return an ActionResult, so their cases read
                // message(). Most other managers return the text directly.
                case "CHOOSE_RANKER" -> PlayerGuildMembership.chooseCareerPath(player, PlayerCareerPath.RANKER, server).message();
                case "CHOOSE_GUILD_MASTER" -> PlayerGuildMembership.chooseCareerPath(player, PlayerCareerPath.GUILD_MASTER, server).message();
                case "APPLY" -> PlayerGuildMembership.apply(player, target, server).message();
                case "CREATE_GUILD" -> {
                    PlayerGuildMembership.ActionResult result = PlayerGuildMembership.createGuild(player, target, server);
                    // Only a successful creation made at the Guild Computer promotes that
                    // registration computer to the new guild's headquarters. From any other device
                    // this step is skipped.
                    if (result.success() && "COMPUTER".equals(normalizeAccess(accessMode))) {
                        com.welrebex.huntersociety.hq.HunterSocietyAccessManager.promoteRegistrationComputerToHeadquarters(player);
                    }
                    yield result.message();
                }
                case "LEAVE_GUILD" -> PlayerGuildMembership.leaveGuild(player, server).message();
                case "RENAME_GUILD" -> PlayerGuildMembership.renameGuild(player, target, server).message();
                case "TRANSFER_OWNERSHIP" -> PlayerGuildMembership.transferOwnership(player, target, server).message();
                // Multiplayer membership actions hand the raw target string to
                // GuildMultiplayerManager without parsing it here.
                case "INVITE_PLAYER" -> GuildMultiplayerManager.invitePlayer(player, target);
                case "ACCEPT_GUILD_INVITE" -> GuildMultiplayerManager.acceptInvite(player);
                case "DECLINE_GUILD_INVITE" -> GuildMultiplayerManager.declineInvite(player);
                case "KICK_PLAYER_MEMBER" -> GuildMultiplayerManager.kickMember(player, target);
                case "PROMOTE_PLAYER_MEMBER" -> GuildMultiplayerManager.promoteMember(player, target);
                case "DEMOTE_PLAYER_MEMBER" -> GuildMultiplayerManager.demoteMember(player, target);
                case "CYCLE_PLAYER_TEAM" -> GuildMultiplayerManager.cyclePlayerTeam(player, target);
                case "ASSIGN_PLAYER_TEAM" -> GuildMultiplayerManager.assignPlayerTeam(player, target, extra);
                case "REMOVE_PLAYER_TEAM" -> GuildMultiplayerManager.removePlayerTeam(player, target);
                case "REQUEST_TEAM_CHANGE" -> GuildMultiplayerManager.requestTeamChange(player, target);
                case "CANCEL_TEAM_CHANGE_REQUEST" -> GuildMultiplayerManager.cancelTeamChangeRequest(player);
                case "APPROVE_TEAM_CHANGE_REQUEST" -> GuildMultiplayerManager.approveTeamChangeRequest(player, target);
                case "DECLINE_TEAM_CHANGE_REQUEST" -> GuildMultiplayerManager.declineTeamChangeRequest(player, target);
                case "DISBAND_GUILD" -> PlayerGuildMembership.disbandGuild(player, server).message();
                case "ASSIGN_HQ_HUNTER" -> {
                    // Both the hunter and the room must parse as UUIDs. A malformed value in
                    // either returns one not-found message, so the planner is never called with a
                    // null id.
                    UUID hunterId = parseUuid(target); UUID roomId = parseUuid(extra);
                    yield hunterId == null || roomId == null ? "Headquarters assignment target not found." : HeadquartersPlannerManager.assignHunterFromComputer(player, hunterId, roomId, societyData);
                }
                case "UNASSIGN_HQ_HUNTER" -> { UUID hunterId = parseUuid(target); yield hunterId == null ? "Hunter assignment not found." : HeadquartersPlannerManager.unassignHunterFromComputer(player, hunterId, societyData); }
                case "AUTO_ASSIGN_HQ" -> HeadquartersPlannerManager.autoAssignFromComputer(player, societyData);
                case "CLEAR_HQ_ROOM" -> { UUID roomId = parseUuid(target); yield roomId == null ? "Headquarters room not found." : HeadquartersPlannerManager.clearRoomFromComputer(player, roomId, societyData); }
                case "RANKER_ACCEPT_OFFER" -> RankerCareerManager.acceptOffer(player, target);
                case "RANKER_REJECT_OFFER" -> RankerCareerManager.rejectOffer(player, target);
                case "RANKER_TRAIN" -> RankerCareerManager.train(player);
                case "RANKER_RAID_CONTRACT" -> RankerCareerManager.completeRaidContract(player, false);
                case "RANKER_EMERGENCY" -> RankerCareerManager.completeRaidContract(player, true);
                case "ACCEPT_GUILD_LEADERSHIP" -> GuildCareerManager.acceptLeadership(player);
                case "DECLINE_GUILD_LEADERSHIP" -> GuildCareerManager.declineLeadership(player);
                case "ACCEPT_HUNTER_RESIGNATION" -> HunterRetentionManager.acceptDeparture(player, target);
                // extra carries "GRADE|bonus": "VICE_MASTER|2500" gives grade VICE_MASTER and
                // bonus 2500. Splitting with limit -1 keeps empty fields, so an empty extra still
                // yields one element. A missing, unparseable or negative bonus becomes 0, and the
                // salary amount is floored at 1.
                case "RETENTION_OFFER" -> { String[] terms = extra.split("\\|", -1); GuildMemberGrade grade = terms.length > 0 ? GuildMemberGrade.safe(terms[0]) : GuildMemberGrade.MEMBER; long bonus = terms.length > 1 ? Math.max(0L, parseLong(terms[1], 0L)) : 0L; yield HunterRetentionManager.retentionOffer(player, target, Math.max(1L, amount), grade, bonus); }
                case "RAID_FINDER_FIND_TEAM" -> GateEntryManager.startRemoteMatchmaking(player, target);
                case "RAID_FINDER_REGISTER" -> GateEntryManager.registerRaidFinderTarget(player, target);
                case "RAID_FINDER_JOIN_PARTY" -> GateRaidPartyManager.joinFromFinder(player, target);
                case "RAID_FINDER_CANCEL" -> GateEntryManager.cancelRaidFinder(player);
                // target is read as the requested rank and falls back to 1 when blank or not
                // numeric.
                case "REQUEST_SUPPORT" -> GuildSupportManager.requestSupport(player, parseInt(target, 1));
                case "REQUEST_EMERGENCY" -> GuildSupportManager.requestEmergency(player);
                // Team and partnership ids are parsed here, so the support manager only receives a
                // valid UUID. A malformed id returns a not-found message.
                case "DEPLOY_OWN_SUPPORT_TEAM" -> { UUID teamId = parseUuid(target); yield teamId == null ? "Support team not found." : GuildSupportManager.deployOwnTeam(player, teamId); }
                case "PROPOSE_PARTNERSHIP" -> { UUID targetGuild = parseUuid(target); yield targetGuild == null ? "Guild not found." : GuildSupportManager.proposePartnership(player, targetGuild); }
                case "ACCEPT_PARTNERSHIP" -> { UUID partnershipId = parseUuid(target); yield partnershipId == null ? "Partnership not found." : GuildSupportManager.acceptPartnership(player, partnershipId); }
                case "REJECT_PARTNERSHIP" -> { UUID partnershipId = parseUuid(target); yield partnershipId == null ? "Partnership not found." : GuildSupportManager.rejectPartnership(player, partnershipId); }
                case "END_PARTNERSHIP" -> { UUID partnershipId = parseUuid(target); yield partnershipId == null ? "Partnership not found." : GuildSupportManager.endPartnership(player, partnershipId); }
                // The manage* cases call the methods below. Those methods check MANAGE_TEAMS and
                // mark the guild store dirty themselves, while auto-organize and ordering go to
                // GuildMultiplayerManager.
                case "CREATE_TEAM" -> manageCreateTeam(player, guild, target, slrData);
                case "AUTO_ORGANIZE_TEAMS" -> GuildMultiplayerManager.autoOrganizeTeams(player);
                // Assigning oneself reuses assignPlayerTeam, with the caller's own UUID as the
                // member and target as the team key. It is not in the computer-only list, while
                // ASSIGN_PLAYER_TEAM is.
                case "ASSIGN_SELF_TEAM" -> GuildMultiplayerManager.assignPlayerTeam(player, player.getUUID().toString(), target);
                // extra is read as the move offset, 0 when blank or not numeric.
                case "MOVE_TEAM_ORDER" -> GuildMultiplayerManager.moveTeamOrder(player, target, parseInt(extra, 0));
                case "RENAME_TEAM" -> manageRenameTeam(player, guild, target, extra, slrData);
                case "DELETE_TEAM" -> manageDeleteTeam(player, guild, target, slrData, societyData);
                case "ASSIGN_TEAM_HUNTER" -> manageAssignHunter(player, guild, target, extra, slrData, societyData);
                case "REMOVE_TEAM_HUNTER" -> manageRemoveHunter(player, guild, target, extra, slrData);
                case "TOGGLE_TEAM_AUTO" -> manageToggleTeamAuto(player, guild, target, slrData);
                case "CYCLE_TEAM_RANK" -> manageCycleTeamRank(player, guild, target, extra, slrData);
                // Gate and rights-market handlers receive the guild unchanged, null included, and
                // interpret target as the gate key themselves.
                case "DEPLOY_GATE" -> GateOperationsManager.deploy(player, guild, target, extra, slrData);
                case "RECALL_GATE" -> GateOperationsManager.recall(player, guild, target, slrData);
                case "CLAIM_GATE" -> GateOperationsManager.claim(player, guild, target, slrData);
                case "RELEASE_GATE" -> GateOperationsManager.release(player, guild, target);
                case "TOGGLE_GATE_MINING" -> GateOperationsManager.toggleMining(player, guild, target, extra);
                case "COLLECT_GATE_CRYSTALS" -> GateOperationsManager.collectCrystals(player, guild, target, slrData);
                case "OFFER_GATE_RIGHTS" -> GateRightsMarket.propose(player, guild, target, amount, slrData, societyData);
                case "COUNTER_GATE_RIGHTS" -> GateRightsMarket.counter(player, guild, target, amount, slrData, societyData);
                case "ACCEPT_GATE_RIGHTS" -> GateRightsMarket.accept(player, guild, target, slrData, societyData);
                case "REJECT_GATE_RIGHTS" -> GateRightsMarket.reject(player, guild, target, societyData);
                case "WITHDRAW_GATE_RIGHTS" -> GateRightsMarket.withdraw(player, guild, target, societyData);
                // Treasury moves use the amount already floored at zero. A zero request is passed
                // through for the treasury manager to judge.
                case "DEPOSIT_GUILD_TREASURY" -> GuildTreasuryManager.deposit(player, guild, amount, societyData);
                case "WITHDRAW_GUILD_TREASURY" -> GuildTreasuryManager.withdraw(player, guild, amount, societyData);
                case "DEPOSIT_GUILD_CRYSTALS" -> GuildStorageManager.depositPlayerCrystals(player, guild, slrData);
                // target is the crystal rank (default 1). The count is the amount floored at 1 and
                // capped at Integer.MAX_VALUE before the int cast, so an amount above the int
                // range cannot wrap to a negative count. Example: amount 0 sells 1.
                case "SELL_GUILD_CRYSTALS" -> { int rank = parseInt(target, 1); yield GuildStorageManager.sellCrystalsToTreasury(player, guild, rank, (int) Math.min(Integer.MAX_VALUE, Math.max(1L, amount)), slrData, societyData); }
                // Withdrawals are limited to 1 to 64 crystals per request; an amount of 500
                // withdraws 64.
                case "WITHDRAW_GUILD_CRYSTALS" -> { int rank = parseInt(target, 1); yield GuildStorageManager.withdrawCrystals(player, guild, rank, (int) Math.min(64L, Math.max(1L, amount)), slrData); }
                case "BUY_MARKET_ITEM" -> HunterMarketManager.buy(player, target, societyData);
                case "BUY_NPC_MARKET_LISTING" -> HunterMarketManager.buyNpcListing(player, target, societyData);
                // "ALL" in either field sets sell-all. The rank is clamped to 1..6. Because "ALL"
                // is not numeric, a target of "ALL" gives rank 1, and a target of "9" gives rank
                // 6.
                case "SELL_PERSONAL_CRYSTALS" -> { boolean all = "ALL".equalsIgnoreCase(target) || "ALL".equalsIgnoreCase(extra); int rank = Math.max(1, Math.min(6, parseInt(target, 1))); yield HunterMarketManager.sellCrystals(player, rank, all); }
                // A missing or non-numeric slot becomes -1 and is passed to the market manager
                // unchanged.
                case "LIST_PERSONAL_ITEM" -> { int slot = parseInt(target, -1); yield HunterMarketManager.createListing(player, playerProfile, slot, societyData); }
                case "ACCEPT_MARKET_OFFER" -> HunterMarketManager.acceptOffer(player, playerProfile, target, extra, societyData);
                case "REJECT_MARKET_OFFER" -> HunterMarketManager.rejectOffer(playerProfile, target, extra, societyData);
                case "CANCEL_MARKET_LISTING" -> HunterMarketManager.cancelListing(player, playerProfile, target, societyData);
                case "SIGN_FREE_AGENT" -> {
                    // The contract permission is checked here, before any terms are parsed. extra
                    // holds "salary|GRADE". The grade is kept between MEMBER and VICE_MASTER, so a
                    // contract never offers the recruit grade or the master grade.
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for recruitment contracts.";
                    String[] terms = extra.split("\\|", -1);
                    long salary = Math.max(1L, parseLong(terms.length > 0 ? terms[0] : "", 0L));
                    GuildMemberGrade grade = terms.length > 1 ? GuildMemberGrade.safe(terms[1]) : GuildMemberGrade.MEMBER;
                    if (grade == GuildMemberGrade.RECRUIT) grade = GuildMemberGrade.MEMBER;
                    if (grade == GuildMemberGrade.GUILD_MASTER) grade = GuildMemberGrade.VICE_MASTER;
                    // A salary of 1 or less means no salary was given. An empty extra parses to 0,
                    // is floored to 1, and is then replaced by the expected salary for that
                    // hunter, guild and grade. With no hunter profile the salary stays 1.
                    if (salary <= 1L) {
                        SocietyHunterProfile hp = societyData.getHunterProfile(parseUuid(target));
                        salary = hp == null ? 1 : HunterRecruitmentContractManager.expectedSalary(guild, hp, grade, societyData);
                    }
                    yield HunterRecruitmentContractManager.submitOffer(player, guild, target, Math.max(0, amount), salary, grade, slrData, societyData).message();
                }
                // Withdrawing offers, buying and selling use the same MANAGE_CONTRACTS check
                // inline. A player without it gets the permission text, and the market is never
                // called.
                case "WITHDRAW_RECRUITMENT_OFFER" -> !GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS) ? "Guild Master or Vice Guild Master permission required for recruitment contracts." : HunterRecruitmentContractManager.withdraw(guild, target, societyData).message();
                case "BUY_HUNTER" -> !GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS) ? "Guild Master or Vice Guild Master permission required for transfers." : HunterTransferMarket.playerBuy(player, guild, target, amount, slrData, societyData).message();
                case "SELL_HUNTER" -> !GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS) ? "Guild Master or Vice Guild Master permission required for transfers." : HunterTransferMarket.playerSell(player, guild, target, amount, slrData, societyData).message();
                case "ACCEPT_TRANSFER" -> {
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for transfers.";
                    // resolveOfferCode maps the short code the screen shows to an offer. A null
                    // result is reported as missing or ambiguous, and no market call is made.
                    TransferOffer offer = HunterTransferMarket.resolveOfferCode(target, societyData);
                    yield offer == null ? "Transfer offer not found or ambiguous." : HunterTransferMarket.acceptPlayerOffer(player, guild, offer, slrData, societyData).message();
                }
                case "REJECT_TRANSFER" -> {
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for transfers.";
                    TransferOffer offer = HunterTransferMarket.resolveOfferCode(target, societyData);
                    yield offer == null ? "Transfer offer not found or ambiguous." : HunterTransferMarket.rejectPlayerOffer(guild, offer, slrData, societyData).message();
                }
                case "COUNTER_TRANSFER" -> {
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for transfers.";
                    TransferOffer offer = HunterTransferMarket.resolveOfferCode(target, societyData);
                    yield offer == null ? "Transfer offer not found or ambiguous." : HunterTransferMarket.counterPlayerOffer(player, guild, offer, Math.max(1L, amount), slrData, societyData).message();
                }
                case "IMPROVE_TRANSFER_CONTRACT" -> {
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for transfers.";
                    TransferOffer offer = HunterTransferMarket.resolveOfferCode(target, societyData);
                    yield offer == null ? "Transfer offer not found or ambiguous." : HunterTransferMarket.improvePlayerContract(player, guild, offer, slrData, societyData).message();
                }
                case "SET_TRANSFER_CONTRACT" -> {
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for transfers.";
                    TransferOffer offer = HunterTransferMarket.resolveOfferCode(target, societyData);
                    if (offer == null) yield "Transfer offer not found or ambiguous.";
                    // extra holds "bonus|GRADE" here, whereas SIGN_FREE_AGENT takes "salary|GRADE"
                    // and RETENTION_OFFER takes "GRADE|bonus". The salary comes from amount
                    // floored at 1, and the grade gets the same MEMBER to VICE_MASTER clamp.
                    String[] terms = extra.split("\\|", -1);
                    long bonus = Math.max(0L, parseLong(terms.length > 0 ? terms[0] : "", 0L));
                    GuildMemberGrade grade = terms.length > 1 ? GuildMemberGrade.safe(terms[1]) : GuildMemberGrade.MEMBER;
                    if (grade == GuildMemberGrade.RECRUIT) grade = GuildMemberGrade.MEMBER;
                    if (grade == GuildMemberGrade.GUILD_MASTER) grade = GuildMemberGrade.VICE_MASTER;
                    yield HunterTransferMarket.setPlayerContract(player, guild, offer, Math.max(1L, amount), bonus, grade, slrData, societyData).message();
                }
                case "WITHDRAW_TRANSFER" -> {
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for transfers.";
                    TransferOffer offer = HunterTransferMarket.resolveOfferCode(target, societyData);
                    yield offer == null ? "Transfer offer not found or ambiguous." : HunterTransferMarket.withdrawPlayerOffer(guild, offer, slrData, societyData).message();
                }
                case "PROPOSE_GUILD_ACQUISITION" -> {
                    // Acquisition talks require isOwner, which tests the profile role OWNER
                    // instead of the MANAGE_CONTRACTS permission used for transfers.
                    if (!isOwner(playerProfile, guild)) yield "Only a Guild Master can acquire another guild.";
                    UUID targetGuildId = parseUuid(target);
                    // The offer amount is floored at 1, so a zero offer becomes 1.
                    yield targetGuildId == null ? "Guild acquisition target not found." : GuildAcquisitionManager.proposePlayer(player, guild, targetGuildId, Math.max(1L, amount), slrData, societyData).message();
                }
                case "COUNTER_GUILD_ACQUISITION" -> {
                    if (!isOwner(playerProfile, guild)) yield "Only a Guild Master can negotiate a guild acquisition.";
                    UUID targetGuildId = parseUuid(target);
                    yield targetGuildId == null ? "Guild acquisition target not found." : GuildAcquisitionManager.counterPlayer(player, guild, targetGuildId, Math.max(1L, amount), slrData, societyData).message();
                }
                case "ACCEPT_GUILD_ACQUISITION" -> {
                    if (!isOwner(playerProfile, guild)) yield "Only a Guild Master can accept an acquisition counter-offer.";
                    UUID targetGuildId = parseUuid(target);
                    yield targetGuildId == null ? "Guild acquisition target not found." : GuildAcquisitionManager.acceptPlayerCounter(player, guild, targetGuildId, slrData, societyData).message();
                }
                case "WITHDRAW_GUILD_ACQUISITION" -> {
                    if (!isOwner(playerProfile, guild)) yield "Only a Guild Master can withdraw acquisition talks.";
                    UUID targetGuildId = parseUuid(target);
                    yield targetGuildId == null ? "Guild acquisition target not found." : GuildAcquisitionManager.withdrawPlayer(guild, targetGuildId, slrData, societyData).message();
                }
                case "SET_ACQUISITION_MASTER_PLAN" -> {
                    if (!isOwner(playerProfile, guild)) yield "Only a Guild Master can set merger terms.";
                    UUID targetGuildId = parseUuid(target);
                    // extra is passed through unchanged as the former master's plan.
                    yield targetGuildId == null ? "Guild acquisition target not found." : GuildAcquisitionManager.setFormerMasterPlan(player, guild, targetGuildId, extra, slrData, societyData).message();
                }
                case "DEBUG_SET_GUILD_STAT" -> OperatorDebugTools.setGuildStat(player, guild, slrData, societyData, target, extra);
                case "DEBUG_ACQUISITION_READY" -> OperatorDebugTools.prepareAcquisitionTest(player, guild, slrData, societyData);
                case "DEBUG_SET_HUNTER_STAT" -> {
                    // payload format: stat=value
                    int split = extra.indexOf('=');
                    // split <= 0 rejects both a missing '=' (-1) and an empty stat name (0).
                    // Example: "level=40" splits at 5 into "level" and "40". "level=" passes with
                    // an empty value, which is left to setHunterStat to judge.
                    if (split <= 0) yield "Invalid Hunter debug payload.";
                    String stat = extra.substring(0, split);
                    String value = extra.substring(split + 1);
                    yield OperatorDebugTools.setHunterStat(player, guild, slrData, societyData, target, stat, value);
                }
                case "DEBUG_FORCE_JOIN_MY_GUILD" -> OperatorDebugTools.forceJoinMyGuild(player, guild, slrData, societyData, target);
                case "DEBUG_FORCE_FREE_AGENT" -> OperatorDebugTools.forceFreeAgent(player, slrData, societyData, target);
                case "DEBUG_FORCE_GATE" -> com.welrebex.huntersociety.gate.GateSpawnDiagnostics.forceNaturalSpawn(player);
                // The reset checks operator level 2 here before clearing the diagnostic counters.
                case "DEBUG_RESET_GATE_STATS" -> { if (!player.createCommandSourceStack().hasPermission(2)) yield "Operator permission required."; com.welrebex.huntersociety.gate.GateSpawnDiagnostics.reset(); yield "Gate diagnostics reset."; }
                // The three self-test cases run the same routine over 30, 100 or 365 days.
                // runDebug checks operator level itself.
                case "DEBUG_30" -> runDebug(player, 30);
                case "DEBUG_100" -> runDebug(player, 100);
                case "DEBUG_365" -> runDebug(player, 365);
                // ensureNpcGuildsNow returns how many guilds it created. The reply also shows the
                // managed profile count, read after it ran.
                case "BOOTSTRAP" -> { if (!player.createCommandSourceStack().hasPermission(2)) yield "Operator permission required."; int created = NpcGuildBootstrap.ensureNpcGuildsNow(server); yield "Bootstrap complete. Created " + created + " | Managed " + societyData.allProfiles().size() + "."; }
                // Unknown actions echo the upper-cased name back in the reply.
                default -> "Unknown Hunter Society action: " + action;
            };
        } catch (RuntimeException exception) {
            // The reply names the exception's simple class and its message. The message prints as
            // "null" when the exception carries none.
            return "Action failed: " + exception.getClass().getSimpleName() + " - " + exception.getMessage();
        }
    }

    /**
     * Checks run in a fixed order: permission, name length, team cap, then name uniqueness.
     * canManageTeams is false for a null guild, which keeps the guild.teams reads below from
     * running on null.
     */
    private static String manageCreateTeam(ServerPlayer player, GuildData guild, String rawName, GuildSavedData slrData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        String name = rawName == null ? "" : rawName.trim();
        // Length is measured after trimming: "  A  " is 1 character and is rejected, while "
        // Alpha " becomes "Alpha".
        if (name.length() < 2 || name.length() > 24) {
            return "Team name must be 2-24 characters.";
        }
        if (guild.teams.size() >= MAX_MANAGED_TEAMS) {
            // The message states the limit as the literal 10, so changing MAX_MANAGED_TEAMS also
            // calls for changing this text.
            return "Team limit reached (10).";
        }
        // Names compare ignoring case, so "alpha" collides with an existing "Alpha". Teams with a
        // null name never collide.
        if (guild.teams.stream().anyMatch(t -> t.name != null && t.name.equalsIgnoreCase(name))) {
            return "A team with that name already exists.";
        }
        // A fresh random UUID becomes the team key that the screen sends back for every later
        // action on this team.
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
        // Deployed teams are frozen: renaming, deleting and editing membership are refused while
        // the guild holds a deployment for the team. The auto-raid toggle and rank step stay
        // allowed.
        if (guild.getDeploymentForTeam(team.id) != null) {
            return "Cannot rename a deployed team.";
        }
        String name = rawName == null ? "" : rawName.trim();
        if (name.length() < 2 || name.length() > 24) {
            return "Team name must be 2-24 characters.";
        }
        // The identity test t != team lets a team keep its own name in another case, so renaming
        // "alpha" to "Alpha" succeeds.
        if (guild.teams.stream().anyMatch(t -> t != team && t.name != null && t.name.equalsIgnoreCase(name))) {
            return "A team with that name already exists.";
        }
        team.name = name;
        slrData.markDirty();
        return "Team renamed to " + name + ".";
    }

    /**
     * Deletion frees player members too. Besides removing the team from the guild, it clears the
     * assigned and requested team fields on each profile in this guild that pointed at the team,
     * and writes those profiles back.
     */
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
        // Refuses to remove the last team, so this method never leaves a guild with no team.
        if (guild.teams.size() <= 1) {
            return "A guild must keep at least one team.";
        }
        // Removing the team drops its memberIds list with it, which is where NPC hunter
        // assignments live. Player assignments live on profiles and are cleared below.
        guild.teams.remove(team);
        if (societyData != null) {
            for (SocietyPlayerProfile profile : societyData.allPlayerProfiles()) {
                // Only profiles of this guild are touched; null profiles and members of other
                // guilds are skipped.
                if (profile == null || profile.guildId == null || !guild.id.equals(profile.guildId)) {
                    continue;
                }
                boolean assignedToDeleted = profile.guildTeamId != null && team.id.equals(profile.guildTeamId);
                boolean requestedDeleted = profile.pendingTeamRequestId != null && team.id.equals(profile.pendingTeamRequestId);
                if (!assignedToDeleted && !requestedDeleted) {
                    continue;
                }
                // A player assigned to the deleted team loses both the guild team and the ranker
                // team fields, which are reset to the "Unassigned" label.
                if (assignedToDeleted) {
                    profile.guildTeamId = null;
                    profile.guildTeamName = "Unassigned";
                    profile.rankerAssignedTeamId = null;
                    profile.rankerAssignedTeamName = "Unassigned";
                }
                if (requestedDeleted) {
                    profile.pendingTeamRequestId = null;
                    profile.pendingTeamRequestName = "none";
                    // Long.MIN_VALUE marks that there is no request cycle, alongside the "none"
                    // name.
                    profile.pendingTeamRequestCycle = Long.MIN_VALUE;
                }
                // Only profiles that changed reach this write-back; the continue above skips the
                // rest.
                societyData.putPlayerProfile(profile);
            }
        }
        // The guild store is marked dirty once, after both the team list and the profiles have
        // been updated.
        slrData.markDirty();
        return "Team deleted. Its Hunters and player members are now unassigned.";
    }

    /**
     * Five checks guard the move: permission; that the team exists and the hunter exists in this
     * guild; that neither the target team nor the hunter's current team is deployed; that the
     * hunter is not already there; and that the roster has room.
     */
    private static String manageAssignHunter(ServerPlayer player, GuildData guild, String teamKey, String hunterKey, GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (!canManageTeams(player, guild)) {
            return "Guild team-management permission required.";
        }
        GuildTeam team = parseTeam(guild, teamKey);
        UUID hunterId = parseUuid(hunterKey);
        if (team == null || hunterId == null || guild.getHunter(hunterId) == null) {
            return "Team or Hunter not found.";
        }
        if (guild.getDeploymentForTeam(team.id) != null) {
            return "Cannot modify a deployed team.";
        }
        GuildTeam previous = guild.getTeamForHunter(hunterId);
        if (previous != null && guild.getDeploymentForTeam(previous.id) != null) {
            return "That Hunter belongs to a deployed team.";
        }
        if (team.hasHunter(hunterId)) {
            return "Hunter is already in this team.";
        }
        // Capacity is counted through teamRosterSize with the society data, not from memberIds
        // alone. At a count of 5 the sixth member is refused.
        if (GuildMultiplayerManager.teamRosterSize(societyData, guild, team) >= 5) {
            return "Team is full (max 5 total members).";
        }
        // Order matters: the hunter is removed from every team first and only then added. This
        // keeps each hunter in at most one team, and adding first would let the removal strip the
        // new entry too.
        guild.removeHunterFromAllTeams(hunterId);
        team.memberIds.add(hunterId);
        slrData.markDirty();
        return "Hunter assigned to " + team.name + ".";
    }

    /**
     * Unlike assignment, this does not check that the hunter belongs to the guild. The result of
     * memberIds.remove alone decides between success and "not in this team".
     */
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
        if (!team.memberIds.remove(hunterId)) {
            return "Hunter is not in this team.";
        }
        slrData.markDirty();
        return "Hunter removed from " + team.name + ".";
    }

    /**
     * Auto raid may be toggled even while the team is deployed, since no deployment check runs
     * here.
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
        // Only the exact text "-1" steps down; any other extra, blank included, steps up. The
        // result is clamped to 1..6, so a team at 6 stays at 6 on +1 and a team at 1 stays at 1 on
        // -1.
        int step = "-1".equals(deltaText) ? -1 : 1;
        team.autoRaidMaxRank = Math.max(1, Math.min(6, team.autoRaidMaxRank + step));
        slrData.markDirty();
        return "Auto Raid max rank: " + GuildDeployment.rankLabel(team.autoRaidMaxRank) + ".";
    }

    /**
     * Returns false for a missing player, guild or server, which each manage method reports as a
     * permission failure. Otherwise the profile is fetched through getOrCreatePlayerProfile, and
     * GuildPermissionManager decides on MANAGE_TEAMS.
     */
    private static boolean canManageTeams(ServerPlayer player, GuildData guild) {
        if (player == null || guild == null || player.getServer() == null) {
            return false;
        }
        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
        return GuildPermissionManager.can(player, guild, profile, GuildPermission.MANAGE_TEAMS);
    }

    /**
     * Looks the id up within the given guild only, so a valid team id from another guild yields
     * null and reads as "Team not found".
     */
    private static GuildTeam parseTeam(GuildData guild, String key) {
        UUID id = parseUuid(key);
        return id == null || guild == null ? null : guild.getTeam(id);
    }

    /**
     * Null, blank and malformed keys all become null, and callers turn that into their own
     * not-found message. UUID.fromString throws IllegalArgumentException on bad input, which is
     * the only exception caught here.
     */
    private static UUID parseUuid(String key) {
        try {
            return key == null || key.isBlank() ? null : UUID.fromString(key);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Runs the self-test on the calling thread, so this returns only after the whole run has
     * finished. Progress lines reach the player through sendSystemMessage as the test reports
     * them.
     */
    private static String runDebug(ServerPlayer player, int days) {
        if (!player.createCommandSourceStack().hasPermission(2)) {
            return "Operator permission required for self-test.";
        }
        HunterSocietySelfTest.Report report = HunterSocietySelfTest.run(player.getServer(), days, player::sendSystemMessage);
        // The new report replaces this player's previous one, and writeDebug reads it back for the
        // debug tab.
        LAST_REPORTS.put(player.getUUID(), report);
        HunterSociety.LOGGER.info("Hunter Society {}-day self-test complete: {}/{} checks passed ({} failed).",
                report.days(), report.passed(), report.checks().size(), report.failed());
        // Two named checks are logged at info whether they passed or not. Every other check is
        // logged, as a warning, only when it failed.
        for (HunterSocietySelfTest.Result result : report.checks()) {
            if ("Simulated Gate mix".equals(result.name()) || "Emergency escalation".equals(result.name())) {
                HunterSociety.LOGGER.info("Hunter Society self-test [{}]: {}", result.name(), result.detail());
            } else if (!result.passed()) {
                HunterSociety.LOGGER.warn("Hunter Society self-test FAIL [{}]: {}", result.name(), result.detail());
            }
        }
        // The reply shows the pass ratio when all checks passed, and only the failure count
        // otherwise.
        return report.allPassed()
                ? "Self-test complete: " + report.passed() + "/" + report.checks().size() + " passed."
                : "Self-test complete: " + report.failed() + " test(s) failed.";
    }

    /**
     * Writes the "player" compound used by the header. Null enum fields fall back to default
     * constants, and guild fields are added only when the player has a guild. Creation
     * requirements are written for affiliated players too.
     */
    private static void writePlayerSummary(CompoundTag root, ServerPlayer player, SocietyPlayerProfile profile, GuildData guild, GuildSavedData slrData, HunterSocietySavedData societyData) {
        CompoundTag p = new CompoundTag();
        p.putString("name", player.getName().getString());
        p.putString("role", profile.role == null ? PlayerGuildRole.UNAFFILIATED.name() : profile.role.name());
        p.putString("guildGrade", profile.guildGrade == null ? GuildMemberGrade.RECRUIT.name() : profile.guildGrade.name());
        p.putString("guildGradeLabel", profile.guildGrade == null ? GuildMemberGrade.RECRUIT.displayName() : profile.guildGrade.displayName());
        p.putString("careerPath", profile.careerPath == null ? PlayerCareerPath.UNCHOSEN.name() : profile.careerPath.name());
        p.putLong("joinedCycle", profile.joinedCycle);
        if (profile.guildTeamId != null) {
            p.putString("guildTeamId", profile.guildTeamId.toString());
        }
        p.putString("guildTeamName", profile.guildTeamName == null ? "Unassigned" : profile.guildTeamName);
        // An invite counts as active while its expiry cycle is at or after the current cycle. An
        // invite expiring on cycle 40 is still shown on cycle 40 and gone on cycle 41.
        boolean inviteActive = profile.pendingGuildInviteId != null && profile.pendingGuildInviteExpiresCycle >= societyData.getSimulationCycle();
        p.putBoolean("pendingGuildInvite", inviteActive);
        if (inviteActive) {
            p.putString("pendingGuildInviteName", profile.pendingGuildInviteName == null ? "Guild" : profile.pendingGuildInviteName);
            p.putLong("pendingGuildInviteExpires", profile.pendingGuildInviteExpiresCycle);
        }
        p.putBoolean("affiliated", guild != null);
        // owner here compares the guild's owner UUID, whereas isOwner tests the profile role.
        p.putBoolean("owner", guild != null && player.getUUID().equals(guild.ownerUUID));
        p.putInt("guildReputation", profile.guildReputation);
        p.putInt("publicReputation", profile.publicReputation);
        p.putString("publicReputationTier", HunterReputationManager.playerTier(profile.publicReputation));
        p.putLong("contribution", profile.guildContribution);
        if (guild != null) {
            p.putUUID("guildId", guild.id);
            p.putString("guildName", guild.name);
            p.putString("guildMaster", guild.ownerName == null ? "Unknown" : guild.ownerName);
            p.putInt("guildLevel", guild.level);
            p.putInt("guildClears", guild.totalClears);
            p.putInt("guildHunters", guild.hunters.size());
            // findRank gives the 1-based leaderboard position, or 0 when the guild is not on the
            // leaderboard.
            p.putInt("guildRank", findRank(guild.id, slrData));
            SocietyGuildProfile gp = societyData.getProfile(guild.id);
            if (gp != null) {
                p.putInt("guildNpcReputation", gp.reputation);
                // financialHealth goes through String.valueOf, so a null value arrives as the text
                // "null".
                p.putString("guildFinancialHealth", String.valueOf(gp.financialHealth));
            }
        }
        PlayerGuildMembership.CreationRequirements requirements = PlayerGuildMembership.creationRequirements(player, slrData);
        p.putBoolean("registeredHunter", requirements.registeredHunter());
        p.putInt("hunterLevel", requirements.level());
        // A null or blank rank from the requirements is shown as "?".
        p.putString("hunterRank", requirements.rank() != null && !requirements.rank().isBlank() ? requirements.rank() : "?");
        p.putBoolean("nationalLevel", profile.nationalLevel);
        // World rank and power are floored at 0 before sending, so negative stored values reach
        // the screen as 0.
        p.putInt("worldHunterRank", Math.max(0, profile.lastWorldRank));
        p.putLong("worldHunterPower", Math.max(0L, profile.lastWorldPower));
        p.putInt("nationalRecognitionRank", Math.max(0, profile.nationalRecognitionWorldRank));
        p.putLong("nationalRecognizedCycle", profile.nationalRecognizedCycle);
        root.put("player", p);
    }

    /**
     * Feeds the career choice screen. The 50000 creation fee is a literal here and in
     * writeMyGuild; whether the player can pay is taken from the moneyOk flag of
     * creationRequirements.
     */
    private static void writePathChoice(CompoundTag root, ServerPlayer player, GuildSavedData slrData, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        PlayerGuildMembership.CreationRequirements req = PlayerGuildMembership.creationRequirements(player, slrData);
        view.putBoolean("registeredHunter", req.registeredHunter());
        view.putBoolean("moneyOk", req.moneyOk());
        view.putInt("level", req.level());
        view.putLong("balance", req.balance());
        view.putLong("createFee", 50000L);
        view.putInt("guilds", societyData.allProfiles().size());
        view.putInt("hunters", societyData.allHunterProfiles().size());
        root.put("view", view);
    }

    /**
     * Mixes the stored profile with a fresh PlayerNationalRecognition check. The per-requirement
     * flags come from that check, while the thresholds 100, 8500 and 10 are written here as
     * literals for display.
     */
    private static void writeRankerProfile(CompoundTag root, ServerPlayer player, SocietyPlayerProfile profile) {
        CompoundTag view = new CompoundTag();
        // Guild reputation is floored at 0 for this view only; writePlayerSummary sends the raw
        // value.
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
            // The short id is the first eight hex digits of the UUID with dashes removed:
            // "123e4567-e89b-..." shows as "123e4567".
            row.putString("shortId", offer.id.toString().replace("-", "").substring(0, 8));
            row.putString("guild", offer.guildName == null ? "Guild" : offer.guildName);
            row.putLong("signingBonus", offer.signingBonus);
            row.putLong("dailySalary", offer.dailySalary);
            row.putInt("interest", offer.interest);
            row.putLong("expiresCycle", offer.expiresCycle);
            row.putString("status", offer.status == null ? "OPEN" : offer.status);
            // open is true only for the exact status "OPEN".
            row.putBoolean("open", "OPEN".equals(offer.status));
            offers.add(row);
        }
        view.putInt("incomingOffers", offers.size());
        view.put("offers", offers);
        root.put("view", view);
    }

    /**
     * Builds the ranker career page. Leadership offers count while their expiry cycle is at or
     * after the current cycle. Warnings, quota counts and the active duty are reported only for
     * affiliated players; independents get zeros and no duty.
     */
    private static void writeRankerCareer(CompoundTag root, SocietyPlayerProfile profile, GuildData currentGuild, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        boolean leadershipOffer = profile.pendingLeadershipGuildId != null
                && profile.pendingLeadershipExpiresCycle >= societyData.getSimulationCycle();
        view.putBoolean("leadershipOffer", leadershipOffer);
        if (leadershipOffer) {
            view.putString("leadershipGuild", profile.pendingLeadershipGuildName == null ? "Guild" : profile.pendingLeadershipGuildName);
            view.putLong("leadershipExpires", profile.pendingLeadershipExpiresCycle);
        }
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
        // contracted requires the ranker contract to point at the current guild, so a contract
        // with another guild reads as false.
        view.putBoolean("contracted", affiliated && profile.rankerContractGuildId != null && profile.rankerContractGuildId.equals(currentGuild.id));
        // gradeFor is consulted only for affiliated rankers; independents show INDEPENDENT.
        view.putString("grade", affiliated ? RankerCareerManager.gradeFor(profile) : "INDEPENDENT");
        view.putString("assignedTeam", affiliated && profile.rankerAssignedTeamName != null ? profile.rankerAssignedTeamName : "Unassigned");
        view.putInt("dutiesCompleted", profile.rankerDutiesCompleted);
        view.putInt("dutiesMissed", profile.rankerDutiesMissed);
        view.putInt("warnings", affiliated ? profile.rankerWarnings : 0);
        view.putInt("quotaRequired", affiliated ? profile.rankerDutyQuotaRequired : 0);
        view.putInt("quotaCompleted", affiliated ? profile.rankerDutyQuotaCompleted : 0);
        view.putLong("quotaWindowStart", profile.rankerDutyWindowStartCycle);
        view.putLong("nextDutyCycle", profile.rankerNextDutyCycle);
        long cycle = societyData.getSimulationCycle();
        // activeRankerAssignment gets the current cycle, so expiry is judged against the same
        // cycle that is written as societyDay.
        RankerAssignment activeDuty = affiliated ? profile.activeRankerAssignment(cycle) : null;
        if (activeDuty != null) {
            CompoundTag duty = new CompoundTag();
            duty.putString("key", activeDuty.shortId());
            duty.putString("type", activeDuty.type);
            duty.putString("title", activeDuty.title);
            duty.putString("detail", activeDuty.detail);
            duty.putString("guild", activeDuty.guildName);
            duty.putLong("dueCycle", activeDuty.dueCycle);
            // daysLeft never goes negative: a duty due on cycle 12 read on cycle 15 shows 0.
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
     * Ranker raid page. Independent contracts are offered only to players without a guild.
     * Emergency contracts also need a public reputation of at least -20, so -21 hides them.
     */
    private static void writeRankerRaids(CompoundTag root, ServerPlayer player, SocietyPlayerProfile profile, GuildData guild, HunterSocietySavedData societyData, MinecraftServer server) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("affiliated", guild != null);
        view.putLong("careerRaids", profile.rankerRaids);
        view.putLong("careerWins", profile.rankerRaidSuccesses);
        view.putLong("emergencies", profile.rankerEmergencyResponses);
        view.putInt("fame", profile.rankerFame);
        view.putBoolean("independentContractAvailable", guild == null);
        view.putBoolean("emergencyContractAvailable", guild == null && profile.publicReputation >= -20);
        ListTag rows = new ListTag();
        if (guild != null) {
            view.putString("guild", guild.name);
            // Deployment timers here are measured against overworld game time.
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
        // Unaffiliated players pass a null guild id and keep only EMERGENCY records. Guild members
        // keep each record returned, up to 12.
        for (GuildOperationRecord op : societyData.recentOperations(guild == null ? null : guild.id, 12)) {
            CompoundTag row = operationTag(op);
            if (guild != null || "EMERGENCY".equalsIgnoreCase(op.type)) {
                history.add(row);
            }
        }
        view.put("history", history);
        root.put("view", view);
    }

    /**
     * Builds the team screen for both the member view and the management view; only the management
     * flag differs. Member synchronization and pruning run before any team is read.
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
            // Synchronization needs a server, so it is skipped when the player has none.
            GuildMultiplayerManager.synchronizeGuildMembers(server, guild);
        }
        guild.pruneTeamMembers();
        SocietyPlayerProfile viewer = societyData.getOrCreatePlayerProfile(player.getUUID());
        view.putString("guild", guild.name);
        view.putBoolean("owner", player != null && guild.ownerUUID != null && guild.ownerUUID.equals(player.getUUID()));
        view.putInt("maxTeams", MAX_MANAGED_TEAMS);
        view.putInt("maxTeamSize", 5);
        view.putInt("recommendedTeams", GuildMultiplayerManager.requiredTeamCount(societyData, guild));
        view.putString("viewerTeamId", viewer.guildTeamId == null ? "" : viewer.guildTeamId.toString());
        view.putString("viewerTeamName", viewer.guildTeamName == null ? "Unassigned" : viewer.guildTeamName);
        view.putString("pendingTeamRequestId", viewer.pendingTeamRequestId == null ? "" : viewer.pendingTeamRequestId.toString());
        view.putString("pendingTeamRequestName", viewer.pendingTeamRequestName == null ? "none" : viewer.pendingTeamRequestName);
        view.putBoolean("hasPendingTeamRequest", viewer.pendingTeamRequestId != null);
        // Only the guild owner is barred from requesting a team change.
        view.putBoolean("canRequestTeamChange", !player.getUUID().equals(guild.ownerUUID));
        ListTag rows = new ListTag();
        for (GuildTeam team : guild.teams) {
            CompoundTag row = new CompoundTag();
            row.putString("key", team.id.toString());
            row.putString("name", team.name == null ? "Team" : team.name);
            row.putBoolean("viewerInTeam", viewer.guildTeamId != null && team.id.equals(viewer.guildTeamId));
            row.putBoolean("viewerRequestedTeam", viewer.pendingTeamRequestId != null && team.id.equals(viewer.pendingTeamRequestId));
            // This first count is the raw memberIds size. It is replaced below by the number of
            // rows actually built.
            row.putInt("members", team.memberIds.size());
            row.putBoolean("autoRaid", team.autoRaidEnabled);
            row.putInt("maxRank", team.autoRaidMaxRank);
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
            // NPC members without a GuildHunter entry are skipped entirely. Members without a
            // society profile still get a row, but add no power and count as neither fit, injured
            // nor dead.
            for (UUID hunterId : team.memberIds) {
                GuildHunter gh = guild.getHunter(hunterId);
                SocietyHunterProfile hp = societyData.getHunterProfile(hunterId);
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
                    power += Math.max(0L, hp.power);
                    putHealth(member, hp);
                    // Classification order: DEAD first; then fit, which needs zero injury days and
                    // a status other than INJURED; otherwise injured. A hunter with 0 days left
                    // but status INJURED counts as injured.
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
            int npcMembers = members.size();
            // Player members come from society profiles whose guild and team both match this team,
            // not from memberIds.
            for (SocietyPlayerProfile pp : societyData.allPlayerProfiles()) {
                if (pp == null
                        || pp.guildId == null
                        || !guild.id.equals(pp.guildId)
                        || pp.guildTeamId == null
                        || !team.id.equals(pp.guildTeamId)) {
                    continue;
                }
                // A player counts as online when the server's player list currently holds them;
                // otherwise they count as absent.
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
                member.putBoolean("available", online);
                member.putString("presence", online ? "ONLINE" : "ABSENT");
                members.add(member);
            }
            // Example: 3 NPC rows plus 2 players, one of them offline, gives members 5, npcMembers
            // 3, absentPlayers 1 and activeRoster 4.
            row.putInt("members", members.size());
            row.putInt("npcMembers", npcMembers);
            row.putInt("onlinePlayers", onlinePlayers);
            row.putInt("absentPlayers", absentPlayers);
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
            // Status prefers the profile's operational state name, then the GuildHunter status,
            // then lowercase "idle".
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
            putHealth(row, hp);
            hunters.add(row);
        }
        view.put("hunters", hunters);
        root.put("view", view);
    }

    /**
     * Gate management page: team readiness rows, nearby gates sorted into available, owned and
     * traffic lists, gate-rights negotiations, active deployments and recent history. Without a
     * guild every list is sent empty.
     */
    private static void writeGates(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData societyData, MinecraftServer server) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("hasGuild", guild != null);
        // owner here means canOperate, not a match on the owner UUID.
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
        // Mining assignments are restored on each gates snapshot, before the teams and gates are
        // read.
        GateOperationsManager.restorePersistentMiningAssignments(server);
        view.putString("guild", guild.name);
        view.putLong("gold", GuildTreasuryManager.balance(guild, societyData));
        SocietyPlayerProfile viewer = societyData.getOrCreatePlayerProfile(player.getUUID());
        ListTag teams = new ListTag();
        for (GuildTeam team : guild.teams) {
            CompoundTag row = new CompoundTag();
            row.putString("key", team.id.toString()); row.putString("name", team.name == null ? "Team" : team.name);
            row.putBoolean("viewerInTeam", viewer.guildTeamId != null && team.id.equals(viewer.guildTeamId));
            row.putBoolean("viewerRequestedTeam", viewer.pendingTeamRequestId != null && team.id.equals(viewer.pendingTeamRequestId));
            row.putInt("members", team.memberIds.size());
            boolean deployed = guild.getDeploymentForTeam(team.id) != null; row.putBoolean("deployed", deployed);
            long power = 0L; int fit = 0; int injured = 0; int dead = 0; boolean busy = false; boolean mining = false; boolean recovering = false;
            for (UUID id : team.memberIds) {
                GuildHunter gh = guild.getHunter(id);
                SocietyHunterProfile hp = societyData.getHunterProfile(id);
                if (hp != null) {
                    power += Math.max(0L, hp.power);
                    if (hp.status == HunterLifeStatus.DEAD) dead++;
                    else if (hp.injuryDaysRemaining <= 0 && hp.status != HunterLifeStatus.INJURED) fit++;
                    else { injured++; recovering = true; }
                    // busy is raised by a profile that reports itself unavailable, by a member
                    // with no GuildHunter entry, or by any GuildHunter status other than blank or
                    // idle. recovering is raised by an injury or by the RECOVERING state.
                    if (!hp.isAvailable()) busy = true;
                    if (hp.operationalState == HunterOperationalState.MINING) mining = true;
                    if (hp.operationalState == HunterOperationalState.RECOVERING) recovering = true;
                }
                if (gh == null) { busy = true; continue; }
                String status = gh.status == null ? "" : gh.status.trim();
                if ("mining".equalsIgnoreCase(status)) mining = true;
                if (!status.isEmpty() && !"idle".equalsIgnoreCase(status)) busy = true;
            }
            // A team can take an operation only when it is not deployed, not busy and not empty;
            // recovering alone does not block it.
            boolean availableForOperation = !deployed && !busy && !team.memberIds.isEmpty();
            // State precedence is RAIDING, MINING, RECOVERING, BUSY, EMPTY, AVAILABLE. Example: a
            // team whose one hunter has status "mining" is both mining and busy, and shows MINING
            // because that test comes first.
            String operationState = deployed ? "RAIDING" : mining ? "MINING" : recovering ? "RECOVERING" : busy ? "BUSY" : team.memberIds.isEmpty() ? "EMPTY" : "AVAILABLE";
            row.putLong("power", power); row.putInt("fit", fit); row.putInt("injured", injured); row.putInt("dead", dead);
            row.putBoolean("available", availableForOperation);
            row.putString("operationState", operationState); teams.add(row);
        }
        view.put("teams", teams);

        ListTag available = new ListTag(); ListTag owned = new ListTag(); ListTag traffic = new ListTag();
        // Each nearby gate lands in zero or more lists: owned when this guild holds it, traffic
        // when it is occupied, reserved or assigned, and available only when nobody owns it and it
        // has no traffic. A gate owned by another guild with no traffic appears in none.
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
            boolean busyTraffic = gate.occupied() || gate.reserved() || !gate.assignedGuildName().isBlank();
            // Traffic gets a copy taken before the ownership fields are added, so traffic rows
            // never carry mining data and later edits to row do not reach the copy.
            if (busyTraffic) traffic.add(row.copy());
            if (gate.ownedByGuild()) {
                row.putBoolean("mining", gate.mining());
                row.putInt("reserve", gate.crystalReserve());
                row.putInt("stored", gate.crystalStored());
                row.putInt("miningCrew", gate.miningCrew());
                row.putString("miningTeamKey", gate.miningTeamId());
                row.putString("miningTeam", gate.miningTeamName());
                // Ticks round up to whole seconds: 21 ticks shows 2, 20 shows 1, and 0 shows 0.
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
        // Lists up to 24 gate-rights negotiations for this guild and works out whose turn each one
        // is.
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
            // A deal is open while its status is OPEN and the current cycle has not passed its
            // expiry.
            boolean open = "OPEN".equals(offer.status) && rightsCycle <= offer.expiresCycle;
            deal.putBoolean("viewerBuyer", viewerBuyer);
            deal.putBoolean("viewerSeller", viewerSeller);
            // The guild that acted last waits, so accept, counter and reject go to the other side.
            // Counters stop once the round reaches 5, leaving accept, reject and withdraw. Either
            // side may withdraw while the deal is open. Example: a buyer's opening offer makes
            // yourTurn true only for the seller.
            deal.putBoolean("yourTurn", open && !viewerLast);
            deal.putBoolean("canAccept", open && !viewerLast);
            deal.putBoolean("canCounter", open && !viewerLast && offer.round < 5);
            deal.putBoolean("canReject", open && !viewerLast);
            deal.putBoolean("canWithdraw", open);
            deal.putString("otherGuild", viewerBuyer ? offer.sellerGuildName : offer.buyerGuildName);
            // direction is BUY or SELL from this guild's side, and VIEW when this guild is neither
            // party.
            deal.putString("direction", viewerBuyer ? "BUY" : viewerSeller ? "SELL" : "VIEW");
            deal.putLong("expiresCycle", offer.expiresCycle);
            rightsDeals.add(deal);
        }
        view.put("rightsDeals", rightsDeals);
        view.putInt("rightsDealCount", rightsDeals.size());
        // Remaining time is measured against the game time of the level the player is in.
        ListTag activeOps = new ListTag(); long gameTime = player.serverLevel().getGameTime();
        for (GuildDeployment deployment : guild.deployments) {
            CompoundTag row = new CompoundTag();
            row.putString("key", deployment.id.toString()); row.putString("teamKey", deployment.teamId.toString()); row.putString("team", deployment.teamName == null ? "Team" : deployment.teamName);
            row.putString("gate", deployment.gateLabel == null ? "Gate" : deployment.gateLabel); row.putInt("rank", deployment.gateRank);
            row.putString("rankLabel", DungeonExpansionCompatibility.rankLabel(deployment.gateRank));
            row.putLong("remaining", Math.max(0L, deployment.ticksRemaining(gameTime) / 20L)); row.putLong("xp", deployment.xpReward);
            row.putString("gateEntity", deployment.gateEntityUUID == null ? "" : deployment.gateEntityUUID);
            // Power sums the current members of the deployed team. A deployment whose team no
            // longer exists shows 0 power and 0 members.
            GuildTeam team = guild.getTeam(deployment.teamId); long power = 0L; int members = 0;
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
     * Default tab. Invite state uses the same expiry rule as the player summary. The guild block
     * counts incoming transfer offers with the rule writeTransfers uses for its incoming list:
     * this guild is the seller and no player started the offer.
     */
    private static void writeOverview(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData societyData, SocietyPlayerProfile playerProfile) {
        CompoundTag view = new CompoundTag();
        // totalGuilds is the full leaderboard size, while managedGuilds is the number of society
        // profiles.
        view.putInt("totalGuilds", slrData.getLeaderboard().size());
        view.putInt("managedGuilds", societyData.allProfiles().size());
        view.putInt("freeAgents", FreeAgentMarket.count(societyData));
        view.putLong("transferAttempts", societyData.getTransferAttempts());
        view.putLong("transferCompleted", societyData.getTransferCompleted());
        view.putLong("transferValue", societyData.getTransferValue());
        boolean inviteActive = playerProfile != null
                && playerProfile.pendingGuildInviteId != null
                && playerProfile.pendingGuildInviteExpiresCycle >= societyData.getSimulationCycle();
        view.putBoolean("pendingGuildInvite", inviteActive);
        if (inviteActive) {
            view.putString("pendingGuildInviteName", playerProfile.pendingGuildInviteName == null ? "Guild" : playerProfile.pendingGuildInviteName);
            view.putLong("pendingGuildInviteExpires", playerProfile.pendingGuildInviteExpiresCycle);
        }
        if (guild != null) {
            view.putString("primaryNeed", HunterRecruitmentAI.primaryNeed(guild, societyData).hunterClass());
            view.putInt("needUrgency", HunterRecruitmentAI.primaryNeed(guild, societyData).urgency());
            // Open transfer offers for this guild give openOffers, and the loop below counts the
            // incoming share.
            List<TransferOffer> openTransfers = HunterTransferMarket.openOffersForGuild(guild.id, societyData);
            view.putInt("openOffers", openTransfers.size());
            int incomingOffers = 0;
            for (TransferOffer offer : openTransfers) {
                if (guild.id.equals(offer.sellerGuildId) && !offer.playerInitiated)
                    incomingOffers++;
            }
            view.putInt("incomingOffers", incomingOffers);
        }
        root.put("view", view);
    }

    /**
     * Builds the guild directory by loading every browse page into one list, filtering it, and
     * cutting its own pages of DIRECTORY_PAGE_SIZE. Page numbers therefore refer to the filtered
     * list, not to browse pages.
     */
    private static void writeDirectory(CompoundTag root, ServerPlayer player, MinecraftServer server, int requestedPage, String search) {
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        List<PlayerGuildMembership.BrowseEntry> entries = new ArrayList<>();
        // The page count is read once, when the loop starts.
        for (int p = 1, pages = PlayerGuildMembership.browsePageCount(server); p <= pages; p++) entries.addAll(PlayerGuildMembership.browse(player, server, p));
        if (search != null && !search.isBlank()) {
            String needle = search.toLowerCase(Locale.ROOT);
            // A guild stays when the search text is contained, ignoring case, in its name or in
            // its master's name.
            entries.removeIf(entry -> !entry.name().toLowerCase(Locale.ROOT).contains(needle) && !entry.master().toLowerCase(Locale.ROOT).contains(needle));
        }
        // Example: 23 matches give maxPage (23+9)/10 = 3, and a request for page 5 becomes page 3,
        // showing entries 20 to 22. No matches still gives maxPage 1 and an empty row list.
        int maxPage = Math.max(1, (entries.size() + DIRECTORY_PAGE_SIZE - 1) / DIRECTORY_PAGE_SIZE); int page = Math.min(Math.max(1, requestedPage), maxPage);
        int from = Math.min(entries.size(), (page - 1) * DIRECTORY_PAGE_SIZE); int to = Math.min(entries.size(), from + DIRECTORY_PAGE_SIZE);
        ListTag list = new ListTag();
        for (int i = from; i < to; i++) {
            PlayerGuildMembership.BrowseEntry entry = entries.get(i);
            CompoundTag row = new CompoundTag();
            // rank is the position in the filtered list, and worldRank is the rank reported by
            // browse. The row key is the guild name, with the UUID sent separately as guildId.
            row.putString("key", entry.name()); row.putString("guildId", entry.guildId().toString()); row.putInt("rank", i + 1); row.putInt("worldRank", entry.rank());
            row.putString("name", entry.name()); row.putString("master", entry.master());
            row.putInt("level", entry.level()); row.putInt("reputation", entry.reputation()); row.putInt("hunters", entry.hunters());
            row.putString("need", entry.primaryNeed()); row.putInt("urgency", entry.needUrgency()); row.putInt("score", entry.playerScore()); row.putInt("required", entry.requiredScore());
            row.putBoolean("likely", entry.likelyAccepted());
            SocietyGuildProfile directoryProfile = societyData.getProfile(entry.guildId());
            // Acquisition is shown as open only for society-managed, non-official guilds whose
            // acquisition window runs to the current cycle or later.
            row.putBoolean("acquisitionOpen", directoryProfile != null && !directoryProfile.officialGuild && directoryProfile.acquisitionWindowUntilCycle >= societyData.getSimulationCycle());
            row.putString("country", directoryProfile != null && directoryProfile.country != null ? directoryProfile.country : "");
            list.add(row);
        }
        CompoundTag view = new CompoundTag();
        view.put("rows", list); view.putInt("page", page); view.putInt("maxPage", maxPage); view.putInt("results", entries.size());
        // Root "page" is overwritten with the clamped page, so the header agrees with the rows
        // shown.
        root.put("view", view); root.putInt("page", page);
    }

    /**
     * Public guild profile, resolved from the search text. Society data fills the economic fields
     * when present, and fixed defaults stand in when absent. Acquisition, scouting and
     * open-negotiation details are added only for a guild operator viewing another guild.
     */
    private static void writeGuildProfile(CompoundTag root, ServerPlayer player, GuildData currentGuild,
                                          GuildSavedData slrData, HunterSocietySavedData societyData, String guildKey) {
        CompoundTag view = new CompoundTag();
        GuildData target = findGuildForProfile(guildKey, slrData);
        if (target == null) {
            view.putBoolean("found", false);
            view.putString("message", "Guild profile unavailable.");
            root.put("view", view);
            return;
        }
        // gp is null for guilds the society does not manage. The else branch below then fills
        // fixed defaults, such as reputation 50 and successful raids equal to total clears.
        SocietyGuildProfile gp = societyData.getProfile(target.id);
        view.putBoolean("found", true);
        view.putString("key", target.id.toString());
        view.putString("name", target.name == null ? "Unknown Guild" : target.name);
        view.putString("master", target.ownerName == null ? "Unknown" : target.ownerName);
        view.putInt("rank", findRank(target.id, slrData));
        view.putInt("level", target.level);
        view.putLong("xp", target.xp);
        view.putInt("clears", target.totalClears);
        view.putInt("hunterCount", target.hunters.size());
        view.putBoolean("ownGuild", currentGuild != null && currentGuild.id.equals(target.id));
        view.putBoolean("guildMaster", currentGuild != null && currentGuild.canOperate(player.getUUID()));
        view.putBoolean("societyManaged", gp != null);
        view.putString("country", gp != null && gp.country != null && !gp.country.isBlank() ? gp.country : "Unknown");
        if (gp != null) {
            view.putInt("reputation", gp.reputation);
            view.putLong("treasury", gp.treasury);
            view.putString("strategy", gp.strategy == null ? "BALANCED" : gp.strategy.name());
            view.putString("activity", gp.currentActivity == null ? "IDLE" : gp.currentActivity.name());
            view.putString("financialHealth", gp.financialHealth == null ? "STABLE" : gp.financialHealth.name());
            view.putLong("successfulRaids", gp.successfulRaids);
            view.putLong("eliteRaids", gp.eliteRaidSuccesses);
            view.putString("primaryNeed", gp.primaryRecruitmentNeed == null ? "Unknown" : gp.primaryRecruitmentNeed);
        } else {
            view.putInt("reputation", 50);
            view.putLong("treasury", 0L);
            view.putString("strategy", "UNKNOWN");
            view.putString("activity", "UNKNOWN");
            view.putString("financialHealth", "UNKNOWN");
            view.putLong("successfulRaids", target.totalClears);
            view.putLong("eliteRaids", 0L);
            view.putString("primaryNeed", "Unknown");
        }
        // The acquisition block needs the viewer to operate a guild, a different target, and a
        // society profile for the target, because the former-master plan is read from that
        // profile.
        if (currentGuild != null && currentGuild.canOperate(player.getUUID()) && !currentGuild.id.equals(target.id) && gp != null) {
            GuildAcquisitionManager.AcquisitionView acquisition = GuildAcquisitionManager.viewForPlayer(
                    player, currentGuild, target, slrData, societyData);
            CompoundTag acq = new CompoundTag();
            acq.putBoolean("opportunity", acquisition.opportunity());
            acq.putBoolean("eligible", acquisition.buyerEligible());
            acq.putString("reason", acquisition.reason() == null ? "" : acquisition.reason());
            acq.putLong("valuation", acquisition.valuation());
            acq.putLong("suggestedOffer", acquisition.suggestedOffer());
            acq.putLong("daysRemaining", acquisition.opportunityDaysRemaining());
            acq.putBoolean("negotiating", acquisition.negotiating());
            acq.putString("status", acquisition.status() == null ? "none" : acquisition.status());
            acq.putLong("playerOffer", acquisition.playerOffer());
            acq.putLong("counterOffer", acquisition.counterOffer());
            acq.putInt("rounds", acquisition.rounds());
            acq.putString("formerMasterPlan", gp.acquisitionFormerMasterPlan == null ? "AUTO" : gp.acquisitionFormerMasterPlan);
            view.put("acquisition", acq);
        }
        java.util.Map<java.util.UUID, HunterTransferMarket.PlayerScoutEntry> scoutByHunter = new java.util.HashMap<>();
        // scoutForPlayer gets the target's name as its search. The exact seller-name test then
        // drops hunters of other guilds whose names merely contain it.
        if (currentGuild != null && currentGuild.canOperate(player.getUUID()) && !currentGuild.id.equals(target.id)) {
            for (HunterTransferMarket.PlayerScoutEntry entry : HunterTransferMarket.scoutForPlayer(
                    currentGuild, slrData, societyData, target.name)) {
                if (target.name.equals(entry.sellerGuild())) scoutByHunter.put(entry.hunterId(), entry);
            }
        }
        java.util.Map<java.util.UUID, TransferOffer> openByHunter = new java.util.HashMap<>();
        if (currentGuild != null) {
            // If one hunter has several open offers, the last one listed wins the map entry.
            for (TransferOffer offer : HunterTransferMarket.openOffersForGuild(currentGuild.id, societyData)) {
                if (offer.hunterId != null) openByHunter.put(offer.hunterId, offer);
            }
        }
        ListTag roster = new ListTag();
        // Roster rows merge the guild's hunter entry with the society profile. Without a profile,
        // neutral values of 50 are sent for both reputations and for reliability.
        for (GuildHunter hunter : target.hunters) {
            SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id);
            CompoundTag row = new CompoundTag();
            row.putString("key", hunter.id.toString());
            row.putString("name", hunter.name == null ? "Unknown Hunter" : hunter.name);
            row.putString("rank", hunter.rank == null ? "E" : hunter.rank);
            row.putString("class", hunter.hunterClass == null ? "Fighter" : hunter.hunterClass);
            GuildTeam assigned = target.getTeamForHunter(hunter.id);
            row.putString("team", assigned == null ? "Unassigned" : assigned.name);
            if (hp != null) {
                // Building this view can fill in a hunter's NPC dossier. When ensureNpcDossier
                // reports a change, the society store is marked dirty so it gets saved.
                if (com.welrebex.huntersociety.reputation.HunterReputationManager.ensureNpcDossier(hp)) {
                    societyData.setDirty();
                }
                row.putInt("level", hp.level);
                row.putLong("power", hp.power);
                row.putLong("value", hp.marketValue);
                row.putInt("publicRep", hp.publicReputation);
                row.putInt("professionalRep", hp.professionalReputation);
                row.putInt("reliability", hp.reliability);
                row.putString("country", hp.country == null || hp.country.isBlank() ? "Unknown" : hp.country);
                row.putString("status", hp.operationalState == null ? "IDLE" : hp.operationalState.name());
                putHealth(row, hp);
                row.putString("healthSeverity", healthSeverity(hp));
            } else {
                row.putInt("level", 0);
                row.putLong("power", 0L);
                row.putLong("value", 0L);
                row.putInt("publicRep", 50);
                row.putInt("professionalRep", 50);
                row.putInt("reliability", 50);
                row.putString("country", "Unknown");
                row.putString("status", hunter.status == null ? "IDLE" : hunter.status);
                putHealth(row, null);
                row.putString("healthSeverity", "UNKNOWN");
            }
            HunterTransferMarket.PlayerScoutEntry scout = scoutByHunter.get(hunter.id);
            if (scout != null) {
                row.putBoolean("scouted", true);
                row.putLong("ask", scout.estimatedAsk());
                row.putInt("fit", scout.fitScore());
                row.putInt("interest", scout.interestScore());
                row.putString("availability", scout.availability());
                row.putBoolean("transferable", scout.transferable());
            } else {
                row.putBoolean("scouted", false);
                // Hunters without a scout entry get an ask equal to their value read back from the
                // row, floored at 1. They are marked YOUR GUILD on the viewer's own roster and
                // PROTECTED elsewhere.
                row.putLong("ask", Math.max(1L, row.getLong("value")));
                row.putInt("fit", 0);
                row.putInt("interest", 0);
                row.putString("availability", view.getBoolean("ownGuild") ? "YOUR GUILD" : "PROTECTED");
                row.putBoolean("transferable", false);
            }
            TransferOffer open = openByHunter.get(hunter.id);
            // The row shows a negotiation only while the offer reports itself open; otherwise
            // empty strings are sent.
            if (open != null && open.isOpen()) {
                row.putString("negotiationId", open.shortId());
                row.putString("negotiationStatus", open.status == null ? "OPEN" : open.status.name());
                row.putLong("negotiationAmount", open.amount);
            } else {
                row.putString("negotiationId", "");
                row.putString("negotiationStatus", "");
            }
            roster.add(row);
        }
        view.put("hunters", roster);
        ListTag teams = new ListTag();
        for (GuildTeam team : target.teams) {
            CompoundTag teamRow = new CompoundTag();
            teamRow.putString("key", team.id.toString());
            teamRow.putString("name", team.name == null ? "Team" : team.name);
            teamRow.putInt("members", team.memberIds.size());
            long teamPower = 0L;
            int fit = 0;
            for (java.util.UUID id : team.memberIds) {
                SocietyHunterProfile hp = societyData.getHunterProfile(id);
                // Team power here skips dead hunters and counts each living one as at least 1, so
                // two living hunters with 0 and 300 power give 301.
                if (hp != null && hp.status != HunterLifeStatus.DEAD) {
                    teamPower += Math.max(1L, hp.power);
                    if (hp.injuryDaysRemaining <= 0 && hp.status != HunterLifeStatus.INJURED) fit++;
                }
            }
            teamRow.putLong("power", teamPower);
            teamRow.putInt("fit", fit);
            teamRow.putBoolean("deployed", target.getDeploymentForTeam(team.id) != null);
            teams.add(teamRow);
        }
        view.put("teams", teams);
        ListTag operations = new ListTag();
        for (GuildOperationRecord op : societyData.recentOperations(target.id, 12)) operations.add(operationTag(op));
        view.put("operations", operations);
        root.put("view", view);
    }

    /**
     * Resolves a guild from a UUID or a name. A string that parses as a UUID is looked up directly
     * and returns null instead of falling back to a name search. Otherwise an exact name match,
     * ignoring case, wins at once; failing that, a substring match is used only when exactly one
     * guild contains it.
     */
    private static GuildData findGuildForProfile(String query, GuildSavedData slrData) {
        String raw = query == null ? "" : query.trim();
        if (raw.isBlank()) return null;
        try {
            java.util.UUID id = java.util.UUID.fromString(raw);
            return slrData.getGuild(id);
        } catch (IllegalArgumentException ignored) {
        }
        GuildData partial = null;
        int partialMatches = 0;
        for (GuildData guild : slrData.allGuilds()) {
            if (guild.name == null) continue;
            if (guild.name.equalsIgnoreCase(raw)) return guild;
            if (guild.name.toLowerCase(java.util.Locale.ROOT).contains(raw.toLowerCase(java.util.Locale.ROOT))) {
                partial = guild;
                partialMatches++;
            }
        }
        // Example: "iron" matching "Iron Fang" and "Ironclad" counts 2 and returns null, while
        // "fang" matching only "Iron Fang" returns it.
        return partialMatches == 1 ? partial : null;
    }

    /**
     * Ranking page. Both leaderboards are cut to their top 50, and the viewer's own guild and
     * hunter positions are added separately so they can be shown when outside that cut.
     */
    private static void writeRanking(CompoundTag root, ServerPlayer player, GuildData currentGuild, MinecraftServer server) {
        HunterSocietyLeaderboard.RankingSnapshot guildSnapshot = HunterSocietyLeaderboard.snapshot(server.overworld());
        HunterWorldLeaderboard.RankingSnapshot hunterSnapshot = HunterWorldLeaderboard.snapshot(server.overworld(), player);

        ListTag guildRows = new ListTag();
        for (HunterSocietyLeaderboard.RankedGuild ranked : guildSnapshot.top50()) {
            guildRows.add(rankingRow(ranked.rank(), ranked.guild(), currentGuild));
        }

        ListTag hunterRows = new ListTag();
        for (HunterWorldLeaderboard.RankedHunter ranked : hunterSnapshot.top50()) {
            CompoundTag row = new CompoundTag();
            row.putString("key", ranked.id().toString());
            row.putInt("rank", ranked.rank());
            row.putString("name", ranked.name());
            row.putString("hunterRank", ranked.hunterRank());
            row.putString("class", ranked.hunterClass());
            row.putString("country", ranked.country());
            row.putString("affiliation", ranked.affiliation());
            row.putInt("level", ranked.level());
            row.putLong("power", ranked.power());
            row.putLong("points", ranked.points());
            row.putBoolean("canonical", ranked.canonical());
            row.putBoolean("nation", ranked.nationalLevel());
            row.putBoolean("player", ranked.player());
            hunterRows.add(row);
        }

        CompoundTag view = new CompoundTag();
        view.put("rows", guildRows);
        // The guild rows are sent under two keys; the copy gives the second key its own list
        // instance instead of sharing one tag.
        view.put("guildRows", guildRows.copy());
        view.put("hunterRows", hunterRows);
        view.putInt("totalGuilds", guildSnapshot.totalGuilds());
        view.putInt("totalHunters", hunterSnapshot.totalHunters());
        if (currentGuild != null) {
            // The own guild rank comes from the stored leaderboard through findRank. The same
            // values are written under both the ownGuild* keys and the shorter own* keys.
            int guildRank = findRank(currentGuild.id, GuildSavedData.get(server.overworld()));
            view.putInt("ownGuildRank", guildRank);
            view.putString("ownGuildName", currentGuild.name);
            view.putBoolean("ownGuildOutside", guildRank > 50);
            view.putInt("ownRank", guildRank);
            view.putString("ownName", currentGuild.name);
            view.putBoolean("ownOutside", guildRank > 50);
        }
        HunterWorldLeaderboard.RankedHunter playerEntry = hunterSnapshot.playerEntry();
        if (playerEntry != null) {
            view.putInt("ownHunterRank", hunterSnapshot.playerRank());
            view.putString("ownHunterName", playerEntry.name());
            view.putString("ownHunterAwakeningRank", playerEntry.hunterRank());
            view.putString("ownHunterClass", playerEntry.hunterClass());
            view.putLong("ownHunterPower", playerEntry.power());
            view.putBoolean("ownHunterNation", playerEntry.nationalLevel());
            view.putBoolean("ownHunterOutside", hunterSnapshot.playerRank() > 50);
        }
        root.put("view", view);
    }


    /**
     * Contacts page, listing recorded contacts in the order sortedContacts returns. The current
     * hunter profile overrides stored contact data when present. A contact whose hunter is gone
     * keeps its stored name, counts as alive and gets a fixed next-step text.
     */
    private static void writeContacts(CompoundTag root, SocietyPlayerProfile playerProfile, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        ListTag rows = new ListTag();
        for (CanonicalContactRecord contact : CanonicalContactManager.sortedContacts(playerProfile)) {
            SocietyHunterProfile hunter = societyData.getHunterProfile(contact.hunterId);
            CompoundTag row = new CompoundTag();
            row.putString("key", contact.hunterId.toString());
            row.putString("name", hunter != null && hunter.name != null && !hunter.name.isBlank() ? hunter.name : contact.hunterName);
            row.putString("rank", hunter != null && hunter.rank != null ? hunter.rank : "?");
            row.putString("class", hunter != null && hunter.hunterClass != null ? hunter.hunterClass : "Unknown");
            row.putString("country", hunter != null && hunter.country != null ? hunter.country : "");
            row.putString("guild", hunter != null && hunter.canonicalGuildName != null ? hunter.canonicalGuildName : "");
            row.putString("relation", CanonicalContactManager.displayTier(contact.relationTier));
            row.putString("relationKey", contact.relationTier == null ? "ACQUAINTANCE" : contact.relationTier);
            row.putInt("encounters", Math.max(0, contact.encounters));
            row.putInt("sharedOperations", Math.max(0, contact.sharedOperations));
            row.putLong("firstEncounterCycle", contact.firstEncounterCycle);
            row.putLong("lastEncounterCycle", contact.lastEncounterCycle);
            // Focus and rarity are derived from the name as resolved into the row, so a renamed
            // hunter is looked up by the new name.
            row.putString("focus", CanonicalContactManager.focusFor(row.getString("name")));
            row.putString("rarity", CanonicalContactManager.rarityFor(row.getString("name")));
            row.putString("nextStep", hunter == null
                    ? "This contact is no longer present in the current Society data."
                    : CanonicalContactManager.nextStepHint(playerProfile, hunter, contact));
            row.putBoolean("alive", hunter == null || hunter.status != com.welrebex.huntersociety.data.HunterLifeStatus.DEAD);
            if (hunter != null) {
                row.putString("status", hunter.status == null ? "ACTIVE" : hunter.status.name());
                row.putString("operationalState", hunter.operationalState == null ? "IDLE" : hunter.operationalState.name());
                row.putBoolean("nationalLevel", hunter.nationalLevel);
                row.putInt("worldRank", Math.max(0, hunter.canonicalWorldRank));
            }
            ListTag history = new ListTag();
            for (CanonicalContactRecord.HistoryEntry entry : contact.history()) {
                CompoundTag h = new CompoundTag();
                h.putLong("cycle", entry.cycle());
                h.putString("text", entry.text());
                history.add(h);
            }
            row.put("history", history);
            rows.add(row);
        }
        view.put("rows", rows);
        view.putInt("contactCount", rows.size());
        view.putString("policy", "Contacts are created by real encounters and shared operations, not by the ranking list.");
        root.put("view", view);
    }

    /**
     * The row key is the guild name, with the UUID sent as guildId; own marks the viewer's guild.
     */
    private static CompoundTag rankingRow(int rank, GuildData guild, GuildData currentGuild) {
        CompoundTag row = new CompoundTag();
        row.putString("key", guild.name);
        row.putString("guildId", guild.id.toString());
        row.putInt("rank", rank);
        row.putString("name", guild.name);
        row.putInt("level", guild.level);
        row.putInt("clears", guild.totalClears);
        row.putInt("hunters", guild.hunters.size());
        row.putBoolean("own", currentGuild != null && currentGuild.id.equals(guild.id));
        return row;
    }

    /**
     * Guild page for members and managers. Without a guild it reports what creating one requires
     * and any pending invite. With a guild it synchronizes members first, then sends the viewer's
     * permissions, the player members and the NPC roster.
     */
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
            view.putLong("createFee", 50000L);

            SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
            boolean pendingInvite = profile.pendingGuildInviteId != null
                && profile.pendingGuildInviteExpiresCycle >= data.getSimulationCycle();
            view.putBoolean("pendingGuildInvite", pendingInvite);
            if (pendingInvite) {
                view.putString("pendingGuildInviteName", profile.pendingGuildInviteName);
            }

            root.put("view", view);
            return;
        }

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
        // manager is true when any of six permissions is held; TRANSFER_LEADERSHIP alone does not
        // make the viewer a manager.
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
        // Player members come from the guild's permission entries. Entries with no UUID are
        // skipped, and each member's profile is fetched through getOrCreatePlayerProfile.
        for (GuildMemberPermissions permissions : guild.memberPermissions) {
            if (permissions.playerUUID == null) continue;

            SocietyPlayerProfile memberProfile = data.getOrCreatePlayerProfile(permissions.playerUUID);
            CompoundTag member = new CompoundTag();
            member.putString("key", permissions.playerUUID.toString());
            // The profile name is preferred unless it is null, blank or "Unknown Player". In that
            // case the permission entry's stored name is used, and "Unknown Player" only when that
            // is null too.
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
            // online is true when the server's player list currently holds that UUID.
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
            // Status prefers the profile's operational state, then the GuildHunter status, then
            // IDLE.
            row.putString("status", h == null || h.operationalState == null ? (gh.status == null ? "IDLE" : gh.status) : h.operationalState.name());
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

    /**
     * Emergency page: the player's assessed threat rank, the fixed S-rank fee, the owner's own
     * team options and recent support requests.
     */
    private static void writeEmergency(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        int rank = GuildSupportManager.assessThreatRank(player);
        view.putInt("threatRank", rank);
        view.putString("threatLabel", DungeonExpansionCompatibility.rankLabel(rank));
        view.putLong("sRankFee", 45000L);
        view.putLong("gold", PlayerGuildFunds.balance(player));
        view.putBoolean("hasGuild", guild != null);
        view.putBoolean("guildMaster", guild != null && player.getUUID().equals(guild.ownerUUID));
        view.putString("guildName", guild == null ? "Independent Ranker" : guild.name);
        view.putBoolean("dungeonExpansion", DungeonExpansionCompatibility.isLoaded());

        ListTag teams = new ListTag();
        // Team rows are listed only for the guild owner, matched by owner UUID; other members get
        // an empty list.
        if (guild != null && player.getUUID().equals(guild.ownerUUID)) {
            for (GuildTeam team : guild.teams) {
                if (team == null) continue;
                CompoundTag row = new CompoundTag();
                row.putString("id", team.id.toString());
                row.putString("name", team.name == null || team.name.isBlank() ? "Guild Team" : team.name);
                row.putInt("members", team.memberIds.size());
                long power = 0L;
                int bestRank = 1;
                // A team starts as available when it is not deployed and not empty. It becomes
                // unavailable if any member has no profile, is dead, has injury days left, or is
                // in a state other than IDLE, TRAINING or WAITING_FOR_RAID.
                boolean available = guild.getDeploymentForTeam(team.id) == null && !team.memberIds.isEmpty();
                for (UUID hunterId : team.memberIds) {
                    SocietyHunterProfile h = data.getHunterProfile(hunterId);
                    if (h == null || h.status == HunterLifeStatus.DEAD || h.injuryDaysRemaining > 0) {
                        available = false;
                        continue;
                    }
                    HunterOperationalState state = h.operationalState == null ? HunterOperationalState.IDLE : h.operationalState;
                    if (state != HunterOperationalState.IDLE && state != HunterOperationalState.TRAINING && state != HunterOperationalState.WAITING_FOR_RAID) {
                        available = false;
                    }
                    // Only usable members add power, at least 1 each, and bestRank is the highest
                    // rankScore among them, starting from 1. Example: living members with power 0
                    // and 900 give 901; a dead third member adds nothing but makes the team
                    // unavailable.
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
        // Up to six of the player's support requests. Emergency rows show the assessed threat
        // rank, while other rows show the requested rank.
        for (GuildSupportRequest request : data.supportRequestsForPlayer(player.getUUID(), 6)) {
            CompoundTag row = new CompoundTag();
            row.putString("id", request.shortId());
            row.putString("type", request.requestType);
            row.putString("status", request.status);
            row.putString("guild", request.responderGuildName);
            row.putString("team", request.responderTeamName);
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

    /**
     * Partnership page: existing partnerships except rejected or ended ones, plus a list of
     * candidates for the guild owner.
     */
    private static void writePartnerships(CompoundTag root, ServerPlayer player, GuildData guild, GuildSavedData slrData, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("hasGuild", guild != null);
        boolean leader = guild != null && player.getUUID().equals(guild.ownerUUID);
        view.putBoolean("guildMaster", leader);
        view.putString("guildName", guild == null ? "" : guild.name);

        ListTag partnerships = new ListTag();
        if (guild != null) {
            for (GuildPartnership partnership : data.partnershipsForGuild(guild.id)) {
                if (partnership == null || "REJECTED".equals(partnership.status) || "ENDED".equals(partnership.status)) continue;
                CompoundTag row = new CompoundTag();
                row.putString("id", partnership.id.toString());
                row.putString("otherGuild", partnership.otherGuildName(guild.id));
                java.util.UUID otherId = partnership.otherGuild(guild.id);
                row.putString("otherGuildId", otherId == null ? "" : otherId.toString());
                row.putString("status", partnership.status);
                row.putInt("relation", partnership.relation);
                // incoming marks a pending partnership that the other guild proposed.
                row.putBoolean("incoming", partnership.pending() && !guild.id.equals(partnership.proposerGuildId));
                partnerships.add(row);
            }
        }
        view.put("partnerships", partnerships);

        ListTag candidates = new ListTag();
        if (guild != null && leader) {
            // Candidates are all other guilds, sorted by society reputation with the highest first
            // and 50 for guilds without a profile. List.sort is stable, so equal reputations keep
            // the allGuilds order.
            java.util.ArrayList<GuildData> list = new java.util.ArrayList<>(slrData.allGuilds());
            list.removeIf(candidate -> candidate == null || guild.id.equals(candidate.id));
            list.sort(java.util.Comparator.comparingInt((GuildData candidate) -> {
                SocietyGuildProfile profile = data.getProfile(candidate.id);
                return profile == null ? 50 : profile.reputation;
            }).reversed());
            for (GuildData candidate : list) {
                // At most 12 candidates are sent. Guilds already in an active or pending
                // partnership are skipped and do not count toward that limit.
                if (candidates.size() >= 12) break;
                GuildPartnership existing = data.findPartnershipBetween(guild.id, candidate.id);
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

    /**
     * Recruitment page. The free-agent list and the open offers are filled only for players with
     * MANAGE_CONTRACTS; others still see the need, roster size, free-agent count and treasury.
     */
    private static void writeRecruitment(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData data, SocietyPlayerProfile playerProfile) {
        CompoundTag view = new CompoundTag();
        // owner follows the profile role through isOwner, and contractManager follows the
        // MANAGE_CONTRACTS permission. Only contractManager unlocks the lists.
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
                // Expected salary is estimated at MEMBER grade, or set to 1 when the hunter has no
                // profile. contractHealth rates that salary against this guild's economy.
                long expected = agentHunter == null
                    ? 1L
                    : HunterRecruitmentContractManager.expectedSalary(guild, agentHunter, GuildMemberGrade.MEMBER, data);
                row.putLong("expectedSalary", expected);
                row.putString("contractHealth", GuildEconomyRules.contractHealth(guild, data, expected).name());
                // offerPending shows whether this guild already has an open recruitment offer for
                // this free agent, along with its terms when it does.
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
                // Only offers that are still open are listed.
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

    /**
     * Transfer page. For contract managers it splits open offers into incoming and outgoing, adds
     * up to 16 closed offers as history, and lists scouting results filtered by the search text.
     */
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
                // An offer is incoming when this guild is the seller and no player started it.
                // Every other open offer, including ones where this guild buys, is outgoing.
                boolean received = guild.id.equals(offer.sellerGuildId) && !offer.playerInitiated;
                if (received) incoming.add(row);
                else outgoing.add(row);
            }
            for (TransferOffer offer : HunterTransferMarket.recentOffersForGuild(guild.id, data)) {
                // Open offers are skipped here because they already appear above; the loop stops
                // at 16 history rows.
                if (offer.isOpen()) continue;
                history.add(writeTransferOfferRow(offer, guild, slrData, data));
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
                putHealth(row, transferHunter);
                row.putString("healthSeverity", healthSeverity(transferHunter));
                scout.add(row);
            }
        }
        view.put("scout", scout);
        view.putInt("marketCount", scout.size());
        root.put("view", view);
    }

    /**
     * Shared row for a transfer offer in any of the lists. key and id both carry the short id. The
     * contract flags compare the offered salary and bonus with the hunter's demands, so equal
     * values count as meeting the demand.
     */
    private static CompoundTag writeTransferOfferRow(TransferOffer offer, GuildData viewerGuild, GuildSavedData slrData, HunterSocietySavedData societyData) {
        CompoundTag row = new CompoundTag();
        row.putString("key", offer.shortId()); row.putString("id", offer.shortId()); row.putLong("amount", offer.amount);
        row.putLong("initialAmount", offer.initialAmount);
        row.putLong("sellerMinimum", offer.sellerMinimum);
        row.putLong("sellerOpeningAsk", offer.sellerOpeningAsk);
        row.putInt("round", offer.round);
        row.putString("lastAction", offer.lastAction == null ? "" : offer.lastAction);
        row.putString("status", offer.status == null ? "" : offer.status.name());
        row.putBoolean("playerInitiated", offer.playerInitiated); row.putBoolean("viewerBuyer", viewerGuild != null && viewerGuild.id.equals(offer.buyerGuildId)); row.putBoolean("viewerSeller", viewerGuild != null && viewerGuild.id.equals(offer.sellerGuildId));
        row.putLong("salaryOffer", Math.max(0L, offer.salaryOffer)); row.putLong("signingBonus", Math.max(0L, offer.signingBonus));
        row.putLong("hunterDemandSalary", Math.max(0L, offer.hunterDemandSalary));
        row.putLong("hunterDemandBonus", Math.max(0L, offer.hunterDemandBonus));
        row.putString("proposedGrade", offer.proposedGrade == null ? GuildMemberGrade.MEMBER.name() : offer.proposedGrade.name());
        row.putString("proposedGradeLabel", offer.proposedGrade == null ? GuildMemberGrade.MEMBER.displayName() : offer.proposedGrade.displayName());
        row.putInt("competingGuilds", Math.max(0, offer.competingGuilds));
        row.putLong("hunterDecisionCycle", offer.hunterDecisionCycle);
        row.putInt("hunterDecisionScore", offer.hunterDecisionScore);
        row.putBoolean("hunterThinking", offer.status == TransferOfferStatus.HUNTER_THINKING);
        row.putBoolean("contractMeetsSalary", offer.salaryOffer >= offer.hunterDemandSalary);
        row.putBoolean("contractMeetsBonus", offer.signingBonus >= offer.hunterDemandBonus);
        GuildData buyer = slrData.getGuild(offer.buyerGuildId); GuildData seller = slrData.getGuild(offer.sellerGuildId);
        row.putString("buyer", buyer == null ? "Unknown Guild" : buyer.name); row.putString("seller", seller == null ? "Unknown Guild" : seller.name);
        // counterparty is the seller when this guild is buying and the buyer otherwise; guilds
        // that cannot be found show as "Unknown Guild".
        if (viewerGuild != null) row.putString("counterparty", viewerGuild.id.equals(offer.buyerGuildId) ? (seller == null ? "Unknown Guild" : seller.name) : (buyer == null ? "Unknown Guild" : buyer.name));
        SocietyHunterProfile hp = societyData.getHunterProfile(offer.hunterId);
        // Hunter fields are written only when the profile exists. Interest is estimated when both
        // guilds can be found, and is 50 otherwise.
        if (hp != null) { row.putString("hunterKey", hp.hunterId.toString()); row.putString("hunter", hp.name); row.putString("rank", hp.rank); row.putString("class", hp.hunterClass); row.putInt("interest", buyer != null && seller != null ? estimateTransferInterest(buyer, seller, societyData.getProfile(seller.id), hp) : 50); putHealth(row, hp); row.putString("healthSeverity", healthSeverity(hp)); }
        ListTag negotiationHistory = new ListTag();
        for (String entry : offer.history) { CompoundTag line = new CompoundTag(); line.putString("text", entry); negotiationHistory.add(line); }
        row.put("negotiationHistory", negotiationHistory);
        return row;
    }

    /**
     * Heuristic interest score from personality and guild standing, clamped to 5..95. Example:
     * ambition 70 adds 10, loyalty 60 subtracts 5, greed 55 adds 1, buyer level 5 against seller
     * level 3 adds 12, and seller reputation 75 subtracts 4, giving 48+10-5+1+12-4 = 62. Division
     * truncates toward zero, so ambition 45 adds -2, not -3.
     */
    private static int estimateTransferInterest(GuildData buyer, GuildData seller, SocietyGuildProfile sellerProfile, SocietyHunterProfile hunter) {
        int score = 48; score += (hunter.ambition - 50) / 2; score -= (hunter.loyalty - 50) / 2; score += (hunter.greed - 50) / 5; score += (buyer.level - seller.level) * 6; if (sellerProfile != null) score -= Math.max(0, sellerProfile.reputation - 55) / 5; return Math.max(5, Math.min(95, score));
    }

    /**
     * NPC hunter dossier. It is filled only when the hunter profile exists and the viewer operates
     * a guild. Otherwise found stays false and a message names the condition that failed.
     */
    private static void writeHunterProfile(CompoundTag root, ServerPlayer player, GuildData currentGuild, GuildSavedData slrData, HunterSocietySavedData societyData, String hunterKey) {
        CompoundTag view = new CompoundTag(); view.putBoolean("found", false); view.putBoolean("guildMaster", currentGuild != null && currentGuild.canOperate(player.getUUID()));
        UUID hunterId = parseUuid(hunterKey); SocietyHunterProfile hunter = hunterId == null ? null : societyData.getHunterProfile(hunterId);
        if (hunter != null && currentGuild != null && currentGuild.canOperate(player.getUUID())) {
            // Reading the dossier may fill in missing NPC dossier fields, in which case the
            // society store is marked dirty.
            if (HunterReputationManager.ensureNpcDossier(hunter)) societyData.setDirty();
            GuildData affiliation = hunter.slrGuildId == null ? null : slrData.getGuild(hunter.slrGuildId); GuildTeam team = affiliation == null ? null : affiliation.getTeamForHunter(hunter.hunterId);
            // Affiliation name: the current guild's name, else Independent, else Free Agent, else
            // the canonical guild name, else External.
            String affiliationName = affiliation != null ? affiliation.name : hunter.isIndependent() ? "Independent" : hunter.isFreeAgent() ? "Free Agent" : (hunter.canonicalGuildName == null || hunter.canonicalGuildName.isBlank() ? "External" : hunter.canonicalGuildName);
            view.putBoolean("found", true); view.putString("key", hunter.hunterId.toString()); view.putString("name", hunter.name == null ? "Unknown Hunter" : hunter.name); view.putString("rank", hunter.rank == null ? "E" : hunter.rank); view.putString("class", hunter.hunterClass == null ? "Fighter" : hunter.hunterClass); view.putString("country", hunter.country == null || hunter.country.isBlank() ? "Unknown" : hunter.country); view.putString("affiliation", affiliationName); view.putString("team", team == null ? "Unassigned" : team.name); view.putBoolean("ownGuild", hunter.slrGuildId != null && hunter.slrGuildId.equals(currentGuild.id)); view.putBoolean("freeAgent", hunter.isFreeAgent()); view.putBoolean("independent", hunter.isIndependent()); view.putBoolean("canonical", hunter.canonical); view.putBoolean("nationalLevel", hunter.nationalLevel); view.putInt("worldRank", HunterWorldLeaderboard.rankOf(player.serverLevel(), hunter.hunterId)); view.putInt("level", hunter.level); view.putLong("xp", hunter.xp); view.putLong("power", hunter.power); view.putLong("awakeningPower", hunter.awakeningPower); view.putLong("powerCeiling", hunter.powerCeiling); view.putInt("potential", hunter.potential); view.putLong("salary", hunter.dailySalary); view.putLong("marketValue", hunter.marketValue); view.putInt("salarySatisfaction", hunter.salarySatisfaction); view.putLong("raids", hunter.raids); view.putLong("wins", hunter.wins); view.putLong("losses", hunter.losses); view.putLong("training", hunter.trainingSessions); view.putInt("injuries", hunter.totalInjuries); view.putInt("injuryDays", hunter.injuryDaysRemaining); view.putInt("daysSinceRaid", hunter.daysSinceRaid); view.putInt("lastGateRank", hunter.lastGateRank); view.putString("lastOutcome", hunter.lastOutcome == null ? "none" : hunter.lastOutcome); view.putString("lifeStatus", hunter.status == null ? "ACTIVE" : hunter.status.name()); view.putString("operationalState", hunter.operationalState == null ? "IDLE" : hunter.operationalState.name()); putHealth(view, hunter); view.putString("healthSeverity", healthSeverity(hunter)); view.putString("recovery", hunter.status == HunterLifeStatus.DEAD ? "N/A" : hunter.injuryDaysRemaining > 0 ? hunter.injuryDaysRemaining + " day(s)" : "Ready"); view.putString("injuryType", hunter.injuryType == null || hunter.injuryType.isBlank() ? "None" : hunter.injuryType); view.putString("injurySeverity", hunter.injurySeverity == null ? "NONE" : hunter.injurySeverity.name()); view.putDouble("mortalityRisk", Math.max(0D, Math.min(1D, hunter.injuryMortalityRisk))); view.putInt("injuryOriginalDays", Math.max(0, hunter.injuryOriginalDays)); view.putLong("injuryStartedCycle", Math.max(0L, hunter.injuryStartedCycle)); view.putString("staffRole", hunter.staffRole == null || hunter.staffRole.isBlank() ? "None" : hunter.staffRole); view.putLong("miningOperations", Math.max(0L, hunter.miningOperations)); view.putLong("crystalsMined", Math.max(0L, hunter.crystalsMined)); view.putString("skin", HunterAppearanceResolver.skinKey(hunter)); ListTag careerHistory = new ListTag(); for (String event : hunter.careerHistory()) { CompoundTag historyRow = new CompoundTag(); historyRow.putString("text", event); careerHistory.add(historyRow); } view.put("careerHistory", careerHistory);
            view.putInt("publicReputation", hunter.publicReputation); view.putString("publicTier", HunterReputationManager.npcTier(hunter.publicReputation)); view.putInt("professionalReputation", hunter.professionalReputation); view.putString("professionalTier", HunterReputationManager.professionalTier(hunter.professionalReputation)); view.putInt("guildStanding", hunter.guildStanding); view.putInt("reliability", hunter.reliability); view.putString("reliabilityTier", HunterReputationManager.reliabilityTier(hunter.reliability)); view.putInt("morality", hunter.morality); view.putString("conductTier", HunterReputationManager.conductTier(hunter.morality)); view.putLong("reputationGained", hunter.reputationGained); view.putLong("reputationLost", hunter.reputationLost); view.putInt("ambition", hunter.ambition); view.putInt("loyalty", hunter.loyalty); view.putInt("aggression", hunter.aggression); view.putInt("greed", hunter.greed); view.putInt("bravery", hunter.bravery); view.putInt("discipline", hunter.discipline); view.putString("traits", String.join("  •  ", HunterReputationManager.npcTraits(hunter))); view.putLong("createdCycle", hunter.createdCycle); view.putLong("freeAgentSinceCycle", hunter.freeAgentSinceCycle); view.putString("formerGuild", hunter.formerGuildName == null || hunter.formerGuildName.isBlank() ? "None" : hunter.formerGuildName); view.putLong("publicContracts", hunter.publicContracts); view.putLong("publicContractSuccesses", hunter.publicContractSuccesses); view.putBoolean("weaponProfile", hunter.weaponLoadoutAssigned); view.putString("weaponStyle", hunter.weaponStyle == null || hunter.weaponStyle.isBlank() ? "Unknown" : hunter.weaponStyle); view.putString("mainWeapon", hunter.mainWeaponId == null || hunter.mainWeaponId.isBlank() ? "None" : hunter.mainWeaponId); view.putString("offWeapon", hunter.offWeaponId == null || hunter.offWeaponId.isBlank() ? "None" : hunter.offWeaponId); view.putInt("equipmentTier", hunter.equipmentTier); view.putInt("equipmentQuality", hunter.equipmentQuality); view.putLong("equipmentPowerBonus", hunter.equipmentPowerBonus);
            view.putBoolean("combatProfile", hunter.combatProfileAssigned); view.putString("combatPersonality", hunter.combatPersonality == null || hunter.combatPersonality.isBlank() ? "Unknown" : hunter.combatPersonality); view.putString("combatStrategy", hunter.combatStrategy == null || hunter.combatStrategy.isBlank() ? "Unknown" : hunter.combatStrategy); view.putString("combatSkills", hunter.combatSkillLoadout == null || hunter.combatSkillLoadout.isBlank() ? "None" : hunter.combatSkillLoadout); view.putString("mageSpecialization", hunter.mageSpecialization == null || hunter.mageSpecialization.isBlank() ? "None" : hunter.mageSpecialization); view.putInt("combatFatigue", hunter.combatFatigue); view.putLong("combatSkillsUsed", hunter.combatSkillsUsed); view.putLong("combatMajorSkillsUsed", hunter.combatMajorSkillsUsed);
            // Transfer fields start as not transferable, with an ask of market value floored at 1
            // and availability YOUR GUILD or UNAVAILABLE. The block below replaces them only for
            // hunters of another guild.
            view.putBoolean("externalGuildHunter", affiliation != null && !affiliation.id.equals(currentGuild.id)); view.putBoolean("transferable", false); view.putLong("transferAsk", Math.max(1L, hunter.marketValue)); view.putInt("transferInterest", 0); view.putString("transferAvailability", view.getBoolean("ownGuild") ? "YOUR GUILD" : "UNAVAILABLE"); view.putString("openNegotiationId", "");
            if (affiliation != null && !affiliation.id.equals(currentGuild.id)) {
                // The first scout entry for this hunter supplies the transfer terms. The first
                // open offer for this hunter in this guild's open list supplies the negotiation
                // fields.
                for (HunterTransferMarket.PlayerScoutEntry entry : HunterTransferMarket.scoutForPlayer(currentGuild, slrData, societyData, affiliation.name)) if (entry.hunterId().equals(hunter.hunterId)) { view.putBoolean("transferable", entry.transferable()); view.putLong("transferAsk", Math.max(1L, entry.estimatedAsk())); view.putInt("transferInterest", entry.interestScore()); view.putString("transferAvailability", entry.availability()); break; }
                for (TransferOffer offer : HunterTransferMarket.openOffersForGuild(currentGuild.id, societyData)) if (hunter.hunterId.equals(offer.hunterId) && offer.isOpen()) { view.putString("openNegotiationId", offer.shortId()); view.putLong("openNegotiationAmount", offer.amount); view.putString("openNegotiationStatus", offer.status == null ? "OPEN" : offer.status.name()); view.putLong("salaryOffer", offer.salaryOffer); view.putLong("signingBonus", offer.signingBonus); view.putLong("hunterDemandSalary", offer.hunterDemandSalary); view.putLong("hunterDemandBonus", offer.hunterDemandBonus); view.putInt("competingGuilds", offer.competingGuilds); break; }
            }
        } else view.putString("message", hunter == null ? "Hunter dossier unavailable." : "Guild Master access is required to inspect NPC Hunter dossiers.");
        root.put("view", view);
    }

    /**
     * Finance page: payroll and roster value summed over hunters that have profiles, counters over
     * recent operations, and an account view that depends on who owns the guild.
     */
    private static void writeFinances(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData societyData, SocietyPlayerProfile playerProfile) {
        CompoundTag view = new CompoundTag(); view.putLong("playerGold", PlayerGuildFunds.balance(player));
        if (guild == null) { view.putBoolean("hasGuild", false); root.put("view", view); return; }
        // owner uses isOwner, the profile role test.
        view.putBoolean("hasGuild", true); view.putBoolean("owner", isOwner(playerProfile, guild)); view.putString("name", guild.name); long payroll = 0; long rosterValue = 0;
        for (GuildHunter hunter : guild.hunters) { SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id); if (hp == null) continue; payroll += Math.max(0L, hp.dailySalary); rosterValue += Math.max(0L, hp.marketValue); }
        view.putLong("payroll", payroll); view.putLong("rosterValue", rosterValue);
        long recentRaids = 0, recentMining = 0, recentCrystals = 0, recentInjuries = 0, recentDeaths = 0, recentAssists = 0, recentGold = 0, recentXp = 0;
        // Up to 360 recent operations are tallied. Any type containing MINING counts as mining,
        // and every other type, blank included, counts as a raid. Negative crystals, injuries,
        // deaths, gold and xp are counted as 0.
        for (GuildOperationRecord op : societyData.recentOperations(guild.id, 360)) { if (op == null) continue; String type = op.type == null ? "" : op.type.toUpperCase(Locale.ROOT); if (type.contains("MINING")) recentMining++; else recentRaids++; recentCrystals += Math.max(0, op.crystals); recentInjuries += Math.max(0, op.injuries); recentDeaths += Math.max(0, op.deaths); if (op.playerAssisted) recentAssists++; recentGold += Math.max(0L, op.gold); recentXp += Math.max(0L, op.xp); }
        view.putLong("recentRaids", recentRaids); view.putLong("recentMining", recentMining); view.putLong("recentCrystals", recentCrystals); view.putLong("recentInjuries", recentInjuries); view.putLong("recentDeaths", recentDeaths); view.putLong("recentAssists", recentAssists); view.putLong("recentGold", recentGold); view.putLong("recentXp", recentXp);
        // NPC guilds report their economic lifecycle; player-owned guilds report their own account totals.
        SocietyGuildProfile gp = societyData.getProfile(guild.id);
        // A guild takes the NPC branch only when it is not player owned and has a society profile;
        // otherwise the economy account totals are shown.
        boolean playerOwned = GuildTreasuryManager.isPlayerOwned(guild.id, societyData);
        if (!playerOwned && gp != null) {
            view.putBoolean("npcEconomy", true);
            view.putLong("treasury", GuildTreasuryManager.balance(guild, societyData));
            view.putString("health", String.valueOf(gp.financialHealth));
            view.putLong("income", gp.totalIncome);
            view.putLong("expenses", gp.totalExpenses);
            view.putLong("raidIncome", gp.totalRaidIncome);
            view.putLong("raidCosts", gp.totalRaidCosts);
            view.putLong("payrollPaid", gp.totalPayrollPaid);
            view.putLong("recruitmentSpent", gp.totalRecruitmentSpent);
            view.putLong("transferSpent", gp.totalTransferSpent);
            view.putLong("transferIncome", gp.totalTransferIncome);
            view.putInt("declinePressure", gp.declinePressure);
            // Stability mirrors decline pressure: pressure 30 gives 70, and pressure above 100
            // gives 0.
            view.putInt("stability", Math.max(0, 100 - gp.declinePressure));
            view.putInt("declineDays", gp.declineDays);
            view.putLong("membersLost", gp.membersLost);
            view.putInt("levelsLost", gp.guildLevelsLost);
            view.putString("lastDepartedHunter", gp.lastDepartedHunter == null ? "" : gp.lastDepartedHunter);
            view.putString("lifecycle", gp.lastLifecycleOutcome == null ? "stable" : gp.lastLifecycleOutcome);
        } else {
            view.putBoolean("npcEconomy", false);
            view.putLong("treasury", GuildTreasuryManager.balance(guild, societyData));
            GuildEconomyAccount account = societyData.getOrCreateGuildEconomyAccount(guild.id);
            if (account != null) {
                view.putLong("deposits", account.totalDeposits);
                view.putLong("withdrawals", account.totalWithdrawals);
                view.putLong("crystalSales", account.totalCrystalSales);
                view.putLong("operationSpent", account.totalOperationSpent);
                view.putLong("marketSpent", account.totalMarketSpent);
                view.putLong("marketIncome", account.totalMarketIncome);
            }
        }
        root.put("view", view);
    }

    /**
     * Storage page: the linked storage network, its contents grouped and sorted, the warehouse
     * rooms, and per-rank crystal counts with sale values.
     */
    private static void writeStorage(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        if (guild == null) {
            view.putBoolean("hasGuild", false);
            root.put("view", view);
            return;
        }
        view.putBoolean("hasGuild", true);
        view.putString("name", guild.name == null ? "Guild" : guild.name);
        // All capacity figures and the item list come from this one snapshot object.
        GuildStorageManager.NetworkSnapshot network = GuildStorageManager.snapshot(player.getServer(), guild);
        view.putInt("capacity", network.totalSlots());
        view.putInt("usedSlots", network.usedSlots());
        view.putInt("coreCapacity", network.coreSlots());
        view.putInt("coreUsedSlots", network.coreUsedSlots());
        view.putInt("linkedContainers", network.linkedContainers());
        view.putInt("onlineContainers", network.onlineContainers());
        view.putInt("physicalSlots", network.physicalSlots());
        view.putInt("physicalUsedSlots", network.physicalUsedSlots());
        int totalItems = 0;
        Map<String, CompoundTag> grouped = new LinkedHashMap<>();
        // Null and empty stacks are skipped before anything is counted.
        for (ItemStack stack : network.stacks()) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            totalItems += stack.getCount();
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            int crystalRank = GuildStorageManager.crystalRank(stack);
            String displayName = stack.getHoverName().getString();
            // The grouping key joins item id, shown name and crystal rank, so renamed items and
            // crystals of different ranks stay on separate rows while identical stacks merge.
            // Example: three stacks of 64 and one of 10 of the same item give one row with count
            // 202 and stacks 4.
            String key = itemId + "|" + displayName + "|" + crystalRank;
            CompoundTag row = grouped.get(key);
            if (row == null) {
                row = new CompoundTag();
                row.putString("name", displayName);
                row.putString("itemId", itemId);
                row.putInt("count", 0);
                row.putInt("crystalRank", crystalRank);
                row.putInt("stacks", 0);
                grouped.put(key, row);
            }
            row.putInt("count", row.getInt("count") + stack.getCount());
            row.putInt("stacks", row.getInt("stacks") + 1);
        }
        List<CompoundTag> groupedRows = new ArrayList<>(grouped.values());
        // Crystals sort first, by rank ascending. Items with crystal rank 0 or less sort as 99,
        // after them, and ties are ordered by name ignoring case.
        groupedRows.sort(Comparator.comparingInt((CompoundTag row) -> row.getInt("crystalRank") <= 0 ? 99 : row.getInt("crystalRank"))
                .thenComparing(row -> row.getString("name"), String.CASE_INSENSITIVE_ORDER));
        ListTag contents = new ListTag();
        for (CompoundTag row : groupedRows) {
            contents.add(row);
        }
        view.putInt("uniqueResources", groupedRows.size());
        view.putInt("totalItems", totalItems);
        view.put("contents", contents);
        int warehouseRooms = 0;
        if (societyData != null) {
            GuildHeadquarters hq = societyData.getHeadquarters(guild.id);
            // Warehouse rooms count only when the headquarters is online and has a defined
            // territory.
            if (hq != null && hq.online && hq.hasTerritory()) {
                warehouseRooms = hq.roomCount(HeadquartersRoomType.STORAGE);
            }
        }
        view.putInt("warehouseRooms", warehouseRooms);
        view.putBoolean("warehouseLinked", warehouseRooms > 0);
        ListTag crystals = new ListTag();
        // Ranks 1 to 6 are all listed, zero counts included. saleValue is the unit value times the
        // guild's count, so a unit value of 40 with 12 crystals gives 480.
        for (int rank = 1; rank <= 6; rank++) {
            CompoundTag row = new CompoundTag();
            row.putInt("rank", rank);
            row.putString("rankLabel", GuildStorageManager.rankLabel(rank));
            int guildCount = GuildStorageManager.countCrystals(player.getServer(), guild, rank);
            row.putInt("count", guildCount);
            row.putInt("playerCount", GuildStorageManager.countPlayerCrystals(player, rank));
            row.putLong("unitGold", EconomyBalance.crystalValue(rank));
            row.putLong("saleValue", EconomyBalance.crystalValue(rank) * guildCount);
            crystals.add(row);
        }
        view.put("crystals", crystals);
        root.put("view", view);
    }

    /**
     * The market manager fills the shop view itself.
     */
    private static void writeShop(CompoundTag root, ServerPlayer player, SocietyPlayerProfile profile, GuildSavedData slrData, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        HunterMarketManager.writeSnapshot(view, player, profile, slrData, societyData);
        root.put("view", view);
    }

    /**
     * Debug page: world counts, the player's own guild summary, a searchable hunter list, gate
     * spawn diagnostics and, once the player has run one, their last self-test report.
     */
    private static void writeDebug(CompoundTag root, ServerPlayer player, GuildSavedData slrData, HunterSocietySavedData societyData, String search) {
        CompoundTag view = new CompoundTag();
        view.putBoolean("operator", player.createCommandSourceStack().hasPermission(2));
        view.putInt("guilds", societyData.allProfiles().size());
        view.putInt("totalGuilds", slrData.getLeaderboard().size());
        view.putInt("hunters", societyData.allHunterProfiles().size());
        view.putInt("freeAgents", FreeAgentMarket.count(societyData));
        view.putLong("cycle", societyData.getSimulationCycle());
        GuildData ownGuild = PlayerGuildMembership.currentGuild(player, slrData);
        // The profile is looked up without creating one, so reputation and the acquisition cycle
        // fall back to 0 and -1 when it is missing.
        SocietyPlayerProfile ownPlayerProfile = societyData.getPlayerProfile(player.getUUID());
        CompoundTag guildDebug = new CompoundTag();
        guildDebug.putBoolean("hasGuild", ownGuild != null);
        if (ownGuild != null) {
            guildDebug.putString("key", ownGuild.id.toString());
            guildDebug.putString("name", ownGuild.name == null ? "Guild" : ownGuild.name);
            guildDebug.putInt("level", ownGuild.level);
            guildDebug.putLong("xp", Math.max(0L, ownGuild.xp));
            guildDebug.putInt("clears", Math.max(0, ownGuild.totalClears));
            guildDebug.putInt("worldRank", findRank(ownGuild.id, slrData));
            // funds here is the player's own gold, not a guild treasury.
            guildDebug.putLong("funds", PlayerGuildFunds.balance(player));
            guildDebug.putInt("reputation", ownPlayerProfile == null ? 0 : ownPlayerProfile.guildReputation);
            guildDebug.putLong("lastAcquisitionCycle", ownPlayerProfile == null ? -1L : ownPlayerProfile.lastGuildAcquisitionCycle);
            guildDebug.putBoolean("owner", player.getUUID().equals(ownGuild.ownerUUID));
        }
        view.put("myGuild", guildDebug);
        String hunterSearch = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        List<SocietyHunterProfile> debugPopulation = new ArrayList<>();
        for (SocietyHunterProfile hp : societyData.allHunterProfiles()) {
            if (hp == null) continue;
            // The guild name used by the search comes from the hunter's guild id; an id that
            // cannot be found searches as an empty guild name.
            GuildData affiliation = hp.slrGuildId == null ? null : slrData.getGuild(hp.slrGuildId);
            String guildName = affiliation == null ? "" : (affiliation.name == null ? "" : affiliation.name);
            String affiliationName = hp.affiliationStatus == null ? "" : hp.affiliationStatus.name();
            if (!hunterSearch.isBlank()) {
                // The search matches against one lowercase string joining name, guild, rank,
                // class, country and affiliation, so "mage" finds a hunter whose name or class
                // contains it.
                String haystack = ((hp.name == null ? "" : hp.name) + " " + guildName + " " + (hp.rank == null ? "" : hp.rank) + " " + (hp.hunterClass == null ? "" : hp.hunterClass) + " " + (hp.country == null ? "" : hp.country) + " " + affiliationName).toLowerCase(Locale.ROOT);
                if (!haystack.contains(hunterSearch)) {
                    continue;
                }
            }
            debugPopulation.add(hp);
        }
        // Sorting by lowercase name and then by UUID gives a repeatable order, so for the same
        // data the limit cuts the same hunters each time.
        debugPopulation.sort(Comparator.comparing((SocietyHunterProfile hp) -> hp.name == null ? "" : hp.name.toLowerCase(Locale.ROOT)).thenComparing(hp -> hp.hunterId.toString()));
        view.putInt("hunterRowsTotal", debugPopulation.size());
        view.putInt("hunterRowsLimit", DEBUG_HUNTER_RESULT_LIMIT);
        view.putString("hunterSearch", search == null ? "" : search);
        ListTag debugHunters = new ListTag();
        // Only the first DEBUG_HUNTER_RESULT_LIMIT sorted matches become rows: 450 matches send
        // 300 rows with hunterRowsTotal 450.
        int shown = Math.min(DEBUG_HUNTER_RESULT_LIMIT, debugPopulation.size());
        for (int i = 0; i < shown; i++) {
            SocietyHunterProfile hp = debugPopulation.get(i);
            GuildData affiliation = hp.slrGuildId == null ? null : slrData.getGuild(hp.slrGuildId);
            CompoundTag row = new CompoundTag();
            row.putString("key", hp.hunterId.toString());
            row.putString("name", hp.name == null ? "Unknown Hunter" : hp.name);
            row.putString("rank", hp.rank == null ? "E" : hp.rank);
            row.putString("class", hp.hunterClass == null ? "Fighter" : hp.hunterClass);
            row.putString("guild", affiliation == null ? "" : (affiliation.name == null ? "Guild" : affiliation.name));
            row.putString("affiliation", hp.affiliationStatus == null ? "UNKNOWN" : hp.affiliationStatus.name());
            row.putString("country", hp.country == null ? "" : hp.country);
            row.putBoolean("canonical", hp.canonical);
            // dead compares the status name with the text DEAD.
            row.putBoolean("dead", hp.status != null && "DEAD".equals(hp.status.name()));
            row.putBoolean("ownGuild", ownGuild != null && ownGuild.id.equals(hp.slrGuildId));
            row.putBoolean("operatorOverride", hp.operatorAffiliationOverride);
            row.putInt("level", hp.level);
            row.putLong("xp", hp.xp);
            row.putLong("power", hp.power);
            row.putLong("awakeningPower", hp.awakeningPower);
            row.putLong("powerCeiling", hp.powerCeiling);
            row.putInt("potential", hp.potential);
            row.putLong("salary", hp.dailySalary);
            row.putLong("marketValue", hp.marketValue);
            row.putInt("publicReputation", hp.publicReputation);
            row.putInt("professionalReputation", hp.professionalReputation);
            row.putInt("guildStanding", hp.guildStanding);
            row.putInt("reliability", hp.reliability);
            row.putInt("morality", hp.morality);
            row.putInt("ambition", hp.ambition);
            row.putInt("loyalty", hp.loyalty);
            row.putInt("greed", hp.greed);
            row.putInt("aggression", hp.aggression);
            row.putInt("bravery", hp.bravery);
            row.putInt("discipline", hp.discipline);
            row.putInt("injuryDays", hp.injuryDaysRemaining);
            row.putString("state", hp.operationalState == null ? "IDLE" : hp.operationalState.name());
            debugHunters.add(row);
        }
        view.put("hunterRows", debugHunters);
        GateSpawnDiagnostics.Snapshot gateDebug =
            GateSpawnDiagnostics.snapshot(player.getServer());
        CompoundTag gateDebugTag = new CompoundTag();
        gateDebugTag.putInt("active", gateDebug.activeGates());
        gateDebugTag.putLong("siteSearches", gateDebug.siteSearches());
        gateDebugTag.putLong("siteSuccesses", gateDebug.siteSuccesses());
        gateDebugTag.putLong("siteFailures", gateDebug.siteFailures());
        gateDebugTag.putLong("spawnCalls", gateDebug.naturalSpawnCalls());
        gateDebugTag.putLong("spawnSuccesses", gateDebug.naturalSpawnSuccesses());
        gateDebugTag.putLong("rankE", gateDebug.rankE());
        gateDebugTag.putLong("rankD", gateDebug.rankD());
        gateDebugTag.putLong("rankC", gateDebug.rankC());
        gateDebugTag.putLong("rankB", gateDebug.rankB());
        gateDebugTag.putLong("rankA", gateDebug.rankA());
        gateDebugTag.putLong("rankS", gateDebug.rankS());
        gateDebugTag.putLong("lastAttemptGameTime", gateDebug.lastAttemptGameTime());
        gateDebugTag.putLong("ticksSinceLastAttempt", gateDebug.ticksSinceLastAttempt());
        gateDebugTag.putString("lastResult", gateDebug.lastResult());
        // These four spawn figures are written as literals under their key names; this method does
        // not read them from anywhere else.
        gateDebugTag.putInt("siteAttemptsPerPass", 32);
        gateDebugTag.putInt("normalMinDistance", 120);
        gateDebugTag.putInt("normalMaxDistance", 420);
        gateDebugTag.putInt("minGateSpacing", 96);
        view.put("gateDebug", gateDebugTag);
        // No report key is written until this player has run a self-test.
        HunterSocietySelfTest.Report report = LAST_REPORTS.get(player.getUUID());
        if (report != null) {
            CompoundTag reportTag = new CompoundTag();
            reportTag.putInt("days", report.days());
            reportTag.putInt("passed", report.passed());
            reportTag.putInt("failed", report.failed());
            reportTag.putLong("cycleBefore", report.cycleBefore());
            reportTag.putLong("cycleAfter", report.cycleAfter());
            reportTag.putDouble("levelBefore", report.avgHunterLevelBefore());
            reportTag.putDouble("levelAfter", report.avgHunterLevelAfter());
            reportTag.putDouble("powerBefore", report.avgHunterPowerBefore());
            reportTag.putDouble("powerAfter", report.avgHunterPowerAfter());
            ListTag checks = new ListTag();
            for (HunterSocietySelfTest.Result result : report.checks()) {
                CompoundTag check = new CompoundTag();
                check.putString("name", result.name());
                check.putBoolean("passed", result.passed());
                check.putString("detail", result.detail());
                checks.add(check);
            }
            reportTag.put("checks", checks);
            view.put("report", reportTag);
        }
        root.put("view", view);
    }

    /**
     * True when there is a guild and the profile role is OWNER. It does not compare the profile's
     * guild with the guild passed in.
     */
    private static boolean isOwner(SocietyPlayerProfile playerProfile, GuildData guild) {
        return guild != null && playerProfile != null && playerProfile.role == PlayerGuildRole.OWNER;
    }

    /**
     * Linear scan of the full leaderboard for the 1-based position, with 0 meaning the guild is
     * absent. Example: on a leaderboard of three, the guild in second place returns 2.
     */
    private static int findRank(UUID guildId, GuildSavedData slrData) {
        List<GuildData> full = slrData.getLeaderboard();
        for (int i = 0; i < full.size(); i++) {
            if (full.get(i).id.equals(guildId)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Owner, vice master and officer all get the GUILD_MASTER hub, and other members get RANKER.
     * Without a guild the career path decides: RANKER stays RANKER, GUILD_MASTER maps to
     * GUILD_SETUP, and unchosen or missing maps to CHOICE.
     */
    private static String resolveHubMode(ServerPlayer player, SocietyPlayerProfile profile, GuildData guild) {
        if (guild != null && (player.getUUID().equals(guild.ownerUUID) || (profile != null && (profile.role == PlayerGuildRole.VICE_MASTER || profile.role == PlayerGuildRole.OFFICER)))) {
            return "GUILD_MASTER";
        }
        if (guild != null) {
            return "RANKER";
        }
        PlayerCareerPath path = profile == null || profile.careerPath == null ? PlayerCareerPath.UNCHOSEN : profile.careerPath;
        return switch (path) {
            case RANKER -> "RANKER";
            case GUILD_MASTER -> "GUILD_SETUP";
            default -> "CHOICE";
        };
    }

    /**
     * Each mode has its own allowed tab list, and anything outside it falls back to a default.
     * CHOICE and GUILD_SETUP ignore the request entirely. Guild masters on a tablet lose
     * recruitment, transfers, finances, storage, management and headquarters; on a computer or
     * with no device they get the full list. Both device cases map my_guild to hunters.
     */
    private static String resolveTabForMode(String mode, String requested, boolean affiliated, String accessMode) {
        String access = normalizeAccess(accessMode);
        if ("CHOICE".equals(mode)) {
            return "path";
        }
        if ("GUILD_SETUP".equals(mode)) {
            return "create_guild";
        }
        if ("GUILD_MASTER".equals(mode)) {
            if ("TABLET".equals(access)) {
                return switch (requested) {
                    case "profile", "hunter_profile", "guild_profile", "directory", "hunters", "infirmary", "teams", "gates", "emergency", "partnerships", "shop", "ranking", "contacts", "debug" -> requested;
                    case "my_guild" -> "hunters";
                    default -> "overview";
                };
            }
            return switch (requested) {
                case "profile", "hunter_profile", "guild_profile", "directory", "hunters", "infirmary", "teams", "gates", "emergency", "partnerships", "recruitment", "transfers", "finances", "storage", "shop", "ranking", "contacts", "management", "headquarters", "debug" -> requested;
                case "my_guild" -> "hunters";
                default -> "overview";
            };
        }
        // Affiliated non-masters get directory redirected to my_guild. They have guild_raids and
        // my_team, where unaffiliated rankers have raids and directory.
        if (affiliated) {
            return switch (requested) {
                case "profile", "guild_profile", "ranking", "contacts", "my_guild", "my_team", "guild_raids", "emergency", "partnerships", "offers", "shop", "career", "debug" -> requested;
                case "directory" -> "my_guild";
                default -> "overview";
            };
        }
        // Unaffiliated players at a computer fall back to create_guild instead of overview, and
        // cannot open offers, raids, career or shop there.
        if ("COMPUTER".equals(access)) {
            return switch (requested) {
                case "create_guild", "profile", "guild_profile", "ranking", "contacts", "directory", "emergency", "debug" -> requested;
                default -> "create_guild";
            };
        }
        return switch (requested) {
            case "profile", "guild_profile", "ranking", "contacts", "directory", "offers", "raids", "emergency", "shop", "career", "debug" -> requested;
            default -> "overview";
        };
    }

    /**
     * Matching ignores case and tolerates null, because equalsIgnoreCase on the literal returns
     * false for null. Anything unrecognised becomes NONE.
     */
    private static String normalizeAccess(String accessMode) {
        if ("COMPUTER".equalsIgnoreCase(accessMode)) {
            return "COMPUTER";
        }
        if ("TABLET".equalsIgnoreCase(accessMode)) {
            return "TABLET";
        }
        return "NONE";
    }

    /**
     * Actions that need the Guild Computer. Names are compared after performAction upper-cases
     * them, and since the check runs before dispatch, adding a name here restricts that action at
     * once.
     */
    private static boolean requiresComputer(String action) {
        return switch (action) {
            case "RENAME_GUILD",
                "TRANSFER_OWNERSHIP",
                "DISBAND_GUILD",
                "INVITE_PLAYER",
                "KICK_PLAYER_MEMBER",
                "PROMOTE_PLAYER_MEMBER",
                "DEMOTE_PLAYER_MEMBER",
                "CYCLE_PLAYER_TEAM",
                "ASSIGN_PLAYER_TEAM",
                "REMOVE_PLAYER_TEAM",
                "APPROVE_TEAM_CHANGE_REQUEST",
                "DECLINE_TEAM_CHANGE_REQUEST",
                "DEPOSIT_GUILD_CRYSTALS",
                "WITHDRAW_GUILD_CRYSTALS",
                "ASSIGN_HQ_HUNTER",
                "UNASSIGN_HQ_HUNTER",
                "AUTO_ASSIGN_HQ",
                "CLEAR_HQ_ROOM",
                "SIGN_FREE_AGENT",
                "BUY_HUNTER",
                "SELL_HUNTER",
                "ACCEPT_TRANSFER",
                "REJECT_TRANSFER",
                "COUNTER_TRANSFER",
                "WITHDRAW_TRANSFER",
                "IMPROVE_TRANSFER_CONTRACT",
                "PROPOSE_GUILD_ACQUISITION",
                "COUNTER_GUILD_ACQUISITION",
                "ACCEPT_GUILD_ACQUISITION",
                "WITHDRAW_GUILD_ACQUISITION",
                "SET_ACQUISITION_MASTER_PLAN" -> true;
            default -> false;
        };
    }

    /**
     * Writes the "headquarters" compound for every tab. Without a guild only hasHQ is sent, and
     * with a guild but no headquarters inside is also false. Otherwise position, territory bounds
     * when defined, room counts per type and the number of assigned hunters follow.
     */
    private static void writeHeadquarters(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData data) {
        CompoundTag hqTag = new CompoundTag();
        if (guild == null) {
            hqTag.putBoolean("hasHQ", false);
            root.put("headquarters", hqTag);
            return;
        }
        GuildHeadquarters hq = data.getHeadquarters(guild.id);
        if (hq == null) {
            hqTag.putBoolean("hasHQ", false);
            hqTag.putBoolean("inside", false);
            root.put("headquarters", hqTag);
            return;
        }
        hqTag.putBoolean("hasHQ", true);
        hqTag.putBoolean("online", hq.online);
        hqTag.putString("dimension", hq.dimension);
        hqTag.putInt("x", hq.pos().getX());
        hqTag.putInt("y", hq.pos().getY());
        hqTag.putInt("z", hq.pos().getZ());
        hqTag.putInt("radius", hq.radius);
        hqTag.putBoolean("territoryDefined", hq.hasTerritory());
        if (hq.hasTerritory()) {
            hqTag.putInt("minX", hq.territoryMin().getX());
            hqTag.putInt("minY", hq.territoryMin().getY());
            hqTag.putInt("minZ", hq.territoryMin().getZ());
            hqTag.putInt("maxX", hq.territoryMax().getX());
            hqTag.putInt("maxY", hq.territoryMax().getY());
            hqTag.putInt("maxZ", hq.territoryMax().getZ());
        }
        hqTag.putInt("rooms", hq.roomCount());
        hqTag.putInt("trainingRooms", hq.roomCount(HeadquartersRoomType.TRAINING));
        hqTag.putInt("infirmaries", hq.roomCount(HeadquartersRoomType.INFIRMARY));
        hqTag.putInt("operationsRooms", hq.roomCount(HeadquartersRoomType.OPERATIONS));
        hqTag.putInt("storageRooms", hq.roomCount(HeadquartersRoomType.STORAGE));
        hqTag.putInt("dormitories", hq.roomCount(HeadquartersRoomType.DORMITORY));
        hqTag.putInt("recruitmentOffices", hq.roomCount(HeadquartersRoomType.RECRUITMENT));
        int assigned = 0;
        // Assigned hunters are summed over every room, storage rooms included.
        for (GuildHeadquartersRoom room : hq.rooms()) assigned += room.assignedCount();
        hqTag.putInt("assignedHunters", assigned);
        hqTag.putLong("establishedCycle", hq.establishedCycle);
        hqTag.putBoolean("inside", GuildHeadquartersManager.isInsideOwnHeadquarters(player));
        root.put("headquarters", hqTag);
    }

    /**
     * Infirmary page: infirmary room capacity and usage, then each living injured hunter of the
     * guild, sorted by severity.
     */
    private static void writeInfirmary(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        if (guild == null) {
            view.putBoolean("hasGuild", false);
            root.put("view", view);
            return;
        }
        view.putBoolean("hasGuild", true);
        view.putBoolean("owner", player.getUUID().equals(guild.ownerUUID));
        view.putLong("cycle", data.getSimulationCycle());

        // Infirmary rooms are counted only when the guild has a headquarters; without one all
        // three totals stay 0.
        GuildHeadquarters hq = data.getHeadquarters(guild.id);
        int infirmaryRooms = 0;
        int infirmaryCapacity = 0;
        int infirmaryAssigned = 0;
        if (hq != null) {
            for (GuildHeadquartersRoom room : hq.rooms()) {
                if (room.type != HeadquartersRoomType.INFIRMARY) continue;
                infirmaryRooms++;
                infirmaryCapacity += room.capacity();
                infirmaryAssigned += room.assignedCount();
            }
        }
        view.putInt("infirmaryRooms", infirmaryRooms);
        view.putInt("infirmaryCapacity", infirmaryCapacity);
        view.putInt("infirmaryAssigned", infirmaryAssigned);

        List<CompoundTag> rows = new ArrayList<>();
        int critical = 0;
        int severe = 0;
        long cycle = data.getSimulationCycle();
        for (GuildHunter guildHunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(guildHunter.id);
            if (profile == null || profile.status == HunterLifeStatus.DEAD) continue;
            // A hunter counts as injured when injury days are left or when the status is INJURED,
            // even at 0 days.
            boolean injured = profile.injuryDaysRemaining > 0 || profile.status == HunterLifeStatus.INJURED;
            if (!injured) continue;
            InjurySeverity severity = profile.injurySeverity == null ? InjurySeverity.MODERATE : profile.injurySeverity;
            // A missing or NONE severity is shown as MODERATE, so each listed hunter has a
            // severity above none.
            if (severity == InjurySeverity.NONE) severity = InjurySeverity.MODERATE;
            if (severity == InjurySeverity.CRITICAL) critical++;
            if (severity == InjurySeverity.SEVERE) severe++;

            CompoundTag row = new CompoundTag();
            row.putString("key", guildHunter.id.toString());
            String displayName = guildHunter.name == null || guildHunter.name.isBlank() ? profile.name : guildHunter.name;
            row.putString("name", displayName == null || displayName.isBlank() ? "Hunter" : displayName);
            row.putString("rank", profile.rank == null || profile.rank.isBlank() ? (guildHunter.rank == null ? "E" : guildHunter.rank) : profile.rank);
            row.putString("class", profile.hunterClass == null || profile.hunterClass.isBlank() ? (guildHunter.hunterClass == null ? "Hunter" : guildHunter.hunterClass) : profile.hunterClass);
            row.putString("severity", severity.name());
            row.putInt("severityLevel", severity.level());
            row.putString("injuryType", profile.injuryType == null || profile.injuryType.isBlank() ? "Combat injury" : profile.injuryType);
            row.putInt("days", Math.max(0, profile.injuryDaysRemaining));
            // originalDays is never below the days remaining: a stored original of 3 with 5 days
            // left shows 5.
            row.putInt("originalDays", Math.max(profile.injuryDaysRemaining, profile.injuryOriginalDays));
            row.putLong("startedCycle", profile.injuryStartedCycle);
            // recoveryCycle is the current cycle plus the days left, so cycle 100 with 4 days
            // gives 104.
            row.putLong("recoveryCycle", cycle + Math.max(0, profile.injuryDaysRemaining));
            double mortalityRisk = Math.max(0.0D, Math.min(1.0D, profile.injuryMortalityRisk));
            row.putDouble("mortalityRisk", mortalityRisk);
            row.putString("state", profile.operationalState == null ? "RECOVERING" : profile.operationalState.name());
            row.putString("lastOutcome", profile.lastOutcome == null ? "" : profile.lastOutcome);
            row.putInt("lastGateRank", Math.max(0, profile.lastGateRank));
            row.putString("lastGate", profile.lastGateRank <= 0 ? "" : DungeonExpansionCompatibility.rankLabel(profile.lastGateRank) + "-Rank");
            boolean infirmaryCare = false;
            if (hq != null) {
                // Infirmary care means the hunter's assigned headquarters room is an infirmary.
                GuildHeadquartersRoom assignedRoom = hq.assignedRoom(guildHunter.id);
                infirmaryCare = assignedRoom != null && assignedRoom.type == HeadquartersRoomType.INFIRMARY;
                if (infirmaryCare) row.putString("infirmaryRoom", assignedRoom.type.displayName());
            }
            row.putBoolean("infirmaryCare", infirmaryCare);
            // Infirmary care lowers the mortality risk of critical injuries
            row.putDouble("effectiveMortalityRisk", infirmaryCare && severity == InjurySeverity.CRITICAL ? mortalityRisk * 0.28D : mortalityRisk);
            rows.add(row);
        }
        // Most severe first, then longest recovery, then by name
        rows.sort((first, second) -> {
            // Example: a CRITICAL hunter comes before a SEVERE one regardless of days, and of two
            // SEVERE hunters with 6 and 2 days, the one with 6 comes first.
            int severityCompare = Integer.compare(second.getInt("severityLevel"), first.getInt("severityLevel"));
            if (severityCompare != 0) return severityCompare;
            int dayCompare = Integer.compare(second.getInt("days"), first.getInt("days"));
            if (dayCompare != 0) return dayCompare;
            return first.getString("name").compareToIgnoreCase(second.getString("name"));
        });
        ListTag injured = new ListTag();
        for (CompoundTag row : rows) injured.add(row);
        view.put("injured", injured);
        view.putInt("injuredCount", rows.size());
        view.putInt("criticalCount", critical);
        view.putInt("severeCount", severe);
        root.put("view", view);
    }

    /**
     * Headquarters planner page: territory size, room counts and bonuses, each room with its
     * capacity and effect, and each guild hunter with the room they are assigned to.
     */
    private static void writeHeadquartersPage(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData data) {
        CompoundTag view = new CompoundTag();
        if (guild == null) {
            view.putBoolean("hasGuild", false);
            root.put("view", view);
            return;
        }
        view.putBoolean("hasGuild", true);
        view.putBoolean("owner", player.getUUID().equals(guild.ownerUUID));
        GuildHeadquarters hq = data.getHeadquarters(guild.id);
        if (hq == null) {
            view.putBoolean("hasHQ", false);
            root.put("view", view);
            return;
        }
        view.putBoolean("hasHQ", true);
        view.putBoolean("online", hq.online);
        view.putBoolean("territoryDefined", hq.hasTerritory());
        view.putString("dimension", hq.dimension);
        view.putInt("computerX", hq.pos().getX());
        view.putInt("computerY", hq.pos().getY());
        view.putInt("computerZ", hq.pos().getZ());
        if (hq.hasTerritory()) {
            // Bounds are inclusive, so a territory from x 10 to x 19 is 10 blocks wide.
            int width = hq.territoryMax().getX() - hq.territoryMin().getX() + 1;
            int height = hq.territoryMax().getY() - hq.territoryMin().getY() + 1;
            int depth = hq.territoryMax().getZ() - hq.territoryMin().getZ() + 1;
            view.putInt("territoryWidth", width);
            view.putInt("territoryHeight", height);
            view.putInt("territoryDepth", depth);
        }
        view.putInt("trainingRooms", hq.roomCount(HeadquartersRoomType.TRAINING));
        view.putInt("infirmaries", hq.roomCount(HeadquartersRoomType.INFIRMARY));
        view.putInt("operationsRooms", hq.roomCount(HeadquartersRoomType.OPERATIONS));
        view.putInt("storageRooms", hq.roomCount(HeadquartersRoomType.STORAGE));
        view.putInt("dormitories", hq.roomCount(HeadquartersRoomType.DORMITORY));
        view.putInt("recruitmentOffices", hq.roomCount(HeadquartersRoomType.RECRUITMENT));
        // The recruitment bonus flags come from the planner, not from the room count above.
        view.putBoolean("recruitmentBonus", HeadquartersPlannerManager.hasRecruitmentOffice(guild.id, data));
        view.putInt("recruitmentInterestBonus", HeadquartersPlannerManager.recruitmentInterestBonus(guild.id, data));
        ListTag rooms = new ListTag();
        int totalCapacity = 0;
        int totalAssigned = 0;
        int index = 1;
        for (GuildHeadquartersRoom room : hq.rooms()) {
            CompoundTag row = new CompoundTag();
            row.putString("key", room.id.toString());
            row.putString("type", room.type.name());
            // The number after the type counts all rooms in iteration order, not per type, so a
            // second training room listed fourth is labeled "#4".
            row.putString("label", room.type.displayName() + " #" + index++);
            row.putInt("assigned", room.assignedCount());
            row.putInt("capacity", room.capacity());
            row.putInt("storageLinked", hq.linkedStorageContainerCount(room));
            row.putInt("storageCapacity", room.storageContainerCapacity());
            // Storage rooms take no hunters: they are never assignable or full, and they are left
            // out of the capacity and assigned totals.
            row.putBoolean("assignable", room.type != HeadquartersRoomType.STORAGE);
            row.putBoolean("full", room.type != HeadquartersRoomType.STORAGE && room.assignedCount() >= room.capacity());
            row.putInt("x", room.center().getX());
            row.putInt("y", room.center().getY());
            row.putInt("z", room.center().getZ());
            row.putInt("width", room.max().getX() - room.min().getX() + 1);
            row.putInt("height", room.max().getY() - room.min().getY() + 1);
            row.putInt("depth", room.max().getZ() - room.min().getZ() + 1);
            // Java requires this switch expression over the room type to be exhaustive, so adding
            // a room type needs a new effect line here before it compiles.
            String effect = switch (room.type) {
                case TRAINING -> "+25% training XP for assigned Hunters";
                case INFIRMARY -> "Faster recovery and lower critical mortality risk";
                case OPERATIONS -> "Improves raid preparation and team readiness";
                case STORAGE -> "Physical warehouse linked to Guild Storage";
                case DORMITORY -> "Faster fatigue recovery and a living off-duty roster";
                case RECRUITMENT -> "Improves recruitment interest and houses guild staff";
            };
            row.putString("effect", effect);
            rooms.add(row);
            if (room.type != HeadquartersRoomType.STORAGE) {
                totalCapacity += room.capacity();
                totalAssigned += room.assignedCount();
            }
        }
        view.put("rooms", rooms);
        view.putInt("roomCount", rooms.size());
        view.putInt("totalCapacity", totalCapacity);
        view.putInt("assignedHunters", totalAssigned);

        ListTag hunters = new ListTag();
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = data.getHunterProfile(hunter.id);
            CompoundTag row = new CompoundTag();
            row.putString("key", hunter.id.toString());
            row.putString("name", hunter.name);
            row.putString("rank", hunter.rank == null ? "E" : hunter.rank);
            row.putString("class", hunter.hunterClass == null ? "Hunter" : hunter.hunterClass);
            row.putString("status", profile == null || profile.operationalState == null ? (hunter.status == null ? "IDLE" : hunter.status) : profile.operationalState.name());
            if (profile != null) {
                row.putLong("power", profile.power);
                row.putInt("injury", profile.injuryDaysRemaining);
            }
            putHealth(row, profile);
            // Each hunter row names the room the hunter is assigned to, if any, along with that
            // room's id.
            GuildHeadquartersRoom assignedRoom = hq.assignedRoom(hunter.id);
            row.putBoolean("assigned", assignedRoom != null);
            if (assignedRoom != null) {
                row.putString("roomId", assignedRoom.id.toString());
                row.putString("room", assignedRoom.type.displayName());
            } else {
                row.putString("room", "Unassigned");
            }
            hunters.add(row);
        }
        view.put("hunters", hunters);
        root.put("view", view);
    }

    /**
     * Writes the health keys shared by many rows. A null profile gives UNKNOWN and not healthy.
     * Otherwise DEAD takes precedence, then INJURED when days remain or the status says so, and
     * FIT in all other cases. Example: 3 days left gives the label "INJURED • 3d".
     */
    private static void putHealth(CompoundTag row, com.welrebex.huntersociety.data.SocietyHunterProfile profile) {
        if (profile == null) {
            row.putString("healthState", "UNKNOWN");
            row.putString("healthLabel", "UNKNOWN");
            row.putInt("healthDays", 0);
            row.putBoolean("healthy", false);
            return;
        }
        int days = Math.max(0, profile.injuryDaysRemaining);
        row.putInt("healthDays", days);
        if (profile.status == HunterLifeStatus.DEAD) {
            row.putString("healthState", "DEAD");
            row.putString("healthLabel", "DEAD");
            row.putBoolean("healthy", false);
        } else if (days > 0 || profile.status == HunterLifeStatus.INJURED) {
            row.putString("healthState", "INJURED");
            row.putString("healthLabel", days > 0 ? "INJURED • " + days + "d" : "INJURED");
            row.putBoolean("healthy", false);
        } else {
            row.putString("healthState", "FIT");
            row.putString("healthLabel", "FIT");
            row.putBoolean("healthy", true);
        }
    }

    /**
     * Coarser severity label: UNKNOWN, DECEASED, FIT or MODERATE when no severity is recorded, and
     * otherwise the severity's display name upper-cased. A hunter with status INJURED but no
     * severity reads MODERATE.
     */
    private static String healthSeverity(com.welrebex.huntersociety.data.SocietyHunterProfile profile) {
        if (profile == null) return "UNKNOWN";
        if (profile.status == HunterLifeStatus.DEAD) return "DECEASED";
        if (profile.injurySeverity == null || profile.injurySeverity == InjurySeverity.NONE) {
            return profile.injuryDaysRemaining <= 0 && profile.status != HunterLifeStatus.INJURED ? "FIT" : "MODERATE";
        }
        return profile.injurySeverity.displayName().toUpperCase(Locale.ROOT);
    }

    /**
     * Shared record row for raid and operation histories. A null record gives an empty compound,
     * and missing text fields get placeholder defaults.
     */
    private static CompoundTag operationTag(GuildOperationRecord op) {
        CompoundTag row = new CompoundTag();
        if (op == null) return row;
        row.putString("key", op.id == null ? "" : op.id.toString());
        row.putString("guild", op.guildName == null ? "Guild" : op.guildName);
        row.putString("team", op.teamName == null ? "Team" : op.teamName);
        row.putString("gate", op.gateName == null ? "Gate" : op.gateName);
        row.putString("type", op.type == null ? "RAID" : op.type);
        row.putString("outcome", op.outcome == null ? "UNKNOWN" : op.outcome);
        row.putInt("rank", op.gateRank);
        row.putString("rankLabel", com.welrebex.huntersociety.compat.DungeonExpansionCompatibility.rankLabel(op.gateRank));
        row.putLong("cycle", op.cycle);
        row.putLong("xp", op.xp);
        row.putLong("gold", op.gold);
        row.putInt("crystals", op.crystals);
        row.putInt("injuries", op.injuries);
        row.putInt("deaths", op.deaths);
        row.putBoolean("playerAssisted", op.playerAssisted);
        row.putString("note", op.note == null ? "" : op.note);
        return row;
    }

    /**
     * Trims before parsing. Null, blank or non-numeric text returns the fallback, so "12 " gives
     * 12 and "1e3" gives the fallback.
     */
    private static long parseLong(String value, long fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Same rules as parseLong, for ints. A value beyond the int range also throws
     * NumberFormatException and so returns the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return raw == null || raw.isBlank() ? fallback : Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts a known tab name in any case and with surrounding spaces, returning it trimmed and
     * lowercased, so " Teams " becomes "teams"; null and unknown names become overview. Which
     * known tabs a player may actually open is decided afterwards by resolveTabForMode.
     */
    private static String normalizeTab(String tab) {
        if (tab == null) return "overview";
        return switch (tab.trim().toLowerCase(Locale.ROOT)) {
            case "path",
                 "create_guild",
                 "directory",
                 "guild_profile",
                 "ranking",
                 "contacts",
                 "profile",
                 "hunter_profile",
                 "offers",
                 "career",
                 "raids",
                 "guild_raids",
                 "my_team",
                 "my_guild",
                 "hunters",
                 "infirmary",
                 "teams",
                 "gates",
                 "emergency",
                 "partnerships",
                 "recruitment",
                 "transfers",
                 "finances",
                 "storage",
                 "shop",
                 "management",
                 "headquarters",
                 "debug" -> tab.trim().toLowerCase(Locale.ROOT);
            default -> "overview";
        };
    }

}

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

public final class HunterSocietyHubService {
	private static final int DIRECTORY_PAGE_SIZE = 10;
	private static final int MAX_MANAGED_TEAMS = 10;
	private static final int DEBUG_HUNTER_RESULT_LIMIT = 300;
	/**
	 * Last self-test report per player UUID. It is held only in memory and is emptied by
	 * resetTransientState.
	 */
	private static final Map<UUID, HunterSocietySelfTest.Report> LAST_REPORTS = new HashMap<>();

	private HunterSocietyHubService() {
	}

	/**
	 * Drops per-run in-memory state, the cached self-test reports and gate spawn diagnostics.
	 * Persistent saved data is left alone.
	 */
	public static void resetTransientState() {
		LAST_REPORTS.clear();
		GateSpawnDiagnostics.reset();
	}

	/**
	 * Builds the tag tree a hub screen renders for one player, one tab and one page. A player
	 * detached from a server gets an empty tag, so every key below is absent rather than
	 * defaulted.
	 */
	public static CompoundTag buildSnapshot(ServerPlayer player, String requestedTab, int requestedPage, String search, String feedback, String accessMode) {
		MinecraftServer server = player.getServer();

		if (server == null) {
			return new CompoundTag();
		}

		// NPC guilds are ensured before any saved data is read, so membership reconciliation and
		// the counts below see the bootstrapped guilds.
		NpcGuildBootstrap.ensureNpcGuilds(server);
		GuildSavedData slrData = GuildSavedData.get(server.overworld());
		HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
		// Reconciliation runs before the current guild is looked up, so hub mode and tab choice
		// rest on the reconciled membership.
		SocietyPlayerProfile playerProfile = PlayerGuildMembership.reconcile(player, slrData, societyData);
		GuildData currentGuild = PlayerGuildMembership.currentGuild(player, slrData);
		String hubMode = resolveHubMode(player, playerProfile, currentGuild);
		// The requested tab is only a hint; it is normalized, then narrowed by hub mode, guild
		// membership and access mode, so the switch below may render a different tab than the one
		// asked for.
		String tab = resolveTabForMode(hubMode, normalizeTab(requestedTab), currentGuild != null, accessMode);
		// Pages are 1-based; zero or negative requests clamp to 1.
		int page = Math.max(1, requestedPage);
		// A null search becomes an empty string and any other is trimmed, so every writer below
		// receives a non-null filter.
		String safeSearch = search == null ? "" : search.trim();
		CompoundTag root = new CompoundTag();

		root.putString("tab", tab);
		root.putString("hubMode", hubMode);
		root.putString("accessMode", normalizeAccess(accessMode));
		root.putInt("page", page);
		root.putString("search", safeSearch);
		root.putString("feedback", feedback == null ? "" : feedback);
		root.putLong("cycle", societyData.getSimulationCycle());
		root.putInt("managedGuilds", societyData.allProfiles().size());
		root.putInt("hunterProfiles", societyData.allHunterProfiles().size());
		root.putInt("freeAgents", FreeAgentMarket.count(societyData));
		root.putLong("playerGold", PlayerGuildFunds.balance(player));
		// Permission level 2 is the vanilla operator threshold for commands such as gamerule.
		root.putBoolean("operator", player.createCommandSourceStack().hasPermission(2));
		NpcGuildBootstrap.BootstrapStatus bootstrap = NpcGuildBootstrap.status(server);
		root.putBoolean("populationInitializing", !bootstrap.complete());
		root.putInt("bootstrapGuilds", bootstrap.activeGuilds());
		root.putInt("bootstrapGuildTarget", bootstrap.targetGuilds());
		root.putInt("bootstrapIndependent", bootstrap.independentHunters());
		root.putInt("bootstrapIndependentTarget", bootstrap.targetIndependentHunters());
		// Overall progress is the slower of the two bootstrap targets; a missing target counts as done
		int guildPct = bootstrap.targetGuilds() <= 0 ? 100 : Math.min(100, bootstrap.activeGuilds() * 100 / bootstrap.targetGuilds());
		int independentPct = bootstrap.targetIndependentHunters() <= 0 ? 100 : Math.min(100, bootstrap.independentHunters() * 100 / bootstrap.targetIndependentHunters());
		// Example: guilds at 100 and independents at 40 report 40.
		root.putInt("bootstrapPercent", Math.min(guildPct, independentPct));
		writePlayerSummary(root, player, playerProfile, currentGuild, slrData, societyData);
		writeHeadquarters(root, player, currentGuild, societyData);

		switch (tab) {
			case "path" -> writePathChoice(root, player, slrData, societyData);
			case "create_guild" -> writeMyGuild(root, player, currentGuild, slrData, societyData);
			case "directory" -> writeDirectory(root, player, server, page, safeSearch);
			case "guild_profile" -> writeGuildProfile(root, player, currentGuild, slrData, societyData, safeSearch);
			case "ranking" -> writeRanking(root, player, currentGuild, server);
			case "contacts" -> writeContacts(root, playerProfile, societyData);
			case "profile" -> writeRankerProfile(root, player, playerProfile);
			case "hunter_profile" -> writeHunterProfile(root, player, currentGuild, slrData, societyData, safeSearch);
			case "offers" -> writeRankerOffers(root, playerProfile, currentGuild);
			case "career" -> writeRankerCareer(root, playerProfile, currentGuild, societyData);
			// Both raid tab names share one writer, as create_guild and the three guild tabs share
			// writeMyGuild.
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
			// Any tab name not listed falls back to the overview.
			default -> writeOverview(root, player, currentGuild, slrData, societyData, playerProfile);
		}

		return root;
	}

}

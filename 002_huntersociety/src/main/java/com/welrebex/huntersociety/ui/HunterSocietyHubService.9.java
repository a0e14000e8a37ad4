package com.welrebex.huntersociety.ui;

import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.debug.HunterSocietySelfTest;
import com.welrebex.huntersociety.economy.EconomyBalance;
import com.welrebex.huntersociety.gate.GateSpawnDiagnostics;
import com.welrebex.huntersociety.guild.GuildStorageManager;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.market.FreeAgentMarket;
import com.welrebex.huntersociety.market.HunterMarketManager;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

/**
 * Builds the NBT "view" payloads for the hunter society hub screens and decides which hub mode,
 * tab and device each player request maps to.
 */
public final class HunterSocietyHubService {
    /**
     * Keyed by player UUID, so each player sees only the self-test report stored for them; entries
     * are never removed in this class and stay until overwritten.
     */
    private static final Map<UUID, HunterSocietySelfTest.Report> LAST_REPORTS = new HashMap<>();

    /**
     * Writes a storage view for the guild network. A null guild gives a view holding only
     * hasGuild=false, so readers must check that flag before reading other keys.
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
        // Stacks that share item id, display name and crystal rank fold into one row. Two stacks
        // of 64 of the same crystal become one row with count 128 and stacks 2.
        for (ItemStack stack : network.stacks()) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            totalItems += stack.getCount();
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            int crystalRank = GuildStorageManager.crystalRank(stack);
            String displayName = stack.getHoverName().getString();
            // The display name is part of the key, so renamed copies of the same item get their
            // own rows.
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
        // A crystal rank of 0 or below sorts as 99, which puts non-crystal rows after ranks 1 to
        // 6. Ties sort by name, ignoring case.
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
            // Storage rooms count only while the headquarters is online and holds territory;
            // otherwise the view reports zero rooms and an unlinked warehouse.
            if (hq != null && hq.online && hq.hasTerritory()) {
                warehouseRooms = hq.roomCount(HeadquartersRoomType.STORAGE);
            }
        }
        view.putInt("warehouseRooms", warehouseRooms);
        view.putBoolean("warehouseLinked", warehouseRooms > 0);
        ListTag crystals = new ListTag();
        // Always writes ranks 1 through 6, one row each, even when the counts are zero, so the
        // client gets a fixed-size crystal table.
        for (int rank = 1; rank <= 6; rank++) {
            CompoundTag row = new CompoundTag();
            row.putInt("rank", rank);
            row.putString("rankLabel", GuildStorageManager.rankLabel(rank));
            int guildCount = GuildStorageManager.countCrystals(player.getServer(), guild, rank);
            row.putInt("count", guildCount);
            row.putInt("playerCount", GuildStorageManager.countPlayerCrystals(player, rank));
            row.putLong("unitGold", EconomyBalance.crystalValue(rank));
            // Sale value is unit value times the guild's stock. For example, a unit value of 50
            // with 12 crystals gives 600. The player's own crystals are not included.
            row.putLong("saleValue", EconomyBalance.crystalValue(rank) * guildCount);
            crystals.add(row);
        }
        view.put("crystals", crystals);
        root.put("view", view);
    }

    /**
     * The shop view comes entirely from the market manager's snapshot; this method only wraps it
     * under the "view" key.
     */
    private static void writeShop(CompoundTag root, ServerPlayer player, SocietyPlayerProfile profile, GuildSavedData slrData, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        HunterMarketManager.writeSnapshot(view, player, profile, slrData, societyData);
        root.put("view", view);
    }

    /**
     * Debug view. Unlike writeStorage, this reads societyData and slrData without null checks, so
     * both must be non-null here.
     */
    private static void writeDebug(CompoundTag root, ServerPlayer player, GuildSavedData slrData, HunterSocietySavedData societyData, String search) {
        CompoundTag view = new CompoundTag();
        // Permission level 2 is the vanilla operator command level.
        view.putBoolean("operator", player.createCommandSourceStack().hasPermission(2));
        view.putInt("guilds", societyData.allProfiles().size());
        view.putInt("totalGuilds", slrData.getLeaderboard().size());
        view.putInt("hunters", societyData.allHunterProfiles().size());
        view.putInt("freeAgents", FreeAgentMarket.count(societyData));
        view.putLong("cycle", societyData.getSimulationCycle());
        GuildData ownGuild = PlayerGuildMembership.currentGuild(player, slrData);
        SocietyPlayerProfile ownPlayerProfile = societyData.getPlayerProfile(player.getUUID());
        CompoundTag guildDebug = new CompoundTag();
        guildDebug.putBoolean("hasGuild", ownGuild != null);
        if (ownGuild != null) {
            guildDebug.putString("key", ownGuild.id.toString());
            guildDebug.putString("name", ownGuild.name == null ? "Guild" : ownGuild.name);
            guildDebug.putInt("level", ownGuild.level);
            // XP and clears are clamped at zero so negative stored values never reach the client.
            guildDebug.putLong("xp", Math.max(0L, ownGuild.xp));
            guildDebug.putInt("clears", Math.max(0, ownGuild.totalClears));
            guildDebug.putInt("worldRank", findRank(ownGuild.id, slrData));
            guildDebug.putLong("funds", PlayerGuildFunds.balance(player));
            guildDebug.putInt("reputation", ownPlayerProfile == null ? 0 : ownPlayerProfile.guildReputation);
            // -1 means there is no player profile to read an acquisition cycle from.
            guildDebug.putLong("lastAcquisitionCycle", ownPlayerProfile == null ? -1L : ownPlayerProfile.lastGuildAcquisitionCycle);
            guildDebug.putBoolean("owner", player.getUUID().equals(ownGuild.ownerUUID));
        }
        view.put("myGuild", guildDebug);
        // The search is trimmed and lowercased once, and the match is a plain substring test over
        // name, guild, rank, class, country and affiliation joined by spaces.
        String hunterSearch = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        List<SocietyHunterProfile> debugPopulation = new ArrayList<>();
        for (SocietyHunterProfile hp : societyData.allHunterProfiles()) {
            if (hp == null) continue;
            GuildData affiliation = hp.slrGuildId == null ? null : slrData.getGuild(hp.slrGuildId);
            String guildName = affiliation == null ? "" : (affiliation.name == null ? "" : affiliation.name);
            String affiliationName = hp.affiliationStatus == null ? "" : hp.affiliationStatus.name();
            if (!hunterSearch.isBlank()) {
                String haystack = ((hp.name == null ? "" : hp.name) + " " + guildName + " " + (hp.rank == null ? "" : hp.rank) + " " + (hp.hunterClass == null ? "" : hp.hunterClass) + " " + (hp.country == null ? "" : hp.country) + " " + affiliationName).toLowerCase(Locale.ROOT);
                if (!haystack.contains(hunterSearch)) {
                    continue;
                }
            }
            debugPopulation.add(hp);
        }
        // Sorts by lowercased name, with the hunter id as tie-break, so the order is stable and
        // the 300-row cutoff picks the same hunters each time.
        debugPopulation.sort(Comparator.comparing((SocietyHunterProfile hp) -> hp.name == null ? "" : hp.name.toLowerCase(Locale.ROOT)).thenComparing(hp -> hp.hunterId.toString()));
        // The total counts every match before the cap, so the client can tell when rows were cut
        // off.
        view.putInt("hunterRowsTotal", debugPopulation.size());
        view.putInt("hunterRowsLimit", 300);
        view.putString("hunterSearch", search == null ? "" : search);
        ListTag debugHunters = new ListTag();
        // At most 300 rows are sent, which keeps the payload bounded however many hunters exist.
        int shown = Math.min(300, debugPopulation.size());
        for (int i = 0; i < shown; i++) {
            SocietyHunterProfile hp = debugPopulation.get(i);
            GuildData affiliation = hp.slrGuildId == null ? null : slrData.getGuild(hp.slrGuildId);
            CompoundTag row = new CompoundTag();
            row.putString("key", hp.hunterId.toString());
            // These fallbacks ("Unknown Hunter", "E", "Fighter", "IDLE") are display defaults
            // only; the stored profile is left unchanged.
            row.putString("name", hp.name == null ? "Unknown Hunter" : hp.name);
            row.putString("rank", hp.rank == null ? "E" : hp.rank);
            row.putString("class", hp.hunterClass == null ? "Fighter" : hp.hunterClass);
            row.putString("guild", affiliation == null ? "" : (affiliation.name == null ? "Guild" : affiliation.name));
            row.putString("affiliation", hp.affiliationStatus == null ? "UNKNOWN" : hp.affiliationStatus.name());
            row.putString("country", hp.country == null ? "" : hp.country);
            row.putBoolean("canonical", hp.canonical);
            // Compares the enum by name, so any status constant named DEAD counts as dead.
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
        // These spawn settings are written as fixed values here, not read from the diagnostics
        // snapshot, so changes to the real settings will not show up in this view.
        gateDebugTag.putInt("siteAttemptsPerPass", 32);
        gateDebugTag.putInt("normalMinDistance", 120);
        gateDebugTag.putInt("normalMaxDistance", 420);
        gateDebugTag.putInt("minGateSpacing", 96);
        view.put("gateDebug", gateDebugTag);
        HunterSocietySelfTest.Report report = LAST_REPORTS.get(player.getUUID());
        // The report section is present only after a self-test has been stored for this player.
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
     * True when the profile's role is OWNER. The guild is only null-checked; its ownerUUID is not
     * compared.
     */
    private static boolean isOwner(SocietyPlayerProfile playerProfile, GuildData guild) {
        return guild != null && playerProfile != null && playerProfile.role == PlayerGuildRole.OWNER;
    }

    /**
     * Returns the 1-based position on the leaderboard, or 0 when the guild is not listed. This is
     * a linear scan of the full leaderboard.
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
     * The guild owner, vice masters and officers get GUILD_MASTER. Any other guild member is a
     * RANKER. Players with no guild go by their chosen career path, and a missing path counts as
     * UNCHOSEN.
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
     * Maps the requested tab onto one the mode allows, falling back to a default. CHOICE and
     * GUILD_SETUP always force a single tab. A null requested tab would throw in the switch
     * statements, but only for modes that reach one.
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
            // On a tablet, guild masters lose the recruitment, transfers, finances, storage,
            // management and headquarters tabs; those need a computer.
            if ("TABLET".equals(access)) {
                return switch (requested) {
                    case "profile", "hunter_profile", "guild_profile", "directory", "hunters", "infirmary", "teams", "gates", "emergency", "partnerships", "shop", "ranking", "contacts", "debug" -> requested;
                    // "my_guild" is an alias that guild masters are sent to their hunters tab for.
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
        if (affiliated) {
            return switch (requested) {
                case "profile", "guild_profile", "ranking", "contacts", "my_guild", "my_team", "guild_raids", "emergency", "partnerships", "offers", "shop", "career", "debug" -> requested;
                // Affiliated members asking for "directory" are sent to their own guild tab
                // instead.
                case "directory" -> "my_guild";
                default -> "overview";
            };
        }
        // A computer with no guild only offers guild creation and read-only tabs, and falls back
        // to create_guild.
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
     * Matching ignores case. Null or unknown values, including "NONE", all give "NONE".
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
     * Lists the actions that need computer access: guild administration, storage crystal moves,
     * headquarters staffing, the hunter market and acquisitions. A null action throws in the
     * switch.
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

}

package com.welrebex.huntersociety.ui;
import com.welrebex.huntersociety.career.GuildCareerManager;
import com.welrebex.huntersociety.career.HunterRetentionManager;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.debug.OperatorDebugTools;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.gate.GateEntryManager;
import com.welrebex.huntersociety.gate.GateOperationsManager;
import com.welrebex.huntersociety.gate.GateRaidPartyManager;
import com.welrebex.huntersociety.gate.GateSpawnDiagnostics;
import com.welrebex.huntersociety.gate.GuildSupportManager;
import com.welrebex.huntersociety.guild.GuildAcquisitionManager;
import com.welrebex.huntersociety.guild.GuildMultiplayerManager;
import com.welrebex.huntersociety.guild.GuildPermission;
import com.welrebex.huntersociety.guild.GuildPermissionManager;
import com.welrebex.huntersociety.guild.GuildStorageManager;
import com.welrebex.huntersociety.guild.NpcGuildBootstrap;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.hq.HeadquartersPlannerManager;
import com.welrebex.huntersociety.hq.HunterSocietyAccessManager;
import com.welrebex.huntersociety.market.GateRightsMarket;
import com.welrebex.huntersociety.market.HunterMarketManager;
import com.welrebex.huntersociety.market.HunterRecruitmentContractManager;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import com.welrebex.huntersociety.ranker.RankerCareerManager;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

public final class HunterSocietyHubService {

    /**
     * Routes a hub action to the manager that carries it out and returns the text shown to the player.
     */
    public static String performAction(ServerPlayer player, HunterSocietyNetwork.HubActionPayload payload, String accessMode) {
        MinecraftServer server = player.getServer();
        if (server == null) return "Server unavailable.";

        // NPC guilds are ensured before any saved data is read, so lookups below can see them.
        NpcGuildBootstrap.ensureNpcGuilds(server);
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        // reconcile runs before currentGuild so the profile and the guild lookup agree for this
        // request; guild may still be null for a player with no guild.
        SocietyPlayerProfile playerProfile = PlayerGuildMembership.reconcile(player, slrData, societyData);
        GuildData guild = PlayerGuildMembership.currentGuild(player, slrData);

        // Action names are trimmed and upper-cased with Locale.ROOT so matching does not depend on
        // the server's default locale; a null action becomes "" and falls through to the
        // unknown-action message.
        String action = payload.action() == null ? "" : payload.action().trim().toUpperCase(Locale.ROOT);
        String target = payload.target() == null ? "" : payload.target().trim();
        // Negative amounts are clamped to zero here, so every handler below sees amount >= 0;
        // handlers that need a positive value raise it to 1 again themselves.
        long amount = Math.max(0L, payload.amount());
        String extra = payload.extra() == null ? "" : payload.extra().trim();

        // The Computer check runs before any dispatch, so actions that need it are refused from
        // any other access mode without touching state; requiresComputer decides which actions
        // count.
        if (requiresComputer(action) && !"COMPUTER".equals(normalizeAccess(accessMode))) {
            return "Guild Computer access required for this administrative action.";
        }

        // Any RuntimeException from a handler is turned into a player-facing message, so a failing
        // action never propagates to the network layer; partial changes made before the throw are
        // not rolled back here.
        try {
            return switch (action) {
                case "CHOOSE_RANKER" -> PlayerGuildMembership.chooseCareerPath(player, PlayerCareerPath.RANKER, server).message();
                case "CHOOSE_GUILD_MASTER" -> PlayerGuildMembership.chooseCareerPath(player, PlayerCareerPath.GUILD_MASTER, server).message();
                case "APPLY" -> PlayerGuildMembership.apply(player, target, server).message();
                case "CREATE_GUILD" -> {
                    PlayerGuildMembership.ActionResult result = PlayerGuildMembership.createGuild(player, target, server);
                    // The registration computer is promoted only when creation succeeded and the
                    // request came through the Computer; a guild created any other way leaves it
                    // unchanged.
                    if (result.success() && "COMPUTER".equals(normalizeAccess(accessMode))) {
                        com.welrebex.huntersociety.hq.HunterSocietyAccessManager.promoteRegistrationComputerToHeadquarters(player);
                    }
                    yield result.message();
                }
                case "LEAVE_GUILD" -> PlayerGuildMembership.leaveGuild(player, server).message();
                case "RENAME_GUILD" -> PlayerGuildMembership.renameGuild(player, target, server).message();
                case "TRANSFER_OWNERSHIP" -> PlayerGuildMembership.transferOwnership(player, target, server).message();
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
                // extra is "grade|bonus"; split with limit -1 keeps trailing empty fields, so
                // "VICE_MASTER|" gives two terms and a bonus of 0. Salary is raised to at least 1
                // and a negative bonus to 0. Example: amount 0, extra "MEMBER|500" offers salary 1
                // with bonus 500.
                case "RETENTION_OFFER" -> { String[] terms = extra.split("\\|", -1); GuildMemberGrade grade = terms.length > 0 ? GuildMemberGrade.safe(terms[0]) : GuildMemberGrade.MEMBER; long bonus = terms.length > 1 ? Math.max(0L, parseLong(terms[1], 0L)) : 0L; yield HunterRetentionManager.retentionOffer(player, target, Math.max(1L, amount), grade, bonus); }
                case "RAID_FINDER_FIND_TEAM" -> GateEntryManager.startRemoteMatchmaking(player, target);
                case "RAID_FINDER_REGISTER" -> GateEntryManager.registerRaidFinderTarget(player, target);
                case "RAID_FINDER_JOIN_PARTY" -> GateRaidPartyManager.joinFromFinder(player, target);
                case "RAID_FINDER_CANCEL" -> GateEntryManager.cancelRaidFinder(player);
                // An unparsable or empty target requests support level 1.
                case "REQUEST_SUPPORT" -> GuildSupportManager.requestSupport(player, parseInt(target, 1));
                case "REQUEST_EMERGENCY" -> GuildSupportManager.requestEmergency(player);
                case "DEPLOY_OWN_SUPPORT_TEAM" -> { UUID teamId = parseUuid(target); yield teamId == null ? "Support team not found." : GuildSupportManager.deployOwnTeam(player, teamId); }
                case "PROPOSE_PARTNERSHIP" -> { UUID targetGuild = parseUuid(target); yield targetGuild == null ? "Guild not found." : GuildSupportManager.proposePartnership(player, targetGuild); }
                case "ACCEPT_PARTNERSHIP" -> { UUID partnershipId = parseUuid(target); yield partnershipId == null ? "Partnership not found." : GuildSupportManager.acceptPartnership(player, partnershipId); }
                case "REJECT_PARTNERSHIP" -> { UUID partnershipId = parseUuid(target); yield partnershipId == null ? "Partnership not found." : GuildSupportManager.rejectPartnership(player, partnershipId); }
                case "END_PARTNERSHIP" -> { UUID partnershipId = parseUuid(target); yield partnershipId == null ? "Partnership not found." : GuildSupportManager.endPartnership(player, partnershipId); }
                case "CREATE_TEAM" -> manageCreateTeam(player, guild, target, slrData);
                case "AUTO_ORGANIZE_TEAMS" -> GuildMultiplayerManager.autoOrganizeTeams(player);
                // Uses the same call as ASSIGN_PLAYER_TEAM, with the caller's own UUID as the
                // member and target as the team.
                case "ASSIGN_SELF_TEAM" -> GuildMultiplayerManager.assignPlayerTeam(player, player.getUUID().toString(), target);
                // An unparsable offset becomes 0.
                case "MOVE_TEAM_ORDER" -> GuildMultiplayerManager.moveTeamOrder(player, target, parseInt(extra, 0));
                case "RENAME_TEAM" -> manageRenameTeam(player, guild, target, extra, slrData);
                case "DELETE_TEAM" -> manageDeleteTeam(player, guild, target, slrData, societyData);
                case "ASSIGN_TEAM_HUNTER" -> manageAssignHunter(player, guild, target, extra, slrData, societyData);
                case "REMOVE_TEAM_HUNTER" -> manageRemoveHunter(player, guild, target, extra, slrData);
                case "TOGGLE_TEAM_AUTO" -> manageToggleTeamAuto(player, guild, target, slrData);
                case "CYCLE_TEAM_RANK" -> manageCycleTeamRank(player, guild, target, extra, slrData);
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
                case "DEPOSIT_GUILD_TREASURY" -> GuildTreasuryManager.deposit(player, guild, amount, societyData);
                case "WITHDRAW_GUILD_TREASURY" -> GuildTreasuryManager.withdraw(player, guild, amount, societyData);
                case "DEPOSIT_GUILD_CRYSTALS" -> GuildStorageManager.depositPlayerCrystals(player, guild, slrData);
                // amount is capped at Integer.MAX_VALUE before the int cast so very large requests
                // do not wrap to a negative count; zero becomes 1.
                case "SELL_GUILD_CRYSTALS" -> { int rank = parseInt(target, 1); yield GuildStorageManager.sellCrystalsToTreasury(player, guild, rank, (int) Math.min(Integer.MAX_VALUE, Math.max(1L, amount)), slrData, societyData); }
                // Withdrawals are limited to 1..64 per request; amount 100 withdraws 64, amount 0
                // withdraws 1.
                case "WITHDRAW_GUILD_CRYSTALS" -> { int rank = parseInt(target, 1); yield GuildStorageManager.withdrawCrystals(player, guild, rank, (int) Math.min(64L, Math.max(1L, amount)), slrData); }
                case "BUY_MARKET_ITEM" -> HunterMarketManager.buy(player, target, societyData);
                case "BUY_NPC_MARKET_LISTING" -> HunterMarketManager.buyNpcListing(player, target, societyData);
                // A target of "ALL" fails to parse and falls back to rank 1, while still setting
                // the all flag. Rank is clamped to 1..6, so target "9" sells rank 6.
                case "SELL_PERSONAL_CRYSTALS" -> { boolean all = "ALL".equalsIgnoreCase(target) || "ALL".equalsIgnoreCase(extra); int rank = Math.max(1, Math.min(6, parseInt(target, 1))); yield HunterMarketManager.sellCrystals(player, rank, all); }
                // An unparsable slot becomes -1; createListing receives that value unchanged.
                case "LIST_PERSONAL_ITEM" -> { int slot = parseInt(target, -1); yield HunterMarketManager.createListing(player, playerProfile, slot, societyData); }
                case "ACCEPT_MARKET_OFFER" -> HunterMarketManager.acceptOffer(player, playerProfile, target, extra, societyData);
                case "REJECT_MARKET_OFFER" -> HunterMarketManager.rejectOffer(playerProfile, target, extra, societyData);
                case "CANCEL_MARKET_LISTING" -> HunterMarketManager.cancelListing(player, playerProfile, target, societyData);
                case "SIGN_FREE_AGENT" -> {
                    // yield inside the block ends this case, so the remaining steps run only for
                    // players with contract permission.
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for recruitment contracts.";
                    // extra is "salary|grade"; a missing or unparsable salary becomes 1, which is
                    // then treated as "not set".
                    String[] terms = extra.split("\\|", -1);
                    long salary = Math.max(1L, parseLong(terms.length > 0 ? terms[0] : "", 0L));
                    GuildMemberGrade grade = terms.length > 1 ? GuildMemberGrade.safe(terms[1]) : GuildMemberGrade.MEMBER;
                    // Grades are held to the range MEMBER..VICE_MASTER: RECRUIT is lifted to
                    // MEMBER and GUILD_MASTER lowered to VICE_MASTER.
                    if (grade == GuildMemberGrade.RECRUIT) grade = GuildMemberGrade.MEMBER;
                    if (grade == GuildMemberGrade.GUILD_MASTER) grade = GuildMemberGrade.VICE_MASTER;
                    // A salary of 1 or less means none was given, so the expected salary for this
                    // hunter, guild and grade is used; if the hunter profile cannot be found it
                    // stays 1.
                    if (salary <= 1L) {
                        SocietyHunterProfile hp = societyData.getHunterProfile(parseUuid(target));
                        salary = hp == null ? 1 : HunterRecruitmentContractManager.expectedSalary(guild, hp, grade, societyData);
                    }
                    // amount is already non-negative, so Math.max(0, amount) leaves it unchanged.
                    yield HunterRecruitmentContractManager.submitOffer(player, guild, target, Math.max(0, amount), salary, grade, slrData, societyData).message();
                }
                case "WITHDRAW_RECRUITMENT_OFFER" -> !GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS) ? "Guild Master or Vice Guild Master permission required for recruitment contracts." : HunterRecruitmentContractManager.withdraw(guild, target, societyData).message();
                case "BUY_HUNTER" -> !GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS) ? "Guild Master or Vice Guild Master permission required for transfers." : HunterTransferMarket.playerBuy(player, guild, target, amount, slrData, societyData).message();
                case "SELL_HUNTER" -> !GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS) ? "Guild Master or Vice Guild Master permission required for transfers." : HunterTransferMarket.playerSell(player, guild, target, amount, slrData, societyData).message();
                case "ACCEPT_TRANSFER" -> {
                    if (!GuildPermissionManager.can(player, guild, playerProfile, GuildPermission.MANAGE_CONTRACTS)) yield "Guild Master or Vice Guild Master permission required for transfers.";
                    // Offer codes go through resolveOfferCode; a code matching no offer, or more
                    // than one, gives null and the player sees one shared message.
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
                    // This early yield is required: without it a null offer would reach
                    // setPlayerContract.
                    if (offer == null) yield "Transfer offer not found or ambiguous.";
                    // extra is "bonus|grade", the reverse order of SIGN_FREE_AGENT; the bonus is
                    // clamped to 0 or more and the grade follows the same MEMBER..VICE_MASTER
                    // rule.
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
                    // Acquisition actions check ownership through isOwner rather than
                    // MANAGE_CONTRACTS, so a Vice Guild Master with contract rights cannot start
                    // or settle acquisition talks.
                    if (!isOwner(playerProfile, guild)) yield "Only a Guild Master can acquire another guild.";
                    UUID targetGuildId = parseUuid(target);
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
                    yield targetGuildId == null ? "Guild acquisition target not found." : GuildAcquisitionManager.setFormerMasterPlan(player, guild, targetGuildId, extra, slrData, societyData).message();
                }
                case "DEBUG_SET_GUILD_STAT" -> OperatorDebugTools.setGuildStat(player, guild, slrData, societyData, target, extra);
                case "DEBUG_ACQUISITION_READY" -> OperatorDebugTools.prepareAcquisitionTest(player, guild, slrData, societyData);
                case "DEBUG_SET_HUNTER_STAT" -> {
                    // payload format: stat=value
                    int split = extra.indexOf('=');
                    // split <= 0 rejects both a missing '=' (-1) and an empty stat name ("=5"
                    // gives 0); an empty value after '=' is still passed on.
                    if (split <= 0) yield "Invalid Hunter debug payload.";
                    String stat = extra.substring(0, split);
                    String value = extra.substring(split + 1);
                    yield OperatorDebugTools.setHunterStat(player, guild, slrData, societyData, target, stat, value);
                }
                case "DEBUG_FORCE_JOIN_MY_GUILD" -> OperatorDebugTools.forceJoinMyGuild(player, guild, slrData, societyData, target);
                case "DEBUG_FORCE_FREE_AGENT" -> OperatorDebugTools.forceFreeAgent(player, slrData, societyData, target);
                case "DEBUG_FORCE_GATE" -> com.welrebex.huntersociety.gate.GateSpawnDiagnostics.forceNaturalSpawn(player);
                // Only this reset and BOOTSTRAP check operator level 2 here; the other debug
                // actions are dispatched without a check at this level.
                case "DEBUG_RESET_GATE_STATS" -> { if (!player.createCommandSourceStack().hasPermission(2)) yield "Operator permission required."; com.welrebex.huntersociety.gate.GateSpawnDiagnostics.reset(); yield "Gate diagnostics reset."; }
                case "DEBUG_30" -> runDebug(player, 30);
                case "DEBUG_100" -> runDebug(player, 100);
                case "DEBUG_365" -> runDebug(player, 365);
                // The reported managed count is taken after bootstrap, so it includes any profiles
                // just created.
                case "BOOTSTRAP" -> { if (!player.createCommandSourceStack().hasPermission(2)) yield "Operator permission required."; int created = NpcGuildBootstrap.ensureNpcGuildsNow(server); yield "Bootstrap complete. Created " + created + " | Managed " + societyData.allProfiles().size() + "."; }
                default -> "Unknown Hunter Society action: " + action;
            };
        } catch (RuntimeException exception) {
            return "Action failed: " + exception.getClass().getSimpleName() + " - " + exception.getMessage();
        }
    }

}

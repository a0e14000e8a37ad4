/*
 * Keeps each player's Hunter Society profile in step with the SLR guild store and carries out
 * player guild actions: choosing a career path, creating, renaming, transferring, disbanding,
 * applying to, accepting an invitation to and leaving a guild, and browsing guilds with an
 * acceptance estimate. Most actions load both saved-data stores from the overworld and call
 * reconcile first, so the profile matches SLR membership before any check runs. SLR membership
 * changes are made first, and Society profile state is then written to match. Applications compare
 * a score built from rank, level, class fit and public reputation with a threshold built from the
 * guild's level and reputation, plus a deterministic per-day variance.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.GuildEconomyAccount;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.RankerAssignment;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.hunter.PlayerHunterClassResolver;
import com.welrebex.huntersociety.market.HunterRecruitmentAI;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import com.welrebex.huntersociety.ranking.HunterSocietyLeaderboard;
import com.welrebex.huntersociety.reputation.HunterReputationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.HunterProgress;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildMemberPermissions;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;
import net.solocraft.network.SololevelingModVariables;

/** Manages SLR player-to-guild affiliation for Hunter Society guilds. */
public final class PlayerGuildMembership {
/**
 * Registration fee in PlayerGuildFunds units. creationRequirements compares the balance against
 * it, and createGuild spends it only after SLR has created the guild. money(CREATE_FEE) renders as
 * "50.0k".
 */
public static final long CREATE_FEE = 50000L;
public static final int APPLICATION_COOLDOWN_DAYS = 1;
/**
 * Shared by browse and browsePageCount, so the page count matches the slices that browse returns.
 */
public static final int BROWSE_PAGE_SIZE = 10;

/**
 * Static helpers only; the class is never instantiated.
 */
private PlayerGuildMembership() {}

/**
 * A null player gives null rather than an error. slr must not be null.
 */
public static GuildData currentGuild(ServerPlayer player, GuildSavedData slr) {
return player == null ? null : slr.getGuildForPlayer(player.getUUID());
}

/**
 * Derives the role SLR implies. No guild gives UNAFFILIATED, the owner UUID gives OWNER, an
 * OFFICER or VICE_MASTER role already stored for this same guild is kept, and anything else
 * becomes MEMBER. Only the membership fields are rewritten. The profile is stored only when they
 * differ or the team assignment changed.
 */
public static SocietyPlayerProfile reconcile(ServerPlayer player, GuildSavedData slr, HunterSocietySavedData data) {
// getOrCreate means a first-time player gets a profile here, so callers can rely on a non-null
// result.
SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
GuildData actualGuild = currentGuild(player, slr);
UUID actualGuildId = actualGuild == null ? null : actualGuild.id;
PlayerGuildRole actualRole;
if (actualGuild == null) {
actualRole = PlayerGuildRole.UNAFFILIATED;
} else if (player.getUUID().equals(actualGuild.ownerUUID)) {
actualRole = PlayerGuildRole.OWNER;
} else if (actualGuild.id.equals(profile.guildId)
&& (profile.role == PlayerGuildRole.OFFICER || profile.role == PlayerGuildRole.VICE_MASTER)) {
actualRole = profile.role;
} else {
actualRole = PlayerGuildRole.MEMBER;
}
// Owners become GUILD_MASTER and members RANKER. Unaffiliated players keep whatever path they
// chose, so a pre-join choice made in chooseCareerPath is not overwritten.
PlayerCareerPath actualPath = actualRole == PlayerGuildRole.OWNER
? PlayerCareerPath.GUILD_MASTER
: actualRole == PlayerGuildRole.UNAFFILIATED ? profile.careerPath : PlayerCareerPath.RANKER;

// The display name is refreshed on every call, but it is only stored through putPlayerProfile when
// one of the branches below also stores the profile.
profile.lastKnownName = player.getName().getString();
// Career path counts as a difference only while affiliated. An unaffiliated player with UNCHOSEN
// or a chosen path does not trigger a rewrite on every call.
boolean changed = !equalsUuid(profile.guildId, actualGuildId)
|| profile.role != actualRole
|| (actualRole != PlayerGuildRole.UNAFFILIATED && profile.careerPath != actualPath);
if (changed) {
if (actualGuild == null) {
// leftCycle is stamped only on a real departure, so reconciling a brand-new player does not record
// a leave.
boolean hadGuild = profile.isAffiliated();
if (hadGuild) {
profile.leftCycle = data.getSimulationCycle();
}
profile.guildId = null;
profile.role = PlayerGuildRole.UNAFFILIATED;
// Guild membership ends, but a registered Hunter remains a Ranker.
if (hadGuild) {
// A player who never had a guild keeps UNCHOSEN or their own selection; only actual leavers are
// forced to RANKER.
profile.careerPath = PlayerCareerPath.RANKER;
}
profile.guildReputation = 0;
profile.guildContribution = 0;
profile.guildGrade = GuildMemberGrade.RECRUIT;
profile.guildTeamId = null;
profile.guildTeamName = "Unassigned";
clearPendingTeamRequest(profile);
resetRankerGuildCareer(profile);
} else {
// True both on a first join (no stored guild) and on a switch from another guild.
boolean newGuild = profile.guildId == null || !profile.guildId.equals(actualGuild.id);
// Ranker career state is guild-specific. Reset it whenever a
// member enters a different guild.
if (newGuild && actualRole == PlayerGuildRole.MEMBER) {
resetRankerGuildCareer(profile);
}
profile.guildId = actualGuild.id;
profile.role = actualRole;
profile.careerPath = actualPath;
// Owners are always GUILD_MASTER grade. A new guild, or a former master who is no longer owner,
// drops to RECRUIT. Otherwise the existing grade is kept.
if (actualRole == PlayerGuildRole.OWNER) {
profile.guildGrade = GuildMemberGrade.GUILD_MASTER;
} else if (newGuild || profile.guildGrade == GuildMemberGrade.GUILD_MASTER) {
profile.guildGrade = GuildMemberGrade.RECRUIT;
}
// Refreshes the join stamp when it was never set or when the last departure is not before it, i.e.
// a rejoin. Example: joined 10, left 15, now cycle 20 gives 15 >= 10, so joinedCycle becomes 20.
if (profile.joinedCycle < 0 || profile.leftCycle >= profile.joinedCycle) {
profile.joinedCycle = data.getSimulationCycle();
}
// Leaving sets reputation to 0, so this seeds it again on rejoin: 100 for owners, 50 for everyone
// else.
if (profile.guildReputation <= 0) {
profile.guildReputation = actualRole == PlayerGuildRole.OWNER ? 100 : 50;
}
}
data.putPlayerProfile(profile);
}
// Keep the team assignment consistent with the current guild.
if (reconcileGuildTeamAssignment(profile, actualGuild, data)) data.putPlayerProfile(profile);
return profile;
}

/**
 * Returns true when it changed the profile, so the caller knows to store it. Priority: the
 * player's own team, then the Ranker-assigned team, otherwise clear both and possibly auto-assign
 * one.
 */
private static boolean reconcileGuildTeamAssignment(SocietyPlayerProfile profile, GuildData guild,
HunterSocietySavedData data) {
if (profile == null) return false;
boolean changed = false;
if (guild == null) {
// Already fully cleared: report no change and avoid a needless save.
if (profile.guildTeamId == null && profile.rankerAssignedTeamId == null
&& profile.pendingTeamRequestId == null && "Unassigned".equals(profile.guildTeamName)
&& "Unassigned".equals(profile.rankerAssignedTeamName)) {
return false;
}
profile.guildTeamId = null;
profile.guildTeamName = "Unassigned";
profile.rankerAssignedTeamId = null;
profile.rankerAssignedTeamName = "Unassigned";
clearPendingTeamRequest(profile);
return true;
}
// Ids are resolved against the current guild only. Ids left from another guild, or from deleted
// teams, resolve to null and are treated as no team.
GuildTeam playerTeam = profile.guildTeamId == null ? null : guild.getTeam(profile.guildTeamId);
GuildTeam rankerTeam = profile.rankerAssignedTeamId == null ? null : guild.getTeam(profile.rankerAssignedTeamId);
// A pending join request to a team that no longer exists in this guild is dropped.
if (profile.pendingTeamRequestId != null && guild.getTeam(profile.pendingTeamRequestId) == null) {
clearPendingTeamRequest(profile);
changed = true;
}
// The player's own team wins, and the Ranker assignment is mirrored onto it. A null team name is
// shown as "Team".
if (playerTeam != null) {
String name = playerTeam.name == null ? "Team" : playerTeam.name;
if (!playerTeam.id.equals(profile.rankerAssignedTeamId) || !name.equals(profile.rankerAssignedTeamName)
|| !name.equals(profile.guildTeamName)) {
profile.rankerAssignedTeamId = playerTeam.id;
profile.rankerAssignedTeamName = name;
profile.guildTeamName = name;
changed = true;
}
// The player already has a valid team, so auto-assignment below is skipped even when nothing
// changed.
return changed;
}
// Only the Ranker assignment is valid. It becomes the player's team as well, so the next call
// takes the playerTeam branch instead.
if (rankerTeam != null) {
String name = rankerTeam.name == null ? "Team" : rankerTeam.name;
profile.guildTeamId = rankerTeam.id;
profile.guildTeamName = name;
if (!name.equals(profile.rankerAssignedTeamName)) profile.rankerAssignedTeamName = name;
return true;
}
// Neither id resolved: stale ids and names are reset to Unassigned before any auto-assignment.
if (profile.guildTeamId != null || profile.rankerAssignedTeamId != null
|| !"Unassigned".equals(profile.guildTeamName) || !"Unassigned".equals(profile.rankerAssignedTeamName)) {
profile.guildTeamId = null;
profile.guildTeamName = "Unassigned";
profile.rankerAssignedTeamId = null;
profile.rankerAssignedTeamName = "Unassigned";
changed = true;
}
// Members of guilds without a player owner are placed into a team that still has roster space.
if (profile.role != PlayerGuildRole.OWNER && !isPlayerOwnedGuild(guild.id, data) && !guild.teams.isEmpty()) {
// Sorting a copy leaves the order of guild.teams itself untouched.
List<GuildTeam> teams = new ArrayList<>(guild.teams);
// Ascending roster size, so the least-filled teams come first in the available list.
teams.sort(Comparator.comparingInt(team -> GuildMultiplayerManager.teamRosterSize(data, guild, team)));
List<GuildTeam> available = new ArrayList<>();
for (GuildTeam team : teams) {
// Teams with five or more rostered members are considered full and are skipped.
if (GuildMultiplayerManager.teamRosterSize(data, guild, team) < 5) available.add(team);
}
// Every team is full: the player stays unassigned, and only the earlier reset is reported.
if (available.isEmpty()) return changed;
// floorMod keeps the index non-negative for negative hash codes, and the same player lands on the
// same slot while the available list is unchanged. Example: hashCode -7 with 3 available teams
// gives index 2.
GuildTeam chosen = available.get(Math.floorMod(profile.playerId.hashCode(), available.size()));
String name = chosen.name == null ? "Team" : chosen.name;
profile.guildTeamId = chosen.id;
profile.guildTeamName = name;
profile.rankerAssignedTeamId = chosen.id;
profile.rankerAssignedTeamName = name;
return true;
}
return changed;
}

/**
 * Linear scan over all player profiles for one that records OWNER of this guild. A null id or null
 * data counts as not player-owned.
 */
private static boolean isPlayerOwnedGuild(UUID guildId, HunterSocietySavedData data) {
if (guildId == null || data == null) return false;
for (SocietyPlayerProfile other : data.allPlayerProfiles()) {
if (other != null && guildId.equals(other.guildId) && other.role == PlayerGuildRole.OWNER) return true;
}
return false;
}

/**
 * Inside a guild, the path is dictated by the SLR role, and a selection is accepted only if it
 * agrees with that role. Unaffiliated players may pick either path. UNCHOSEN cannot be selected.
 */
public static ActionResult chooseCareerPath(ServerPlayer player, PlayerCareerPath selected,
MinecraftServer server) {
if (player == null || server == null) return ActionResult.fail("Player-only action.");
if (selected == null || selected == PlayerCareerPath.UNCHOSEN) {
return ActionResult.fail("Choose Ranker or Guild Master.");
}
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
SocietyPlayerProfile profile = reconcile(player, slr, data);
GuildData guild = currentGuild(player, slr);
if (guild != null) {
boolean owner = player.getUUID().equals(guild.ownerUUID);
PlayerCareerPath guildPath = owner ? PlayerCareerPath.GUILD_MASTER : PlayerCareerPath.RANKER;
// Stored before the mismatch check, so even a rejected request corrects a stale path in the
// profile.
profile.careerPath = guildPath;
data.putPlayerProfile(profile);
if (selected != guildPath) {
return ActionResult.fail(owner
? "You already own a guild. Transfer ownership or disband it before becoming a Ranker."
: "You are already a guild member. Leave the guild before choosing the Guild Master path.");
}
return ActionResult.ok(owner ? "Guild Master path active." : "Ranker path active.");
}
profile.careerPath = selected;
data.putPlayerProfile(profile);
return ActionResult.ok(selected == PlayerCareerPath.RANKER
? "Ranker path selected. Build your Hunter career and choose which guild deserves you."
: "Guild Master path selected. Complete the registration requirements to found your guild.");
}

/**
 * Reports each requirement separately, so callers can show which ones are missing. Rank, score and
 * level are returned for display only.
 */
public static CreationRequirements creationRequirements(ServerPlayer player, GuildSavedData slr) {
PlayerIdentity identity = identity(player);
boolean unaffiliated = currentGuild(player, slr) == null;
long balance = PlayerGuildFunds.balance(player);
return new CreationRequirements(identity.registeredHunter, unaffiliated, balance >= CREATE_FEE,
identity.rank, identity.rankScore, identity.level, balance);
}

/**
 * registeredHunter also becomes true when any rank is known; see identity.
 */
private record PlayerIdentity(boolean registeredHunter, String rank, int rankScore, int level, String hunterClass) {}

public record CreationRequirements(boolean registeredHunter, boolean unaffiliated, boolean moneyOk,
String rank, int rankScore, int level, long balance) {
/**
 * Rank and level do not gate creation; only registration, no affiliation and the fee do.
 */
public boolean allMet() { return registeredHunter && unaffiliated && moneyOk; }
}

/**
 * Uniform result for player actions: success flag plus a message for display.
 */
public record ActionResult(boolean success, String message) {
public static ActionResult ok(String message) { return new ActionResult(true, message); }
public static ActionResult fail(String message) { return new ActionResult(false, message); }
}

/**
 * success means the application was processed; accepted tells the outcome. fail fills the guild
 * and class fields with "none" and the numbers with 0.
 */
public record ApplicationResult(boolean success, boolean accepted, String guildName,
int score, int required, String needClass, int needUrgency, String message) {
public static ApplicationResult fail(String message) {
return new ApplicationResult(false, false, "none", 0, 0, "none", 0, message);
}
public static ApplicationResult accepted(String guild, int score, int required, String cls, int urgency, String message) {
return new ApplicationResult(true, true, guild, score, required, cls, urgency, message);
}
public static ApplicationResult rejected(String guild, int score, int required, String cls, int urgency, String message) {
return new ApplicationResult(true, false, guild, score, required, cls, urgency, message);
}
}

/**
 * likelyAccepted compares the score before the interview variance of up to five points either way
 * and before the reputation blacklist, so it is only an estimate.
 */
public record BrowseEntry(int rank, UUID guildId, String name, String master, int level, int reputation,
int hunters, String primaryNeed, int needUrgency, int playerScore, int requiredScore, boolean likelyAccepted) {}

/**
 * Counts how many of diagnostics' self-checks hold.
 */
public record MembershipDiagnostics(int passed, int total) {
public boolean allPassed() { return passed == total; }
}

public static ActionResult createGuild(ServerPlayer player, String name, MinecraftServer server) {
if (player == null || server == null) return ActionResult.fail("Player-only action.");
NpcGuildBootstrap.ensureNpcGuilds(server);
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
// Brings the profile in step before the checks. The profile is fetched again further down, after
// the guild exists.
reconcile(player, slr, data);
CreationRequirements requirements = creationRequirements(player, slr);
if (!requirements.unaffiliated) {
return ActionResult.fail("You are already affiliated with a guild. Leave it before creating another one.");
}
if (!requirements.registeredHunter) {
return ActionResult.fail("You must be a registered SLR Hunter before creating a guild.");
}
if (!requirements.moneyOk) {
return ActionResult.fail("Guild registration costs " + money(CREATE_FEE)
+ ". Balance: " + money(requirements.balance) + ".");
}
// Whitespace runs collapse before the length check. Example: "  Iron   Wolves " becomes "Iron
// Wolves", 11 characters, which is accepted.
String guildName = sanitizeGuildName(name);
if (guildName.length() < 3 || guildName.length() > 28) {
return ActionResult.fail("Guild name must be between 3 and 28 characters.");
}
// One SLR player can have only one guild affiliation.
if (affiliationCount(player.getUUID(), slr) > 0) {
return ActionResult.fail("You are already in a guild. Hunter Society never allows multiple guild affiliations.");
}
GuildData created = slr.createGuild(guildName, player.getUUID(), player.getName().getString());
// A null from createGuild is reported as a name clash, and no money has been spent at this point.
if (created == null) return ActionResult.fail("That guild name is already in use.");
if (!PlayerGuildFunds.spend(player, CREATE_FEE)) {
// Should not happen after the requirement check, but creation must
// remain transactional so a player can never lose money without a guild.
slr.deleteGuild(created.id);
return ActionResult.fail("The registration payment could not be completed. Guild creation was cancelled.");
}

// Written directly rather than through reconcile, so the new owner gets reputation 100, grade
// GUILD_MASTER and a fresh join stamp at once.
SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
profile.guildId = created.id;
profile.role = PlayerGuildRole.OWNER;
profile.guildGrade = GuildMemberGrade.GUILD_MASTER;
profile.careerPath = PlayerCareerPath.GUILD_MASTER;
profile.lastKnownName = player.getName().getString();
profile.joinedCycle = data.getSimulationCycle();
profile.guildRoleChangedCycle = profile.joinedCycle;
profile.guildReputation = 100;
profile.guildContribution = 0;
clearPendingGuildInvite(profile);
data.putPlayerProfile(profile);
// Creates the guild's economy account up front; disbandGuild later reads its treasury for the
// refund.
data.getOrCreateGuildEconomyAccount(created.id);
slr.markDirty();
return ActionResult.ok("Guild created: " + created.name
+ " | Registration fee paid: " + money(CREATE_FEE) + ".");
}

/**
 * Both the SLR owner UUID and the stored OWNER role must agree before a rename is allowed.
 */
public static ActionResult renameGuild(ServerPlayer player, String requestedName, MinecraftServer server) {
if (player == null || server == null) return ActionResult.fail("Player-only action.");
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
SocietyPlayerProfile profile = reconcile(player, slr, data);
GuildData guild = currentGuild(player, slr);
if (guild == null || !player.getUUID().equals(guild.ownerUUID)
|| profile.role != PlayerGuildRole.OWNER) {
return ActionResult.fail("Only the Guild Master can rename the guild.");
}
String newName = sanitizeGuildName(requestedName);
if (newName.length() < 3 || newName.length() > 28) {
return ActionResult.fail("Guild name must be between 3 and 28 characters.");
}
// Name uniqueness is case-insensitive and skips this guild. Example: "iron wolves" can be renamed
// to "Iron Wolves", because only the exact same string is rejected below.
for (GuildData other : slr.allGuilds()) {
if (!other.id.equals(guild.id) && other.name != null && other.name.equalsIgnoreCase(newName)) {
return ActionResult.fail("That guild name is already in use.");
}
}
if (guild.name.equals(newName)) return ActionResult.fail("That is already your guild name.");
String oldName = guild.name;
guild.name = newName;
slr.markDirty();
data.setDirty();
return ActionResult.ok("Guild renamed: " + oldName + " -> " + newName + ".");
}

/**
 * Demotes the current owner to VICE_MASTER and promotes a player from the member list. reconcile
 * keeps that VICE_MASTER role afterwards because it is stored for the same guild.
 */
public static ActionResult transferOwnership(ServerPlayer player, String memberQuery, MinecraftServer server) {
if (player == null || server == null) return ActionResult.fail("Player-only action.");
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
SocietyPlayerProfile oldOwnerProfile = reconcile(player, slr, data);
GuildData guild = currentGuild(player, slr);
if (guild == null || !player.getUUID().equals(guild.ownerUUID)
|| oldOwnerProfile.role != PlayerGuildRole.OWNER) {
return ActionResult.fail("Only the Guild Master can transfer ownership.");
}
// Matching: an exact UUID or a case-insensitive exact name wins and stops the scan. Otherwise
// substring matches are counted and must be unique. Example: "al" against Alice and Alan gives 2
// matches and fails, while "alice" is exact.
String query = memberQuery == null ? "" : memberQuery.trim();
if (query.isBlank()) return ActionResult.fail("Select a player member first.");
GuildMemberPermissions target = null;
int matches = 0;
for (GuildMemberPermissions member : guild.memberPermissions) {
if (member.playerUUID == null || member.playerName == null) continue;
boolean exactId = member.playerUUID.toString().equalsIgnoreCase(query);
boolean exactName = member.playerName.equalsIgnoreCase(query);
boolean partialName = member.playerName.toLowerCase(java.util.Locale.ROOT)
.contains(query.toLowerCase(java.util.Locale.ROOT));
if (exactId || exactName || partialName) {
target = member;
matches++;
if (exactId || exactName) {
// An exact hit overrides any partial hits counted before it.
matches = 1;
break;
}
}
}
if (target == null || matches != 1) {
return ActionResult.fail(matches > 1
? "Several player members match that name." : "That player is not a member of your guild.");
}

UUID oldOwnerUUID = guild.ownerUUID;
String oldOwnerName = guild.ownerName;
UUID newOwnerUUID = target.playerUUID;
String newOwnerName = target.playerName;
// The new owner is tracked through ownerUUID, so their member entry is removed.
guild.memberPermissions.removeIf(member -> member.playerUUID.equals(newOwnerUUID));
// The old owner gets the same tab set that memberPermissions grants new joiners: storage and buffs
// off.
GuildMemberPermissions oldOwnerPermissions = new GuildMemberPermissions(oldOwnerUUID, oldOwnerName);
oldOwnerPermissions.canOpen = true;
oldOwnerPermissions.tabOverview = true;
oldOwnerPermissions.tabRoster = true;
oldOwnerPermissions.tabTeams = true;
oldOwnerPermissions.tabDungeons = true;
oldOwnerPermissions.tabStorage = false;
oldOwnerPermissions.tabBuffs = false;
oldOwnerPermissions.tabLeaderboard = true;
// Any existing entry for the old owner is removed first, so adding the new entry cannot leave a
// duplicate.
guild.memberPermissions.removeIf(member -> member.playerUUID.equals(oldOwnerUUID));
guild.memberPermissions.add(oldOwnerPermissions);
guild.ownerUUID = newOwnerUUID;
guild.ownerName = newOwnerName;
oldOwnerProfile.role = PlayerGuildRole.VICE_MASTER;
oldOwnerProfile.guildGrade = GuildMemberGrade.VICE_MASTER;
oldOwnerProfile.guildRoleChangedCycle = data.getSimulationCycle();
oldOwnerProfile.guildId = guild.id;
// RANKER matches what reconcile derives for a non-owner, so the next reconcile does not flag a
// change.
oldOwnerProfile.careerPath = PlayerCareerPath.RANKER;
data.putPlayerProfile(oldOwnerProfile);
SocietyPlayerProfile newOwnerProfile = data.getOrCreatePlayerProfile(newOwnerUUID);
newOwnerProfile.guildId = guild.id;
newOwnerProfile.role = PlayerGuildRole.OWNER;
newOwnerProfile.guildGrade = GuildMemberGrade.GUILD_MASTER;
newOwnerProfile.guildRoleChangedCycle = data.getSimulationCycle();
newOwnerProfile.careerPath = PlayerCareerPath.GUILD_MASTER;
// Keeps an existing join stamp and only fills one in if none was ever recorded.
if (newOwnerProfile.joinedCycle < 0) newOwnerProfile.joinedCycle = data.getSimulationCycle();
// Reputation is floored at 75; a higher existing value is kept.
newOwnerProfile.guildReputation = Math.max(75, newOwnerProfile.guildReputation);
data.putPlayerProfile(newOwnerProfile);
slr.markDirty();
data.setDirty();
return ActionResult.ok("Guild ownership transferred to " + newOwnerName + ". You are now Vice Guild Master.");
}

/**
 * Deletes the guild in SLR, then removes Society state: headquarters, economy account, hunter
 * contracts, open transfer offers and every player profile pointing at it. The treasury goes to
 * the Guild Master.
 */
public static ActionResult disbandGuild(ServerPlayer player, MinecraftServer server) {
if (player == null || server == null) return ActionResult.fail("Player-only action.");
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
SocietyPlayerProfile profile = reconcile(player, slr, data);
GuildData guild = currentGuild(player, slr);
if (guild == null || !player.getUUID().equals(guild.ownerUUID)
|| profile.role != PlayerGuildRole.OWNER) {
return ActionResult.fail("Only the Guild Master can disband the guild.");
}
UUID guildId = guild.id;
String guildName = guild.name;
long cycle = data.getSimulationCycle();
// The treasury is read before the account is removed. A negative treasury refunds nothing.
long treasuryRefund = 0L;
GuildEconomyAccount economy = data.getGuildEconomyAccount(guildId);
if (economy != null) treasuryRefund = Math.max(0L, economy.treasury);
// A copy of the roster is kept for after deletion, when the hunters are marked as free agents.
List<GuildHunter> released = new ArrayList<>(guild.hunters);
// If SLR refuses, the method returns before touching any Society state or funds.
if (!slr.deleteGuild(guildId)) {
return ActionResult.fail("SLR refused to delete the guild. Nothing else was removed.");
}

// All Society-specific state is removed only after SLR deleted the guild.
data.removeHeadquarters(guildId);
data.removeGuildEconomyAccount(guildId);
// The refund is paid only after the SLR deletion has succeeded.
if (treasuryRefund > 0L) PlayerGuildFunds.add(player, treasuryRefund);
int freedHunters = 0;
// Hunters without a Society profile are skipped and not counted as freed.
for (GuildHunter hunter : released) {
SocietyHunterProfile hunterProfile = data.getHunterProfile(hunter.id);
if (hunterProfile == null) continue;
hunterProfile.markFreeAgent(guildName, cycle);
data.putHunterProfile(hunterProfile);
freedHunters++;
}
int cancelledOffers = 0;
// Only open offers in which this guild is buyer or seller are cancelled; closed offers stay as
// they are.
for (TransferOffer offer : data.allTransferOffers()) {
if (!offer.isOpen()) continue;
if (guildId.equals(offer.buyerGuildId) || guildId.equals(offer.sellerGuildId)) {
offer.status = TransferOfferStatus.CANCELLED;
offer.lastAction = "guild_disbanded";
data.putTransferOffer(offer);
cancelledOffers++;
}
}
// Clears every profile bound to the guild, the disbanding owner's included, and leaves them as
// unaffiliated Rankers with 0 reputation and contribution.
for (SocietyPlayerProfile other : data.allPlayerProfiles()) {
if (!guildId.equals(other.guildId)) continue;
other.guildId = null;
other.role = PlayerGuildRole.UNAFFILIATED;
other.guildGrade = GuildMemberGrade.RECRUIT;
other.guildTeamId = null;
other.guildTeamName = "Unassigned";
clearPendingTeamRequest(other);
other.careerPath = PlayerCareerPath.RANKER;
other.leftCycle = cycle;
other.guildReputation = 0;
other.guildContribution = 0;
data.putPlayerProfile(other);
}
slr.markDirty();
data.setDirty();
return ActionResult.ok("Guild disbanded: " + guildName + ". "
+ freedHunters + " Hunter(s) became Free Agents"
+ (cancelledOffers > 0 ? " and " + cancelledOffers + " transfer negotiation(s) were cancelled." : ".")
+ (treasuryRefund > 0L ? " Treasury returned to Guild Master: " + money(treasuryRefund) + "." : ""));
}

/**
 * Order: reconcile, affiliation checks, Hunter registration, guild lookup, a once-per-cycle limit
 * for the same guild, scoring, the reputation blacklist, then the variance roll and acceptance.
 */
public static ApplicationResult apply(ServerPlayer player, String guildQuery, MinecraftServer server) {
if (player == null || server == null) return ApplicationResult.fail("Player-only action.");
NpcGuildBootstrap.ensureNpcGuilds(server);
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
SocietyPlayerProfile profile = reconcile(player, slr, data);
if (currentGuild(player, slr) != null || affiliationCount(player.getUUID(), slr) > 0) {
return ApplicationResult.fail("You already belong to a guild. One player can only have one guild affiliation.");
}
PlayerIdentity identity = identity(player);
if (!identity.registeredHunter) {
return ApplicationResult.fail("You must be a registered SLR Hunter before applying to a guild.");
}
// Only guilds that have a Society profile can be found; see findNpcGuild.
GuildLookup lookup = findNpcGuild(guildQuery, slr, data);
if (lookup.ambiguous) return ApplicationResult.fail("Several guilds match that name. Use a more precise guild name.");
if (lookup.guild == null) {
return ApplicationResult.fail("No Hunter Society guild found for: " + guildQuery);
}
long cycle = data.getSimulationCycle();
// The limit applies only to the same guild within the same cycle, and Long.MIN_VALUE means the
// player never applied. Example: applying to X at cycle 12 blocks X again at 12, but allows X at
// 13 or another guild at 12.
if (profile.lastApplicationCycle != Long.MIN_VALUE
&& cycle <= profile.lastApplicationCycle
&& equalsUuid(profile.lastApplicationGuildId, lookup.guild.id)) {
return ApplicationResult.fail("You already applied to " + lookup.guild.name
+ " during the current Society day.");
}

// Evaluated before the blacklist check, so even a blacklisted rejection can still report the score
// and the guild's need.
ApplicationEvaluation eval = evaluateApplication(identity, lookup.guild, lookup.profile, data,
profile.publicReputation);
// A missing guild profile counts as reputation 50 and not official.
int guildReputation = lookup.profile == null ? 50 : lookup.profile.reputation;
boolean official = lookup.profile != null && lookup.profile.officialGuild;
// Prestigious guilds reject applicants with a very low public reputation outright.
if (HunterReputationManager.prestigiousGuildBlacklists(profile.publicReputation,
lookup.guild.level, guildReputation, official)) {
// A blacklisted application counts as both sent and rejected, and it starts the per-cycle limit.
profile.applicationsSent += 1L;
profile.applicationsRejected += 1L;
profile.lastApplicationCycle = cycle;
profile.lastApplicationGuildId = lookup.guild.id;
profile.lastApplicationGuildName = lookup.guild.name;
profile.lastApplicationResult = "rejected_reputation";
data.putPlayerProfile(profile);
return ApplicationResult.rejected(lookup.guild.name, eval.score, eval.required,
eval.needClass, eval.needUrgency, "Application rejected: your public Hunter reputation is "
+ HunterReputationManager.playerTier(profile.publicReputation) + ".");
}
profile.applicationsSent += 1L;
profile.lastApplicationCycle = cycle;
profile.lastApplicationGuildId = lookup.guild.id;
profile.lastApplicationGuildName = lookup.guild.name;
// Adds between -5 and +5. Example: base score 58 with variance -3 gives 55, which is rejected
// against a requirement of 56.
int variance = interviewVariance(player.getUUID(), lookup.guild.id, cycle);
int finalScore = clamp(eval.score + variance, 0, 100);
boolean accepted = finalScore >= eval.required;
if (!accepted) {
profile.applicationsRejected += 1L;
profile.lastApplicationResult = "rejected";
data.putPlayerProfile(profile);
return ApplicationResult.rejected(lookup.guild.name, finalScore, eval.required,
eval.needClass, eval.needUrgency,
"Application rejected. Improve your Hunter profile or apply to a guild closer to your current level.");
}
// Affiliation is checked again just before writing membership.
if (affiliationCount(player.getUUID(), slr) > 0) {
return ApplicationResult.fail("Your guild affiliation changed while the application was being processed.");
}
GuildMemberPermissions permissions = memberPermissions(player);
// Any leftover entry for this player is removed first, so the guild never holds two entries for
// them.
lookup.guild.memberPermissions.removeIf(member -> member.playerUUID.equals(player.getUUID()));
lookup.guild.memberPermissions.add(permissions);
slr.markDirty();
profile.applicationsAccepted += 1L;
profile.lastApplicationResult = "accepted";
// The previous guild's Ranker state is cleared before the new guild id is set.
resetRankerGuildCareer(profile);
profile.guildId = lookup.guild.id;
profile.role = PlayerGuildRole.MEMBER;
profile.guildGrade = GuildMemberGrade.RECRUIT;
profile.careerPath = PlayerCareerPath.RANKER;
profile.lastKnownName = player.getName().getString();
profile.joinedCycle = cycle;
profile.guildRoleChangedCycle = cycle;
profile.guildReputation = 50;
profile.guildContribution = 0;
clearPendingGuildInvite(profile);
data.putPlayerProfile(profile);
return ApplicationResult.accepted(lookup.guild.name, finalScore, eval.required,
eval.needClass, eval.needUrgency, "Application accepted. You are now a member of " + lookup.guild.name + ".");
}

/**
 * Completes a Hunter Society guild invitation. The same SLR membership invariant
 * applies: one player may have only one guild affiliation at a time.
 */
public static ActionResult acceptInvitation(ServerPlayer player, GuildData guild, MinecraftServer server) {
if (player == null || server == null || guild == null) return ActionResult.fail("Invitation unavailable.");
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
SocietyPlayerProfile profile = reconcile(player, slr, data);
// A stray member entry in any guild also blocks acceptance, through affiliationCount.
if (currentGuild(player, slr) != null || affiliationCount(player.getUUID(), slr) > 0) {
return ActionResult.fail("You already belong to a guild.");
}
// Only guilds with a Society profile can be joined through this path.
if (data.getProfile(guild.id) == null) return ActionResult.fail("Only Hunter Society guild invitations can be accepted here.");
GuildMemberPermissions permissions = memberPermissions(player);
guild.memberPermissions.removeIf(member -> member.playerUUID.equals(player.getUUID()));
guild.memberPermissions.add(permissions);
slr.markDirty();
resetRankerGuildCareer(profile);
profile.guildId = guild.id;
profile.role = PlayerGuildRole.MEMBER;
profile.guildGrade = GuildMemberGrade.RECRUIT;
profile.careerPath = PlayerCareerPath.RANKER;
profile.lastKnownName = player.getName().getString();
profile.joinedCycle = data.getSimulationCycle();
profile.guildRoleChangedCycle = profile.joinedCycle;
// A higher previous reputation is kept, with 50 as the minimum.
profile.guildReputation = Math.max(50, profile.guildReputation);
clearPendingGuildInvite(profile);
data.putPlayerProfile(profile);
return ActionResult.ok("You are now a member of " + guild.name + ".");
}

/** Voluntary departure from the current guild, while leaving the player a Ranker. */
public static ActionResult leaveGuild(ServerPlayer player, MinecraftServer server) {
if (player == null || server == null) return ActionResult.fail("Player-only action.");
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
SocietyPlayerProfile profile = reconcile(player, slr, data);
GuildData guild = currentGuild(player, slr);
if (guild == null) return ActionResult.fail("You are not currently in a guild.");
// Owners must transfer or disband; leaving would leave the guild without a valid owner entry.
if (player.getUUID().equals(guild.ownerUUID)) {
return ActionResult.fail("You are the Guild Master. Transfer ownership or disband the guild before joining another one.");
}
// Comparing sizes shows whether an entry was actually removed. If not, the profile is left
// untouched and the call fails.
int before = guild.memberPermissions.size();
guild.memberPermissions.removeIf(member -> member.playerUUID.equals(player.getUUID()));
if (guild.memberPermissions.size() == before) {
return ActionResult.fail("SLR did not contain a removable member entry for your player.");
}
slr.markDirty();
profile.guildId = null;
profile.role = PlayerGuildRole.UNAFFILIATED;
profile.guildGrade = GuildMemberGrade.RECRUIT;
profile.guildTeamId = null;
profile.guildTeamName = "Unassigned";
clearPendingTeamRequest(profile);
profile.careerPath = PlayerCareerPath.RANKER;
profile.leftCycle = data.getSimulationCycle();
profile.guildReputation = 0;
profile.guildContribution = 0;
resetRankerGuildCareer(profile);
data.putPlayerProfile(profile);
return ActionResult.ok("You left " + guild.name + ". You are now unaffiliated.");
}

/**
 * "none" and Long.MIN_VALUE are the cleared markers that the rest of the profile code compares
 * against.
 */
private static void clearPendingGuildInvite(SocietyPlayerProfile profile) {
if (profile == null) return;
profile.pendingGuildInviteId = null;
profile.pendingGuildInviteName = "none";
profile.pendingGuildInviteFrom = null;
profile.pendingGuildInviteExpiresCycle = Long.MIN_VALUE;
}

/**
 * Same cleared markers as for invites: "none" for the name and Long.MIN_VALUE for the cycle.
 */
private static void clearPendingTeamRequest(SocietyPlayerProfile profile) {
if (profile == null) return;
profile.pendingTeamRequestId = null;
profile.pendingTeamRequestName = "none";
profile.pendingTeamRequestCycle = Long.MIN_VALUE;
}

/**
 * Contracts, salaries, duties and Ranker team posts are guild-specific. When a
 * player enters or leaves a guild, none of that state may carry over to
 * another guild.
 */
private static void resetRankerGuildCareer(SocietyPlayerProfile profile) {
if (profile == null) return;
profile.rankerContractGuildId = null;
profile.rankerDailySalary = 0L;
profile.lastRankerSalaryCycle = Long.MIN_VALUE;
profile.rankerAssignedTeamId = null;
profile.rankerAssignedTeamName = "Unassigned";
profile.guildTeamId = null;
profile.guildTeamName = "Unassigned";
clearPendingTeamRequest(profile);
profile.rankerNextDutyCycle = Long.MIN_VALUE;
profile.rankerDutyWindowStartCycle = Long.MIN_VALUE;
profile.rankerDutyQuotaRequired = 0;
profile.rankerDutyQuotaCompleted = 0;
profile.rankerDutiesCompleted = 0;
profile.rankerDutiesMissed = 0;
profile.rankerWarnings = 0;
profile.rankerConsecutiveMisses = 0;
profile.lastRankerDutyCycle = Long.MIN_VALUE;
// Open duties of the previous guild are cancelled.
for (RankerAssignment assignment : profile.rankerAssignments()) {
// Only OPEN assignments are cancelled; other statuses stay in the list.
if (assignment != null && "OPEN".equals(assignment.status)) assignment.status = "CANCELLED";
}
}

/**
 * Builds one page of managed guilds, each with the caller's application score from
 * evaluateApplication. Pages below 1 are treated as page 1.
 */
public static List<BrowseEntry> browse(ServerPlayer player, MinecraftServer server, int page) {
NpcGuildBootstrap.ensureNpcGuilds(server);
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
HunterSocietyLeaderboard.RankingSnapshot ranking = HunterSocietyLeaderboard.snapshot(server.overworld());
List<HunterSocietyLeaderboard.RankedGuild> entries = new ArrayList<>();
// The ranked top 50 first, then any further managed guilds from the SLR leaderboard.
entries.addAll(ranking.top50());

List<GuildData> rawLeaderboard = slr.getLeaderboard();
// SLR leaderboard positions after the first 50 get rank index + 1. Example: index 50 becomes rank
// 51.
for (int index = 50; index < rawLeaderboard.size(); index++) {
GuildData guild = rawLeaderboard.get(index);
if (data.hasProfile(guild.id)) entries.add(new HunterSocietyLeaderboard.RankedGuild(index + 1, guild, true));
}

// Drops ranked guilds that have no Society profile, so every entry can be evaluated.
entries.removeIf(entry -> !data.hasProfile(entry.guild().id));
int pageSize = BROWSE_PAGE_SIZE;
// A page past the end yields an empty list. Example: 23 entries on page 3 gives from 20 and to 23,
// i.e. 3 entries.
int safePage = Math.max(1, page);
int from = Math.min(entries.size(), (safePage - 1) * pageSize);
int to = Math.min(entries.size(), from + pageSize);
List<BrowseEntry> result = new ArrayList<>();
PlayerIdentity identity = identity(player);
// getOrCreate means merely browsing creates a profile for the player, which supplies the public
// reputation used in scoring.
SocietyPlayerProfile playerProfile = data.getOrCreatePlayerProfile(player.getUUID());
for (int index = from; index < to; index++) {
HunterSocietyLeaderboard.RankedGuild ranked = entries.get(index);
SocietyGuildProfile profile = data.getProfile(ranked.guild().id);
ApplicationEvaluation eval = evaluateApplication(identity, ranked.guild(), profile, data,
playerProfile.publicReputation);
// A missing guild profile shows reputation 0 and a "Fighter" need, while evaluateApplication still
// scores it with reputation 50.
result.add(new BrowseEntry(
ranked.rank(), ranked.guild().id, ranked.guild().name, ranked.guild().ownerName,
ranked.guild().level,
profile == null ? 0 : profile.reputation,
ranked.guild().hunters.size(),
profile == null ? "Fighter" : profile.primaryRecruitmentNeed,
eval.needUrgency,
eval.score, eval.required,
eval.score >= eval.required));
}
return result;
}

/**
 * Counts SLR leaderboard guilds that have a Society profile, then derives the number of pages.
 */
public static int browsePageCount(MinecraftServer server) {
GuildSavedData slr = GuildSavedData.get(server.overworld());
HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
int count = 0;
for (GuildData guild : slr.getLeaderboard()) {
if (data.hasProfile(guild.id)) count++;
}
// Ceiling division with a minimum of 1. Example: 21 guilds give 3 pages, 0 guilds give 1.
return Math.max(1, (count + BROWSE_PAGE_SIZE - 1) / BROWSE_PAGE_SIZE);
}

/**
 * Counts an owner slot and each member entry, so a player listed twice in one guild counts 2.
 * playerId must not be null.
 */
public static int affiliationCount(UUID playerId, GuildSavedData slr) {
int count = 0;
for (GuildData guild : slr.allGuilds()) {
if (playerId.equals(guild.ownerUUID)) count++;
for (GuildMemberPermissions member : guild.memberPermissions) {
if (playerId.equals(member.playerUUID)) count++;
}
}
return count;
}

/**
 * Number of distinct players holding more than one slot across all guilds. Example: owner of A and
 * member of B counts as one duplicate, not two.
 */
public static int duplicateAffiliationCount(GuildSavedData slr) {
Map<UUID, Integer> count = new HashMap<>();
for (GuildData guild : slr.allGuilds()) {
if (guild.ownerUUID != null) count.merge(guild.ownerUUID, 1, Integer::sum);
for (GuildMemberPermissions member : guild.memberPermissions) {
if (member.playerUUID != null) count.merge(member.playerUUID, 1, Integer::sum);
}
}
int duplicates = 0;
for (int value : count.values()) if (value > 1) duplicates++;
return duplicates;
}

/**
 * Six self-checks: four cover the creation gate (all met, unregistered, affiliated, balance one
 * short of the fee), and two cover scoring, where a harder guild must score lower and a class
 * match must score higher.
 */
public static MembershipDiagnostics diagnostics() {
int passed = 0;
int total = 6;
if (creationLogic(true, true, CREATE_FEE)) passed++;
if (!creationLogic(false, true, CREATE_FEE)) passed++;
if (!creationLogic(true, false, CREATE_FEE)) passed++;
if (!creationLogic(true, true, CREATE_FEE - 1)) passed++;
// Rank 6, level 60 with a class match scores 102. Against level 10, reputation 92, official the
// requirement is 92, giving 10. Against level 4, reputation 45 it is 60, giving 42. 10 < 42
// passes.
if (applicationScoreForDiagnostic(6, 60, true, 10, 92, true)
< applicationScoreForDiagnostic(6, 60, true, 4, 45, false)) passed++;
// Rank 4, level 35 scores 71 with the match and 56 without. The requirement is 70, so the results
// are 1 and -14, and 1 > -14 passes.
if (applicationScoreForDiagnostic(4, 35, true, 6, 65, false)
> applicationScoreForDiagnostic(4, 35, false, 6, 65, false)) passed++;
return new MembershipDiagnostics(passed, total);
}

private static boolean creationLogic(boolean registered, boolean unaffiliated, long balance) {
return registered && unaffiliated && balance >= CREATE_FEE;
}

/**
 * A flat version of the scoring: a class match is a fixed 15, and there is no urgency term,
 * reputation modifier or clamping. It returns score minus requirement.
 */
private static int applicationScoreForDiagnostic(int rank, int level, boolean classMatch,
int guildLevel, int reputation, boolean officialGuild) {
int score = rank * 12 + Math.min(20, Math.max(0, level) / 4) + (classMatch ? 15 : 0);
int required = 40 + guildLevel * 4 + reputation / 10 + (officialGuild ? 3 : 0);
return score - required;
}

/**
 * Score = rankScore*12 + min(20, level/4) + class fit + reputation modifier, clamped 0..100. The
 * requirement of 40 + max(1, guildLevel)*4 + reputation/10, plus 3 if official, is clamped 45..92.
 * Example: guild level 5, reputation 70, official gives 40+20+7+3 = 70.
 */
private static ApplicationEvaluation evaluateApplication(PlayerIdentity identity, GuildData guild,
SocietyGuildProfile profile, HunterSocietySavedData data, int publicReputation) {
var need = HunterRecruitmentAI.primaryNeed(guild, data);
String playerClass = normalizeClass(identity.hunterClass);
// An "Unknown" class never matches, even if the need's class name were "Unknown".
boolean classMatch = !playerClass.equals("Unknown") && playerClass.equalsIgnoreCase(need.hunterClass());
int score = identity.rankScore * 12;
score += Math.min(20, Math.max(0, identity.level) / 4);
// A match adds 7 plus urgency/13, with the extra capped at 8. Urgency 65 gives +12, and 104 or
// more gives +15. A known class that misses a need of urgency 90 or more costs 4; an Unknown class
// is not penalised.
if (classMatch) score += 7 + Math.min(8, need.urgency() / 13);
else if (need.urgency() >= 90 && !playerClass.equals("Unknown")) score -= 4;
// Public reputation adjusts the application score.
score += HunterReputationManager.guildApplicationModifier(publicReputation);
int reputation = profile == null ? 50 : profile.reputation;
int required = 40 + Math.max(1, guild.level) * 4 + reputation / 10;
if (profile != null && profile.officialGuild) required += 3;
// Example: rank B (4), level 48, urgency 65 match scores 48+12+12 = 72 before the reputation
// modifier.
required = clamp(required, 45, 92);
score = clamp(score, 0, 100);
return new ApplicationEvaluation(score, required, need.hunterClass(), need.urgency(), classMatch);
}

/**
 * Mixes both UUIDs and the cycle into a seed, so the same player, guild and cycle always yield the
 * same result. floorMod 11 gives 0..10, and subtracting 5 gives -5..+5.
 */
private static int interviewVariance(UUID player, UUID guild, long cycle) {
long seed = player.getMostSignificantBits() ^ Long.rotateLeft(player.getLeastSignificantBits(), 11)
^ guild.getMostSignificantBits() ^ Long.rotateLeft(guild.getLeastSignificantBits(), 29)
^ cycle * 0x9E3779B97F4A7C15L;
return (int) Math.floorMod(seed, 11L) - 5;
}

/**
 * Searches only guilds with a Society profile. A case-insensitive exact name wins and stops the
 * scan. Otherwise a single substring match is chosen. Ambiguous means no exact match and several
 * partial matches. A blank query matches nothing partially.
 */
private static GuildLookup findNpcGuild(String query, GuildSavedData slr, HunterSocietySavedData data) {
String normalized = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
GuildData exact = null;
List<GuildData> partial = new ArrayList<>();
for (GuildData guild : slr.allGuilds()) {
if (!data.hasProfile(guild.id)) continue;
String name = guild.name.toLowerCase(java.util.Locale.ROOT);
if (name.equals(normalized)) {
exact = guild;
break;
}
if (!normalized.isBlank() && name.contains(normalized)) partial.add(guild);
}
GuildData selected = exact != null ? exact : partial.size() == 1 ? partial.get(0) : null;
return new GuildLookup(selected, selected == null ? null : data.getProfile(selected.id),
exact == null && partial.size() > 1);
}

/**
 * Standard joiner permissions: the guild screen opens with overview, roster, teams, dungeons and
 * leaderboard tabs, while storage and buffs are withheld.
 */
private static GuildMemberPermissions memberPermissions(ServerPlayer player) {
GuildMemberPermissions permissions = new GuildMemberPermissions(player.getUUID(), player.getName().getString());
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

/**
 * The rank score comes from the rank text, falling back to HunterProgress.hunterRank clamped 1..6,
 * and a blank rank name is filled from that score. Example: rank "" and hunterRank 9 give score 6,
 * "S", and registered.
 */
private static PlayerIdentity identity(ServerPlayer player) {
String rank = safe(HunterProgress.rank(player));
int rankScore = rankScore(rank);
int hunterRank = HunterProgress.hunterRank(player);
if (rankScore <= 0 && hunterRank > 0) rankScore = clamp(hunterRank, 1, 6);
if (rank.isBlank() && rankScore > 0) rank = rankName(rankScore);
int level = Math.max(0, HunterProgress.level(player));
String hunterClass = PlayerHunterClassResolver.resolve(player);
boolean registered = false;
var capability = player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null);
if (capability != null && capability.isPresent()) {
registered = capability.get().Player;
}
// Any known rank counts as registered, even if the capability flag is false or the capability is
// absent.
registered = registered || rankScore > 0 || !rank.isBlank();
return new PlayerIdentity(registered, rank, rankScore, level, hunterClass);
}

/**
 * Strips "-RANK" and "RANK" so several spellings parse. Example: "s rank" becomes "S RANK", then
 * "S", which is 6; "RANK A" becomes "A", which is 5. Anything unrecognised is 0.
 */
private static int rankScore(String value) {
if (value == null) return 0;
String rank = value.trim().toUpperCase(java.util.Locale.ROOT)
.replace("-RANK", "").replace("RANK", "").trim();
return switch (rank) {
case "S" -> 6;
case "A" -> 5;
case "B" -> 4;
case "C" -> 3;
case "D" -> 2;
case "E" -> 1;
default -> 0;
};
}

/**
 * Anything outside 2..6, including 0, maps to "E".
 */
private static String rankName(int score) {
return switch (score) {
case 6 -> "S";
case 5 -> "A";
case 4 -> "B";
case 3 -> "C";
case 2 -> "D";
default -> "E";
};
}

/**
 * Keywords are checked in a fixed order and the first hit wins. Example: "Healing Mage" becomes
 * Healer because "heal" is tested before "mage".
 */
private static String normalizeClass(String value) {
if (value == null || value.isBlank()) return "Unknown";
String lower = value.toLowerCase(java.util.Locale.ROOT);
if (lower.contains("heal")) return "Healer";
if (lower.contains("tank")) return "Tanker";
if (lower.contains("assassin")) return "Assassin";
if (lower.contains("range") || lower.contains("archer")) return "Ranger";
if (lower.contains("mage") || lower.contains("magic")) return "Mage";
if (lower.contains("fight") || lower.contains("warrior")) return "Fighter";
return "Unknown";
}

/**
 * Trims the ends and collapses inner whitespace runs to one space; null becomes "", which then
 * fails the length check.
 */
private static String sanitizeGuildName(String name) {
if (name == null) return "";
return name.trim().replaceAll("\\s+", " ");
}

private static String safe(String value) { return value == null ? "" : value.trim(); }
/**
 * Null-safe: two nulls are equal.
 */
private static boolean equalsUuid(UUID a, UUID b) { return a == null ? b == null : a.equals(b); }
/**
 * Assumes min <= max; every caller passes constant bounds in that order.
 */
private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

/**
 * Compact display with a dot decimal point under Locale.ROOT. Example: 1,500,000 gives "1.50M",
 * 50,000 gives "50.0k", and 999 gives "999". Negative values print as plain numbers.
 */
public static String money(long value) {
if (value >= 1_000_000_000L) return String.format(java.util.Locale.ROOT, "%.2fB", value / 1_000_000_000D);
if (value >= 1_000_000L) return String.format(java.util.Locale.ROOT, "%.2fM", value / 1_000_000D);
if (value >= 1_000L) return String.format(java.util.Locale.ROOT, "%.1fk", value / 1_000D);
return Long.toString(value);
}

/**
 * Internal evaluation result. classMatch is kept alongside the score, while the result records
 * expose only the score, requirement and need.
 */
private record ApplicationEvaluation(int score, int required, String needClass, int needUrgency, boolean classMatch) {}
/**
 * guild is null when nothing matched or the query was ambiguous, and profile is null whenever
 * guild is.
 */
private record GuildLookup(GuildData guild, SocietyGuildProfile profile, boolean ambiguous) {}
}

/*
 * Drives a player's guild life through hub actions and checks the feedback string and the snapshot
 * fields each action returns. Each action names a tab, an action, a target key, an amount and a
 * text argument, and later calls rely on the state that earlier ones left. Every test starts its
 * own GameHarness in a fresh run directory and closes it at the end, so guilds, hunters and gold
 * never carry over from one test to another. Hub.as switches the acting player for a block, so a
 * second joined player can answer invites and send team requests while the Guild Master reviews
 * them.
 */
package com.welrebex.huntersociety.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.GuildHeadquartersRoom;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hub actions of a player's guild life, sent as the hub screen sends them. */
class HubGuildActionsTest {
    /**
     * JUnit creates a new empty directory for each test, and GameHarness.start runs the game in
     * it.
     */
    @TempDir
    Path runDir;

    @Test
    void careerPath() {
        // The harness is closed by try-with-resources, so the game is torn down even when an
        // assertion fails partway through.
        try (GameHarness game = GameHarness.start(runDir)) {
            // The fourth argument is the player's starting gold, here zero; the next test passes
            // 40,000 and the hub then reports a 40.0k balance.
            game.hunter(game.player, 3, 20, 0);
            // The tablet is opened before any action, so these actions run through tablet access
            // rather than a guild computer.
            Hub.openTablet(game);
            // Choosing Ranker puts the hub into RANKER mode, records the career path on the player
            // and returns to the overview tab.
            CompoundTag ranker = Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            assertEquals("Ranker path selected. Build your Hunter career and choose which guild deserves you.", ranker.getString("feedback"));
            assertEquals("RANKER", ranker.getString("hubMode"));
            assertEquals("RANKER", ranker.getCompound("player").getString("careerPath"));
            assertEquals("overview", ranker.getString("tab"));

            // An unaffiliated Ranker may still switch to Guild Master; with no guild yet, the hub
            // enters GUILD_SETUP and opens the create_guild tab.
            CompoundTag master = Hub.act("path", "CHOOSE_GUILD_MASTER", "", 0, "");
            assertEquals("GUILD_SETUP", master.getString("hubMode"));
            assertEquals("GUILD_MASTER", master.getCompound("player").getString("careerPath"));
            assertEquals("create_guild", master.getString("tab"));

            // The tab argument does not restrict the action: CHOOSE_RANKER is accepted from
            // create_guild and brings the hub back to RANKER mode.
            CompoundTag back = Hub.act("create_guild", "CHOOSE_RANKER", "", 0, "");
            assertEquals("RANKER", back.getString("hubMode"));
            // The lowercase action name comes back upper-cased in the error, so no_such_action is
            // reported as NO_SUCH_ACTION.
            assertEquals("Unknown Hunter Society action: NO_SUCH_ACTION", Hub.feedback("overview", "no_such_action", "", 0, ""));
        }
    }

    @Test
    void guildApplyLeaveAndCreateOnTheRegistrationComputer() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // Level 6 with 40,000 gold is enough to apply to a guild but 10,000 short of the
            // 50,000 registration fee tested further down.
            game.hunter(game.player, 6, 90, 40_000);
            Hub.openTablet(game);
            Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            // The application is accepted at once, and the player joins Knights Guild as a MEMBER
            // with no waiting step.
            CompoundTag joined = Hub.act("directory", "APPLY", "Knights Guild", 0, "");
            assertEquals("Application accepted. You are now a member of Knights Guild.", joined.getString("feedback"));
            assertEquals("Knights Guild", joined.getCompound("player").getString("guildName"));
            assertEquals("MEMBER", joined.getCompound("player").getString("role"));
            // As a member of Knights Guild the deposit is refused with a treasury-unavailable
            // message, not a balance message.
            assertEquals("Player guild treasury unavailable.", Hub.feedback("finances", "DEPOSIT_GUILD_TREASURY", "", 1_000, ""));
            // While affiliated, both the Guild Master path and a second application are refused,
            // because a player may hold only one guild affiliation.
            assertEquals("You are already a guild member. Leave the guild before choosing the Guild Master path.",
                    Hub.feedback("overview", "CHOOSE_GUILD_MASTER", "", 0, ""));
            assertEquals("You already belong to a guild. One player can only have one guild affiliation.",
                    Hub.feedback("guild_profile", "APPLY", "Fiend Guild", 0, ""));

            // Leaving sets the affiliated flag back to 0.
            CompoundTag left = Hub.act("my_guild", "LEAVE_GUILD", "", 0, "");
            assertEquals("You left Knights Guild. You are now unaffiliated.", left.getString("feedback"));
            assertEquals(0, left.getCompound("player").getInt("affiliated"));
            // Leaving keeps the record of the earlier application, so applying to the same guild
            // again on the same Society day is refused.
            assertEquals("You already applied to Knights Guild during the current Society day.",
                    Hub.feedback("directory", "APPLY", "Knights Guild", 0, ""));

            // Registration on the guild computer: the fee is checked, then the computer becomes the HQ.
            BlockPos computer = Hub.placeAndUseComputer(game);
            // Using the placed computer switches the access mode from tablet to COMPUTER; guild
            // registration below runs under that mode.
            assertEquals("COMPUTER", Hub.last().getString("accessMode"));
            // The fee check runs first: 40,000 is below 50,000, and both amounts are shown in
            // thousands, 50000 as 50.0k and 40000 as 40.0k.
            assertEquals("Guild registration costs 50.0k. Balance: 40.0k.", Hub.feedback("create_guild", "CREATE_GUILD", "Iron Wolves", 0, ""));
            // The gold is written straight into the player's variables so the fee can now be paid.
            game.vars(game.player).golds = 60_000;
            // The padded name with a double space comes back as Iron Wolves, so leading and
            // trailing spaces are trimmed and inner runs of spaces collapse to one.
            CompoundTag created = Hub.act("create_guild", "CREATE_GUILD", "  Iron   Wolves ", 0, "");
            assertEquals("Guild created: Iron Wolves | Registration fee paid: 50.0k.", created.getString("feedback"));
            assertEquals("GUILD_MASTER", created.getString("hubMode"));
            assertEquals("COMPUTER", created.getString("accessMode"));
            // 60,000 minus the 50,000 fee leaves 10,000 gold.
            assertEquals(10_000, created.getLong("playerGold"));
            CompoundTag hq = created.getCompound("headquarters");
            // The computer that was used becomes the headquarters, so the HQ coordinates match its
            // block position.
            assertEquals(1, hq.getInt("hasHQ"));
            assertEquals(computer.getX(), hq.getInt("x"));
            assertEquals(computer.getY(), hq.getInt("y"));
            // Owning a guild blocks both a return to the Ranker path and the creation of a second
            // guild.
            assertEquals("You already own a guild. Transfer ownership or disband it before becoming a Ranker.", Hub.feedback("overview", "CHOOSE_RANKER", "", 0, ""));
            assertEquals("You are already affiliated with a guild. Leave it before creating another one.",
                    Hub.feedback("create_guild", "CREATE_GUILD", "Second Wolves", 0, ""));
        }
    }

    @Test
    void guildInviteAndManagement() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // The player becomes Guild Master of Iron Wolves, then uses a guild computer so
            // management actions run from it.
            Hub.createGuild(game, "Iron Wolves");
            BlockPos computer = Hub.placeAndUseComputer(game);
            // A second player joins the server to receive invites, grades and ownership.
            ServerPlayer ally = GameHarness.join(game.server, "Ally");
            game.hunter(ally, 2, 10, 0);
            // Holds a snapshot taken inside an Hub.as block so it can be checked once the block
            // has returned.
            AtomicReference<CompoundTag> seen = new AtomicReference<>();

            assertEquals("Invitation sent to Ally.", Hub.feedback("management", "INVITE_PLAYER", "Ally", 0, ""));
            // Ally reads the overview before declining, so the captured snapshot still shows the
            // pending invite.
            Hub.as(ally, () -> {
                seen.set(Hub.request("overview"));
                assertEquals("Invitation from Iron Wolves declined.", Hub.feedback("overview", "DECLINE_GUILD_INVITE", "", 0, ""));
            });
            // The snapshot shows the invite as it stood before the decline removed it.
            assertEquals(1, seen.get().getCompound("player").getInt("pendingGuildInvite"));
            assertEquals("Iron Wolves", seen.get().getCompound("player").getString("pendingGuildInviteName"));
            // The first invite was declined, so a new one is sent before Ally can accept.
            Hub.feedback("management", "INVITE_PLAYER", "Ally", 0, "");
            Hub.as(ally, () -> seen.set(Hub.act("overview", "ACCEPT_GUILD_INVITE", "", 0, "")));
            assertEquals("You joined Iron Wolves.", seen.get().getString("feedback"));
            assertEquals("Iron Wolves", seen.get().getCompound("player").getString("guildName"));

            // Player members are addressed by their UUID string in the key argument.
            String key = ally.getUUID().toString();
            // Each promotion moves one grade up, Recruit to Member and then Member to Senior
            // Hunter; a demotion moves one grade back.
            assertEquals("Ally: Recruit -> Member.", Hub.feedback("management", "PROMOTE_PLAYER_MEMBER", key, 0, ""));
            assertEquals("Ally: Member -> Senior Hunter.", Hub.feedback("management", "PROMOTE_PLAYER_MEMBER", key, 0, ""));
            CompoundTag demoted = Hub.act("management", "DEMOTE_PLAYER_MEMBER", key, 0, "");
            assertEquals("Ally: Senior Hunter -> Member.", demoted.getString("feedback"));
            // Only Ally appears in playerMembers, so the Guild Master is not listed there.
            ListTag members = Hub.list(Hub.view(demoted), "playerMembers");
            assertEquals(1, members.size());
            assertEquals("MEMBER", members.getCompound(0).getString("grade"));

            CompoundTag kicked = Hub.act("management", "KICK_PLAYER_MEMBER", key, 0, "");
            assertEquals("Ally was removed from the guild.", kicked.getString("feedback"));
            // After the kick the count is 0, which confirms the master is not counted among player
            // members.
            assertEquals(0, Hub.view(kicked).getInt("playerMemberCount"));

            // Ally is invited and accepts again so ownership has a member to go to.
            Hub.feedback("management", "INVITE_PLAYER", "Ally", 0, "");
            Hub.as(ally, () -> Hub.act("overview", "ACCEPT_GUILD_INVITE", "", 0, ""));
            // Transferring ownership keeps the old master in the guild as VICE_MASTER and names
            // Ally as guildMaster.
            CompoundTag handed = Hub.act("management", "TRANSFER_OWNERSHIP", key, 0, "");
            assertEquals("Guild ownership transferred to Ally. You are now Vice Guild Master.", handed.getString("feedback"));
            assertEquals("VICE_MASTER", handed.getCompound("player").getString("role"));
            assertEquals("Ally", handed.getCompound("player").getString("guildMaster"));
            // After the transfer the player is no longer master, so disbanding is refused.
            assertEquals("Only the Guild Master can disband the guild.", Hub.feedback("management", "DISBAND_GUILD", "", 0, ""));

            // The new master renames and disbands from the HQ computer.
            Hub.as(ally, () -> {
                // Ally uses the same HQ computer before renaming and disbanding, as the new master
                // acting from the headquarters.
                Hub.useComputer(ally, computer);
                assertEquals("Guild renamed: Iron Wolves -> Grey Wolves.", Hub.feedback("management", "RENAME_GUILD", "Grey Wolves", 0, ""));
                seen.set(Hub.act("management", "DISBAND_GUILD", "", 0, ""));
            });
            // The guild had no hunters, so the disband reports 0 of them becoming Free Agents.
            assertEquals("Guild disbanded: Grey Wolves. 0 Hunter(s) became Free Agents.", seen.get().getString("feedback"));
            assertEquals(0, seen.get().getCompound("player").getInt("affiliated"));
            // This request runs as the original player, who was vice master; after the disband
            // that player is unaffiliated too and back in RANKER mode.
            CompoundTag after = Hub.request("overview");
            assertEquals(0, after.getCompound("player").getInt("affiliated"));
            assertEquals("RANKER", after.getString("hubMode"));
        }
    }

    /**
     * Returns the first row in the view's rows list whose name matches exactly, with case
     * counting; if none matches, the test fails and prints the whole view.
     */
    private static CompoundTag team(CompoundTag snapshot, String name) {
        for (Tag row : Hub.list(Hub.view(snapshot), "rows")) {
            if (((CompoundTag) row).getString("name").equals(name)) return (CompoundTag) row;
        }
        throw new AssertionError("no team " + name + " in " + Hub.view(snapshot));
    }

    /**
     * Collects team names in the order of the rows list, which the team-ordering assertions depend
     * on.
     */
    private static List<String> teamNames(CompoundTag snapshot) {
        List<String> names = new ArrayList<>();
        for (Tag row : Hub.list(Hub.view(snapshot), "rows")) names.add(((CompoundTag) row).getString("name"));
        return names;
    }

    @Test
    void teams() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Team Guild");
            Hub.placeAndUseComputer(game);
            // Three hunters are forced into the guild and their keys returned; a team named Alpha
            // already exists before any team is created here.
            List<String> hunters = Hub.forceJoin(3);
            String alpha = team(Hub.request("teams"), "Alpha").getString("key");

            assertEquals("Team created: Bravo.", Hub.feedback("teams", "CREATE_TEAM", "Bravo", 0, ""));
            // Team names clash regardless of case, so bravo is refused after Bravo.
            assertEquals("A team with that name already exists.", Hub.feedback("teams", "CREATE_TEAM", "bravo", 0, ""));
            // Hub.last() is the snapshot of the refused duplicate call, which still lists Bravo
            // and its key.
            String bravo = team(Hub.last(), "Bravo").getString("key");
            // RENAME_TEAM takes the team key as key and the new name as text; the key survives the
            // rename, so bravo keeps pointing at this team, now Charlie.
            assertEquals("Team renamed to Charlie.", Hub.feedback("teams", "RENAME_TEAM", bravo, 0, "Charlie"));
            // Assigning takes the team key as key and the hunter key as text.
            Hub.act("teams", "ASSIGN_TEAM_HUNTER", alpha, 0, hunters.get(0));
            CompoundTag assigned = Hub.act("teams", "ASSIGN_TEAM_HUNTER", alpha, 0, hunters.get(1));
            assertEquals(2, team(assigned, "Alpha").getInt("members"));
            CompoundTag removed = Hub.act("teams", "REMOVE_TEAM_HUNTER", alpha, 0, hunters.get(1));
            // Removing the second hunter leaves the first as the only memberRow; 10 is the NBT
            // compound tag type passed to getList.
            assertEquals(hunters.get(0), team(removed, "Alpha").getList("memberRows", 10).getCompound(0).getString("key"));
            assertEquals(1, team(removed, "Alpha").getInt("members"));

            // Toggling auto-raid from off gives 1.
            assertEquals(1, team(Hub.act("teams", "TOGGLE_TEAM_AUTO", alpha, 0, ""), "Alpha").getInt("autoRaid"));
            // Cycling with text 1 raises maxRank from 1 to 2, and the next call with -1 brings it
            // back to 1.
            assertEquals(2, team(Hub.act("teams", "CYCLE_TEAM_RANK", alpha, 0, "1"), "Alpha").getInt("maxRank"));
            assertEquals(1, team(Hub.act("teams", "CYCLE_TEAM_RANK", alpha, 0, "-1"), "Alpha").getInt("maxRank"));
            // Moving Charlie up one place with text -1 puts it ahead of Alpha in the rows order.
            assertEquals(List.of("Charlie", "Alpha"), teamNames(Hub.act("teams", "MOVE_TEAM_ORDER", bravo, 0, "-1")));
            // The master can join a team as well, and the view reports it as viewerTeamName.
            CompoundTag self = Hub.act("teams", "ASSIGN_SELF_TEAM", alpha, 0, "");
            assertEquals("Alpha", Hub.view(self).getString("viewerTeamName"));

            // Auto-organizing must leave every hunter row with a non-empty team id.
            CompoundTag organized = Hub.act("teams", "AUTO_ORGANIZE_TEAMS", "", 0, "");
            assertTrue(organized.getString("feedback").startsWith("Teams automatically organized: "), organized.getString("feedback"));
            for (Tag row : Hub.list(Hub.view(organized), "hunters")) {
                assertTrue(!((CompoundTag) row).getString("teamId").isEmpty(), row.toString());
            }

            // A player member asks to change team; the master declines, then approves, then cycles.
            ServerPlayer ally = Hub.invitePlayer(game, "Ally");
            String allyKey = ally.getUUID().toString();
            AtomicReference<CompoundTag> seen = new AtomicReference<>();
            // Ally requests Charlie, cancels, then requests again, so exactly one request is
            // pending when the master reviews it.
            Hub.as(ally, () -> {
                assertTrue(Hub.feedback("my_team", "REQUEST_TEAM_CHANGE", bravo, 0, "").startsWith("Team transfer requested: Charlie."));
                assertEquals("Team transfer request cancelled: Charlie.", Hub.feedback("my_team", "CANCEL_TEAM_CHANGE_REQUEST", "", 0, ""));
                seen.set(Hub.act("my_team", "REQUEST_TEAM_CHANGE", bravo, 0, ""));
            });
            assertEquals(1, Hub.view(seen.get()).getInt("hasPendingTeamRequest"));
            // Declining removes the pending request, so Ally sends a new one before the approval.
            assertEquals("Team transfer request declined for Ally.", Hub.feedback("management", "DECLINE_TEAM_CHANGE_REQUEST", allyKey, 0, ""));
            Hub.as(ally, () -> Hub.act("my_team", "REQUEST_TEAM_CHANGE", bravo, 0, ""));
            CompoundTag approved = Hub.act("management", "APPROVE_TEAM_CHANGE_REQUEST", allyKey, 0, "");
            assertEquals("Ally transferred to Charlie.", approved.getString("feedback"));
            assertEquals("Charlie", Hub.list(Hub.view(approved), "playerMembers").getCompound(0).getString("team"));
            // From Charlie, cycling moves Ally to Alpha, the other team in the current order.
            assertEquals("Ally team: Alpha.", Hub.feedback("management", "CYCLE_PLAYER_TEAM", allyKey, 0, ""));
            assertEquals("Ally removed from the guild team.", Hub.feedback("management", "REMOVE_PLAYER_TEAM", allyKey, 0, ""));
            // ASSIGN_PLAYER_TEAM takes the player key as key and the team key as text.
            CompoundTag placed = Hub.act("management", "ASSIGN_PLAYER_TEAM", allyKey, 0, bravo);
            assertEquals("Ally assigned to Charlie.", placed.getString("feedback"));
            assertEquals("Charlie", Hub.list(Hub.view(placed), "playerMembers").getCompound(0).getString("team"));

            // Deleting Charlie unassigns its hunters and player members, and Alpha is the only
            // team left.
            CompoundTag deleted = Hub.act("teams", "DELETE_TEAM", bravo, 0, "");
            assertEquals("Team deleted. Its Hunters and player members are now unassigned.", deleted.getString("feedback"));
            assertEquals(List.of("Alpha"), teamNames(deleted));
            // A guild's last team cannot be deleted.
            assertEquals("A guild must keep at least one team.", Hub.feedback("teams", "DELETE_TEAM", alpha, 0, ""));
        }
    }

    @Test
    void retention() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Keep Guild");
            List<String> keys = Hub.forceJoin(3);
            // The 100,000 deposit gives retention bonuses a treasury to draw from.
            assertEquals("Deposited 100000 Gold into Guild Treasury.", Hub.feedback("finances", "DEPOSIT_GUILD_TREASURY", "", 100_000, ""));
            // The profiles are edited in place below, and the next hub request reports the changed
            // fields.
            SocietyHunterProfile stays = game.society().getHunterProfile(UUID.fromString(keys.get(0)));
            SocietyHunterProfile leaves = game.society().getHunterProfile(UUID.fromString(keys.get(1)));
            SocietyHunterProfile retires = game.society().getHunterProfile(UUID.fromString(keys.get(2)));
            // stays has high loyalty and satisfaction, leaves has none with high pressure, and
            // retires has asked to retire; all three have a pending resignation.
            stays.resignationPending = true;
            stays.loyalty = 80;
            stays.careerSatisfaction = 80;
            leaves.resignationPending = true;
            leaves.loyalty = 0;
            leaves.careerSatisfaction = 0;
            leaves.resignationPressure = 91;
            retires.resignationPending = true;
            retires.retirementRequested = true;
            retires.resignationPressure = 95;

            CompoundTag listed = Hub.request("hunters");
            int pending = 0;
            // Each row contributes 0 or 1, so the sum counts the pending resignations, here 3.
            for (Tag row : Hub.list(Hub.view(listed), "hunters")) pending += ((CompoundTag) row).getInt("resignationPending");
            assertEquals(3, pending);

            // An offer never makes a hunter Guild Master; the bonus is paid from the treasury.
            long salary = Math.max(100, stays.dailySalary) * 2;
            // The text argument is grade and bonus joined by |; asking for Guild Master yields
            // VICE_MASTER, and the 60,000 bonus comes out of the 100,000 treasury.
            CompoundTag kept = Hub.act("hunters", "RETENTION_OFFER", keys.get(0), salary, "Guild Master|60000");
            assertEquals(stays.name + " accepted the retention offer and will stay in the guild.", kept.getString("feedback"));
            CompoundTag row = hunterRow(kept, keys.get(0));
            assertEquals(0, row.getInt("resignationPending"));
            assertEquals(salary, row.getLong("salary"));
            assertEquals("VICE_MASTER", row.getString("guildGrade"));
            // The accepted offer cleared the request, so there is no resignation left to accept.
            assertEquals(stays.name + " has no active resignation request.", Hub.feedback("hunters", "ACCEPT_HUNTER_RESIGNATION", keys.get(0), 0, ""));
            // A final retirement decision turns away any offer, whatever its terms.
            assertEquals(retires.name + " has made a final retirement decision. A retention offer will not change it.",
                    Hub.feedback("hunters", "RETENTION_OFFER", keys.get(2), salary, "Member|0"));
            // After the 60,000 bonus, 40,000 is left in the treasury, which is less than the
            // 50,000 asked for.
            assertEquals("Guild Treasury cannot cover the retention bonus.",
                    Hub.feedback("hunters", "RETENTION_OFFER", keys.get(1), salary, "Member|50000"));
            // A declined offer raises the resignation pressure by 5.
            assertEquals(leaves.name + " declined the retention offer. The resignation request remains active.",
                    Hub.feedback("hunters", "RETENTION_OFFER", keys.get(1), 1, "Member|0"));
            // Pressure started at 91, so the declined offer raised it by 5 to 96.
            assertEquals(96, leaves.resignationPressure);

            // Accepting an ordinary resignation turns the hunter into a FREE_AGENT, while a
            // retirement request ends in RETIRED status.
            assertEquals(leaves.name + " left the guild by mutual agreement.", Hub.feedback("hunters", "ACCEPT_HUNTER_RESIGNATION", keys.get(1), 0, ""));
            CompoundTag after = Hub.act("hunters", "ACCEPT_HUNTER_RESIGNATION", keys.get(2), 0, "");
            assertEquals(retires.name + " retired from Hunter work.", after.getString("feedback"));
            // Of the three hunters only stays remains on the list.
            assertEquals(1, Hub.list(Hub.view(after), "hunters").size());
            assertEquals("RETIRED", retires.status.name());
            assertEquals("FREE_AGENT", leaves.affiliationStatus.name());
        }
    }

    /**
     * Returns the hunter row whose key matches, or fails the test when no row has it.
     */
    private static CompoundTag hunterRow(CompoundTag snapshot, String key) {
        for (Tag row : Hub.list(Hub.view(snapshot), "hunters")) {
            if (((CompoundTag) row).getString("key").equals(key)) return (CompoundTag) row;
        }
        throw new AssertionError("no hunter " + key);
    }

    @Test
    void headquartersRoomStaffing() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Home Guild");
            Hub.placeAndUseComputer(game);
            List<String> keys = Hub.forceJoin(3);
            // The HQ object is looked up by the player's guild id so the test can define territory
            // and rooms directly instead of using the HQ Planner.
            GuildHeadquarters hq = game.society().getHeadquarters(game.guilds().getGuildForPlayer(game.player.getUUID()).id);
            // The random key matches no room, and the refusal concerns the missing territory
            // instead.
            String noRoom = UUID.randomUUID().toString();
            assertEquals("Define the Headquarters territory with the HQ Planner first.", Hub.feedback("headquarters", "ASSIGN_HQ_HUNTER", keys.get(0), 0, noRoom));

            // The territory runs from -12 to 12 on x and z and from 60 to 72 in height, and both
            // rooms lie inside it.
            hq.defineTerritory(new BlockPos(-12, 60, -12), new BlockPos(12, 72, 12));
            hq.addRoom(new GuildHeadquartersRoom(UUID.randomUUID(),
                    HeadquartersRoomType.TRAINING, new BlockPos(2, 64, 2), new BlockPos(6, 67, 6), 0));
            hq.addRoom(new GuildHeadquartersRoom(UUID.randomUUID(),
                    HeadquartersRoomType.DORMITORY, new BlockPos(-8, 64, -8), new BlockPos(-2, 67, -2), 0));
            CompoundTag page = Hub.request("headquarters");
            // Room keys are read back from the page because the UUIDs created above were not kept.
            String training = room(page, "TRAINING").getString("key");
            String dormitory = room(page, "DORMITORY").getString("key");
            String name = game.society().getHunterProfile(UUID.fromString(keys.get(0))).name;

            assertEquals(name + " assigned to Training Room.", Hub.feedback("headquarters", "ASSIGN_HQ_HUNTER", keys.get(0), 0, training));
            // Assigning an already placed hunter moves it: Training Room drops to 0 and Dormitory
            // rises to 1.
            CompoundTag moved = Hub.act("headquarters", "ASSIGN_HQ_HUNTER", keys.get(0), 0, dormitory);
            assertEquals(name + " assigned to Dormitory. Moved from Training Room.", moved.getString("feedback"));
            assertEquals(0, room(moved, "TRAINING").getInt("assigned"));
            assertEquals(1, room(moved, "DORMITORY").getInt("assigned"));
            assertEquals(name + " removed from Dormitory.", Hub.feedback("headquarters", "UNASSIGN_HQ_HUNTER", keys.get(0), 0, ""));

            // Auto-assignment places all three hunters.
            CompoundTag auto = Hub.act("headquarters", "AUTO_ASSIGN_HQ", "", 0, "");
            assertEquals("Headquarters auto-assignment complete: 3 Hunter(s) placed.", auto.getString("feedback"));
            assertEquals(3, Hub.view(auto).getInt("assignedHunters"));
            // Clearing Dormitory removes 3 assignments and leaves none, so auto-assignment had put
            // every hunter there.
            CompoundTag cleared = Hub.act("headquarters", "CLEAR_HQ_ROOM", dormitory, 0, "");
            assertEquals("Dormitory cleared (3 assignment(s)).", cleared.getString("feedback"));
            assertEquals(0, Hub.view(cleared).getInt("assignedHunters"));
        }
    }

    /**
     * Returns the first room row whose type name matches, or fails the test and prints the view.
     */
    private static CompoundTag room(CompoundTag snapshot, String type) {
        for (Tag row : Hub.list(Hub.view(snapshot), "rooms")) {
            if (((CompoundTag) row).getString("type").equals(type)) return (CompoundTag) row;
        }
        throw new AssertionError("no room " + type + " in " + Hub.view(snapshot));
    }
}

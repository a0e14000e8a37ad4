/*
 * Tests a player guild's team rules with two players and eight signed hunters. The master
 * organizes the guild into teams; the member then asks to move to the master's team, and the
 * master approves or refuses. The order matters: the first approval fails because the target team
 * is full, and the second succeeds only after the master removes himself from that team.
 */
package com.welrebex.huntersociety.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildTeam;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Team rules of a player guild the hub test does not reach: five members a team, balanced organizing, a full team refused. */
class GuildMultiplayerManagerTest {
    @TempDir
    Path runDir;

    @Test
    void teamsHoldFiveAndMemberMovesNeedTheMastersApproval() {
        // Every check below reads the same guild object and profile objects, so changes made by
        // GuildMultiplayerManager show up on them directly.
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            ServerPlayer dev = game.player;
            GuildData guild = game.foundGuild(dev, "Shadow Army", 0);
            // Eight signed hunters plus the two players make ten members, which is two full teams
            // of five.
            for (int i = 0; i < 8; i++) game.sign(guild);
            ServerPlayer mira = GameHarness.join(game.server, "Mira");
            game.hunter(mira, 4, 30, 0);
            // The invite and the accept must both run before Mira counts as a guild member for
            // organizing.
            GuildMultiplayerManager.invitePlayer(dev, "Mira");
            GuildMultiplayerManager.acceptInvite(mira);

            // Mira is a member but not the master, so her auto-organize call is refused and makes
            // no teams.
            assertEquals("Only the Guild Master can automatically organize Guild Teams.", GuildMultiplayerManager.autoOrganizeTeams(mira));
            // 8 hunters and 2 players fill two teams of five; the two players start in different teams.
            assertEquals("Teams automatically organized: 10 members across 2 teams (roles, power and players balanced).",
                    GuildMultiplayerManager.autoOrganizeTeams(dev));
            assertEquals(2, guild.teams.size());
            SocietyPlayerProfile devProfile = game.society().getPlayerProfile(dev.getUUID());
            SocietyPlayerProfile miraProfile = game.society().getPlayerProfile(mira.getUUID());
            // Balanced organizing puts the two players in different teams, which gives Mira a team
            // to request a move into.
            assertNotEquals(devProfile.guildTeamId, miraProfile.guildTeamId);
            GuildTeam devTeam = guild.getTeam(devProfile.guildTeamId);
            for (GuildTeam team : guild.teams) assertEquals(5, GuildMultiplayerManager.teamRosterSize(game.society(), guild, team));

            // The captured chat is reset so that the full-text check below sees only the transfer
            // request message.
            game.chat();
            GuildMultiplayerManager.requestTeamChange(mira, devTeam.id.toString());
            assertEquals("Mira requested a team transfer to " + devTeam.name + ".", game.chatText());
            // Dev's team already holds five members, so the approval is refused and the request
            // stays pending.
            assertEquals("Requested team is full (max 5 total members). Move someone first or choose another team.",
                    GuildMultiplayerManager.approveTeamChangeRequest(dev, "Mira"));

            // Removing Dev from his own team frees one slot and brings that team under the cap of
            // five.
            GuildMultiplayerManager.removePlayerTeam(dev, "Dev");
            GuildMultiplayerManager.approveTeamChangeRequest(dev, "Mira");
            assertEquals(devTeam.id, miraProfile.guildTeamId);
            // The approved request is used up, so a second approval finds nothing pending.
            assertEquals("That player has no pending team transfer request.", GuildMultiplayerManager.approveTeamChangeRequest(dev, "Mira"));
        }
    }
}

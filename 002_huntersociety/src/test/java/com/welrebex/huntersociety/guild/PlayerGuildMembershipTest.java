package com.welrebex.huntersociety.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Career path choice and guild create/apply/leave, called as the hub's CHOOSE_*, CREATE_GUILD, APPLY and LEAVE_GUILD branches call them. */
class PlayerGuildMembershipTest {
    @TempDir
    Path runDir;

    @Test
    void careerPathAndGuildRegistrationWithItsFee() {
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerPlayer dev = game.player;
            assertEquals("You must be a registered SLR Hunter before creating a guild.",
                    PlayerGuildMembership.createGuild(dev, "Shadow Army", game.server).message());
            assertFalse(PlayerGuildMembership.chooseCareerPath(dev, PlayerCareerPath.UNCHOSEN, game.server).success());
            assertTrue(PlayerGuildMembership.chooseCareerPath(dev, PlayerCareerPath.GUILD_MASTER, game.server).success());
            assertEquals(PlayerCareerPath.GUILD_MASTER, game.society().getPlayerProfile(dev.getUUID()).careerPath);

            game.hunter(dev, 5, 40, PlayerGuildMembership.CREATE_FEE - 1);
            assertTrue(PlayerGuildMembership.createGuild(dev, "Shadow Army", game.server).message()
                    .startsWith("Guild registration costs " + PlayerGuildMembership.money(PlayerGuildMembership.CREATE_FEE)));
            game.vars(dev).golds = 60_000;
            // An NPC guild already holds this name (SLR's createGuild answers null); no fee is taken.
            assertEquals("That guild name is already in use.",
                    PlayerGuildMembership.createGuild(dev, "hunters guild", game.server).message());
            assertEquals(60_000L, PlayerGuildFunds.balance(dev));

            assertEquals("Guild created: Shadow Army | Registration fee paid: " + PlayerGuildMembership.money(PlayerGuildMembership.CREATE_FEE) + ".",
                    PlayerGuildMembership.createGuild(dev, "  Shadow   Army ", game.server).message());
            assertEquals(10_000L, PlayerGuildFunds.balance(dev));
            GuildData guild = game.guilds().getGuildForPlayer(dev.getUUID());
            assertEquals("Shadow Army", guild.name);
            assertEquals(dev.getUUID(), guild.ownerUUID);
            SocietyPlayerProfile profile = game.society().getPlayerProfile(dev.getUUID());
            assertEquals(PlayerGuildRole.OWNER, profile.role);
            assertEquals(guild.id, profile.guildId);
            assertNotNull(game.society().getGuildEconomyAccount(guild.id));

            assertFalse(PlayerGuildMembership.createGuild(dev, "Second Army", game.server).success());
            assertEquals("You already own a guild. Transfer ownership or disband it before becoming a Ranker.",
                    PlayerGuildMembership.chooseCareerPath(dev, PlayerCareerPath.RANKER, game.server).message());
            assertEquals(PlayerCareerPath.GUILD_MASTER, profile.careerPath);
            assertFalse(PlayerGuildMembership.leaveGuild(dev, game.server).success());
        }
    }

    @Test
    void applicationsAreScoredAndMembershipSurvivesARestartUntilTheMemberLeaves() {
        UUID miraId;
        UUID joined;
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerPlayer mira = GameHarness.join(game.server, "Mira");
            miraId = mira.getUUID();
            GuildData weakest = game.guilds().allGuilds().stream().filter(g -> game.society().hasProfile(g.id))
                    .min(Comparator.comparingInt((GuildData g) -> g.level)).orElseThrow();
            assertEquals("You must be a registered SLR Hunter before applying to a guild.",
                    PlayerGuildMembership.apply(mira, weakest.name, game.server).message());

            // An S-rank at level 80 scores at least 87 against a requirement of at most 40 + 4 x level + 10.
            game.hunter(mira, 6, 80, 0);
            assertTrue(weakest.level <= 5);
            assertEquals("Application accepted. You are now a member of " + weakest.name + ".",
                    PlayerGuildMembership.apply(mira, weakest.name, game.server).message());
            assertEquals(weakest, game.guilds().getGuildForPlayer(miraId));
            assertEquals(PlayerGuildRole.MEMBER, game.society().getPlayerProfile(miraId).role);
            assertFalse(PlayerGuildMembership.apply(mira, weakest.name, game.server).success());
            joined = weakest.id;

            // An E-rank at level 1 scores at most 37 against the official Hunters Guild's 84.
            ServerPlayer jin = GameHarness.join(game.server, "Jin");
            game.hunter(jin, 1, 1, 0);
            PlayerGuildMembership.ApplicationResult rejected = PlayerGuildMembership.apply(jin, "Hunters Guild", game.server);
            assertTrue(rejected.success() && !rejected.accepted(), rejected.message());
            assertNull(game.guilds().getGuildForPlayer(jin.getUUID()));
            assertEquals("You already applied to Hunters Guild during the current Society day.",
                    PlayerGuildMembership.apply(jin, "Hunters Guild", game.server).message());
        }
        try (GameHarness game = GameHarness.start(runDir)) {
            GuildData guild = game.guilds().getGuildForPlayer(miraId);
            assertEquals(joined, guild.id);
            ServerPlayer mira = GameHarness.join(game.server, "Mira");
            assertEquals("You left " + guild.name + ". You are now unaffiliated.",
                    PlayerGuildMembership.leaveGuild(mira, game.server).message());
            assertNull(game.guilds().getGuildForPlayer(miraId));
            SocietyPlayerProfile profile = game.society().getPlayerProfile(miraId);
            assertEquals(PlayerGuildRole.UNAFFILIATED, profile.role);
            assertEquals(PlayerCareerPath.RANKER, profile.careerPath);
            assertEquals("You are not currently in a guild.", PlayerGuildMembership.leaveGuild(mira, game.server).message());
        }
    }
}

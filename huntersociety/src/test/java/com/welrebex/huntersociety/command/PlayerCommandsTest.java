/*
 * Runs the player commands as typed chat lines against a started GameHarness and checks two things
 * for each: the integer result and the chat text the command produced. Each test starts a fresh
 * harness in its own temporary directory, and try-with-resources closes it. game.command acts as
 * the harness player. chatText and chat read that player's messages, and each read covers only
 * what arrived since the previous read. game.hunter sets rank, level and gold before the checks
 * that depend on them. The private helpers run lines as a second joined player and read that
 * player's whole chat history.
 */
package com.welrebex.huntersociety.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player commands (/hs help, /hs guild ..., /hs transfer ...) as a player types them. */
class PlayerCommandsTest {
    /**
     * JUnit gives each test a new empty directory, and the harness uses it as the server run
     * directory, so saved guilds and profiles never carry over from one test to the next.
     */
    @TempDir
    Path runDir;

    /**
     * Both /huntersociety and /hs must print the same main page. The harness player sees the admin
     * page and its link. A joined guest gets neither: they get result 0 and the permission
     * message, and /hs admin guilds prints no summary for them.
     */
    @Test
    void helpPagesUnderBothNamesAndTheAdminPageForOperatorsOnly() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertEquals(1, game.command("/huntersociety"));
            String main = game.chatText();
            assertTrue(main.contains("Hunter Society — Help") && main.contains("/hs help admin"), main);
            assertEquals(1, game.command("/hs help"));
            // The comparison holds only because chatText returns just the text of the latest
            // command, not the help page printed before it.
            assertEquals(main, game.chatText());
            assertEquals(1, game.command("/hs help guild"));
            assertTrue(game.chatText().contains("/hs guild create <name>"));
            assertEquals(1, game.command("/hs help transfer"));
            assertTrue(game.chatText().contains("/hs transfer counter <id> <amount>"));
            assertEquals(1, game.command("/hs help party"));
            assertTrue(game.chatText().contains("Raid Finder"));
            assertEquals(1, game.command("/hs help admin"));
            assertTrue(game.chatText().contains("/hs admin resetall"));

            // A second player is needed because game.command always runs as game.player; the
            // guest's commands go through run() so their own permission level applies.
            ServerPlayer guest = GameHarness.join(game.server, "Guest");
            assertEquals(1, run(game, guest, "/hs help"));
            assertFalse(text(guest).contains("/hs help admin"));
            // A refused command returns 0, while every successful command in these tests returns 1
            // or a positive count.
            assertEquals(0, run(game, guest, "/hs help admin"));
            assertTrue(text(guest).endsWith("Ces commandes sont réservées aux opérateurs (permission 2)."));
            assertEquals(0, run(game, guest, "/hs admin guilds"));
            assertFalse(text(guest).contains("Guild Summary"));
        }
    }

    @Test
    void findAndJoinAGuildThenLeaveIt() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertEquals(1, game.command("/hs guild status"));
            assertTrue(game.chatText().startsWith("[Hunter Society Guild] UNAFFILIATED"));
            // An unregistered player is stopped before any guild scoring takes place, so the
            // result is 0 even for a guild that exists.
            assertEquals(0, game.command("/hs guild apply white tiger"));
            assertEquals("[Hunter Society] You must be a registered SLR Hunter before applying to a guild.", game.chatText());
            // An E-Rank level 1 Hunter scores at most 37 against the official Hunters Guild's 84.
            game.hunter(game.player, 1, 1, 0);
            assertEquals(0, game.command("/hs guild apply Hunters Guild"));
            assertTrue(game.chatText().startsWith("[Hunter Society] Application REJECTED | Hunters Guild | Score "));
            // The hunter arguments are rank step, level and gold; in these tests 1 is E, 3 is C, 4
            // is B and 6 is S.
            game.hunter(game.player, 6, 100, 0);
            // Browse returns 5 here rather than 1, and the page starts with a header line, so
            // index 2 holds the second-ranked guild.
            assertEquals(5, game.command("/hs guild browse"));
            List<String> page = game.chat();
            assertEquals("[Hunter Society Guild Directory] Page 1/1", page.get(0));
            assertTrue(page.get(2).startsWith("#2 White Tiger Guild | World #2 |") && page.get(2).endsWith("GOOD FIT"), page.get(2));

            // An S-Rank level 100 Hunter scores 87 or more; White Tiger asks 80.
            assertEquals(1, game.command("/hs guild apply white tiger"));
            assertTrue(game.chatText().startsWith("[Hunter Society] Application ACCEPTED | White Tiger Guild | Score "));
            // Membership is checked in two stores: the SLR guild data holds the guild, and the
            // Society player profile holds the role.
            GuildData guild = game.guilds().getGuildForPlayer(game.player.getUUID());
            assertEquals("White Tiger Guild", guild.name);
            assertEquals(PlayerGuildRole.MEMBER, game.society().getPlayerProfile(game.player.getUUID()).role);
            game.command("/hs guild status");
            assertTrue(game.chatText().startsWith("[Hunter Society Guild] MEMBER | White Tiger Guild | Lv.7"));

            assertEquals(1, game.command("/hs guild leave"));
            assertEquals("[Hunter Society] You left White Tiger Guild. You are now unaffiliated.", game.chatText());
            assertNull(game.guilds().getGuildForPlayer(game.player.getUUID()));
            // A second leave finds no guild and returns 0 instead of failing.
            assertEquals(0, game.command("/hs guild leave"));
            assertEquals("[Hunter Society] You are not currently in a guild.", game.chatText());
        }
    }

    @Test
    void registerAGuildForTheFee() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // Requirements returns 0 while any check fails and 1 once every line is [OK].
            assertEquals(0, game.command("/hs guild requirements"));
            String unregistered = game.chatText();
            assertTrue(unregistered.contains("[X] Registered Hunter") && unregistered.endsWith("Not ready to register a guild yet."), unregistered);
            assertEquals(0, game.command("/hs guild create Shadow Legion"));
            assertEquals("[Hunter Society] You must be a registered SLR Hunter before creating a guild.", game.chatText());
            game.hunter(game.player, 3, 30, 80_000);
            assertEquals(1, game.command("/hs guild requirements"));
            assertTrue(game.chatText().contains("[OK] Registration fee 50.0k (you: 80.0k)\nREADY: /hs guild create <name>"));

            // The name check ignores case, since "hunters guild" clashes with the existing Hunters
            // Guild, and it runs before the fee is taken, so gold stays at 80,000.
            assertEquals(0, game.command("/hs guild create hunters guild"));
            assertEquals("[Hunter Society] That guild name is already in use.", game.chatText());
            assertEquals(80_000, game.vars(game.player).golds);
            assertEquals(1, game.command("/hs guild create Shadow Legion"));
            assertEquals("[Hunter Society] Guild created: Shadow Legion | Registration fee paid: 50.0k.", game.chatText());
            GuildData guild = game.guilds().getGuildForPlayer(game.player.getUUID());
            assertEquals("Shadow Legion", guild.name);
            assertEquals(game.player.getUUID(), guild.ownerUUID);
            // The 50,000 fee is taken from 80,000 gold, leaving 30,000.
            assertEquals(30_000, game.vars(game.player).golds);
            assertEquals(PlayerGuildRole.OWNER, game.society().getPlayerProfile(game.player.getUUID()).role);

            game.command("/hs guild status");
            assertTrue(game.chatText().startsWith("[Hunter Society Guild] GUILD MASTER | Shadow Legion | Lv.1 | Player Guild"));
            // The owner cannot leave their own guild; the command returns 0 with the Guild Master
            // message.
            assertEquals(0, game.command("/hs guild leave"));
            assertTrue(game.chatText().startsWith("[Hunter Society] You are the Guild Master."));
        }
    }

    @Test
    void buyAHunterThroughNegotiation() {
        try (GameHarness game = GameHarness.start(runDir)) {
            assertEquals(0, game.command("/hs transfer inbox"));
            assertEquals("[Hunter Society] You are not in a guild.", game.chatText());
            GuildData guild = ownGuild(game);
            // The treasury is set directly on the guild's economy account so the large bids below
            // can be funded.
            game.society().getOrCreateGuildEconomyAccount(guild.id).treasury = 100_000_000L;
            assertEquals(1, game.command("/hs transfer balance"));
            // The shown 950.0k equals the player's 1,000,000 gold less the 50,000 fee paid in
            // ownGuild; it is not the 100,000,000 treasury.
            assertEquals("[Hunter Society Transfers] SLR gold available: 950.0k", game.chatText());
            assertEquals(1, game.command("/hs transfer inbox"));
            assertEquals("[Hunter Society Transfers] 0 open offer(s) for Shadow Legion\nNo open transfer negotiations.", game.chatText());
            // Scout returns a positive count whose exact value depends on the generated roster, so
            // only its sign is checked.
            assertTrue(game.command("/hs transfer scout") > 0);
            String scout = game.chatText();
            assertTrue(scout.startsWith("[Hunter Society Transfer Scout] Need: ") && scout.contains("\nBaek Yoonho | S Fighter | White Tiger Guild |"), scout);
            // An opening bid of 1 gold is rejected outright, the command returns 0 and no accepted
            // negotiation exists afterwards.
            assertEquals(0, game.command("/hs transfer buy 1 Baek Yoonho"));
            assertTrue(game.chatText().startsWith("[Hunter Society] White Tiger Guild rejected the opening offer for Baek Yoonho"));

            // Far above the asking price: White Tiger accepts the fee at once.
            assertEquals(1, game.command("/hs transfer buy 50000000 Baek Yoonho"));
            assertTrue(game.chatText().matches("\\[Hunter Society] Negotiation \\w+: White Tiger Guild accepted 50\\.00M\\. Confirm the deal; Baek Yoonho still has the final say .*"));
            // The test takes the first stored offer as the negotiation just opened, so it relies
            // on that being the only offer in the store.
            TransferOffer offer = game.society().allTransferOffers().iterator().next();
            assertEquals(guild.id, offer.buyerGuildId);
            assertEquals(1, game.command("/hs transfer inbox"));
            // The inbox lists each offer by shortId, and that same id is what counter, accept and
            // reject take.
            assertTrue(game.chatText().contains("\n" + offer.shortId() + " | BUY | Baek Yoonho | S Fighter | White Tiger Guild -> Shadow Legion | 50.00M"));

            assertEquals(1, game.command("/hs transfer counter " + offer.shortId() + " 50000000"));
            assertEquals("[Hunter Society] White Tiger Guild accepted your counter. Confirm the deal to ask Baek Yoonho for the final decision.", game.chatText());
            // Accepting does not move the Hunter; the offer goes to HUNTER_THINKING and waits for
            // the Hunter's decision on a later Society day.
            assertEquals(1, game.command("/hs transfer accept " + offer.shortId()));
            assertTrue(game.chatText().startsWith("[Hunter Society] Baek Yoonho is considering the transfer. Decision expected around Society day "));
            assertEquals(TransferOfferStatus.HUNTER_THINKING, offer.status);
            // An id matching no open offer returns 0 and names the id in the message.
            assertEquals(0, game.command("/hs transfer reject zzzz"));
            assertEquals("[Hunter Society] No open transfer offer with id zzzz.", game.chatText());
            assertEquals(0, game.command("/hs transfer sell 1 nobody"));
            assertTrue(game.chatText().startsWith("[Hunter Society] No Hunter in your guild matches"));
        }
    }

    /** The player, a registered B-Rank Hunter with 1M gold, registers "Shadow Legion". */
    private static GuildData ownGuild(GameHarness game) {
        // Rank step 4, level 50 and 1,000,000 gold meet the registration checks and leave 950,000
        // after the 50,000 fee.
        game.hunter(game.player, 4, 50, 1_000_000);
        assertEquals(1, game.command("/hs guild create Shadow Legion"));
        // Reading the chat here drops the creation message, so the caller's first chatText shows
        // only its own command's output.
        game.chat();
        return game.guilds().getGuildForPlayer(game.player.getUUID());
    }

    private static int run(GameHarness game, ServerPlayer player, String line) {
        // The command goes through the server's dispatcher with the given player's source stack,
        // so that player's permission level decides the result.
        return game.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    private static String text(ServerPlayer player) {
        // This joins the player's entire chat history and does not clear it, which is why the
        // guest checks use contains and endsWith.
        return String.join("\n", player.getChatMessages().stream().map(Component::getString).toList());
    }
}

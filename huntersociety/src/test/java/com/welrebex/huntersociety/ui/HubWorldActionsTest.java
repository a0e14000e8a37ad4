/*
 * Runs hub actions from start to end in a live GameHarness world. Each test checks the feedback
 * text and the lists in the snapshot that the action returns. Hub.act returns the snapshot that
 * follows an action, so a single result gives both the message and the updated view; Hub.feedback
 * is used where only the message matters. Hub.as runs its block as another player, so one test can
 * play both sides of a two-guild exchange, and results leave the lambda through an
 * AtomicReference. row finds list entries by a field value rather than by position.
 */
package com.welrebex.huntersociety.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.RankerGuildOffer;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.network.HunterSocietyNetwork;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hub actions out in the world: partnerships and support, gates, the ranker career, the raid finder, debug edits. */
class HubWorldActionsTest {
    /**
     * A new directory per test method, so the worlds of different tests never share saved data.
     */
    @TempDir
    Path runDir;

    /**
     * Scans the list in order and returns the first entry whose string field equals the value. If
     * none matches, it throws an AssertionError that prints the whole list, so a failure shows
     * what was there. Each entry is cast to CompoundTag.
     */
    private static CompoundTag row(ListTag rows, String key, String value) {
        for (Tag tag : rows) {
            if (((CompoundTag) tag).getString(key).equals(value)) return (CompoundTag) tag;
        }
        throw new AssertionError("no row with " + key + "=" + value + " in " + rows);
    }

    @Test
    void partnershipsSupportAndEmergency() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Dev Guild");
            // forceJoin returns the keys of the six Hunters it placed into Dev Guild.
            List<String> hunters = Hub.forceJoin(6);
            Hub.act("teams", "CREATE_TEAM", "Bravo", 0, "");
            // The "rows" list comes from the second CREATE_TEAM response, so it already includes
            // both new teams.
            ListTag rows = Hub.list(Hub.view(Hub.act("teams", "CREATE_TEAM", "Charlie", 0, "")), "rows");
            // i / 2 gives the row indices 0,0,1,1,2,2, so the six Hunters go in pairs to the first
            // three rows of that list.
            for (int i = 0; i < 6; i++) Hub.act("teams", "ASSIGN_TEAM_HUNTER", rows.getCompound(i / 2).getString("key"), 0, hunters.get(i));
            // A second connected player who founds a rival guild, so a partnership with a player
            // guild needs that player's answer.
            ServerPlayer ally = GameHarness.join(game.server, "Ally");
            game.hunter(ally, 4, 40, 100_000);
            AtomicReference<CompoundTag> seen = new AtomicReference<>();
            // Inside this block the actions are made as Ally, who founds Ally Guild.
            Hub.as(ally, () -> {
                Hub.act("path", "CHOOSE_GUILD_MASTER", "", 0, "");
                Hub.act("create_guild", "CREATE_GUILD", "Ally Guild", 0, "");
            });
            // The guild id is read straight from the guild data, since PROPOSE_PARTNERSHIP is
            // addressed by guild id.
            String allyGuild = game.guilds().getGuildForPlayer(ally.getUUID()).id.toString();
            // Knights Guild's id is taken from the candidates list of the master's partnerships
            // tab.
            String knights = row(Hub.list(Hub.view(Hub.request("partnerships")), "candidates"), "name", "Knights Guild").getString("id");

            // The proposal to Knights Guild comes back accepted at once, while the one to Ally
            // Guild below stays PENDING until Ally acts.
            assertEquals("Knights Guild accepted the cooperation agreement.", Hub.feedback("partnerships", "PROPOSE_PARTNERSHIP", knights, 0, ""));
            CompoundTag proposed = Hub.act("partnerships", "PROPOSE_PARTNERSHIP", allyGuild, 0, "");
            assertEquals("Partnership proposal sent to Ally Guild.", proposed.getString("feedback"));
            // The pact id is taken from the partnership row whose otherGuild is Ally Guild, and
            // later accept, end and reject calls are addressed by it.
            String pact = row(Hub.list(Hub.view(proposed), "partnerships"), "otherGuild", "Ally Guild").getString("id");
            assertEquals("PENDING", row(Hub.list(Hub.view(proposed), "partnerships"), "id", pact).getString("status"));
            assertEquals("ACTIVE", row(Hub.list(Hub.view(proposed), "partnerships"), "otherGuild", "Knights Guild").getString("status"));
            // The guild that sent a proposal cannot accept it itself.
            assertEquals("Only the receiving guild can accept that proposal.", Hub.feedback("partnerships", "ACCEPT_PARTNERSHIP", pact, 0, ""));
            Hub.as(ally, () -> {
                // From Ally's side the same pact row is flagged incoming=1, and only from there is
                // ACCEPT_PARTNERSHIP taken.
                assertEquals(1, row(Hub.list(Hub.view(Hub.request("partnerships")), "partnerships"), "id", pact).getInt("incoming"));
                seen.set(Hub.act("partnerships", "ACCEPT_PARTNERSHIP", pact, 0, ""));
            });
            assertEquals("Partnership accepted with Dev Guild.", seen.get().getString("feedback"));
            assertEquals("ACTIVE", row(Hub.list(Hub.view(seen.get()), "partnerships"), "id", pact).getString("status"));

            // The master mobilizes its own team; a second request waits for the first to end.
            CompoundTag own = Hub.list(Hub.view(Hub.request("emergency")), "teams").getCompound(0);
            // The team name is read before deploying because it appears in the feedback and in the
            // "recent" row.
            String name = own.getString("name");
            CompoundTag deployed = Hub.act("emergency", "DEPLOY_OWN_SUPPORT_TEAM", own.getString("id"), 0, "");
            assertEquals("Dev Guild deployed " + name + ". You accepted the operational risk.", deployed.getString("feedback"));
            CompoundTag mine = Hub.list(Hub.view(deployed), "recent").getCompound(0);
            assertEquals("SUPPORT", mine.getString("type"));
            assertEquals(name, mine.getString("team"));
            // Once deployed, the team's "available" flag drops to 0.
            assertEquals(0, row(Hub.list(Hub.view(deployed), "teams"), "name", name).getInt("available"));
            // The refusal comes back as feedback rather than an error, and the deployment is not
            // changed.
            assertEquals("You already have an active support deployment.", Hub.feedback("emergency", "REQUEST_EMERGENCY", "", 0, ""));

            // A partner's request is answered by a partner team; an independent's emergency by any free team.
            Hub.as(ally, () -> seen.set(Hub.act("emergency", "REQUEST_SUPPORT", "1", 0, "")));
            // Only the prefix and suffix are fixed, since the text between them names whichever
            // Dev Guild team answered.
            assertTrue(seen.get().getString("feedback").startsWith("response accepted: Dev Guild / "), seen.get().getString("feedback"));
            assertTrue(seen.get().getString("feedback").endsWith(" • E response."), seen.get().getString("feedback"));
            // "external" is 1 on this deployment because the request came from another guild.
            assertEquals(1, Hub.list(Hub.view(seen.get()), "recent").getCompound(0).getInt("external"));
            // Solo takes only the Ranker path and has no guild, so the emergency shown is an
            // independent's.
            ServerPlayer solo = GameHarness.join(game.server, "Solo");
            Hub.as(solo, () -> {
                Hub.act("path", "CHOOSE_RANKER", "", 0, "");
                seen.set(Hub.act("emergency", "REQUEST_EMERGENCY", "", 0, ""));
            });
            assertTrue(seen.get().getString("feedback").startsWith("EMERGENCY response accepted: Dev Guild / "), seen.get().getString("feedback"));
            assertEquals("EMERGENCY", Hub.list(Hub.view(seen.get()), "recent").getCompound(0).getString("type"));

            CompoundTag ended = Hub.act("partnerships", "END_PARTNERSHIP", pact, 0, "");
            assertEquals("Partnership ended with Ally Guild.", ended.getString("feedback"));
            // Ending the pact with Ally Guild leaves a single partnership, the one with Knights
            // Guild.
            assertEquals(1, Hub.list(Hub.view(ended), "partnerships").size());
            Hub.act("partnerships", "PROPOSE_PARTNERSHIP", allyGuild, 0, "");
            // A fresh proposal goes to Ally Guild, and Ally rejects it using the pact id captured
            // earlier.
            Hub.as(ally, () -> seen.set(Hub.act("partnerships", "REJECT_PARTNERSHIP", pact, 0, "")));
            assertEquals("Partnership proposal declined.", seen.get().getString("feedback"));
            // This count comes from Ally's own view: after the rejection, Ally Guild has no
            // partnership.
            assertEquals(0, Hub.list(Hub.view(seen.get()), "partnerships").size());
        }
    }

    /** A guild master with a treasury, a three-hunter team "Raid" and an E and a D test Gate beside the HQ. */
    private static String raidTeam(GameHarness game, String guild) {
        // The guild is founded by the test player, so the later actions run as its Guild Master.
        Hub.createGuild(game, guild);
        // The Computer is needed because finances is a computer-only tab.
        Hub.placeAndUseComputer(game);
        // The amount argument carries the deposit, so the treasury starts at 100_000 for the claim
        // arithmetic in gateOperations.
        Hub.act("finances", "DEPOSIT_GUILD_TREASURY", "", 100_000, "");
        List<String> hunters = Hub.forceJoin(3, "CB");
        CompoundTag created = Hub.act("teams", "CREATE_TEAM", "Raid", 0, "");
        // The team key is found by name, because the key itself is generated.
        String team = row(Hub.list(Hub.view(created), "rows"), "name", "Raid").getString("key");
        for (String hunter : hunters) Hub.act("teams", "ASSIGN_TEAM_HUNTER", team, 0, hunter);
        // The admin command spawns one E-rank test Gate and one D-rank test Gate, which the gate
        // tests pick out by rankLabel.
        game.command("/hs admin gate spawn E");
        game.command("/hs admin gate spawn D");
        // Returns the key of the team "Raid", which DEPLOY_GATE and TOGGLE_GATE_MINING take as
        // their last argument.
        return team;
    }

    @Test
    void gateOperations() {
        try (GameHarness game = GameHarness.start(runDir)) {
            String team = raidTeam(game, "Gate Guild");
            // "available" lists the unclaimed Gates the guild can act on.
            ListTag available = Hub.list(Hub.view(Hub.request("gates")), "available");
            CompoundTag eGate = row(available, "rankLabel", "E");
            CompoundTag dGate = row(available, "rankLabel", "D");

            // DEPLOY_GATE takes the Gate key as its argument and the team key as its last string.
            CompoundTag deployed = Hub.act("gates", "DEPLOY_GATE", eGate.getString("key"), 0, team);
            assertEquals("Raid deployed to " + eGate.getString("label") + " at X " + eGate.getInt("x") + " Y " + eGate.getInt("y")
                    + " Z " + eGate.getInt("z") + ".", deployed.getString("feedback"));
            // The active operation has its own key, and RECALL_GATE is addressed by that key
            // rather than by the Gate key.
            CompoundTag op = Hub.list(Hub.view(deployed), "activeOps").getCompound(0);
            assertEquals(team, op.getString("teamKey"));
            assertEquals("Gate Guild", row(Hub.list(Hub.view(deployed), "traffic"), "key", eGate.getString("key")).getString("occupiedGuild"));
            // A team already on an operation cannot be sent to a second Gate.
            assertEquals("Team is already on an operation.", Hub.feedback("gates", "DEPLOY_GATE", dGate.getString("key"), 0, team));
            CompoundTag recalled = Hub.act("gates", "RECALL_GATE", op.getString("key"), 0, "");
            assertEquals("Team recalled. No raid reward granted.", recalled.getString("feedback"));
            assertEquals(0, Hub.view(recalled).getInt("activeCount"));
            // With the only deployment recalled, no Gate shows traffic.
            assertEquals(0, Hub.list(Hub.view(recalled), "traffic").size());

            // The claim pays claimCost out of the guild treasury. With 100_000 deposited, the
            // treasury becomes 100_000 - claimCost.
            CompoundTag claimed = Hub.act("gates", "CLAIM_GATE", dGate.getString("key"), 0, "");
            assertEquals("Mining rights secured for " + dGate.getString("label") + ".", claimed.getString("feedback"));
            assertEquals(100_000 - dGate.getLong("claimCost"), Hub.view(Hub.request("finances")).getLong("treasury"));
            // The gates tab's GUILD TREASURY shows the treasury the claim was paid from.
            assertEquals(100_000 - dGate.getLong("claimCost"), Hub.view(Hub.request("gates")).getLong("gold"));
            // Toggling with a team key starts mining with that team's three Hunters.
            CompoundTag mining = Hub.act("gates", "TOGGLE_GATE_MINING", dGate.getString("key"), 0, team);
            assertEquals("Raid deployed for mining (3 Hunters).", mining.getString("feedback"));
            assertEquals(1, row(Hub.list(Hub.view(mining), "owned"), "key", dGate.getString("key")).getInt("mining"));
            // Toggling the same Gate with no team pauses mining and frees the team.
            CompoundTag paused = Hub.act("gates", "TOGGLE_GATE_MINING", dGate.getString("key"), 0, "");
            assertEquals("Mining operation paused. Raid is available again.", paused.getString("feedback"));
            assertEquals(0, row(Hub.list(Hub.view(paused), "owned"), "key", dGate.getString("key")).getInt("mining"));

            // Crystals the crew mined and the guild storage could not take wait on the Gate.
            game.society().getGateMiningOperation(UUID.fromString(dGate.getString("key"))).stored = 5;
            // The stored count is set straight on the mining operation. While any crystals are
            // stored, the Gate cannot be released.
            assertEquals("Collect stored Mana Crystals before releasing the Gate.", Hub.feedback("gates", "RELEASE_GATE", dGate.getString("key"), 0, ""));
            assertEquals("Moved 5 overflow Mana Crystals into Guild Storage.", Hub.feedback("gates", "COLLECT_GATE_CRYSTALS", dGate.getString("key"), 0, ""));
            // The five collected crystals now appear as the D-rank entry in guild storage.
            assertEquals(5, row(Hub.list(Hub.view(Hub.request("storage")), "crystals"), "rankLabel", "D").getInt("count"));
            // After the crystals are collected, the release goes through and the guild owns no
            // Gates.
            CompoundTag released = Hub.act("gates", "RELEASE_GATE", dGate.getString("key"), 0, "");
            assertEquals("Mining rights released. The Gate will resume its normal lifetime.", released.getString("feedback"));
            assertEquals(0, Hub.view(released).getInt("ownedCount"));
        }
    }

    @Test
    void gateRights() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Seller Guild");
            Hub.placeAndUseComputer(game);
            // 10_000 Gold is deposited before the claim, so the treasury check at the end is
            // 10_000 - claimCost + sale price.
            Hub.act("finances", "DEPOSIT_GUILD_TREASURY", "", 10_000, "");
            game.command("/hs admin gate spawn D");
            String gate = Hub.list(Hub.view(Hub.request("gates")), "available").getCompound(0).getString("key");
            Hub.act("gates", "CLAIM_GATE", gate, 0, "");
            ServerPlayer ally = GameHarness.join(game.server, "Ally");
            // Ally is given 200_000 Gold and moves 100_000 of it into Buyer Guild's treasury to
            // pay for the rights.
            game.hunter(ally, 4, 40, 200_000);
            AtomicReference<CompoundTag> seen = new AtomicReference<>();
            Hub.as(ally, () -> {
                Hub.act("path", "CHOOSE_GUILD_MASTER", "", 0, "");
                Hub.act("create_guild", "CREATE_GUILD", "Buyer Guild", 0, "");
                Hub.act("finances", "DEPOSIT_GUILD_TREASURY", "", 100_000, "");
                // From the buyer's side, the traffic row shows who holds the rights and that they
                // can be transferred.
                CompoundTag rights = row(Hub.list(Hub.view(Hub.request("gates")), "traffic"), "key", gate);
                assertEquals("Seller Guild", rights.getString("rightsOwner"));
                assertEquals(1, rights.getInt("transferableRights"));
                // The offered price travels in the amount argument.
                seen.set(Hub.act("gates", "OFFER_GATE_RIGHTS", gate, 1_000, ""));
            });
            assertEquals("Gate-rights offer sent to Seller Guild.", seen.get().getString("feedback"));
            // Read from the seller's view, where the incoming deal can be countered.
            CompoundTag deal = Hub.list(Hub.view(Hub.request("gates")), "rightsDeals").getCompound(0);
            assertEquals(1_000, deal.getLong("amount"));
            assertEquals(1, deal.getInt("canCounter"));
            assertEquals("Counter offer sent: 1500 Gold.", Hub.feedback("gates", "COUNTER_GATE_RIGHTS", deal.getString("key"), 1_500, ""));
            // Once the seller has countered, it cannot counter again until the buyer responds, so
            // the 1_400 counter is refused.
            assertEquals("Wait for the other guild to respond to your current offer.", Hub.feedback("gates", "COUNTER_GATE_RIGHTS", deal.getString("key"), 1_400, ""));
            // The buyer accepts the counter, so the sale closes at 1_500 rather than the first
            // 1_000.
            Hub.as(ally, () -> seen.set(Hub.act("gates", "ACCEPT_GATE_RIGHTS", deal.getString("key"), 0, "")));
            assertEquals("Buyer Guild acquired the rights to D-Rank Sewers Gate for 1500 Gold.", seen.get().getString("feedback"));
            assertEquals(1, row(Hub.list(Hub.view(seen.get()), "owned"), "key", gate).getInt("ownedByGuild"));
            // Seller treasury check: 10_000 deposited, minus claimCost, plus 1_500 from the sale.
            assertEquals(10_000 - row(Hub.list(Hub.view(Hub.request("gates")), "traffic"), "key", gate).getLong("claimCost") + 1_500,
                    Hub.view(Hub.request("finances")).getLong("treasury"));

            // Buying the rights back: the new holder rejects one offer, the other is withdrawn.
            Hub.act("gates", "OFFER_GATE_RIGHTS", gate, 800, "");
            // Picks the new deal by its OPEN status, since the earlier deal remains in the list
            // with another status.
            String first = row(Hub.list(Hub.view(Hub.request("gates")), "rightsDeals"), "status", "OPEN").getString("key");
            Hub.as(ally, () -> seen.set(Hub.act("gates", "REJECT_GATE_RIGHTS", first, 0, "")));
            assertEquals("Gate-rights negotiation rejected.", seen.get().getString("feedback"));
            // A fresh offer is needed after the rejection because the rejected deal is no longer
            // OPEN.
            Hub.act("gates", "OFFER_GATE_RIGHTS", gate, 900, "");
            String second = row(Hub.list(Hub.view(Hub.request("gates")), "rightsDeals"), "status", "OPEN").getString("key");
            // The guild that made an offer can withdraw it.
            CompoundTag withdrawn = Hub.act("gates", "WITHDRAW_GATE_RIGHTS", second, 0, "");
            assertEquals("Gate-rights negotiation withdrawn.", withdrawn.getString("feedback"));
            // The withdrawn deal stays in the list, marked WITHDRAWN.
            assertEquals("WITHDRAWN", row(Hub.list(Hub.view(withdrawn), "rightsDeals"), "key", second).getString("status"));
        }
    }

    /**
     * Builds an offer directly, as the daily career run would file it. It uses the guild's real
     * id, an expiry cycle of 5, a 10_000 signing bonus and a 500 daily salary.
     */
    private static RankerGuildOffer offer(GameHarness game, String guild) {
        RankerGuildOffer offer = new RankerGuildOffer();
        offer.guildId = Hub.guildId(game, guild);
        offer.guildName = guild;
        offer.expiresCycle = 5;
        offer.signingBonus = 10_000;
        offer.dailySalary = 500;
        return offer;
    }

    @Test
    void rankerCareer() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.hunter(game.player, 4, 40, 100_000);
            Hub.openTablet(game);
            // Before the Ranker path is chosen, the Ranker career actions are refused whatever tab
            // they are sent from.
            assertEquals("Ranker path required.", Hub.feedback("overview", "RANKER_TRAIN", "", 0, ""));
            Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            CompoundTag trained = Hub.act("career", "RANKER_TRAIN", "", 0, "");
            assertEquals("Training completed. Career readiness improved; awakening rank is unchanged.", trained.getString("feedback"));
            assertEquals(1, Hub.view(trained).getLong("training"));
            // The fee depends on the 40 passed to game.hunter: 10_000 + 40 × 750 = 40_000 is
            // taken, leaving 100_000 - 40_000 = 60_000.
            assertEquals(100_000 - 10_000 - 40 * 750, trained.getLong("playerGold"));
            // The contract roll is seeded by the player and the day: for "Dev" on day 0 both succeed (B rank pays 16 x 3200 / 5500).
            CompoundTag contract = Hub.act("raids", "RANKER_RAID_CONTRACT", "", 0, "");
            // +51.2k is 51_200 Gold.
            assertEquals("Raid contract successful. +51.2k", contract.getString("feedback"));
            assertEquals(1, Hub.view(contract).getLong("careerWins"));
            CompoundTag emergency = Hub.act("raids", "RANKER_EMERGENCY", "", 0, "");
            assertEquals("Emergency response successful. +88.0k", emergency.getString("feedback"));
            assertEquals(2, Hub.view(emergency).getLong("careerRaids"));
            assertEquals(1, Hub.view(emergency).getLong("emergencies"));
            // 60_000 after training + 51_200 + 88_000 = 199_200 Gold.
            assertEquals(trained.getLong("playerGold") + 51_200 + 88_000, emergency.getLong("playerGold"));
            // The same day's contract is not paid twice.
            CompoundTag again = Hub.act("raids", "RANKER_RAID_CONTRACT", "", 0, "");
            assertEquals("Raid contract already taken this cycle.", again.getString("feedback"));
            // The refused contract pays nothing, so Gold matches the emergency result.
            assertEquals(emergency.getLong("playerGold"), again.getLong("playerGold"));
            // Gold is set straight to zero to reach the training refusal.
            game.vars(game.player).golds = 0;
            assertEquals("Not enough Gold for Association training.", Hub.feedback("career", "RANKER_TRAIN", "", 0, ""));

            // Two guild offers, as the daily career run files them: one declined, one signed.
            SocietyPlayerProfile me = game.society().getOrCreatePlayerProfile(game.player.getUUID());
            me.addRankerOffer(offer(game, "Fame Guild"));
            me.addRankerOffer(offer(game, "Knights Guild"));
            // Offers are addressed by their shortId in the offers list.
            ListTag offers = Hub.list(Hub.view(Hub.request("offers")), "offers");
            assertEquals("Recruitment offer declined.", Hub.feedback("offers", "RANKER_REJECT_OFFER", row(offers, "guild", "Fame Guild").getString("shortId"), 0, ""));
            // Hub.last() holds the snapshot from the rejection, giving the Gold figure before the
            // signing bonus.
            long gold = Hub.last().getLong("playerGold");
            CompoundTag joined = Hub.act("offers", "RANKER_ACCEPT_OFFER", row(offers, "guild", "Knights Guild").getString("shortId"), 0, "");
            // The 10_000 signing bonus is shown as "10.0k" and added to the player's Gold.
            assertEquals("Joined Knights Guild. Signing bonus: 10.0k.", joined.getString("feedback"));
            assertEquals("Knights Guild", joined.getCompound("player").getString("guildName"));
            assertEquals(gold + 10_000, joined.getLong("playerGold"));
            // The declined offer stays listed with status REJECTED after the player joins the
            // other guild.
            assertEquals("REJECTED", row(Hub.list(Hub.view(joined), "offers"), "guild", "Fame Guild").getString("status"));
            // Once the player is in a guild, the solo raid contract is refused.
            assertEquals("Guild Rankers receive assignments through their guild career.", Hub.feedback("guild_raids", "RANKER_RAID_CONTRACT", "", 0, ""));

            // A leadership offer from the guild, as the daily guild career run files it: declined, then accepted.
            me.pendingLeadershipGuildId = Hub.guildId(game, "Knights Guild");
            // Set straight on the profile, as the daily guild career run would file it.
            me.pendingLeadershipExpiresCycle = 5;
            assertEquals(1, Hub.view(Hub.request("career")).getInt("leadershipOffer"));
            assertEquals("Leadership offer declined. Your current guild grade is unchanged.", Hub.feedback("career", "DECLINE_GUILD_LEADERSHIP", "", 0, ""));
            // After the decline, the last snapshot no longer shows a leadership offer.
            assertEquals(0, Hub.view(Hub.last()).getInt("leadershipOffer"));
            // The decline cleared the offer, so it is filed again before being accepted.
            me.pendingLeadershipGuildId = Hub.guildId(game, "Knights Guild");
            me.pendingLeadershipExpiresCycle = 5;
            CompoundTag leader = Hub.act("career", "ACCEPT_GUILD_LEADERSHIP", "", 0, "");
            assertEquals("You accepted the leadership of Knights Guild. You are now Guild Master.", leader.getString("feedback"));
            // Accepting switches the hub to GUILD_MASTER and makes the player ("Dev") the guild's
            // master.
            assertEquals("GUILD_MASTER", leader.getString("hubMode"));
            assertEquals("Dev", leader.getCompound("player").getString("guildMaster"));
        }
    }

    @Test
    void raidFinder() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // No Gold is needed for the finder actions.
            game.hunter(game.player, 4, 40, 0);
            Hub.openTablet(game);
            Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            // Fixes the player's position; the join step below checks the distance to the Gate.
            game.player.teleportTo(0.5, 64, 0.5);
            game.command("/hs admin gate spawn E");
            game.command("/hs admin gate spawn D");
            ListTag rows = Hub.list(Hub.view(Hub.request("raids")), "finderRows");
            CompoundTag eGate = row(rows, "rankLabel", "E");
            CompoundTag dGate = row(rows, "rankLabel", "D");
            // With no party at the E Gate yet, its finder row offers FIND_TEAM.
            assertEquals("FIND_TEAM", eGate.getString("state"));
            String coords = "X " + eGate.getInt("x") + " / Y " + eGate.getInt("y") + " / Z " + eGate.getInt("z");

            // FIND_TEAM stores SEARCHING and the Gate key in finderState.
            CompoundTag searching = Hub.act("raids", "RAID_FINDER_FIND_TEAM", eGate.getString("key"), 0, "");
            assertEquals("Raid Finder started. Gate coordinates: " + coords + ". The Tablet will keep searching while you travel.", searching.getString("feedback"));
            assertEquals("SEARCHING", Hub.view(searching).getCompound("finderState").getString("state"));
            assertEquals(eGate.getString("key"), Hub.view(searching).getCompound("finderState").getString("gateKey"));
            // Cancelling resets finderState to IDLE.
            CompoundTag cancelled = Hub.act("raids", "RAID_FINDER_CANCEL", "", 0, "");
            assertEquals("Raid Finder registration cleared.", cancelled.getString("feedback"));
            assertEquals("IDLE", Hub.view(cancelled).getCompound("finderState").getString("state"));
            // REGISTER records the D Gate as the destination with state REGISTERED.
            CompoundTag registered = Hub.act("raids", "RAID_FINDER_REGISTER", dGate.getString("key"), 0, "");
            assertEquals("Raid destination registered. Coordinates: X " + dGate.getInt("x") + " / Y " + dGate.getInt("y") + " / Z " + dGate.getInt("z") + ".",
                    registered.getString("feedback"));
            assertEquals("REGISTERED", Hub.view(registered).getCompound("finderState").getString("state"));
            assertEquals(dGate.getString("key"), Hub.view(registered).getCompound("finderState").getString("gateKey"));

            // Another player opens a public party at the E Gate; the finder joins it from 64 blocks.

            ServerPlayer ally = GameHarness.join(game.server, "Ally");
            // The ally is given the same rank figures as the player and no Gold.
            game.hunter(ally, 4, 40, 0);
            ally.teleportTo(0.5, 64, 2.5);
            // The party is opened through the network Gate action, as a player at the Gate would,
            // rather than through the hub.
            Hub.as(ally, () -> HunterSocietyNetwork.gateAction(eGate.getString("key"), "create_player_party"));
            // With an open party at the E Gate, its row now offers JOIN_PARTY.
            assertEquals("JOIN_PARTY", row(Hub.list(Hub.view(Hub.request("raids")), "finderRows"), "key", eGate.getString("key")).getString("state"));
            // At (100, 64, 100) the player is beyond 64 blocks of the Gate, so the join is
            // refused.
            game.player.teleportTo(100, 64, 100);
            assertEquals("Raid Finder only lets you join once you are within 64 blocks of the Gate.",
                    Hub.feedback("raids", "RAID_FINDER_JOIN_PARTY", eGate.getString("key"), 0, ""));
            game.player.teleportTo(0.5, 64, 0.5);
            CompoundTag joined = Hub.act("raids", "RAID_FINDER_JOIN_PARTY", eGate.getString("key"), 0, "");
            assertEquals("Joined the raid party. Mark yourself READY when you are prepared.", joined.getString("feedback"));
            CompoundTag party = row(Hub.list(Hub.view(joined), "finderRows"), "key", eGate.getString("key"));
            assertEquals("PARTY_MEMBER", party.getString("state"));
            // The lobby holds two players: the ally who opened it and the player who joined.
            assertEquals(2, party.getInt("playerLobbyPlayers"));
        }
    }

    @Test
    void debugEdits() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Debug Guild");
            // At permission level 0 the debug edit is refused; level 2 allows it.
            game.player.setPermissionLevel(0);
            assertEquals("Operator permission required.", Hub.feedback("debug", "DEBUG_SET_GUILD_STAT", "level", 0, "7"));
            game.player.setPermissionLevel(2);

            // The stat name travels as the argument and the new value as a string in the last
            // field.
            CompoundTag level = Hub.act("debug", "DEBUG_SET_GUILD_STAT", "level", 0, "7");
            assertEquals("Guild debug updated: Level = 7.", level.getString("feedback"));
            assertEquals(7, Hub.view(level).getCompound("myGuild").getInt("level"));
            CompoundTag funds = Hub.act("debug", "DEBUG_SET_GUILD_STAT", "funds", 0, "123456");
            // Setting "funds" changes the playerGold field in the response to 123_456.
            assertEquals(123_456, funds.getLong("playerGold"));

            ListTag hunters = Hub.list(Hub.view(funds), "hunterRows");
            CompoundTag first = hunters.getCompound(0);
            CompoundTag second = hunters.getCompound(1);
            // Hunter edits take "name=value"; "=5" has no name, so it is refused.
            assertEquals("Invalid Hunter debug payload.", Hub.feedback("debug", "DEBUG_SET_HUNTER_STAT", first.getString("key"), 0, "=5"));
            // "level=55" sets that Hunter's level, which the row with the same key then reports.
            CompoundTag edited = Hub.act("debug", "DEBUG_SET_HUNTER_STAT", first.getString("key"), 0, "level=55");
            assertEquals("Hunter debug updated: " + first.getString("name") + " • Level = 55.", edited.getString("feedback"));
            assertEquals(55, row(Hub.list(Hub.view(edited), "hunterRows"), "key", first.getString("key")).getInt("level"));
            CompoundTag joined = Hub.act("debug", "DEBUG_FORCE_JOIN_MY_GUILD", first.getString("key"), 0, "");
            assertEquals("Operator debug: " + first.getString("name") + " forcibly joined Debug Guild.", joined.getString("feedback"));
            // The force-joined Hunter's row gets ownGuild=1, and the guild's Hunter count becomes
            // 1.
            assertEquals(1, row(Hub.list(Hub.view(joined), "hunterRows"), "key", first.getString("key")).getInt("ownGuild"));
            assertEquals(1, joined.getCompound("player").getInt("guildHunters"));
            // The second Hunter is forced to be a Free Agent, and the free agent count becomes 1.
            CompoundTag freed = Hub.act("debug", "DEBUG_FORCE_FREE_AGENT", second.getString("key"), 0, "");
            assertEquals("Operator debug: " + second.getString("name") + " is now a Free Agent.", freed.getString("feedback"));
            assertEquals("FREE_AGENT", row(Hub.list(Hub.view(freed), "hunterRows"), "key", second.getString("key")).getString("affiliation"));
            assertEquals(1, Hub.view(freed).getInt("freeAgents"));
            CompoundTag ready = Hub.act("debug", "DEBUG_ACQUISITION_READY", "", 0, "");
            assertTrue(ready.getString("feedback").startsWith("Acquisition test preset applied: "), ready.getString("feedback"));
            // The preset sets guild level 10, 2_500 clears and 1_000_000_000 Gold.
            assertEquals(10, Hub.view(ready).getCompound("myGuild").getInt("level"));
            assertEquals(2_500, Hub.view(ready).getCompound("myGuild").getInt("clears"));
            assertEquals(1_000_000_000L, ready.getLong("playerGold"));

            // Gate spawn diagnostics (kept for the whole JVM): the counters reset, then a forced natural spawn is counted.
            CompoundTag reset = Hub.act("debug", "DEBUG_RESET_GATE_STATS", "", 0, "");
            assertEquals("Gate diagnostics reset.", reset.getString("feedback"));
            // Right after the reset, spawnCalls reads 0.
            assertEquals(0, Hub.view(reset).getCompound("gateDebug").getLong("spawnCalls"));
            CompoundTag forced = Hub.act("debug", "DEBUG_FORCE_GATE", "", 0, "");
            assertTrue(forced.getString("feedback").startsWith("Forced natural Gate spawn succeeded at "), forced.getString("feedback"));
            // The single forced spawn is counted, so spawnSuccesses reads 1.
            assertEquals(1, Hub.view(forced).getCompound("gateDebug").getLong("spawnSuccesses"));

            // Bootstrap fills the population at once; the self-test then runs the live world forward 30 days
            // and leaves its report on the debug tab.
            CompoundTag booted = Hub.act("debug", "BOOTSTRAP", "", 0, "");
            // The feedback text names fixed counts, and population initializing is cleared at
            // once.
            assertEquals("Bootstrap complete. Created 195 | Managed 200.", booted.getString("feedback"));
            assertEquals(0, booted.getInt("populationInitializing"));
            CompoundTag tested = Hub.act("debug", "DEBUG_30", "", 0, "");
            CompoundTag report = Hub.view(tested).getCompound("report");
            assertEquals(30, report.getInt("days"));
            // The world cycle moves forward by exactly the 30 days the report records.
            assertEquals(report.getLong("cycleBefore") + 30, tested.getLong("cycle"));
        }
    }
}

/*
 * Runs the hub's trading actions end to end: recruitment offers to free agents, hunter transfers
 * both ways, buying a distressed guild, the guild treasury and crystal storage, and the official
 * shop with a player market. Each test starts its own GameHarness in a temporary directory, sets
 * up a guild or a player with gold, then sends actions and reads feedback and view fields from
 * each returned snapshot. Amounts travel in the numeric argument, and extra terms in the text
 * argument, often as a salary or bonus and a grade joined by |. Debug actions and direct edits to
 * world state create conditions such as funds, free agents or acquisition readiness.
 */
package com.welrebex.huntersociety.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.HunterMarketWorldState;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.guild.GuildStorageManager;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.solocraft.guild.GuildData;
import net.solocraft.init.SololevelingModItems;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hub actions that move hunters, gold and goods: contracts, transfers, acquisitions, treasury, storage, shop. */
class HubMarketActionsTest {
    /**
     * JUnit gives each test a new empty directory to run the game in.
     */
    @TempDir
    Path runDir;

    /** A guild master at the HQ computer with gold in the guild treasury. */
    private static void richGuild(GameHarness game, String name, long treasury) {
        // The funds stat is set 10,000 above the target before the deposit; a 2,000,000 treasury
        // sets funds to 2,010,000 first.
        Hub.createGuild(game, name);
        Hub.placeAndUseComputer(game);
        Hub.act("debug", "DEBUG_SET_GUILD_STAT", "funds", 0, Long.toString(treasury + 10_000));
        Hub.act("finances", "DEPOSIT_GUILD_TREASURY", "", treasury, "");
    }

    /**
     * Returns the first compound in rows whose string field key equals value, or fails and prints
     * the list; it picks offers, deals and crystal rows out of views by id, key or label.
     */
    private static CompoundTag row(ListTag rows, String key, String value) {
        for (Tag tag : rows) {
            if (((CompoundTag) tag).getString(key).equals(value)) return (CompoundTag) tag;
        }
        throw new AssertionError("no row with " + key + "=" + value + " in " + rows);
    }

    @Test
    void recruitmentContracts() {
        try (GameHarness game = GameHarness.start(runDir)) {
            richGuild(game, "Contract Guild", 2_000_000);
            List<String> agents = Hub.forceJoin(2);
            // Each forced hunter is turned back into a free agent by its key, so both appear in
            // the recruitment count.
            for (String key : agents) Hub.act("debug", "DEBUG_FORCE_FREE_AGENT", key, 0, "");
            assertEquals(2, Hub.view(Hub.request("recruitment")).getInt("freeAgentCount"));

            // Salary 1 means "not set": the expected salary for the hunter and grade is offered.
            CompoundTag offered = Hub.act("recruitment", "SIGN_FREE_AGENT", agents.get(0), 500, "1|Member");
            // The amount 500 is the signing bonus and the text is salary|grade; the offer waits in
            // THINKING instead of resolving at once.
            assertTrue(offered.getString("feedback").startsWith("Submitted contract "), offered.getString("feedback"));
            CompoundTag agent = row(Hub.list(Hub.view(offered), "rows"), "key", agents.get(0));
            CompoundTag offer = row(Hub.list(Hub.view(offered), "offers"), "hunterKey", agents.get(0));
            // With the salary left unset, the offer carries exactly the agent's expectedSalary.
            assertEquals(agent.getLong("expectedSalary"), offer.getLong("salary"));
            assertEquals(500, offer.getLong("bonus"));
            assertEquals("THINKING", offer.getString("status"));
            // An explicit salary of 2 is refused as far too low, and a 3,000,000 bonus exceeds the
            // 2,000,000 treasury.
            assertEquals("The salary is too far below what this Hunter would seriously consider.",
                    Hub.feedback("recruitment", "SIGN_FREE_AGENT", agents.get(1), 0, "2|Member"));
            assertEquals("Guild Treasury cannot cover that signing bonus.",
                    Hub.feedback("recruitment", "SIGN_FREE_AGENT", agents.get(1), 3_000_000, "1|Member"));

            // Offers are withdrawn by id, and afterwards the offers list is empty.
            CompoundTag withdrawn = Hub.act("recruitment", "WITHDRAW_RECRUITMENT_OFFER", offer.getString("id"), 0, "");
            assertEquals("Recruitment offer " + offer.getString("id") + " withdrawn.", withdrawn.getString("feedback"));
            assertEquals(0, Hub.list(Hub.view(withdrawn), "offers").size());
        }
    }

    @Test
    void transfers() {
        try (GameHarness game = GameHarness.start(runDir)) {
            richGuild(game, "Trade Guild", 5_000_000);
            List<CompoundTag> scout = new ArrayList<>();
            // The scouted rows are copied out and sorted by ask, so index 0 is the cheapest hunter
            // and index 1 the next cheapest.
            for (Tag tag : Hub.list(Hub.view(Hub.request("transfers")), "scout")) scout.add((CompoundTag) tag);
            scout.sort(Comparator.comparingLong(row -> row.getLong("ask")));
            CompoundTag wanted = scout.get(0);
            // A bid of twice the ask is accepted by the selling side, leaving the deal at
            // PENDING_PLAYER while the hunter's contract is still open.
            CompoundTag bought = Hub.act("transfers", "BUY_HUNTER", wanted.getString("key"), wanted.getLong("ask") * 2, "");
            assertTrue(bought.getString("feedback").contains(" accepted "), bought.getString("feedback"));
            CompoundTag deal = row(Hub.list(Hub.view(bought), "outgoing"), "hunterKey", wanted.getString("key"));
            assertEquals("PENDING_PLAYER", deal.getString("status"));
            String id = deal.getString("id");
            // The terms match the hunter's demanded salary in the amount and its demanded bonus in
            // the text, as bonus|grade with Senior Hunter requested.
            CompoundTag terms = Hub.act("transfers", "SET_TRANSFER_CONTRACT", id, deal.getLong("hunterDemandSalary"),
                    deal.getLong("hunterDemandBonus") + "|Senior Hunter");
            assertTrue(terms.getString("feedback").startsWith("Contract updated: "), terms.getString("feedback"));
            deal = row(Hub.list(Hub.view(terms), "outgoing"), "id", id);
            assertEquals("SENIOR_HUNTER", deal.getString("proposedGrade"));
            assertEquals(1, deal.getInt("contractMeetsSalary"));
            // Accepting passes the deal to the hunter, who considers it instead of joining at
            // once.
            CompoundTag accepted = Hub.act("transfers", "ACCEPT_TRANSFER", id, 0, "");
            assertTrue(accepted.getString("feedback").startsWith(wanted.getString("name") + " is considering the transfer."), accepted.getString("feedback"));
            assertEquals(1, row(Hub.list(Hub.view(accepted), "outgoing"), "id", id).getInt("hunterThinking"));

            // A low opening offer is countered; the buyer counters back, then withdraws.
            CompoundTag other = scout.get(1);
            // 80% of the ask, using integer division, draws a counter; the buyer answers at 90%,
            // which makes it round 2.
            CompoundTag countered = Hub.act("transfers", "BUY_HUNTER", other.getString("key"), other.getLong("ask") * 8 / 10, "");
            assertTrue(countered.getString("feedback").contains(" countered at "), countered.getString("feedback"));
            String second = row(Hub.list(Hub.view(countered), "outgoing"), "hunterKey", other.getString("key")).getString("id");
            CompoundTag again = Hub.act("transfers", "COUNTER_TRANSFER", second, other.getLong("ask") * 9 / 10, "");
            assertEquals(2, row(Hub.list(Hub.view(again), "outgoing"), "id", second).getInt("round"), again.getString("feedback"));
            CompoundTag before = row(Hub.list(Hub.view(again), "outgoing"), "id", second);
            // Improving takes no amount, yet the salary offer comes out higher than before.
            CompoundTag improved = Hub.act("transfers", "IMPROVE_TRANSFER_CONTRACT", second, 0, "");
            assertTrue(improved.getString("feedback").startsWith("Contract updated: "), improved.getString("feedback"));
            assertTrue(row(Hub.list(Hub.view(improved), "outgoing"), "id", second).getLong("salaryOffer") > before.getLong("salaryOffer"));
            CompoundTag dropped = Hub.act("transfers", "WITHDRAW_TRANSFER", second, 0, "");
            assertEquals("Negotiation " + second + " withdrawn.", dropped.getString("feedback"));
            // Once withdrawn, the negotiation id no longer resolves to an offer that can be
            // accepted.
            assertEquals("Transfer offer not found or ambiguous.", Hub.feedback("transfers", "ACCEPT_TRANSFER", second, 0, ""));

            // Selling needs more than six hunters; an NPC buyer answers, and the offer is rejected.
            assertTrue(Hub.feedback("transfers", "SELL_HUNTER", "nobody", 1, "").startsWith("No Hunter in your guild matches"));
            List<String> roster = Hub.forceJoin(7);
            // The sale is started from the hunters tab with an amount of 1,000, and the transfers
            // view marks the player as the seller.
            CompoundTag listed = Hub.act("hunters", "SELL_HUNTER", roster.get(0), 1_000, "");
            assertTrue(listed.getString("feedback").startsWith("Offer "), listed.getString("feedback"));
            CompoundTag sale = row(Hub.list(Hub.view(Hub.request("transfers")), "outgoing"), "hunterKey", roster.get(0));
            assertEquals(1, sale.getInt("viewerSeller"));
            // Rejecting moves the offer into history with REJECTED status.
            CompoundTag rejected = Hub.act("transfers", "REJECT_TRANSFER", sale.getString("id"), 0, "");
            assertEquals("Offer " + sale.getString("id") + " rejected.", rejected.getString("feedback"));
            assertEquals("REJECTED", row(Hub.list(Hub.view(rejected), "history"), "id", sale.getString("id")).getString("status"));
        }
    }

    @Test
    void guildAcquisition() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Buyer Guild");
            Hub.placeAndUseComputer(game);
            // BOOTSTRAP fills the world with guild profiles; the loop keeps the last non-official
            // one as the target.
            Hub.act("debug", "BOOTSTRAP", "", 0, "");
            SocietyGuildProfile distressed = null;
            for (SocietyGuildProfile profile : game.society().allProfiles()) {
                if (!profile.officialGuild) distressed = profile;
            }
            // Setting the financial health to CRITICAL makes the target distressed, which opens
            // the acquisition opportunity.
            distressed.financialHealth = FinancialHealth.CRITICAL;
            GuildData target = game.guilds().getGuild(distressed.slrGuildId);
            String key = target.id.toString();
            // With the LEAVE plan the former Guild Master walks away; every other hunter joins the buyer.
            long staying = target.hunters.stream().filter(h -> h.name == null || !h.name.equalsIgnoreCase(target.ownerName)).count();

            CompoundTag page = Hub.view(Hub.request("guild_profile", target.name));
            // The opportunity is shown, but a buyer below level 10 is blocked, and a proposal is
            // refused for the same reason.
            assertEquals(1, page.getCompound("acquisition").getInt("opportunity"));
            assertEquals("Requires a Lv.10 guild.", page.getCompound("acquisition").getString("reason"));
            assertEquals("Requires a Lv.10 guild.", Hub.feedback("guild_profile", "PROPOSE_GUILD_ACQUISITION", key, 1_000_000, ""));
            // The debug action clears the level requirement; an offer of 1 is then rejected
            // outright, leaving no counter-offer to accept.
            Hub.act("debug", "DEBUG_ACQUISITION_READY", "", 0, "");
            assertEquals(target.name + " rejected the acquisition offer.", Hub.feedback("guild_profile", "PROPOSE_GUILD_ACQUISITION", key, 1, ""));
            assertEquals("There is no acquisition counter-offer to accept.", Hub.feedback("guild_profile", "ACCEPT_GUILD_ACQUISITION", key, 0, ""));

            // A distressed guild sells from 80% of its valuation and counters offers from 60%.
            long low = Hub.view(Hub.request("guild_profile", target.name)).getCompound("acquisition").getLong("valuation") * 65 / 100;
            // low is 65% of the valuation, between the 60% counter floor and the 80% asking point;
            // a valuation of 1,000,000 gives 650,000. One round is opened and withdrawn before the
            // talks restart.
            assertEquals("Acquisition talks with " + target.name + " withdrawn.", withdrawAfter(key, low));
            CompoundTag countered = Hub.act("guild_profile", "PROPOSE_GUILD_ACQUISITION", key, low, "");
            assertTrue(countered.getString("feedback").startsWith(target.name + " counters at "), countered.getString("feedback"));
            // Countering with the same low figure moves the talks to round 2 of at most 4.
            CompoundTag again = Hub.act("guild_profile", "COUNTER_GUILD_ACQUISITION", key, low, "");
            assertTrue(again.getString("feedback").endsWith("(round 2/4)."), again.getString("feedback"));
            assertEquals("Former Guild Master of " + target.name + ": LEAVE.", Hub.feedback("guild_profile", "SET_ACQUISITION_MASTER_PLAN", key, 0, "LEAVE"));
            // Accepting takes the guild's counter-offer; the target guild is removed and its
            // remaining hunters join the buyer.
            CompoundTag bought = Hub.act("guild_profile", "ACCEPT_GUILD_ACQUISITION", key, 0, "");
            assertTrue(bought.getString("feedback").startsWith("Buyer Guild acquired " + target.name + " for "), bought.getString("feedback"));
            assertTrue(bought.getString("feedback").endsWith(": " + staying + " hunter(s) joined the roster."), bought.getString("feedback"));
            assertEquals(staying, bought.getCompound("player").getInt("guildHunters"));
            assertEquals(null, game.guilds().getGuild(target.id));
        }
    }

    /**
     * Opens talks at the given offer, throws away that feedback, then withdraws and returns the
     * withdrawal message.
     */
    private static String withdrawAfter(String key, long offer) {
        Hub.act("guild_profile", "PROPOSE_GUILD_ACQUISITION", key, offer, "");
        return Hub.feedback("guild_profile", "WITHDRAW_GUILD_ACQUISITION", key, 0, "");
    }

    /**
     * Finds the crystal row for a rank by its label; ranks 1 and 3 are reported here as E-Rank and
     * C-Rank.
     */
    private static CompoundTag crystals(CompoundTag snapshot, int rank) {
        return row(Hub.list(Hub.view(snapshot), "crystals"), "rankLabel", GuildStorageManager.rankLabel(rank));
    }

    @Test
    void treasuryAndStorage() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Hub.createGuild(game, "Vault Guild");
            Hub.placeAndUseComputer(game);
            // The player starts with 150,000 gold, so depositing 50,000 leaves 100,000.
            CompoundTag deposited = Hub.act("finances", "DEPOSIT_GUILD_TREASURY", "", 50_000, "");
            assertEquals("Deposited 50000 Gold into Guild Treasury.", deposited.getString("feedback"));
            assertEquals(50_000, Hub.view(deposited).getLong("treasury"));
            assertEquals(100_000, deposited.getLong("playerGold"));
            // The withdrawal reverses the flow: the treasury falls to 30,000 and the player rises
            // to 120,000.
            CompoundTag withdrawn = Hub.act("finances", "WITHDRAW_GUILD_TREASURY", "", 20_000, "");
            assertEquals("Withdrew 20000 Gold from Guild Treasury.", withdrawn.getString("feedback"));
            assertEquals(30_000, Hub.view(withdrawn).getLong("treasury"));
            assertEquals(120_000, withdrawn.getLong("playerGold"));
            // 40,000 exceeds the 30,000 in the treasury, and 500,000 exceeds the player's 120,000.
            assertEquals("Guild Treasury does not have enough Gold.", Hub.feedback("finances", "WITHDRAW_GUILD_TREASURY", "", 40_000, ""));
            assertEquals("Not enough personal SLR Gold.", Hub.feedback("finances", "DEPOSIT_GUILD_TREASURY", "", 500_000, ""));
            // A player who is only a member cannot withdraw even 1 gold.
            Hub.as(Hub.invitePlayer(game, "Ally"), () -> assertEquals("Only the Guild Master can withdraw Guild Treasury funds.",
                    Hub.feedback("finances", "WITHDRAW_GUILD_TREASURY", "", 1, "")));

            // Ten E-rank and three C-rank crystals go into the inventory, and storage reports them
            // as playerCount before any deposit.
            game.player.getInventory().add(new ItemStack(SololevelingModItems.MANA_CRYSTAL_E.get(), 10));
            game.player.getInventory().add(new ItemStack(SololevelingModItems.MANA_CRYSTAL_C.get(), 3));
            assertEquals(10, crystals(Hub.request("storage"), 1).getInt("playerCount"));
            // A single deposit takes crystals of every rank, 13 in all, leaving none in the
            // player's inventory.
            CompoundTag stored = Hub.act("storage", "DEPOSIT_GUILD_CRYSTALS", "", 0, "");
            assertEquals("Deposited 13 Mana Crystals into Guild Storage.", stored.getString("feedback"));
            assertEquals(10, crystals(stored, 1).getInt("count"));
            assertEquals(3, crystals(stored, 3).getInt("count"));
            assertEquals(0, crystals(stored, 1).getInt("playerCount"));

            // The key is the rank and the amount the maximum; asking 64 C-rank crystals returns
            // only the 3 stored.
            assertEquals("Withdrew 1 E-Rank Mana Crystal.", Hub.feedback("storage", "WITHDRAW_GUILD_CRYSTALS", "1", 1, ""));
            CompoundTag taken = Hub.act("storage", "WITHDRAW_GUILD_CRYSTALS", "3", 64, "");
            assertEquals("Withdrew 3 C-Rank Mana Crystals.", taken.getString("feedback"));
            assertEquals(3, crystals(taken, 3).getInt("playerCount"));
            assertEquals(0, crystals(taken, 3).getInt("count"));
            // Nothing of rank 5 is stored, so nothing comes out.
            assertEquals("No matching Mana Crystals could be withdrawn. Your inventory may be full.",
                    Hub.feedback("storage", "WITHDRAW_GUILD_CRYSTALS", "5", 1, ""));

            // unitGold is the per-crystal price; selling 5 adds 5 times it to the treasury, giving
            // 30,000 plus 5 times unit.
            long unit = crystals(taken, 1).getLong("unitGold");
            CompoundTag sold = Hub.act("storage", "SELL_GUILD_CRYSTALS", "1", 5, "");
            assertEquals("Sold 5 E-Rank Mana Crystals for " + unit * 5 + " Gold. Funds were added to Guild Treasury.", sold.getString("feedback"));
            assertEquals(4, crystals(sold, 1).getInt("count"));
            CompoundTag books = Hub.view(Hub.request("finances"));
            assertEquals(30_000 + unit * 5, books.getLong("treasury"));
            assertEquals(unit * 5, books.getLong("crystalSales"));
            // All C-rank crystals were withdrawn earlier, so none are left to sell.
            assertEquals("No matching Mana Crystals are stored.", Hub.feedback("storage", "SELL_GUILD_CRYSTALS", "3", 1, ""));
        }
    }

    @Test
    void shopAndPlayerMarket() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // A Ranker with no gold, so the first purchase fails.
            game.hunter(game.player, 4, 40, 0);
            Hub.openTablet(game);
            Hub.act("path", "CHOOSE_RANKER", "", 0, "");
            // The first catalog entry is used as the sword in every shop step below.
            CompoundTag sword = Hub.list(Hub.view(Hub.request("shop")), "catalog").getCompound(0);
            long price = sword.getLong("price");
            // With 0 gold the purchase fails and names the required price.
            assertEquals("Insufficient Gold. Required: " + price + ".", Hub.feedback("shop", "BUY_MARKET_ITEM", sword.getString("id"), 0, ""));
            game.vars(game.player).golds = 500_000;
            // Two purchases lower the stock by 2 and the gold by twice the price.
            Hub.act("shop", "BUY_MARKET_ITEM", sword.getString("id"), 0, "");
            CompoundTag bought = Hub.act("shop", "BUY_MARKET_ITEM", sword.getString("id"), 0, "");
            assertEquals("Purchased " + sword.getString("name") + " for " + price + " Gold. Stock: " + (sword.getInt("stock") - 2)
                    + "/" + sword.getInt("maxStock") + ".", bought.getString("feedback"));
            assertEquals(500_000 - 2 * price, bought.getLong("playerGold"));
            // Stock is zeroed in market state directly to reach the out-of-stock path.
            game.society().hunterMarketState().getOfficialItem(sword.getString("itemId")).stock = 0;
            assertEquals("Out of stock. Check the Hunter Market or wait for a restock.", Hub.feedback("shop", "BUY_MARKET_ITEM", sword.getString("id"), 0, ""));

            // A hunter's second-hand listing, as the daily market puts up.
            HunterMarketWorldState.NpcListing used =
                    new HunterMarketWorldState.NpcListing(null);
            // The listing reuses the sword's item id, so buying it adds a third sword to the
            // inventory.
            used.itemId = sword.getString("itemId");
            used.displayName = "Used Sword";
            used.sellerName = "Old Hunter";
            used.askingPrice = 900;
            game.society().hunterMarketState().putNpcListing(used);
            // The listing id is assigned by the market state, so it is read back from the view.
            String usedId = Hub.list(Hub.view(Hub.request("shop")), "npcListings").getCompound(0).getString("id");
            CompoundTag second = Hub.act("shop", "BUY_NPC_MARKET_LISTING", usedId, 0, "");
            assertEquals("Purchased Used Sword from Old Hunter for 900 Gold.", second.getString("feedback"));
            assertEquals(0, Hub.list(Hub.view(second), "npcListings").size());
            ListTag sellable = Hub.list(Hub.view(second), "sellableInventory");
            // The two shop purchases and the used sword give three sellable entries.
            assertEquals(3, sellable.size());

            // Two items listed; real hunters bid at once. One offer accepted, one rejected, that listing cancelled.
            Hub.act("shop", "LIST_PERSONAL_ITEM", Integer.toString(sellable.getCompound(0).getInt("slot")), 0, "");
            // LIST_PERSONAL_ITEM takes an inventory slot number as key; offers arrive at once, so
            // each listing already has a bestOffer.
            CompoundTag listed = Hub.act("shop", "LIST_PERSONAL_ITEM", Integer.toString(sellable.getCompound(1).getInt("slot")), 0, "");
            assertEquals("Listed " + sword.getString("name") + ". Real Hunters can now make offers.", listed.getString("feedback"));
            ListTag listings = Hub.list(Hub.view(listed), "listings");
            assertEquals(2, listings.size());
            CompoundTag sold = listings.getCompound(0);
            CompoundTag kept = listings.getCompound(1);
            long gold = listed.getLong("playerGold");
            // Accepting takes the listing id as key and the offer id as text, and adds the offer
            // amount to the player's gold.
            CompoundTag accepted = Hub.act("shop", "ACCEPT_MARKET_OFFER", sold.getString("id"), 0, sold.getCompound("bestOffer").getString("id"));
            assertEquals("Sold " + sword.getString("name") + " to " + sold.getCompound("bestOffer").getString("buyer") + " for "
                    + sold.getCompound("bestOffer").getLong("amount") + " Gold.", accepted.getString("feedback"));
            assertEquals(gold + sold.getCompound("bestOffer").getLong("amount"), accepted.getLong("playerGold"));
            assertEquals(1, Hub.view(accepted).getLong("marketSales"));
            assertEquals("Offer rejected. The listing remains active.",
                    Hub.feedback("shop", "REJECT_MARKET_OFFER", kept.getString("id"), 0, kept.getCompound("bestOffer").getString("id")));
            // Cancelling returns the unsold sword; with one sword sold, two sellable entries
            // remain.
            CompoundTag cancelled = Hub.act("shop", "CANCEL_MARKET_LISTING", kept.getString("id"), 0, "");
            assertEquals("Listing cancelled. " + sword.getString("name") + " was returned to you.", cancelled.getString("feedback"));
            assertEquals(0, Hub.list(Hub.view(cancelled), "listings").size());
            assertEquals(2, Hub.list(Hub.view(cancelled), "sellableInventory").size());

            // Crystals: one rank, then all the others.
            game.player.getInventory().add(new ItemStack(SololevelingModItems.MANA_CRYSTAL_E.get(), 4));
            // Together with the four E-rank crystals, 2 B-rank and 3 C-rank make 9.
            game.player.getInventory().add(new ItemStack(SololevelingModItems.MANA_CRYSTAL_B.get(), 2));
            game.player.getInventory().add(new ItemStack(SololevelingModItems.MANA_CRYSTAL_C.get(), 3));
            CompoundTag before = Hub.view(Hub.request("shop"));
            long eValue = row(Hub.list(before, "crystals"), "label", "E").getLong("totalValue");
            assertEquals(9, before.getInt("crystalCount"));
            // Key 1 sells only the E-rank crystals, 4 of them, leaving 5.
            CompoundTag soldE = Hub.act("shop", "SELL_PERSONAL_CRYSTALS", "1", 0, "");
            assertEquals("Sold 4 Mana Crystals for " + eValue + " Gold.", soldE.getString("feedback"));
            assertEquals(5, Hub.view(soldE).getInt("crystalCount"));
            // ALL sells every remaining rank, worth the total crystal value minus the E-rank
            // value.
            CompoundTag soldAll = Hub.act("shop", "SELL_PERSONAL_CRYSTALS", "ALL", 0, "ALL");
            assertEquals("Sold 5 Mana Crystals for " + (before.getLong("crystalValue") - eValue) + " Gold.", soldAll.getString("feedback"));
            assertEquals(0, Hub.view(soldAll).getInt("crystalCount"));
            // Final gold equals the gold after the E-rank sale plus the value of the remaining
            // ranks.
            assertEquals(soldE.getLong("playerGold") + before.getLong("crystalValue") - eValue, soldAll.getLong("playerGold"));
        }
    }
}

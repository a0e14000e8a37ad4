package com.welrebex.huntersociety.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import java.nio.file.Path;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transfer negotiation as the hub's BUY_HUNTER, SET_TRANSFER_CONTRACT and ACCEPT_TRANSFER branches and the daily market call it. */
class HunterTransferMarketTest {
    @TempDir
    Path runDir;

    @Test
    void agreedTransferMovesTheHunterAndTheMoneyOnItsDecisionDay() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            GuildSavedData slr = game.guilds();
            HunterSocietySavedData society = game.society();
            GuildData buyer = game.foundGuild(game.player, "Shadow Army", 50_000_000);
            GuildTreasuryManager.deposit(game.player, buyer, 50_000_000, society);
            GuildData seller = slr.allGuilds().stream()
                    .filter(g -> society.hasProfile(g.id) && !society.getProfile(g.id).officialGuild && g.hunters.size() > 6).findFirst().orElseThrow();
            SocietyGuildProfile sellerProfile = society.getProfile(seller.id);
            GuildHunter hunter = seller.hunters.stream().filter(h -> !h.name.equalsIgnoreCase(seller.ownerName)
                    && !society.getHunterProfile(h.id).canonical && society.getHunterProfile(h.id).isAvailable()).findFirst().orElseThrow();
            SocietyHunterProfile profile = society.getHunterProfile(hunter.id);
            profile.loyalty = 0;
            String id = hunter.id.toString();

            // The seller's floor is at least the market value, so 1 gold is below 68% of it.
            assertTrue(HunterTransferMarket.playerBuy(game.player, buyer, id, 1, slr, society).message()
                    .startsWith(seller.name + " rejected the opening offer for " + profile.name));
            assertFalse(society.hasOpenTransferForHunter(hunter.id));

            // The opening ask is at most 2.25 x 1.36 of the market value, so four times it is accepted outright.
            long fee = 4 * Math.max(1, profile.marketValue);
            assertTrue(HunterTransferMarket.playerBuy(game.player, buyer, id, fee, slr, society).message()
                    .contains(seller.name + " accepted " + HunterTransferMarket.money(fee) + ". Confirm the deal"));
            TransferOffer offer = HunterTransferMarket.openOffersForGuild(buyer.id, society).get(0);
            assertEquals(fee, offer.amount);
            // Triple salary, double bonus and Vice Guild Master make the Hunter's score at least 60, which always accepts.
            long salary = 3 * offer.hunterDemandSalary;
            long bonus = 2 * offer.hunterDemandBonus;
            HunterTransferMarket.setPlayerContract(game.player, buyer, offer, salary, bonus, GuildMemberGrade.VICE_MASTER, slr, society);
            assertTrue(HunterTransferMarket.acceptPlayerOffer(game.player, buyer, offer, slr, society).message()
                    .startsWith(profile.name + " is considering the transfer."));
            assertEquals(TransferOfferStatus.HUNTER_THINKING, offer.status);

            // No NPC guild buys on that day, so the seller's treasury moves only by this fee.
            society.allProfiles().forEach(p -> p.financialHealth = FinancialHealth.CRITICAL);
            long sellerTreasury = sellerProfile.treasury;
            long hunterGold = profile.marketGold;
            HunterTransferMarket.runDailyMarket(game.server, offer.hunterDecisionCycle, true);

            assertEquals(TransferOfferStatus.COMPLETED, offer.status);
            assertNull(seller.getHunter(hunter.id));
            assertEquals(hunter, buyer.getHunter(hunter.id));
            assertEquals(buyer.id, profile.slrGuildId);
            assertEquals(50_000_000 - fee - bonus, GuildTreasuryManager.balance(buyer, society));
            assertEquals(sellerTreasury + fee, sellerProfile.treasury);
            assertEquals(hunterGold + bonus, profile.marketGold);
            assertEquals(salary, profile.dailySalary);
            assertEquals(GuildMemberGrade.VICE_MASTER, profile.guildGrade);
        }
    }
}

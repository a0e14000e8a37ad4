/*
 * Drives a player purchase through to the daily market. A funded player guild bids four times a
 * hunter's market value for an available, non-canonical, non-owner hunter of a non-official NPC
 * guild, sets a generous contract and accepts the offer. Every guild profile is then set to
 * CRITICAL financial health, so that no other deal on that day moves the seller's money. On the
 * hunter's decision cycle the transfer must complete with these effects: the hunter changes
 * rosters, the buyer pays the fee plus the bonus, the seller receives the fee, and the hunter gets
 * the bonus, the salary and the grade.
 */
package com.welrebex.huntersociety.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

/** An agreed transfer completed by the daily market (the negotiation itself is driven through the hub and the commands elsewhere). */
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
            // The owner is excluded by name, compared without case.
            GuildHunter hunter = seller.hunters.stream().filter(h -> !h.name.equalsIgnoreCase(seller.ownerName)
                    && !society.getHunterProfile(h.id).canonical && society.getHunterProfile(h.id).isAvailable()).findFirst().orElseThrow();
            SocietyHunterProfile profile = society.getHunterProfile(hunter.id);
            profile.loyalty = 0;
            String id = hunter.id.toString();

            // The opening ask is at most 2.25 x 1.36 of the market value, so four times it is accepted outright.
            long fee = 4 * Math.max(1, profile.marketValue);
            HunterTransferMarket.playerBuy(game.player, buyer, id, fee, slr, society);
            // The newly founded buyer has no earlier offers, so index 0 is the one just made.
            TransferOffer offer = HunterTransferMarket.openOffersForGuild(buyer.id, society).get(0);
            // Triple salary, double bonus and Vice Guild Master make the Hunter's score at least 60, which always accepts.
            long salary = 3 * offer.hunterDemandSalary;
            long bonus = 2 * offer.hunterDemandBonus;
            HunterTransferMarket.setPlayerContract(game.player, buyer, offer, salary, bonus, GuildMemberGrade.VICE_MASTER, slr, society);
            HunterTransferMarket.acceptPlayerOffer(game.player, buyer, offer, slr, society);

            // No NPC guild buys on that day, so the seller's treasury moves only by this fee.
            society.allProfiles().forEach(p -> p.financialHealth = FinancialHealth.CRITICAL);
            // Both baselines are read after the CRITICAL override and before the market runs, so
            // the checks below measure only this transfer.
            long sellerTreasury = sellerProfile.treasury;
            long hunterGold = profile.marketGold;
            HunterTransferMarket.runDailyMarket(game.server, offer.hunterDecisionCycle, true);

            assertEquals(TransferOfferStatus.COMPLETED, offer.status);
            assertNull(seller.getHunter(hunter.id));
            assertEquals(hunter, buyer.getHunter(hunter.id));
            assertEquals(buyer.id, profile.slrGuildId);
            // With a market value of 1,000 and a demanded bonus of 500, the fee is 4,000, the
            // bonus is 1,000, and the balance is 50,000,000 - 4,000 - 1,000.
            assertEquals(50_000_000 - fee - bonus, GuildTreasuryManager.balance(buyer, society));
            assertEquals(sellerTreasury + fee, sellerProfile.treasury);
            // The signing bonus goes to the hunter's own gold, not to the seller.
            assertEquals(hunterGold + bonus, profile.marketGold);
            assertEquals(salary, profile.dailySalary);
            assertEquals(GuildMemberGrade.VICE_MASTER, profile.guildGrade);
        }
    }
}

package com.welrebex.huntersociety.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.debug.OperatorDebugTools;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Guild acquisition as the hub's PROPOSE/COUNTER/ACCEPT/WITHDRAW_GUILD_ACQUISITION and SET_ACQUISITION_MASTER_PLAN
 * branches and the guild profile page call it. Numbers: the buyer holds 1,000,000,000 gold (the debug preset); for a
 * distressed target with valuation V (at least 1,000,000) the seller's minimum is 0.8V and it counters any offer from
 * 0.75 of that minimum (0.6V), so an offer of 0.7V is always countered and an offer of 1 always refused.
 */
class GuildAcquisitionManagerTest {
    @TempDir
    Path runDir;

    @Test
    void distressedGuildIsCounteredThenAcquiredWithItsRosterAndTreasury() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            GuildSavedData slr = game.guilds();
            HunterSocietySavedData society = game.society();
            GuildData buyer = game.foundGuild(game.player, "Ahjin Holdings", 0);
            GuildData target = npcGuild(game, 0);
            SocietyGuildProfile profile = society.getProfile(target.id);
            UUID targetId = target.id;

            assertEquals(target.name + " is not open to acquisition.",
                    GuildAcquisitionManager.proposePlayer(game.player, buyer, targetId, 5_000_000L, slr, society).message());

            // A distressed guild gets a seven-day window from the daily pass.
            profile.financialHealth = FinancialHealth.CRITICAL;
            long cycle = society.getSimulationCycle();
            GuildAcquisitionManager.runDaily(game.server, cycle);
            assertEquals(cycle + 7, profile.acquisitionWindowUntilCycle);
            GuildAcquisitionManager.AcquisitionView view = GuildAcquisitionManager.viewForPlayer(game.player, buyer, target, slr, society);
            assertEquals("Requires a Lv.10 guild.", view.reason());
            OperatorDebugTools.prepareAcquisitionTest(game.player, buyer, slr, society);
            view = GuildAcquisitionManager.viewForPlayer(game.player, buyer, target, slr, society);
            assertTrue(view.opportunity() && view.buyerEligible());
            assertEquals(7L, view.opportunityDaysRemaining());
            long valuation = view.valuation();

            assertEquals("Former Guild Master of " + target.name + ": STAFF.",
                    GuildAcquisitionManager.setFormerMasterPlan(game.player, buyer, targetId, "staff", slr, society).message());
            assertFalse(GuildAcquisitionManager.setFormerMasterPlan(game.player, buyer, targetId, "exile", slr, society).success());

            long offer = Math.round(valuation * 0.7D);
            var countered = GuildAcquisitionManager.proposePlayer(game.player, buyer, targetId, offer, slr, society);
            view = GuildAcquisitionManager.viewForPlayer(game.player, buyer, target, slr, society);
            assertEquals("COUNTERED", view.status());
            assertEquals(1, view.rounds());
            assertEquals(offer, view.playerOffer());
            assertEquals(target.name + " counters at " + HunterTransferMarket.money(view.counterOffer()) + " (round 1/4).", countered.message());
            long firstCounter = view.counterOffer();

            GuildAcquisitionManager.counterPlayer(game.player, buyer, targetId, offer, slr, society);
            view = GuildAcquisitionManager.viewForPlayer(game.player, buyer, target, slr, society);
            assertEquals(2, view.rounds());
            long price = view.counterOffer();
            assertTrue(price < firstCounter && price >= Math.round(valuation * 0.8D), price + " after " + firstCounter);

            long treasury = profile.treasury;
            int roster = target.hunters.size();
            GuildHunter master = target.hunters.stream().filter(h -> h.name.equalsIgnoreCase(target.ownerName)).findFirst().orElseThrow();
            var accepted = GuildAcquisitionManager.acceptPlayerCounter(game.player, buyer, targetId, slr, society);

            assertEquals("Ahjin Holdings acquired " + target.name + " for " + HunterTransferMarket.money(price) + ": "
                    + roster + " hunter(s) joined the roster.", accepted.message());
            assertEquals(1_000_000_000L - price, PlayerGuildFunds.balance(game.player));
            assertNull(slr.getGuild(targetId));
            assertFalse(society.hasProfile(targetId));
            assertTrue(society.isGuildDefinitionRetired(profile.definitionId));
            assertEquals(roster, buyer.hunters.size());
            SocietyHunterProfile former = society.getHunterProfile(master.id);
            assertEquals(buyer.id, former.slrGuildId);
            assertEquals("Former Guild Master", former.staffRole);
            assertEquals(treasury, society.getGuildEconomyAccount(buyer.id).treasury);
            assertEquals(cycle, society.getPlayerProfile(game.player.getUUID()).lastGuildAcquisitionCycle);
            assertEquals(1L, society.getAcquisitionsCompleted());
            assertEquals(price, society.getAcquisitionValue());

            // The buyer now waits out the cooldown before another acquisition.
            GuildData next = npcGuild(game, 0);
            society.getProfile(next.id).financialHealth = FinancialHealth.CRITICAL;
            assertEquals("Acquisition cooldown: 30 day(s) left.",
                    GuildAcquisitionManager.proposePlayer(game.player, buyer, next.id, 5_000_000L, slr, society).message());
        }
    }

    @Test
    void lowOffersAreRefusedAndOpenTalksCanBeWithdrawn() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            GuildSavedData slr = game.guilds();
            HunterSocietySavedData society = game.society();
            GuildData buyer = game.foundGuild(game.player, "Ahjin Holdings", 0);
            OperatorDebugTools.prepareAcquisitionTest(game.player, buyer, slr, society);
            GuildData target = npcGuild(game, 0);
            SocietyGuildProfile profile = society.getProfile(target.id);
            profile.financialHealth = FinancialHealth.CRITICAL;
            long valuation = GuildAcquisitionManager.viewForPlayer(game.player, buyer, target, slr, society).valuation();

            assertEquals(target.name + " rejected the acquisition offer.",
                    GuildAcquisitionManager.proposePlayer(game.player, buyer, target.id, 1L, slr, society).message());
            assertNull(profile.acquisitionBuyerGuildId);
            assertEquals("rejected", profile.lastAcquisitionOutcome);
            assertEquals("There is no acquisition counter-offer to accept.",
                    GuildAcquisitionManager.acceptPlayerCounter(game.player, buyer, target.id, slr, society).message());

            GuildAcquisitionManager.proposePlayer(game.player, buyer, target.id, Math.round(valuation * 0.7D), slr, society);
            assertEquals(buyer.id, profile.acquisitionBuyerGuildId);
            assertEquals("Acquisition talks with " + target.name + " withdrawn.",
                    GuildAcquisitionManager.withdrawPlayer(buyer, target.id, slr, society).message());
            assertNull(profile.acquisitionBuyerGuildId);
            assertEquals("withdrawn", profile.lastAcquisitionOutcome);
            assertEquals(2L, society.getAcquisitionAttempts());
            assertEquals(1_000_000_000L, PlayerGuildFunds.balance(game.player));
            assertEquals(target, slr.getGuild(target.id));
        }
    }

    /** The n-th non-official NPC guild whose master is on its roster. */
    private static GuildData npcGuild(GameHarness game, int n) {
        List<GuildData> found = game.guilds().allGuilds().stream()
                .filter(g -> game.society().hasProfile(g.id) && !game.society().getProfile(g.id).officialGuild)
                .filter(g -> g.hunters.stream().anyMatch(h -> h.name.equalsIgnoreCase(g.ownerName)))
                .toList();
        return found.get(n);
    }
}

package com.welrebex.huntersociety.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.debug.OperatorDebugTools;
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
 * Guild acquisition rules the hub test (HubMarketActionsTest) does not reach: the daily pass's window, the seller's
 * floor, the STAFF plan, the treasury merge and the cooldown. Numbers: the buyer holds 1,000,000,000 gold (the debug
 * preset); for a distressed target with valuation V (at least 1,000,000) the seller's minimum is 0.8V and it counters
 * any offer from 0.75 of that minimum (0.6V), so an offer of 0.7V is always countered.
 */
class GuildAcquisitionManagerTest {
    /**
     * JUnit makes a fresh directory for each test, so each GameHarness run starts from empty
     * saves.
     */
    @TempDir
    Path runDir;

    @Test
    void distressedGuildIsOpenedByTheDailyPassThenAcquiredWithItsTreasury() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            GuildSavedData slr = game.guilds();
            HunterSocietySavedData society = game.society();
            GuildData buyer = game.foundGuild(game.player, "Ahjin Holdings", 0);
            GuildData target = npcGuild(game, 0);
            SocietyGuildProfile profile = society.getProfile(target.id);
            UUID targetId = target.id;

            // The target is not distressed yet and no daily pass has run, so even a large offer is
            // refused outright.
            assertEquals(target.name + " is not open to acquisition.",
                    GuildAcquisitionManager.proposePlayer(game.player, buyer, targetId, 5_000_000L, slr, society).message());

            // A distressed guild gets a seven-day window from the daily pass.
            profile.financialHealth = FinancialHealth.CRITICAL;
            long cycle = society.getSimulationCycle();
            GuildAcquisitionManager.runDaily(game.server, cycle);
            assertEquals(cycle + 7, profile.acquisitionWindowUntilCycle);
            // This preset gives the buyer the 1,000,000,000 gold that the balance check after
            // acceptance subtracts from.
            OperatorDebugTools.prepareAcquisitionTest(game.player, buyer, slr, society);
            long valuation = GuildAcquisitionManager.viewForPlayer(game.player, buyer, target, slr, society).valuation();
            GuildAcquisitionManager.setFormerMasterPlan(game.player, buyer, targetId, "staff", slr, society);

            // 0.7V falls between the counter threshold 0.6V and the floor 0.8V, so the seller
            // counters instead of accepting or refusing. For V = 1,000,000 that is an offer of
            // 700,000 against a floor of 800,000.
            long offer = Math.round(valuation * 0.7D);
            GuildAcquisitionManager.proposePlayer(game.player, buyer, targetId, offer, slr, society);
            GuildAcquisitionManager.counterPlayer(game.player, buyer, targetId, offer, slr, society);
            // The price is read back from the view because the counter may sit above the floor.
            long price = GuildAcquisitionManager.viewForPlayer(game.player, buyer, target, slr, society).counterOffer();
            assertTrue(price >= Math.round(valuation * 0.8D), price + " of " + valuation);

            long treasury = profile.treasury;
            // The master is looked up before acceptance so its id can be used afterwards to check
            // the staff role that the STAFF plan gives it.
            GuildHunter master = target.hunters.stream().filter(h -> h.name.equalsIgnoreCase(target.ownerName)).findFirst().orElseThrow();
            GuildAcquisitionManager.acceptPlayerCounter(game.player, buyer, targetId, slr, society);
            assertEquals(1_000_000_000L - price, PlayerGuildFunds.balance(game.player));
            assertTrue(society.isGuildDefinitionRetired(profile.definitionId));
            assertEquals("Former Guild Master", society.getHunterProfile(master.id).staffRole);
            // The whole treasury read before acceptance lands in the buyer's account.
            assertEquals(treasury, society.getGuildEconomyAccount(buyer.id).treasury);

            // The buyer now waits out the cooldown before another acquisition.
            GuildData next = npcGuild(game, 0);
            society.getProfile(next.id).financialHealth = FinancialHealth.CRITICAL;
            // No cycle has passed since the purchase, so the full 30 days remain.
            assertEquals("Acquisition cooldown: 30 day(s) left.",
                    GuildAcquisitionManager.proposePlayer(game.player, buyer, next.id, 5_000_000L, slr, society).message());
        }
    }

    /** The n-th non-official NPC guild whose master is on its roster. */
    private static GuildData npcGuild(GameHarness game, int n) {
        // Guilds keep the order of allGuilds, so the same n gives the same guild while that list
        // is unchanged.
        List<GuildData> found = game.guilds().allGuilds().stream()
                .filter(g -> game.society().hasProfile(g.id) && !game.society().getProfile(g.id).officialGuild)
                .filter(g -> g.hunters.stream().anyMatch(h -> h.name.equalsIgnoreCase(g.ownerName)))
                .toList();
        // This throws when fewer than n + 1 guilds match.
        return found.get(n);
    }
}

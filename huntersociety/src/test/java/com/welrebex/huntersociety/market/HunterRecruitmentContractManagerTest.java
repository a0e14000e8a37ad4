/*
 * Sets up a player guild with 5,000,000 in its treasury and picks the non-canonical independent
 * hunter with the lowest market value, marking it a free agent. The guild offers a bonus of twice
 * the agent's asking price and twice its expected salary at the Vice Master grade. Running the
 * daily pass on the offer's decision cycle must accept the offer and put the agent on the roster
 * with that salary and grade. Only the bonus may leave the treasury.
 */
package com.welrebex.huntersociety.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterRecruitmentOffer;
import com.welrebex.huntersociety.data.HunterRecruitmentOfferStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import java.nio.file.Path;
import java.util.Comparator;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A free agent's decision on a contract offer, made by the daily pass (the offer is made through the hub in HubMarketActionsTest). */
class HunterRecruitmentContractManagerTest {
    @TempDir
    Path runDir;

    @Test
    void freeAgentSignsAGenerousContractOnItsDecisionDay() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            GuildSavedData slr = game.guilds();
            HunterSocietySavedData society = game.society();
            GuildData guild = game.foundGuild(game.player, "Shadow Army", 5_000_000);
            // The final balance check starts from this deposit: the treasury is expected to hold
            // exactly 5,000,000 before the offer.
            GuildTreasuryManager.deposit(game.player, guild, 5_000_000, society);
            SocietyHunterProfile agent = society.allHunterProfiles().stream()
                    .filter(h -> h.isIndependent() && !h.canonical).min(Comparator.comparingLong(h -> h.marketValue)).orElseThrow();
            agent.markFreeAgent("Old Guild", 0);
            // Read before the offer so that the doubled figure sent in the offer can be compared
            // with the salary the agent ends up with.
            long expected = HunterRecruitmentContractManager.expectedSalary(guild, agent, GuildMemberGrade.VICE_MASTER, society);

            // Interest is at least 26 + 26 (salary) + 15 (bonus) + 16 (reputation 100) + 12 (comfortable) - 5 = 90; the threshold is at most 56 + 7.
            long bonus = 2 * FreeAgentMarket.askingPrice(agent);
            HunterRecruitmentContractManager.submitOffer(game.player, guild, agent.hunterId.toString(), bonus, 2 * expected, GuildMemberGrade.VICE_MASTER, slr, society);
            HunterRecruitmentOffer offer = society.findOpenRecruitmentOffer(guild.id, agent.hunterId);

            // Runs the pass directly at the offer's own decision cycle instead of waiting for the
            // simulation to reach it.
            HunterRecruitmentContractManager.runDaily(game.server, offer.decisionCycle);
            assertEquals(HunterRecruitmentOfferStatus.ACCEPTED, offer.status);
            assertTrue(guild.getHunter(agent.hunterId) != null && guild.id.equals(agent.slrGuildId));
            assertEquals(2 * expected, agent.dailySalary);
            assertEquals(GuildMemberGrade.VICE_MASTER, agent.guildGrade);
            // Signing takes only the bonus; no day's salary has been deducted by this point.
            assertEquals(5_000_000 - bonus, GuildTreasuryManager.balance(guild, society));
        }
    }
}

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
import java.util.List;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Recruitment contracts, called as the hub's SIGN_FREE_AGENT and WITHDRAW_RECRUITMENT_OFFER branches and the daily pass call them. */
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
            GuildTreasuryManager.deposit(game.player, guild, 5_000_000, society);
            List<SocietyHunterProfile> agents = society.allHunterProfiles().stream()
                    .filter(h -> h.isIndependent() && !h.canonical).sorted(Comparator.comparingLong(h -> h.marketValue)).limit(2).toList();
            agents.forEach(h -> h.markFreeAgent("Old Guild", 0));
            SocietyHunterProfile agent = agents.get(0);
            String id = agent.hunterId.toString();
            long expected = HunterRecruitmentContractManager.expectedSalary(guild, agent, GuildMemberGrade.VICE_MASTER, society);

            assertEquals("The salary is too far below what this Hunter would seriously consider.",
                    HunterRecruitmentContractManager.submitOffer(game.player, guild, id, 0, Math.round(expected * 0.3), GuildMemberGrade.VICE_MASTER, slr, society).message());
            assertEquals("Guild Treasury cannot cover that signing bonus.",
                    HunterRecruitmentContractManager.submitOffer(game.player, guild, id, 5_000_001, expected, GuildMemberGrade.VICE_MASTER, slr, society).message());

            // Interest is at least 26 + 26 (salary) + 15 (bonus) + 16 (reputation 100) + 12 (comfortable) - 5 = 90; the threshold is at most 56 + 7.
            long bonus = 2 * FreeAgentMarket.askingPrice(agent);
            var submitted = HunterRecruitmentContractManager.submitOffer(game.player, guild, id, bonus, 2 * expected, GuildMemberGrade.VICE_MASTER, slr, society);
            HunterRecruitmentOffer offer = society.findOpenRecruitmentOffer(guild.id, agent.hunterId);
            assertEquals("Submitted contract " + offer.shortId() + " for " + agent.name + ". The Hunter is thinking until Society day "
                    + offer.decisionCycle + ".", submitted.message());
            assertEquals(HunterRecruitmentOfferStatus.THINKING, offer.status);

            SocietyHunterProfile other = agents.get(1);
            HunterRecruitmentContractManager.submitOffer(game.player, guild, other.hunterId.toString(), 0, 2 * expected, GuildMemberGrade.MEMBER, slr, society);
            HunterRecruitmentOffer withdrawn = society.findOpenRecruitmentOffer(guild.id, other.hunterId);
            assertEquals("Recruitment offer " + withdrawn.shortId() + " withdrawn.",
                    HunterRecruitmentContractManager.withdraw(guild, withdrawn.shortId(), society).message());

            HunterRecruitmentContractManager.runDaily(game.server, offer.decisionCycle);
            assertEquals(HunterRecruitmentOfferStatus.ACCEPTED, offer.status);
            assertEquals(HunterRecruitmentOfferStatus.WITHDRAWN, withdrawn.status);
            assertTrue(guild.getHunter(agent.hunterId) != null && guild.id.equals(agent.slrGuildId));
            assertEquals(2 * expected, agent.dailySalary);
            assertEquals(GuildMemberGrade.VICE_MASTER, agent.guildGrade);
            assertEquals(5_000_000 - bonus, GuildTreasuryManager.balance(guild, society));
            assertTrue(other.isFreeAgent());
        }
    }
}

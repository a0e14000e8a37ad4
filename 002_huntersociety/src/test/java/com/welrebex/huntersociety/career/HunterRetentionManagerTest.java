package com.welrebex.huntersociety.career;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import java.nio.file.Path;
import net.solocraft.guild.GuildData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Retention offers and departures, called as the hub's RETENTION_OFFER and ACCEPT_HUNTER_RESIGNATION branches call them. */
class HunterRetentionManagerTest {
    @TempDir
    Path runDir;

    @Test
    void generousOfferKeepsAHunterAndAPoorOneToAFinalRetirementIsDeclined() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            GuildData guild = game.foundGuild(game.player, "Shadow Army", 1_000_000);
            GuildTreasuryManager.deposit(game.player, guild, 1_000_000, game.society());
            SocietyHunterProfile stays = resigning(game.sign(guild), false, 75, 50);
            SocietyHunterProfile retires = resigning(game.sign(guild), true, 91, 0);

            // Score 35 + 35 (double salary) + grade steps x 9 + 15 (bonus) - 2 (pressure) is at least 83, above the 63 that always accepts.
            long salary = 2 * GuildEconomyRules.expectedContractSalary(guild, stays, GuildMemberGrade.VICE_MASTER, game.society());
            long bonus = 6 * salary;
            assertEquals(stays.name + " accepted the retention offer and will stay in the guild.",
                    HunterRetentionManager.retentionOffer(game.player, stays.hunterId.toString(), salary, GuildMemberGrade.GUILD_MASTER, bonus));
            assertEquals(1_000_000 - bonus, GuildTreasuryManager.balance(guild, game.society()));
            assertEquals(salary, stays.dailySalary);
            assertEquals(GuildMemberGrade.VICE_MASTER, stays.guildGrade);
            assertFalse(stays.resignationPending);
            assertEquals(40, stays.resignationPressure);

            // Score 35 + 0 - 12 (loyalty) - 15 (satisfaction) - 10 (pressure) - 25 (retirement) never reaches 55.
            assertEquals(retires.name + " declined the retention offer. The resignation request remains active.",
                    HunterRetentionManager.retentionOffer(game.player, retires.hunterId.toString(), 1, GuildMemberGrade.MEMBER, 0));
            assertEquals(96, retires.resignationPressure);
            assertEquals(retires.name + " has made a final retirement decision. A retention offer will not change it.",
                    HunterRetentionManager.retentionOffer(game.player, retires.hunterId.toString(), 1, GuildMemberGrade.MEMBER, 0));

            assertEquals(retires.name + " retired from Hunter work.",
                    HunterRetentionManager.acceptDeparture(game.player, retires.hunterId.toString()));
            assertNull(guild.getHunter(retires.hunterId));
            assertEquals(HunterLifeStatus.RETIRED, retires.status);
            assertEquals(stays.name + " has no active resignation request.",
                    HunterRetentionManager.acceptDeparture(game.player, stays.hunterId.toString()));
        }
    }

    private static SocietyHunterProfile resigning(SocietyHunterProfile hunter, boolean retirement, int pressure, int mood) {
        hunter.resignationPending = true;
        hunter.retirementRequested = retirement;
        hunter.resignationPressure = pressure;
        hunter.loyalty = mood;
        hunter.careerSatisfaction = mood;
        return hunter;
    }
}

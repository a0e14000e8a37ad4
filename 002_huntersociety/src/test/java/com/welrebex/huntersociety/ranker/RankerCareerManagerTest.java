package com.welrebex.huntersociety.ranker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.RankerGuildOffer;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ranker career, called as the hub's RANKER_* branches and the daily pass call it. */
class RankerCareerManagerTest {
    @TempDir
    Path runDir;

    @Test
    void soloRankerPaysForTrainingAndEarnsFromRaidContracts() {
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerPlayer dev = game.player;
            game.hunter(dev, 3, 20, 100_000);
            assertEquals("Ranker path required.", RankerCareerManager.train(dev));
            PlayerGuildMembership.chooseCareerPath(dev, PlayerCareerPath.RANKER, game.server);
            SocietyPlayerProfile profile = game.society().getPlayerProfile(dev.getUUID());

            // 10,000 plus 750 per level.
            assertEquals("Training completed. Career readiness improved; awakening rank is unchanged.", RankerCareerManager.train(dev));
            assertEquals(75_000L, PlayerGuildFunds.balance(dev));
            assertEquals(1, profile.rankerTrainingSessions);
            game.vars(dev).golds = 24_999;
            assertEquals("Not enough Gold for Association training.", RankerCareerManager.train(dev));
            assertEquals(1, profile.rankerTrainingSessions);

            // The roll is random; the pay must match the reported outcome (rank C: 9 x 3,200).
            String result = RankerCareerManager.completeRaidContract(dev, false);
            boolean success = result.startsWith("Raid contract successful.");
            assertEquals(success ? "Raid contract successful. +" + PlayerGuildMembership.money(28_800) : "Raid contract failed. No reward issued.", result);
            assertEquals(success ? 24_999L + 28_800L : 24_999L, PlayerGuildFunds.balance(dev));
            assertEquals(1L, profile.rankerRaids);
            assertEquals(success ? 1L : 0L, profile.rankerRaidSuccesses);
        }
    }

    @Test
    void acceptedGuildOfferJoinsPaysTheBonusAndTheDailySalary() {
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerPlayer dev = game.player;
            game.hunter(dev, 4, 30, 0);
            PlayerGuildMembership.chooseCareerPath(dev, PlayerCareerPath.RANKER, game.server);
            SocietyPlayerProfile profile = game.society().getPlayerProfile(dev.getUUID());
            GuildData guild = game.guilds().getLeaderboard().get(0);
            SocietyGuildProfile employer = game.society().getProfile(guild.id);
            RankerGuildOffer declined = offer(profile, guild);
            RankerGuildOffer accepted = offer(profile, guild);

            assertEquals("Recruitment offer declined.", RankerCareerManager.rejectOffer(dev, declined.id.toString()));
            assertEquals("REJECTED", declined.status);
            assertEquals("Joined " + guild.name + ". Signing bonus: " + PlayerGuildMembership.money(20_000) + ".",
                    RankerCareerManager.acceptOffer(dev, accepted.id.toString()));
            assertEquals("ACCEPTED", accepted.status);
            assertEquals(guild, game.guilds().getGuildForPlayer(dev.getUUID()));
            assertEquals(20_000L, PlayerGuildFunds.balance(dev));
            assertEquals(guild.id, profile.rankerContractGuildId);
            assertEquals("Guild Rankers receive assignments through their guild career.", RankerCareerManager.completeRaidContract(dev, false));

            long treasury = employer.treasury;
            long cycle = game.society().getSimulationCycle();
            RankerCareerManager.runDaily(game.server, cycle);
            assertEquals(21_500L, PlayerGuildFunds.balance(dev));
            assertEquals(treasury - 1_500L, employer.treasury);
            assertEquals(cycle, profile.lastRankerSalaryCycle);
        }
    }

    private static RankerGuildOffer offer(SocietyPlayerProfile profile, GuildData guild) {
        RankerGuildOffer offer = new RankerGuildOffer();
        offer.guildId = guild.id;
        offer.guildName = guild.name;
        offer.expiresCycle = 5;
        offer.signingBonus = 20_000;
        offer.dailySalary = 1_500;
        profile.addRankerOffer(offer);
        return offer;
    }
}

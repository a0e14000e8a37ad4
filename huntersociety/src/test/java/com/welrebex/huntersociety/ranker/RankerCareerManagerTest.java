/*
 * Checks the ranker salary payment. The player is registered as a hunter, chooses the RANKER
 * career, and accepts a hand-built offer from the top leaderboard guild with a 20,000 signing
 * bonus and a 1,500 daily salary. One daily pass must then move exactly one salary from that
 * guild's treasury into the player's guild funds.
 */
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

/** The ranker's daily salary from its guild (the offers, training and contracts are driven through the hub in HubWorldActionsTest). */
class RankerCareerManagerTest {
    @TempDir
    Path runDir;

    @Test
    void aContractedRankerIsPaidItsSalaryByTheDailyPass() {
        try (GameHarness game = GameHarness.start(runDir)) {
            ServerPlayer dev = game.player;
            game.hunter(dev, 4, 30, 0);
            PlayerGuildMembership.chooseCareerPath(dev, PlayerCareerPath.RANKER, game.server);
            SocietyPlayerProfile profile = game.society().getPlayerProfile(dev.getUUID());
            // The first leaderboard guild is the employer, and its society profile is read just
            // below.
            GuildData guild = game.guilds().getLeaderboard().get(0);
            SocietyGuildProfile employer = game.society().getProfile(guild.id);
            RankerCareerManager.acceptOffer(dev, offer(profile, guild).id.toString());
            // Read after accepting, so the signing bonus, wherever it is paid from, does not
            // change the expected drop of 1,500.
            long treasury = employer.treasury;
            RankerCareerManager.runDaily(game.server, game.society().getSimulationCycle());
            // The signing bonus of 20,000, then one day's salary of 1,500 from the guild's treasury.
            assertEquals(21_500L, PlayerGuildFunds.balance(dev));
            assertEquals(treasury - 1_500L, employer.treasury);
        }
    }

    /**
     * Adds the offer to the player's profile so that acceptOffer can find it by id; with
     * expiresCycle at 5, the test relies on the current cycle not being past that.
     */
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

/*
 * Checks, in a started game, that guild membership decides alliance between the player and a
 * materialized Society hunter in both directions. A hunter of the player's guild is an ally, a
 * hunter of another guild is not, and a guild hunter that targets the player stops being an ally.
 */
package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import java.nio.file.Path;
import java.util.Comparator;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildMemberPermissions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityAllianceMixinTest {
    @TempDir
    Path runDir;

    @Test
    void playerAndHunterOfTheSameGuildAreAlliedBothWays() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // A guild with a hunter free to appear; the player joins it in SLR.
            SocietyHunterProfile member = game.society().allHunterProfiles().stream()
                    .filter(profile -> profile.slrGuildId != null).filter(HunterPresenceManager::isAmbientEligible)
                    .min(Comparator.comparing(profile -> profile.name)).orElseThrow();
            GuildData guild = game.guilds().getGuild(member.slrGuildId);
            // Adding the player's UUID to the member permissions of the chosen hunter's guild is
            // what makes the player a member of that guild in this test.
            guild.memberPermissions.add(new GuildMemberPermissions(game.player.getUUID(), "Dev"));
            game.command("/hs guild status");
            // With no name the command brings out a hunter of the player's own guild.
            HunterEntity ally = game.materialize("");
            // hs_guild_id in the hunter's persistent data holds the guild id as a string, so this
            // confirms that the no-name spawn picked the player's own guild.
            assertEquals(guild.id.toString(), ally.getPersistentData().getString("hs_guild_id"));
            assertTrue(game.player.isAlliedTo(ally));
            assertTrue(ally.isAlliedTo(game.player));

            // The harness takes the first profile by name that is in some guild other than the
            // player's, has a unique name and may materialize now.
            HunterEntity stranger = game.materialize(profile -> profile.slrGuildId != null && !profile.slrGuildId.equals(guild.id));
            assertNotEquals(guild.id.toString(), stranger.getPersistentData().getString("hs_guild_id"));
            assertFalse(game.player.isAlliedTo(stranger));
            assertFalse(stranger.isAlliedTo(game.player));

            // A guild hunter that turns on the player is no ally while it does.
            ally.setTarget(game.player);
            // Only the player's side of the check is asserted after setTarget.
            assertFalse(game.player.isAlliedTo(ally));
        }
    }
}

/*
 * Tests one guild support request across server ticks. idleTeam first adds a three-hunter team,
 * requestSupport then picks it as responder and spawns helpers, and the test finds a helper
 * through the request's entity ids. Ticks then make the helper follow the player and end the
 * request. The same request object is read after the ticks, so the manager updates that object in
 * place.
 */
package com.welrebex.huntersociety.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.GuildSupportRequest;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildTeam;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuildSupportManagerTest {
    @TempDir
    Path runDir;

    @Test
    void aSupportRequestProgressesOnServerTicks() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // The idle team must exist before the request, or no team could be the responder
            // checked below.
            GuildTeam team = idleTeam(game);
            // Only one request is made in this run, so the first element of
            // allGuildSupportRequests is that request.
            GuildSupportManager.requestSupport(game.player, 1);
            GuildSupportRequest request = game.society().allGuildSupportRequests().iterator().next();
            assertEquals(team.id, request.responderTeamId);
            // entityIds holds the spawned helpers' entity UUIDs, and the first one is looked up
            // and cast to HunterEntity.
            HunterEntity helper = (HunterEntity) game.server.overworld().getEntity(request.entityIds.get(0));

            // A squad member's hit on the player it supports does not land.
            float health = game.player.getHealth();
            // hurt returns false for the blocked hit, and the unchanged health confirms that no
            // damage was applied at all.
            assertFalse(game.player.hurt(helper.damageSources().mobAttack(helper), 4.0F));
            assertEquals(health, game.player.getHealth());

            // A squad left more than 40 blocks behind is brought back beside the player.
            game.player.teleportTo(game.player.getX() + 100.0D, game.player.getY(), game.player.getZ());
            // The jump is 100 blocks, which is past the 40-block limit; after 10 ticks the helper
            // must be under 4 blocks from the player.
            game.tick(10);
            assertTrue(helper.distanceTo(game.player) < 4.0F, "distance " + helper.distanceTo(game.player));

            // The request ends when its requester leaves.
            game.server.getPlayerList().remove(game.player);
            game.tick(10);
            assertEquals("REQUESTER_OFFLINE", request.status);
            assertTrue(helper.isRemoved());
            // Every hunter on the request must leave SUPPORTING once it ends, not only the one
            // whose entity was checked.
            for (UUID id : request.hunterIds) {
                assertNotEquals(HunterOperationalState.SUPPORTING, game.society().getHunterProfile(id).operationalState);
            }
        }
    }

    /** Forms a three-hunter team of active, idle members in the first NPC guild that has them. */
    private static GuildTeam idleTeam(GameHarness game) {
        // Guilds are tried in allGuilds order, and the first one that yields three members wins.
        for (GuildData guild : game.guilds().allGuilds()) {
            // A new team with a random id is built for each guild and simply dropped if that guild
            // cannot fill it.
            GuildTeam team = new GuildTeam(UUID.randomUUID(), "Response Team");
            for (GuildHunter member : guild.hunters) {
                SocietyHunterProfile profile = game.society().getHunterProfile(member.id);
                // A member qualifies only with a profile that is ACTIVE, has zero injury days and
                // is IDLE; the size check stops at three, so any further qualifying members are
                // skipped.
                if (profile != null && profile.status == HunterLifeStatus.ACTIVE && profile.injuryDaysRemaining == 0
                        && profile.operationalState == HunterOperationalState.IDLE && team.memberIds.size() < 3) {
                    team.memberIds.add(member.id);
                }
            }
            // Only a full team of three is added to guild.teams, so guilds with fewer qualifying
            // hunters are left unchanged.
            if (team.memberIds.size() == 3) {
                guild.teams.add(team);
                return team;
            }
        }
        // This is reached only when no guild has three hunters that qualify.
        throw new IllegalStateException("no NPC guild with three idle hunters");
    }
}

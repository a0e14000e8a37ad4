/*
 * Checks how a right click on a gate is handled once the Society hooks are in place. On a free
 * gate it opens the Society's GateEntryScreen instead of entering. It does not move the player,
 * and it leaves the gate unmarked as interacted. On a gate reserved by a guild, no Society screen
 * opens and the player still stays put.
 */
package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrebex.huntersociety.client.GateEntryScreen;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.PortalEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildGateHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuildGateHelperMixinTest {
    @TempDir
    Path runDir;

    @Test
    void rightClickOnAGateOpensTheSocietyGateEntry() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Minecraft client = game.client();
            game.command("/hs admin gate spawn E");
            PortalEntity gate = game.entities(PortalEntity.class).get(0);
            Vec3 before = game.player.position();
            // interactOn runs the server-side entity interaction, as a player's right click does.
            game.player.gameMode.interactOn(gate, InteractionHand.MAIN_HAND);
            // SLR alone would take the player straight into the dungeon.
            assertInstanceOf(GateEntryScreen.class, client.screen);
            // An unchanged position shows the player was not taken into the dungeon.
            assertEquals(before, game.player.position());
            // The gate is not marked as interacted by this click.
            assertFalse(GuildGateHelper.isGateInteracted(gate));
        }
    }

    @Test
    void gateReservedByAGuildIsLeftToSlr() {
        try (GameHarness game = GameHarness.start(runDir)) {
            Minecraft client = game.client();
            game.command("/hs admin gate spawn E");
            PortalEntity gate = game.entities(PortalEntity.class).get(0);
            GuildData guild = game.guilds().getLeaderboard().get(0);
            // The gate is reserved for the top guild on the leaderboard.
            GuildGateHelper.reserveGate(gate, guild);
            Vec3 before = game.player.position();
            game.player.gameMode.interactOn(gate, InteractionHand.MAIN_HAND);
            // No screen opens for a reserved gate, and the player stays in place.
            assertNull(client.screen);
            assertEquals(before, game.player.position());
        }
    }
}

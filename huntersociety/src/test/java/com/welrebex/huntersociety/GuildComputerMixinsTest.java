/*
 * Checks that the guild computer writes the full guild leaderboard into its screen-opening data
 * and that the client menu reads all of it back, marking the player's own guild. It then draws the
 * ranking tab to check paging through the top entries and that the player's guild stays pinned
 * below them.
 */
package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.solocraft.block.entity.GuildComputerBlockEntity;
import net.solocraft.client.gui.GuildComputerScreen;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildMemberPermissions;
import net.solocraft.world.inventory.GuildComputerMenu;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuildComputerMixinsTest {
    @TempDir
    Path runDir;

    @Test
    void guildComputerSendsAndShowsTheWholeLeaderboard() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.bootstrap();
            List<GuildData> board = game.guilds().getLeaderboard();
            // More than 60 guilds are needed so that index 60, rank #61, falls outside the listed
            // top entries.
            assertTrue(board.size() > 60);
            GuildData own = board.get(60);
            own.memberPermissions.add(new GuildMemberPermissions(game.player.getUUID(), "Dev"));

            // The computer writes the data its screen opens with; the client's menu reads it back.
            RegistryFriendlyByteBuf sent = new RegistryFriendlyByteBuf();
            new GuildComputerBlockEntity(game.player.blockPosition(), null).writeScreenOpeningData(game.player, sent);
            // The bytes are copied into a new buffer, so the menu reads only what the block entity
            // wrote.
            GuildComputerMenu menu = new GuildComputerMenu(1, game.player.getInventory(), new RegistryFriendlyByteBuf(sent.toByteArray()));
            assertEquals(board.size(), menu.leaderboard.size());
            assertTrue(menu.leaderboard.get(60).isOwnGuild());

            // The ranking tab lists the top 50 a page at a time and pins the player's guild below them.
            Minecraft client = game.client();
            GuildComputerScreen screen = new GuildComputerScreen(menu, client.player.getInventory(), Component.literal("Guild Computer"));
            client.setScreen(screen);
            // The panel is 340 by 220 and centred, so left and top give its corner in screen
            // coordinates.
            int left = (screen.width - 340) / 2;
            int top = (screen.height - 220) / 2;
            // The click lands at left + 300, top + 8, which selects the ranking tab.
            client.click(left + 2 + 6 * 48 + 10, top + 8);
            List<String> text = GameHarness.drawnText(screen);
            assertTrue(text.containsAll(List.of("#1", "#8", "#61", own.name)), text.toString());
            // The first page shows rows #1 to #8. #9 is absent, while #61 and the guild's name
            // appear pinned.
            assertFalse(text.contains("#9"));
            // One notch down (-1) moves the list three rows, so #4 to #11 show, #3 is gone and #61
            // stays pinned.
            assertTrue(client.scroll(left + 170, top + 100, -1.0D));
            text = GameHarness.drawnText(screen);
            assertTrue(text.containsAll(List.of("#4", "#11", "#61")), text.toString());
            assertFalse(text.contains("#3"));
        }
    }
}

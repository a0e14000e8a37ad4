package com.welrebex.huntersociety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.solocraft.client.gui.HunterIDGuiScreen;
import net.solocraft.init.SololevelingModItems;
import net.solocraft.network.SololevelingModVariables;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterIDMixinsTest {
    @TempDir
    Path runDir;

    @Test
    void nationalLevelHunterCardCarriesTheNationStatus() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.hunter(game.player, 6, 100, 0.0D);
            SololevelingModVariables.PlayerVariables vars = game.vars(game.player);
            // All five stats at 5,000 lift the player high enough for the recognition in this
            // world.
            vars.Strength = vars.Vitality = vars.Intelligence = vars.Speed = vars.perception = 5_000.0D;
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SololevelingModItems.HUNTER_ID.get()));
            // Before the recognition the card is a plain S-rank card.
            game.player.gameMode.useItem(game.player, game.player.level(), game.player.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertEquals("", game.player.getMainHandItem().getCustomData().getString("HunterSocietyStatus"));

            // The recognition check runs every 200 ticks and refreshes the cards the player carries.
            game.tick(200);
            assertTrue(game.chat().contains("[Hunter Society] NATIONAL-LEVEL HUNTER"));
            SocietyPlayerProfile profile = game.society().getPlayerProfile(game.player.getUUID());
            ItemStack card = game.player.getMainHandItem();
            assertEquals("NATION", card.getCustomData().getString("HunterSocietyStatus"));
            // The card's world rank is the one stored in the profile at the check.
            assertEquals(profile.lastWorldRank, card.getCustomData().getInt("HunterSocietyWorldRank"));
            assertTrue(profile.lastWorldRank > 0);

            List<Component> tooltip = new ArrayList<>();
            // The tooltip needs no level or registry context here.
            card.getItem().appendHoverText(card, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
            List<String> lines = tooltip.stream().map(Component::getString).toList();
            // The recognition lines come last, in this order.
            assertEquals(List.of("National-Level Hunter", "World Rank #" + profile.lastWorldRank), lines.subList(lines.size() - 2, lines.size()));

            // The Hunter ID screen shows NATION in place of the rank letter for the card in hand.
            // The client joins after the ticks, so the tutorial prompt (60 client ticks in) stays out of this test.
            Minecraft client = game.client();
            // Opened for the client's player, so it reads the card in that player's hand.
            HunterIDGuiScreen screen = new HunterIDGuiScreen(client.player);
            client.setScreen(screen);
            List<String> text = GameHarness.drawnText(screen);
            assertTrue(text.contains("Hunter Rank: NATION"), text.toString());
        }
    }
}

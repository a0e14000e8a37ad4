package com.welrebex.huntersociety.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.HunterMarketWorldState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The official shop, called as the hub's BUY_MARKET_ITEM branch calls it. */
class HunterMarketManagerTest {
    @TempDir
    Path runDir;

    @Test
    void officialShopSellsFromStockForGold() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterSocietySavedData society = game.society();
            String sword = "sololeveling:e_tier_sword";
            game.hunter(game.player, 1, 5, 0);
            assertEquals("That item is not sold by the official Hunter Market.", HunterMarketManager.buy(game.player, "minecraft:stone", society));
            String refused = HunterMarketManager.buy(game.player, sword, society);
            HunterMarketWorldState.OfficialItem item = society.hunterMarketState().getOfficialItem(sword);
            long price = item.currentPrice;
            assertEquals("Insufficient Gold. Required: " + price + ".", refused);

            game.vars(game.player).golds = price + 100;
            int stock = item.stock;
            String bought = HunterMarketManager.buy(game.player, sword, society);
            assertTrue(bought.startsWith("Purchased ") && bought.endsWith(" for " + price + " Gold. Stock: " + (stock - 1) + "/" + item.maxStock + "."), bought);
            assertEquals(100L, PlayerGuildFunds.balance(game.player));
            assertEquals(stock - 1, item.stock);
            assertEquals(BuiltInRegistries.ITEM.get(ResourceLocation.parse(sword)), game.player.getInventory().getItem(0).getItem());
            assertEquals(1, society.hunterMarketState().transactionsFor(sword, 0).size());

            item.stock = 0;
            game.vars(game.player).golds = price;
            assertEquals("Out of stock. Check the Hunter Market or wait for a restock.", HunterMarketManager.buy(game.player, sword, society));
            assertEquals(price, PlayerGuildFunds.balance(game.player));
        }
    }
}

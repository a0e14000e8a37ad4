/*
 * Runs a shared Hunter Market in which players and simulated NPC Hunters and guilds trade catalog
 * gear, second-hand listings, Mana Crystals and player-escrowed items, all paid in Gold. State is
 * split between HunterMarketWorldState, which holds official stock, prices, NPC listings and trade
 * history, and each SocietyPlayerProfile, which holds that player's listings and the NPC buyer
 * offers on them. runDaily advances the world one cycle: Hunter budgets, listing expiry, restocks
 * and price moves, NPC buying and selling, and new offers on player listings, then closes the day
 * into price history. writeSnapshot builds the NBT view of all of this for one player. The public
 * buy, sell, list, accept, reject and cancel methods change the same state between daily runs.
 */
package com.welrebex.huntersociety.market;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterMarketWorldState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerMarketListing;
import com.welrebex.huntersociety.data.PlayerMarketOffer;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.EconomyBalance;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.guild.GuildStorageManager;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

public final class HunterMarketManager {
    /**
     * Cap on a player's OPEN listings. createListing refuses a new one at this count, and
     * writeSnapshot reports it as listingLimit.
     */
    private static final int MAX_PLAYER_LISTINGS = 8;
    /**
     * Minimum number of cycles since a listing's lastOfferCycle before the daily refresh adds
     * another batch of NPC offers to it.
     */
    private static final long PLAYER_OFFER_REFRESH_DAYS = 2;
    /**
     * Offers expire this many cycles after they are made. An offer made at cycle 10 gets
     * expiresCycle 15, and the refresh loops mark it EXPIRED from cycle 16, because they test
     * cycle > expiresCycle.
     */
    private static final long PLAYER_OFFER_LIFETIME_DAYS = 5;
    /**
     * Base lifetime of NPC and guild listings. Creation adds random.nextInt(5), so a listing
     * expires 10 to 14 cycles after it was made.
     */
    private static final long NPC_LISTING_LIFETIME_DAYS = 10;

    /**
     * Official shop catalog: item id, category, rank letter, price factor and comma-separated
     * roles. retailBasePrice multiplies the rank base by the factor, so the E sword starts at 1500
     * × 1.00 and a small health potion at round(1500 × 0.055) = 83 before market rounding. Entries
     * whose item is not registered are skipped wherever the list is walked, and findCatalog
     * returns the first id match.
     */
    private static final List<CatalogDefinition> CATALOG = List.of(
            // Main sword ladder.
            new CatalogDefinition("sololeveling:e_tier_sword", "WEAPONS", "E", 1.00, "fighter,tanker"),
            new CatalogDefinition("sololeveling:d_tier_sword", "WEAPONS", "D", 1.00, "fighter,tanker"),
            new CatalogDefinition("sololeveling:c_tier_sword", "WEAPONS", "C", 1.00, "fighter,tanker"),
            new CatalogDefinition("sololeveling:b_tier_sword", "WEAPONS", "B", 1.00, "fighter,tanker"),
            new CatalogDefinition("sololeveling:a_tier_sword", "WEAPONS", "A", 1.00, "fighter,tanker"),
            new CatalogDefinition("sololeveling:s_tier_sword", "WEAPONS", "S", 1.00, "fighter,tanker"),

            // Other SLR weapon families for assassins, fighters, rangers and mages.
            new CatalogDefinition("sololeveling:dagger_karambit_e", "WEAPONS", "E", 0.92, "assassin"),
            new CatalogDefinition("sololeveling:dagger_knight_d", "WEAPONS", "D", 0.92, "assassin"),
            new CatalogDefinition("sololeveling:dagger_chain_c", "WEAPONS", "C", 0.98, "assassin"),
            new CatalogDefinition("sololeveling:dagger_golden_b", "WEAPONS", "B", 1.05, "assassin"),
            new CatalogDefinition("sololeveling:dagger_heat_a", "WEAPONS", "A", 1.08, "assassin"),
            new CatalogDefinition("sololeveling:dagger_duolity_a", "WEAPONS", "A", 1.16, "assassin"),
            new CatalogDefinition("sololeveling:sword_curved_d", "WEAPONS", "D", 0.95, "fighter,tanker"),
            new CatalogDefinition("sololeveling:sword_warrior_d", "WEAPONS", "D", 1.00, "fighter,tanker"),
            new CatalogDefinition("sololeveling:sword_twinwing_c", "WEAPONS", "C", 1.04, "fighter,tanker"),
            new CatalogDefinition("sololeveling:sword_enriched_b", "WEAPONS", "B", 1.10, "fighter,tanker"),
            new CatalogDefinition("sololeveling:sword_nature_b", "WEAPONS", "B", 1.13, "fighter,tanker"),
            new CatalogDefinition("sololeveling:mana_gun", "WEAPONS", "B", 1.22, "ranger"),
            new CatalogDefinition("sololeveling:storm_griamore", "WEAPONS", "A", 1.28, "mage,healer"),
            new CatalogDefinition("sololeveling:spirit_bow", "WEAPONS", "A", 1.22, "ranger"),
            new CatalogDefinition("sololeveling:katana_stier", "WEAPONS", "S", 1.18, "assassin,fighter"),

            // S-rank armor set.
            new CatalogDefinition("sololeveling:goliath_armor_helmet", "ARMOR", "S", 0.82, "all"),
            new CatalogDefinition("sololeveling:goliath_armor_chestplate", "ARMOR", "S", 1.02, "all"),
            new CatalogDefinition("sololeveling:goliath_armor_leggings", "ARMOR", "S", 0.96, "all"),
            new CatalogDefinition("sololeveling:goliath_armor_boots", "ARMOR", "S", 0.78, "all"),

            // Consumables.
            new CatalogDefinition("sololeveling:small_health_potion", "CONSUMABLES", "E", 0.055, "all"),
            new CatalogDefinition("sololeveling:medium_health_potion", "CONSUMABLES", "E", 0.105, "all"),
            new CatalogDefinition("sololeveling:large_health_potion", "CONSUMABLES", "E", 0.185, "all"),
            new CatalogDefinition("sololeveling:small_mana_potion", "CONSUMABLES", "E", 0.055, "all"),
            new CatalogDefinition("sololeveling:medium_mana_potion", "CONSUMABLES", "E", 0.105, "all"),
            new CatalogDefinition("sololeveling:large_mana_potion", "CONSUMABLES", "E", 0.185, "all"),
            new CatalogDefinition("sololeveling:small_fatigue_potion", "CONSUMABLES", "E", 0.050, "all"),
            new CatalogDefinition("sololeveling:medium_fatigue_potion", "CONSUMABLES", "E", 0.095, "all"),
            new CatalogDefinition("sololeveling:large_fatigue_potion", "CONSUMABLES", "E", 0.170, "all")
    );

    /**
     * Holds only static members and is never instantiated.
     */
    private HunterMarketManager() {
    }

    /**
     * Advances the market by one cycle. The order of steps is deliberate. Expired listings go
     * first, so demand only counts live supply. Restocks and repricing come before NPC buying, so
     * NPCs pay today's price. Guild surplus is listed before second-hand buying, so it can sell
     * the same day. Closing comes last, so it records every trade and resets dayVolume. A null
     * server does nothing.
     */
    public static void runDaily(MinecraftServer server, long cycle) {
        if (server == null) return;
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        HunterMarketWorldState market = data.hunterMarketState();
        // Creates and seeds any catalog item without market state yet, so every later step can
        // read officialItem state for each registered catalog entry.
        ensureOfficialMarket(market, server.overworld().getSeed(), cycle);

        // Income and savings for Hunters. Gold is their market budget.
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            // Dead Hunters neither earn nor spend; null entries are skipped as well.
            if (hunter == null || hunter.status == HunterLifeStatus.DEAD) continue;
            // Seeds a budget for Hunters who have none. With dailySalary 150 and marketValue 4000
            // this gives max(300, max(900, 500)) = 900.
            if (hunter.marketGold <= 0L) hunter.marketGold = Math.max(300L, Math.max(hunter.dailySalary * 6L, hunter.marketValue / 8L));
            // Every living Hunter gains at least 20 Gold per cycle, even with a zero or negative
            // salary.
            long income = Math.max(20L, hunter.dailySalary);
            // Savings cap, never below 2000. For the same Hunter it is max(2000, 8000 + 4500) =
            // 12500, so income stops accumulating there. A balance already above the cap is cut
            // down to it by the min below.
            long cap = Math.max(2_000L, hunter.marketValue * 2L + hunter.dailySalary * 30L);
            hunter.marketGold = Math.min(cap, hunter.marketGold + income);
        }

        // Must run before processRestocksAndDemand, which counts open NPC listings as supply
        // pressure.
        expireNpcListings(market, cycle);
        processRestocksAndDemand(market, cycle, server.overworld().getSeed());
        simulateNpcPurchases(server, slr, data, market, cycle);
        simulateGuildSurplusListings(server, slr, data, market, cycle);
        simulateNpcSecondHandPurchases(server, slr, data, market, cycle);
        // Expires old offers on every player listing and generates new NPC offers, even for
        // players who are offline.
        refreshPlayerListingOffers(data, slr, cycle);
        // Writes each official item's day into price history and zeroes dayVolume, so the next
        // run's volume pressure only sees trades recorded after this point.
        closeMarketDay(market, cycle);
        data.setDirty();
    }

    /**
     * Fills tag with everything the market screen shows one player. That includes catalog rows
     * with price history, up to 80 open NPC listings, crystal counts, up to 36 sellable inventory
     * slots and the player's open listings with their best offers. It is not read-only: it may
     * seed market state and create new offers on the player's listings. Any null among tag,
     * player, profile or data leaves the tag untouched.
     */
    public static void writeSnapshot(CompoundTag tag, ServerPlayer player, SocietyPlayerProfile profile, GuildSavedData slr, HunterSocietySavedData data) {
        if (tag == null || player == null || profile == null || data == null) return;
        // Uses the stored simulation cycle rather than a wall clock, so the snapshot agrees with
        // the last runDaily.
        long cycle = data.getSimulationCycle();
        HunterMarketWorldState market = data.hunterMarketState();
        ensureOfficialMarket(market, player.getServer().overworld().getSeed(), cycle);
        // Opening the market can itself expire offers and generate new ones for this player, with
        // a slightly different threshold than the daily refresh.
        refreshOffers(profile, cycle, data, slr);

        // gold is the player's Gold balance from PlayerGuildFunds, the same balance buy and sell
        // methods charge and credit.
        tag.putLong("gold", PlayerGuildFunds.balance(player));
        tag.putLong("marketSales", Math.max(0L, profile.marketSales));
        tag.putLong("marketEarnings", Math.max(0L, profile.marketEarnings));
        tag.putString("pricingNote", "Shared Society market: NPC Hunters and guilds can buy stock before you do.");

        ListTag catalog = new ListTag();
        for (CatalogDefinition def : CATALOG) {
            ItemStack stack = stackFor(def.itemId());
            if (stack.isEmpty()) continue;
            HunterMarketWorldState.OfficialItem state = market.getOrCreateOfficialItem(def.itemId());
            initializeOfficialState(state, def, stack, player.getServer().overworld().getSeed(), cycle);
            // Each row carries price, stock, a restock countdown and the full metrics from
            // appendMarketMetrics, including up to 30 history points and 8 recent trades.
            CompoundTag entry = officialRow(def, stack, state, cycle, market);
            // affordable compares the current balance with this row's price, so it goes stale if
            // either changes after the snapshot.
            entry.putBoolean("affordable", PlayerGuildFunds.balance(player) >= state.currentPrice);
            catalog.add(entry);
        }
        tag.put("catalog", catalog);

        ListTag npcListings = new ListTag();
        // Lists cheapest first and keeps at most 80, so costly listings beyond that are left out
        // of the view. Only listings still open at this cycle appear.
        market.npcListings().stream()
                .filter(listing -> listing != null && listing.open(cycle))
                .sorted(java.util.Comparator.comparingLong(listing -> listing.askingPrice))
                .limit(80L)
                .forEach(listing -> {
                    CompoundTag entry = new CompoundTag();
                    entry.putString("id", shortId(listing.id));
                    entry.putString("itemId", listing.itemId);
                    entry.putString("name", listing.displayName);
                    entry.putString("seller", listing.sellerName);
                    entry.putString("sellerGuild", listing.sellerGuildName);
                    entry.putString("rarity", listing.rarity);
                    entry.putString("category", listing.category);
                    entry.putString("itemRank", listing.itemRank);
                    entry.putInt("condition", listing.condition);
                    entry.putLong("price", listing.askingPrice);
                    entry.putBoolean("affordable", PlayerGuildFunds.balance(player) >= listing.askingPrice);
                    HunterMarketWorldState.OfficialItem official = market.getOfficialItem(listing.itemId);
                    // Listings for items outside the official market get no demand or trend keys.
                    if (official != null) appendMarketSummaryMetrics(entry, official, cycle, market);
                    npcListings.add(entry);
                });
        tag.put("npcListings", npcListings);

        ListTag crystals = new ListTag();
        long totalCrystalValue = 0L;
        int totalCrystalCount = 0;
        // Ranks 1 to 6 map to crystal tiers E to S, matching crystalItemId and the clamp in
        // sellCrystals.
        for (int rank = 1; rank <= 6; rank++) {
            int count = GuildStorageManager.countPlayerCrystals(player, rank);
            long unit = EconomyBalance.crystalValue(rank);
            // The value is the current unit price times the count, the same product sellCrystals
            // would pay for this rank.
            long value = unit * count;
            CompoundTag entry = new CompoundTag();
            entry.putInt("rank", rank);
            entry.putString("label", GuildStorageManager.rankLabel(rank));
            entry.putString("itemId", crystalItemId(rank));
            entry.putInt("count", count);
            entry.putLong("unitValue", unit);
            entry.putLong("totalValue", value);
            crystals.add(entry);
            totalCrystalCount += count;
            totalCrystalValue += value;
        }
        tag.put("crystals", crystals);
        tag.putInt("crystalCount", totalCrystalCount);
        tag.putLong("crystalValue", totalCrystalValue);

        ListTag inventory = new ListTag();
        // Rows carry the real slot index, because createListing takes that slot back as its
        // argument.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!isPersonalMarketSellable(stack)) continue;
            // The per-unit view is built from a one-item copy, so a stack of 16 still reports the
            // value of one item, with countInSlot beside it.
            ItemStack sample = stack.copy();
            sample.setCount(1);
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.putString("id", itemId(sample));
            entry.putString("name", sample.getHoverName().getString());
            entry.putString("rarity", rarityName(sample));
            entry.putString("category", category(sample));
            entry.putString("rank", inferredRank(sample));
            entry.putInt("countInSlot", stack.getCount());
            entry.putInt("damage", sample.isDamageableItem() ? sample.getDamageValue() : 0);
            entry.putInt("maxDamage", sample.isDamageableItem() ? sample.getMaxDamage() : 0);
            entry.putInt("condition", conditionPercent(sample));
            entry.putBoolean("enchanted", sample.isEnchanted());
            entry.putLong("estimatedValue", resaleValue(sample, market));
            inventory.add(entry);
            // Stops after 36 rows even if more slots are sellable.
            if (inventory.size() >= 36) break;
        }
        tag.put("sellableInventory", inventory);

        ListTag listings = new ListTag();
        // Only OPEN listings are shown. Sold and cancelled ones are already removed from the
        // profile by the methods that close them.
        for (PlayerMarketListing listing : profile.marketListings()) {
            if (listing == null || !"OPEN".equals(listing.status)) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("id", shortId(listing.id));
            entry.putString("name", listing.displayName);
            entry.putString("itemId", listing.itemId);
            entry.putString("rarity", listing.rarity);
            entry.putString("rank", listing.hunterRank);
            entry.putString("category", listing.category);
            entry.putInt("damage", listing.damage);
            entry.putInt("maxDamage", listing.maxDamage);
            // Condition uses the same formula as conditionPercent. For damage 50 of maxDamage 250
            // it gives round(100 × 200 / 250) = 80. Items that cannot take damage show 100.
            entry.putInt("condition", listing.maxDamage <= 0 ? 100 : Math.max(0, Math.min(100, (int) Math.round(100.0 * (listing.maxDamage - listing.damage) / listing.maxDamage))));
            entry.putLong("estimatedValue", listing.estimatedValue);
            entry.putLong("askingPrice", listing.askingPrice);
            entry.putLong("createdCycle", listing.createdCycle);
            // openOffers and bestOffer only count offers that are still open at this cycle.
            entry.putInt("openOffers", listing.openOfferCount(cycle));
            PlayerMarketOffer best = listing.bestOpenOffer(cycle);
            if (best != null) {
                CompoundTag offer = new CompoundTag();
                offer.putString("id", shortId(best.id));
                offer.putString("buyer", best.buyerName);
                offer.putLong("amount", best.amount);
                offer.putLong("expiresCycle", best.expiresCycle);
                offer.putLong("daysLeft", Math.max(0L, best.expiresCycle - cycle));
                entry.put("bestOffer", offer);
            }
            listings.add(entry);
        }
        tag.put("listings", listings);
        tag.putInt("listingLimit", MAX_PLAYER_LISTINGS);
    }

    /**
     * Sells one official catalog item to the player at the current price. The order is stock
     * check, then payment, then inventory insert, and the payment is refunded if the insert fails.
     * Stock and dayVolume change only after the item is delivered. Ids not in CATALOG and items
     * that are not registered are refused.
     */
    public static String buy(ServerPlayer player, String itemId, HunterSocietySavedData data) {
        if (player == null || data == null) return "Hunter Market unavailable.";
        CatalogDefinition def = findCatalog(itemId);
        if (def == null) return "That item is not sold by the official Hunter Market.";
        ItemStack stack = stackFor(def.itemId());
        if (stack.isEmpty()) return "Market item is currently unavailable.";

        HunterMarketWorldState market = data.hunterMarketState();
        HunterMarketWorldState.OfficialItem state = market.getOrCreateOfficialItem(def.itemId());
        // Seeds state if this item was never initialised, so a first purchase does not see zero
        // stock or a zero price.
        initializeOfficialState(state, def, stack, player.getServer().overworld().getSeed(), data.getSimulationCycle());
        if (state.stock <= 0) return "Out of stock. Check the Hunter Market or wait for a restock.";
        // Charges at least 1 Gold even if state ever held a non-positive price.
        long price = Math.max(1L, state.currentPrice);
        if (PlayerGuildFunds.balance(player) < price) return "Insufficient Gold. Required: " + price + ".";
        // The balance check above is repeated inside spend; a false result here leaves inventory
        // and stock untouched.
        if (!PlayerGuildFunds.spend(player, price)) return "Payment failed.";
        ItemStack reward = stack.copy();
        // A one-item stack is either inserted whole or not at all, so a failed add means the Gold
        // is returned and nothing changes.
        if (!player.getInventory().add(reward)) {
            PlayerGuildFunds.add(player, price);
            return "Inventory full. Purchase cancelled and Gold refunded.";
        }
        // The purchase also counts toward dayVolume, which feeds the next cycle's volume pressure
        // in processRestocksAndDemand.
        state.stock = Math.max(0, state.stock - 1);
        state.dayVolume++;
        market.addTransaction(new HunterMarketWorldState.Transaction(data.getSimulationCycle(), def.itemId(), price, 1, player.getGameProfile().getName(), "Official Hunter Shop", "OFFICIAL"));
        data.setDirty();
        return "Purchased " + stack.getHoverName().getString() + " for " + price + " Gold. Stock: " + state.stock + "/" + state.maxStock + ".";
    }

    /**
     * Buys an open NPC or guild second-hand listing. The player receives a fresh item worn to the
     * listing's condition, and the Gold goes to the seller Hunter or, failing that, to the seller
     * guild's treasury. shortId is matched against the 8-character ids written by writeSnapshot.
     */
    public static String buyNpcListing(ServerPlayer player, String shortId, HunterSocietySavedData data) {
        if (player == null || data == null) return "Hunter Market unavailable.";
        HunterMarketWorldState market = data.hunterMarketState();
        HunterMarketWorldState.NpcListing listing = market.findNpcListing(shortId);
        long cycle = data.getSimulationCycle();
        // open(cycle) is decided by HunterMarketWorldState; listings past their expiry are refused
        // here even before runDaily removes them.
        if (listing == null || !listing.open(cycle)) return "That listing is no longer available.";
        if (PlayerGuildFunds.balance(player) < listing.askingPrice) return "Insufficient Gold.";
        ItemStack stack = stackFor(listing.itemId);
        if (stack.isEmpty()) return "That equipment is no longer supported by SLR.";
        // Applying the wear before payment means the price and the delivered condition always come
        // from the same listing.
        applyCondition(stack, listing.condition);
        // Payment happens only after the item stack is known to exist, so an unsupported item
        // never takes Gold.
        if (!PlayerGuildFunds.spend(player, listing.askingPrice)) return "Payment failed.";
        // On a full inventory the player is refunded and the listing stays open.
        if (!player.getInventory().add(stack)) {
            PlayerGuildFunds.add(player, listing.askingPrice);
            return "Inventory full. Purchase cancelled and Gold refunded.";
        }
        // Only runs after delivery, so a failed insert never pays the seller.
        creditNpcSeller(listing, listing.askingPrice, data, GuildSavedData.get(player.getServer().overworld()));
        listing.status = "SOLD";
        // Sold listings are removed from the shared list at once, so no NPC can buy the same
        // listing in a later pass.
        market.removeNpcListing(listing.id);
        HunterMarketWorldState.OfficialItem official = market.getOfficialItem(listing.itemId);
        if (official != null) official.dayVolume++;
        market.addTransaction(new HunterMarketWorldState.Transaction(cycle, listing.itemId, listing.askingPrice, 1, player.getGameProfile().getName(), listing.sellerName, "HUNTER_LISTING"));
        data.setDirty();
        return "Purchased " + listing.displayName + " from " + listing.sellerName + " for " + listing.askingPrice + " Gold.";
    }

    /**
     * Sells Mana Crystals for Gold at EconomyBalance.crystalValue per unit. With all set, every
     * rank is sold; otherwise only requestedRank clamped to 1..6, so 0 sells rank 1 and 9 sells
     * rank 6. Three rank-2 crystals pay 3 × crystalValue(2).
     */
    public static String sellCrystals(ServerPlayer player, int requestedRank, boolean all) {
        if (player == null) return "Hunter Market unavailable.";
        Map<Integer, Integer> removal = new LinkedHashMap<>();
        int sold = 0;
        long gold = 0L;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            int rank = GuildStorageManager.crystalRank(stack);
            if (rank <= 0) continue;
            // Stacks of other ranks are skipped only when all is false.
            if (!all && rank != Math.max(1, Math.min(6, requestedRank))) continue;
            int count = stack.getCount();
            if (count <= 0) continue;
            // Keys are slot indexes, so each slot is counted once with its whole stack.
            removal.merge(i, count, Integer::sum);
            sold += count;
            gold += EconomyBalance.crystalValue(rank) * count;
        }
        // Nothing is credited or removed when no matching crystals were found.
        if (sold <= 0 || gold <= 0L) return "No matching Mana Crystals found in your inventory.";
        // Gold is credited before any stack is shrunk, so a failed credit leaves every crystal in
        // place.
        if (!PlayerGuildFunds.add(player, gold)) return "Could not credit your SLR Gold balance.";
        // Removes exactly the counted amount per slot, capped by what the slot still holds.
        for (Map.Entry<Integer, Integer> entry : removal.entrySet()) {
            ItemStack stack = player.getInventory().getItem(entry.getKey());
            if (!stack.isEmpty()) stack.shrink(Math.min(stack.getCount(), entry.getValue()));
        }
        return "Sold " + sold + " Mana Crystal" + (sold == 1 ? "" : "s") + " for " + gold + " Gold.";
    }

    /**
     * Moves one item from an inventory slot into escrow as a player listing and prices it from
     * resaleValue. NPC Hunters then make offers on it through the refresh methods. The item is
     * saved as NBT on the listing, and one unit is taken from the slot only after the escrow data
     * is captured.
     */
    public static String createListing(ServerPlayer player, SocietyPlayerProfile profile, int inventorySlot, HunterSocietySavedData data) {
        if (player == null || profile == null || data == null) return "Hunter Market unavailable.";
        // Only OPEN listings count toward the limit, so sold or cancelled ones free a place.
        if (openListingCount(profile) >= MAX_PLAYER_LISTINGS) return "Your personal market listing limit is reached.";
        if (inventorySlot < 0 || inventorySlot >= player.getInventory().getContainerSize()) return "Inventory slot is no longer valid.";
        ItemStack source = player.getInventory().getItem(inventorySlot);
        if (!isPersonalMarketSellable(source)) return "That item cannot be listed on the Hunter Market.";
        // Escrow always holds exactly one unit, whatever the size of the source stack.
        ItemStack escrow = source.copy();
        escrow.setCount(1);
        // If the copy cannot be serialised to a CompoundTag, the item is never taken from the
        // player.
        Tag saved = escrow.saveOptional(player.registryAccess());
        if (!(saved instanceof CompoundTag stackTag)) return "Could not secure the item in market escrow.";
        long cycle = data.getSimulationCycle();
        PlayerMarketListing listing = new PlayerMarketListing(UUID.randomUUID());
        listing.stackData = stackTag.copy();
        listing.itemId = itemId(escrow);
        listing.displayName = escrow.getHoverName().getString();
        listing.rarity = rarityName(escrow);
        listing.hunterRank = inferredRank(escrow);
        listing.category = category(escrow);
        listing.count = 1;
        listing.damage = escrow.isDamageableItem() ? escrow.getDamageValue() : 0;
        listing.maxDamage = escrow.isDamageableItem() ? escrow.getMaxDamage() : 0;
        listing.estimatedValue = resaleValue(escrow, data.hunterMarketState());
        // Asking price starts at the estimate with a floor of 10 Gold, so a 0 estimate still lists
        // at 10 before market rounding.
        listing.askingPrice = EconomyBalance.roundMarketPrice(Math.max(10L, listing.estimatedValue));
        listing.createdCycle = cycle;
        // Backdating by two cycles satisfies the two-cycle gap checked by refreshOffers and
        // refreshPlayerListingOffers, so the very next snapshot or daily run can create offers.
        listing.lastOfferCycle = cycle - 2;
        listing.status = "OPEN";
        // The source stack is shrunk only after the listing is fully built, so an earlier failed
        // return leaves the inventory unchanged.
        source.shrink(1);
        profile.addMarketListing(listing);
        data.putPlayerProfile(profile);
        return "Listed " + listing.displayName + ". Real Hunters can now make offers.";
    }

    /**
     * Completes a sale of an escrowed item to the NPC that made the offer. The buyer Hunter pays
     * from marketGold and may equip the item, the player is credited, and the listing is removed
     * along with its escrow data. When the buyer profile no longer resolves, the player is still
     * paid and no NPC Gold is deducted.
     */
    public static String acceptOffer(ServerPlayer player, SocietyPlayerProfile profile, String listingShortId, String offerShortId, HunterSocietySavedData data) {
        PlayerMarketListing listing = profile == null ? null : profile.findMarketListing(listingShortId);
        if (player == null || profile == null || listing == null || !"OPEN".equals(listing.status)) return "Market listing not found.";
        PlayerMarketOffer offer = listing.findOffer(offerShortId);
        long cycle = data.getSimulationCycle();
        if (offer == null || !offer.open(cycle)) return "That buyer offer is no longer available.";
        // Offers carry the buyer's Hunter id so the purchase can be charged to the right NPC
        // budget.
        SocietyHunterProfile buyer = offer.buyerHunterId == null ? null : data.getHunterProfile(offer.buyerHunterId);
        if (buyer != null) {
            // Budgets can drop after an offer is made, so an unaffordable offer is expired here
            // instead of being paid.
            if (buyer.marketGold < offer.amount) {
                offer.status = "EXPIRED";
                data.putPlayerProfile(profile);
                return "The Hunter no longer has enough Gold for that offer.";
            }
            // The NPC is charged before the player is credited, and refunded below if that credit
            // fails.
            buyer.marketGold -= offer.amount;
            buyer.marketPurchases++;
            equipNpcFromPlayerListing(buyer, listing, data, cycle);
        }
        // If the credit fails, only the Gold is returned to the buyer; the offer and the listing
        // stay OPEN.
        if (!PlayerGuildFunds.add(player, offer.amount)) {
            if (buyer != null) buyer.marketGold += offer.amount;
            return "Could not credit your SLR Gold balance.";
        }
        offer.status = "ACCEPTED";
        listing.status = "SOLD";
        profile.marketSales++;
        profile.marketEarnings += offer.amount;
        // Removing the listing discards the escrow stackData; the item exists from now on only as
        // the buyer's mainWeaponId when it is a weapon.
        profile.removeMarketListing(listing.id);
        HunterMarketWorldState.OfficialItem official = data.hunterMarketState().getOfficialItem(listing.itemId);
        if (official != null) official.dayVolume++;
        data.hunterMarketState().addTransaction(new HunterMarketWorldState.Transaction(cycle, listing.itemId, offer.amount, 1, offer.buyerName, player.getGameProfile().getName(), "PLAYER_LISTING"));
        data.putPlayerProfile(profile);
        return "Sold " + listing.displayName + " to " + offer.buyerName + " for " + offer.amount + " Gold.";
    }

    /**
     * Marks one open offer REJECTED and leaves the listing and its other offers open. Only offers
     * still marked OPEN can be rejected, whatever their expiry.
     */
    public static String rejectOffer(SocietyPlayerProfile profile, String listingShortId, String offerShortId, HunterSocietySavedData data) {
        PlayerMarketListing listing = profile == null ? null : profile.findMarketListing(listingShortId);
        if (listing == null || !"OPEN".equals(listing.status)) return "Market listing not found.";
        PlayerMarketOffer offer = listing.findOffer(offerShortId);
        if (offer == null || !"OPEN".equals(offer.status)) return "Buyer offer not found.";
        offer.status = "REJECTED";
        data.putPlayerProfile(profile);
        return "Offer rejected. The listing remains active.";
    }

    /**
     * Returns an escrowed item and removes the listing. The stack is rebuilt from stackData, and
     * whatever the inventory cannot take is dropped at the player. If the stored data does not
     * parse to a stack, the listing stays open and nothing is given.
     */
    public static String cancelListing(ServerPlayer player, SocietyPlayerProfile profile, String listingShortId, HunterSocietySavedData data) {
        PlayerMarketListing listing = profile == null ? null : profile.findMarketListing(listingShortId);
        if (player == null || listing == null || !"OPEN".equals(listing.status)) return "Market listing not found.";
        // Parsing uses the player's registry access, the same one createListing used to save it.
        ItemStack stack = ItemStack.parseOptional(player.registryAccess(), listing.stackData);
        if (stack.isEmpty()) return "The escrow item could not be restored safely.";
        ItemStack restored = stack.copy();
        boolean added = player.getInventory().add(restored);
        // Inventory.add can take part of the stack, so only the leftover in restored is dropped.
        if (!added && !restored.isEmpty()) player.drop(restored, false);
        listing.status = "CANCELLED";
        profile.removeMarketListing(listing.id);
        data.putPlayerProfile(profile);
        return "Listing cancelled. " + listing.displayName + " was returned to you.";
    }

    /**
     * Walks the catalog and seeds state for each registered item. It is called from runDaily and
     * writeSnapshot, so either entry point works on a fresh world.
     */
    private static void ensureOfficialMarket(HunterMarketWorldState market, long worldSeed, long cycle) {
        for (CatalogDefinition def : CATALOG) {
            ItemStack stack = stackFor(def.itemId());
            if (stack.isEmpty()) continue;
            HunterMarketWorldState.OfficialItem state = market.getOrCreateOfficialItem(def.itemId());
            initializeOfficialState(state, def, stack, worldSeed, cycle);
        }
    }

    /**
     * Fills only unset fields: base and current price from retailBasePrice, and maxStock. The
     * first-time block runs only while nextRestockCycle ≤ 0 and draws starting stock, starting
     * demand and the first restock day from a random stream fixed by world seed and item id.
     * Calling it again on an initialised item changes nothing.
     */
    private static void initializeOfficialState(HunterMarketWorldState.OfficialItem state, CatalogDefinition def, ItemStack stack, long worldSeed, long cycle) {
        long base = retailBasePrice(stack, def.itemRank(), def.priceFactor());
        // basePrice is set once and then stays fixed as the anchor for repricing, even if rarity
        // or factors change later.
        if (state.basePrice <= 0L) state.basePrice = base;
        if (state.maxStock <= 0) state.maxStock = maxStock(def, stack);
        if (state.currentPrice <= 0L) state.currentPrice = base;
        if (state.nextRestockCycle <= 0L) {
            // Mixing the item id hash into the world seed gives every item its own fixed stream,
            // so the same world always starts with the same stock and demand.
            Random random = new Random(worldSeed ^ (def.itemId().hashCode() * 31L));
            // Starting stock runs from a third of maxStock up to maxStock. With maxStock 7:
            // initial = 2, and 2 + nextInt(6) gives 2 to 7.
            int initial = Math.max(1, state.maxStock / 3);
            state.stock = Math.min(state.maxStock, initial + random.nextInt(Math.max(1, state.maxStock - initial + 1)));
            // Initial demand is drawn from 35 to 65.
            state.demand = 35 + random.nextInt(31);
            state.lastRestockCycle = Math.max(0L, cycle);
            // restockDelay is at least 1, so nextRestockCycle becomes positive for any cycle ≥ 0,
            // and this block does not run again.
            state.nextRestockCycle = cycle + restockDelay(def, random);
            state.addHistory(new HunterMarketWorldState.PricePoint(cycle, state.currentPrice, state.stock, state.demand, 0));
        }
    }

    /**
     * Once per cycle, restocks due items and then moves demand and price toward targets built from
     * stock shortage, recent volume and competing second-hand listings. Both are smoothed against
     * their previous values, so prices drift over several days instead of jumping.
     */
    private static void processRestocksAndDemand(HunterMarketWorldState market, long cycle, long worldSeed) {
        // Total open and closed listings, at least 1; used as the denominator for each item's
        // share of second-hand supply.
        int listingCount = Math.max(1, market.npcListings().size());
        for (CatalogDefinition def : CATALOG) {
            ItemStack stack = stackFor(def.itemId());
            if (stack.isEmpty()) continue;
            HunterMarketWorldState.OfficialItem state = market.getOrCreateOfficialItem(def.itemId());
            initializeOfficialState(state, def, stack, worldSeed, cycle);
            // Per-item, per-cycle seed, so the same world and cycle reproduce the same restock
            // sizes and demand noise.
            Random random = new Random(worldSeed ^ Long.rotateLeft(cycle, 11) ^ def.itemId().hashCode());
            if (cycle >= state.nextRestockCycle) {
                if (state.stock < state.maxStock) {
                    int missing = state.maxStock - state.stock;
                    // Batch size is half of maxStock, or a third for ranks A and S. maxStock 7 at
                    // rank B gives 3, so 1 to 3 units arrive; rank S with maxStock 2 gives max(1,
                    // 0) = 1.
                    int restockBatch = Math.max(1, state.maxStock / (rankScore(def.itemRank()) >= 5 ? 3 : 2));
                    // Never fills past maxStock.
                    int restocked = Math.min(missing, 1 + random.nextInt(Math.max(1, restockBatch)));
                    state.stock += restocked;
                    state.lastRestockCycle = cycle;
                }
                // The next restock is scheduled even when stock was already full, so full items
                // still wait a full delay.
                state.nextRestockCycle = cycle + restockDelay(def, random);
            }
            int npcPressure = 0;
            for (HunterMarketWorldState.NpcListing listing : market.npcListings()) {
                if (listing != null && listing.open(cycle) && def.itemId().equalsIgnoreCase(listing.itemId)) npcPressure++;
            }
            // stockPressure runs from 0 at full stock to 1 when sold out. Stock 2 of 7 gives 1 −
            // 2/7 ≈ 0.714.
            double stockPressure = state.maxStock <= 0 ? 1.0 : 1.0 - ((double) state.stock / (double) state.maxStock);
            // dayVolume here holds only trades since the previous close, such as player buys
            // between runs, because closeMarketDay zeroed it and the NPC purchases come later. One
            // trade against maxStock 7 gives 1 / max(2, 3.85) ≈ 0.26.
            double volumePressure = Math.min(1.0, state.dayVolume / Math.max(2.0, state.maxStock * 0.55));
            // Second-hand supply can take at most 25 points off the target. One matching listing
            // out of 5 gives 1 / max(4, 5) = 0.2.
            double npcSupply = Math.min(0.25, npcPressure / (double) Math.max(4, listingCount));
            // With the numbers above: 24 + 0.714 × 48 + 0.26 × 32 − 0.2 × 100 ≈ 46.6, which rounds
            // to 47 before noise of −4 to +4.
            int targetDemand = (int) Math.round(24.0 + stockPressure * 48.0 + volumePressure * 32.0 - npcSupply * 100.0);
            targetDemand += random.nextInt(9) - 4;
            // Moves 35% of the way toward the clamped target. Demand 50 toward 47 gives round(32.5
            // + 16.45) = 49, and the result is kept within 5..100.
            state.demand = clamp((int) Math.round(state.demand * 0.65 + clamp(targetDemand, 5, 100) * 0.35), 5, 100);
            // Demand 49 gives 0.84 + 0.49 × 0.42 ≈ 1.046. Because demand stays within 5..100, this
            // factor stays within about 0.86 to 1.26.
            double demandMultiplier = 0.84 + (state.demand / 100.0) * 0.42;
            double stockMultiplier = 0.92 + stockPressure * 0.30;
            // Each open second-hand listing shaves 1.8%, with a floor of 0.88 from seven listings
            // on.
            double supplyMultiplier = Math.max(0.88, 1.0 - npcPressure * 0.018);
            // Base 27,500 with demand factor 1.046, stock factor 1.134 and supply factor 0.982
            // targets about 32,026 before rounding.
            long target = EconomyBalance.roundMarketPrice(Math.max(10L, Math.round(state.basePrice * demandMultiplier * stockMultiplier * supplyMultiplier)));
            // The current price closes 32% of the gap per cycle: from 27,500 toward 32,026 it
            // becomes about 28,948 before market rounding, never below 10.
            state.currentPrice = EconomyBalance.roundMarketPrice(Math.max(10L, Math.round(state.currentPrice * 0.68 + target * 0.32)));
            state.lastUpdateCycle = cycle;
        }
    }

    /**
     * Lets a shuffled subset of living Hunters try to buy one official item each. Each chosen
     * Hunter picks a candidate, passes a stock and Gold check, then rolls against
     * npcPurchaseChance. A bought weapon replaces their main weapon, and the old one is put up as
     * a second-hand listing. One random stream drives the shuffle, the choices and the rolls, so
     * results depend on the order of these calls.
     */
    private static void simulateNpcPurchases(MinecraftServer server, GuildSavedData slr, HunterSocietySavedData data, HunterMarketWorldState market, long cycle) {
        List<SocietyHunterProfile> hunters = new ArrayList<>();
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            if (hunter == null || hunter.status == HunterLifeStatus.DEAD) continue;
            hunters.add(hunter);
        }
        if (hunters.isEmpty()) return;
        // Seeded from world seed and cycle, so a rerun of the same cycle on the same world makes
        // the same choices.
        Random random = new Random(server.overworld().getSeed() ^ (cycle * -7046029254386353131L));
        java.util.Collections.shuffle(hunters, random);
        // Shoppers per cycle: at least 10 (or all Hunters if fewer), about one in 18 plus 8, at
        // most 100. 90 Hunters give 13; 2000 give 100.
        int budget = Math.min(hunters.size(), Math.max(10, Math.min(100, hunters.size() / 18 + 8)));
        for (int i = 0; i < budget; i++) {
            SocietyHunterProfile hunter = hunters.get(i);
            HunterEquipmentManager.ensureLoadout(hunter);
            CatalogDefinition def = chooseNpcPurchase(hunter, market, random);
            if (def == null) continue;
            HunterMarketWorldState.OfficialItem state = market.getOfficialItem(def.itemId());
            // chooseNpcPurchase already filters on these, but stock may have dropped to zero from
            // an earlier Hunter in this same loop.
            if (state == null || state.stock <= 0 || state.currentPrice <= 0L || hunter.marketGold < state.currentPrice) continue;
            // For example, a weapon upgrade for a Hunter with quality 40 and greed 20 at demand
            // 80: 0.18 + 0.42 + 0.15 − 0.06 + 0.06 = 0.75.
            double chance = npcPurchaseChance(hunter, def, state);
            if (random.nextDouble() > chance) continue;
            hunter.marketGold -= state.currentPrice;
            hunter.marketPurchases++;
            state.stock--;
            state.dayVolume++;
            ItemStack reward = stackFor(def.itemId());
            market.addTransaction(new HunterMarketWorldState.Transaction(cycle, def.itemId(), state.currentPrice, 1, hunter.name, "Official Hunter Shop", "NPC_OFFICIAL"));
            // Armor and consumables only cost Gold and stock; only weapons change the Hunter's
            // loadout.
            if ("WEAPONS".equals(def.category())) {
                String oldWeapon = hunter.mainWeaponId;
                int oldQuality = hunter.equipmentQuality;
                // Buying the same weapon id again does not relist the old one.
                if (oldWeapon != null && !oldWeapon.isBlank() && !oldWeapon.equalsIgnoreCase(def.itemId())) {
                    createNpcListingForOldWeapon(hunter, slr, market, oldWeapon, oldQuality, cycle, random);
                }
                hunter.mainWeaponId = def.itemId();
                hunter.weaponLoadoutAssigned = true;
                hunter.equipmentTier = Math.max(hunter.equipmentTier, rankScore(def.itemRank()));
                hunter.equipmentQuality = Math.max(hunter.equipmentQuality, qualityForRarity(reward.getRarity(), random));
            }
        }
    }

    /**
     * Gives guilds whose last outcome was success a 10% daily chance to list one weapon or armor
     * piece near their last gate rank as a second-hand listing. Such listings have no seller
     * Hunter, so sales credit the guild treasury. A guild with three such listings open lists
     * nothing.
     */
    private static void simulateGuildSurplusListings(MinecraftServer server, GuildSavedData slr, HunterSocietySavedData data, HunterMarketWorldState market, long cycle) {
        // One stream shared across all guilds, so the rolls depend on the order of allProfiles.
        Random random = new Random(server.overworld().getSeed() ^ Long.rotateLeft(cycle, 31) ^ 0x5F3759DFL);
        for (SocietyGuildProfile guildProfile : data.allProfiles()) {
            // Guild profiles without an SLR guild or without Hunters are skipped just below.
            if (guildProfile == null || !"success".equalsIgnoreCase(guildProfile.lastOutcome)) continue;
            GuildData guild = slr.getGuild(guildProfile.slrGuildId);
            if (guild == null || guild.hunters.isEmpty()) continue;
            int existing = 0;
            for (HunterMarketWorldState.NpcListing listing : market.npcListings()) {
                if (listing != null && guild.id.equals(listing.sellerGuildId) && listing.sellerHunterId == null && listing.open(cycle)) existing++;
            }
            // The open-listing check comes before the roll, so a full guild consumes no random
            // draw.
            if (existing >= 3 || random.nextDouble() > 0.10) continue;
            List<CatalogDefinition> eligible = new ArrayList<>();
            // Gate rank clamped to 1..6, the same scale as rankScore.
            int rank = Math.max(1, Math.min(6, guildProfile.lastGateRank));
            for (CatalogDefinition def : CATALOG) {
                if (!"WEAPONS".equals(def.category()) && !"ARMOR".equals(def.category())) continue;
                int itemScore = rankScore(def.itemRank());
                // Allowed item ranks run from two below to one above the gate rank. Gate 3 allows
                // scores 1 to 4, and gate 6 allows 4 to 6.
                if (itemScore > Math.min(6, rank + 1) || itemScore < Math.max(1, rank - 2)) continue;
                ItemStack stack = stackFor(def.itemId());
                if (!stack.isEmpty()) eligible.add(def);
            }
            if (eligible.isEmpty()) continue;
            CatalogDefinition def = eligible.get(random.nextInt(eligible.size()));
            ItemStack stack = stackFor(def.itemId());
            HunterMarketWorldState.NpcListing listing = new HunterMarketWorldState.NpcListing(UUID.randomUUID());
            listing.sellerGuildId = guild.id;
            listing.sellerName = guild.name + " Supply Office";
            listing.sellerGuildName = guild.name;
            listing.itemId = def.itemId();
            listing.displayName = stack.getHoverName().getString();
            listing.rarity = rarityName(stack);
            listing.category = def.category();
            listing.itemRank = def.itemRank();
            // Condition 72 to 100; the clamp never changes it.
            listing.condition = clamp(72 + random.nextInt(29), 72, 100);
            HunterMarketWorldState.OfficialItem official = market.getOfficialItem(def.itemId());
            long basePrice = official == null ? retailBasePrice(stack, def.itemRank(), def.priceFactor()) : official.currentPrice;
            // Price is the official current price, or the retail base, times a condition factor
            // from 0.72 to 0.94 and a random factor from 0.92 to 1.08. Base 10,000 at condition 86
            // with a factor of 1.0 gives about 9,092.
            listing.askingPrice = EconomyBalance.roundMarketPrice(Math.max(10L, Math.round(basePrice * (0.72 + listing.condition / 100.0 * 0.22) * (0.92 + random.nextDouble() * 0.16))));
            listing.createdCycle = cycle;
            // Expires 10 to 14 cycles later.
            listing.expiresCycle = cycle + NPC_LISTING_LIFETIME_DAYS + random.nextInt(5);
            market.putNpcListing(listing);
        }
    }

    /**
     * Up to 12 open listings per cycle, picked at random, each look for a buyer among living
     * Hunters and sell with about a 42% chance. The buyer is found by up to 24 random draws with
     * repeats; a draw that is the listing's own seller Hunter is skipped, as is one who lacks the
     * Gold or a compatible role and rank. Iterating a shuffled copy means listings created or
     * removed inside the loop don't disturb it.
     */
    private static void simulateNpcSecondHandPurchases(MinecraftServer server, GuildSavedData slr, HunterSocietySavedData data, HunterMarketWorldState market, long cycle) {
        if (market.npcListings().isEmpty()) return;
        List<HunterMarketWorldState.NpcListing> listings = new ArrayList<>();
        for (HunterMarketWorldState.NpcListing listing : market.npcListings()) if (listing != null && listing.open(cycle)) listings.add(listing);
        if (listings.isEmpty()) return;
        Random random = new Random(~server.overworld().getSeed() ^ Long.rotateLeft(cycle, 23));
        java.util.Collections.shuffle(listings, random);
        // Caps second-hand sales at 12 per cycle.
        int listingBudget = Math.min(12, listings.size());
        List<SocietyHunterProfile> hunters = new ArrayList<>();
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) if (hunter != null && hunter.status != HunterLifeStatus.DEAD) hunters.add(hunter);
        if (hunters.isEmpty()) return;
        for (int i = 0; i < listingBudget; i++) {
            HunterMarketWorldState.NpcListing listing = listings.get(i);
            SocietyHunterProfile buyer = null;
            // Draws repeat and are not exhaustive, so a suitable Hunter can be missed on a large
            // roster.
            for (int attempt = 0; attempt < Math.min(24, hunters.size()); attempt++) {
                SocietyHunterProfile candidate = hunters.get(random.nextInt(hunters.size()));
                // A Hunter never buys back their own relisted weapon, but guild listings may go to
                // members of that guild.
                if (listing.sellerHunterId != null && listing.sellerHunterId.equals(candidate.hunterId)) continue;
                if (candidate.marketGold >= listing.askingPrice && npcItemCompatible(candidate, listing.itemId, listing.category, listing.itemRank)) {
                    buyer = candidate;
                    break;
                }
            }
            // Buys when the roll is at most 0.42, after a buyer is found.
            if (buyer == null || random.nextDouble() > 0.42) continue;
            buyer.marketGold -= listing.askingPrice;
            buyer.marketPurchases++;
            // Credits the seller Hunter's budget, or the guild treasury for guild listings.
            creditNpcSeller(listing, listing.askingPrice, data, slr);
            if ("WEAPONS".equals(listing.category)) {
                String oldWeapon = buyer.mainWeaponId;
                int oldQuality = buyer.equipmentQuality;
                if (oldWeapon != null && !oldWeapon.isBlank() && !oldWeapon.equalsIgnoreCase(listing.itemId)) {
                    createNpcListingForOldWeapon(buyer, slr, market, oldWeapon, oldQuality, cycle, random);
                }
                buyer.mainWeaponId = listing.itemId;
                buyer.weaponLoadoutAssigned = true;
                buyer.equipmentTier = Math.max(buyer.equipmentTier, rankScore(listing.itemRank));
                buyer.equipmentQuality = Math.max(buyer.equipmentQuality, rarityQuality(listing.rarity));
            }
            listing.status = "SOLD";
            market.removeNpcListing(listing.id);
            HunterMarketWorldState.OfficialItem official = market.getOfficialItem(listing.itemId);
            if (official != null) official.dayVolume++;
            market.addTransaction(new HunterMarketWorldState.Transaction(cycle, listing.itemId, listing.askingPrice, 1, buyer.name, listing.sellerName, "NPC_SECOND_HAND"));
        }
    }

    /**
     * Records one PricePoint per official item for this cycle and resets its daily volume. The
     * close price is the average trade price of the day, or the current price when nothing traded.
     * Trades of 1000 and 1200 give round(2200 / 2) = 1100 before market rounding.
     */
    private static void closeMarketDay(HunterMarketWorldState market, long cycle) {
        for (HunterMarketWorldState.OfficialItem state : market.officialItems()) {
            // Only trades stamped with exactly this cycle are added up in the loop below.
            List<HunterMarketWorldState.Transaction> daySales = market.transactionsFor(state.itemId, cycle);
            long gross = 0L;
            int volume = 0;
            for (HunterMarketWorldState.Transaction tx : daySales) {
                if (tx.cycle != cycle) continue;
                gross += tx.price * Math.max(1, tx.quantity);
                volume += Math.max(1, tx.quantity);
            }
            // Quantities below 1 count as 1 in both gross and volume, so the average stays a
            // per-unit price.
            long close = volume > 0 ? EconomyBalance.roundMarketPrice(Math.round((double) gross / volume)) : state.currentPrice;
            // The larger of the counted dayVolume and the transaction count is stored as the day's
            // volume.
            state.addHistory(new HunterMarketWorldState.PricePoint(cycle, close, state.stock, state.demand, Math.max(state.dayVolume, volume)));
            // Zeroing here is what limits the next cycle's volume pressure to trades made after
            // this close.
            state.dayVolume = 0;
        }
    }

    /**
     * Marks every listing that is no longer open as EXPIRED and drops it from the shared list. Ids
     * are collected first and removed afterwards, so the collection is not changed while it is
     * being walked.
     */
    private static void expireNpcListings(HunterMarketWorldState market, long cycle) {
        List<UUID> expired = new ArrayList<>();
        for (HunterMarketWorldState.NpcListing listing : market.npcListings()) {
            if (listing == null) continue;
            if (!listing.open(cycle)) {
                listing.status = "EXPIRED";
                expired.add(listing.id);
            }
        }
        // Removal by id happens after the loop over npcListings has finished.
        for (UUID id : expired) market.removeNpcListing(id);
    }

    /**
     * Daily counterpart of refreshOffers for every player profile. It expires overdue OPEN offers
     * and adds up to two offers to each OPEN listing that has gone two cycles without new offers
     * and has fewer than 3 open. A profile is written back only when something changed.
     */
    private static void refreshPlayerListingOffers(HunterSocietySavedData data, GuildSavedData slr, long cycle) {
        for (SocietyPlayerProfile profile : data.allPlayerProfiles()) {
            if (profile == null) continue;
            boolean changed = false;
            for (PlayerMarketListing listing : profile.marketListings()) {
                if (listing == null || !"OPEN".equals(listing.status)) continue;
                for (PlayerMarketOffer offer : listing.offers()) {
                    // An expiresCycle of 0 or less never expires.
                    if ("OPEN".equals(offer.status) && offer.expiresCycle > 0L && cycle > offer.expiresCycle) {
                        offer.status = "EXPIRED";
                        changed = true;
                    }
                }
                // Snapshots use a threshold of 2 open offers, while the daily run allows up to 3.
                if (cycle - listing.lastOfferCycle >= PLAYER_OFFER_REFRESH_DAYS && listing.openOfferCount(cycle) < 3) {
                    generateRealOffers(profile, listing, cycle, data, slr, 2);
                    changed = true;
                }
            }
            if (changed) data.putPlayerProfile(profile);
        }
    }

    /**
     * Per-player offer refresh run by writeSnapshot. It applies the same expiry rule as the daily
     * refresh, then adds offers to each OPEN listing with fewer than 2 open offers and at least
     * two cycles since lastOfferCycle.
     */
    private static void refreshOffers(SocietyPlayerProfile profile, long cycle, HunterSocietySavedData data, GuildSavedData slr) {
        if (profile == null) return;
        boolean changed = false;
        for (PlayerMarketListing listing : profile.marketListings()) {
            if (listing == null || !"OPEN".equals(listing.status)) continue;
            for (PlayerMarketOffer offer : listing.offers()) {
                if ("OPEN".equals(offer.status) && offer.expiresCycle > 0L && cycle > offer.expiresCycle) {
                    offer.status = "EXPIRED";
                    changed = true;
                }
            }
            // Once a batch sets lastOfferCycle to the current cycle, repeated snapshots within
            // that cycle and the next one add no more.
            if (listing.openOfferCount(cycle) < 2 && cycle - listing.lastOfferCycle >= 2) {
                generateRealOffers(profile, listing, cycle, data, slr, 2);
                changed = true;
            }
        }
        if (changed) data.putPlayerProfile(profile);
    }

    /**
     * Creates up to amount offers, at least one, from living Hunters whose role and rank suit the
     * item. Each offer is 82% to 110% of the estimate, capped by the Hunter's Gold. Hunters whose
     * Gold cannot reach 55% of the estimate are passed over. If no Hunter qualifies,
     * lastOfferCycle is left unchanged, so the next refresh tries again.
     */
    private static void generateRealOffers(SocietyPlayerProfile profile, PlayerMarketListing listing, long cycle, HunterSocietySavedData data, GuildSavedData slr, int amount) {
        List<SocietyHunterProfile> candidates = new ArrayList<>();
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            if (hunter == null || hunter.status == HunterLifeStatus.DEAD) continue;
            // Like runDaily, this gives a starting budget to Hunters with none, so looking for
            // buyers can change saved Hunter data.
            if (hunter.marketGold <= 0L) hunter.marketGold = Math.max(300L, Math.max(hunter.dailySalary * 6L, hunter.marketValue / 8L));
            if (hunter.marketGold <= 0L) continue;
            if (!npcItemCompatible(hunter, listing.itemId, listing.category, listing.hunterRank)) continue;
            candidates.add(hunter);
        }
        if (candidates.isEmpty()) return;
        // The seed is built from player id, listing id and cycle, so repeated calls in one cycle
        // shuffle buyers the same way.
        Random random = new Random(profile.playerId.getMostSignificantBits() ^ listing.id.getLeastSignificantBits() ^ Long.rotateLeft(cycle, 13));
        java.util.Collections.shuffle(candidates, random);
        int created = 0;
        for (SocietyHunterProfile hunter : candidates) {
            if (created >= Math.max(1, amount)) break;
            // An estimate of 1000 gives an upper bound of 820 to 1100, reduced to the Hunter's
            // Gold if that is lower.
            long upper = Math.min(hunter.marketGold, Math.max(10L, Math.round(listing.estimatedValue * (0.82 + random.nextDouble() * 0.28))));
            // With estimate 1000 the floor is 550, so a Hunter holding 500 Gold is skipped instead
            // of making a lowball offer.
            if (upper < Math.max(10L, listing.estimatedValue * 55L / 100L)) continue;
            String buyerName = hunter.name;
            GuildData guild = hunter.slrGuildId == null ? null : slr.getGuild(hunter.slrGuildId);
            // The buyer label gets the guild name when the Hunter's guild resolves.
            if (guild != null) buyerName += " • " + guild.name;
            // Rounding may go up, so the gold cap is applied again after it.
            long price = Math.min(hunter.marketGold, EconomyBalance.roundMarketPrice(upper));
            listing.addOffer(new PlayerMarketOffer(UUID.randomUUID(), buyerName, hunter.hunterId, hunter.slrGuildId, price, cycle, cycle + PLAYER_OFFER_LIFETIME_DAYS, "OPEN"));
            created++;
        }
        // Set even when every candidate was skipped, so a listing no Hunter can afford waits out
        // the normal gap.
        listing.lastOfferCycle = cycle;
    }

    /**
     * Picks what a Hunter would buy from the official shop, or null. Candidates must be in stock,
     * affordable and suited to the Hunter's role. Weapons must lie between the current tier and
     * one rank above the Hunter, and pass an 18% roll if they are not an upgrade. Other categories
     * pass only a random interest roll: 18% for consumables and 8% otherwise. One random draw is
     * made among the four candidates whose rank is closest to the current tier.
     */
    private static CatalogDefinition chooseNpcPurchase(SocietyHunterProfile hunter, HunterMarketWorldState market, Random random) {
        List<CatalogDefinition> candidates = new ArrayList<>();
        int currentTier = Math.max(0, hunter.equipmentTier);
        int hunterRank = Math.max(1, HunterProgressionRules.rankScore(hunter.rank));
        for (CatalogDefinition def : CATALOG) {
            HunterMarketWorldState.OfficialItem state = market.getOfficialItem(def.itemId());
            if (state == null || state.stock <= 0 || state.currentPrice <= 0L) continue;
            if (hunter.marketGold < state.currentPrice) continue;
            if (!npcRoleCompatible(hunter, def)) continue;
            if ("WEAPONS".equals(def.category())) {
                int tier = rankScore(def.itemRank());
                // A Hunter with equipmentTier 3 and rank score 4 considers weapon scores 3 to 5
                // only.
                if (tier < currentTier || tier > Math.min(6, hunterRank + 1)) continue;
                // Sidegrades at the current tier pass only 18% of the time.
                if (tier == currentTier && random.nextDouble() > 0.18) continue;
            } else {
                if ("CONSUMABLES".equals(def.category())) {
                    if (random.nextDouble() > 0.18) continue;
                } else if (random.nextDouble() > 0.08) continue;
            }
            candidates.add(def);
        }
        if (candidates.isEmpty()) return null;
        // Sorting by rank distance puts near-tier items first; items of equal distance keep
        // catalog order, as the sort is stable.
        candidates.sort(java.util.Comparator.comparingInt(def -> Math.abs(rankScore(def.itemRank()) - Math.max(1, currentTier))));
        // Picks uniformly among at most the first four candidates.
        return candidates.get(random.nextInt(Math.min(candidates.size(), 4)));
    }

    /**
     * Chance a Hunter goes through with a purchase, kept within 0.06 to 0.82. It starts at 0.18,
     * and weapons add 0.42 as an upgrade and 0.15 when quality is under 45. High demand (75 or
     * more) subtracts 0.06, and greed shifts it by (50 − greed) / 500, limited to −0.05..+0.08.
     */
    private static double npcPurchaseChance(SocietyHunterProfile hunter, CatalogDefinition def, HunterMarketWorldState.OfficialItem state) {
        double chance = 0.18;
        if ("WEAPONS".equals(def.category())) {
            int target = rankScore(def.itemRank());
            if (target > hunter.equipmentTier) chance += 0.42;
            if (hunter.equipmentQuality < 45) chance += 0.15;
        }
        if (state.demand >= 75) chance -= 0.06;
        // Greed 20 adds 0.06, greed 100 would subtract 0.10 but is held at −0.05, and greed 0 adds
        // the full 0.08 only from greed 10 down.
        chance += Math.max(-0.05, Math.min(0.08, (50 - hunter.greed) / 500.0));
        return Math.max(0.06, Math.min(0.82, chance));
    }

    /**
     * Turns a Hunter's replaced weapon into a second-hand listing under their name and guild.
     * Condition and rarity come from the old equipment quality, and the price from the official
     * price or fallback value. Ids that no longer resolve to an item produce no listing.
     */
    private static void createNpcListingForOldWeapon(SocietyHunterProfile hunter, GuildSavedData slr, HunterMarketWorldState market, String itemId, int oldQuality, long cycle, Random random) {
        ItemStack old = stackFor(itemId);
        if (old.isEmpty()) return;
        HunterMarketWorldState.NpcListing listing = new HunterMarketWorldState.NpcListing(UUID.randomUUID());
        listing.sellerHunterId = hunter.hunterId;
        listing.sellerGuildId = hunter.slrGuildId;
        listing.sellerName = hunter.name;
        GuildData guild = hunter.slrGuildId == null ? null : slr.getGuild(hunter.slrGuildId);
        listing.sellerGuildName = guild == null ? "Independent" : guild.name;
        listing.itemId = itemId;
        listing.displayName = old.getHoverName().getString();
        listing.rarity = rarityFromQuality(oldQuality, old.getRarity());
        listing.category = category(old);
        listing.itemRank = inferredRank(old);
        // Base condition 48 to 98, lowered by a fifth of how far quality is below 50. Quality 30
        // subtracts 4, giving 44 to 94; the result stays within 22..100.
        listing.condition = clamp(48 + random.nextInt(51) - Math.max(0, 50 - oldQuality) / 5, 22, 100);
        HunterMarketWorldState.OfficialItem official = market.getOfficialItem(itemId);
        // Items outside the official market are valued by fallbackItemValue instead of a live
        // price.
        long baseline = official == null ? fallbackItemValue(old) : Math.max(10L, official.currentPrice);
        // Condition 80 gives 0.25 + 0.44 = 0.69; used gear keeps at most 80% of the reference
        // price before the rarity and random factors.
        double condition = 0.25 + (listing.condition / 100.0) * 0.55;
        double rarity = switch (listing.rarity) {
            case "EPIC" -> 1.28;
            case "RARE" -> 1.15;
            case "UNCOMMON" -> 1.06;
            default -> 1.0;
        };
        // Baseline 10,000 at condition 80, RARE (1.15) and a random factor of 1.0 gives about
        // 7,935 before rounding, never below 10.
        listing.askingPrice = EconomyBalance.roundMarketPrice(Math.max(10L, Math.round(baseline * condition * rarity * (0.88 + random.nextDouble() * 0.18))));
        listing.createdCycle = cycle;
        listing.expiresCycle = cycle + NPC_LISTING_LIFETIME_DAYS + random.nextInt(5);
        market.putNpcListing(listing);
    }

    /**
     * Pays a listing's seller. A seller Hunter whose profile resolves gets the Gold in marketGold
     * and a sale counted. Otherwise, if a guild id is set and resolves, the amount goes to that
     * guild's treasury as MARKET flow. Zero or negative amounts and null listings pay nothing.
     */
    private static void creditNpcSeller(HunterMarketWorldState.NpcListing listing, long amount, HunterSocietySavedData data, GuildSavedData slr) {
        if (listing == null || amount <= 0L) return;
        // A Hunter seller whose profile is gone falls through to the guild branch when the listing
        // has a guild id.
        SocietyHunterProfile seller = listing.sellerHunterId == null ? null : data.getHunterProfile(listing.sellerHunterId);
        if (seller != null) {
            seller.marketGold += amount;
            seller.marketSales++;
        } else if (listing.sellerGuildId != null && slr != null) {
            GuildData guild = slr.getGuild(listing.sellerGuildId);
            if (guild != null) GuildTreasuryManager.credit(guild, amount, data, GuildTreasuryManager.FlowKind.MARKET);
        }
    }

    /**
     * Sets a weapon bought from a player as the NPC's main weapon. Tier and quality only ever
     * rise: tier from the listing's inferred rank, quality from its rarity. Listings of other
     * categories change nothing.
     */
    private static void equipNpcFromPlayerListing(SocietyHunterProfile buyer, PlayerMarketListing listing, HunterSocietySavedData data, long cycle) {
        if (buyer == null || listing == null || !"WEAPONS".equalsIgnoreCase(listing.category)) return;
        buyer.mainWeaponId = listing.itemId;
        buyer.weaponLoadoutAssigned = true;
        buyer.equipmentTier = Math.max(buyer.equipmentTier, rankScore(listing.hunterRank));
        buyer.equipmentQuality = Math.max(buyer.equipmentQuality, rarityQuality(listing.rarity));
    }

    /**
     * Builds one catalog row: identity, live price, stock, cycles until the next restock (0 once
     * due), plus summary metrics, history and recent trades.
     */
    private static CompoundTag officialRow(CatalogDefinition def, ItemStack stack, HunterMarketWorldState.OfficialItem state, long cycle, HunterMarketWorldState market) {
        CompoundTag row = new CompoundTag();
        row.putString("id", def.itemId());
        row.putString("itemId", def.itemId());
        row.putString("name", stack.getHoverName().getString());
        row.putString("category", def.category());
        row.putString("itemRank", def.itemRank());
        row.putString("rarity", rarityName(stack));
        row.putLong("price", state.currentPrice);
        row.putInt("stock", state.stock);
        row.putInt("maxStock", state.maxStock);
        row.putLong("restockIn", Math.max(0L, state.nextRestockCycle - cycle));
        appendMarketMetrics(row, state, cycle, market);
        return row;
    }

    /**
     * Adds demand, 7-cycle average price, change, volume and trend, plus the cheapest open
     * second-hand listing of the same item and how many there are. lowestListing is 0 when none
     * are open.
     */
    private static void appendMarketSummaryMetrics(CompoundTag row, HunterMarketWorldState.OfficialItem state, long cycle, HunterMarketWorldState market) {
        row.putInt("demand", state.demand);
        row.putString("demandLabel", demandLabel(state.demand));
        row.putLong("average7", state.averagePriceSince(Math.max(0L, cycle - 7L)));
        row.putDouble("change7", state.changeSince(Math.max(0L, cycle - 7L)));
        row.putInt("volume7", state.volumeSince(Math.max(0L, cycle - 7L)));
        row.putString("trend", trendLabel(state.changeSince(Math.max(0L, cycle - 7L))));
        // Long.MAX_VALUE marks no listing found and is turned into 0 below.
        long cheapest = Long.MAX_VALUE;
        int supply = 0;
        for (HunterMarketWorldState.NpcListing listing : market.npcListings()) {
            if (listing == null || !listing.open(cycle) || !state.itemId.equalsIgnoreCase(listing.itemId)) continue;
            cheapest = Math.min(cheapest, listing.askingPrice);
            supply++;
        }
        row.putLong("lowestListing", cheapest == Long.MAX_VALUE ? 0L : cheapest);
        row.putInt("secondHandSupply", supply);
    }

    /**
     * Adds the summary metrics, the last 30 price points and the last 8 trades from the past 7
     * cycles.
     */
    private static void appendMarketMetrics(CompoundTag row, HunterMarketWorldState.OfficialItem state, long cycle, HunterMarketWorldState market) {
        appendMarketSummaryMetrics(row, state, cycle, market);
        ListTag history = new ListTag();
        List<HunterMarketWorldState.PricePoint> points = state.history();
        // Keeps only the newest 30 points; a shorter history is sent whole.
        int start = Math.max(0, points.size() - 30);
        for (int i = start; i < points.size(); i++) {
            HunterMarketWorldState.PricePoint point = points.get(i);
            CompoundTag entry = new CompoundTag();
            entry.putLong("cycle", point.cycle);
            entry.putLong("price", point.price);
            entry.putInt("stock", point.stock);
            entry.putInt("demand", point.demand);
            entry.putInt("volume", point.volume);
            history.add(entry);
        }
        row.put("history", history);

        ListTag recent = new ListTag();
        // The start cycle is clamped at 0 so early cycles don't ask for negative history.
        List<HunterMarketWorldState.Transaction> transactions = market.transactionsFor(state.itemId, Math.max(0L, cycle - 7L));
        int from = Math.max(0, transactions.size() - 8);
        for (int i = from; i < transactions.size(); i++) {
            HunterMarketWorldState.Transaction tx = transactions.get(i);
            CompoundTag entry = new CompoundTag();
            entry.putLong("cycle", tx.cycle);
            entry.putLong("price", tx.price);
            entry.putString("buyer", tx.buyerName);
            entry.putString("seller", tx.sellerName);
            entry.putString("source", tx.source);
            recent.add(entry);
        }
        row.put("recentTrades", recent);
    }

    /**
     * Estimates what one unit of the stack would fetch second-hand. The base is the live official
     * price, else the catalog retail price, else fallbackItemValue. It is scaled by condition,
     * enchantment and rarity, then by 0.58. Empty or null stacks are worth 0; otherwise at least
     * 10 before rounding.
     */
    public static long resaleValue(ItemStack stack, HunterMarketWorldState market) {
        if (stack == null || stack.isEmpty()) return 0L;
        CatalogDefinition def = findCatalog(itemId(stack));
        HunterMarketWorldState.OfficialItem state = market == null ? null : market.getOfficialItem(itemId(stack));
        // Order of preference: live official price when positive, then catalog retail price, then
        // fallback by inferred rank.
        long base = state != null && state.currentPrice > 0L ? state.currentPrice : def != null ? retailBasePrice(stack, def.itemRank(), def.priceFactor()) : fallbackItemValue(stack);
        double condition = 1.0;
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0) {
            // wear is the fraction of durability left; condition then runs from 0.22 when broken
            // to 1.0 when new.
            double wear = Math.max(0.0, Math.min(1.0, (double) (stack.getMaxDamage() - stack.getDamageValue()) / stack.getMaxDamage()));
            condition = 0.22 + 0.78 * wear;
        }
        double enchanted = stack.isEnchanted() ? 1.16 : 1.0;
        double rarity = switch (rarityName(stack)) {
            case "EPIC" -> 1.30;
            case "RARE" -> 1.16;
            case "UNCOMMON" -> 1.06;
            default -> 1.0;
        };
        // Base 10,000 at half wear (0.61), enchanted (1.16), RARE (1.16): 10,000 × 0.61 × 1.16 ×
        // 1.16 × 0.58 ≈ 4,761 before rounding.
        return EconomyBalance.roundMarketPrice(Math.max(10L, Math.round(base * condition * enchanted * rarity * 0.58)));
    }

    /**
     * Decides which stacks may be listed or shown as sellable. Crystals are excluded because they
     * are sold through sellCrystals. Ids whose path contains any of the listed fragments are
     * excluded. Anything else qualifies if it is in the sololeveling namespace, can take damage,
     * or is enchanted.
     */
    public static boolean isPersonalMarketSellable(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (GuildStorageManager.crystalRank(stack) > 0) return false;
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("spawn_egg") || path.contains("debug") || path.contains("creative")) return false;
        if (path.contains("dungeon_key") || path.contains("job_key") || path.contains("class_chooser")) return false;
        if (path.contains("hunter_tablet") || path.contains("hq_planner") || path.contains("storage_linker")) return false;
        // Plain undamageable, unenchanted items from other namespaces are not sellable.
        return "sololeveling".equals(id.getNamespace()) || stack.isDamageableItem() || stack.isEnchanted();
    }

    /**
     * Retail price before market movement: a rank base from 1,500 (E) to 160,000 (S), times the
     * catalog factor (at least 0.02) and a rarity multiplier, with a floor of 40. An A dagger at
     * 1.08, COMMON, gives 65,000 × 1.08 = 70,200 before rounding.
     */
    private static long retailBasePrice(ItemStack stack, String rank, double priceFactor) {
        int score = rankScore(rank);
        long rankBase = switch (score) {
            case 6 -> 160_000L;
            case 5 -> 65_000L;
            case 4 -> 25_000L;
            case 3 -> 10_000L;
            case 2 -> 4_000L;
            default -> 1_500L;
        };
        double rarity = rarityMultiplier(stack);
        // The 0.02 floor on priceFactor and the 40 floor keep even the cheapest consumables priced
        // above zero.
        return EconomyBalance.roundMarketPrice(Math.max(40L, Math.round(rankBase * Math.max(0.02, priceFactor) * rarity)));
    }

    /**
     * Value for items with no official price: a rank base, or for E and unknown ranks, 4 Gold per
     * durability point with a floor of 400 for damageable items and 150 otherwise, then times
     * rarity.
     */
    private static long fallbackItemValue(ItemStack stack) {
        int score = rankScore(inferredRank(stack));
        long base = switch (score) {
            case 6 -> 110_000L;
            case 5 -> 45_000L;
            case 4 -> 18_000L;
            case 3 -> 7_500L;
            case 2 -> 3_000L;
            // inferredRank never returns an unranked value, so E items land here. A damageable E
            // item with maxDamage 250 is worth max(400, 1000) = 1000 before rarity.
            default -> stack.isDamageableItem() ? Math.max(400L, stack.getMaxDamage() * 4L) : 150L;
        };
        return EconomyBalance.roundMarketPrice(Math.round(base * rarityMultiplier(stack)));
    }

    /**
     * Stock ceiling per catalog item. Consumables get 24 + 6 × rank score, so 30 for rank E. Gear
     * ranges from 18 at E to 2 at S, and RARE items lose 1 and EPIC items 2, never below 1.
     */
    private static int maxStock(CatalogDefinition def, ItemStack stack) {
        // Catalog consumables are all rank E, so each has a ceiling of 30.
        if ("CONSUMABLES".equals(def.category())) return 24 + rankScore(def.itemRank()) * 6;
        int base = switch (rankScore(def.itemRank())) {
            case 1 -> 18;
            case 2 -> 14;
            case 3 -> 10;
            case 4 -> 7;
            case 5 -> 4;
            default -> 2;
        };
        // An EPIC S item ends at max(1, 2 − 2) = 1.
        if (stack.getRarity() == net.minecraft.world.item.Rarity.EPIC) base = Math.max(1, base - 2);
        if (stack.getRarity() == net.minecraft.world.item.Rarity.RARE) base = Math.max(1, base - 1);
        return base;
    }

    /**
     * Cycles until the next restock: 1–2 for E and D, 2–4 for C, 3–6 for B, 4–8 for A, and 7–14
     * for S or an unranked item.
     */
    private static int restockDelay(CatalogDefinition def, Random random) {
        int score = rankScore(def.itemRank());
        int min = switch (score) {
            case 1, 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            case 5 -> 4;
            default -> 7;
        };
        int range = switch (score) {
            case 1, 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            case 5 -> 5;
            default -> 8;
        };
        // nextInt bounds are exclusive, so min + nextInt(range) runs from min to min + range − 1.
        return min + random.nextInt(Math.max(1, range));
    }

    /**
     * Catalog roles match the lower-cased hunterClass exactly, so a Hunter with no class is
     * treated as a fighter. Entries with role all match everyone.
     */
    private static boolean npcRoleCompatible(SocietyHunterProfile hunter, CatalogDefinition def) {
        if (hunter == null) return false;
        if (def.roles().contains("all")) return true;
        // A class such as Fighter matches the fighter role because of the lower-casing.
        String role = hunter.hunterClass == null ? "fighter" : hunter.hunterClass.toLowerCase(Locale.ROOT);
        return def.roles().contains(role);
    }

    /**
     * Whether a Hunter would buy a listed item. Items that are not weapons always suit. Weapons
     * must match the role when the catalog knows them, and must rank from one below the Hunter's
     * equipmentTier to one above their rank score. With rank score 3 and tier 4, scores 3 to 4
     * suit.
     */
    private static boolean npcItemCompatible(SocietyHunterProfile hunter, String itemId, String category, String rank) {
        if (hunter == null) return false;
        if (!"WEAPONS".equalsIgnoreCase(category)) return true;
        CatalogDefinition def = findCatalog(itemId);
        if (def != null && !npcRoleCompatible(hunter, def)) return false;
        int score = rankScore(rank);
        int hunterScore = Math.max(1, HunterProgressionRules.rankScore(hunter.rank));
        // Weapons outside the catalog skip the role check and are judged on rank alone.
        return score <= Math.min(6, hunterScore + 1) && score >= Math.max(1, hunter.equipmentTier - 1);
    }

    /**
     * Sorts items into CONSUMABLES, ARMOR, WEAPONS or OTHER by substrings of the registry id,
     * checked in that order, so an id matching both an armor and a weapon word counts as ARMOR.
     */
    private static String category(ItemStack stack) {
        String id = itemId(stack).toLowerCase(Locale.ROOT);
        if (id.contains("potion") || id.contains("holy_water")) return "CONSUMABLES";
        if (id.contains("helmet") || id.contains("chestplate") || id.contains("leggings") || id.contains("boots") || id.contains("armor") || id.contains("cloak")) return "ARMOR";
        if (id.contains("sword") || id.contains("dagger") || id.contains("spear") || id.contains("axe") || id.contains("bow") || id.contains("gun") || id.contains("griamore") || id.contains("hammer")) return "WEAPONS";
        return "OTHER";
    }

    /**
     * Derives a rank letter from markers in the registry id, checking S first down to E, so the
     * higher marker wins. Without a marker, it falls back on rarity: EPIC gives A, RARE gives B,
     * UNCOMMON gives C, and anything else gives E. For example dagger_knight_d ends in _d and is
     * rank D.
     */
    private static String inferredRank(ItemStack stack) {
        String id = itemId(stack).toLowerCase(Locale.ROOT);
        if (id.contains("s_tier") || id.contains("stier") || id.contains("_s_") || id.endsWith("_s") || id.contains("goliath") || id.contains("kamish") || id.contains("demon_king") || id.contains("igrislongsword")) return "S";
        if (id.contains("a_tier") || id.contains("_a_") || id.endsWith("_a") || id.contains("baruka") || id.contains("kasaka_awakened") || id.contains("mythic")) return "A";
        if (id.contains("b_tier") || id.contains("_b_") || id.endsWith("_b")) return "B";
        if (id.contains("c_tier") || id.contains("_c_") || id.endsWith("_c")) return "C";
        if (id.contains("d_tier") || id.contains("_d_") || id.endsWith("_d")) return "D";
        if (id.contains("e_tier") || id.contains("_e_") || id.endsWith("_e")) return "E";
        // Ids without a rank marker, such as mana_gun, fall back to item rarity.
        if (stack.getRarity() == net.minecraft.world.item.Rarity.EPIC) return "A";
        if (stack.getRarity() == net.minecraft.world.item.Rarity.RARE) return "B";
        if (stack.getRarity() == net.minecraft.world.item.Rarity.UNCOMMON) return "C";
        return "E";
    }

    /**
     * Durability left, as a whole percent from 0 to 100; stacks that cannot take damage count as
     * 100.
     */
    private static int conditionPercent(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem() || stack.getMaxDamage() <= 0) return 100;
        return clamp((int) Math.round(100.0 * (stack.getMaxDamage() - stack.getDamageValue()) / stack.getMaxDamage()), 0, 100);
    }

    /**
     * Sets damage so the item shows the given condition. Condition 72 on maxDamage 250 gives
     * damage round(250 × 0.28) = 70.
     */
    private static void applyCondition(ItemStack stack, int conditionPercent) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem() || stack.getMaxDamage() <= 0) return;
        int clamped = clamp(conditionPercent, 1, 100);
        // Condition is first clamped to at least 1, so a listed item is never delivered at zero
        // durability.
        int damage = (int) Math.round(stack.getMaxDamage() * (1.0 - clamped / 100.0));
        // Damage is capped at maxDamage − 1, one short of breaking.
        stack.setDamageValue(clamp(damage, 0, Math.max(0, stack.getMaxDamage() - 1)));
    }

    /**
     * Price multiplier by rarity: 2.35 EPIC, 1.70 RARE, 1.25 UNCOMMON, 1.0 otherwise and for empty
     * stacks.
     */
    private static double rarityMultiplier(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 1.0;
        if (stack.getRarity() == net.minecraft.world.item.Rarity.EPIC) return 2.35;
        if (stack.getRarity() == net.minecraft.world.item.Rarity.RARE) return 1.70;
        if (stack.getRarity() == net.minecraft.world.item.Rarity.UNCOMMON) return 1.25;
        return 1.0;
    }

    /**
     * The enum name of the rarity, or COMMON for empty stacks; the resale and listing code switch
     * on these names.
     */
    private static String rarityName(ItemStack stack) {
        return stack == null || stack.isEmpty() || stack.getRarity() == null ? "COMMON" : stack.getRarity().name();
    }

    /**
     * Quality for a freshly bought NPC weapon: EPIC 88–100, RARE 72–88, UNCOMMON 55–72, anything
     * else 38–60.
     */
    private static int qualityForRarity(net.minecraft.world.item.Rarity rarity, Random random) {
        if (rarity == net.minecraft.world.item.Rarity.EPIC) return 88 + random.nextInt(13);
        if (rarity == net.minecraft.world.item.Rarity.RARE) return 72 + random.nextInt(17);
        if (rarity == net.minecraft.world.item.Rarity.UNCOMMON) return 55 + random.nextInt(18);
        return 38 + random.nextInt(23);
    }

    /**
     * Fixed quality for a rarity name, case-insensitive; null and unknown names give 45.
     */
    private static int rarityQuality(String rarity) {
        if (rarity == null) return 45;
        return switch (rarity.toUpperCase(Locale.ROOT)) {
            case "EPIC" -> 92;
            case "RARE" -> 78;
            case "UNCOMMON" -> 62;
            default -> 45;
        };
    }

    /**
     * Quality 75 gives RARE. Below 54 the item's own rarity name is used, or COMMON without one.
     */
    private static String rarityFromQuality(int quality, net.minecraft.world.item.Rarity fallback) {
        if (quality >= 88) return "EPIC";
        if (quality >= 70) return "RARE";
        if (quality >= 54) return "UNCOMMON";
        return fallback == null ? "COMMON" : fallback.name();
    }

    /**
     * Registry id as namespace:path; empty stacks and unregistered items map to minecraft:air.
     */
    private static String itemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "minecraft:air";
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "minecraft:air" : id.toString();
    }

    /**
     * Item id of the crystal for ranks 1..6; any other rank gives an empty string.
     */
    private static String crystalItemId(int rank) {
        return switch (rank) {
            case 1 -> "sololeveling:mana_crystal_e";
            case 2 -> "sololeveling:mana_crystal_d";
            case 3 -> "sololeveling:mana_crystal_c";
            case 4 -> "sololeveling:mana_crystal_b";
            case 5 -> "sololeveling:mana_crystal_a";
            case 6 -> "sololeveling:mana_crystal_s";
            default -> "";
        };
    }

    /**
     * Builds a one-item stack for an id, or ItemStack.EMPTY when the id cannot be parsed or is not
     * registered. Callers test isEmpty to skip such entries.
     */
    private static ItemStack stackFor(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId == null ? "" : itemId);
        if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Takes one unit from the first slot whose item has the same registry id as template. Data
     * components are not compared, and nothing happens if no slot matches.
     */
    private static void removeOneMatching(ServerPlayer player, ItemStack template) {
        if (player == null || template == null || template.isEmpty()) return;
        ResourceLocation templateId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(template.getItem());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (templateId != null && templateId.equals(id)) {
                stack.shrink(1);
                return;
            }
        }
    }

    /**
     * Catalog lookup that ignores case and surrounding spaces in the argument; null or unknown ids
     * give null.
     */
    private static CatalogDefinition findCatalog(String itemId) {
        if (itemId == null) return null;
        for (CatalogDefinition def : CATALOG) if (def.itemId().equalsIgnoreCase(itemId.trim())) return def;
        return null;
    }

    /**
     * Counts the profile's OPEN listings, skipping null entries.
     */
    private static int openListingCount(SocietyPlayerProfile profile) {
        int count = 0;
        for (PlayerMarketListing listing : profile.marketListings()) if (listing != null && "OPEN".equals(listing.status)) count++;
        return count;
    }

    /**
     * Maps rank letters to scores S=6 down to E=1, after trimming and upper-casing; null or any
     * other text scores 0.
     */
    private static int rankScore(String rank) {
        if (rank == null) return 0;
        return switch (rank.trim().toUpperCase(Locale.ROOT)) {
            case "S" -> 6;
            case "A" -> 5;
            case "B" -> 4;
            case "C" -> 3;
            case "D" -> 2;
            case "E" -> 1;
            default -> 0;
        };
    }

    /**
     * Labels demand: 82+ very high, 65+ high, 42+ normal, 24+ low, anything lower very low.
     */
    private static String demandLabel(int demand) {
        if (demand >= 82) return "VERY HIGH";
        if (demand >= 65) return "HIGH";
        if (demand >= 42) return "NORMAL";
        if (demand >= 24) return "LOW";
        return "VERY LOW";
    }

    /**
     * Labels the change returned by changeSince: ±8 or beyond is fast, ±2 or beyond is rising or
     * falling, and anything between is stable.
     */
    private static String trendLabel(double change) {
        if (change >= 8.0) return "RISING FAST";
        if (change >= 2.0) return "RISING";
        if (change <= -8.0) return "FALLING FAST";
        if (change <= -2.0) return "FALLING";
        return "STABLE";
    }

    /**
     * First 8 hex digits of the UUID with dashes removed; the lookups by short id match against
     * this form. A null id gives an empty string.
     */
    private static String shortId(UUID id) {
        return id == null ? "" : id.toString().replace("-", "").substring(0, 8);
    }

    /**
     * Inclusive clamp; it assumes min ≤ max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * One catalog entry. roleCsv holds lower-case roles separated by commas, or all.
     */
    private record CatalogDefinition(String itemId, String category, String itemRank, double priceFactor, String roleCsv) {
        /**
         * Splits roleCsv on commas after lower-casing, so fighter,tanker gives two roles; a null
         * or blank value means all.
         */
        List<String> roles() {
            if (roleCsv == null || roleCsv.isBlank()) return List.of("all");
            return List.of(roleCsv.toLowerCase(Locale.ROOT).split(","));
        }
    }
}

/*
 * Holds the market's world-level state and converts it to and from NBT: official items keyed by
 * lowercased id, NPC listings keyed by UUID, and a rolling transaction log. Each collection is
 * bounded. Listings are capped at 220 by evicting the one with the smallest createdCycle,
 * transactions at 720 by dropping the oldest, and each item's price history at 60 points. load
 * builds a fresh state from a tag and drops items with blank ids and every listing whose status is
 * not OPEN, so a save followed by a load can shrink the listings. All times are cycle counts that
 * callers supply.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HunterMarketWorldState {
    /**
     * Upper bound on the transaction log; addTransaction trims from the front once it is passed,
     * so the log keeps the 720 most recently added entries.
     */
    private static final int MAX_TRANSACTIONS = 720;
    /**
     * Per-item cap on price history, enforced inside OfficialItem.addHistory.
     */
    private static final int MAX_PRICE_POINTS = 60;

    /**
     * Keys are lowercased ids both on create and on load, so every lookup must lowercase too.
     * LinkedHashMap keeps insertion order, which save writes out and load restores.
     */
    private final Map<String, OfficialItem> officialItems = new LinkedHashMap<>();
    /**
     * Iteration follows insertion order, but eviction in putNpcListing picks by createdCycle, not
     * by this order.
     */
    private final Map<UUID, NpcListing> npcListings = new LinkedHashMap<>();
    /**
     * Oldest first: new entries are appended at the end and trimming removes index 0.
     */
    private final ArrayList<Transaction> transactions = new ArrayList<>();

    public OfficialItem getOfficialItem(String itemId) {
        // Case-insensitive lookup by lowercasing; unlike getOrCreateOfficialItem it never creates,
        // and it returns null for a null or unknown id.
        return itemId == null ? null : officialItems.get(itemId.toLowerCase());
    }

    public OfficialItem getOrCreateOfficialItem(String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        // The new item is built from the lowercased id, so its itemId field is lowercase as well;
        // a null or blank id returns null and creates nothing.
        return officialItems.computeIfAbsent(itemId.toLowerCase(), OfficialItem::new);
    }

    /**
     * List.copyOf gives unmodifiable snapshots, so changes to the returned collections never reach
     * the state, but the elements are the same mutable objects held in the maps.
     */
    public Collection<OfficialItem> officialItems() { return List.copyOf(officialItems.values()); }
    public Collection<NpcListing> npcListings() { return List.copyOf(npcListings.values()); }

    public NpcListing getNpcListing(UUID id) { return id == null ? null : npcListings.get(id); }

    /**
     * Finds the single OPEN listing whose UUID, with hyphens removed and lowercased, starts with
     * the prefix; hyphens and case in the prefix are ignored as well. A prefix matching two or
     * more open listings is treated as ambiguous and yields null, the same result as no match.
     */
    public NpcListing findNpcListing(String prefix) {
        if (prefix == null || prefix.isBlank()) return null;
        String wanted = prefix.replace("-", "").toLowerCase();
        NpcListing found = null;
        for (NpcListing listing : npcListings.values()) {
            // Only status is checked here, not expiresCycle, so a listing past its expiry that
            // still says OPEN can match.
            if (listing == null || !"OPEN".equals(listing.status)) continue;
            String id = listing.id.toString().replace("-", "").toLowerCase();
            if (id.startsWith(wanted)) {
                // A second hit means the prefix is not unique, so the search stops without
                // choosing either one.
                if (found != null) return null;
                found = listing;
            }
        }
        return found;
    }

    public void putNpcListing(NpcListing listing) {
        if (listing == null || listing.id == null) return;
        npcListings.put(listing.id, listing);
        // Evicts the listing with the smallest createdCycle until at most 220 remain. Stream.min
        // keeps the first of equal minima, so ties go to the earliest in map order, and the
        // listing just added is evicted itself if its createdCycle is the lowest.
        while (npcListings.size() > 220) {
            UUID oldest = npcListings.values().stream()
                    .min(Comparator.comparingLong(it -> it.createdCycle))
                    .map(it -> it.id)
                    .orElse(null);
            if (oldest == null) break;
            npcListings.remove(oldest);
        }
    }

    public void removeNpcListing(UUID id) {
        if (id != null) npcListings.remove(id);
    }

    public void addTransaction(Transaction transaction) {
        if (transaction == null) return;
        transactions.add(transaction);
        while (transactions.size() > MAX_TRANSACTIONS) transactions.remove(0);
    }

    /**
     * Returns, in log order, the transactions whose itemId equals the given id ignoring case and
     * whose cycle is at or after sinceCycle. The result is an unmodifiable copy, and it is empty
     * for a null or blank id. Only entries still inside the 720-entry log can be found.
     */
    public List<Transaction> transactionsFor(String itemId, long sinceCycle) {
        if (itemId == null || itemId.isBlank()) return List.of();
        ArrayList<Transaction> result = new ArrayList<>();
        for (Transaction transaction : transactions) {
            if (transaction == null) continue;
            if (!itemId.equalsIgnoreCase(transaction.itemId)) continue;
            if (transaction.cycle < sinceCycle) continue;
            result.add(transaction);
        }
        return List.copyOf(result);
    }

    /**
     * Writes the three collections in their current order under fixed keys that load reads back.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag items = new ListTag();
        for (OfficialItem item : officialItems.values()) items.add(item.save());
        tag.put("officialItems", items);
        ListTag listings = new ListTag();
        for (NpcListing listing : npcListings.values()) listings.add(listing.save());
        tag.put("npcListings", listings);
        ListTag trades = new ListTag();
        for (Transaction transaction : transactions) trades.add(transaction.save());
        tag.put("transactions", trades);
        return tag;
    }

    /**
     * Builds a new state from a tag written by save; a null tag or absent keys leave the matching
     * collections empty.
     */
    public static HunterMarketWorldState load(CompoundTag tag) {
        HunterMarketWorldState state = new HunterMarketWorldState();
        if (tag == null) return state;

        // 9 is the NBT list type and 10 the compound type, so a key stored as any other tag type
        // is ignored.
        if (tag.contains("officialItems", 9)) {
            ListTag list = tag.getList("officialItems", 10);
            for (int i = 0; i < list.size(); i++) {
                OfficialItem item = OfficialItem.load(list.getCompound(i));
                // Re-keyed by the lowercased id; a later entry with the same id replaces an
                // earlier one.
                if (item != null && !item.itemId.isBlank()) state.officialItems.put(item.itemId.toLowerCase(), item);
            }
        }

        if (tag.contains("npcListings", 9)) {
            ListTag list = tag.getList("npcListings", 10);
            for (int i = 0; i < list.size(); i++) {
                NpcListing listing = NpcListing.load(list.getCompound(i));
                // Any status other than OPEN is dropped here, so closed listings last only until
                // the next save and load.
                if (listing != null && listing.id != null && "OPEN".equals(listing.status)) {
                    state.npcListings.put(listing.id, listing);
                }
            }
        }

        if (tag.contains("transactions", 9)) {
            ListTag list = tag.getList("transactions", 10);
            // Going through addTransaction applies the 720 cap to loaded data too, keeping the
            // last 720 entries of the saved list.
            for (int i = 0; i < list.size(); i++) state.addTransaction(Transaction.load(list.getCompound(i)));
        }
        return state;
    }

    /**
     * Mutable market record for one item. The numeric fields are public and set by callers, while
     * history is private and changes only through addHistory.
     */
    public static final class OfficialItem {
        public final String itemId;
        public long basePrice;
        public long currentPrice;
        public int stock;
        public int maxStock;
        /**
         * Clamped to 0..100 on save and load, not when assigned.
         */
        public int demand;
        public int dayVolume;
        public long lastRestockCycle;
        public long nextRestockCycle;
        public long lastUpdateCycle;
        private final ArrayList<PricePoint> history = new ArrayList<>();

        /**
         * A null id becomes an empty string.
         */
        public OfficialItem(String itemId) { this.itemId = itemId == null ? "" : itemId; }
        public List<PricePoint> history() { return List.copyOf(history); }

        /**
         * Appends a point, or replaces the last point when it has the same cycle. Adding two
         * points for cycle 7 in a row leaves one cycle-7 point holding the second. Only the last
         * point is compared, so a point whose cycle matches an earlier one is appended rather than
         * merged. The list is then trimmed from the front to 60 points.
         */
        public void addHistory(PricePoint point) {
            if (point == null) return;
            if (!history.isEmpty() && history.get(history.size() - 1).cycle == point.cycle) {
                history.set(history.size() - 1, point);
            } else {
                history.add(point);
            }
            while (history.size() > MAX_PRICE_POINTS) history.remove(0);
        }

        /**
         * Rounded mean price of the points with cycle at or after sinceCycle, falling back to
         * currentPrice when none qualify. Example: points (cycle 5, price 10), (6, 11), (7, 13)
         * with sinceCycle 6 give (11 + 13) / 2 = 12.
         */
        public long averagePriceSince(long sinceCycle) {
            long total = 0;
            int count = 0;
            for (PricePoint point : history) {
                if (point.cycle < sinceCycle) continue;
                total += Math.max(0, point.price);
                count++;
            }
            return count <= 0 ? Math.max(0, currentPrice) : Math.max(0, Math.round((double) total / count));
        }

        /**
         * Sums volume over the points with cycle at or after sinceCycle; returns 0 when none
         * qualify.
         */
        public int volumeSince(long sinceCycle) {
            int total = 0;
            for (PricePoint point : history) {
                if (point.cycle >= sinceCycle) total += Math.max(0, point.volume);
            }
            return total;
        }

        /**
         * Percentage change from the first point at or after sinceCycle to currentPrice, which
         * relies on history being in cycle order. Returns 0 when no point qualifies or either
         * price is 0. Example: first price 80 and currentPrice 100 give (100 - 80) * 100 / 80 =
         * 25.0.
         */
        public double changeSince(long sinceCycle) {
            PricePoint first = null;
            for (PricePoint point : history) {
                if (point.cycle >= sinceCycle) {
                    first = point;
                    break;
                }
            }
            if (first == null || first.price <= 0 || currentPrice <= 0) return 0D;
            return ((double) (currentPrice - first.price) * 100D) / (double) first.price;
        }

        /**
         * Negative counters are written as 0 and demand is clamped to 0..100, while the in-memory
         * values stay as they are.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("itemId", itemId);
            tag.putLong("basePrice", Math.max(0, basePrice));
            tag.putLong("currentPrice", Math.max(0, currentPrice));
            tag.putInt("stock", Math.max(0, stock));
            tag.putInt("maxStock", Math.max(0, maxStock));
            tag.putInt("demand", clamp(demand));
            tag.putInt("dayVolume", Math.max(0, dayVolume));
            tag.putLong("lastRestockCycle", lastRestockCycle);
            tag.putLong("nextRestockCycle", nextRestockCycle);
            tag.putLong("lastUpdateCycle", lastUpdateCycle);
            ListTag points = new ListTag();
            for (PricePoint point : history) points.add(point.save());
            tag.put("history", points);
            return tag;
        }

        /**
         * Reverses save with the same clamping; history is replayed through addHistory, so it is
         * trimmed to 60 points and neighbouring same-cycle points merge.
         */
        public static OfficialItem load(CompoundTag tag) {
            if (tag == null) return null;
            OfficialItem item = new OfficialItem(tag.getString("itemId"));
            item.basePrice = Math.max(0, tag.getLong("basePrice"));
            item.currentPrice = Math.max(0, tag.getLong("currentPrice"));
            item.stock = Math.max(0, tag.getInt("stock"));
            item.maxStock = Math.max(0, tag.getInt("maxStock"));
            item.demand = clamp(tag.getInt("demand"));
            item.dayVolume = Math.max(0, tag.getInt("dayVolume"));
            item.lastRestockCycle = tag.getLong("lastRestockCycle");
            item.nextRestockCycle = tag.getLong("nextRestockCycle");
            item.lastUpdateCycle = tag.getLong("lastUpdateCycle");
            if (tag.contains("history", 9)) {
                ListTag points = tag.getList("history", 10);
                for (int i = 0; i < points.size(); i++) item.addHistory(PricePoint.load(points.getCompound(i)));
            }
            return item;
        }
    }

    /**
     * Immutable snapshot of an item at one cycle. The constructor floors price, stock and volume
     * at 0 and clamps demand to 0..100, so load needs no checks of its own.
     */
    public static final class PricePoint {
        public final long cycle;
        public final long price;
        public final int stock;
        public final int demand;
        public final int volume;

        public PricePoint(long cycle, long price, int stock, int demand, int volume) {
            this.cycle = cycle;
            this.price = Math.max(0, price);
            this.stock = Math.max(0, stock);
            this.demand = clamp(demand);
            this.volume = Math.max(0, volume);
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("cycle", cycle);
            tag.putLong("price", price);
            tag.putInt("stock", stock);
            tag.putInt("demand", demand);
            tag.putInt("volume", volume);
            return tag;
        }

        public static PricePoint load(CompoundTag tag) {
            return new PricePoint(tag.getLong("cycle"), tag.getLong("price"), tag.getInt("stock"), tag.getInt("demand"), tag.getInt("volume"));
        }
    }

    /**
     * Mutable listing with a fixed id; the string fields start with defaults, and save and load
     * substitute the same defaults for null or missing values.
     */
    public static final class NpcListing {
        public final UUID id;
        public UUID sellerHunterId;
        public UUID sellerGuildId;
        public String sellerName = "Hunter";
        public String sellerGuildName = "Independent";
        public String itemId = "";
        public String displayName = "Item";
        public String rarity = "COMMON";
        public String category = "OTHER";
        public String itemRank = "E";
        public int condition = 100;
        public long askingPrice;
        public long createdCycle;
        public long expiresCycle;
        public String status = "OPEN";

        /**
         * A null id gets a random UUID, so a listing's id is never null.
         */
        public NpcListing(UUID id) { this.id = id == null ? UUID.randomUUID() : id; }
        /**
         * True when status is OPEN and either expiresCycle is 0 or less, meaning no expiry, or
         * cycle has not passed it. Expiry is inclusive: with expiresCycle 50, cycle 50 is still
         * open and cycle 51 is not.
         */
        public boolean open(long cycle) { return "OPEN".equals(status) && (expiresCycle <= 0 || cycle <= expiresCycle); }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            if (sellerHunterId != null) tag.putUUID("sellerHunterId", sellerHunterId);
            if (sellerGuildId != null) tag.putUUID("sellerGuildId", sellerGuildId);
            tag.putString("sellerName", sellerName == null ? "Hunter" : sellerName);
            tag.putString("sellerGuildName", sellerGuildName == null ? "Independent" : sellerGuildName);
            tag.putString("itemId", itemId == null ? "" : itemId);
            tag.putString("displayName", displayName == null ? "Item" : displayName);
            tag.putString("rarity", rarity == null ? "COMMON" : rarity);
            tag.putString("category", category == null ? "OTHER" : category);
            tag.putString("itemRank", itemRank == null ? "E" : itemRank);
            // Condition is kept within 1..100 on save, matching the range load enforces.
            tag.putInt("condition", Math.max(1, Math.min(100, condition)));
            tag.putLong("askingPrice", Math.max(0, askingPrice));
            tag.putLong("createdCycle", createdCycle);
            tag.putLong("expiresCycle", expiresCycle);
            tag.putString("status", status == null ? "OPEN" : status);
            return tag;
        }

        public static NpcListing load(CompoundTag tag) {
            // A tag without an id gets a fresh random UUID, so loading the same tag twice yields
            // two different ids.
            NpcListing listing = new NpcListing(tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID());
            listing.sellerHunterId = tag.hasUUID("sellerHunterId") ? tag.getUUID("sellerHunterId") : null;
            listing.sellerGuildId = tag.hasUUID("sellerGuildId") ? tag.getUUID("sellerGuildId") : null;
            listing.sellerName = tag.contains("sellerName") ? tag.getString("sellerName") : "Hunter";
            listing.sellerGuildName = tag.contains("sellerGuildName") ? tag.getString("sellerGuildName") : "Independent";
            listing.itemId = tag.getString("itemId");
            listing.displayName = tag.contains("displayName") ? tag.getString("displayName") : "Item";
            listing.rarity = tag.contains("rarity") ? tag.getString("rarity") : "COMMON";
            listing.category = tag.contains("category") ? tag.getString("category") : "OTHER";
            listing.itemRank = tag.contains("itemRank") ? tag.getString("itemRank") : "E";
            // A missing condition means 100; any stored value is clamped into 1..100.
            listing.condition = Math.max(1, Math.min(100, tag.contains("condition") ? tag.getInt("condition") : 100));
            listing.askingPrice = Math.max(0, tag.getLong("askingPrice"));
            listing.createdCycle = tag.getLong("createdCycle");
            listing.expiresCycle = tag.getLong("expiresCycle");
            listing.status = tag.contains("status") ? tag.getString("status") : "OPEN";
            return listing;
        }
    }

    /**
     * Immutable record of one sale. The constructor floors price at 0 and quantity at 1, and
     * replaces null strings with defaults.
     */
    public static final class Transaction {
        public final long cycle;
        public final String itemId;
        public final long price;
        public final int quantity;
        public final String buyerName;
        public final String sellerName;
        public final String source;

        public Transaction(long cycle, String itemId, long price, int quantity, String buyerName, String sellerName, String source) {
            this.cycle = cycle;
            this.itemId = itemId == null ? "" : itemId;
            this.price = Math.max(0, price);
            this.quantity = Math.max(1, quantity);
            this.buyerName = buyerName == null ? "Buyer" : buyerName;
            this.sellerName = sellerName == null ? "Seller" : sellerName;
            this.source = source == null ? "MARKET" : source;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("cycle", cycle);
            tag.putString("itemId", itemId);
            tag.putLong("price", price);
            tag.putInt("quantity", quantity);
            tag.putString("buyerName", buyerName);
            tag.putString("sellerName", sellerName);
            tag.putString("source", source);
            return tag;
        }

        public static Transaction load(CompoundTag tag) {
            // Missing numeric keys read as 0 through the NBT getters, giving cycle 0 and price 0.
            return new Transaction(tag.getLong("cycle"), tag.getString("itemId"), tag.getLong("price"), Math.max(1, tag.getInt("quantity")), tag.getString("buyerName"), tag.getString("sellerName"), tag.getString("source"));
        }
    }

    /**
     * Shared 0..100 bound for demand in OfficialItem and PricePoint.
     */
    private static int clamp(int value) { return Math.max(0, Math.min(100, value)); }
}

/*
 * Holds one item listed for sale on a market. It stores a copy of the item's NBT, descriptive
 * strings, prices, cycle stamps, a status and a bounded list of buyer offers. New offers only
 * enter through addOffer, which keeps the newest 12. The offer queries check each offer against a
 * given cycle using PlayerMarketOffer.open. save and load round-trip every field through a
 * CompoundTag, filling in the constructor's defaults and clamping numbers on the way.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PlayerMarketListing {
    public final UUID id;
    public CompoundTag stackData;
    public String itemId;
    public String displayName;
    public String rarity;
    public String hunterRank;
    public String category;
    public int count;
    public int damage;
    public int maxDamage;
    public long estimatedValue;
    public long askingPrice;
    public long createdCycle;
    public long lastOfferCycle;
    public String status;
    /**
     * Kept in insertion order with the oldest first; addOffer depends on this to evict from index
     * 0.
     */
    private final List<PlayerMarketOffer> offers = new ArrayList<>();

    public PlayerMarketListing(UUID id) {
        // A null id gets a fresh random UUID, so every listing has an id that save can write.
        this.id = id == null ? UUID.randomUUID() : id;
        this.stackData = new CompoundTag();
        this.itemId = "";
        this.displayName = "Item";
        this.rarity = "COMMON";
        this.hunterRank = "E";
        this.category = "OTHER";
        this.count = 1;
        this.status = "OPEN";
    }

    /**
     * List.copyOf returns an unmodifiable snapshot, so callers cannot add offers past addOffer's
     * cap, and offers added later are not reflected in it.
     */
    public List<PlayerMarketOffer> offers() { return List.copyOf(offers); }
    /**
     * Null offers are ignored. After appending, the oldest entries are dropped until at most 12
     * remain; for example, adding a 13th offer removes the first one added. Ids are not checked
     * for duplicates.
     */
    public void addOffer(PlayerMarketOffer offer) {
        if (offer == null) return;
        offers.add(offer);
        while (offers.size() > 12) offers.remove(0);
    }
    // An ambiguous prefix that matches more than one offer yields null.
    public PlayerMarketOffer findOffer(String idPrefix) {
        if (idPrefix == null || idPrefix.isBlank()) return null;
        // Dashes are stripped and the prefix is lower-cased on both sides, so "AB12-" and "ab12"
        // match the same ids. A blank prefix returns null rather than matching every offer. A full
        // id also matches, since it is a prefix of itself.
        String needle = idPrefix.replace("-", "").toLowerCase();
        PlayerMarketOffer result = null;
        for (PlayerMarketOffer offer : offers) {
            String raw = offer.id.toString().replace("-", "").toLowerCase();
            if (raw.startsWith(needle)) {
                if (result != null) return null;
                result = offer;
            }
        }
        return result;
    }
    /**
     * Counts offers whose status is "OPEN" and that have not expired at the given cycle; it is not
     * the same as offers().size().
     */
    public int openOfferCount(long cycle) {
        int total = 0;
        for (PlayerMarketOffer offer : offers) if (offer.open(cycle)) total++;
        return total;
    }
    public PlayerMarketOffer bestOpenOffer(long cycle) {
        PlayerMarketOffer best = null;
        for (PlayerMarketOffer offer : offers) {
            // The strict > means that on equal amounts the earlier-added offer wins. Returns null
            // when no offer is open at that cycle.
            if (offer.open(cycle) && (best == null || offer.amount > best.amount)) best = offer;
        }
        return best;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        // Null string fields are written as the constructor's defaults. stackData is copied so
        // that later edits to the listing's tag do not alter the saved tag.
        tag.put("stackData", stackData == null ? new CompoundTag() : stackData.copy());
        tag.putString("itemId", itemId == null ? "" : itemId);
        tag.putString("displayName", displayName == null ? "Item" : displayName);
        tag.putString("rarity", rarity == null ? "COMMON" : rarity);
        tag.putString("hunterRank", hunterRank == null ? "E" : hunterRank);
        tag.putString("category", category == null ? "OTHER" : category);
        // Count is floored at 1, and damage, maxDamage and prices are floored at 0; load applies
        // the same clamps. For example, a count of 0 is saved as 1.
        tag.putInt("count", Math.max(1, count));
        tag.putInt("damage", Math.max(0, damage));
        tag.putInt("maxDamage", Math.max(0, maxDamage));
        tag.putLong("estimatedValue", Math.max(0L, estimatedValue));
        tag.putLong("askingPrice", Math.max(0L, askingPrice));
        tag.putLong("createdCycle", createdCycle);
        tag.putLong("lastOfferCycle", lastOfferCycle);
        tag.putString("status", status == null ? "OPEN" : status);
        ListTag list = new ListTag();
        for (PlayerMarketOffer offer : offers) list.add(offer.save());
        tag.put("offers", list);
        return tag;
    }

    public static PlayerMarketListing load(CompoundTag tag) {
        // A tag without an id loads with a new random id, so reloading that tag twice yields two
        // different listings.
        PlayerMarketListing listing = new PlayerMarketListing(tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID());
        listing.stackData = tag.contains("stackData", Tag.TAG_COMPOUND) ? tag.getCompound("stackData").copy() : new CompoundTag();
        listing.itemId = tag.getString("itemId");
        listing.displayName = tag.contains("displayName") ? tag.getString("displayName") : "Item";
        listing.rarity = tag.contains("rarity") ? tag.getString("rarity") : "COMMON";
        listing.hunterRank = tag.contains("hunterRank") ? tag.getString("hunterRank") : "E";
        listing.category = tag.contains("category") ? tag.getString("category") : "OTHER";
        // A missing "count" key reads as 0 and is raised to 1.
        listing.count = Math.max(1, tag.getInt("count"));
        listing.damage = Math.max(0, tag.getInt("damage"));
        listing.maxDamage = Math.max(0, tag.getInt("maxDamage"));
        listing.estimatedValue = Math.max(0L, tag.getLong("estimatedValue"));
        listing.askingPrice = Math.max(0L, tag.getLong("askingPrice"));
        listing.createdCycle = tag.getLong("createdCycle");
        listing.lastOfferCycle = tag.getLong("lastOfferCycle");
        listing.status = tag.contains("status") ? tag.getString("status") : "OPEN";
        if (tag.contains("offers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("offers", Tag.TAG_COMPOUND);
            // Offers go through addOffer, so a saved list longer than 12 is trimmed to its last 12
            // on load.
            for (int i = 0; i < list.size(); i++) listing.addOffer(PlayerMarketOffer.load(list.getCompound(i)));
        }
        return listing;
    }
}

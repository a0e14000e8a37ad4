/*
 * Stores a negotiable offer for Gate rights between a buyer guild and a seller guild, with a
 * status string and an expiry cycle that isOpen checks together. otherGuild finds the counterparty
 * for either side. save and load round-trip the offer; an instance starts with a fresh random id,
 * which load replaces only when the tag holds one.
 */
package com.welrebex.huntersociety.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Saved Gate access offer negotiated between a buyer guild and a seller guild.
 *
 * <p>Tracks the offered amount, the guild that acted last, the negotiation round and the cycle after which
 * the offer is no longer open.</p>
 */
public final class GateRightsOffer {
    public UUID id = UUID.randomUUID();
    public UUID gateId;
    public String gateName = "Gate";
    public int gateRank = 1;
    public UUID buyerGuildId;
    public UUID sellerGuildId;
    public String buyerGuildName = "Buyer";
    public String sellerGuildName = "Seller";
    public long amount;
    public UUID lastActorGuildId;
    public long createdCycle;
    public long updatedCycle;
    public long expiresCycle;
    public int round;
    public String status = "OPEN";

    /**
     * Open only while status is exactly "OPEN" and the cycle has not passed expiresCycle; expiry
     * is inclusive, so with expiresCycle 10 the offer is open at cycle 10 and closed at 11.
     */
    public boolean isOpen(long cycle) { return "OPEN".equals(status) && cycle <= expiresCycle; }

    /**
     * Removing the dashes from the 36-character UUID text leaves 32 hex digits, and the first
     * eight form the short id.
     */
    public String shortId() {
        String raw = id.toString().replace("-", "");
        return raw.substring(0, Math.min(8, raw.length()));
    }

    /**
     * Returns the seller for the buyer and the buyer for the seller. Returns null for a null
     * viewer or a guild outside the offer.
     */
    public UUID otherGuild(UUID viewer) {
        if (viewer == null) {
            return null;
        }
        if (viewer.equals(buyerGuildId)) {
            return sellerGuildId;
        }
        if (viewer.equals(sellerGuildId)) {
            return buyerGuildId;
        }
        return null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        if (gateId != null) {
            tag.putUUID("gateId", gateId);
        }
        tag.putString("gateName", gateName == null ? "Gate" : gateName);
        tag.putInt("gateRank", Math.max(1, Math.min(9, gateRank)));
        if (buyerGuildId != null) {
            tag.putUUID("buyerGuildId", buyerGuildId);
        }
        if (sellerGuildId != null) {
            tag.putUUID("sellerGuildId", sellerGuildId);
        }
        tag.putString("buyerGuildName", buyerGuildName == null ? "Buyer" : buyerGuildName);
        tag.putString("sellerGuildName", sellerGuildName == null ? "Seller" : sellerGuildName);
        tag.putLong("amount", Math.max(0L, amount));
        if (lastActorGuildId != null) {
            tag.putUUID("lastActorGuildId", lastActorGuildId);
        }
        tag.putLong("createdCycle", createdCycle);
        tag.putLong("updatedCycle", updatedCycle);
        tag.putLong("expiresCycle", expiresCycle);
        // Round is written as zero or more, and load clamps it again.
        tag.putInt("round", Math.max(0, round));
        tag.putString("status", status == null ? "OPEN" : status);
        return tag;
    }

    public static GateRightsOffer load(CompoundTag tag) {
        GateRightsOffer offer = new GateRightsOffer();
        if (tag.hasUUID("id")) {
            offer.id = tag.getUUID("id");
        }
        offer.gateId = tag.hasUUID("gateId") ? tag.getUUID("gateId") : null;
        offer.gateName = tag.contains("gateName") ? tag.getString("gateName") : "Gate";
        offer.gateRank = Math.max(1, Math.min(9, tag.getInt("gateRank")));
        offer.buyerGuildId = tag.hasUUID("buyerGuildId") ? tag.getUUID("buyerGuildId") : null;
        offer.sellerGuildId = tag.hasUUID("sellerGuildId") ? tag.getUUID("sellerGuildId") : null;
        offer.buyerGuildName = tag.contains("buyerGuildName") ? tag.getString("buyerGuildName") : "Buyer";
        offer.sellerGuildName = tag.contains("sellerGuildName") ? tag.getString("sellerGuildName") : "Seller";
        offer.amount = Math.max(0L, tag.getLong("amount"));
        offer.lastActorGuildId = tag.hasUUID("lastActorGuildId") ? tag.getUUID("lastActorGuildId") : null;
        // Cycle fields default to 0 when absent, with no -1 sentinel; an OPEN offer loaded without
        // expiresCycle is open only for cycles of 0 or less.
        offer.createdCycle = tag.getLong("createdCycle");
        offer.updatedCycle = tag.getLong("updatedCycle");
        offer.expiresCycle = tag.getLong("expiresCycle");
        offer.round = Math.max(0, tag.getInt("round"));
        offer.status = tag.contains("status") ? tag.getString("status") : "OPEN";
        return offer;
    }
}

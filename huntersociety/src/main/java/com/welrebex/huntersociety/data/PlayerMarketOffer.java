/*
 * Records one buyer's bid: a display name, optional hunter and guild ids, an amount, the cycles it
 * was made and expires, and a status. open decides whether the bid still counts at a given cycle.
 * save writes the two buyer ids only when they are set, and load restores missing ids as null.
 * Both constructor paths apply the same defaults and clamps.
 */
package com.welrebex.huntersociety.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class PlayerMarketOffer {
    public final UUID id;
    public String buyerName;
    public UUID buyerHunterId;   // may be null
    public UUID buyerGuildId;    // may be null
    public long amount;
    public long createdCycle;
    public long expiresCycle;
    public String status;

    /**
     * Delegates to the full constructor with both buyer ids left null.
     */
    public PlayerMarketOffer(UUID id, String buyerName, long amount, long createdCycle, long expiresCycle, String status) {
        this(id, buyerName, null, null, amount, createdCycle, expiresCycle, status);
    }

    public PlayerMarketOffer(UUID id, String buyerName, UUID buyerHunterId, UUID buyerGuildId, long amount, long createdCycle, long expiresCycle, String status) {
        this.id = id == null ? UUID.randomUUID() : id;
        // A null or blank name becomes "Private Buyer". Because load passes getString's empty
        // result for a missing key, saved offers without a name also come back as "Private Buyer".
        this.buyerName = buyerName == null || buyerName.isBlank() ? "Private Buyer" : buyerName;
        this.buyerHunterId = buyerHunterId;
        this.buyerGuildId = buyerGuildId;
        // Negative amounts become 0, and a null or blank status becomes "OPEN".
        this.amount = Math.max(0L, amount);
        this.createdCycle = createdCycle;
        this.expiresCycle = expiresCycle;
        this.status = status == null || status.isBlank() ? "OPEN" : status;
    }

    /**
     * The status must equal "OPEN" exactly, case included. An expiresCycle of 0 or less means the
     * bid never expires; otherwise the last cycle is inclusive. With expiresCycle 10, the bid is
     * open at cycle 10 and closed at cycle 11.
     */
    public boolean open(long cycle) {
        return "OPEN".equals(status) && (expiresCycle <= 0L || cycle <= expiresCycle);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("buyerName", buyerName);
        if (buyerHunterId != null) tag.putUUID("buyerHunterId", buyerHunterId);
        if (buyerGuildId != null) tag.putUUID("buyerGuildId", buyerGuildId);
        tag.putLong("amount", Math.max(0L, amount));
        tag.putLong("createdCycle", createdCycle);
        tag.putLong("expiresCycle", expiresCycle);
        tag.putString("status", status == null ? "OPEN" : status);
        return tag;
    }

    public static PlayerMarketOffer load(CompoundTag tag) {
        UUID id = tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID();
        return new PlayerMarketOffer(id, tag.getString("buyerName"),
                tag.hasUUID("buyerHunterId") ? tag.getUUID("buyerHunterId") : null,
                tag.hasUUID("buyerGuildId") ? tag.getUUID("buyerGuildId") : null,
                Math.max(0L, tag.getLong("amount")), tag.getLong("createdCycle"), tag.getLong("expiresCycle"),
                tag.contains("status") ? tag.getString("status") : "OPEN");
    }
}

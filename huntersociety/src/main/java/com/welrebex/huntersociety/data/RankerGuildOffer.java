/*
 * Represents one guild's recruitment offer, with a signing bonus, a daily salary, an interest
 * score, an expiry cycle and a status. open reports whether the offer can still be acted on at a
 * cycle. save and load round-trip it through a CompoundTag. Both clamp cycles and money to
 * non-negative values and interest to 0..100.
 */
package com.welrebex.huntersociety.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class RankerGuildOffer {
    public UUID id = UUID.randomUUID();
    public UUID guildId;
    public String guildName = "Guild";
    public long createdCycle;
    public long expiresCycle;
    public long signingBonus;
    public long dailySalary;
    public int interest;
    public String status = "OPEN";

    public boolean open(long cycle) {
        // The expiry cycle is inclusive. Because cycles are clamped at 0, an offer expiring at 0
        // counts as open only at cycle 0 or earlier.
        return "OPEN".equals(status) && cycle <= expiresCycle;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // A null id is written as a fresh random UUID on each save; the field itself stays null.
        tag.putUUID("id", id == null ? UUID.randomUUID() : id);
        if (guildId != null) tag.putUUID("guildId", guildId);
        tag.putString("guildName", guildName == null ? "Guild" : guildName);
        tag.putLong("createdCycle", Math.max(0L, createdCycle));
        tag.putLong("expiresCycle", Math.max(0L, expiresCycle));
        tag.putLong("signingBonus", Math.max(0L, signingBonus));
        tag.putLong("dailySalary", Math.max(0L, dailySalary));
        // Interest is clamped to 0..100, so 140 is stored as 100 and -5 as 0.
        tag.putInt("interest", Math.max(0, Math.min(100, interest)));
        tag.putString("status", status == null ? "OPEN" : status);
        return tag;
    }

    public static RankerGuildOffer load(CompoundTag tag) {
        RankerGuildOffer offer = new RankerGuildOffer();
        offer.id = tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID();
        offer.guildId = tag.hasUUID("guildId") ? tag.getUUID("guildId") : null;
        offer.guildName = tag.contains("guildName") ? tag.getString("guildName") : "Guild";
        // Unlike RankerAssignment, negative cycle values are raised to 0 on load.
        offer.createdCycle = Math.max(0L, tag.getLong("createdCycle"));
        offer.expiresCycle = Math.max(0L, tag.getLong("expiresCycle"));
        offer.signingBonus = Math.max(0L, tag.getLong("signingBonus"));
        offer.dailySalary = Math.max(0L, tag.getLong("dailySalary"));
        offer.interest = Math.max(0, Math.min(100, tag.getInt("interest")));
        offer.status = tag.contains("status") ? tag.getString("status") : "OPEN";
        return offer;
    }
}

/*
 * Describes one guild duty assigned to a ranker, with a due cycle, a target gate rank and gold,
 * reputation and fame rewards. Fields are public and start at placeholder values, so a bare
 * instance is already a valid OPEN duty. open checks the status and due date. shortId gives a
 * compact id for display. save and load round-trip the duty through a CompoundTag, clamping the
 * rank and rewards.
 */
package com.welrebex.huntersociety.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class RankerAssignment {
    public UUID id = UUID.randomUUID();
    public UUID guildId;
    public String guildName = "Guild";
    public String type = "RAID";
    public String title = "Guild Duty";
    public String detail = "Complete your assigned guild duty.";
    public String status = "OPEN";
    public long assignedCycle;
    public long dueCycle;
    /**
     * -1 marks a duty that has not been completed. load restores -1 only when the key is absent,
     * so a stored 0 stays distinct from "never completed".
     */
    public long completedCycle = -1L;
    public int targetGateRank = 1;
    public long rewardGold;
    public int rewardReputation;
    public int rewardFame;

    public boolean open(long cycle) {
        // Unlike PlayerMarketOffer.open, a non-positive due cycle has no special meaning. With the
        // default dueCycle of 0, the duty counts as open only while cycle <= 0.
        return "OPEN".equals(status) && cycle <= dueCycle;
    }

    public String shortId() {
        // Yields the first 8 hex characters of the id with dashes removed. The Math.min guard
        // keeps substring in range.
        String raw = id.toString().replace("-", "");
        return raw.substring(0, Math.min(8, raw.length()));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        if (guildId != null) tag.putUUID("guildId", guildId);
        tag.putString("guildName", guildName == null ? "Guild" : guildName);
        tag.putString("type", type == null ? "RAID" : type);
        tag.putString("title", title == null ? "Guild Duty" : title);
        // A null detail is saved as an empty string, and load also uses "" when the key is
        // missing. The default sentence therefore only appears on freshly constructed duties.
        tag.putString("detail", detail == null ? "" : detail);
        tag.putString("status", status == null ? "OPEN" : status);
        tag.putLong("assignedCycle", assignedCycle);
        tag.putLong("dueCycle", dueCycle);
        tag.putLong("completedCycle", completedCycle);
        // The target gate rank is clamped to 1..9 on both save and load; for example, 0 becomes 1
        // and 12 becomes 9.
        tag.putInt("targetGateRank", Math.max(1, Math.min(9, targetGateRank)));
        tag.putLong("rewardGold", Math.max(0L, rewardGold));
        tag.putInt("rewardReputation", Math.max(0, rewardReputation));
        tag.putInt("rewardFame", Math.max(0, rewardFame));
        return tag;
    }

    public static RankerAssignment load(CompoundTag tag) {
        RankerAssignment duty = new RankerAssignment();
        if (tag.hasUUID("id")) duty.id = tag.getUUID("id");
        duty.guildId = tag.hasUUID("guildId") ? tag.getUUID("guildId") : null;
        duty.guildName = tag.contains("guildName") ? tag.getString("guildName") : "Guild";
        duty.type = tag.contains("type") ? tag.getString("type") : "RAID";
        duty.title = tag.contains("title") ? tag.getString("title") : "Guild Duty";
        duty.detail = tag.contains("detail") ? tag.getString("detail") : "";
        duty.status = tag.contains("status") ? tag.getString("status") : "OPEN";
        duty.assignedCycle = tag.getLong("assignedCycle");
        duty.dueCycle = tag.getLong("dueCycle");
        duty.completedCycle = tag.contains("completedCycle") ? tag.getLong("completedCycle") : -1L;
        duty.targetGateRank = Math.max(1, Math.min(9, tag.getInt("targetGateRank")));
        duty.rewardGold = Math.max(0L, tag.getLong("rewardGold"));
        duty.rewardReputation = Math.max(0, tag.getInt("rewardReputation"));
        duty.rewardFame = Math.max(0, tag.getInt("rewardFame"));
        return duty;
    }
}

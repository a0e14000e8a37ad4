/*
 * Records a link between two guilds, its proposer, a status string, a relation score, and the
 * cycles when it was created and last changed, and round-trips it through NBT. The helper methods
 * answer questions from one guild's side: whether that guild is a party, who the other party is,
 * and what the status is. Either guild may sit in slot A or slot B, and the lookups check both.
 */
package com.welrebex.huntersociety.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class GuildPartnership {
    public UUID id = UUID.randomUUID();
    public UUID guildA;
    public UUID guildB;
    public String guildAName = "";
    public String guildBName = "";
    public UUID proposerGuildId;
    public String status = "PENDING";
    /**
     * Relation is kept within 0 to 100 only when the record is saved or loaded; in memory it is
     * not clamped.
     */
    public int relation = 50;
    public long createdCycle;
    public long updatedCycle;

    public boolean involves(final UUID guildId) {
        return guildId != null && (guildId.equals(guildA) || guildId.equals(guildB));
    }

    public UUID otherGuild(final UUID guildId) {
        if (guildId == null) {
            return null;
        }
        if (guildId.equals(guildA)) {
            return guildB;
        }
        if (guildId.equals(guildB)) {
            return guildA;
        }
        return null;
    }

    /**
     * Returns the stored name of the other party, which can be empty. Returns the fixed text
     * Unknown Guild when the given id is null or not a party.
     */
    public String otherGuildName(final UUID guildId) {
        if (guildId == null) {
            return "Unknown Guild";
        }
        if (guildId.equals(guildA)) {
            return guildBName;
        }
        if (guildId.equals(guildB)) {
            return guildAName;
        }
        return "Unknown Guild";
    }

    public boolean active() {
        return "ACTIVE".equals(status);
    }

    public boolean pending() {
        return "PENDING".equals(status);
    }

    /**
     * The first group of a UUID string is 8 hex digits, so this returns that group, for example
     * 123e4567 for an id that starts 123e4567-e89b.
     */
    public String shortId() {
        return id.toString().replace("-", "").substring(0, 8);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        if (guildA != null) {
            tag.putUUID("guildA", guildA);
        }
        if (guildB != null) {
            tag.putUUID("guildB", guildB);
        }
        tag.putString("guildAName", guildAName == null ? "" : guildAName);
        tag.putString("guildBName", guildBName == null ? "" : guildBName);
        if (proposerGuildId != null) {
            tag.putUUID("proposerGuildId", proposerGuildId);
        }
        tag.putString("status", status == null ? "PENDING" : status);
        tag.putInt("relation", Math.max(0, Math.min(100, relation)));
        tag.putLong("createdCycle", createdCycle);
        tag.putLong("updatedCycle", updatedCycle);
        return tag;
    }

    /**
     * A blank or missing status becomes PENDING, but any other text is kept, and then both active
     * and pending return false. Relation defaults to 50 when absent and is clamped, so a stored
     * 140 loads as 100.
     */
    public static GuildPartnership load(final CompoundTag tag) {
        GuildPartnership p = new GuildPartnership();
        if (tag.hasUUID("id")) {
            p.id = tag.getUUID("id");
        }
        if (tag.hasUUID("guildA")) {
            p.guildA = tag.getUUID("guildA");
        }
        if (tag.hasUUID("guildB")) {
            p.guildB = tag.getUUID("guildB");
        }
        p.guildAName = tag.getString("guildAName");
        p.guildBName = tag.getString("guildBName");
        if (tag.hasUUID("proposerGuildId")) {
            p.proposerGuildId = tag.getUUID("proposerGuildId");
        }
        p.status = tag.getString("status");
        if (p.status.isBlank()) {
            p.status = "PENDING";
        }
        p.relation = Math.max(0, Math.min(100, tag.contains("relation") ? tag.getInt("relation") : 50));
        p.createdCycle = tag.getLong("createdCycle");
        p.updatedCycle = tag.getLong("updatedCycle");
        return p;
    }
}

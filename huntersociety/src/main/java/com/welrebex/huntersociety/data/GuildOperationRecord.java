/*
 * Describes one guild operation: the guild, team and gate involved, its type and outcome, rewards,
 * injuries and deaths, and a free note. It converts that data to and from an NBT compound. The
 * public fields are set directly by callers, and only save and load normalize them, so a record in
 * memory can hold nulls or out-of-range numbers until it passes through NBT. Both directions use
 * the same keys and defaults, so a saved record loads back the same apart from those defaults and
 * clamps.
 */
package com.welrebex.huntersociety.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class GuildOperationRecord {
    public UUID id = UUID.randomUUID();

    public UUID guildId;
    public UUID teamId;
    public UUID gateId;

    public String guildName = "Guild";
    public String teamName = "Team";
    public String gateName = "Gate";

    public String type = "RAID";
    public String outcome = "UNKNOWN";

    public int gateRank;
    public long cycle;

    public long xp;
    public long gold;
    public int crystals;

    public int injuries;
    public int deaths;

    public boolean playerAssisted;

    public String note = "";

    /**
     * Null guild, team or gate ids are left out of the tag. Null strings fall back to the field
     * defaults, and numbers are clamped, so an xp of -20 is stored as 0 and a gate rank of 12 as
     * 9.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();

        // A null id still produces a tag with an id, but a newly generated one that is not written
        // back to the field.
        tag.putUUID("id", id == null ? UUID.randomUUID() : id);

        if (guildId != null) {
            tag.putUUID("guildId", guildId);
        }

        if (teamId != null) {
            tag.putUUID("teamId", teamId);
        }

        if (gateId != null) {
            tag.putUUID("gateId", gateId);
        }

        tag.putString("guildName", guildName == null ? "Guild" : guildName);
        tag.putString("teamName", teamName == null ? "Team" : teamName);
        tag.putString("gateName", gateName == null ? "Gate" : gateName);

        tag.putString("type", type == null ? "RAID" : type);
        tag.putString("outcome", outcome == null ? "UNKNOWN" : outcome);

        tag.putInt("gateRank", Math.max(0, Math.min(9, gateRank)));
        tag.putLong("cycle", Math.max(0, cycle));

        tag.putLong("xp", Math.max(0, xp));
        tag.putLong("gold", Math.max(0, gold));
        tag.putInt("crystals", Math.max(0, crystals));

        tag.putInt("injuries", Math.max(0, injuries));
        tag.putInt("deaths", Math.max(0, deaths));

        tag.putBoolean("playerAssisted", playerAssisted);
        tag.putString("note", note == null ? "" : note);

        return tag;
    }

    /**
     * Absent ids stay null and absent strings take the field defaults. Absent numbers read as 0
     * and then pass the same clamps as save, so a stored rank of -3 loads as 0. A string that is
     * present but empty stays empty rather than taking its default.
     */
    public static GuildOperationRecord load(CompoundTag tag) {
        GuildOperationRecord record = new GuildOperationRecord();

        record.id = tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID();

        record.guildId = tag.hasUUID("guildId") ? tag.getUUID("guildId") : null;
        record.teamId = tag.hasUUID("teamId") ? tag.getUUID("teamId") : null;
        record.gateId = tag.hasUUID("gateId") ? tag.getUUID("gateId") : null;

        record.guildName = tag.contains("guildName") ? tag.getString("guildName") : "Guild";
        record.teamName = tag.contains("teamName") ? tag.getString("teamName") : "Team";
        record.gateName = tag.contains("gateName") ? tag.getString("gateName") : "Gate";

        record.type = tag.contains("type") ? tag.getString("type") : "RAID";
        record.outcome = tag.contains("outcome") ? tag.getString("outcome") : "UNKNOWN";

        record.gateRank = Math.max(0, Math.min(9, tag.getInt("gateRank")));
        record.cycle = Math.max(0, tag.getLong("cycle"));

        record.xp = Math.max(0, tag.getLong("xp"));
        record.gold = Math.max(0, tag.getLong("gold"));
        record.crystals = Math.max(0, tag.getInt("crystals"));

        record.injuries = Math.max(0, tag.getInt("injuries"));
        record.deaths = Math.max(0, tag.getInt("deaths"));

        record.playerAssisted = tag.getBoolean("playerAssisted");
        record.note = tag.contains("note") ? tag.getString("note") : "";

        return record;
    }
}

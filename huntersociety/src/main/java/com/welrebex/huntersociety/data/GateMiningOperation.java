/*
 * Holds the saved state of one Gate mining operation: owning guild, billing player, team,
 * position, crystal reserve and stored count, tick and cycle timestamps, session counters and
 * crew. save writes an optional UUID only when it is non-null, clamps the rank to 1..9 and writes
 * negative counts as zero. load applies the same bounds and returns null when the tag lacks a gate
 * id, so callers must handle null.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Saved facility state for one guild-claimed Gate.
 *
 * <p>Holds the assigned crew, the remaining crystal reserve and the crystals already mined and awaiting
 * pickup.</p>
 */
public final class GateMiningOperation {
    public UUID gateId;
    public UUID guildId;
    public UUID billingPlayerId;
    public UUID teamId;
    public String guildName = "Guild";
    public String teamName = "";
    public String gateName = "Gate";
    public int gateRank = 1;
    public int x;
    public int y;
    public int z;
    public boolean active;
    public int reserve;
    public int stored;
    public long claimedAtTick;
    public long lastMineTick;
    /**
     * -1 means no start cycle; save writes it unclamped and load restores -1 when the key is
     * absent.
     */
    public long startCycle = -1L;
    public int sessionCrystals;
    public int sessionAccidents;
    /**
     * The list reference is final but its contents change: setCrew replaces them with filtering,
     * while load appends ids directly.
     */
    public final List<UUID> crewIds = new ArrayList<>();

    public GateMiningOperation(UUID gateId) {
        this.gateId = gateId;
    }

    /**
     * Clears first, so a null argument leaves an empty crew. Nulls and repeats are skipped and
     * first-seen order is kept, for example [A, null, B, A] becomes [A, B]; contains is a linear
     * scan, so the cost grows with the square of the crew size.
     */
    public void setCrew(Collection<UUID> ids) {
        crewIds.clear();
        if (ids == null) {
            return;
        }
        for (UUID id : ids) {
            if (id != null && !crewIds.contains(id)) {
                crewIds.add(id);
            }
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (gateId != null) {
            tag.putUUID("gateId", gateId);
        }
        if (guildId != null) {
            tag.putUUID("guildId", guildId);
        }
        if (billingPlayerId != null) {
            tag.putUUID("billingPlayerId", billingPlayerId);
        }
        if (teamId != null) {
            tag.putUUID("teamId", teamId);
        }
        tag.putString("guildName", guildName == null ? "Guild" : guildName);
        tag.putString("teamName", teamName == null ? "" : teamName);
        tag.putString("gateName", gateName == null ? "Gate" : gateName);
        // Rank is clamped to 1..9 both here and in load, for example 0 is saved as 1 and 12 as 9.
        tag.putInt("gateRank", Math.max(1, Math.min(9, gateRank)));
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        tag.putBoolean("active", active);
        tag.putInt("reserve", Math.max(0, reserve));
        tag.putInt("stored", Math.max(0, stored));
        // Tick timestamps are written as zero or more, while startCycle below keeps its -1
        // sentinel.
        tag.putLong("claimedAtTick", Math.max(0L, claimedAtTick));
        tag.putLong("lastMineTick", Math.max(0L, lastMineTick));
        tag.putLong("startCycle", startCycle);
        tag.putInt("sessionCrystals", Math.max(0, sessionCrystals));
        tag.putInt("sessionAccidents", Math.max(0, sessionAccidents));
        ListTag crew = new ListTag();
        for (UUID hunterId : crewIds) {
            if (hunterId == null) {
                continue;
            }
            CompoundTag row = new CompoundTag();
            row.putUUID("id", hunterId);
            crew.add(row);
        }
        tag.put("crew", crew);
        return tag;
    }

    public static GateMiningOperation load(CompoundTag tag) {
        // Without a gate id the record cannot be keyed, so null is returned instead of a partly
        // filled operation.
        if (tag == null || !tag.hasUUID("gateId")) {
            return null;
        }
        GateMiningOperation operation = new GateMiningOperation(tag.getUUID("gateId"));
        operation.guildId = tag.hasUUID("guildId") ? tag.getUUID("guildId") : null;
        operation.billingPlayerId = tag.hasUUID("billingPlayerId") ? tag.getUUID("billingPlayerId") : null;
        operation.teamId = tag.hasUUID("teamId") ? tag.getUUID("teamId") : null;
        operation.guildName = tag.contains("guildName") ? tag.getString("guildName") : "Guild";
        operation.teamName = tag.contains("teamName") ? tag.getString("teamName") : "";
        operation.gateName = tag.contains("gateName") ? tag.getString("gateName") : "Gate";
        // A missing rank reads as 0 and is clamped up to 1.
        operation.gateRank = Math.max(1, Math.min(9, tag.getInt("gateRank")));
        operation.x = tag.getInt("x");
        operation.y = tag.getInt("y");
        operation.z = tag.getInt("z");
        operation.active = tag.getBoolean("active");
        operation.reserve = Math.max(0, tag.getInt("reserve"));
        operation.stored = Math.max(0, tag.getInt("stored"));
        operation.claimedAtTick = Math.max(0L, tag.getLong("claimedAtTick"));
        operation.lastMineTick = Math.max(0L, tag.getLong("lastMineTick"));
        operation.startCycle = tag.contains("startCycle") ? tag.getLong("startCycle") : -1L;
        operation.sessionCrystals = Math.max(0, tag.getInt("sessionCrystals"));
        operation.sessionAccidents = Math.max(0, tag.getInt("sessionAccidents"));
        // The crew is read only when the key holds a list of compounds. Rows without an id are
        // skipped, and ids are added without the duplicate check that setCrew performs.
        if (tag.contains("crew", 9)) {
            ListTag crew = tag.getList("crew", 10);
            for (int i = 0; i < crew.size(); i++) {
                CompoundTag row = crew.getCompound(i);
                if (row.hasUUID("id")) {
                    operation.crewIds.add(row.getUUID("id"));
                }
            }
        }
        return operation;
    }
}

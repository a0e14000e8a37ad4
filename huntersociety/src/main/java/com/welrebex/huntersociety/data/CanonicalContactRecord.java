/*
 * Tracks one hunter's standing, encounter counters and a capped history, and converts them to and
 * from an NBT compound. Callers change the public fields directly, and save fills in defaults for
 * null strings and writes negative counters as zero. load sends each saved history row back
 * through addHistory, so loaded data gets the same blank filter, trimming and eight-entry cap as
 * live data.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Save-backed contact ledger entry for one known hunter.
 *
 * <p>Keeps relation standing, encounter counters and a short rolling history of the most recent entries.</p>
 */
public final class CanonicalContactRecord {
    public final UUID hunterId;
    public String hunterName;
    public int relationPoints;
    public String relationTier = "ACQUAINTANCE";
    public int encounters;
    public int sharedOperations;
    /**
     * -1 marks a cycle that has not been set yet, and load restores -1 when the key is missing.
     */
    public long firstEncounterCycle = -1L;
    public long lastEncounterCycle = -1L;
    /**
     * Long.MIN_VALUE, not -1, marks a missing game time, and load restores it when the key is
     * absent.
     */
    public long lastEncounterGameTime = Long.MIN_VALUE;
    public long lastSharedOperationCycle = -1L;
    public String lastSharedOperationKey = "";

    /**
     * Oldest entry first; addHistory evicts from the front.
     */
    private final List<HistoryEntry> history = new ArrayList<>();

    public CanonicalContactRecord(UUID hunterId, String hunterName) {
        this.hunterId = hunterId;
        this.hunterName = hunterName == null ? "Unknown Hunter" : hunterName;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot skip the filtering and cap in addHistory.
     */
    public List<HistoryEntry> history() { return List.copyOf(history); }

    /**
     * Null or blank text is dropped, negative cycles become 0 and text is trimmed. Entries are
     * then removed from the front until at most eight remain: adding a ninth entry to a full list
     * evicts index 0.
     */
    public void addHistory(long cycle, String text) {
        if (text == null || text.isBlank()) return;
        history.add(new HistoryEntry(Math.max(0L, cycle), text.trim()));
        while (history.size() > 8) history.remove(0);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("hunterId", hunterId);
        tag.putString("hunterName", hunterName == null ? "Unknown Hunter" : hunterName);
        // Negative counters are written as 0, and load clamps them again, so a tag edited outside
        // the game cannot bring back a negative value.
        tag.putInt("relationPoints", Math.max(0, relationPoints));
        tag.putString("relationTier", relationTier == null || relationTier.isBlank() ? "ACQUAINTANCE" : relationTier);
        tag.putInt("encounters", Math.max(0, encounters));
        tag.putInt("sharedOperations", Math.max(0, sharedOperations));
        tag.putLong("firstEncounterCycle", firstEncounterCycle);
        tag.putLong("lastEncounterCycle", lastEncounterCycle);
        tag.putLong("lastEncounterGameTime", lastEncounterGameTime);
        tag.putLong("lastSharedOperationCycle", lastSharedOperationCycle);
        tag.putString("lastSharedOperationKey", lastSharedOperationKey == null ? "" : lastSharedOperationKey);
        ListTag entries = new ListTag();
        for (HistoryEntry entry : history) {
            CompoundTag row = new CompoundTag();
            row.putLong("cycle", Math.max(0L, entry.cycle()));
            row.putString("text", entry.text());
            entries.add(row);
        }
        tag.put("history", entries);
        return tag;
    }

    public static CanonicalContactRecord load(CompoundTag tag) {
        CanonicalContactRecord record = new CanonicalContactRecord(tag.getUUID("hunterId"), tag.contains("hunterName") ? tag.getString("hunterName") : "Unknown Hunter");
        record.relationPoints = Math.max(0, tag.getInt("relationPoints"));
        // Only a missing key falls back to ACQUAINTANCE on load; a blank saved tier is kept,
        // whereas save replaces it.
        record.relationTier = tag.contains("relationTier") ? tag.getString("relationTier") : "ACQUAINTANCE";
        record.encounters = Math.max(0, tag.getInt("encounters"));
        record.sharedOperations = Math.max(0, tag.getInt("sharedOperations"));
        record.firstEncounterCycle = tag.contains("firstEncounterCycle") ? tag.getLong("firstEncounterCycle") : -1L;
        record.lastEncounterCycle = tag.contains("lastEncounterCycle") ? tag.getLong("lastEncounterCycle") : -1L;
        record.lastEncounterGameTime = tag.contains("lastEncounterGameTime") ? tag.getLong("lastEncounterGameTime") : Long.MIN_VALUE;
        record.lastSharedOperationCycle = tag.contains("lastSharedOperationCycle") ? tag.getLong("lastSharedOperationCycle") : -1L;
        record.lastSharedOperationKey = tag.contains("lastSharedOperationKey") ? tag.getString("lastSharedOperationKey") : "";
        // NBT type 9 is a list and 10 is a compound, so history is read only when the key holds a
        // list. Each row goes through addHistory, so blank rows are skipped and only the last
        // eight survive.
        if (tag.contains("history", 9)) {
            ListTag entries = tag.getList("history", 10);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag row = entries.getCompound(i);
                record.addHistory(row.getLong("cycle"), row.getString("text"));
            }
        }
        return record;
    }

    public record HistoryEntry(long cycle, String text) {}
}

/*
 * Represents one headquarters room as an axis-aligned box with a type, a hunter capacity worked
 * out from its floor area, and the set of hunters assigned to it, saved to and loaded from NBT.
 * setBounds keeps min ≤ max on every axis, which contains, intersects, center and the capacity
 * formulas depend on. Storage rooms take no hunters and instead report how many containers they
 * can hold.
 */
package com.welrebex.huntersociety.data;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class GuildHeadquartersRoom {
    public final UUID id;
    public HeadquartersRoomType type;
    public long minPos;
    public long maxPos;
    public long createdCycle;
    private final LinkedHashSet<UUID> assignedHunters = new LinkedHashSet<>();

    public GuildHeadquartersRoom(UUID id, HeadquartersRoomType type, BlockPos a, BlockPos b, long createdCycle) {
        // A null id gets a random UUID and a null type becomes TRAINING.
        this.id = id == null ? UUID.randomUUID() : id;
        this.type = type == null ? HeadquartersRoomType.TRAINING : type;
        setBounds(a, b);
        this.createdCycle = Math.max(0L, createdCycle);
    }

    public BlockPos min() { return BlockPos.of(minPos); }
    public BlockPos max() { return BlockPos.of(maxPos); }
    /**
     * Integer division truncates toward zero, so x from -3 to 0 gives -1 while x from 0 to 3 gives
     * 1.
     */
    public BlockPos center() {
        BlockPos min = min();
        BlockPos max = max();
        return new BlockPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2, (min.getZ() + max.getZ()) / 2);
    }

    /**
     * A null first corner means the origin and a null second corner makes a one-block room; the
     * corners are then sorted per axis.
     */
    public void setBounds(BlockPos a, BlockPos b) {
        BlockPos first = a == null ? BlockPos.ZERO : a;
        BlockPos second = b == null ? first : b;
        BlockPos min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        BlockPos max = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        this.minPos = min.asLong();
        this.maxPos = max.asLong();
    }

    public boolean contains(BlockPos pos) {
        if (pos == null) return false;
        BlockPos min = min();
        BlockPos max = max();
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /**
     * Both bounds are inclusive, so boxes that only share a face layer still intersect.
     */
    public boolean intersects(BlockPos otherMin, BlockPos otherMax) {
        if (otherMin == null || otherMax == null) return false;
        BlockPos min = min();
        BlockPos max = max();
        return min.getX() <= otherMax.getX() && max.getX() >= otherMin.getX()
                && min.getY() <= otherMax.getY() && max.getY() >= otherMin.getY()
                && min.getZ() <= otherMax.getZ() && max.getZ() >= otherMin.getZ();
    }

    public Set<UUID> assignedHunters() { return Set.copyOf(assignedHunters); }
    public int assignedCount() { return assignedHunters.size(); }

    /**
     * The interior leaves out a one-block wall on each side and ignores height: min (0,0,0) and
     * max (10,4,8) give 9 × 7 = 63.
     */
    public int capacity() {
        BlockPos min = min();
        BlockPos max = max();
        int interiorWidth = Math.max(1, (max.getX() - min.getX()) - 1);
        int interiorDepth = Math.max(1, (max.getZ() - min.getZ()) - 1);
        int floorArea = Math.max(1, interiorWidth * interiorDepth);
        // With floor area 63, a training room holds 63/12 = 5, a dormitory 63/8 = 7; every type
        // but storage holds at least 1.
        return switch (type) {
            case TRAINING -> Math.max(1, Math.min(16, floorArea / 12));
            case INFIRMARY -> Math.max(1, Math.min(12, floorArea / 9));
            case OPERATIONS -> Math.max(1, Math.min(8, floorArea / 16));
            case DORMITORY -> Math.max(1, Math.min(20, floorArea / 8));
            case RECRUITMENT -> Math.max(1, Math.min(6, floorArea / 14));
            case STORAGE -> 0;
        };
    }

    public int storageContainerCapacity() {
        if (type != HeadquartersRoomType.STORAGE) return 0;
        BlockPos min = min();
        BlockPos max = max();
        int interiorWidth = Math.max(1, (max.getX() - min.getX()) - 1);
        int interiorDepth = Math.max(1, (max.getZ() - min.getZ()) - 1);
        int floorArea = Math.max(1, interiorWidth * interiorDepth);
        // Same floor area as capacity with one container per 9 blocks, capped at 16, so 63 gives
        // 7.
        return Math.max(1, Math.min(16, floorArea / 9));
    }

    /**
     * A hunter already assigned counts as fitting, so a full room still accepts them again;
     * storage rooms never accept anyone.
     */
    public boolean hasCapacityFor(UUID hunterId) {
        return type != HeadquartersRoomType.STORAGE
                && hunterId != null && (assignedHunters.contains(hunterId) || assignedHunters.size() < capacity());
    }

    public boolean isAssigned(UUID hunterId) { return hunterId != null && assignedHunters.contains(hunterId); }
    /**
     * Returns false for a hunter already in the set, since the add then changes nothing.
     */
    public boolean assign(UUID hunterId) { return hasCapacityFor(hunterId) && assignedHunters.add(hunterId); }
    public boolean unassign(UUID hunterId) { return hunterId != null && assignedHunters.remove(hunterId); }
    public void clearAssignments() { assignedHunters.clear(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("type", type.name());
        tag.putLong("minPos", minPos);
        tag.putLong("maxPos", maxPos);
        tag.putLong("createdCycle", createdCycle);
        ListTag assigned = new ListTag();
        for (UUID hunterId : assignedHunters) {
            CompoundTag assignedTag = new CompoundTag();
            assignedTag.putUUID("id", hunterId);
            assigned.add(assignedTag);
        }
        tag.put("assignedHunters", assigned);
        return tag;
    }

    public static GuildHeadquartersRoom load(CompoundTag tag) {
        // A missing id gets a new random one, which no earlier reference will match.
        UUID id = tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID();
        HeadquartersRoomType type = HeadquartersRoomType.parse(tag.getString("type"));
        GuildHeadquartersRoom room = new GuildHeadquartersRoom(
                id,
                type,
                BlockPos.of(tag.getLong("minPos")),
                BlockPos.of(tag.getLong("maxPos")),
                tag.getLong("createdCycle")
        );
        // Saved hunters go straight into the set without the capacity check, so assignments load
        // as stored even if the room is now over capacity.
        if (tag.contains("assignedHunters")) {
            ListTag assigned = tag.getList("assignedHunters", 10);
            for (int i = 0; i < assigned.size(); i++) {
                CompoundTag assignedTag = assigned.getCompound(i);
                if (assignedTag.hasUUID("id")) room.assignedHunters.add(assignedTag.getUUID("id"));
            }
        }
        return room;
    }
}

/*
 * Models one guild's headquarters: a computer block in a dimension, the area that counts as inside
 * the base, the rooms laid out there and the storage containers linked to storage rooms, all saved
 * to and loaded from NBT. Area checks go through contains, which uses a cylinder around the
 * computer until defineTerritory sets an axis-aligned box; containsTerritory(a, b) then tests
 * whether a box fits inside it. Redefining or clearing the territory drops every room and link, so
 * the layout must be rebuilt afterwards. Hunter assignments live on the rooms, and assignHunter
 * keeps a hunter in one room at a time by moving them.
 */
package com.welrebex.huntersociety.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class GuildHeadquarters {
    public final UUID guildId;
    public String dimension;
    /**
     * Positions are kept packed with BlockPos.asLong so they save as plain longs; pos(),
     * territoryMin() and territoryMax() unpack them.
     */
    public long computerPos;
    /**
     * Horizontal radius of the cylinder used before a territory is defined; the constructor clamps
     * it to 8..96, so 200 becomes 96 and 3 becomes 8.
     */
    public int radius;
    public boolean online;
    public long establishedCycle;
    public long updatedCycle;
    public UUID establishedBy;
    /**
     * While false, both territory corners hold the computer position and contains falls back to
     * the radius cylinder.
     */
    public boolean territoryDefined;
    public long territoryMinPos;
    public long territoryMaxPos;
    private final List<GuildHeadquartersRoom> rooms = new ArrayList<>();
    /**
     * Packed positions of linked containers; the LinkedHashSet keeps link order for saving and
     * ignores a second link to the same block.
     */
    private final LinkedHashSet<Long> linkedStorageContainers = new LinkedHashSet<>();

    public GuildHeadquarters(UUID guildId, String dimension, BlockPos computerPos, int radius, boolean online, long establishedCycle, UUID establishedBy) {
        this.guildId = guildId;
        this.dimension = dimension == null ? "minecraft:overworld" : dimension;
        this.computerPos = computerPos == null ? BlockPos.ZERO.asLong() : computerPos.asLong();
        this.radius = Math.max(8, Math.min(96, radius));
        this.online = online;
        // Negative cycles become 0, and updatedCycle starts equal to the established cycle.
        this.establishedCycle = Math.max(0L, establishedCycle);
        this.updatedCycle = this.establishedCycle;
        this.establishedBy = establishedBy;
        // The territory corners start collapsed onto the computer block, so they hold a real
        // position even before defineTerritory runs.
        BlockPos initial = computerPos == null ? BlockPos.ZERO : computerPos;
        this.territoryMinPos = initial.asLong();
        this.territoryMaxPos = initial.asLong();
    }

    public BlockPos pos() { return BlockPos.of(computerPos); }

    /**
     * Needs the same dimension and the exact same packed block; a null position never matches.
     */
    public boolean matches(String dimension, BlockPos pos) {
        return pos != null && this.dimension.equals(dimension) && computerPos == pos.asLong();
    }

    public boolean hasTerritory() { return territoryDefined; }
    public BlockPos territoryMin() { return BlockPos.of(territoryMinPos); }
    public BlockPos territoryMax() { return BlockPos.of(territoryMaxPos); }

    /**
     * Corners are normalized per axis, so they may come in any order: (10,70,-5) and (0,60,5) give
     * min (0,60,-5) and max (10,70,5). A null first corner means the computer block, and a null
     * second corner makes a one-block territory.
     */
    public void defineTerritory(BlockPos a, BlockPos b) {
        BlockPos first = a == null ? pos() : a;
        BlockPos second = b == null ? first : b;
        BlockPos min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        BlockPos max = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        this.territoryMinPos = min.asLong();
        this.territoryMaxPos = max.asLong();
        this.territoryDefined = true;
        // Rooms and links were placed against the old area, so they are discarded along with it.
        rooms.clear();
        linkedStorageContainers.clear();
    }

    /**
     * Returns the headquarters to cylinder mode with no rooms or links.
     */
    public void clearLayout() {
        territoryDefined = false;
        territoryMinPos = pos().asLong();
        territoryMaxPos = pos().asLong();
        rooms.clear();
        linkedStorageContainers.clear();
    }

    public boolean contains(String dimension, BlockPos pos) {
        if (pos == null || !this.dimension.equals(dimension)) return false;
        if (territoryDefined) return containsTerritory(pos);
        BlockPos center = pos();
        int dx = pos.getX() - center.getX();
        int dz = pos.getZ() - center.getZ();
        int dy = Math.abs(pos.getY() - center.getY());
        // Vertical reach is 24 blocks each way and the horizontal test uses longs to avoid
        // overflow; with radius 32 and centre (0,64,0), block (20,80,24) gives 400+576=976 ≤ 1024
        // and dy 16 ≤ 24, so it is inside.
        return dy <= 24 && ((long) dx * dx + (long) dz * dz) <= ((long) radius * radius);
    }

    public boolean containsTerritory(BlockPos pos) {
        if (!territoryDefined || pos == null) return false;
        BlockPos min = territoryMin();
        BlockPos max = territoryMax();
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /**
     * The territory is a box, so a box lies inside it exactly when its normalized min and max
     * corners both do.
     */
    public boolean containsTerritory(BlockPos a, BlockPos b) {
        if (!territoryDefined || a == null || b == null) return false;
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        return containsTerritory(min) && containsTerritory(max);
    }

    /**
     * An unmodifiable copy; changes to the layout go through addRoom and removeRoom.
     */
    public Collection<GuildHeadquartersRoom> rooms() { return List.copyOf(rooms); }
    public int roomCount() { return rooms.size(); }

    public int roomCount(HeadquartersRoomType type) {
        if (type == null) return 0;
        int count = 0;
        for (GuildHeadquartersRoom room : rooms) if (room.type == type) count++;
        return count;
    }

    public GuildHeadquartersRoom room(UUID roomId) {
        if (roomId == null) return null;
        for (GuildHeadquartersRoom room : rooms) if (room.id.equals(roomId)) return room;
        return null;
    }

    /**
     * Returns the first room in list order whose box holds the block.
     */
    public GuildHeadquartersRoom roomContaining(BlockPos pos) {
        if (pos == null) return null;
        for (GuildHeadquartersRoom room : rooms) if (room.contains(pos)) return room;
        return null;
    }

    /**
     * Picks the room of that type whose centre has the smallest squared distance to the block;
     * null if none of that type exists.
     */
    public GuildHeadquartersRoom nearestRoom(HeadquartersRoomType type, BlockPos pos) {
        if (type == null || pos == null) return null;
        return rooms.stream()
                .filter(room -> room.type == type)
                .min(Comparator.comparingDouble(room -> distanceSqr(room.center(), pos)))
                .orElse(null);
    }

    /**
     * Corners are normalized first; the overlap test is inclusive, so a room sharing a block layer
     * with another counts as overlapping.
     */
    public boolean roomOverlaps(BlockPos a, BlockPos b) {
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        for (GuildHeadquartersRoom room : rooms) if (room.intersects(min, max)) return true;
        return false;
    }

    public void addRoom(GuildHeadquartersRoom room) {
        // Past 24 rooms, or for null, the room is dropped without any signal to the caller.
        if (room != null && rooms.size() < 24) rooms.add(room);
    }

    public boolean removeRoom(UUID roomId) {
        if (roomId == null) return false;
        GuildHeadquartersRoom removed = room(roomId);
        if (removed == null) return false;
        // The removed room is looked up before removal so its bounds are still available for the
        // unlink step below.
        boolean changed = rooms.removeIf(room -> room.id.equals(roomId));
        if (changed && removed.type == HeadquartersRoomType.STORAGE) {
            // Links to containers inside a removed storage room are dropped with it.
            linkedStorageContainers.removeIf(raw -> removed.contains(BlockPos.of(raw)));
        }
        return changed;
    }

    /**
     * Unpacks the links into an unmodifiable set; Set.copyOf does not keep the insertion order.
     */
    public Set<BlockPos> linkedStorageContainers() {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        for (long raw : linkedStorageContainers) positions.add(BlockPos.of(raw));
        return Set.copyOf(positions);
    }

    public int linkedStorageContainerCount() { return linkedStorageContainers.size(); }

    /**
     * Counts links whose block lies in the room's box; any non-storage room gives 0.
     */
    public int linkedStorageContainerCount(GuildHeadquartersRoom room) {
        if (room == null || room.type != HeadquartersRoomType.STORAGE) return 0;
        int count = 0;
        for (long raw : linkedStorageContainers) if (room.contains(BlockPos.of(raw))) count++;
        return count;
    }

    public boolean isStorageContainerLinked(BlockPos pos) {
        return pos != null && linkedStorageContainers.contains(pos.asLong());
    }

    /**
     * Returns false for null or for a block already linked; only the packed position is recorded.
     */
    public boolean linkStorageContainer(BlockPos pos) {
        return pos != null && linkedStorageContainers.add(pos.asLong());
    }

    public boolean unlinkStorageContainer(BlockPos pos) {
        return pos != null && linkedStorageContainers.remove(pos.asLong());
    }

    public GuildHeadquartersRoom assignedRoom(UUID hunterId) {
        if (hunterId == null) return null;
        for (GuildHeadquartersRoom room : rooms) if (room.isAssigned(hunterId)) return room;
        return null;
    }

    public void unassignHunter(UUID hunterId) {
        if (hunterId == null) return;
        for (GuildHeadquartersRoom room : rooms) room.unassign(hunterId);
    }

    /**
     * Fails for a room not in this headquarters or one without space; otherwise the hunter leaves
     * any previous room and joins the target.
     */
    public boolean assignHunter(UUID hunterId, GuildHeadquartersRoom target) {
        if (hunterId == null || target == null || !rooms.contains(target) || !target.hasCapacityFor(hunterId)) return false;
        GuildHeadquartersRoom previous = assignedRoom(hunterId);
        // Staying in the same room succeeds here, because assign would return false for a hunter
        // already in the set.
        if (previous != null && previous.id.equals(target.id)) return true;
        if (previous != null) previous.unassign(hunterId);
        return target.assign(hunterId);
    }

    /**
     * Differences are taken as longs so squaring far-apart coordinates cannot overflow an int.
     */
    private static double distanceSqr(BlockPos a, BlockPos b) {
        long dx = (long) a.getX() - b.getX();
        long dy = (long) a.getY() - b.getY();
        long dz = (long) a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("guildId", guildId);
        tag.putString("dimension", dimension);
        tag.putLong("computerPos", computerPos);
        tag.putInt("radius", radius);
        tag.putBoolean("online", online);
        tag.putLong("establishedCycle", establishedCycle);
        tag.putLong("updatedCycle", updatedCycle);
        // The creator is optional and written only when known.
        if (establishedBy != null) tag.putUUID("establishedBy", establishedBy);
        tag.putBoolean("territoryDefined", territoryDefined);
        tag.putLong("territoryMinPos", territoryMinPos);
        tag.putLong("territoryMaxPos", territoryMaxPos);
        ListTag roomList = new ListTag();
        for (GuildHeadquartersRoom room : rooms) roomList.add(room.save());
        tag.put("rooms", roomList);
        ListTag linkedContainers = new ListTag();
        for (long raw : linkedStorageContainers) {
            CompoundTag linked = new CompoundTag();
            linked.putLong("pos", raw);
            linkedContainers.add(linked);
        }
        tag.put("linkedStorageContainers", linkedContainers);
        return tag;
    }

    public static GuildHeadquarters load(CompoundTag tag) {
        UUID guildId = tag.getUUID("guildId");
        String dimension = tag.contains("dimension") ? tag.getString("dimension") : "minecraft:overworld";
        BlockPos pos = BlockPos.of(tag.getLong("computerPos"));
        // Older data without a radius gets 32, and every loaded radius passes through the
        // constructor's clamp.
        int radius = tag.contains("radius") ? tag.getInt("radius") : 32;
        long cycle = tag.getLong("establishedCycle");
        UUID by = tag.hasUUID("establishedBy") ? tag.getUUID("establishedBy") : null;
        GuildHeadquarters hq = new GuildHeadquarters(guildId, dimension, pos, radius, tag.contains("online") && tag.getBoolean("online"), cycle, by);
        // updatedCycle is never earlier than the established cycle.
        hq.updatedCycle = Math.max(cycle, tag.getLong("updatedCycle"));
        hq.territoryDefined = tag.contains("territoryDefined") && tag.getBoolean("territoryDefined");
        hq.territoryMinPos = tag.contains("territoryMinPos") ? tag.getLong("territoryMinPos") : pos.asLong();
        hq.territoryMaxPos = tag.contains("territoryMaxPos") ? tag.getLong("territoryMaxPos") : pos.asLong();
        if (tag.contains("rooms")) {
            // 10 is the NBT compound tag type, so getList reads the rooms as compound entries.
            ListTag roomList = tag.getList("rooms", 10);
            for (int i = 0; i < roomList.size(); i++) hq.rooms.add(GuildHeadquartersRoom.load(roomList.getCompound(i)));
        }
        if (tag.contains("linkedStorageContainers")) {
            ListTag linked = tag.getList("linkedStorageContainers", 10);
            for (int i = 0; i < linked.size(); i++) {
                CompoundTag entry = linked.getCompound(i);
                // Entries without a pos key are skipped.
                if (entry.contains("pos")) hq.linkedStorageContainers.add(entry.getLong("pos"));
            }
        }
        return hq;
    }
}

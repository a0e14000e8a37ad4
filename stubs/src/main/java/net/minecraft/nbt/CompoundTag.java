// Stand-in for Minecraft's compound NBT tag: named tags with typed getters that give defaults for absent keys.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep their insertion order here, so getAllKeys, write and toString follow the order of
     * the puts; the game's compound tag uses a hash map, which keeps no such order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public boolean contains(String key) { return tags.containsKey(key); }

    /** True when the key holds a tag of that type; {@link Tag#TAG_ANY_NUMERIC} accepts any number. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        if (tag.getId() == type) return true;
        return type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    public Tag get(String key) { return tags.get(key); }

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void remove(String key) { tags.remove(key); }

    public void putBoolean(String key, boolean value) { tags.put(key, NumericTag.ofByte((byte) (value ? 1 : 0))); }
    public void putByte(String key, byte value) { tags.put(key, NumericTag.ofByte(value)); }
    public void putInt(String key, int value) { tags.put(key, NumericTag.ofInt(value)); }
    public void putLong(String key, long value) { tags.put(key, NumericTag.ofLong(value)); }
    public void putFloat(String key, float value) { tags.put(key, NumericTag.ofFloat(value)); }
    public void putDouble(String key, double value) { tags.put(key, NumericTag.ofDouble(value)); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    /** Stores a UUID as four ints, most significant first. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        int[] parts = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID(((long) parts[0] << 32) | (parts[1] & 0xFFFFFFFFL), ((long) parts[2] << 32) | (parts[3] & 0xFFFFFFFFL));
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag : null;
    }

    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public byte getByte(String key) { NumericTag tag = number(key); return tag == null ? 0 : tag.getAsByte(); }
    public int getInt(String key) { NumericTag tag = number(key); return tag == null ? 0 : tag.getAsInt(); }
    public long getLong(String key) { NumericTag tag = number(key); return tag == null ? 0L : tag.getAsLong(); }
    public float getFloat(String key) { NumericTag tag = number(key); return tag == null ? 0.0F : tag.getAsFloat(); }
    public double getDouble(String key) { NumericTag tag = number(key); return tag == null ? 0.0D : tag.getAsDouble(); }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    /** The compound under the key, or a new empty one (not stored) when absent or of another type. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The list under the key when its elements have the given type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) return list;
        return new ListTag();
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    static CompoundTag readBody(DataInput input, int depth) throws IOException {
        CompoundTag compound = new CompoundTag();
        byte type;
        while ((type = input.readByte()) != TAG_END) {
            String key = input.readUTF();
            compound.tags.put(key, Tag.readPayload(type, input, depth + 1));
        }
        return compound;
    }

    @Override
    public boolean equals(Object other) { return other instanceof CompoundTag tag && tag.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Gives the map's own text here, for example {a=...}, whereas the game's compound tag prints
     * SNBT text.
     */
    @Override
    public String toString() { return tags.toString(); }
}

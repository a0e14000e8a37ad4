// Stand-in for Minecraft's list NBT tag: a mutable list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte elementType = TAG_END;

    public ListTag() {
    }

    public byte getElementType() { return elementType; }

    @Override
    public Tag get(int index) { return items.get(index); }

    @Override
    public int size() { return items.size(); }

    @Override
    public Tag set(int index, Tag tag) {
        accept(tag);
        return items.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag);
        items.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = items.remove(index);
        if (items.isEmpty()) elementType = TAG_END;
        return removed;
    }

    private void accept(Tag tag) {
        if (tag == null) throw new NullPointerException("tag");
        if (elementType == TAG_END) elementType = tag.getId();
        else if (elementType != tag.getId()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
    }

    /** The compound at the index, or an empty compound when it is absent or of another type. */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag tag) return tag;
        return new CompoundTag();
    }

    /** The string at the index, or "" when it is absent or of another type. */
    public String getString(int index) {
        // A tag of another type gives "" here, while Minecraft returns that tag's text form.
        if (index >= 0 && index < items.size() && items.get(index) instanceof StringTag tag) return tag.getAsString();
        return "";
    }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : items) copy.add(tag.copy());
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(items.isEmpty() ? TAG_END : elementType);
        output.writeInt(items.size());
        for (Tag tag : items) tag.write(output);
    }

    static ListTag readBody(DataInput input, int depth) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        if (size < 0) throw new IOException("Negative NBT list size");
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) list.add(Tag.readPayload(type, input, depth + 1));
        return list;
    }
}

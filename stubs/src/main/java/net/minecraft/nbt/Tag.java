// Stand-in for Minecraft's NBT tag type (net.minecraft.nbt.Tag): type ids and the binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Matches any numeric tag in {@link CompoundTag#contains(String, int)}. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    void write(DataOutput output) throws IOException;

    default String getAsString() {
        // A byte tag holding 5 gives "5" here, while Minecraft's text form gives "5b".
        return toString();
    }

    /** Reads the payload of a tag whose type id has already been read. */
    static Tag readPayload(byte id, DataInput input, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (id) {
            case TAG_BYTE: return NumericTag.ofByte(input.readByte());
            case TAG_SHORT: return NumericTag.ofShort(input.readShort());
            case TAG_INT: return NumericTag.ofInt(input.readInt());
            case TAG_LONG: return NumericTag.ofLong(input.readLong());
            case TAG_FLOAT: return NumericTag.ofFloat(input.readFloat());
            case TAG_DOUBLE: return NumericTag.ofDouble(input.readDouble());
            case TAG_STRING: return StringTag.valueOf(input.readUTF());
            case TAG_INT_ARRAY: {
                int[] values = new int[input.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = input.readInt();
                return new IntArrayTag(values);
            }
            case TAG_LIST: return ListTag.readBody(input, depth);
            case TAG_COMPOUND: return CompoundTag.readBody(input, depth);
            // Byte-array and long-array ids, though defined above, fail here, while Minecraft
            // reads both.
            default: throw new IOException("Unsupported NBT tag id " + id);
        }
    }
}

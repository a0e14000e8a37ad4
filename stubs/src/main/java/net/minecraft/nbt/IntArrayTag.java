// Stand-in for Minecraft's int-array NBT tag (the form a UUID is stored in).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values.clone();
    }

    /**
     * Returns a copy, so edits to the result never reach the tag; Minecraft's tag hands back its
     * own array.
     */
    public int[] getAsIntArray() { return values.clone(); }

    @Override
    public byte getId() { return TAG_INT_ARRAY; }

    @Override
    public Tag copy() { return new IntArrayTag(values); }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(values.length);
        for (int value : values) output.writeInt(value);
    }

    @Override
    public boolean equals(Object other) { return other instanceof IntArrayTag tag && Arrays.equals(tag.values, values); }

    @Override
    public int hashCode() { return Arrays.hashCode(values); }

    @Override
    public String toString() { return Arrays.toString(values); }
}

// Stand-in for Minecraft's network byte buffer: a growable byte array with a read index, VarInt/VarLong,
// length-limited UTF-8 strings and NBT in its binary form.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    private byte[] bytes;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        bytes = new byte[64];
    }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] data) {
        bytes = data.clone();
        writerIndex = data.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    /** The bytes not read yet. */
    public byte[] toByteArray() { return Arrays.copyOfRange(bytes, readerIndex, writerIndex); }

    public FriendlyByteBuf writeByte(int value) {
        ensureWritable(1);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] data) {
        ensureWritable(data.length);
        System.arraycopy(data, 0, bytes, writerIndex, data.length);
        writerIndex += data.length;
        return this;
    }

    public byte readByte() {
        if (readableBytes() < 1) throw new IndexOutOfBoundsException("No byte left to read at index " + readerIndex);
        return bytes[readerIndex++];
    }

    private void ensureWritable(int count) {
        if (writerIndex + count > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + count));
    }

    /** 7 bits a byte, low bits first; the top bit says another byte follows. At most 5 bytes. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt longer than 5 bytes");
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    /** Like a VarInt, at most 10 bytes. */
    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong longer than 10 bytes");
            byte next = readByte();
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    /** Writes the UTF-8 byte count as a VarInt, then the bytes; a string over maxLength chars is refused. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Both write limits throw IllegalArgumentException here, while Minecraft throws
            // Netty's EncoderException, so a handler catching that one will not see these.
            throw new IllegalArgumentException("String of " + value.length() + " characters is over the limit of " + maxLength);
        }
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > maxLength * 3) {
            throw new IllegalArgumentException("String of " + encoded.length + " bytes is over the limit of " + maxLength * 3);
        }
        writeVarInt(encoded.length);
        return writeBytes(encoded);
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) {
            // Both read limits throw IllegalStateException here, while Minecraft throws Netty's
            // DecoderException.
            throw new IllegalStateException("Received string of " + length + " bytes, limit " + maxLength * 3);
        }
        if (length > readableBytes()) {
            throw new IllegalStateException("Received string of " + length + " bytes but only " + readableBytes() + " remain");
        }
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("Received string of " + value.length() + " characters, limit " + maxLength);
        }
        return value;
    }

    /** Writes the compound in NBT binary form; null is written as a single end byte. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(out)) {
            // Writes an empty root name after the type byte, as files do, while Minecraft's
            // network form leaves the root name out, so these bytes differ from a real client's.
            NbtIo.write(tag, output);
        } catch (IOException failure) {
            throw new IllegalStateException("Failed to write NBT", failure);
        }
        return writeBytes(out.toByteArray());
    }

    /** Reads a compound written by writeNbt; null when an end byte was written. */
    public CompoundTag readNbt() {
        if (readableBytes() > 0 && bytes[readerIndex] == 0) {
            readerIndex++;
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(bytes, readerIndex, readableBytes());
        try {
            // No size quota applies to this read, while Minecraft caps the NBT it reads from a
            // packet.
            CompoundTag tag = NbtIo.read(new DataInputStream(in));
            readerIndex = writerIndex - in.available();
            return tag;
        } catch (IOException failure) {
            throw new IllegalStateException("Failed to read NBT", failure);
        }
    }
}

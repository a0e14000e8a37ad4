// Stand-in for Minecraft's NBT file and stream I/O: a compound as an unnamed root, optionally gzipped on disk.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        if (input.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        input.readUTF();
        return CompoundTag.readBody(input, 0);
    }

    /** Writes the compound gzipped to a file, through a temporary file so a crash never leaves half a file. */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream raw = Files.newOutputStream(temp);
             DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(raw)))) {
            write(tag, output);
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        // Takes no byte budget, unlike Minecraft's readCompressed, which is given an NbtAccounter
        // to cap the size.
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            return read(input);
        }
    }
}

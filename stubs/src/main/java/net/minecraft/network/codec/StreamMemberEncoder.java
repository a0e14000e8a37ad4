// Stand-in for Minecraft's value-first stream encoder: writes a value into a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, T> {
    void encode(T value, B buffer);
}

// Stand-in for Minecraft's play-phase byte buffer that payload codecs read and write.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Unlike Minecraft's, this buffer holds no registry access.
     */
    public RegistryFriendlyByteBuf() {
    }

    public RegistryFriendlyByteBuf(byte[] data) {
        super(data);
    }
}

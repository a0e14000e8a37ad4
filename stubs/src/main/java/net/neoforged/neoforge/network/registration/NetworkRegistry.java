// Stand-in for NeoForge's payload table: by type id, the codec and the handler of each receiving side.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> toServer, IPayloadHandler<T> toClient) {
    }

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toServer, IPayloadHandler<T> toClient) {
        // The version is stored but never compared here; NeoForge checks it against the other
        // side's when connecting.
        if (PAYLOADS.putIfAbsent(type.id(), new Entry<>(version, codec, toServer, toClient)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    /**
     * Encodes the payload with its codec into a byte buffer, decodes a copy from the bytes and, when a context is
     * given, hands the copy to the handler of the receiving side. Every byte written must be read back.
     */
    public static void deliver(CustomPacketPayload payload, boolean toServer, IPayloadContext context) {
        Entry<?> entry = PAYLOADS.get(payload.type().id());
        if (entry == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " was never registered");
        }
        deliver(entry, payload, toServer, context);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Entry<T> entry, CustomPacketPayload payload, boolean toServer,
                                                                IPayloadContext context) {
        ResourceLocation id = payload.type().id();
        IPayloadHandler<T> handler = toServer ? entry.toServer() : entry.toClient();
        if (handler == null) throw new IllegalStateException("Payload " + id + " may not be sent to the " + (toServer ? "server" : "client"));
        RegistryFriendlyByteBuf written = new RegistryFriendlyByteBuf();
        entry.codec().encode(written, (T) payload);
        RegistryFriendlyByteBuf read = new RegistryFriendlyByteBuf(written.toByteArray());
        T received = entry.codec().decode(read);
        if (read.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + read.readableBytes() + " bytes unread");
        }
        if (context != null) handler.handle(received, context);
    }
}

// Stand-in for NeoForge's payload sending. Client and server share one JVM as in single player: a payload is
// encoded with its codec, decoded again and handed to the other side's handler at once.
package net.neoforged.neoforge.network;

import java.util.function.Supplier;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static volatile ServerPlayer connected;
    private static volatile Supplier<? extends Player> clientPlayer = () -> null;

    private PacketDistributor() {
    }

    /**
     * Connects the local client: what it sends arrives on the server from serverPlayer, what the server sends to
     * serverPlayer reaches it, and its handlers see clientPlayer as the player (e.g. Minecraft.getInstance().player).
     */
    public static void connectClient(ServerPlayer serverPlayer, Supplier<? extends Player> clientPlayer) {
        PacketDistributor.clientPlayer = clientPlayer;
        connected = serverPlayer;
    }

    public static void disconnectClient() {
        connected = null;
        clientPlayer = () -> null;
    }

    /** The server player the local client is connected as; null when none. */
    public static ServerPlayer connectedPlayer() { return connected; }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = connected;
        if (sender == null) throw new IllegalStateException("No client is connected to send " + payload.type().id());
        NetworkRegistry.deliver(payload, true, new ServerContext(sender));
    }

    /** A player without a connected client gets nothing, but the payload is still encoded and decoded. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.deliver(payload, false, player != null && player == connected ? new ClientContext() : null);
    }

    private record ServerContext(ServerPlayer player) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) { sendToPlayer(player, payload); }
    }

    private record ClientContext() implements IPayloadContext {
        @Override
        public Player player() { return clientPlayer.get(); }

        @Override
        public void reply(CustomPacketPayload payload) { sendToServer(payload); }
    }
}

// Stand-in for NeoForge's payload sending. Client and server share one JVM as in single player: a payload is
// encoded with its codec, decoded again and handed to the other side's handler at once.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static volatile ServerPlayer connected;
    private static volatile Supplier<? extends Player> clientPlayer = () -> null;
    private static volatile BiConsumer<Component, Boolean> clientChat;

    private PacketDistributor() {
    }

    /**
     * Connects the local client: what it sends arrives on the server from serverPlayer, what the server sends to
     * serverPlayer reaches it, and its handlers see clientPlayer as the player (e.g. Minecraft.getInstance().player);
     * the chat serverPlayer receives is shown by clientChat.
     */
    public static void connectClient(ServerPlayer serverPlayer, Supplier<? extends Player> clientPlayer,
                                     BiConsumer<Component, Boolean> clientChat) {
        PacketDistributor.clientPlayer = clientPlayer;
        PacketDistributor.clientChat = clientChat;
        connected = serverPlayer;
    }

    public static void disconnectClient() {
        connected = null;
        clientPlayer = () -> null;
        clientChat = null;
    }

    /** Hands a system message to the connected client when it is this player's; false when no client shows it. */
    public static boolean deliverChat(ServerPlayer target, Component message, boolean overlay) {
        BiConsumer<Component, Boolean> chat = clientChat;
        if (target != connected || chat == null) return false;
        chat.accept(message, overlay);
        return true;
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
        // A ServerPlayer other than the connected one gets nothing here; NeoForge sends the
        // payload to that player's own client.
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

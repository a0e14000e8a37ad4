// Stand-in for NeoForge's payload handler context: who the payload is from or for, and a way to answer.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending ServerPlayer, on the client the client's local player. */
    Player player();

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    /** Runs the task on the game thread; client and server share the caller's thread here, so it runs now. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}

// Stand-in for NeoForge's ServerStartingEvent: posted on NeoForge.EVENT_BUS before the server's first tick.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}

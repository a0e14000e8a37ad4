// Stand-in for NeoForge's server lifecycle hooks: the running server, set by the server when it starts.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /**
     * Unlike NeoForge, which sets this itself as the server starts and stops, this stub returns
     * only what setCurrentServer was last given.
     */
    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Called by the server at start (itself) and after stop (null). */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}

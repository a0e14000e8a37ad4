// Stand-in for Minecraft's client connection to the server. Client and server share one JVM here (as in single
// player) and payloads go through PacketDistributor, so this only marks that the client is connected.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

// Stand-in for Minecraft's client-side level: a dimension with its own entity list, whose clock the client
// copies from the server (Minecraft.tick).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public MinecraftServer getServer() { return null; }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}

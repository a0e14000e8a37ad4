// Stand-in for the Minecraft server: its levels in a run folder, each with its saved data under
// <run folder>/world/<dimension>/data, written on stop and read back by the next server on the same folder;
// its player list, game rules and tick count. The owner calls startServer(), tickServer() per tick, stopServer().
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Path runDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path runDirectory, long seed) {
        this.runDirectory = runDirectory;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            // Folders take the dimension path, such as world/the_nether/data, unlike Minecraft,
            // which uses world/data, world/DIM-1/data and world/DIM1/data.
            Path data = runDirectory.resolve("world").resolve(key.location().getPath()).resolve("data");
            levels.put(key, new ServerLevel(this, key, seed, new DimensionDataStorage(data, HolderLookup.Provider.EMPTY)));
        }
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public GameRules getGameRules() { return gameRules; }

    /** The server's command manager; its dispatcher is the one RegisterCommandsEvent hands out. */
    public Commands getCommands() { return commands; }

    public boolean isRunning() { return running; }

    /** Starts the server: it runs from here until stopServer(). */
    public void startServer() {
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Runs one server tick: every level advances. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Saves every level's data to the run folder. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    /** Stops the server: the players leave and every level's data is saved. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.getPlayers()) playerList.remove(player);
        saveAll();
        running = false;
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}

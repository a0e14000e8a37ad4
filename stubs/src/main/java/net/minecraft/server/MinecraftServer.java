// Stand-in for the Minecraft server: its levels in a run folder, each with its saved data under
// <run folder>/world/<dimension>/data, written on stop and read back by the next server on the same folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final Path runDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private int tickCount;

    public MinecraftServer(Path runDirectory, long seed) {
        this.runDirectory = runDirectory;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            Path data = runDirectory.resolve("world").resolve(key.location().getPath()).resolve("data");
            levels.put(key, new ServerLevel(this, key, seed, new DimensionDataStorage(data, HolderLookup.Provider.EMPTY)));
        }
    }

    public Path getServerDirectory() { return runDirectory; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public int getTickCount() { return tickCount; }

    /** Runs one server tick: every level advances. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Saves every level's data to the run folder. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    public void stopServer() {
        saveAll();
    }
}

// Stand-in for Minecraft's saved-data storage: one <name>.dat file per SavedData in the world's data folder,
// read the first time a name is asked for and written by save().
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public Path getDataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = getDataFile(name);
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file);
            T loaded = factory.deserializer().apply(root.getCompound("data"), registries);
            cache.put(name, loaded);
            return loaded;
        } catch (IOException failed) {
            throw new UncheckedIOException("Could not load saved data " + name, failed);
        }
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T existing = get(factory, name);
        if (existing != null) return existing;
        T created = factory.constructor().get();
        cache.put(name, created);
        return created;
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry to its file and clears its dirty flag. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                NbtIo.writeCompressed(root, getDataFile(entry.getKey()));
            } catch (IOException failed) {
                throw new UncheckedIOException("Could not save saved data " + entry.getKey(), failed);
            }
            data.setDirty(false);
        }
    }
}

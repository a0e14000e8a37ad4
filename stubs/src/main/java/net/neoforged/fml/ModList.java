// Stand-in for FML's list of loaded mods, filled by ModLoader.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() { return INSTANCE; }

    public synchronized boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    public synchronized List<ModContainer> getMods() { return List.copyOf(mods.values()); }

    /** Adds a mod; used by ModLoader, and by tests that need another mod to count as installed. */
    public synchronized void add(ModContainer container) {
        if (mods.putIfAbsent(container.getModId(), container) != null) {
            throw new IllegalStateException("Duplicate mod id " + container.getModId());
        }
    }
}

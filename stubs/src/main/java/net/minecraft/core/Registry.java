// Stand-in for Minecraft's registry: values by id, and the id of a value.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new LinkedHashMap<>();

    public Registry(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() { return name; }

    /** Adds a value under an id; an id can be registered once. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + name);
        byId.put(id, value);
        idOf.put(value, id);
        return value;
    }

    /**
     * An unknown id gives null here for every registry, whereas the game's item and block
     * registries give their default entry, air.
     */
    public synchronized T get(ResourceLocation id) { return byId.get(id); }

    public synchronized ResourceLocation getKey(T value) { return idOf.get(value); }

    public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public synchronized Set<ResourceLocation> keySet() { return Set.copyOf(byId.keySet()); }

    @Override
    public synchronized java.util.Iterator<T> iterator() { return java.util.List.copyOf(byId.values()).iterator(); }
}

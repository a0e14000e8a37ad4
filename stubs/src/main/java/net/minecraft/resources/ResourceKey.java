// Stand-in for Minecraft's typed registry key: a registry name plus an entry id.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, ResourceLocation location) {
        ResourceLocation registryName = registry.location;
        return (ResourceKey<T>) KEYS.computeIfAbsent(registryName + "/" + location, ignored -> new ResourceKey<>(registryName, location));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> createRegistryKey(ResourceLocation name) {
        ResourceLocation root = ResourceLocation.withDefaultNamespace("root");
        return (ResourceKey<T>) KEYS.computeIfAbsent(root + "/" + name, ignored -> new ResourceKey<>(root, name));
    }

    public ResourceLocation location() { return location; }

    public ResourceLocation registry() { return registryName; }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}

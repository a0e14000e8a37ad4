// Stand-in for NeoForge's registry entry handle: a registry key plus an id, resolved in the registry on first get().
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    /** The registered value; throws while nothing is registered under the id (before the loader's RegisterEvent). */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null) {
            Registry<R> registry = BuiltInRegistries.byKey(registryKey);
            R found = registry == null ? null : registry.get(id);
            if (found == null) throw new NullPointerException("Registry object not present: " + id);
            value = (T) found;
        }
        return value;
    }

    @Override
    public R value() { return get(); }

    public ResourceLocation getId() { return id; }

    @Override
    public String toString() { return "DeferredHolder[" + id + "]"; }
}

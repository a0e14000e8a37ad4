// Stand-in for Minecraft's built-in registries, and a lookup of a registry by its key (used by DeferredRegister).
package net.minecraft.core.registries;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> BY_KEY = new ConcurrentHashMap<>();

    // Reads of ITEM and BLOCK first load Items / Blocks (which register the vanilla entries), so an id
    // lookup finds them; this class itself never loads those classes while it initialises.
    public static final Registry<Item> ITEM = create(Registries.ITEM, () -> {
        Item air = Items.AIR;
    });
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, () -> {
        Block air = Blocks.AIR;
    });
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, () -> {
    });
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, () -> {
    });

    private BuiltInRegistries() {
    }

    /** The registry for a registry key, or null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BY_KEY.get(key.location());
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, Runnable bootstrap) {
        // get and getKey give null for unknown entries in this stub; the game's item, block and
        // entity type registries give a default entry instead.
        Registry<T> registry = new Registry<>(key.location()) {
            @Override
            public T get(ResourceLocation id) {
                bootstrap.run();
                return super.get(id);
            }

            @Override
            public ResourceLocation getKey(T value) {
                bootstrap.run();
                return super.getKey(value);
            }

            @Override
            public boolean containsKey(ResourceLocation id) {
                bootstrap.run();
                return super.containsKey(id);
            }

            @Override
            public Set<ResourceLocation> keySet() {
                bootstrap.run();
                return super.keySet();
            }

            @Override
            public Iterator<T> iterator() {
                bootstrap.run();
                return super.iterator();
            }
        };
        BY_KEY.put(key.location(), registry);
        return registry;
    }
}

// Stand-in for NeoForge's DeferredRegister: entries named up front, created and put into their registry when the
// loader fires RegisterEvent on the mod bus the register was attached to.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/**
 * Keeps NeoForge's rules: one register attaches to a single bus, and duplicate or late entries
 * throw. It lacks getEntries, aliases and the register overload that takes a Function of the id.
 */
public class DeferredRegister<T> {
    /**
     * Static and shared by every register, which NeoForge's DeferredRegister does not have.
     * Nothing here removes a key, so keys from earlier attachments stay listed.
     */
    private static final Set<ResourceKey<? extends Registry<?>>> ATTACHED_KEYS = new LinkedHashSet<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    /** The registry keys of every register attached to a bus, in the order the registers were attached. */
    public static synchronized List<ResourceKey<? extends Registry<?>>> attachedRegistryKeys() {
        return List.copyOf(ATTACHED_KEYS);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        return add(DeferredHolder.create(registryKey, id(name)), factory);
    }

    protected ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(namespace, name);
    }

    protected <H extends DeferredHolder<T, ? extends T>> H add(H holder, Supplier<? extends T> factory) {
        if (registered) throw new IllegalStateException("Cannot add " + holder.getId() + ": RegisterEvent has already been fired");
        for (DeferredHolder<T, ? extends T> existing : entries.keySet()) {
            if (existing.getId().equals(holder.getId())) throw new IllegalArgumentException("Duplicate registration " + holder.getId());
        }
        entries.put(holder, factory);
        return holder;
    }

    /** Attaches the register to a mod bus: its entries are created when the loader fires RegisterEvent there. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("A DeferredRegister can be attached to one event bus only");
        attached = true;
        synchronized (DeferredRegister.class) {
            ATTACHED_KEYS.add(registryKey);
        }
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            Supplier<? extends T> factory = entry.getValue();
            event.register(registryKey, entry.getKey().getId(), factory::get);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory, Item.Properties properties) {
            return add(new DeferredItem<I>(id(name)), () -> factory.apply(properties));
        }

        /** A plain BlockItem for the block, created after the block is registered. */
        public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Supplier<? extends Block> block, Item.Properties properties) {
            return add(new DeferredItem<BlockItem>(id(name)), () -> new BlockItem(block.get(), properties));
        }
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory,
                                                                BlockBehaviour.Properties properties) {
            return add(new DeferredBlock<B>(id(name)), () -> factory.apply(properties));
        }
    }
}

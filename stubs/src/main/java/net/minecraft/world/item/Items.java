// Stand-in for Minecraft's vanilla items the mod names, registered under minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * Air is the only item this stub defines.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), item);
    }
}

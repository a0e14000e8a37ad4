// Stand-in for Minecraft's container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    /** The live stack in the slot (ItemStack.EMPTY when the slot is empty). */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();
}

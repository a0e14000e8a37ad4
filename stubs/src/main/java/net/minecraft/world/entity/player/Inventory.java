// Stand-in for Minecraft's player inventory: 36 main slots (0-8 the hotbar), 4 armor slots (36-39) and the offhand (40).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    /** The selected hotbar slot, 0-8. */
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The stack in the selected hotbar slot (the main hand). */
    public ItemStack getSelected() { return items.get(selected); }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public ItemStack getItem(int slot) {
        List<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        List<ItemStack> list = listFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    @Override
    public void setChanged() {
    }

    /**
     * Puts the stack in the main slots: first onto stacks of the same item (up to the max stack size), then into
     * empty slots. Shrinks the given stack by what was placed; true when all of it was placed.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // This only merges into main slots, from slot 0. Minecraft first tries the selected slot,
        // then the offhand.
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            ItemStack stored = items.get(slot);
            if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, stack)) continue;
            int moved = Math.min(stack.getCount(), stored.getMaxStackSize() - stored.getCount());
            if (moved <= 0) continue;
            stored.grow(moved);
            stack.shrink(moved);
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            ItemStack placed = stack.copy();
            placed.setCount(moved);
            items.set(slot, placed);
            stack.shrink(moved);
        }
        return stack.isEmpty();
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 0) return null;
        if (slot < items.size()) return items;
        if (slot < items.size() + armor.size()) return armor;
        if (slot < getContainerSize()) return offhand;
        return null;
    }

    private int indexIn(int slot) {
        if (slot < items.size()) return slot;
        if (slot < items.size() + armor.size()) return slot - items.size();
        return slot - items.size() - armor.size();
    }
}

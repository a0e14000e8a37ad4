// Stand-in for the host mod's (SLR) item data helper: reads and edits an item stack's custom data tag.
package net.solocraft.util;

import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class ItemStackData {
    private ItemStackData() {
    }

    /** A copy of the stack's custom data; an empty tag when it has none. */
    public static CompoundTag copy(ItemStack stack) {
        return stack == null ? new CompoundTag() : stack.getCustomData();
    }

    /** Lets the editor change a copy of the custom data, then writes it back to the stack. */
    public static void update(ItemStack stack, Consumer<CompoundTag> editor) {
        CompoundTag tag = stack.getCustomData();
        editor.accept(tag);
        stack.setCustomData(tag);
    }
}

// Stand-in for Minecraft's item stack: an item, a count, damage, an enchanted flag and a custom data tag.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private int damage;
    private boolean enchanted;
    private CompoundTag customData = new CompoundTag();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Empty when it has no item, the air item, or a count of 0 or less. */
    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public int getMaxStackSize() { return getItem().getMaxStackSize(); }

    public int getMaxDamage() { return getItem().getMaxDamage(); }

    public boolean isDamageableItem() { return !isEmpty() && getMaxDamage() > 0; }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int damage) { this.damage = Math.max(0, damage); }

    /**
     * Only copy and parseOptional set this flag here; Minecraft derives it from the stack's
     * enchantments.
     */
    public boolean isEnchanted() { return enchanted; }

    public Rarity getRarity() { return getItem().getRarity(); }

    /** The item's translated name. */
    public Component getHoverName() { return Component.translatable(getItem().getDescriptionId()); }

    /** A copy of the stack's custom data (empty when it has none). */
    public CompoundTag getCustomData() { return customData.copy(); }

    /** Replaces the stack's custom data with a copy of the tag. */
    public void setCustomData(CompoundTag tag) { this.customData = tag == null ? new CompoundTag() : tag.copy(); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.enchanted = enchanted;
        copy.customData = customData.copy();
        return copy;
    }

    /** Same item with the same damage, enchanted flag and custom data; the counts may differ. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.enchanted == b.enchanted && a.customData.equals(b.customData);
    }

    /** The stack as a tag: id, count, and damage / enchanted / custom_data when set; an empty tag for an empty stack. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        // Damage, enchanted and custom data are top-level keys here; Minecraft's codec nests data
        // components under "components".
        if (damage > 0) tag.putInt("damage", damage);
        if (enchanted) tag.putBoolean("enchanted", true);
        if (!customData.isEmpty()) tag.put("custom_data", customData.copy());
        return tag;
    }

    /** Reads a tag written by saveOptional; EMPTY for an empty tag or an unknown item id. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        if (stack.isEmpty()) return EMPTY;
        stack.damage = Math.max(0, tag.getInt("damage"));
        stack.enchanted = tag.getBoolean("enchanted");
        stack.customData = tag.getCompound("custom_data").copy();
        return stack;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}

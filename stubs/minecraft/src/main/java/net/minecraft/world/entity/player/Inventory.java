// Stand-in for the game's Inventory: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** 36 main slots; the selected hotbar slot is the main hand. */
public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }
}

// Stand-in for the game's Slot: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int x;
    public final int y;
    private ItemStack item;

    public Slot(ItemStack item, int x, int y) {
        this.item = item == null ? ItemStack.EMPTY : item;
        this.x = x;
        this.y = y;
    }

    public boolean hasItem() {
        return !item.isEmpty();
    }

    public ItemStack getItem() {
        return item;
    }

    public void set(ItemStack stack) {
        item = stack == null ? ItemStack.EMPTY : stack;
    }
}

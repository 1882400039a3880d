// Stand-in for the game's InventoryMenu: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.inventory;

import java.util.List;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(List<Slot> slots) {
        super(slots);
    }
}

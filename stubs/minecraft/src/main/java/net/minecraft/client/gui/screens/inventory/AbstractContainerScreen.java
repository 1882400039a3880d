// Stand-in for the game's AbstractContainerScreen: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Component title, int leftPos, int topPos) {
        super(title);
        this.menu = menu;
        this.leftPos = leftPos;
        this.topPos = topPos;
    }

    public T getMenu() {
        return menu;
    }
}

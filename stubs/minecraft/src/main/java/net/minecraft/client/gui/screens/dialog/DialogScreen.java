// Stand-in for the game's DialogScreen: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.client.gui.screens.dialog;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.dialog.Dialog;

public abstract class DialogScreen<T extends Dialog> extends Screen {
    private final T dialog;

    protected DialogScreen(T dialog) {
        super(dialog.common().title());
        this.dialog = dialog;
    }
}

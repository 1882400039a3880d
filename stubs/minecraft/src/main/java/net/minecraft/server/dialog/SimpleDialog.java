// Stand-in for the game's SimpleDialog: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.server.dialog;

import java.util.List;

public interface SimpleDialog extends Dialog {
    List<ActionButton> mainActions();
}

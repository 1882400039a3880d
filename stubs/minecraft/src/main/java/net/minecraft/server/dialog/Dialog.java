// Stand-in for the game's Dialog: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.server.dialog;

public interface Dialog {
    CommonDialogData common();
}

// Stand-in for the game's GuiGraphics: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.client.gui;

public class GuiGraphics {
}

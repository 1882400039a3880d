// Stand-in for the game's ActionButton: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.server.dialog;

public record ActionButton(CommonButtonData button) {
}

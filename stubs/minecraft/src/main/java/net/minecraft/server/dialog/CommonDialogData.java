// Stand-in for the game's CommonDialogData: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.server.dialog;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.dialog.body.DialogBody;

public record CommonDialogData(Component title, List<DialogBody> body) {
}

/*
 * Mixin accessor interface that lets other code read the Dialog held in a DialogScreen's dialog
 * field.
 */
package de.jalvaza.runiclens.mod.mixin;

import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.server.dialog.Dialog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DialogScreen.class)
public interface DialogScreenAccessor {
	@Accessor("dialog")
	Dialog runiclens$getDialog();
}

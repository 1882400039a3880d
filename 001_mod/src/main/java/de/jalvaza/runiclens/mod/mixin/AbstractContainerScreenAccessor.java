/*
 * Mixin accessor interface that gives other code read access to a container screen's leftPos and
 * topPos fields.
 */
package de.jalvaza.runiclens.mod.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
	@Accessor("leftPos")
	int runiclens$getLeftPos();

	@Accessor("topPos")
	int runiclens$getTopPos();
}

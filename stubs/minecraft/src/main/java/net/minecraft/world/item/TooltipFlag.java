// Stand-in for the game's TooltipFlag: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false);
    TooltipFlag ADVANCED = new Default(true);

    boolean isAdvanced();

    record Default(boolean advanced) implements TooltipFlag {
        @Override
        public boolean isAdvanced() {
            return advanced;
        }
    }
}

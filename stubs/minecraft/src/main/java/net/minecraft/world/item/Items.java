// Stand-in for the game's Items: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    public static final Item PLAYER_HEAD = Registry.register(BuiltInRegistries.ITEM, "minecraft:player_head",
            new Item(64, 0, Rarity.UNCOMMON));

    private Items() {
    }
}

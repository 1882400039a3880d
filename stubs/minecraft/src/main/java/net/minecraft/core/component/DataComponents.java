// Stand-in for the game's DataComponents: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<ItemLore> LORE = register("lore");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String id) {
        DataComponentType<T> type = new DataComponentType<>();
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id, type);
        return type;
    }
}

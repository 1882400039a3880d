// Stand-in for the game's EntityType: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public final class EntityType<T> {
    private final Component description;

    public EntityType(Component description) {
        this.description = description;
    }

    public Component getDescription() {
        return description;
    }
}

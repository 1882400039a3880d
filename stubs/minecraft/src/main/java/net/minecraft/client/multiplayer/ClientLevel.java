// Stand-in for the game's ClientLevel: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(Identifier dimension) {
        this.dimension = new ResourceKey<>(Identifier.parse("minecraft:dimension"), dimension);
    }

    public List<Entity> entities() {
        return entities;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    public List<Player> players() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}

// Stand-in for the game's PlayerSkin: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.entity.player;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class PlayerSkin {
    private PlayerSkin() {
    }

    public record Patch(Optional<Identifier> body) {
    }
}

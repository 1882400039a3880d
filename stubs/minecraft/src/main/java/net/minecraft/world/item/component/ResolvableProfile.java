// Stand-in for the game's ResolvableProfile: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

public abstract class ResolvableProfile {
    private final GameProfile partialProfile;
    private final PlayerSkin.Patch skinPatch;

    protected ResolvableProfile(GameProfile partialProfile, PlayerSkin.Patch skinPatch) {
        this.partialProfile = partialProfile;
        this.skinPatch = skinPatch;
    }

    public GameProfile partialProfile() {
        return partialProfile;
    }

    public PlayerSkin.Patch skinPatch() {
        return skinPatch;
    }

    /** A complete profile that needs no lookup. */
    public static final class Static extends ResolvableProfile {
        public Static(GameProfile profile, PlayerSkin.Patch skinPatch) {
            super(profile, skinPatch);
        }
    }

    /** A profile known by name only, resolved later. */
    public static final class Dynamic extends ResolvableProfile {
        public Dynamic(GameProfile partialProfile, PlayerSkin.Patch skinPatch) {
            super(partialProfile, skinPatch);
        }
    }
}

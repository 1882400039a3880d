// Stand-in for the game's ResourceKey: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier location) {
    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}

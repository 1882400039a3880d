// Stand-in for the game's Identifier: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /** "path" alone means the minecraft namespace. */
    public static Identifier parse(String value) {
        int colon = value.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", value) : new Identifier(value.substring(0, colon), value.substring(colon + 1));
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

// Stand-in for the game's TextColor: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.network.chat;

import java.util.Map;

public final class TextColor {
    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(0x000000, "black"), Map.entry(0x0000AA, "dark_blue"), Map.entry(0x00AA00, "dark_green"),
            Map.entry(0x00AAAA, "dark_aqua"), Map.entry(0xAA0000, "dark_red"), Map.entry(0xAA00AA, "dark_purple"),
            Map.entry(0xFFAA00, "gold"), Map.entry(0xAAAAAA, "gray"), Map.entry(0x555555, "dark_gray"),
            Map.entry(0x5555FF, "blue"), Map.entry(0x55FF55, "green"), Map.entry(0x55FFFF, "aqua"),
            Map.entry(0xFF5555, "red"), Map.entry(0xFF55FF, "light_purple"), Map.entry(0xFFFF55, "yellow"),
            Map.entry(0xFFFFFF, "white"));
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    public int getValue() {
        return value;
    }

    /** The formatting name of the sixteen chat colours, "#RRGGBB" for any other. */
    public String serialize() {
        return NAMES.getOrDefault(value, String.format("#%06X", value));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}

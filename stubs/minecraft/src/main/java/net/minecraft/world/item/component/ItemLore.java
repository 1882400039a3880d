// Stand-in for the game's ItemLore: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public record ItemLore(List<Component> lines) {
    private static final Style LORE_STYLE = Style.EMPTY.withColor(0xAA00AA).withItalic(true);

    public ItemLore {
        lines = List.copyOf(lines);
    }

    /** Each line inside the default lore style (dark purple, italic). */
    public List<Component> styledLines() {
        return lines.stream().map(line -> (Component) Component.literal("").withStyle(style -> LORE_STYLE).append(line)).toList();
    }
}

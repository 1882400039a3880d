// Stand-in for the game's MutableComponent: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text == null ? "" : text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder result = new StringBuilder(text);
        siblings.forEach(sibling -> result.append(sibling.getString()));
        return result.toString();
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        Style resolved = style.applyTo(parentStyle);
        Optional<T> result = consumer.accept(resolved, text);
        for (int index = 0; result.isEmpty() && index < siblings.size(); index++) {
            result = siblings.get(index).visit(consumer, resolved);
        }
        return result;
    }

    @Override
    public String toString() {
        // This stub always prints the style and siblings bracket, whereas Minecraft's own
        // MutableComponent adds it only when the style is non-empty or siblings exist.
        return "literal{" + text + "}[style=" + style + ", siblings=" + siblings + "]";
    }
}

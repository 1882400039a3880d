// Stand-in for the game's Component: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.network.chat;

import java.util.Optional;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    Style getStyle();

    String getString();

    /** Walks this text and its siblings with their resolved styles until the consumer returns a value. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle);
}

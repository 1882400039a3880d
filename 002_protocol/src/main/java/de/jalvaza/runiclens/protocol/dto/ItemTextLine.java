/*
 * Represents one styled text line as its text, line-wide style flags, a serialized component and a
 * list of styled spans; plain() builds an unstyled line.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;
import java.util.Objects;

public record ItemTextLine(
        String text,
        String color,
        boolean bold,
        boolean italic,
        boolean underlined,
        boolean strikethrough,
        boolean obfuscated,
        String serializedComponent,
        List<ItemTextSpan> spans
) {
    public ItemTextLine {
        text = text == null ? "" : text;
        color = color == null ? "" : color;
        serializedComponent = serializedComponent == null ? "" : serializedComponent;
        // With no spans given, non-empty text becomes a single span carrying the line's own text
        // and style, and empty text gives no spans; otherwise null spans and spans with empty text
        // are dropped. For example, text "Sword" in red with no spans yields one red "Sword" span.
        spans = spans == null || spans.isEmpty()
                ? (text.isEmpty() ? List.of()
                : List.of(new ItemTextSpan(text, color, bold, italic, underlined, strikethrough, obfuscated)))
                : spans.stream()
                .filter(Objects::nonNull)
                .filter(span -> !span.text().isEmpty())
                .toList();
    }

    /**
     * Shorter forms pass no spans, so the span list is derived from the text as above.
     */
    public ItemTextLine(String text, String color, boolean bold, boolean italic,
                        boolean underlined, boolean strikethrough, boolean obfuscated,
                        String serializedComponent) {
        this(text, color, bold, italic, underlined, strikethrough, obfuscated,
                serializedComponent, List.of());
    }

    public ItemTextLine(String text, String color, boolean bold, boolean italic,
                        boolean underlined, boolean strikethrough, boolean obfuscated) {
        this(text, color, bold, italic, underlined, strikethrough, obfuscated, "", List.of());
    }

    public static ItemTextLine plain(String text) {
        return new ItemTextLine(text, "", false, false, false, false, false, "", List.of());
    }
}

/*
 * Describes a run of text with one colour and style flags; null text and colour become empty, so
 * ItemTextLine can test text emptiness directly.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemTextSpan(
        String text,
        String color,
        boolean bold,
        boolean italic,
        boolean underlined,
        boolean strikethrough,
        boolean obfuscated
) {
    public ItemTextSpan {
        text = text == null ? "" : text;
        color = color == null ? "" : color;
    }
}

/*
 * Turns one tooltip line into ordered styled parts. Each object replacement character in a span is
 * filled with the next symbol token of the line. Each token is mapped to a bundled sprite path
 * when such a file exists. Tokens come from the plain line text or, if it has none, are rebuilt
 * from the serialized component.
 */
package de.jalvaza.runiclens.ui;

import de.jalvaza.runiclens.protocol.dto.ItemTextLine;
import de.jalvaza.runiclens.protocol.dto.ItemTextSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits tooltip lines into text parts and symbol parts backed by bundled sprite resources. */
final class ItemTooltipSymbols {
    private static final Pattern TOKEN = Pattern.compile("\\[([a-z0-9_:/.-]+)(?:@([a-z0-9_:/.-]+))?\\]");
    private static final Pattern SERIALIZED = Pattern.compile("AtlasSprite\\[atlas=([^,]+), sprite=([^\\]]+)\\]");

    record Part(ItemTextSpan style, String text, String resource) {}

    /** Keeps symbol values, blank gaps between spans and the span texts in original order. */
    static List<Part> parts(ItemTextLine line) {
        var symbols = new ArrayList<String>();
        Matcher matcher = TOKEN.matcher(line.text());
        while (matcher.find()) symbols.add(matcher.group());
        // Rebuilds tokens in the form [sprite@atlas], so they later match TOKEN just like inline
        // ones.
        if (symbols.isEmpty()) {
            matcher = SERIALIZED.matcher(line.serializedComponent());
            while (matcher.find()) symbols.add("[" + matcher.group(2) + "@" + matcher.group(1) + "]");
        }

        var result = new ArrayList<Part>();
        int symbolIndex = 0;
        int cursor = 0;
        for (var span : line.spans()) {
            var expanded = new StringBuilder();
            // Placeholders take symbols strictly in order across all spans. Once the symbols run
            // out, "[Symbol]" is inserted, which TOKEN cannot match because of its capital S, so
            // it stays plain text.
            for (int codePoint : span.text().codePoints().toArray()) {
                // U+FFFC is the object replacement character standing in for a symbol.
                if (codePoint == '\uFFFC') expanded.append(symbolIndex < symbols.size()
                        ? symbols.get(symbolIndex++) : "[Symbol]");
                else expanded.appendCodePoint(codePoint);
            }
            String spanText = expanded.toString();
            // If the expanded text is not found, indexOf returns -1, the cursor stays where it is
            // and no gap is emitted for this span.
            int spanStart = line.text().indexOf(spanText, cursor);
            if (spanStart >= cursor) {
                String gap = line.text().substring(cursor, spanStart);
                // Only whitespace gaps are kept, which preserves spacing between spans while other
                // unmatched text is dropped.
                if (!gap.isEmpty() && gap.isBlank()) result.add(new Part(span, gap, ""));
                cursor = spanStart + spanText.length();
            }
            if (span.obfuscated()) {
                result.add(new Part(span, "\u2022\u2022\u2022\u2022", ""));
                continue;
            }
            var tokenMatcher = TOKEN.matcher(spanText);
            int partStart = 0;
            while (tokenMatcher.find()) {
                // For example, the text a[x]b yields parts "a", then "[x]" with its resource, then
                // "b".
                if (tokenMatcher.start() > partStart) result.add(new Part(
                        span, spanText.substring(partStart, tokenMatcher.start()), ""));
                result.add(new Part(span, tokenMatcher.group(),
                        resource(tokenMatcher.group(1), tokenMatcher.group(2))));
                partStart = tokenMatcher.end();
            }
            if (partStart < spanText.length()) result.add(new Part(
                    span, spanText.substring(partStart), ""));
        }
        return List.copyOf(result);
    }

    private static String resource(String sprite, String atlas) {
        // Normalize without letting client data choose arbitrary classpath locations.
        if (sprite.startsWith("minecraft:")) sprite = sprite.substring(10);
        else if (sprite.contains(":")) return "";
        if (atlas != null && atlas.startsWith("minecraft:")) atlas = atlas.substring(10);
        // TOKEN allows dots, so parent-directory steps must be rejected explicitly.
        if (sprite.contains("..")) return "";
        // Sprites of the gui atlas, except mob_effect ones, live under gui/sprites: icon/heart
        // with atlas gui becomes tooltip-sprites/gui/sprites/icon/heart.png, resolved relative to
        // this class's package.
        String prefix = "gui".equals(atlas) && !sprite.startsWith("mob_effect/") ? "gui/sprites/" : "";
        String path = "tooltip-sprites/" + prefix + sprite + ".png";
        // Returns an empty resource when the file is not bundled, so the part carries no image.
        return ItemTooltipSymbols.class.getResource(path) == null ? "" : path;
    }
}

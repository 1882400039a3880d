/*
 * Removes one or more leading clock stamps such as "[12:34]" or "[12:34:56]", plus surrounding
 * whitespace, from chat lines. It also prepares text for embedding in semicolon-separated audit
 * strings.
 */
package de.jalvaza.runiclens.mod.capture;

import java.util.regex.Pattern;

/** Entfernt führende Anzeigezeitpräfixe, ohne echten Inhalt zu verändern. */
final class ChatLineNormalizer {
    private static final Pattern TIME_PREFIX = Pattern.compile("^\\s*(?:\\[\\d{1,2}:\\d{2}(?::\\d{2})?]\\s*)+");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private ChatLineNormalizer() {
    }

    static String content(final String line) {
        if (line == null) {
            return "";
        }
        return TIME_PREFIX.matcher(line).replaceFirst("").strip();
    }

    static String auditText(final String line) {
        // Semicolons become commas so embedded text cannot add fields, as in the source strings
        // built by BossMailTracker.
        return collapseWhitespace(line).replace(';', ',');
    }

    static String collapseWhitespace(final String line) {
        return line == null ? "" : WHITESPACE.matcher(line.strip()).replaceAll(" ");
    }
}

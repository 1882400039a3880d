/*
 * Static helpers that lowercase text and replace runs of characters other than Unicode letters and
 * digits, producing space-separated words, underscore slugs or joined words; digits() keeps only
 * ASCII digits. Every helper returns "" for null.
 */
package de.jalvaza.runiclens.mod.capture;

import java.util.Locale;
import java.util.regex.Pattern;

final class CaptureTextNormalizer {
    private static final Pattern NON_WORDS = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern NON_DIGITS = Pattern.compile("[^0-9]");
    private static final Pattern EDGE_UNDERSCORES = Pattern.compile("^_+|_+$");

    private CaptureTextNormalizer() {
    }

    static String words(final String value) {
        if (value == null) {
            return "";
        }
        return NON_WORDS.matcher(value.toLowerCase(Locale.ROOT)).replaceAll(" ").strip();
    }

    static String slug(final String value) {
        if (value == null) {
            return "";
        }
        // Example: "  Goblin King's! " becomes "_goblin_king_s_", and the edge underscores are
        // then removed.
        final String normalized = NON_WORDS.matcher(value.toLowerCase(Locale.ROOT)).replaceAll("_");
        return EDGE_UNDERSCORES.matcher(normalized).replaceAll("");
    }

    static String compact(final String value) {
        return words(value).replace(" ", "");
    }

    static String digits(final String value) {
        // Only ASCII 0 to 9 are kept; digits from other scripts are dropped.
        return value == null ? "" : NON_DIGITS.matcher(value).replaceAll("");
    }
}

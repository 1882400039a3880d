/*
 * Reads current and maximum mana from an action bar line such as "Mana: 1.234/2.000". The
 * separator may be "/", "*" or one of three star symbols. The number text is reduced to digits
 * before parsing. A zero maximum or an unparsable number gives an empty result, and a current
 * value above the maximum is clamped.
 */
package de.jalvaza.runiclens.mod.capture;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Erkennt die Mana-Anzeige der ActionBar anhand des Präfixes "Mana:". */
public final class ManaMessageParser {
    private static final Pattern MANA = Pattern.compile(
            "(?i)\\bMana:\\s*([\\d.,]+)\\s*[/*\\u2733\\u2734\\u2736]\\s*([\\d.,]+)");

    public Optional<ManaSnapshot> parse(String line) {
        if (line == null) return Optional.empty();
        // Java's \s without a Unicode flag does not match a non-breaking space, so it is turned
        // into a plain space first.
        var matcher = MANA.matcher(line.replace('\u00A0', ' '));
        if (!matcher.find()) return Optional.empty();
        try {
            var current = parseNumber(matcher.group(1));
            var maximum = parseNumber(matcher.group(2));
            // Example: "Mana: 120/100" yields 100 of 100, while "Mana: 5/0" yields empty.
            if (current < 0 || maximum <= 0) return Optional.empty();
            return Optional.of(new ManaSnapshot(Math.min(current, maximum), maximum));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static long parseNumber(String value) {
        return Long.parseLong(CaptureTextNormalizer.digits(value));
    }

    public record ManaSnapshot(long current, long maximum) { }
}

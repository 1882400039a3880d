/*
 * Reads single text lines into pet snapshots or cooldown entries. parsePet tries the labelled
 * "Pet:" or "Begleiter:" form first and falls back to a "<name> Pet Lv N" form. parseCooldown
 * turns text such as "Cooldown: name: 1h 5m" into a name and an absolute end time in milliseconds.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.PetSnapshot;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CharacterMessageParser {
    /**
     * The name ends before '|' or '('. An optional type follows in parentheses, and a trailing
     * "aktiv" or "active" sets the active flag.
     */
    private static final Pattern PET = Pattern.compile("(?i)(?:pet|begleiter)[: ]+\\s*(?<name>[^|(]+?)(?:\\s*\\((?<type>[^)]+)\\))?\\s+(?:lv\\.?|level)\\s*(?<level>\\d+)(?<active>\\s*\\[?(?:aktiv|active)\\]?)?");
    /**
     * Up to 48 letters, digits, spaces, underscores or hyphens before "Pet"; find() allows the
     * match anywhere in the line.
     */
    private static final Pattern PET_HUD = Pattern.compile("(?iu)(?<name>[\\p{L}\\p{N} _-]{1,48}?)\\s+Pet\\s+(?:lv\\.?|level)\\s*(?<level>\\d+)");
    private static final Pattern COOLDOWN = Pattern.compile("(?i)(?:cooldown|abklingzeit)[: ]+\\s*(?<name>[^:|]+)[: ]+\\s*(?:(?<hours>\\d+)\\s*h)?\\s*(?:(?<minutes>\\d+)\\s*m(?:in)?)?\\s*(?:(?<seconds>\\d+)\\s*s(?:ec)?)?");

    public Optional<PetSnapshot> parsePet(final String line) {
        if (line == null) {
            return Optional.empty();
        }
        final Matcher m = PET.matcher(line.strip());
        // find() lets the labelled form appear anywhere in the line, not only at the start.
        if (m.find()) {
            final String name = m.group("name").strip();
            final String type = m.group("type") == null ? "Unbekannt" : m.group("type").strip();
            // A digit run beyond the int range throws NumberFormatException.
            final int level = Integer.parseInt(m.group("level"));
            return Optional.of(new PetSnapshot(petId(name, level), name, type, level, m.group("active") != null));
        }

        final Matcher hud = PET_HUD.matcher(line.strip());
        if (!hud.find()) {
            return Optional.empty();
        }
        final String type = hud.group("name").strip();
        final int level = Integer.parseInt(hud.group("level"));
        // In this form the captured text is the type, the display name is the type plus " Pet",
        // and the pet is always marked active.
        return Optional.of(new PetSnapshot(petId(type, level), type + " Pet", type, level, true));
    }

    public Optional<Map<String, Object>> parseCooldown(final String line, final long now) {
        if (line == null) {
            return Optional.empty();
        }
        final Matcher m = COOLDOWN.matcher(line.strip());
        if (!m.find()) {
            return Optional.empty();
        }
        // Example: "Cooldown: Dungeon: 1h 5m 3s" gives 3600 + 300 + 3 = 3903 s, so endsAt is now +
        // 3 903 000 ms.
        final long seconds = number(m.group("hours")) * 3600L + number(m.group("minutes")) * 60L + number(m.group("seconds"));
        // A label with no time, or with only zero values, returns empty.
        if (seconds <= 0L) {
            return Optional.empty();
        }
        return Optional.of(Map.of("name", m.group("name").strip(), "endsAt", now + seconds * 1_000L));
    }

    private static long number(final String value) {
        return value == null || value.isBlank() ? 0L : Long.parseLong(value);
    }

    private static String normalize(final String value) {
        return CaptureTextNormalizer.slug(value);
    }

    private static String petId(final String value, final int level) {
        // Example: "Fluffy" at level 7 gives "fluffy_level_7".
        return normalize(value) + "_level_" + Math.max(0, level);
    }
}

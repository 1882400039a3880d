/*
 * Decides whether a capture client's reported version and protocol number are acceptable. Versions
 * must be plain major.minor.patch strings. They are parsed into SemanticVersion records and
 * compared field by field against the minimum and current capture versions from RunicLensVersions,
 * which are parsed once when the class loads. A release capture passes when its protocol equals
 * ProtocolVersion.CURRENT and its version lies in the inclusive range. Development builds with
 * suffixes are judged by a separate check.
 */
package de.jalvaza.runiclens.protocol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prüft, ob Capture-Version und Protokollversion zur App passen. */
public final class CaptureCompatibility {
    private static final Pattern VERSION = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)$");
    /**
     * A malformed constant throws IllegalStateException during class initialization, so no check
     * can run against a bad bound.
     */
    private static final SemanticVersion MINIMUM = parseRequired(
        RunicLensVersions.CAPTURE_MINIMUM_SUPPORTED);
    private static final SemanticVersion CURRENT = parseRequired(RunicLensVersions.CAPTURE_CURRENT);

    private CaptureCompatibility() {
    }

    public static boolean supportsProtocol(int protocolVersion) {
        return protocolVersion == ProtocolVersion.CURRENT;
    }

    public static boolean supportsCapture(String captureVersion, int protocolVersion) {
        if (!supportsProtocol(protocolVersion)) return false;
        SemanticVersion candidate = parse(captureVersion);
        // The range is inclusive at both ends and compared numerically. With minimum 0.1.9 and
        // current 0.1.23, "0.1.10" passes, even though a plain string comparison would put it
        // below "0.1.9".
        return candidate != null && candidate.compareTo(MINIMUM) >= 0
            && candidate.compareTo(CURRENT) <= 0;
    }

    public static boolean updateRecommended(String captureVersion) {
        SemanticVersion candidate = parse(captureVersion);
        // An unparseable version yields false, so it never triggers an update recommendation.
        return candidate != null && candidate.compareTo(CURRENT) < 0;
    }

    public static boolean supportsDevelopmentCapture(String captureVersion, int protocolVersion) {
        if (!supportsProtocol(protocolVersion) || captureVersion == null) return false;
        String value = captureVersion.strip();
        // Drops everything from the first '-' or '+' onward, so "0.1.24-dev" and "0.1.23+build"
        // both reduce to a plain triple.
        String base = value.replaceFirst("[-+].*$", "");
        SemanticVersion candidate = parse(base);
        // The base must be at least the current version, but the exact current string is excluded.
        // So "0.1.23" fails this check, while "0.1.23-dev" and "0.1.24" pass.
        return candidate != null && candidate.compareTo(CURRENT) >= 0
            && !value.equals(RunicLensVersions.CAPTURE_CURRENT);
    }

    private static SemanticVersion parseRequired(String value) {
        SemanticVersion parsed = parse(value);
        if (parsed == null) throw new IllegalStateException("Ungültige RunicLens-Version: " + value);
        return parsed;
    }

    private static SemanticVersion parse(String value) {
        if (value == null) return null;
        Matcher matcher = VERSION.matcher(value.strip());
        if (!matcher.matches()) return null;
        try {
            return new SemanticVersion(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3))
            );
        } catch (NumberFormatException error) {
            // The regex allows any number of digits, so a group such as "99999999999" matches but
            // overflows int; that case is treated as unparseable.
            return null;
        }
    }

    private record SemanticVersion(int major, int minor, int patch)
        implements Comparable<SemanticVersion> {
        @Override
        public int compareTo(SemanticVersion other) {
            // Orders by major, then minor, then patch; a later field is consulted only when every
            // earlier one is equal.
            int compared = Integer.compare(major, other.major);
            if (compared == 0) compared = Integer.compare(minor, other.minor);
            return compared == 0 ? Integer.compare(patch, other.patch) : compared;
        }
    }
}

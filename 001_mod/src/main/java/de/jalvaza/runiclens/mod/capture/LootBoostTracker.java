/*
 * Derives a loot roll multiplier from chat lines by tracking two independent boosts, server and
 * personal. Each boost is held as a start time, an end time and the line that set it. accept
 * checks server boost lines first and returns after them, so such a line never changes the
 * personal boost. An end word clears a boost, and an activation or duration phrase opens a new
 * window starting at the observation time. snapshot counts the boosts active at a given time,
 * giving a multiplier of 1 to 3 plus an evidence string. The fields are not synchronized.
 */
package de.jalvaza.runiclens.mod.capture;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rekonstruiert den Loot-Roll-Multiplikator aus vollständigen Clientchatzeilen. */
public final class LootBoostTracker {
    /**
     * One hour. Used when no duration is found or when a number cannot be parsed or overflows.
     */
    private static final long DEFAULT_DURATION_MS = 60L * 60L * 1000L;
    private static final Pattern SERVER_BOOST = Pattern.compile("(?iu)server[\\s-]*loot[\\s-]*boost");
    private static final Pattern SERVER_STATUS = Pattern.compile(
            "(?iu)aktiver\\s+server[\\s-]*loot[\\s-]*boost.*?f(?:ü|ue)r\\s+(\\d+)\\s+minut");
    private static final Pattern DURATION_MINUTES = Pattern.compile(
            "(?iu)(?:f(?:ü|ue)r\\s+)?(?:noch\\s+)?(\\d+)\\s*minut");
    private static final Pattern DURATION_HOURS = Pattern.compile(
            "(?iu)(?:f(?:ü|ue)r\\s+)?(?:noch\\s+)?(\\d+)\\s*stund");
    private static final Pattern PERSONAL_BOOST = Pattern.compile(
            "(?iu)(?:pers(?:ö|oe)nlich(?:er|en|e)?|personal|player|spieler)"
                    + ".{0,32}loot.{0,12}boost"
                    + "|loot.{0,12}boost.{0,32}(?:pers(?:ö|oe)nlich|personal|player|spieler)");
    private static final Pattern ACTIVATED = Pattern.compile("(?iu)aktiviert|gekauft|gestartet|\\baktiv\\b");
    private static final Pattern REMAINING = Pattern.compile(
            "(?iu)verbleib|restzeit|noch\\s+\\d+|läuft noch|laeuft noch");
    private static final Pattern ENDED = Pattern.compile(
            "(?iu)beendet|abgelaufen|ausgelaufen|deaktiviert");
    private static final Pattern ROLL_HEADER = Pattern.compile(
            "(?iu)^\\s*spieler\\s+boost\\s+loot\\s*:\\s*$");

    private BoostState server = BoostState.inactive();
    private BoostState personal = BoostState.inactive();

    public void accept(String line, long observedAt) {
        if (line == null || line.isBlank()) return;
        // The whitespace-collapsed line is stored as evidence, and the derived content is what
        // every pattern is tested against.
        var whitespaceNormalized = ChatLineNormalizer.collapseWhitespace(line);
        var content = ChatLineNormalizer.content(whitespaceNormalized);
        if (SERVER_BOOST.matcher(content).find()) {
            // The end check comes before the activation check, so a line that mentions both clears
            // the boost.
            if (ENDED.matcher(content).find()) {
                server = BoostState.inactive();
                return;
            }
            var status = SERVER_STATUS.matcher(content);
            var explicitDuration = status.find();
            // A server boost line with neither a status duration nor an activation word leaves the
            // server state unchanged but still returns.
            if (explicitDuration || ACTIVATED.matcher(content).find()) {
                var duration = explicitDuration
                        ? minutes(status.group(1)) : parsedDuration(content, DEFAULT_DURATION_MS);
                server = new BoostState(observedAt, safeEnd(observedAt, duration),
                        whitespaceNormalized);
            }
            return;
        }
        // A line that is exactly the "Spieler Boost Loot:" header returns before personal boost
        // matching.
        if (ROLL_HEADER.matcher(content).matches()) return;
        if (PERSONAL_BOOST.matcher(content).find()) {
            if (ENDED.matcher(content).find()) {
                personal = BoostState.inactive();
            } else if (ACTIVATED.matcher(content).find() || REMAINING.matcher(content).find()) {
                var duration = parsedDuration(content, DEFAULT_DURATION_MS);
                personal = new BoostState(observedAt, safeEnd(observedAt, duration), whitespaceNormalized);
            }
        }
    }

    public Snapshot snapshot(long observedAt) {
        var serverActive = server.activeAt(observedAt);
        var personalActive = personal.activeAt(observedAt);
        // Example: with both boosts active, the multiplier is 1 + 1 + 1 = 3.
        var multiplier = 1 + (serverActive ? 1 : 0) + (personalActive ? 1 : 0);
        var evidence = new StringBuilder("lootRollMultiplier=").append(multiplier);
        if (serverActive) append(evidence, "server", server);
        if (personalActive) append(evidence, "personal", personal);
        return new Snapshot(multiplier, evidence.toString(), serverActive, personalActive);
    }

    public void reset() {
        server = BoostState.inactive();
        personal = BoostState.inactive();
    }

    private static void append(StringBuilder target, String kind, BoostState state) {
        target.append(';').append(kind).append("Boost={activatedAt=")
                .append(state.activatedAt())
                .append(",endsAt=")
                .append(state.endsAt() == Long.MAX_VALUE ? "chat-end" : state.endsAt())
                .append(",chat=")
                .append(sanitize(state.message()))
                .append('}');
    }

    /**
     * Minutes take priority. Hours are added only when a minutes figure exists. Without minutes,
     * the one-hour phrases, then an hours figure, then the fallback apply. Example: "für 3
     * Stunden" gives 10,800,000 ms.
     */
    private static long parsedDuration(String content, long fallback) {
        var minutes = DURATION_MINUTES.matcher(content);
        // An hours figure adds to the minutes. "2 Stunden 30 Minuten" yields 9,000,000 ms.
        if (minutes.find()) {
            var hourFigure = DURATION_HOURS.matcher(content);
            return minutes(minutes.group(1)) + (hourFigure.find() ? hours(hourFigure.group(1)) : 0L);
        }
        var normalized = content.toLowerCase(Locale.ROOT);
        if (normalized.contains("für eine stunde") || normalized.contains("fuer eine stunde")
                || normalized.contains("für 1 stunde") || normalized.contains("fuer 1 stunde")) {
            return DEFAULT_DURATION_MS;
        }
        var hours = DURATION_HOURS.matcher(content);
        if (hours.find()) return hours(hours.group(1));
        return fallback;
    }

    /**
     * Example: "5" gives 300,000 ms. Digits that overflow long, or a product that overflows, give
     * the one-hour default instead of an error.
     */
    private static long minutes(String raw) {
        try {
            return Math.multiplyExact(Long.parseLong(raw), 60_000L);
        } catch (ArithmeticException | NumberFormatException ignored) {
            return DEFAULT_DURATION_MS;
        }
    }

    private static long hours(String raw) {
        try {
            return Math.multiplyExact(Long.parseLong(raw), 3_600_000L);
        } catch (ArithmeticException | NumberFormatException ignored) {
            return DEFAULT_DURATION_MS;
        }
    }

    /**
     * Saturates at Long.MAX_VALUE, so the boost then counts as active for every later time.
     */
    private static long safeEnd(long start, long duration) {
        try {
            return Math.addExact(start, duration);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Replaces line breaks, semicolons and braces so the chat text cannot break the
     * ";kindBoost={...}" layout of the evidence string.
     */
    private static String sanitize(String value) {
        return value.replace('\n', ' ').replace('\r', ' ')
                .replace(';', ',').replace('{', '(').replace('}', ')');
    }

    private record BoostState(long activatedAt, long endsAt, String message) {
        static BoostState inactive() {
            // An activatedAt of Long.MIN_VALUE marks a boost as inactive, and activeAt checks for
            // it explicitly.
            return new BoostState(Long.MIN_VALUE, Long.MIN_VALUE, "");
        }

        boolean activeAt(long time) {
            // The window is half-open: a boost is active at activatedAt but no longer active at
            // endsAt.
            return activatedAt != Long.MIN_VALUE && time >= activatedAt && time < endsAt;
        }
    }

    public record Snapshot(
            int multiplier, String evidence, boolean serverActive, boolean personalActive) {
        public static Snapshot none() {
            // Equal to what snapshot returns when no boost is active.
            return new Snapshot(1, "lootRollMultiplier=1", false, false);
        }
    }
}

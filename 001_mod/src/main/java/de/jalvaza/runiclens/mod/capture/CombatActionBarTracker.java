/*
 * Parses action-bar lines of the form "prefix: current/max XP (counter)" and turns rises in each
 * activity's current XP into XP gain observations. All state is static and shared between calls. A
 * per-activity map of the last current and maximum values feeds the gain calculation. Combat lines
 * also update the kill counter, the kill-confirmation time and the last XP-increase time, which
 * hasRecentKillConfirmation and claimKillConfirmationNear read.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.XpGainObservation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CombatActionBarTracker {
    /**
     * Needs a prefix before the first colon, two or three slash-separated numbers that may contain
     * commas or dots, the word "XP" and a counter in parentheses, all at the start of the stripped
     * line. Example: "Combat: 1,200/5,000 XP (17)" gives prefix "Combat", xp "1,200/5,000" and
     * counter 17.
     */
    private static final Pattern XP_BAR =
            Pattern.compile("^(?<prefix>[^:]+):\\s*(?<xp>[\\d,.]+/[\\d,.]+(?:/[\\d,.]+)?)\\s*XP\\s*\\((?<counter>\\d+)\\)");

    /**
     * Keyed by the lower-cased prefix; an activity's first line only seeds this map and yields no
     * gain.
     */
    private static final Map<String, ActivityXpState> XP_STATES = new HashMap<>();
    /**
     * -1 means no combat line has been seen yet, so the first combat line always refreshes the
     * kill confirmation time.
     */
    private static volatile int lastKillCount = -1;
    private static volatile String lastXp = "";
    private static volatile boolean combatMode = false;
    private static volatile String activityMode = "unknown";
    private static volatile long lastKillConfirmationMs = 0L;
    /**
     * Holds the evidence time already handed out, so one XP increase is claimed at most once.
     */
    private static volatile long claimedLuckyDropConfirmationMs = 0L;
    private static volatile long lastXpIncreaseMs = 0L;

    private CombatActionBarTracker() {
    }

    public static Optional<XpGainObservation> process(String text) {
        if (text == null) {
            return Optional.empty();
        }

        Matcher matcher = XP_BAR.matcher(text.strip());
        if (!matcher.find()) {
            return Optional.empty();
        }

        String activity = matcher.group("prefix").strip().toLowerCase(Locale.ROOT);
        boolean isCombatLine = activity.equals("combat");
        // Mode fields are set before any number is parsed, so a line with malformed numbers still
        // switches the reported activity.
        activityMode = activity;
        combatMode = isCombatLine;
        try {
            int counter = Integer.parseInt(matcher.group("counter"));
            String xp = matcher.group("xp");
            String[] xpParts = xp.split("/");
            long currentXp = parseNumber(xpParts[0]);
            long maxXp = xpParts.length > 1 ? parseNumber(xpParts[1]) : -1L;
            long gained = 0L;
            ActivityXpState previous = XP_STATES.get(activity);
            // A rise gives the plain difference. A drop is read as the bar wrapping: the gain is
            // what was left to the previous maximum plus the new value. Example: 4,800/5,000
            // followed by 300 gives 5,000 - 4,800 + 300 = 500. Without a known maximum (-1), a
            // drop gives no gain.
            if (previous != null && currentXp != previous.current()) {
                gained = currentXp > previous.current()
                        ? currentXp - previous.current()
                        : previous.maximum() > 0L ? Math.max(0L, previous.maximum() - previous.current() + currentXp) : 0L;
            }

            // A changed counter or changed XP text counts as kill evidence even when no gain was
            // computed.
            if (isCombatLine && (lastKillCount < 0 || counter != lastKillCount || !xp.equals(lastXp))) {
                lastKillConfirmationMs = System.currentTimeMillis();
            }
            long combatEvidenceMs = System.currentTimeMillis();
            if (isCombatLine && gained > 0L) {
                lastXpIncreaseMs = combatEvidenceMs;
            }
            if (isCombatLine) {
                lastKillCount = counter;
                lastXp = xp;
            }
            // Stored only after the gain is computed, so the next line is compared against this
            // one.
            XP_STATES.put(activity, new ActivityXpState(currentXp, maxXp));
            return gained > 0L
                    ? Optional.of(new XpGainObservation(activity, gained, combatEvidenceMs))
                    : Optional.empty();
        } catch (NumberFormatException ignored) {
            // A malformed number, such as a counter beyond int range, drops the line and leaves
            // the stored XP state unchanged.
            return Optional.empty();
        }
    }

    public static boolean hasRecentKillConfirmation(long maxAgeMs) {
        return lastKillConfirmationMs > 0L && System.currentTimeMillis() - lastKillConfirmationMs <= maxAgeMs;
    }

    public static boolean isInCombatMode() {
        return combatMode;
    }

    public static String currentActivityMode() {
        return activityMode;
    }

    /**
     * Claims the latest observed combat XP increase if it lies within maxAgeMs of the given timestamp. Each increase
     * can be claimed only once.
     */
    public static synchronized boolean claimKillConfirmationNear(long timestampMs, long maxAgeMs) {
        // Read once, so every check and the stored claim use the same value.
        long evidenceMs = lastXpIncreaseMs;
        if (evidenceMs <= 0L || evidenceMs == claimedLuckyDropConfirmationMs
                || Math.abs(evidenceMs - timestampMs) > maxAgeMs) {
            return false;
        }
        claimedLuckyDropConfirmationMs = evidenceMs;
        return true;
    }

    private record ActivityXpState(long current, long maximum) {
    }

    /**
     * Turns an empty digit extraction into NumberFormatException, so process treats it like any
     * other malformed number.
     */
    private static long parseNumber(String value) {
        String digits = CaptureTextNormalizer.digits(value);
        if (digits.isEmpty()) {
            throw new NumberFormatException(value);
        }
        return Long.parseLong(digits);
    }
}

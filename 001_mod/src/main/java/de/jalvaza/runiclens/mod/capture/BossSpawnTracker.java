/*
 * Detects used boss keys from drops in the per-boss key counts and lets boss events claim those
 * uses. observeCounts compares each snapshot with the previous one and records every decrease as a
 * KeyUse holding the consumed amount. The first snapshot after construction or reset only sets the
 * baseline. claim consumes one unit from the oldest use whose name overlaps the boss name. Uses
 * older than 15 s are discarded, oldest first.
 */
package de.jalvaza.runiclens.mod.capture;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Ordnet verschwundene Bosschlüssel deterministisch ihrer Bossgruppe zu. */
public final class BossSpawnTracker {
    private static final long MATCH_WINDOW_MS = 15_000L;
    private final Map<String, Integer> previous = new HashMap<>();
    private final Deque<KeyUse> pending = new ArrayDeque<>();
    private boolean initialized;

    public void observeCounts(final Map<String, Integer> current, final long observedAt) {
        if (initialized) {
            previous.forEach((boss, oldCount) -> {
                // A boss missing from current counts as zero. Example: 3 falling to 1 records a
                // use with 2 remaining; increases and newly appearing bosses record nothing.
                final int consumed = oldCount - current.getOrDefault(boss, 0);
                if (consumed > 0) {
                    pending.addLast(new KeyUse(boss, consumed, observedAt));
                }
            });
        }
        previous.clear();
        previous.putAll(current);
        initialized = true;
        discardExpired(observedAt);
    }

    public boolean claim(final String bossDisplayName, final long observedAt) {
        discardExpired(observedAt);
        final String boss = normalize(bossDisplayName);
        // Uses are searched oldest first, and a match is a substring in either direction, e.g.
        // "dragon" and "ancient_dragon".
        for (final KeyUse use : pending) {
            if (boss.contains(use.bossName()) || use.bossName().contains(boss)) {
                // Each claim takes one unit. Returning right after the removal ends the iteration,
                // so the deque is never modified during a running loop.
                if (--use.remaining == 0) {
                    pending.remove(use);
                }
                return true;
            }
        }
        return false;
    }

    public void reset() {
        previous.clear();
        pending.clear();
        initialized = false;
    }

    /**
     * Example: "Goblin King's Schlüssel" gives "goblin_king". The result is null when neither
     * suffix preceded by a space is found or when the owner is blank.
     */
    public static String bossNameFromKey(final String displayName) {
        final String value = displayName == null ? "" : displayName.strip();
        final String lower = value.toLowerCase(Locale.ROOT);
        int suffix = lower.lastIndexOf(" schlüssel");
        if (suffix < 0) {
            suffix = lower.lastIndexOf(" schluessel");
        }
        if (suffix < 0) {
            return null;
        }
        String owner = value.substring(0, suffix).strip();
        if (owner.endsWith("'s") || owner.endsWith("’s")) {
            owner = owner.substring(0, owner.length() - 2).strip();
        }
        return owner.isBlank() ? null : normalize(owner);
    }

    private void discardExpired(final long now) {
        // Pending is appended in observation order, so the loop stops at the first use that has
        // not expired.
        while (!pending.isEmpty() && now - pending.peekFirst().observedAt() > MATCH_WINDOW_MS) {
            pending.removeFirst();
        }
    }

    private static String normalize(final String value) {
        return CaptureTextNormalizer.slug(value);
    }

    private static final class KeyUse {
        private final String bossName;
        /**
         * remaining is mutable, which is why KeyUse is a class and not a record.
         */
        private int remaining;
        private final long observedAt;

        private KeyUse(final String bossName, final int remaining, final long observedAt) {
            this.bossName = bossName;
            this.remaining = remaining;
            this.observedAt = observedAt;
        }

        private String bossName() {
            return bossName;
        }

        private long observedAt() {
            return observedAt;
        }
    }
}

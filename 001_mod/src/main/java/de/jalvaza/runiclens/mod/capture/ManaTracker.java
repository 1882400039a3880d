/*
 * Holds the last mana reading and adds one point per full second once no action bar reading has
 * arrived for more than 250 ms. observe replaces the value and restarts the regeneration clock,
 * and periodic tick calls advance it up to the maximum. Every method synchronizes on the instance,
 * so readings and ticks may come from different threads.
 */
package de.jalvaza.runiclens.mod.capture;

/** Führt den Manastand zwischen ActionBar-Meldungen mit einem Punkt Regeneration pro Sekunde fort. */
public final class ManaTracker {
    private static final long ACTION_BAR_STALE_MS = 250L;
    private static final long REGEN_INTERVAL_MS = 1_000L;

    private long current;
    private long maximum;
    private long lastObservedMs;
    private long lastRegenMs;

    public synchronized void observe(long current, long maximum, long now) {
        this.current = Math.max(0L, current);
        this.maximum = Math.max(0L, maximum);
        lastObservedMs = now;
        lastRegenMs = now;
    }

    public synchronized void tick(long now) {
        // Nothing happens before a reading with a positive maximum arrives, or while mana is
        // already full.
        if (maximum <= 0 || current >= maximum) return;
        // For 250 ms after a reading, the action bar value is treated as current and no
        // regeneration is added.
        if (now - lastObservedMs <= ACTION_BAR_STALE_MS) return;
        if (lastRegenMs == 0L) {
            // Ohne Bezugszeitpunkt wird zunächst nur einer gesetzt.
            lastRegenMs = now;
            return;
        }
        // Example: lastRegenMs 10,000 and now 12,700 give 2 intervals, so 2 points are added.
        // lastRegenMs then becomes 12,000, keeping the leftover 700 ms for the next tick.
        var intervals = (now - lastRegenMs) / REGEN_INTERVAL_MS;
        if (intervals <= 0) return;
        current = Math.min(maximum, current + intervals);
        lastRegenMs += intervals * REGEN_INTERVAL_MS;
    }

    public synchronized long current() {
        return current;
    }

    public synchronized long maximum() {
        return maximum;
    }
}

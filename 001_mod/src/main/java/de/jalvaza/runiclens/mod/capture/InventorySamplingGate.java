/*
 * Allows a new inventory sample once the interval has passed. It always allows one before any
 * sample, with a non-positive interval, or when the clock has gone backwards.
 */
package de.jalvaza.runiclens.mod.capture;

public final class InventorySamplingGate {
    private InventorySamplingGate() {
    }

    public static boolean shouldSample(long nowMillis, long lastSampleMillis, long intervalMillis) {
        if (lastSampleMillis == Long.MIN_VALUE) {
            return true;
        }
        if (intervalMillis <= 0L) {
            return true;
        }
        return nowMillis < lastSampleMillis || nowMillis - lastSampleMillis >= intervalMillis;
    }
}

/*
 * shouldDisplay returns true only on the first call per instance, and the lock lets just one
 * caller win.
 */
package de.jalvaza.runiclens.mod.update;

public final class UpdateNoticeGate {
    private boolean shown;

    public synchronized boolean shouldDisplay() {
        if (shown) {
            return false;
        }
        shown = true;
        return true;
    }
}

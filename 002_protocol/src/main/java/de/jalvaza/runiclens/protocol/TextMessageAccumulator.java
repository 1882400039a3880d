/*
 * Buffers text fragments in one StringBuilder guarded by the instance lock until a fragment marked
 * last arrives. That call returns the whole text and clears the buffer.
 */
package de.jalvaza.runiclens.protocol;

/** Sammelt Textfragmente, bis eine vollständige Nachricht vorliegt. */
public final class TextMessageAccumulator {
    private final StringBuilder content = new StringBuilder();

    /**
     * Returns null for every fragment not marked last. A null fragment is skipped, so append(null,
     * true) returns whatever has been buffered, or "" if nothing has.
     */
    public synchronized String append(CharSequence fragment, boolean last) {
        if (fragment != null) content.append(fragment);
        if (!last) return null;
        String message = content.toString();
        content.setLength(0);
        return message;
    }

    public synchronized void reset() {
        content.setLength(0);
    }
}

/*
 * Holds the single protocol number that new envelopes carry and that compatibility checks require.
 */
package de.jalvaza.runiclens.protocol;

public final class ProtocolVersion {
    public static final int CURRENT = 5;

    private ProtocolVersion() {
    }
}

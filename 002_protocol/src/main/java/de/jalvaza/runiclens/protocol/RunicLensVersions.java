/*
 * Fixes the current and the oldest accepted capture version, which CaptureCompatibility parses and
 * compares numerically.
 */
package de.jalvaza.runiclens.protocol;

public final class RunicLensVersions {
    public static final String CAPTURE_CURRENT = "0.1.23";
    public static final String CAPTURE_MINIMUM_SUPPORTED = "0.1.9";

    private RunicLensVersions() {
    }
}

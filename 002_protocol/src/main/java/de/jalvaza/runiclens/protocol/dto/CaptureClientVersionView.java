/*
 * Shows one player's capture client version, protocol, platform, last contact, compatibility and
 * installation count for display.
 */
package de.jalvaza.runiclens.protocol.dto;

public record CaptureClientVersionView(
        String playerName,
        String captureVersion,
        int protocolVersion,
        String platform,
        long lastSeenAt,
        boolean compatible,
        int installations
) {
    /**
     * Null or blank version and platform become fixed German placeholder texts, a null name
     * becomes empty, and a negative installation count is raised to 0, so -3 becomes 0.
     */
    public CaptureClientVersionView {
        playerName = playerName == null ? "" : playerName;
        captureVersion = captureVersion == null || captureVersion.isBlank() ? "noch nicht verbunden" : captureVersion;
        platform = platform == null || platform.isBlank() ? "unbekannt" : platform;
        installations = Math.max(0, installations);
    }
}

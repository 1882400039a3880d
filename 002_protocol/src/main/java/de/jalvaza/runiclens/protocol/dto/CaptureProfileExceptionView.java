/*
 * Records a player's capture profile exception and when it was created; null names become empty
 * strings.
 */
package de.jalvaza.runiclens.protocol.dto;

public record CaptureProfileExceptionView(String playerName, String profileName, long createdAt) {
    public CaptureProfileExceptionView {
        playerName = playerName == null ? "" : playerName;
        profileName = profileName == null ? "" : profileName;
    }
}

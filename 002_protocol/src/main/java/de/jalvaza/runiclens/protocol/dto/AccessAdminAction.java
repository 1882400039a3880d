/*
 * Names the player, candidate and optional profile that an admin action targets.
 */
package de.jalvaza.runiclens.protocol.dto;

public record AccessAdminAction(String playerName, String candidateId, String profileName) {
    public AccessAdminAction(String playerName, String candidateId) {
        this(playerName, candidateId, null);
    }
}

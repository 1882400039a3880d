/*
 * Holds a player's capture bridge session: installation id, UI server URI, bearer token, and its
 * issue and expiry times.
 */
package de.jalvaza.runiclens.protocol.dto;

public record CaptureBridgeSession(
        int schemaVersion,
        String playerName,
        String installationId,
        String uiServerUri,
        String bearerToken,
        long issuedAt,
        long expiresAt
) {}

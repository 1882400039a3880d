/*
 * Immutable record of one possible loot drop: fingerprint, item id, display name, quantity,
 * rarity, observation time, source and the player who saw it.
 */
package de.jalvaza.runiclens.protocol.dto;

public record LootCandidate(String fingerprint, String itemId, String displayName, int quantity,
                            String rarity, long observedAt, String source, String playerName) {
    /**
     * Shorter form for callers with no player: playerName becomes the empty string, not null.
     */
    public LootCandidate(String fingerprint, String itemId, String displayName, int quantity,
                         String rarity, long observedAt, String source) {
        this(fingerprint, itemId, displayName, quantity, rarity, observedAt, source, "");
    }
}

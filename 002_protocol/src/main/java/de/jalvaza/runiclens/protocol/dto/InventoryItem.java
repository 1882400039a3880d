/*
 * Describes one inventory item by fingerprint, id, display name, quantity, rarity and library key.
 */
package de.jalvaza.runiclens.protocol.dto;

public record InventoryItem(String fingerprint, String itemId, String displayName, int quantity, String rarity, String libraryKey) {
    /**
     * Rejects a null or blank fingerprint and a negative quantity with IllegalArgumentException; a
     * quantity of 0 is allowed.
     */
    public InventoryItem {
        if (fingerprint == null || fingerprint.isBlank()) throw new IllegalArgumentException("fingerprint");
        if (quantity < 0) throw new IllegalArgumentException("quantity");
    }

    /**
     * Without a library key, an empty one is used.
     */
    public InventoryItem(String fingerprint, String itemId, String displayName, int quantity, String rarity) {
        this(fingerprint, itemId, displayName, quantity, rarity, "");
    }
}

/*
 * Holds an inventory's items keyed by string, with the capture time; a null map becomes empty and
 * others an unmodifiable copy.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.Map;

public record InventorySnapshot(Map<String, InventoryItem> items, long capturedAt) {
    public InventorySnapshot { items = items == null ? Map.of() : Map.copyOf(items); }
}

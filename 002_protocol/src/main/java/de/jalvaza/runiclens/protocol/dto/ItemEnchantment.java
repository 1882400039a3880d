/*
 * Describes an enchantment by id, level and display name; null strings become empty.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemEnchantment(String id, int level, String displayName) {
    public ItemEnchantment {
        id = id == null ? "" : id;
        displayName = displayName == null ? "" : displayName;
    }
}

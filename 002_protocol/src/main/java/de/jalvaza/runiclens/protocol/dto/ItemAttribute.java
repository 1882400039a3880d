/*
 * Describes one item attribute as text fields, each null turned into an empty string so readers
 * need no null checks.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemAttribute(String id, String amount, String operation, String slot, String displayName) {
    public ItemAttribute {
        id = id == null ? "" : id;
        amount = amount == null ? "" : amount;
        operation = operation == null ? "" : operation;
        slot = slot == null ? "" : slot;
        displayName = displayName == null ? "" : displayName;
    }
}

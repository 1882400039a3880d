/*
 * Records how many of a library item were seen across how many slots of an inventory kind, and
 * when.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemStackObservation(
        String libraryKey,
        long totalCount,
        int slotsSeen,
        String inventoryKind,
        long observedAt
) {}

/*
 * Records one confirmed item drop from a kill: mob, item identity, quantity, rarity and
 * confirmation time.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ConfirmedDrop(
        String dropId,
        String killId,
        String mobKey,
        String mobName,
        String fingerprint,
        String itemId,
        String itemName,
        int quantity,
        String rarity,
        long confirmedAt
) {}

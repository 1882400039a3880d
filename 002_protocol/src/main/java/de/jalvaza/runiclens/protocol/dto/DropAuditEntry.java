/*
 * Logs one drop decision in detail: the kill and item it concerns, its source and roll type, the
 * kill, inventory and chat observation times, the distance in milliseconds, whether chat confirmed
 * it, the XP correlation, the confirmation time and the server id.
 */
package de.jalvaza.runiclens.protocol.dto;

public record DropAuditEntry(
        String auditId,
        String playerName,
        String dropId,
        String killId,
        String mobKey,
        String fingerprint,
        String itemId,
        String itemName,
        int quantity,
        String rarity,
        String source,
        String rollType,
        long killObservedAt,
        long inventoryObservedAt,
        long chatObservedAt,
        long distanceMs,
        boolean chatConfirmed,
        String xpCorrelation,
        long confirmedAt,
        String serverId
) {
    /**
     * Form without a server id; it passes an empty serverId, so callers that know no server still
     * build a valid entry.
     */
    public DropAuditEntry(
            String auditId,
            String playerName,
            String dropId,
            String killId,
            String mobKey,
            String fingerprint,
            String itemId,
            String itemName,
            int quantity,
            String rarity,
            String source,
            String rollType,
            long killObservedAt,
            long inventoryObservedAt,
            long chatObservedAt,
            long distanceMs,
            boolean chatConfirmed,
            String xpCorrelation,
            long confirmedAt
    ) {
        this(auditId, playerName, dropId, killId, mobKey, fingerprint, itemId, itemName, quantity,
                rarity, source, rollType, killObservedAt, inventoryObservedAt, chatObservedAt,
                distanceMs, chatConfirmed, xpCorrelation, confirmedAt, "");
    }
}

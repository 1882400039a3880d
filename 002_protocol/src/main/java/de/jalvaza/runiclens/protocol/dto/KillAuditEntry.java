/*
 * Logs one observed kill: mob, entity, time, position when available and how it was confirmed.
 */
package de.jalvaza.runiclens.protocol.dto;

public record KillAuditEntry(
        String auditId, String playerName, String serverId, String entityId, String mobKey,
        String mobName, long observedAt, double x, double y, double z,
        boolean coordinatesAvailable, String confirmation
) {}

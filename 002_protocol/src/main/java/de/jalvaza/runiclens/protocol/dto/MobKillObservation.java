/*
 * Immutable record of one observed mob kill. It holds the entity and mob key, the position, the
 * server, the player and loot-boost details. The shorter constructors each forward to the full one
 * with defaults.
 */
package de.jalvaza.runiclens.protocol.dto;

public record MobKillObservation(String entityId, String mobKey, String displayName, long observedAt,
                                 double x, double y, double z, String serverId, String playerName,
                                 int lootRollMultiplier, String boostEvidence) {

    /**
     * Without boost data the loot roll multiplier defaults to 1 and boostEvidence to "".
     */
    public MobKillObservation(String entityId, String mobKey, String displayName, long observedAt, double x, double y, double z, String serverId, String playerName) {
        this(entityId, mobKey, displayName, observedAt, x, y, z, serverId, playerName, 1, "");
    }

    /**
     * Also leaves playerName empty, besides the boost defaults.
     */
    public MobKillObservation(String entityId, String mobKey, String displayName, long observedAt, double x, double y, double z, String serverId) {
        this(entityId, mobKey, displayName, observedAt, x, y, z, serverId, "", 1, "");
    }

    /**
     * Position-only form: serverId, playerName and boostEvidence are all "", and the multiplier is
     * 1.
     */
    public MobKillObservation(String entityId, String mobKey, String displayName, long observedAt, double x, double y, double z) {
        this(entityId, mobKey, displayName, observedAt, x, y, z, "", "", 1, "");
    }
}

package de.jalvaza.runiclens.protocol.dto;

/** Payload of MOD_UPDATE_REQUEST: the offered capture version the mod wants to download. */
public record ModUpdateRequest(String version) {
    /**
     * Stripped like the version of ModUpdateInfo; it must be plain x.y.z.
     */
    public ModUpdateRequest {
        version = version == null ? "" : version.strip();
        if (!version.matches("\\d+\\.\\d+\\.\\d+")) {
            throw new IllegalArgumentException("Ungültige Capture-Updateanfrage");
        }
    }
}

/*
 * Immutable counters and timings describing the storage layer, with a health flag and detail text.
 */
package de.jalvaza.runiclens.protocol.dto;

/** Transparenz über den Speicherzustand. */
public record StorageStatus(boolean healthy, String detail, long receivedMessages,
                            long writtenBytes, long snapshotDurationMs, long journalBytes,
                            long archiveDurationMs, long lastSuccessfulFlushAt) {
    public StorageStatus {
        // Null detail becomes "", so consumers can display it directly.
        detail = detail == null ? "" : detail;
    }

    /**
     * Starting value: healthy with detail "Bereit" and every counter and timestamp at zero.
     */
    public static StorageStatus empty() {
        return new StorageStatus(true, "Bereit", 0, 0, 0, 0, 0, 0);
    }
}

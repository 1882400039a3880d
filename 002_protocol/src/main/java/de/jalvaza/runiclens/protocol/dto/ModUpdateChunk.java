/*
 * Validated piece of a chunked update transfer. The constructor trims and normalises each text
 * field, then rejects any chunk whose version, position, hash or payload is malformed before it
 * can be stored.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.Locale;

public record ModUpdateChunk(String version, int index, int total, String sha256, String contentBase64) {
    /**
     * Explicit canonical constructor: the fields are assigned only after every check passes, so no
     * instance with invalid values can exist.
     */
    public ModUpdateChunk(String version, int index, int total, String sha256, String contentBase64) {
        version = version == null ? "" : version.strip();
        // The hash is lowercased before matching, so an upper-case hex digest is accepted and
        // stored in lower case.
        sha256 = sha256 == null ? "" : sha256.strip().toLowerCase(Locale.ROOT);
        contentBase64 = contentBase64 == null ? "" : contentBase64.strip();
        // The index must lie in [0, total) and total in 1..20,000. For example, total 3 allows
        // indexes 0, 1 and 2, and index 3 is rejected. The version must be three dot-separated
        // numbers such as "1.4.2".
        if (!version.matches("\\d+\\.\\d+\\.\\d+") || index < 0 || total < 1 || index >= total || total > 20_000
                || !sha256.matches("[0-9a-f]{64}") || contentBase64.isBlank()) {
            throw new IllegalArgumentException("Ungültiger Capture-Updateteil");
        }
        this.version = version;
        this.index = index;
        this.total = total;
        this.sha256 = sha256;
        this.contentBase64 = contentBase64;
    }
}

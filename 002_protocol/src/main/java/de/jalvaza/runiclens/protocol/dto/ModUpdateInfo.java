/*
 * Validated description of an update file: version, byte size, SHA-256 digest, Ed25519 signature
 * and the chunk size used to transfer it. The constructor trims the text fields, lowercases the
 * digest and checks every value. It throws IllegalArgumentException on the first failure, so a
 * constructed instance always carries values within the checked bounds.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.Base64;
import java.util.Locale;

public record ModUpdateInfo(String version, long size, String sha256, String signatureBase64,
                            String signatureAlgorithm, int chunkSize) {
    public ModUpdateInfo(String version, long size, String sha256, String signatureBase64,
                         String signatureAlgorithm, int chunkSize) {
        version = version == null ? "" : version.strip();
        sha256 = sha256 == null ? "" : sha256.strip().toLowerCase(Locale.ROOT);
        signatureBase64 = signatureBase64 == null ? "" : signatureBase64.strip();
        signatureAlgorithm = signatureAlgorithm == null ? "" : signatureAlgorithm.strip();
        boolean signatureValid;
        // Malformed Base64 makes the decoder throw IllegalArgumentException. It is caught here so
        // it counts as an invalid signature and ends up at the single rejection below.
        try {
            // Ed25519 signatures are 64 bytes long, so any other decoded length is rejected.
            signatureValid = Base64.getDecoder().decode(signatureBase64).length == 64;
        } catch (IllegalArgumentException ignored) {
            signatureValid = false;
        }
        // Size must be 1 to 67,108,864 bytes (64 MiB), and the chunk size 4,096 to 65,536 bytes.
        // The algorithm name must be exactly "Ed25519", with case mattering.
        if (!version.matches("\\d+\\.\\d+\\.\\d+") || size < 1
                || size > 67_108_864L
                || !sha256.matches("[0-9a-f]{64}")
                || !signatureValid
                || !signatureAlgorithm.equals("Ed25519")
                || chunkSize < 4_096
                || chunkSize > 65_536) {
            throw new IllegalArgumentException("Ungültige Capture-Updateinformationen");
        }
        this.version = version;
        this.size = size;
        this.sha256 = sha256;
        this.signatureBase64 = signatureBase64;
        this.signatureAlgorithm = signatureAlgorithm;
        this.chunkSize = chunkSize;
    }
}

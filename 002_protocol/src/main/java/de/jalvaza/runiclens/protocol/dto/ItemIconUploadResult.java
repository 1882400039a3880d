/*
 * Reports whether an icon upload was accepted, whether the icon is still needed, the revision and
 * a reason.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemIconUploadResult(
        String messageId,
        String libraryKey,
        boolean accepted,
        boolean stillNeeded,
        long revision,
        String reason
) {
    /**
     * Null strings become empty and a negative revision is raised to 0.
     */
    public ItemIconUploadResult {
        messageId = messageId == null ? "" : messageId;
        libraryKey = libraryKey == null ? "" : libraryKey;
        revision = Math.max(0L, revision);
        reason = reason == null ? "" : reason;
    }
}

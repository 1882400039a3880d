/*
 * Carries one Base64 slice of a larger item-library message, with that message's id, protocol
 * version, session, sequence and timestamp, a SHA-256 of its payload, and the slice's index among
 * the chunk count.
 */
package de.jalvaza.runiclens.protocol.dto;

/** One chunk of an item-library batch that is transferred in several parts. */
public record ItemLibraryBatchChunk(
        int schemaVersion,
        String transferId,
        String originalMessageId,
        int originalProtocolVersion,
        String originalSessionId,
        long originalSequence,
        long originalTimestamp,
        String payloadSha256,
        int chunkIndex,
        int chunkCount,
        String dataBase64
) {
    /**
     * Null strings become empty; the numeric fields are kept as given.
     */
    public ItemLibraryBatchChunk {
        transferId = clean(transferId);
        originalMessageId = clean(originalMessageId);
        originalSessionId = clean(originalSessionId);
        payloadSha256 = clean(payloadSha256);
        dataBase64 = clean(dataBase64);
    }

    private static String clean(String value) { return value == null ? "" : value; }
}

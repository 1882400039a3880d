/*
 * Splits an item library batch message that is too large to send directly into base64 chunk
 * messages, and reassembles them on receipt. split encodes the payload JSON as UTF-8 and cuts it
 * into 96 KiB pieces. Each piece is wrapped in an ItemLibraryBatchChunk with a shared random
 * transfer id, the original envelope's metadata and a SHA-256 of the whole payload. assemble sorts
 * the chunks by index, validates each one, checks that they are contiguous from zero and share one
 * transfer, concatenates the decoded bytes and verifies the hash before it rebuilds the original
 * envelope.
 */
package de.jalvaza.runiclens.protocol;

import com.google.gson.JsonParser;

import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatchChunk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

public final class ItemLibraryBatchTransfer {
    /**
     * Compared against the size of the whole encoded envelope, not the payload alone.
     */
    public static final int DIRECT_MESSAGE_LIMIT_BYTES = 224 * 1024;
    public static final int RAW_CHUNK_BYTES = 96 * 1024;
    public static final int MAX_CHUNKS = 192;
    /**
     * 192 chunks of 96 KiB would hold 18 MiB, so this 16 MiB total is the tighter limit on both
     * sides.
     */
    public static final int MAX_ASSEMBLED_BYTES = 16 * 1024 * 1024;

    private ItemLibraryBatchTransfer() {
    }

    /**
     * Encodes the full message to measure its UTF-8 byte length; null messages and other message
     * types never need chunking.
     */
    public static boolean requiresChunking(MessageEnvelope message) {
        return message != null
            && message.messageType() == MessageType.ITEM_LIBRARY_BATCH
            && ProtocolJson.encode(message).getBytes(StandardCharsets.UTF_8).length > DIRECT_MESSAGE_LIMIT_BYTES;
    }

    public static List<MessageEnvelope> split(MessageEnvelope original) {
        if (original == null || original.messageType() != MessageType.ITEM_LIBRARY_BATCH
            || original.payload() == null) {
            throw new IllegalArgumentException("Nur vollständige Itembibliotheksbatches können geteilt werden");
        }
        // Measured in UTF-8 bytes rather than characters, so the chunk boundaries can fall inside
        // a multi-byte character; only the reassembled whole is decoded as text.
        byte[] payload = original.payload().toString().getBytes(StandardCharsets.UTF_8);
        if (payload.length > MAX_ASSEMBLED_BYTES) throw new IllegalArgumentException("Itembibliotheksbatch ist zu groß");
        // Ceiling division: a 250,000-byte payload gives (250000 + 98303) / 98304 = 3 chunks, of
        // 98304, 98304 and 53392 bytes. Math.max ensures that an empty payload still yields one
        // chunk.
        int count = Math.max(1, (payload.length + RAW_CHUNK_BYTES - 1) / RAW_CHUNK_BYTES);
        if (count > MAX_CHUNKS) throw new IllegalArgumentException("Itembibliotheksbatch benötigt zu viele Teile");
        String transferId = UUID.randomUUID().toString();
        // The hash covers the whole payload, so assemble can detect a missing, reordered or
        // altered piece after concatenation.
        String hash = sha256(payload);
        List<MessageEnvelope> chunks = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int start = index * RAW_CHUNK_BYTES;
            int length = Math.min(RAW_CHUNK_BYTES, payload.length - start);
            byte[] part = Arrays.copyOfRange(payload, start, start + length);
            ItemLibraryBatchChunk chunk = new ItemLibraryBatchChunk(
                1,
                transferId,
                original.messageId(),
                original.protocolVersion(),
                original.sessionId(),
                original.sequence(),
                original.timestamp(),
                hash,
                index,
                count,
                Base64.getEncoder().encodeToString(part)
            );
            // Each chunk gets its own envelope with a fresh message id and sequence original +
            // index, so the chunks take consecutive sequence numbers. The original sequence
            // travels inside the chunk for reassembly.
            chunks.add(ProtocolJson.message(
                ClientRole.MOD,
                MessageType.ITEM_LIBRARY_BATCH_CHUNK,
                original.clientId(),
                original.sessionId(),
                original.sequence() + index,
                chunk
            ));
        }
        return List.copyOf(chunks);
    }

    public static MessageEnvelope assemble(List<ItemLibraryBatchChunk> supplied, String clientId) {
        if (supplied == null || supplied.isEmpty()) throw new IllegalArgumentException("Batchteile fehlen");
        // Sorting lets chunks arrive in any order. A duplicated index pushes a later position out
        // of step and fails the index check below.
        List<ItemLibraryBatchChunk> chunks = supplied.stream()
            .sorted(Comparator.comparingInt(ItemLibraryBatchChunk::chunkIndex))
            .toList();
        ItemLibraryBatchChunk first = chunks.getFirst();
        validate(first);
        // The count comes from the first chunk after sorting, so a missing chunk is caught before
        // any decoding.
        if (chunks.size() != first.chunkCount()) throw new IllegalArgumentException("Batchteile sind unvollständig");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int index = 0; index < chunks.size(); index++) {
            ItemLibraryBatchChunk chunk = chunks.get(index);
            validate(chunk);
            // Each chunk's index must equal its position. Example: indices 0, 1, 1 with a count of
            // 3 fail at position 2.
            if (chunk.chunkIndex() != index || !sameTransfer(first, chunk)) {
                throw new IllegalArgumentException("Batchteile passen nicht zusammen");
            }
            byte[] decoded;
            try {
                decoded = Base64.getDecoder().decode(chunk.dataBase64());
            } catch (IllegalArgumentException error) {
                throw new IllegalArgumentException("Batchteil ist nicht Base64", error);
            }
            // Caps each decoded piece at one raw chunk and the running total at the assembled
            // limit, before the bytes are appended.
            if (decoded.length > RAW_CHUNK_BYTES || bytes.size() + decoded.length > MAX_ASSEMBLED_BYTES) {
                throw new IllegalArgumentException("Zusammengesetzter Batch ist zu groß");
            }
            bytes.writeBytes(decoded);
        }
        byte[] payload = bytes.toByteArray();
        // The comparison ignores case because validate accepts uppercase hex, while sha256
        // produces lowercase.
        if (!sha256(payload).equalsIgnoreCase(first.payloadSha256())) {
            throw new IllegalArgumentException("Prüfsumme des Itembibliotheksbatches stimmt nicht");
        }
        // Restores the original id, protocol version, session, sequence and timestamp. The client
        // id comes from the caller, and the sender role is always MOD. Payload bytes that are not
        // valid JSON make Gson's parser throw.
        return new MessageEnvelope(
            first.originalProtocolVersion(),
            first.originalMessageId(),
            ClientRole.MOD,
            MessageType.ITEM_LIBRARY_BATCH,
            clientId,
            first.originalSessionId(),
            first.originalSequence(),
            first.originalTimestamp(),
            JsonParser.parseString(new String(payload, StandardCharsets.UTF_8))
        );
    }

    public static void validate(ItemLibraryBatchChunk chunk) {
        // Only schema version 1 is accepted, matching what split writes.
        if (chunk == null || chunk.schemaVersion() != 1) {
            throw new IllegalArgumentException("Unbekanntes Batchteilschema");
        }
        try {
            UUID.fromString(chunk.transferId());
            UUID.fromString(chunk.originalMessageId());
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Batchteil-ID ist ungültig", error);
        }
        // The cap of 196608 characters is above the 131072 base64 characters that a full
        // 98304-byte chunk encodes to. That makes the decoded-size check in assemble the binding
        // per-chunk limit.
        if (chunk.originalProtocolVersion() != ProtocolVersion.CURRENT
            || chunk.originalSessionId().isBlank()
            || chunk.originalSessionId().length() > 128
            || chunk.originalSequence() < 0L
            || chunk.originalTimestamp() <= 0L
            || !chunk.payloadSha256().matches("(?i)[0-9a-f]{64}")
            || chunk.chunkCount() < 1
            || chunk.chunkCount() > MAX_CHUNKS
            || chunk.chunkIndex() < 0
            || chunk.chunkIndex() >= chunk.chunkCount()
            || chunk.dataBase64().isBlank()
            || chunk.dataBase64().length() > 196608) {
            throw new IllegalArgumentException("Batchteil ist unvollständig oder außerhalb der Limits");
        }
    }

    /**
     * Compares every shared field except the chunk index and data. Any chunk from another transfer
     * or with different original metadata is rejected.
     */
    private static boolean sameTransfer(ItemLibraryBatchChunk first, ItemLibraryBatchChunk candidate) {
        return first.transferId().equals(candidate.transferId())
            && first.originalMessageId().equals(candidate.originalMessageId())
            && first.originalProtocolVersion() == candidate.originalProtocolVersion()
            && first.originalSessionId().equals(candidate.originalSessionId())
            && first.originalSequence() == candidate.originalSequence()
            && first.originalTimestamp() == candidate.originalTimestamp()
            && first.payloadSha256().equalsIgnoreCase(candidate.payloadSha256())
            && first.chunkCount() == candidate.chunkCount();
    }

    private static String sha256(byte[] value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 fehlt", error);
        }
    }
}

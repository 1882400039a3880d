/*
 * Tests OutboundBuffer, a queue of MessageEnvelopes persisted to a JSON file. Persistence is
 * checked by opening a second OutboundBuffer on the same path and reading its pending list. The
 * tests cover replacement of latest-only messages, acknowledgement, quarantine of rejected
 * messages, merging of item-library batches and icon uploads, and chunking of oversized batches.
 * The public static helpers are also used by the tools tests.
 */
package de.jalvaza.runiclens.mod.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.ItemLibraryBatchTransfer;
import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemIconUpload;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatch;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatchChunk;
import de.jalvaza.runiclens.protocol.dto.ItemStackObservation;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;
import de.jalvaza.runiclens.protocol.dto.PlayerSnapshot;
import de.jalvaza.runiclens.protocol.item.ItemCanonicalizer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OutboundBufferTest {
    @TempDir
    Path directory;

    /**
     * Wraps a payload in a MOD envelope with fixed client and session ids and a sequence of 1. The
     * tests compare message ids of separate calls as distinct values.
     */
    public static MessageEnvelope message(MessageType type, Object payload) {
        return ProtocolJson.message(ClientRole.MOD, type, "client", "session", 1, payload);
    }

    /**
     * ItemCanonicalizer.complete fills in derived fields such as libraryKey. Only the name differs
     * between calls, and the tests expect different names to give different keys.
     */
    public static ItemDefinition definition(String name) {
        return ItemCanonicalizer.complete(new ItemDefinition(1, "", "", "", "minecraft:paper", name, null, "COMMON",
                List.of(), List.of(), List.of(), List.of(), "", 64, 0, null, null, "", "", "", "FULL"));
    }

    /**
     * Builds a player-inventory batch with one observation for each definition, each referring to
     * that definition's libraryKey.
     */
    public static MessageEnvelope batch(List<ItemDefinition> definitions) {
        return message(MessageType.ITEM_LIBRARY_BATCH, new ItemLibraryBatch(1, "Alex", "", "server-2", "player-inventory", 1L,
                "hash", definitions, definitions.stream().map(value -> new ItemStackObservation(value.libraryKey(), 1, 1, "inv", 1L)).toList()));
    }

    @Test
    void latestOnlyMessagesReplaceEachOtherAndEventsStay() {
        OutboundBuffer buffer = new OutboundBuffer(directory.resolve("outbound-buffer.json"));
        MessageEnvelope drop = message(MessageType.DROP_CANDIDATE, new LootCandidate("erz", "unknown", "Erz", 1, "COMMON", 1L, "chat-loot:normal"));
        buffer.offerLatest(message(MessageType.PLAYER_SNAPSHOT, new PlayerSnapshot("Alex", 1, 0, 0, 20, 20)));
        buffer.offer(drop);
        buffer.offer(drop);
        MessageEnvelope latest = message(MessageType.PLAYER_SNAPSHOT, new PlayerSnapshot("Alex", 2, 0, 0, 20, 20));
        buffer.offerLatest(latest);
        assertEquals(List.of(drop.messageId(), latest.messageId()), buffer.pending().stream().map(MessageEnvelope::messageId).toList());
        assertEquals(2, new OutboundBuffer(directory.resolve("outbound-buffer.json")).pending().size());

        buffer.acknowledge(drop.messageId());
        buffer.acknowledge(latest.messageId());
        assertEquals(List.of(), new OutboundBuffer(directory.resolve("outbound-buffer.json")).pending());
    }

    @Test
    void rejectedMessageIsQuarantinedAndTheRestStays() throws Exception {
        // quarantineRejected removes the message from the persisted queue and appends it to
        // rejected-message-quarantine.jsonl in the same directory. It returns true, while an id
        // not in the buffer returns false.
        OutboundBuffer buffer = new OutboundBuffer(directory.resolve("outbound-buffer.json"));
        MessageEnvelope rejected = message(MessageType.DROP_CANDIDATE, new LootCandidate("a", "unknown", "A", 1, "COMMON", 1L, "x"));
        MessageEnvelope kept = message(MessageType.DROP_CANDIDATE, new LootCandidate("b", "unknown", "B", 1, "COMMON", 1L, "x"));
        buffer.offerAll(List.of(rejected, kept));
        assertTrue(buffer.quarantineRejected(rejected.messageId(), "REQUEST_REJECTED"));
        assertEquals(List.of(kept.messageId()), new OutboundBuffer(directory.resolve("outbound-buffer.json")).pending().stream()
                .map(MessageEnvelope::messageId).toList());
        assertTrue(Files.readString(directory.resolve("rejected-message-quarantine.jsonl")).contains(rejected.messageId()));
        assertEquals(false, buffer.quarantineRejected("unknown-id", "REQUEST_REJECTED"));
    }

    @Test
    void compactionMergesBatchesAndDuplicateIcons() {
        OutboundBuffer buffer = new OutboundBuffer(directory.resolve("outbound-buffer.json"));
        ItemDefinition ore = definition("Eisenerz");
        ItemDefinition gold = definition("Goldbarren");
        MessageEnvelope other = message(MessageType.MOD_HEARTBEAT, null);
        MessageEnvelope icon = message(MessageType.ITEM_ICON_UPLOAD, new ItemIconUpload(ore.libraryKey(), "rp", "icon", "png", 64, 64));
        buffer.offerAll(List.of(batch(List.of(ore)), other, batch(List.of(ore, gold)), icon,
                message(MessageType.ITEM_ICON_UPLOAD, new ItemIconUpload(ore.libraryKey(), "rp", "icon", "png", 64, 64))));
        OutboundBuffer.ItemLibraryCompaction result = buffer.compactItemLibraryTraffic();
        assertEquals(5, result.beforeMessages());
        assertEquals(3, result.afterMessages());
        assertEquals(Set.of(ore.libraryKey(), gold.libraryKey()), result.knownLibraryKeys());
        List<MessageType> types = buffer.pending().stream().map(MessageEnvelope::messageType).toList();
        assertEquals(List.of(MessageType.MOD_HEARTBEAT, MessageType.ITEM_LIBRARY_BATCH, MessageType.ITEM_ICON_UPLOAD), types);
        assertEquals(Set.of(ore.libraryKey()), buffer.bufferedItemIconKeys());
        ItemLibraryBatch merged = ProtocolJson.gson().fromJson(buffer.pending().get(1).payload(), ItemLibraryBatch.class);
        assertEquals(2, merged.definitions().size());

        // An observation whose definition went out in an earlier batch is carried on.
        OutboundBuffer later = new OutboundBuffer(directory.resolve("later.json"));
        // This batch has no definitions but one observation with a total count of 5. After
        // compaction that observation is still in the payload.
        later.offer(message(MessageType.ITEM_LIBRARY_BATCH, new ItemLibraryBatch(1, "Alex", "", "server-2", "player-inventory",
                2L, "hash", List.of(), List.of(new ItemStackObservation(ore.libraryKey(), 5, 1, "inv", 2L)))));
        later.compactItemLibraryTraffic();
        assertEquals(List.of(5L), ProtocolJson.gson().fromJson(later.pending().getFirst().payload(), ItemLibraryBatch.class)
                .observations().stream().map(ItemStackObservation::totalCount).toList());
    }

    @Test
    void oversizedBatchIsChunkedAndReassemblesWhole() {
        OutboundBuffer buffer = new OutboundBuffer(directory.resolve("outbound-buffer.json"));
        List<ItemDefinition> definitions = new ArrayList<>();
        IntStream.range(0, 300).forEach(index -> definitions.add(definition("Item " + index + " " + "x".repeat(900))));
        MessageEnvelope large = batch(definitions);
        assertTrue(ItemLibraryBatchTransfer.requiresChunking(large));
        buffer.offer(large);
        assertEquals(1, buffer.chunkOversizedItemLibraryBatches());
        List<MessageEnvelope> chunks = buffer.pending();
        assertTrue(chunks.size() > 1);
        assertTrue(chunks.stream().allMatch(value -> value.messageType() == MessageType.ITEM_LIBRARY_BATCH_CHUNK));
        MessageEnvelope whole = ItemLibraryBatchTransfer.assemble(chunks.stream()
                .map(value -> ProtocolJson.gson().fromJson(value.payload(), ItemLibraryBatchChunk.class)).toList(), "client");
        assertEquals(large.messageId(), whole.messageId());
        assertEquals(large.payload(), whole.payload());
    }
}

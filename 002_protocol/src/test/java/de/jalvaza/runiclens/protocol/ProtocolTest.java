/*
 * Tests the protocol module's static helpers without any network. They cover the envelope JSON
 * round trip, capture version ranges, game server hashing and update request checks, the splitting
 * and reassembly of item library batches, the joining of text fragments, the resolution of data
 * and bridge paths, and boss token lookups. The path test sets system properties and clears each
 * one in a finally block, so later tests see the defaults.
 */
package de.jalvaza.runiclens.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.dto.CaptureHello;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatch;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatchChunk;
import de.jalvaza.runiclens.protocol.dto.ModUpdateRequest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProtocolTest {
    @Test
    void readmeExampleRoundTripsAndChecksCompatibility() {
        MessageEnvelope hello = ProtocolJson.message(ClientRole.MOD, MessageType.MOD_HELLO,
                "installation", "session", 0, new CaptureHello("Alex", "0.1.23", "fabric"));
        // Encoding and then decoding must give an envelope equal to the original. The payload
        // stays JSON that gson can parse back into CaptureHello.
        MessageEnvelope received = ProtocolJson.decode(ProtocolJson.encode(hello));
        assertEquals(hello, received);
        CaptureHello payload = ProtocolJson.gson().fromJson(received.payload(), CaptureHello.class);
        assertTrue(CaptureCompatibility.supportsCapture(payload.captureVersion(), received.protocolVersion()));
        // A message built with a null payload keeps payload() null instead of a JSON null literal.
        assertNull(ProtocolJson.message(ClientRole.SERVER, MessageType.HELLO_ACK, "c", "s", 1, null).payload());
    }

    /**
     * Within protocol 5, "0.1.9" and "0.1.10" are both accepted while "0.1.8" is not. That
     * requires numeric comparison of the parts, since as text "0.1.10" sorts below "0.1.8". The
     * development check also admits the newer "0.1.24" and a "-dev" build, but not the plain
     * release "0.1.23".
     */
    @Test
    void captureVersionsWithinTheSupportedRange() {
        assertTrue(CaptureCompatibility.supportsCapture("0.1.9", 5));
        assertTrue(CaptureCompatibility.supportsCapture("0.1.10", 5));
        assertFalse(CaptureCompatibility.supportsCapture("0.1.8", 5));
        assertFalse(CaptureCompatibility.supportsCapture("0.1.24", 5));
        assertFalse(CaptureCompatibility.supportsCapture("0.1.23", 4));
        assertTrue(CaptureCompatibility.supportsDevelopmentCapture("0.1.24", 5));
        assertTrue(CaptureCompatibility.supportsDevelopmentCapture("0.1.23-dev", 5));
        assertFalse(CaptureCompatibility.supportsDevelopmentCapture("0.1.23", 5));
        assertTrue(CaptureCompatibility.updateRecommended("0.1.22"));
        assertFalse(CaptureCompatibility.updateRecommended("0.1.23"));
    }

    @Test
    void gameServerHashesAndTheUpdateRequest() {
        // Surrounding spaces and letter case do not change the hash. The next line pins the exact
        // digest, so any change to the normalization fails the test.
        assertEquals(GameServerIdentity.sha256("localhost"), GameServerIdentity.sha256(" LocalHost "));
        assertEquals("49960de5880e8c687434170f6476605b8fe4aeb9a28632c7995cf3ba831d9763", GameServerIdentity.sha256("localhost"));
        assertTrue(GameServerIdentity.isSha256(GameServerIdentity.sha256("play.example:25565")));
        // An upper-case digest is refused, since only lower-case hex counts.
        assertFalse(GameServerIdentity.isSha256(GameServerIdentity.sha256("x").toUpperCase()));
        assertFalse(GameServerIdentity.isSha256("abc"));
        assertEquals("0.1.24", new ModUpdateRequest(" 0.1.24 ").version());
        assertThrows(IllegalArgumentException.class, () -> new ModUpdateRequest("../0.1.24"));
    }

    /**
     * A payload of 300,000 characters must be chunked and splits into 4 messages. Reassembling
     * them in reverse order restores the original message id and payload, while dropping one chunk
     * makes assemble throw.
     */
    @Test
    void batchTransferSplitsAndReassemblesAndRejectsGaps() {
        ItemLibraryBatch batch = new ItemLibraryBatch(1, "Alex", "", "server-2", "inv", 1L, "x".repeat(300_000), List.of(), List.of());
        MessageEnvelope original = ProtocolJson.message(ClientRole.MOD, MessageType.ITEM_LIBRARY_BATCH, "c", "s", 10, batch);
        assertTrue(ItemLibraryBatchTransfer.requiresChunking(original));
        List<ItemLibraryBatchChunk> chunks = new ArrayList<>(ItemLibraryBatchTransfer.split(original).stream()
                .map(message -> ProtocolJson.gson().fromJson(message.payload(), ItemLibraryBatchChunk.class)).toList());
        assertEquals(4, chunks.size());
        Collections.reverse(chunks);
        MessageEnvelope whole = ItemLibraryBatchTransfer.assemble(chunks, "c");
        assertEquals(original.messageId(), whole.messageId());
        assertEquals(original.payload(), whole.payload());
        assertThrows(IllegalArgumentException.class, () -> ItemLibraryBatchTransfer.assemble(chunks.subList(1, 4), "c"));
    }

    /**
     * append returns null while more fragments follow and returns the joined text on the last one.
     * reset discards an unfinished "stale" fragment so it is not prefixed to "new".
     */
    @Test
    void textFragmentsJoinUntilTheLastOne() {
        TextMessageAccumulator accumulator = new TextMessageAccumulator();
        assertNull(accumulator.append("{\"a\":", false));
        assertEquals("{\"a\":1}", accumulator.append("1}", true));
        accumulator.append("stale", false);
        accumulator.reset();
        assertEquals("new", accumulator.append("new", true));
    }

    @Test
    void userDataAndBridgePathsFollowOverridesAndPlatforms() {
        // Judged from these calls, an explicit override wins, a set XDG value comes next, a blank
        // XDG value and an empty override fall back to home/.config/RunicLens, and on Windows the
        // second argument plus RunicLens is used.
        assertEquals(Path.of("/data/rl"), RunicLensUserPaths.resolveDataDirectory("Linux", null, null, "/home/a", "/data/rl"));
        assertEquals(Path.of("/xdg/RunicLens"), RunicLensUserPaths.resolveDataDirectory("Linux", null, "/xdg", "/home/a", null));
        assertEquals(Path.of("/home/a/.config/RunicLens"), RunicLensUserPaths.resolveDataDirectory("Linux", null, " ", "/home/a", ""));
        assertEquals(Path.of("/appdata/RunicLens"), RunicLensUserPaths.resolveDataDirectory("Windows 11", "/appdata", null, "/home/a", null));
        System.setProperty("runiclens.capture.bridge", "bridge.json");
        try {
            // A relative bridge property is returned as an absolute path.
            assertEquals(Path.of("bridge.json").toAbsolutePath(), CaptureBridgePaths.globalDescriptorPath());
        } finally {
            System.clearProperty("runiclens.capture.bridge");
        }
        System.setProperty("runiclens.user.data", "/data/rl");
        try {
            // The user data property moves both the bridge descriptor and the outbound buffer into
            // that directory.
            assertEquals(Path.of("/data/rl/capture-app-bridge.json"), CaptureBridgePaths.globalDescriptorPath());
            assertEquals(Path.of("/data/rl/outbound-buffer.json"), RunicLensUserPaths.outboundBufferFile());
        } finally {
            System.clearProperty("runiclens.user.data");
        }
    }

    @Test
    void bossTokensNameTheirBosses() {
        assertEquals("Der heilige Edgar Lvl 40", BossTokenCatalog.confirmedRuleForToken("Boss Token Stufe 1").orElseThrow().fallbackName());
        // Tier parsing tolerates case, extra spaces and the "stuffe" spelling; tier 6 is not a
        // known tier and gives -1.
        assertEquals(2, BossTokenCatalog.tokenTier(" boss  token stuffe 2 "));
        assertEquals(-1, BossTokenCatalog.tokenTier("Boss Token Stufe 6"));
        assertTrue(BossTokenCatalog.isKnownButUnconfirmedTokenName("Boss Token Stufe 5"));
        assertFalse(BossTokenCatalog.isConfirmedTokenName("Boss Token Stufe 5"));
        assertTrue(BossTokenCatalog.isConfirmedBossName("Melonengolem Lvl 50"));
        assertTrue(BossTokenCatalog.confirmedRuleForIdentity("minecraft:piglin|redstone_piglin", "").isPresent());
        // Identity matching needs the entity type as well as the second part, so a zombie with the
        // same suffix does not match.
        assertFalse(BossTokenCatalog.confirmedRuleForIdentity("minecraft:zombie|redstone_piglin", "").isPresent());
        assertTrue(BossTokenCatalog.isKnownForeignMailBoss("minecraft:wither|wither", "Wither"));
    }
}

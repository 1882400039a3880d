/*
 * Runs WebSocketServerConnection end to end against a local server started through ServerFixture.
 * The tests cover buffering while offline, delivery in send order once a server appears, a lasting
 * stop after an unsupported capture version, quarantine of a rejected message, chunked transfer of
 * a large item batch, and a signed update download. Each test writes a connection file for a port
 * and token, builds a connection whose outbound buffer lives in the JUnit temp directory, enables
 * transmission, connects, and sends a MOD_HELLO before its own messages. Status callbacks collect
 * into a shared list that the tests poll through await.
 */
package de.jalvaza.runiclens.mod.transport;

import static de.jalvaza.runiclens.mod.ServerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.mod.ServerFixture;
import de.jalvaza.runiclens.mod.config.CaptureConnectionConfig;
import de.jalvaza.runiclens.mod.state.OutboundBufferTest;
import de.jalvaza.runiclens.mod.update.ModUpdateDownload;
import de.jalvaza.runiclens.mod.update.ModUpdateDownloadTest;
import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.CaptureHello;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;
import de.jalvaza.runiclens.protocol.dto.ModUpdateChunk;
import de.jalvaza.runiclens.protocol.dto.ModUpdateInfo;
import de.jalvaza.runiclens.protocol.dto.ModUpdateRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's connection against the server stand-in. */
class ServerDeliveryTest {
    /**
     * Written into every generated connection file through ServerFixture.localConnectionFile.
     */
    private static final String TOKEN = "local-test-token-0123456789abcdefghijklmnop";

    /**
     * A fresh directory for each test. It holds the connection file, outbound-buffer.json, the
     * quarantine file and update downloads, so no buffered message leaks between tests.
     */
    @TempDir
    Path directory;

    /**
     * The connection reports status through statuses::add, and the test thread reads the list
     * inside await, so a thread-safe list is used. getLast() gives the most recent status.
     */
    private final List<CaptureConnectionStatus> statuses = new CopyOnWriteArrayList<>();

    /**
     * Sequence 0 with the given capture version. The server judges compatibility from this
     * version: "0.1.23" is accepted here and "0.0.1" ends in PROTOCOL_MISMATCH.
     */
    private static MessageEnvelope hello(CaptureConnectionConfig config, String version) {
        return ProtocolJson.message(ClientRole.MOD, MessageType.MOD_HELLO, config.installationId(), "session", 0,
                new CaptureHello("Alex", version, "Linux", "hash"));
    }

    /**
     * Sequence 1. An empty fingerprint gives a candidate the server rejects, which the quarantine
     * test relies on.
     */
    private static MessageEnvelope drop(CaptureConnectionConfig config, String fingerprint) {
        return ProtocolJson.message(ClientRole.MOD, MessageType.DROP_CANDIDATE, config.installationId(), "session", 1,
                new LootCandidate(fingerprint, "unknown", "Erz", 2, "COMMON", 1L, "chat-loot:normal", "Alex"));
    }

    /**
     * The hello is sent right after connect, so it is handed to the connection before any message
     * a test sends.
     */
    private WebSocketServerConnection connect(CaptureConnectionConfig config, String version) {
        WebSocketServerConnection connection = new WebSocketServerConnection(config, directory.resolve("outbound-buffer.json"),
                statuses::add);
        connection.setTransmissionEnabled(true);
        connection.connect("Alex");
        connection.send(hello(config, version));
        return connection;
    }

    /**
     * Each poll calls connect again before checking the condition. Repeating the call is what
     * drives reconnection here, because a single call made while the server was down or busy may
     * not have succeeded.
     */
    private static void keepConnecting(WebSocketServerConnection connection, String what, BooleanSupplier done)
            throws InterruptedException {
        await(what, () -> {
            connection.connect("Alex");
            return done.getAsBoolean();
        });
    }

    /**
     * The port is reserved but nothing listens on it yet. Both drops must stay buffered until the
     * server starts, then arrive in the order sent.
     */
    @Test
    void bufferedWhileOfflineThenDeliveredOneByOneWhenTheServerStarts() throws Exception {
        int port = ServerFixture.freePort();
        CaptureConnectionConfig config = CaptureConnectionConfig.load(ServerFixture.localConnectionFile(directory, port, TOKEN));
        try (WebSocketServerConnection connection = connect(config, "0.1.23")) {
            MessageEnvelope first = drop(config, "eisenerz");
            MessageEnvelope second = drop(config, "goldbarren");
            connection.send(first);
            connection.send(second);
            // TRANSMISSION_FAILED confirms that a send was attempted and failed, rather than never
            // tried, before the pending count is checked.
            await("an offline failure", () -> statuses.contains(CaptureConnectionStatus.TRANSMISSION_FAILED));
            assertEquals(2, connection.pendingCount());
            // The server is started on the same port written into the connection file earlier, so
            // the existing connection can reach it without being reconfigured.
            try (ServerFixture server = new ServerFixture("--port", Integer.toString(port))) {
                keepConnecting(connection, "delivery", () -> connection.pendingCount() == 0);
                assertTrue(connection.isConnected());
                assertEquals(List.of(first.messageId(), second.messageId()),
                        server.received(MessageType.DROP_CANDIDATE).stream().map(MessageEnvelope::messageId).toList());
                // The last reported status must be CONNECTED, so no failure status is reported
                // after the delivery.
                assertEquals(CaptureConnectionStatus.CONNECTED, statuses.getLast());
            }
        }
    }

    /**
     * A hello with capture version "0.0.1" must lead to PROTOCOL_MISMATCH. After that, further
     * connect calls must not reconnect, the buffered drop must survive, and the server must
     * receive no drop at all.
     */
    @Test
    void unsupportedCaptureVersionStopsForGoodAndKeepsTheBuffer() throws Exception {
        try (ServerFixture server = new ServerFixture()) {
            CaptureConnectionConfig config = CaptureConnectionConfig.load(
                    ServerFixture.localConnectionFile(directory, server.server.port(), TOKEN));
            try (WebSocketServerConnection connection = connect(config, "0.0.1")) {
                connection.send(drop(config, "eisenerz"));
                keepConnecting(connection, "the mismatch", () -> statuses.contains(CaptureConnectionStatus.PROTOCOL_MISMATCH));
                // Leaves time for a reconnect that would happen if the mismatch did not stop the
                // connection for good, so the assertions below would catch it.
                Thread.sleep(1_500);
                connection.connect("Alex");
                assertFalse(connection.isConnected());
                assertEquals(1, connection.pendingCount());
                assertEquals(List.of(), server.received(MessageType.DROP_CANDIDATE));
            }
        }
    }

    /**
     * The server rejects the invalid drop, which lands in rejected-message-quarantine.jsonl by
     * message id. The valid drop after it is still delivered, and the pending count reaching 0
     * shows the rejected entry also left the buffer.
     */
    @Test
    void rejectedMessageIsQuarantinedAndTheRestDelivered() throws Exception {
        try (ServerFixture server = new ServerFixture()) {
            CaptureConnectionConfig config = CaptureConnectionConfig.load(
                    ServerFixture.localConnectionFile(directory, server.server.port(), TOKEN));
            try (WebSocketServerConnection connection = connect(config, "0.1.23")) {
                MessageEnvelope invalid = drop(config, "");
                MessageEnvelope valid = drop(config, "eisenerz");
                connection.send(invalid);
                connection.send(valid);
                keepConnecting(connection, "the rest", () -> connection.pendingCount() == 0);
                assertEquals(List.of(valid.messageId()),
                        server.received(MessageType.DROP_CANDIDATE).stream().map(MessageEnvelope::messageId).toList());
                assertTrue(Files.readString(directory.resolve("rejected-message-quarantine.jsonl")).contains(invalid.messageId()));
            }
        }
    }

    @Test
    void largeItemBatchTravelsInChunksAndArrivesWhole() throws Exception {
        try (ServerFixture server = new ServerFixture()) {
            CaptureConnectionConfig config = CaptureConnectionConfig.load(
                    ServerFixture.localConnectionFile(directory, server.server.port(), TOKEN));
            try (WebSocketServerConnection connection = connect(config, "0.1.23")) {
                List<ItemDefinition> definitions = new ArrayList<>();
                // 300 definitions, each with a name of more than 900 characters, make a payload
                // far above a single message, so the connection has to split it.
                IntStream.range(0, 300).forEach(index -> definitions.add(OutboundBufferTest.definition("Item " + index + " " + "y".repeat(900))));
                MessageEnvelope batch = OutboundBufferTest.batch(definitions);
                connection.send(batch);
                // Checked right after send: the buffer already holds more than one entry, so the
                // split happens when the message is queued, not during delivery.
                assertTrue(connection.pendingCount() > 1);
                keepConnecting(connection, "all chunks", () -> connection.pendingCount() == 0);
                List<MessageEnvelope> batches = server.received(MessageType.ITEM_LIBRARY_BATCH);
                // The server reassembles the chunks into one ITEM_LIBRARY_BATCH with the original
                // message id and an identical payload.
                assertEquals(List.of(batch.messageId()), batches.stream().map(MessageEnvelope::messageId).toList());
                assertEquals(batch.payload(), batches.getFirst().payload());
            }
        }
    }

    /**
     * The server is started with a 150,000-byte padded jar offered as version 0.1.24. The mod
     * accepts the offer, asks for that version over the control channel, and passes each incoming
     * chunk to ModUpdateDownload until a verified file is staged whose size equals the served
     * jar's.
     */
    @Test
    void offeredUpdateIsDownloadedAndVerified() throws Exception {
        Path jar = directory.resolve("capture-update.jar");
        Files.write(jar, ModUpdateDownloadTest.jar(true, 150_000));
        try (ServerFixture server = new ServerFixture("--update-jar", jar.toString(), "--update-version", "0.1.24")) {
            CaptureConnectionConfig config = CaptureConnectionConfig.load(
                    ServerFixture.localConnectionFile(directory, server.server.port(), TOKEN));
            AtomicReference<ModUpdateInfo> offered = new AtomicReference<>();
            AtomicReference<ModUpdateDownload> download = new AtomicReference<>();
            AtomicReference<Optional<Path>> staged = new AtomicReference<>(Optional.empty());
            // The same public key resource that ModUpdateDownloadTest.publicKey reads.
            byte[] publicKey = getClass().getResourceAsStream("/runiclens-update-public-key.der").readAllBytes();
            try (WebSocketServerConnection connection = new WebSocketServerConnection(config, directory.resolve("outbound-buffer.json"),
                    statuses::add, offered::set, (ModUpdateChunk chunk) -> {
                        try {
                            Optional<Path> done = download.get().accept(chunk);
                            // accept returns a path only once the download is complete, so staged
                            // stays empty until the last chunk.
                            if (done.isPresent()) staged.set(done);
                        } catch (Exception error) {
                            throw new IllegalStateException(error);
                        }
                    })) {
                connection.setTransmissionEnabled(true);
                connection.connect("Alex");
                connection.send(hello(config, "0.1.23"));
                keepConnecting(connection, "the offer", () -> offered.get() != null && connection.isConnected());
                assertEquals("0.1.24", offered.get().version());
                // The download is built from the exact ModUpdateInfo the server offered, including
                // its hash, signature and chunk size.
                download.set(new ModUpdateDownload(offered.get(), directory.resolve("updates"), publicKey));
                connection.sendControl(ProtocolJson.message(ClientRole.MOD, MessageType.MOD_UPDATE_REQUEST, config.installationId(),
                        "session", 2, new ModUpdateRequest("0.1.24")));
                await("the verified jar", () -> staged.get().isPresent());
                assertEquals(Files.size(jar), Files.size(staged.get().orElseThrow()));
            }
        }
    }
}

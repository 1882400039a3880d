/*
 * Tests enrollment of a remote installation through WebSocketServerConnection against a
 * ServerFixture started with an approvals file. Each test writes a remote connection file, opens a
 * connection that queues a MOD_HELLO, and calls connect. It then checks the statuses reported
 * through the callback and the enrollment state persisted in the config file. statuses is a
 * CopyOnWriteArrayList so the test can read it while the connection appends to it.
 */
package de.jalvaza.runiclens.mod.transport;

import static de.jalvaza.runiclens.mod.ServerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.mod.ServerFixture;
import de.jalvaza.runiclens.mod.config.CaptureConnectionConfig;
import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.CaptureHello;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A new remote installation enrolls over wss://capture.example (hosts file and trust store of stubs/server). */
class EnrollmentTest {
    @TempDir
    Path directory;

    private final List<CaptureConnectionStatus> statuses = new CopyOnWriteArrayList<>();

    /**
     * Writes a remote-mode file for the fixture's TLS port. extra is raw JSON placed inside the
     * object after serverUri, so it must begin with a comma.
     */
    private CaptureConnectionConfig remote(ServerFixture server, String extra) throws Exception {
        Path file = directory.resolve("capture-connection.json");
        Files.writeString(file, "{\"schemaVersion\":1,\"mode\":\"remote\",\"serverUri\":\"wss://capture.example:"
                + server.server.tlsPort() + "/ingest\"" + extra + "}");
        return CaptureConnectionConfig.load(file);
    }

    /**
     * Each connection keeps its outbound buffer in the temp directory and has transmission turned
     * on. It queues a MOD_HELLO under the installation id before connect is called.
     */
    private WebSocketServerConnection start(CaptureConnectionConfig config) {
        WebSocketServerConnection connection = new WebSocketServerConnection(config, directory.resolve("outbound-buffer.json"), statuses::add);
        connection.setTransmissionEnabled(true);
        connection.send(ProtocolJson.message(ClientRole.MOD, MessageType.MOD_HELLO, config.installationId(), "s", 0,
                new CaptureHello("Alex", "0.1.23", "Linux", "hash")));
        return connection;
    }

    /**
     * Replaces the approvals file with the given lines. No lines means no one is approved.
     */
    private Path approvals(String... lines) throws Exception {
        return Files.write(directory.resolve("approvals.txt"), List.of(lines));
    }

    @Test
    void approvedInstallationIsActivatedAndConnectsWithItsToken() throws Exception {
        try (ServerFixture server = new ServerFixture("--approvals", approvals("Alex").toString())) {
            CaptureConnectionConfig config = remote(server, "");
            assertTrue(config.needsEnrollment());
            try (WebSocketServerConnection connection = start(config)) {
                await("activation", () -> {
                    connection.connect("Alex");
                    return connection.isConnected();
                });
                assertEquals(List.of(CaptureConnectionStatus.CANDIDATE_SUBMITTED, CaptureConnectionStatus.ACTIVATED),
                        statuses.subList(0, 2));
                assertEquals(CaptureConnectionStatus.CONNECTED, statuses.getLast());
                assertTrue(CaptureConnectionConfig.load(directory.resolve("capture-connection.json")).configured());
            }
        }
    }

    @Test
    void unapprovedInstallationWaitsAndARefusedOneStops() throws Exception {
        Path approvals = approvals();
        try (ServerFixture server = new ServerFixture("--approvals", approvals.toString())) {
            try (WebSocketServerConnection connection = start(remote(server, ""))) {
                connection.connect("Alex");
                await("waiting", () -> statuses.contains(CaptureConnectionStatus.WAITING_FOR_APPROVAL));
                connection.connect("Alex");
                assertFalse(connection.isConnected());
            }
            statuses.clear();
            Files.delete(directory.resolve("capture-connection.json"));
            approvals("-Alex");
            try (WebSocketServerConnection connection = start(remote(server, ""))) {
                connection.connect("Alex");
                await("the refusal", () -> statuses.contains(CaptureConnectionStatus.REJECTED));
                assertFalse(CaptureConnectionConfig.load(directory.resolve("capture-connection.json")).configured());
            }
        }
    }

    @Test
    void unknownTokenLeadsToANewEnrollment() throws Exception {
        try (ServerFixture server = new ServerFixture("--approvals", approvals("Alex").toString())) {
            CaptureConnectionConfig config = remote(server,
                    ",\"token\":\"forgotten-by-the-server-0123456789abcdef\",\"enrolled\":true");
            assertTrue(config.configured());
            try (WebSocketServerConnection connection = start(config)) {
                await("re-enrollment", () -> {
                    connection.connect("Alex");
                    return connection.isConnected();
                });
                assertTrue(statuses.contains(CaptureConnectionStatus.ACTIVATED));
                assertEquals(CaptureConnectionStatus.CONNECTED, statuses.getLast());
            }
        }
    }
}

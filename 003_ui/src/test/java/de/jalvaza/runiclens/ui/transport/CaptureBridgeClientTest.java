/*
 * Drives CaptureBridgeClient.probe through each of its states. Every probe writes a descriptor
 * file into a temporary directory, and the later states also get one answer from a loopback
 * socket. The descriptor names host, port, secret and process id. The fake bridge reads one line
 * and writes the session as one JSON line only when that line equals the secret.
 */
package de.jalvaza.runiclens.ui.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.CaptureBridgeDescriptor;
import de.jalvaza.runiclens.protocol.dto.CaptureBridgeSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each capture-bridge state the app waits in, made on purpose. */
class CaptureBridgeClientTest {
    private static final String SECRET = "bridge-secret-0123456789abcdefghijklmnop";

    @TempDir
    Path directory;

    /**
     * A String is written as is, so broken JSON can be tested; anything else goes through
     * ProtocolJson's Gson. The same file is overwritten on each call.
     */
    private CaptureBridgeClient.State probe(Object descriptor) throws Exception {
        Path file = directory.resolve("capture-app-bridge.json");
        Files.writeString(file, descriptor instanceof String text ? text : ProtocolJson.gson().toJson(descriptor));
        return new CaptureBridgeClient(file).probe().state();
    }

    /** Answers one probe with the given session, as the mod's bridge would. */
    private static ServerSocket bridge(CaptureBridgeSession session) throws Exception {
        // Port 0 picks a free port. Backlog 1 and the loopback address limit it to the one local
        // probe.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread.startVirtualThread(() -> {
            try (Socket client = socket.accept()) {
                String secret = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // A wrong secret gets no reply; the socket simply closes when the try block ends.
                if (SECRET.equals(secret)) new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8).println(ProtocolJson.gson().toJson(session));
            } catch (Exception ignored) {
                // The probe has gone.
            }
        });
        return socket;
    }

    private CaptureBridgeClient.State probeBridge(CaptureBridgeSession session) throws Exception {
        try (ServerSocket socket = bridge(session)) {
            // The descriptor carries this test's own process id, so the probe gets past the
            // process check and reaches the socket.
            return probe(new CaptureBridgeDescriptor(1, "127.0.0.1", socket.getLocalPort(), SECRET, ProcessHandle.current().pid(), 1L));
        }
    }

    @Test
    void statesFromMissingToReady() throws Exception {
        assertEquals(CaptureBridgeClient.State.NOT_FOUND, new CaptureBridgeClient(directory.resolve("none.json")).probe().state());
        assertEquals(CaptureBridgeClient.State.INVALID_DESCRIPTOR, probe("{ kaputt"));
        // No process has id Long.MAX_VALUE, and the client reports such a descriptor as STALE.
        assertEquals(CaptureBridgeClient.State.STALE, probe(new CaptureBridgeDescriptor(1, "127.0.0.1", 1, SECRET, Long.MAX_VALUE, 1L)));
        int closed;
        // The port is bound and released at once, so nothing listens on it when the probe
        // connects, which gives UNREACHABLE.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(CaptureBridgeClient.State.UNREACHABLE,
                probe(new CaptureBridgeDescriptor(1, "127.0.0.1", closed, SECRET, ProcessHandle.current().pid(), 1L)));

        long now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        // An empty player name gives WAITING_FOR_PLAYER, and a name with an empty token gives
        // WAITING_FOR_ACCESS. A name and a token give READY, unless the validity window has
        // passed: the last session expired 45 seconds ago and falls back to WAITING_FOR_ACCESS.
        assertEquals(CaptureBridgeClient.State.WAITING_FOR_PLAYER,
                probeBridge(new CaptureBridgeSession(1, "", id, "ws://127.0.0.1:28471/ui", "", now, now + 15_000L)));
        assertEquals(CaptureBridgeClient.State.WAITING_FOR_ACCESS,
                probeBridge(new CaptureBridgeSession(1, "Alex", id, "ws://127.0.0.1:28471/ui", "", now, now + 15_000L)));
        assertEquals(CaptureBridgeClient.State.READY, probeBridge(new CaptureBridgeSession(1, "Alex", id, "ws://127.0.0.1:28471/ui",
                "bridge-token-0123456789abcdefghijklmn", now, now + 15_000L)));
        assertEquals(CaptureBridgeClient.State.WAITING_FOR_ACCESS, probeBridge(new CaptureBridgeSession(1, "Alex", id,
                "ws://127.0.0.1:28471/ui", "bridge-token-0123456789abcdefghijklmn", now - 60_000L, now - 45_000L)));
    }
}

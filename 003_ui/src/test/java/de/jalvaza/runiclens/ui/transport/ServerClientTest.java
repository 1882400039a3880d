/*
 * Runs RunicLensServerClient against a StandInServer on a port found free just before. The first
 * test receives a state and a library page, closes the server and starts a new one on the same
 * port. It then waits for the client to reconnect, get a state again and receive the page it asked
 * for before, without a new request from the test. The second test shows that a token the server
 * does not know makes connect fail with a fixed message and delivers no state. The third checks
 * which capture sessions UiConnectionConfig.fromCapture accepts.
 */
package de.jalvaza.runiclens.ui.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.dto.CaptureBridgeSession;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPage;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPageRequest;
import de.jalvaza.runiclens.protocol.dto.OverlayState;
import de.jalvaza.runiclens.stub.server.StandInServer;
import de.jalvaza.runiclens.ui.config.UiConnectionConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The app's server client against the server stand-in. */
class ServerClientTest {
    private static final String OWNER = "owner-token-for-the-app-test-0123456789";

    /**
     * The owner token given here is the same one the first test's session presents.
     */
    private static StandInServer server(int port) throws Exception {
        StandInServer server = new StandInServer(StandInServer.Settings.parse("--port", Integer.toString(port), "--owner-token", OWNER));
        server.start();
        return server;
    }

    /**
     * A capture session for Alex on the local /ui endpoint, valid for 15 seconds from now, turned
     * into connection settings.
     */
    private static UiConnectionConfig session(int port, String token) throws Exception {
        long now = System.currentTimeMillis();
        return UiConnectionConfig.fromCapture(new CaptureBridgeSession(1, "Alex", UUID.randomUUID().toString(),
                "ws://127.0.0.1:" + port + "/ui", token, now, now + 15_000L));
    }

    /**
     * Polls every 50 ms for up to 20 s. Throwing AssertionError makes a timeout fail the test like
     * a failed assertion.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    @Test
    void helloStatePagesAndReconnectAfterTheServerRestarts() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<OverlayState> states = new CopyOnWriteArrayList<>();
        List<ItemLibraryPage> pages = new CopyOnWriteArrayList<>();
        StandInServer first = server(port);
        // The callbacks add to these lists while await polls them, hence CopyOnWriteArrayList. The
        // last two consumers are ignored.
        try (RunicLensServerClient client = new RunicLensServerClient(session(port, OWNER), states::add, pages::add,
                ignored -> { }, ignored -> { })) {
            client.connect().get();
            await("the initial state", () -> !states.isEmpty());
            client.requestItemPage(new ItemLibraryPageRequest("", "", "", null, 0, 50, "name"));
            await("a library page", () -> !pages.isEmpty());
            assertEquals(0L, pages.getFirst().total());

            first.close();
            // After the pause the lists are emptied, so whatever arrives next is counted as coming
            // from the second server.
            Thread.sleep(500);
            states.clear();
            pages.clear();
            StandInServer second = server(port);
            try {
                await("the state from the restarted server", () -> !states.isEmpty());
                await("the page asked for again", () -> !pages.isEmpty());
                assertTrue(states.getLast().storageStatus().healthy());
            } finally {
                second.close();
            }
        }
    }

    @Test
    void unknownTokenStopsTheClientForGood() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StandInServer server = server(port);
        List<OverlayState> states = new CopyOnWriteArrayList<>();
        try (RunicLensServerClient client = new RunicLensServerClient(session(port, "unknown-token-0123456789abcdefghijkl"), states::add)) {
            // The first connect is not awaited. The loop then calls connect() again until one
            // attempt fails with the rejection message; an attempt that succeeds only returns
            // false and triggers another round.
            client.connect();
            await("the refusal", () -> {
                try {
                    client.connect().get();
                    return false;
                } catch (ExecutionException error) {
                    return error.getCause().getMessage().equals("viewer authentication rejected");
                } catch (InterruptedException error) {
                    throw new IllegalStateException(error);
                }
            });
            // A rejected client must not have delivered any state.
            assertEquals(List.of(), states);
        } finally {
            server.close();
        }
    }

    @Test
    void bridgeSessionsMustNameAProjectHostAndAValidIdentity() throws Exception {
        long now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        String token = "bridge-token-0123456789abcdefghijklmn";
        assertEquals(UiConnectionConfig.Mode.REMOTE, UiConnectionConfig.fromCapture(new CaptureBridgeSession(1, "Alex", id,
                "wss://capture.example:8443/ui", token, now, now + 15_000L)).mode());
        assertEquals(UiConnectionConfig.Mode.LOCAL, UiConnectionConfig.fromCapture(new CaptureBridgeSession(1, "Alex", id,
                "ws://127.0.0.1:28471/ui", token, now, now + 15_000L)).mode());
        // Each refused session breaks exactly one rule: another host, plain ws to the project
        // host, a path other than /ui, a too-short token, or an id that is not a UUID. Each must
        // throw IOException, and its URI labels the failure.
        for (CaptureBridgeSession refused : List.of(
                new CaptureBridgeSession(1, "Alex", id, "wss://elsewhere.example/ui", token, now, now + 15_000L),
                new CaptureBridgeSession(1, "Alex", id, "ws://capture.example/ui", token, now, now + 15_000L),
                new CaptureBridgeSession(1, "Alex", id, "wss://capture.example/ingest", token, now, now + 15_000L),
                new CaptureBridgeSession(1, "Alex", id, "wss://capture.example/ui", "short", now, now + 15_000L),
                new CaptureBridgeSession(1, "Alex", "not-a-uuid", "wss://capture.example/ui", token, now, now + 15_000L))) {
            assertThrows(IOException.class, () -> UiConnectionConfig.fromCapture(refused), refused.uiServerUri());
        }
    }
}

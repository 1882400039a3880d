/*
 * Starts a StandInServer on OS-chosen plain and TLS ports, using the keystore and signing key from
 * the checkout's stubs/server folder. Tests can then write a local connection file, pick a free
 * port, filter the received messages by type and poll until a condition holds. close stops the
 * server, so the fixture belongs in try-with-resources.
 */
package de.jalvaza.runiclens.mod;

import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.stub.server.StandInServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in for a test and waits for what the mod sends it. */
public final class ServerFixture implements AutoCloseable {
    /** stubs/server of this checkout, found from the module a test runs in. */
    public static final Path SERVER = serverFolder();
    public static final Path TLS = SERVER.resolve("tls");
    public final StandInServer server;

    public ServerFixture(String... settings) throws Exception {
        // Port 0 makes the OS choose both listening ports; the caller's settings are appended
        // after these defaults.
        List<String> values = new ArrayList<>(List.of("--port", "0", "--keystore", TLS.resolve("server.p12").toString(),
                "--tls-port", "0", "--signing-key", SERVER.resolve("update-signing-key.pk8").toString()));
        values.addAll(List.of(settings));
        server = new StandInServer(StandInServer.Settings.parse(values.toArray(String[]::new)));
        server.start();
    }

    private static Path serverFolder() {
        Path folder = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(folder.resolve("stubs").resolve("server").resolve("tls"))) folder = folder.getParent();
        return folder.resolve("stubs").resolve("server");
    }

    public static int freePort() throws IOException {
        // Binds port 0, reads the port the OS chose, and closes the socket on return so the caller
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Path localConnectionFile(Path directory, int port, String token) throws IOException {
        Path file = directory.resolve("capture-connection.json");
        Files.createDirectories(directory);
        // The token is inserted into the JSON without escaping, so it must contain no quote or
        // backslash.
        Files.writeString(file, "{\"schemaVersion\":1,\"mode\":\"local\",\"serverUri\":\"ws://127.0.0.1:" + port
                + "/ingest\",\"token\":\"" + token + "\"}");
        return file;
    }

    public List<MessageEnvelope> received(MessageType type) {
        // Filters the server's whole received list on each call, so messages of that type from
        // earlier in the test stay in the result.
        return server.state().received().stream().filter(message -> message.messageType() == type).toList();
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s, then fails with the given description.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    @Override
    public void close() {
        server.close();
    }
}

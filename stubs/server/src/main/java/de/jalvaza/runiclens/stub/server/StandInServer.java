// Stand-in for the RunicLens server, which is not part of this code: it serves /enroll, /ingest and
// /ui on this machine, doing plainly with what it receives what the real server is asked for.
package de.jalvaza.runiclens.stub.server;

import com.google.gson.JsonPrimitive;

import de.jalvaza.runiclens.protocol.CaptureCompatibility;
import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.ProtocolVersion;
import de.jalvaza.runiclens.protocol.RunicLensVersions;
import de.jalvaza.runiclens.protocol.dto.CaptureHello;
import de.jalvaza.runiclens.protocol.dto.EnrollmentRequest;
import de.jalvaza.runiclens.protocol.dto.ItemDetailsRequest;
import de.jalvaza.runiclens.protocol.dto.ItemIconRequest;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPageRequest;
import de.jalvaza.runiclens.protocol.dto.ModUpdateRequest;
import de.jalvaza.runiclens.protocol.dto.ProtocolMismatchNotice;
import de.jalvaza.runiclens.protocol.item.ItemCanonicalizer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Listens on loopback: plain ws on the port (any installation, the mod's local mode) and, given a
 * key store, wss on the TLS port (only enrolled installations). State lives in memory.
 */
public final class StandInServer implements AutoCloseable {
    private final Settings settings;
    private final IngestedState state = new IngestedState();
    private final UpdateOffer update;
    /** sha256 of a bearer token to the installation that presented or enrolled it. */
    private final Map<String, String> installationsByToken = new ConcurrentHashMap<>();
    private final Set<String> enrolledTokens = ConcurrentHashMap.newKeySet();
    private final Listener plain;
    private final Listener secure;
    private final HttpsServer manifest;

    /** Settings from --name value pairs; every one is optional. */
    public record Settings(Map<String, String> values) {
        public static Settings parse(String... arguments) {
            Map<String, String> values = new HashMap<>();
            for (int index = 0; index + 1 < arguments.length; index += 2) {
                values.put(arguments[index].replaceFirst("^--", ""), arguments[index + 1]);
            }
            return new Settings(Map.copyOf(values));
        }

        String get(String name, String fallback) {
            return values.getOrDefault(name, fallback);
        }

        Path path(String name) {
            return values.containsKey(name) ? Path.of(values.get(name)) : null;
        }
    }

    public StandInServer(Settings settings) throws Exception {
        this.settings = settings;
        this.update = settings.path("update-jar") == null ? null : new UpdateOffer(settings.path("update-jar"),
                settings.get("update-version", ""), Path.of(settings.get("signing-key", "stubs/server/update-signing-key.pk8")));
        plain = new Listener(Integer.parseInt(settings.get("port", "28471")), false);
        SSLContext tls = settings.path("keystore") == null ? null : sslContext(settings.path("keystore"),
                settings.get("keystore-password", "changeit"));
        secure = tls == null ? null : new Listener(Integer.parseInt(settings.get("tls-port", "28443")), true);
        if (secure != null) secure.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        manifest = tls == null || settings.path("manifest") == null ? null : manifestServer(tls);
    }

    public static void main(String[] arguments) throws Exception {
        StandInServer server = new StandInServer(Settings.parse(arguments));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("RunicLens-Stand-in-Server: ws://127.0.0.1:" + server.port() + "/{enroll,ingest,ui}"
                + (server.secure == null ? "" : ", wss Port " + server.tlsPort()));
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        plain.startAndWait();
        if (secure != null) secure.startAndWait();
        if (manifest != null) manifest.start();
    }

    public IngestedState state() {
        return state;
    }

    @Override
    public void close() {
        try {
            plain.stop(1_000);
            if (secure != null) secure.stop(1_000);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        if (manifest != null) manifest.stop(0);
    }

    private static SSLContext sslContext(Path keyStoreFile, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStoreFile)) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Serves the app's download manifest as https://updates.example/downloads/latest.json. */
    private HttpsServer manifestServer(SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(settings.get("manifest-host", "127.0.0.1"),
                Integer.parseInt(settings.get("manifest-port", "443"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/downloads/latest.json", exchange -> {
            byte[] body = Files.readAllBytes(settings.path("manifest"));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return server;
    }

    private static void send(WebSocket connection, MessageType type, Object payload) {
        if (connection.isOpen()) {
            connection.send(ProtocolJson.encode(ProtocolJson.message(ClientRole.SERVER, type, "runiclens-server",
                    "server", 0, payload)));
        }
    }

    /** What one connection has shown so far. */
    private static final class Session {
        final String path;
        final String tokenHash;
        String installationId = "";
        String playerName = "";
        boolean helloAcknowledged;
        boolean owner;

        Session(String path, String tokenHash) {
            this.path = path;
            this.tokenHash = tokenHash;
        }
    }

    private final class Listener extends WebSocketServer {
        private final boolean tls;

        Listener(int port, boolean tls) {
            super(new InetSocketAddress("127.0.0.1", port));
            this.tls = tls;
            setReuseAddr(true);
        }

        private final Object started = new Object();
        private boolean running;
        private Exception failure;

        /** Returns once the port is bound; a port that cannot be bound fails the start. */
        void startAndWait() throws Exception {
            start();
            synchronized (started) {
                while (!running && failure == null) started.wait();
            }
            if (failure != null) throw failure;
        }

        @Override
        public void onStart() {
            synchronized (started) {
                running = true;
                started.notifyAll();
            }
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor().replaceFirst("\\?.*$", "");
            String authorization = handshake.getFieldValue("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).strip() : "";
            Session session = new Session(path, token.isEmpty() ? "" : ItemCanonicalizer.sha256(token));
            connection.setAttachment(session);
            if (!Set.of("/enroll", "/ingest", "/ui").contains(path)) {
                connection.close(1008, "ENDPOINT_REJECTED");
            } else if (path.equals("/ingest") && tls && !enrolledTokens.contains(session.tokenHash)) {
                connection.close(1008, "AUTHENTICATION_REJECTED");
            } else if (path.equals("/ui")) {
                session.owner = !token.isEmpty() && token.equals(settings.get("owner-token", ""));
                if (!session.owner && !installationsByToken.containsKey(session.tokenHash)) {
                    connection.close(1008, "AUTHENTICATION_REJECTED");
                }
            }
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            Session session = connection.getAttachment();
            MessageEnvelope message;
            try {
                message = ProtocolJson.decode(text);
            } catch (RuntimeException malformed) {
                connection.close(1008, "REQUEST_REJECTED");
                return;
            }
            try {
                switch (session.path) {
                    case "/enroll" -> enroll(connection, message);
                    case "/ingest" -> ingest(connection, session, message, text.length());
                    default -> ui(connection, session, message);
                }
            } catch (IllegalArgumentException | NullPointerException | com.google.gson.JsonParseException invalid) {
                connection.close(1008, "REQUEST_REJECTED");
            }
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            Session session = connection.getAttachment();
            if (session != null && session.path.equals("/ingest") && session.helloAcknowledged) {
                state.modDisconnected(session.installationId);
            }
        }

        @Override
        public void onError(WebSocket connection, Exception error) {
            if (connection != null) return;
            synchronized (started) {
                failure = error;
                started.notifyAll();
            }
        }
    }

    private void enroll(WebSocket connection, MessageEnvelope message) {
        EnrollmentRequest request = message.messageType() == MessageType.ENROLL_REQUEST && message.payload() != null
                ? ProtocolJson.gson().fromJson(message.payload(), EnrollmentRequest.class) : null;
        if (request == null || request.playerName() == null || !request.playerName().matches("[A-Za-z0-9_]{3,16}")
                || request.tokenSha256() == null || !request.tokenSha256().matches("[0-9a-f]{64}")
                || !validUuid(request.installationId())
                || approvedPlayers().contains("-" + request.playerName().toLowerCase(Locale.ROOT))) {
            send(connection, MessageType.ENROLL_REJECTED, null);
            connection.close(1008, "ENROLLMENT_REJECTED");
        } else if (approvedPlayers().contains(request.playerName().toLowerCase(Locale.ROOT))) {
            enrolledTokens.add(request.tokenSha256());
            installationsByToken.put(request.tokenSha256(), request.installationId());
            send(connection, MessageType.ENROLL_ACK, null);
        } else {
            send(connection, MessageType.ENROLL_PENDING, null);
            connection.close(1000, "ENROLLMENT_PENDING");
        }
    }

    /**
     * Player names, one a line, that the owner approved, and "-name" for one refused for good;
     * re-read on each request.
     */
    private Set<String> approvedPlayers() {
        Path file = settings.path("approvals");
        try {
            return file == null || !Files.isRegularFile(file) ? Set.of() : Set.copyOf(Files.readAllLines(file).stream()
                    .map(line -> line.strip().toLowerCase(Locale.ROOT)).filter(line -> !line.isEmpty()).toList());
        } catch (IOException error) {
            return Set.of();
        }
    }

    private void ingest(WebSocket connection, Session session, MessageEnvelope message, int bytes) {
        if (!session.helloAcknowledged) {
            if (message.messageType() != MessageType.MOD_HELLO) {
                connection.close(1008, "HELLO_REJECTED");
                return;
            }
            CaptureHello hello = ProtocolJson.gson().fromJson(message.payload(), CaptureHello.class);
            if (!CaptureCompatibility.supportsCapture(hello.captureVersion(), message.protocolVersion())
                    && !CaptureCompatibility.supportsDevelopmentCapture(hello.captureVersion(), message.protocolVersion())) {
                send(connection, MessageType.PROTOCOL_MISMATCH, new ProtocolMismatchNotice(message.protocolVersion(),
                        ProtocolVersion.CURRENT, RunicLensVersions.CAPTURE_CURRENT,
                        "Capture " + hello.captureVersion() + " wird nicht unterstützt"));
                connection.close(1002, "PROTOCOL_MISMATCH");
                return;
            }
            session.helloAcknowledged = true;
            session.installationId = message.clientId();
            session.playerName = hello.playerName();
            if (!session.tokenHash.isEmpty()) installationsByToken.put(session.tokenHash, message.clientId());
            state.modConnected(message.clientId(), hello.playerName());
            send(connection, MessageType.HELLO_ACK, null);
            state.imageNeeds().ifPresent(needs -> send(connection, MessageType.ITEM_IMAGE_NEEDS, needs));
            if (update != null && update.newerThan(hello.captureVersion())) {
                send(connection, MessageType.MOD_UPDATE_INFO, update.info());
            }
            return;
        }
        if (message.messageType() == MessageType.MOD_UPDATE_REQUEST) {
            ModUpdateRequest request = ProtocolJson.gson().fromJson(message.payload(), ModUpdateRequest.class);
            if (update != null && update.info().version().equals(request.version())) {
                update.chunks().forEach(chunk -> send(connection, MessageType.MOD_UPDATE_CHUNK, chunk));
            }
            return;
        }
        IngestedState.Outcome outcome = state.ingest(session.installationId, session.playerName, message, bytes);
        send(connection, MessageType.INGEST_ACK, new JsonPrimitive(message.messageId()));
        if (message.messageType() != MessageType.MOD_HEARTBEAT) {
            String payload = String.valueOf(message.payload());
            System.out.println("[Server] bestätigt " + message.messageType() + " "
                    + payload.substring(0, Math.min(200, payload.length())));
        }
        outcome.iconResult().ifPresent(result -> send(connection, MessageType.ITEM_ICON_UPLOAD_RESULT, result));
        if (outcome.libraryGrew()) state.imageNeeds().ifPresent(needs -> send(connection, MessageType.ITEM_IMAGE_NEEDS, needs));
    }

    private void ui(WebSocket connection, Session session, MessageEnvelope message) {
        switch (message.messageType()) {
            case UI_HELLO -> {
                String installation = installationsByToken.get(session.tokenHash);
                if (!session.owner && !installation.equals(message.clientId())) {
                    connection.close(1008, "CLIENT_IDENTITY_REJECTED");
                    return;
                }
                session.installationId = session.owner ? "" : installation;
                send(connection, MessageType.HELLO_ACK, null);
            }
            case UI_SUBSCRIBE -> { }
            case REQUEST_INITIAL_STATE -> send(connection, MessageType.INITIAL_STATE, state.overlay(session.installationId));
            case ITEM_LIBRARY_PAGE_REQUEST -> send(connection, MessageType.ITEM_LIBRARY_PAGE,
                    state.page(ProtocolJson.gson().fromJson(message.payload(), ItemLibraryPageRequest.class)));
            case ITEM_LIBRARY_DETAILS_REQUEST -> state.details(ProtocolJson.gson().fromJson(message.payload(),
                    ItemDetailsRequest.class).libraryKey()).ifPresent(details -> send(connection, MessageType.ITEM_LIBRARY_DETAILS, details));
            case ITEM_LIBRARY_ICON_REQUEST -> send(connection, MessageType.ITEM_LIBRARY_ICON,
                    state.icon(ProtocolJson.gson().fromJson(message.payload(), ItemIconRequest.class)));
            default -> connection.close(1008, "REQUEST_REJECTED");
        }
    }

    private static boolean validUuid(String value) {
        try {
            return value != null && UUID.fromString(value).toString().equalsIgnoreCase(value);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    public int port() {
        return plain.getPort();
    }

    public int tlsPort() {
        return secure == null ? -1 : secure.getPort();
    }
}

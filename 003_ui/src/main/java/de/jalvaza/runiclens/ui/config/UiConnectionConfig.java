/*
 * Builds the viewer's connection settings (mode, WebSocket endpoint, bearer token, installation
 * id) from one of three sources: a JSON file that load reads and creates or rewrites when needed,
 * a session handed over by the capture bridge, or an owner file read by loadOwner. Every factory
 * passes its endpoint through validateEndpoint, so an instance only exists for a path of exactly
 * /ui with a scheme and host that fit its mode. The default*Path methods only compute where files
 * live; the load methods do all reading and writing. Instances are immutable.
 */
package de.jalvaza.runiclens.ui.config;

import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.CaptureBridgeSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class UiConnectionConfig {
    /**
     * Fallback for REMOTE mode when the file gives no address; it passes validateEndpoint because
     * it uses wss, the allowed relay host and the path /ui.
     */
    public static final URI DEFAULT_REMOTE_URI = URI.create("wss://lens-relay.example/ui");
    /**
     * Fallback for LOCAL mode; plain ws is accepted here only because the host is loopback.
     */
    private static final URI DEFAULT_LOCAL_URI = URI.create("ws://127.0.0.1:28471/ui");
    /**
     * Read and write for the owner alone, applied by secureBestEffort wherever the file system
     * supports POSIX permissions.
     */
    private static final Set<PosixFilePermission> OWNER_ONLY = EnumSet.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE
    );

    public enum Mode {
        LOCAL,
        REMOTE
    }

    private final Mode mode;
    private final URI serverUri;
    private final String bearerToken;
    private final String installationId;
    /**
     * True for LOCAL, or for REMOTE once the token passes validToken; a REMOTE config loaded with
     * an empty or malformed token is still returned, but marked unconfigured.
     */
    private final boolean configured;

    private UiConnectionConfig(
            Mode mode,
            URI serverUri,
            String bearerToken,
            String installationId,
            boolean configured
    ) {
        this.mode = Objects.requireNonNull(mode);
        this.serverUri = Objects.requireNonNull(serverUri);
        // Null becomes an empty string, so usesAuthentication and other callers never see null.
        this.bearerToken = bearerToken == null ? "" : bearerToken;
        this.installationId = Objects.requireNonNull(installationId);
        this.configured = configured;
    }

    /**
     * Lookup order is the system property, then the environment variable, then a folder under
     * LOCALAPPDATA, then a hidden folder in the user's home; a blank value counts as unset and
     * falls through to the next source.
     */
    public static Path defaultPath() {
        String configured = System.getProperty("runiclens.ui.connection");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("RUNICLENS_UI_CONNECTION");
        }
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            return Path.of(localAppData, "RunicLens", "ui-connection.json")
                    .toAbsolutePath()
                    .normalize();
        }
        return Path.of(System.getProperty("user.home"), ".runiclens", "ui-connection.json")
                .toAbsolutePath()
                .normalize();
    }

    /**
     * For a missing file, defaults are used and written out. A present file must parse and carry
     * schemaVersion 1; otherwise an IOException is thrown and nothing is written.
     */
    public static UiConnectionConfig load(Path requestedPath) throws IOException {
        Path path = Objects.requireNonNull(requestedPath).toAbsolutePath().normalize();
        ConnectionFile file = null;
        if (Files.isRegularFile(path)) {
            try {
                file = ProtocolJson.gson().fromJson(Files.readString(path, StandardCharsets.UTF_8), ConnectionFile.class);
            } catch (RuntimeException error) {
                throw new IOException("RunicLens-Viewer-Konfiguration ist ungültig", error);
            }
            // Gson yields null for empty text, so an empty file also fails here.
            if (file == null || file.schemaVersion != 1) {
                throw new IOException("Unbekanntes RunicLens-Viewer-Schema");
            }
        }
        if (file == null) {
            file = new ConnectionFile();
        }

        // The mode is parsed first because parseUri picks its default address from it.
        Mode mode = parseMode(file.mode);
        URI serverUri = parseUri(file.serverUri, mode);
        // A stored id is kept only if it is a well-formed UUID; otherwise a fresh random one
        // replaces it, and the check below then persists it.
        String installationId = validInstallationId(file.installationId)
                ? file.installationId.strip()
                : UUID.randomUUID().toString();
        String token = file.token == null ? "" : file.token.strip();
        // An invalid token does not fail the load; it is kept and written back, and only
        // configured stays false.
        boolean configured = mode == Mode.LOCAL || validToken(token);
        // Validation runs before any write, so a bad endpoint in the file raises IOException and
        // leaves the file as it was.
        validateEndpoint(mode, serverUri);
        // The file is rewritten only when it is new or the id changed. The comparison is against
        // the raw stored value, so a valid id stored with surrounding whitespace is rewritten in
        // stripped form.
        if (!Files.isRegularFile(path) || !installationId.equals(file.installationId)) {
            write(path, mode, serverUri, token, installationId);
        }
        // Permissions are narrowed on every load, including when the file was not rewritten.
        secureBestEffort(path);
        return new UiConnectionConfig(mode, serverUri, token, installationId, configured);
    }

    /**
     * Never touches disk. A ws scheme means LOCAL and must resolve to loopback; any other scheme
     * is REMOTE and must be wss on the relay or the capture host.
     */
    public static UiConnectionConfig fromCapture(CaptureBridgeSession session) throws IOException {
        if (session == null) {
            throw new IOException("Capture-Sitzung fehlt");
        }
        final URI serverUri;
        try {
            // URI.create throws IllegalArgumentException on malformed text; it is wrapped so
            // callers only deal with IOException.
            serverUri = URI.create(session.uiServerUri());
        } catch (IllegalArgumentException error) {
            throw new IOException("Capture-App-Endpunkt ist ungültig", error);
        }
        Mode mode = "ws".equalsIgnoreCase(serverUri.getScheme()) ? Mode.LOCAL : Mode.REMOTE;
        validateEndpoint(mode, serverUri);
        // Unlike load, a missing or malformed id or token is an error here and nothing is
        // generated.
        if (!validInstallationId(session.installationId()) || !validToken(session.bearerToken())) {
            throw new IOException("Capture-Sitzung enthält keine gültige Identität");
        }
        return new UiConnectionConfig(mode, serverUri, session.bearerToken(), session.installationId(), true);
    }

    /**
     * Reads the owner file without ever writing it; the file must exist and hold schemaVersion 1,
     * a UUID id and a token of valid form.
     */
    public static UiConnectionConfig loadOwner(Path requestedPath) throws IOException {
        Path path = Objects.requireNonNull(requestedPath).toAbsolutePath().normalize();
        if (!Files.isRegularFile(path)) {
            throw new IOException("Adminzugang fehlt");
        }
        final ConnectionFile file;
        try {
            file = ProtocolJson.gson().fromJson(Files.readString(path, StandardCharsets.UTF_8), ConnectionFile.class);
        } catch (RuntimeException error) {
            throw new IOException("Admin-Verbindungskonfiguration ist ungültig", error);
        }
        if (file == null
                || file.schemaVersion != 1
                || !validInstallationId(file.installationId)
                || !validToken(file.token)) {
            throw new IOException("Adminzugang ist unvollständig");
        }
        final URI adminUri;
        try {
            adminUri = URI.create(file.serverUri);
        } catch (IllegalArgumentException error) {
            throw new IOException("Admin-Endpunkt ist ungültig", error);
        }
        // This is narrower than REMOTE validation: only wss on the relay host, with a path of
        // exactly /admin and no query or fragment.
        if (!"wss".equalsIgnoreCase(adminUri.getScheme())
                || !"/admin".equals(adminUri.getPath())
                || !"lens-relay.example".equalsIgnoreCase(adminUri.getHost())
                || adminUri.getQuery() != null
                || adminUri.getFragment() != null) {
            throw new IOException("Admin-Endpunkt ist nicht freigegeben");
        }
        URI uiUri = adminUri.resolve("/ui");
        validateEndpoint(Mode.REMOTE, uiUri);
        return new UiConnectionConfig(
                Mode.REMOTE,
                uiUri,
                file.token.strip(),
                file.installationId.strip(),
                true
        );
    }

    /**
     * The names are checked before the file is read: both must be non-null and equal ignoring
     * case, e.g. "Steve" and "steve" pass.
     */
    public static UiConnectionConfig loadOwner(
            Path requestedPath,
            String activeMinecraftPlayer,
            String ownerPlayer
    ) throws IOException {
        if (activeMinecraftPlayer == null
                || ownerPlayer == null
                || !activeMinecraftPlayer.equalsIgnoreCase(ownerPlayer)) {
            throw new IOException("Aktiver Minecraft-Spieler ist nicht für den Adminzugang vorgesehen");
        }
        return loadOwner(requestedPath);
    }

    /**
     * Uses the same lookup order as defaultPath, with its own property and variable, and ends in
     * admin-connection.json beside the viewer file.
     */
    public static Path defaultAdminPath() {
        String configured = System.getProperty("runiclens.admin.connection");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("RUNICLENS_ADMIN_CONNECTION");
        }
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        String localAppData = System.getenv("LOCALAPPDATA");
        Path base = (localAppData == null || localAppData.isBlank())
                ? Path.of(System.getProperty("user.home"), ".runiclens")
                : Path.of(localAppData, "RunicLens");
        return base.resolve("admin-connection.json").toAbsolutePath().normalize();
    }

    public Mode mode() { return mode; }
    public URI serverUri() { return serverUri; }
    public String bearerToken() { return bearerToken; }
    public String installationId() { return installationId; }
    public boolean configured() { return configured; }
    /**
     * False for an empty token, which load produces when the file holds none.
     */
    public boolean usesAuthentication() { return !bearerToken.isBlank(); }

    @Override
    public String toString() {
        // Only the server host is shown and the token is masked, so logging an instance does not
        // print the token.
        return "UiConnectionConfig[mode=" + mode
                + ", server=" + serverUri.getHost()
                + ", installationId=" + installationId
                + ", token=***]";
    }

    /**
     * Writes a sibling temporary file and then moves it over the target, so where atomic moves
     * work, readers see either the old content or the complete new content.
     */
    private static void write(
            Path path,
            Mode mode,
            URI serverUri,
            String token,
            String installationId
    ) throws IOException {
        Path parent = path.getParent();
        // Creates missing folders, e.g. on first run.
        if (parent != null) Files.createDirectories(parent);
        ConnectionFile file = new ConnectionFile();
        file.schemaVersion = 1;
        // The mode is stored in lower case, e.g. "remote"; parseMode upper-cases it again on the
        // next load.
        file.mode = mode.name().toLowerCase(Locale.ROOT);
        file.serverUri = serverUri.toString();
        file.token = token;
        file.installationId = installationId;
        // The temporary file sits in the same folder as the target, e.g. ui-connection.json.tmp,
        // which keeps the move on one file system.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        // TRUNCATE_EXISTING discards whatever an earlier interrupted write left in the temporary
        // file.
        Files.writeString(
                temporary,
                ProtocolJson.gson().toJson(file),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        );
        // Permissions are narrowed before the move, so on POSIX systems the file already appears
        // at its final path as owner-only.
        secureBestEffort(temporary);
        try {
            Files.move(
                    temporary,
                    path,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            // Plain replace for file systems that cannot move atomically.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
        secureBestEffort(path);
    }

    private static Mode parseMode(String value) throws IOException {
        // A blank or missing mode means REMOTE; otherwise case and surrounding whitespace are
        // ignored, e.g. " Local " parses as LOCAL.
        if (value == null || value.isBlank()) return Mode.REMOTE;
        try {
            return Mode.valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
            throw new IOException("Unbekannter RunicLens-Viewer-Modus");
        }
    }

    private static URI parseUri(String value, Mode mode) throws IOException {
        // A blank address takes the default of the given mode.
        if (value == null || value.isBlank()) {
            return mode == Mode.LOCAL ? DEFAULT_LOCAL_URI : DEFAULT_REMOTE_URI;
        }
        try {
            return URI.create(value.strip());
        } catch (IllegalArgumentException error) {
            throw new IOException("Ungültige RunicLens-Viewer-Adresse", error);
        }
    }

    /**
     * The path must be exactly "/ui", so "/ui/" or "/ui?x" fail. REMOTE requires wss on the relay
     * or the capture host; LOCAL allows ws or wss but only to a loopback host.
     */
    private static void validateEndpoint(Mode mode, URI serverUri) throws IOException {
        // A null scheme becomes "", which then fails the scheme checks for either mode.
        String scheme = serverUri.getScheme() == null
                ? ""
                : serverUri.getScheme().toLowerCase(Locale.ROOT);
        // The path check runs first, so a wrong path fails with this message even when scheme or
        // host are also wrong.
        if (!"/ui".equals(serverUri.getPath())
                || serverUri.getQuery() != null
                || serverUri.getFragment() != null) {
            throw new IOException("RunicLens-Viewer-Endpunkt muss exakt auf /ui zeigen");
        }
        if (mode == Mode.REMOTE && !"wss".equals(scheme)) {
            throw new IOException("Entfernte RunicLens-Viewer-Verbindungen müssen WSS verwenden");
        }
        // The capture bridge of a remote mod names the capture host, which serves /ui as well.
        if (mode == Mode.REMOTE && !"lens-relay.example".equalsIgnoreCase(serverUri.getHost())
                && !"capture.example".equalsIgnoreCase(serverUri.getHost())) {
            throw new IOException("Entfernte RunicLens-Viewer-Verbindungen dürfen nur lens-relay.example oder capture.example verwenden");
        }
        // For REMOTE a null host has already failed the host check above, so this null check
        // matters for LOCAL, where the scheme must also be ws or wss.
        if (serverUri.getHost() == null || (mode == Mode.LOCAL && !"ws".equals(scheme) && !"wss".equals(scheme))) {
            throw new IOException("Ungültiges RunicLens-Viewer-WebSocket-Schema");
        }
        // The loopback test resolves the name, so "localhost" passes when it maps to a loopback
        // address.
        if (mode == Mode.LOCAL && !isLoopback(serverUri.getHost())) {
            throw new IOException("Klartext-/Lokalmode ist ausschließlich für Loopback erlaubt");
        }
    }

    /**
     * An unresolvable name counts as not loopback, so the endpoint is rejected instead of the
     * lookup error propagating.
     */
    private static boolean isLoopback(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException ignored) {
            return false;
        }
    }

    /**
     * The stripped text must equal its own canonical UUID form ignoring case, so an upper-case
     * UUID passes.
     */
    private static boolean validInstallationId(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            return UUID.fromString(value.strip()).toString().equalsIgnoreCase(value.strip());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Requires 32 to 512 characters with no whitespace; null fails, and so does the empty token
     * that load defaults to.
     */
    private static boolean validToken(String value) {
        return value != null
                && value.length() >= 32
                && value.length() <= 512
                && value.chars().noneMatch(Character::isWhitespace);
    }

    /**
     * Failures are ignored, so where POSIX permissions are unsupported the file keeps the
     * platform's default permissions.
     */
    private static void secureBestEffort(Path path) {
        try {
            Files.setPosixFilePermissions(path, OWNER_ONLY);
        } catch (IOException | UnsupportedOperationException ignored) {
            // Windows und andere Dateisysteme ohne POSIX-Flags.
        }
    }

    /**
     * Defaults describe a fresh remote setup with no token and no id, so load generates an id. A
     * missing address is left blank, so parseUri picks the default of the file's mode.
     */
    private static final class ConnectionFile {
        /**
         * load accepts only 1, and write always stores 1.
         */
        int schemaVersion = 1;
        String mode = "remote";
        String serverUri = "";
        String token = "";
        String installationId = "";
    }
}

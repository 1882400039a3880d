/*
 * Loads, validates and persists the settings for the capture WebSocket connection: mode, server
 * URI, bearer token, installation id and an enrollment marker. load reads the JSON file, or starts
 * from defaults when there is none, fills in a missing id or remote token, checks the endpoint,
 * and rewrites the file whenever something was generated or the marker was absent. The instance is
 * immutable except for the enrolled flag, which markEnrolled and markEnrollmentRequired change
 * only after writing the new state to the same file. Every write goes through a temporary sibling
 * and a move, and permissions are narrowed to the owner where the platform allows it.
 */
package de.jalvaza.runiclens.mod.config;

import de.jalvaza.runiclens.protocol.ProtocolJson;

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
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class CaptureConnectionConfig {
    public enum Mode { LOCAL, REMOTE }

    public static final URI DEFAULT_REMOTE_URI = URI.create("wss://capture.example/ingest");
    private static final URI DEFAULT_LOCAL_URI = URI.create("ws://127.0.0.1:28471/ingest");
    /**
     * Read and write for the owner only; applied to the config file and its temporary copy because
     * both hold the bearer token.
     */
    private static final Set<PosixFilePermission> OWNER_ONLY = EnumSet.of(
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

    private final Mode mode;
    private final URI serverUri;
    private final String bearerToken;
    private final String installationId;
    private final Path configFile;
    /**
     * The only mutable field; volatile so configured() and needsEnrollment() see a change made
     * under the lock in the mark methods.
     */
    private volatile boolean enrolled;

    private CaptureConnectionConfig(
        Mode mode, URI serverUri, String bearerToken, String installationId, Path configFile, boolean enrolled
    ) {
        this.mode = Objects.requireNonNull(mode);
        this.serverUri = Objects.requireNonNull(serverUri);
        // A null token becomes empty, so usesAuthentication and validToken never see null.
        this.bearerToken = bearerToken == null ? "" : bearerToken;
        this.installationId = Objects.requireNonNull(installationId);
        // Null only for the unavailable() fallback; the mark methods then refuse to persist.
        this.configFile = configFile;
        this.enrolled = enrolled;
    }

    public static CaptureConnectionConfig load(Path file) throws IOException {
        // Normalized once, so the same path is read, rewritten and kept for later mark calls.
        Path normalized = Objects.requireNonNull(file).toAbsolutePath().normalize();
        ConnectionFile value = null;
        if (Files.isRegularFile(normalized)) {
            try {
                value = ProtocolJson.gson().fromJson(
                    Files.readString(normalized, StandardCharsets.UTF_8), ConnectionFile.class);
            } catch (RuntimeException error) {
                throw new IOException("RunicLens-Verbindungskonfiguration ist ungültig", error);
            }
            // A file that parses to null, such as empty content, or carries a schema other than 1
            // is rejected rather than overwritten.
            if (value == null || value.schemaVersion != 1) {
                throw new IOException("Unbekanntes RunicLens-Verbindungsschema");
            }
        }
        // Without a file the ConnectionFile defaults apply: remote mode, the default remote URI,
        // empty token and id, and no enrolled marker.
        if (value == null) value = new ConnectionFile();
        Mode mode = parseMode(value.mode);
        URI uri = parseUri(value.serverUri, mode);
        // An id survives only if it passes validInstallationId; otherwise a fresh random UUID
        // replaces it, and that difference forces a rewrite below.
        String installationId = validInstallationId(value.installationId)
            ? value.installationId.strip() : UUID.randomUUID().toString();
        String token = value.token == null ? "" : value.token.strip();
        boolean existingToken = validToken(token);
        // Local mode keeps whatever token it had, possibly empty; remote mode always ends up with
        // a valid one.
        if (mode == Mode.REMOTE && !existingToken) token = randomToken();
        // Ein vorhandenes gültiges Token gilt als registriert, sofern der Marker
        // nicht ausdrücklich false ist. Ein neu erzeugtes Token muss erst registriert werden.
        boolean enrolled = mode == Mode.LOCAL
            || (existingToken && (value.enrolled == null || value.enrolled));
        // Validation runs before any write, so an invalid endpoint leaves the file untouched.
        validateEndpoint(mode, uri);
        // Rewrites when the file is absent, an id or token was generated or had whitespace
        // stripped, or the marker is missing; otherwise the file is only re-secured.
        if (!Files.isRegularFile(normalized) || !installationId.equals(value.installationId)
            || !token.equals(value.token) || value.enrolled == null) {
            write(normalized, mode, uri, token, installationId, enrolled);
        }
        secureBestEffort(normalized);
        return new CaptureConnectionConfig(mode, uri, token, installationId, normalized, enrolled);
    }

    /** Fail-closed-Fallback ohne Token und ohne Konfigurationsdatei. */
    public static CaptureConnectionConfig unavailable() {
        // With no file and an empty token, configured() and needsEnrollment() are false and
        // markEnrolled throws.
        return new CaptureConnectionConfig(
            Mode.REMOTE, DEFAULT_REMOTE_URI, "", UUID.randomUUID().toString(), null, false);
    }

    public Mode mode() { return mode; }
    public URI serverUri() { return serverUri; }
    public String bearerToken() { return bearerToken; }
    public String installationId() { return installationId; }

    public boolean configured() {
        // Local mode needs nothing; remote mode needs both the enrollment marker and a well-formed
        // token.
        return mode == Mode.LOCAL || (enrolled && validToken(bearerToken));
    }

    /**
     * Local mode still sends a token if the file held one.
     */
    public boolean usesAuthentication() { return !bearerToken.isBlank(); }
    public boolean needsEnrollment() {
        return mode == Mode.REMOTE && !enrolled && validToken(bearerToken);
    }

    public URI enrollmentUri() { return serverUri.resolve("/enroll"); }
    public URI uiUri() { return serverUri.resolve("/ui"); }
    /**
     * Lowercase hex SHA-256 of the token's UTF-8 bytes, 64 characters long.
     */
    public String tokenSha256() { return sha256(bearerToken); }

    public synchronized void markEnrolled() throws IOException {
        // Repeated calls do nothing; the flag is set only after the write succeeds, so a failed
        // write leaves the instance unenrolled.
        if (enrolled) return;
        if (configFile == null || !validToken(bearerToken)) {
            throw new IOException("RunicLens-Schlüssel kann nicht gespeichert werden");
        }
        write(configFile, mode, serverUri, bearerToken, installationId, true);
        enrolled = true;
    }

    /** Setzt die Registrierung zurück und speichert den Zustand in der Konfigurationsdatei. */
    public synchronized void markEnrollmentRequired() throws IOException {
        // Local mode is rejected; unlike markEnrolled this writes even when the instance is
        // already unenrolled.
        if (mode != Mode.REMOTE || configFile == null || !validToken(bearerToken)) {
            throw new IOException("RunicLens-Schlüssel kann nicht erneut registriert werden");
        }
        write(configFile, mode, serverUri, bearerToken, installationId, false);
        enrolled = false;
    }

    @Override
    public String toString() {
        // Shows only the host and masks the token.
        return "CaptureConnectionConfig[mode=" + mode + ", server=" + serverUri.getHost()
            + ", installationId=" + installationId + ", token=***]";
    }

    private static void write(
        Path file, Mode mode, URI uri, String token, String installationId, boolean enrolled
    ) throws IOException {
        Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
        ConnectionFile value = new ConnectionFile();
        value.schemaVersion = 1;
        value.mode = mode.name().toLowerCase(Locale.ROOT);
        value.serverUri = uri.toString();
        value.token = token;
        value.installationId = installationId;
        value.enrolled = enrolled;
        // The temporary file sits next to the target so the move stays on one file system and can
        // be atomic.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(
            temporary, ProtocolJson.gson().toJson(value), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        secureBestEffort(temporary);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        secureBestEffort(file);
    }

    private static Mode parseMode(String value) throws IOException {
        // A missing mode defaults to remote; matching ignores case and surrounding spaces, e.g. "
        // local " becomes LOCAL.
        if (value == null || value.isBlank()) return Mode.REMOTE;
        try {
            return Mode.valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
            throw new IOException("Unbekannter RunicLens-Verbindungsmodus");
        }
    }

    private static URI parseUri(String value, Mode mode) throws IOException {
        if (value == null || value.isBlank()) {
            // A missing URI falls back to the default for the mode, so a local config without a
            // URI points at the loopback port.
            return mode == Mode.LOCAL ? DEFAULT_LOCAL_URI : DEFAULT_REMOTE_URI;
        }
        try {
            // Only syntax is checked here; the required shape is enforced by validateEndpoint.
            return URI.create(value.strip());
        } catch (IllegalArgumentException error) {
            throw new IOException("Ungültige RunicLens-Serveradresse", error);
        }
    }

    private static void validateEndpoint(Mode mode, URI uri) throws IOException {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // The path must be exactly /ingest with no query or fragment, e.g. .../ingest/ or
        // .../ingest?x=1 is rejected.
        if (!"/ingest".equals(uri.getPath()) || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IOException("RunicLens-Endpunkt muss exakt auf /ingest zeigen");
        }
        // Remote connections are pinned to WSS and to one fixed host, compared ignoring case.
        if (mode == Mode.REMOTE && !"wss".equals(scheme)) {
            throw new IOException("Entfernte RunicLens-Verbindungen müssen WSS verwenden");
        }
        if (mode == Mode.REMOTE && !"capture.example".equalsIgnoreCase(uri.getHost())) {
            throw new IOException("Entfernte RunicLens-Verbindungen dürfen nur capture.example verwenden");
        }
        // Local mode allows ws or wss, but the host must also resolve to a loopback address.
        if (uri.getHost() == null || (mode == Mode.LOCAL && !"ws".equals(scheme) && !"wss".equals(scheme))) {
            throw new IOException("Ungültiges RunicLens-WebSocket-Schema");
        }
        if (mode == Mode.LOCAL && !isLoopback(uri.getHost())) {
            throw new IOException("Klartext-/Lokalmode ist ausschließlich für Loopback erlaubt");
        }
    }

    private static boolean isLoopback(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException ignored) {
            return false;
        }
    }

    private static boolean validInstallationId(String value) {
        if (value == null || value.isBlank()) return false;
        // Requires canonical text: parsing and printing back must match ignoring case, which
        // rejects short forms like 1-2-3-4-5 that UUID.fromString accepts.
        try { return UUID.fromString(value.strip()).toString().equalsIgnoreCase(value.strip()); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    private static boolean validToken(String value) {
        // Accepts 32 to 512 characters with no whitespace; generated tokens have 43.
        return value != null && value.length() >= 32 && value.length() <= 512
            && value.chars().noneMatch(Character::isWhitespace);
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding, which passes
        // validToken.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is a required algorithm on every Java platform, so this is not expected to
            // occur.
            throw new IllegalStateException(impossible);
        }
    }

    private static void secureBestEffort(Path file) {
        try {
            // On POSIX file systems this yields rw-------; elsewhere it throws and the ACL route
            // is tried.
            Files.setPosixFilePermissions(file, OWNER_ONLY);
        } catch (IOException | UnsupportedOperationException ignored) {
            // Ohne POSIX-Rechte wird versucht, den Zugriff per ACL auf den Besitzer zu beschränken.
            try {
                var view = Files.getFileAttributeView(file, AclFileAttributeView.class);
                if (view == null) return;
                AclEntry ownerOnly = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(Files.getOwner(file))
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build();
                // Replaces the whole ACL with a single entry granting the owner every permission,
                // dropping all other entries.
                view.setAcl(List.of(ownerOnly));
            } catch (IOException | UnsupportedOperationException | SecurityException ignoredToo) {
                // Best-Effort: Fehler beim Setzen der Rechte werden ignoriert.
            }
        }
    }

    /**
     * Gson fills these fields by name; their initial values also describe the state used when no
     * file exists.
     */
    private static final class ConnectionFile {
        int schemaVersion = 1;
        String mode = Mode.REMOTE.name().toLowerCase(Locale.ROOT);
        String serverUri = DEFAULT_REMOTE_URI.toString();
        String token = "";
        String installationId = "";
        /**
         * Boxed so an absent marker reads as null, which load treats as enrolled for an existing
         * token and as a reason to rewrite.
         */
        Boolean enrolled;
    }
}

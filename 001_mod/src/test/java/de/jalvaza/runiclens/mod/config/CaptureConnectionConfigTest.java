/*
 * Tests how CaptureConnectionConfig.load creates, reads and validates the JSON connection file and
 * how it persists enrollment state across reloads. It also tests how
 * CaptureStorageMigration.loadConnection moves a legacy file to its canonical location. Invalid
 * content is reported as an IOException.
 */
package de.jalvaza.runiclens.mod.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureConnectionConfigTest {
    @TempDir
    Path directory;

    /**
     * Writes the given JSON to the same file name on every call, replacing the previous content.
     */
    private Path file(String json) throws IOException {
        Path file = directory.resolve("capture-connection.json");
        Files.writeString(file, json);
        return file;
    }

    @Test
    void newRemoteInstallationGetsATokenAndNeedsEnrollmentUntilMarked() throws Exception {
        Path file = directory.resolve("capture-connection.json");
        CaptureConnectionConfig config = CaptureConnectionConfig.load(file);
        assertEquals(CaptureConnectionConfig.Mode.REMOTE, config.mode());
        assertEquals(URI.create("wss://capture.example/enroll"), config.enrollmentUri());
        assertTrue(config.needsEnrollment());
        assertFalse(config.configured());
        assertTrue(config.bearerToken().length() >= 32);

        CaptureConnectionConfig again = CaptureConnectionConfig.load(file);
        assertEquals(config.installationId(), again.installationId());
        assertEquals(config.bearerToken(), again.bearerToken());
        again.markEnrolled();
        CaptureConnectionConfig enrolled = CaptureConnectionConfig.load(file);
        assertTrue(enrolled.configured());
        assertFalse(enrolled.needsEnrollment());
        enrolled.markEnrollmentRequired();
        assertTrue(CaptureConnectionConfig.load(file).needsEnrollment());
    }

    @Test
    void localModeNeedsNoTokenButOnlyLoopback() throws Exception {
        CaptureConnectionConfig local = CaptureConnectionConfig.load(file(
                "{\"schemaVersion\":1,\"mode\":\"local\",\"serverUri\":\"ws://127.0.0.1:28471/ingest\"}"));
        assertTrue(local.configured());
        assertFalse(local.usesAuthentication());
        assertEquals(URI.create("ws://127.0.0.1:28471/ui"), local.uiUri());
        assertThrows(IOException.class, () -> CaptureConnectionConfig.load(file(
                "{\"schemaVersion\":1,\"mode\":\"local\",\"serverUri\":\"ws://capture.invalid/ingest\"}")));
    }

    @Test
    void remoteEndpointMustBeTheCaptureHostOverWssAtIngest() throws Exception {
        for (String uri : new String[] {"ws://capture.example/ingest", "wss://other.example/ingest", "wss://capture.example/ui"}) {
            assertThrows(IOException.class, () -> CaptureConnectionConfig.load(file(
                    "{\"schemaVersion\":1,\"mode\":\"remote\",\"serverUri\":\"" + uri + "\"}")), uri);
        }
        assertThrows(IOException.class, () -> CaptureConnectionConfig.load(file("{\"schemaVersion\":2}")));
        CaptureConnectionConfig port = CaptureConnectionConfig.load(file(
                "{\"schemaVersion\":1,\"mode\":\"remote\",\"serverUri\":\"wss://capture.example:8443/ingest\"}"));
        assertEquals(URI.create("wss://capture.example:8443/ui"), port.uiUri());
    }

    @Test
    void legacyConnectionFileMovesToTheCanonicalPlace() throws Exception {
        Path legacy = directory.resolve("old").resolve("connection.json");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, "{\"schemaVersion\":1,\"mode\":\"local\",\"serverUri\":\"ws://127.0.0.1:1234/ingest\"}");
        Path canonical = directory.resolve("data").resolve("capture-connection.json");
        CaptureConnectionConfig config = CaptureStorageMigration.loadConnection(canonical, legacy);
        assertEquals(URI.create("ws://127.0.0.1:1234/ingest"), config.serverUri());
        assertFalse(Files.exists(legacy));
        assertTrue(Files.exists(canonical));

        // A canonical file already exists now, so the new legacy file pointing at port 9 is
        // ignored and the port stays 1234. The legacy file is still deleted.
        Files.writeString(legacy, "{\"schemaVersion\":1,\"mode\":\"local\",\"serverUri\":\"ws://127.0.0.1:9/ingest\"}");
        assertEquals(1234, CaptureStorageMigration.loadConnection(canonical, legacy).serverUri().getPort());
        assertFalse(Files.exists(legacy));

        // An invalid legacy file makes loading fail, and the legacy file is kept without any
        // canonical file being created.
        Path broken = directory.resolve("broken.json");
        Files.writeString(broken, "{\"schemaVersion\":7}");
        Path fresh = directory.resolve("fresh").resolve("capture-connection.json");
        assertThrows(IOException.class, () -> CaptureStorageMigration.loadConnection(fresh, broken));
        assertTrue(Files.exists(broken));
        assertFalse(Files.exists(fresh));
    }
}

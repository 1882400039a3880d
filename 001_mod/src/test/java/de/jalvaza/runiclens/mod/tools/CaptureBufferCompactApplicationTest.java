/*
 * Runs CaptureBufferCompactApplication.main on a buffer file and checks its four printed lines.
 * The file on disk must stay byte-for-byte unchanged while the report shows the compaction. The
 * item keys from the buffer must end up in the KnownItemStore under the data directory named by
 * the runiclens.user.data system property.
 */
package de.jalvaza.runiclens.mod.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.mod.capture.KnownItemStore;
import de.jalvaza.runiclens.mod.state.OutboundBuffer;
import de.jalvaza.runiclens.mod.state.OutboundBufferTest;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A given buffer file is compacted on a copy and its item keys become known. */
class CaptureBufferCompactApplicationTest {
    @TempDir
    Path directory;

    @Test
    void compactsACopyAndPrintsItsFourLines() throws Exception {
        Path file = directory.resolve("buffer.json");
        OutboundBuffer buffer = new OutboundBuffer(file);
        ItemDefinition ore = OutboundBufferTest.definition("Eisenerz");
        // Two identical batches and a heartbeat make three messages, which merge into two: the
        // single batch and the heartbeat.
        buffer.offerAll(List.of(OutboundBufferTest.batch(List.of(ore)),
                OutboundBufferTest.batch(List.of(ore)),
                OutboundBufferTest.message(MessageType.MOD_HEARTBEAT, null)));
        // The file content from before the run is kept so the test can confirm the tool did not
        // change the file.
        String before = Files.readString(file);

        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The system property and System.out are global to the JVM. The finally block restores
        // both so later tests are unaffected.
        System.setProperty("runiclens.user.data", directory.resolve("data").toString());
        try {
            System.setOut(new PrintStream(printed, true));
            CaptureBufferCompactApplication.main(new String[] {file.toString()});
        } finally {
            System.setOut(original);
            System.clearProperty("runiclens.user.data");
        }
        List<String> lines = printed.toString().lines().toList();
        assertEquals(4, lines.size(), printed.toString());
        // The BACKUP line names the input file by its absolute path.
        assertEquals("BACKUP " + file.toAbsolutePath(), lines.get(0));
        assertEquals("MESSAGES 3 -> 2", lines.get(1));
        assertTrue(lines.get(2).startsWith("BYTES "));
        // The one distinct definition, Eisenerz, gives a known-item count of 1.
        assertEquals("KNOWN_ITEMS 1", lines.get(3));
        assertEquals(before, Files.readString(file));
        assertTrue(new KnownItemStore(directory.resolve("data").resolve("known-item-definitions-v3.json")).contains(ore.libraryKey()));
    }
}

/*
 * Runs CaptureBufferDrainApplication.main with a player name against a ServerFixture. The
 * application finds the connection file and the outbound buffer through the runiclens.user.data
 * directory, sends the buffer and waits until everything is acknowledged. The test checks the
 * printed progress lines, what the server received and that the buffer file is empty afterwards.
 */
package de.jalvaza.runiclens.mod.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.mod.ServerFixture;
import de.jalvaza.runiclens.mod.state.OutboundBuffer;
import de.jalvaza.runiclens.mod.state.OutboundBufferTest;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The whole buffer is sent to the server stand-in and confirmed. */
class CaptureBufferDrainApplicationTest {
    @TempDir
    Path directory;

    @Test
    void drainsTheBufferAndReportsSuccess() throws Exception {
        try (ServerFixture server = new ServerFixture()) {
            // Writes a local-mode connection file in the data directory pointing at the fixture's
            // port, with a token.
            ServerFixture.localConnectionFile(directory, server.server.port(), "drain-test-token-0123456789abcdefghij");
            OutboundBuffer buffer = new OutboundBuffer(directory.resolve("outbound-buffer.json"));
            // This LootCandidate carries an eighth argument, a player name matching the name
            // passed to main.
            buffer.offerAll(List.of(
                    OutboundBufferTest.message(MessageType.DROP_CANDIDATE, new LootCandidate("erz", "unknown", "Erz", 1, "COMMON", 1L, "chat-loot:normal", "Alex")),
                    OutboundBufferTest.message(MessageType.MOD_HEARTBEAT, null)));
            PrintStream original = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setProperty("runiclens.user.data", directory.toString());
            try {
                System.setOut(new PrintStream(printed, true));
                CaptureBufferDrainApplication.main(new String[] {"Alex"});
            } finally {
                System.setOut(original);
                System.clearProperty("runiclens.user.data");
            }
            List<String> lines = printed.toString().lines().toList();
            // READY counts the two pending messages at the start, and PENDING 0 shows nothing is
            // left. The last line must be the German success message.
            assertTrue(lines.contains("READY 2"), printed.toString());
            assertTrue(lines.contains("PENDING 0"), printed.toString());
            assertEquals("ERFOLG Der aktuelle Puffer wurde vollständig bestätigt.", lines.getLast());
            // The server must have received exactly one drop candidate, and a reopened buffer must
            // hold nothing.
            assertEquals(1, server.received(MessageType.DROP_CANDIDATE).size());
            assertEquals(0, new OutboundBuffer(directory.resolve("outbound-buffer.json")).pending().size());
        }
    }
}

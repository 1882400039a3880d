/*
 * Checks that MinecraftServerGate yields a hash only while the client's current server address
 * hashes to an allow-listed entry, switching that address between calls on one TestWorld.
 */
package de.jalvaza.runiclens.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.GameServerIdentity;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.multiplayer.ServerData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Capture runs only on game servers whose address hash is in the shipped allow list. */
class GameServerGateTest {
    @TempDir
    Path directory;

    @Test
    void onlyAllowListedAddressesOpenTheGate() {
        GameServerAllowlist allowlist = GameServerAllowlist.load();
        // The shipped list's first entry is the SHA-256 of "localhost", and the rest of the test
        // relies on that.
        assertEquals(Optional.of(GameServerIdentity.sha256("localhost")), allowlist.firstHash());
        MinecraftServerGate gate = new MinecraftServerGate(allowlist);
        // Mixed case and surrounding spaces still match, so the gate normalises the address before
        // hashing it.
        TestWorld world = new TestWorld(directory, " LocalHost ");
        assertEquals(Optional.of(GameServerIdentity.sha256("localhost")), gate.currentAllowedHash(world.client));
        world.client.setCurrentServer(new ServerData("other", "play.other.example"));
        assertTrue(gate.currentAllowedHash(world.client).isEmpty());
        // With no current server the gate stays closed, and switching back reopens it, so each
        // call follows the server set at that moment.
        world.client.setCurrentServer(null);
        assertTrue(gate.currentAllowedHash(world.client).isEmpty());
        world.client.setCurrentServer(new ServerData("back", "localhost"));
        assertTrue(gate.currentAllowedHash(world.client).isPresent());
    }
}

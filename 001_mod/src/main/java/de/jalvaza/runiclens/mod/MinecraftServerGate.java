/*
 * Hashes the address of the server the client is connected to and returns that hash only when the
 * allowlist contains it. The result is cached per address, so hashing and lookup run only when the
 * address changes.
 */
package de.jalvaza.runiclens.mod;

import de.jalvaza.runiclens.protocol.GameServerIdentity;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;

/** Liest die aktuelle Minecraft-Serveradresse ausschließlich lokal und speist nur deren Hash ein. */
final class MinecraftServerGate {
    private final GameServerAllowlist allowlist;
    private String cachedAddress;
    private Optional<String> cachedResult = Optional.empty();

    MinecraftServerGate(final GameServerAllowlist allowlist) {
        this.allowlist = allowlist;
    }

    Optional<String> currentAllowedHash(final Minecraft client) {
        // Clearing the cache here makes a later reconnect, even to the same address, compute the
        // hash again.
        if (client == null || client.getCurrentServer() == null) {
            cachedAddress = null;
            cachedResult = Optional.empty();
            return cachedResult;
        }
        final String address = client.getCurrentServer().ip;
        // Objects.equals also treats a null address as equal to a null cache entry.
        if (Objects.equals(address, cachedAddress)) {
            return cachedResult;
        }
        cachedAddress = address;
        final String hash = GameServerIdentity.sha256(address);
        cachedResult = allowlist.contains(hash) ? Optional.of(hash) : Optional.empty();
        return cachedResult;
    }
}

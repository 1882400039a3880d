package de.jalvaza.runiclens.protocol;

import de.jalvaza.runiclens.protocol.item.ItemCanonicalizer;

import java.util.Locale;

/** Hash under which a Minecraft server address appears in the capture allow list. */
public final class GameServerIdentity {
    private GameServerIdentity() {
    }

    /**
     * SHA-256 as 64 lowercase hex digits of the address after strip() and lowercasing with
     * Locale.ROOT; null counts as "". The port stays part of the address, so "localhost" and
     * "localhost:25565" hash differently.
     */
    public static String sha256(String address) {
        return ItemCanonicalizer.sha256(address == null ? "" : address.strip().toLowerCase(Locale.ROOT));
    }

    /** True for exactly 64 lowercase hex digits. */
    public static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }
}

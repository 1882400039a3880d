/*
 * Carries the greeting a capture client sends, with player name, client version, platform and game
 * server hash, none of them null after construction.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.Locale;

public record CaptureHello(String playerName, String captureVersion, String platform, String gameServerHash) {
    public CaptureHello {
        playerName = playerName == null ? "" : playerName;
        captureVersion = captureVersion == null ? "" : captureVersion;
        platform = platform == null ? "" : platform;
        // The hash is stripped and lower-cased with the root locale, so " AbC " becomes "abc"
        // whatever the default locale is.
        gameServerHash = gameServerHash == null ? "" : gameServerHash.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Without a hash, an empty one is used.
     */
    public CaptureHello(String playerName, String captureVersion, String platform) {
        this(playerName, captureVersion, platform, "");
    }
}

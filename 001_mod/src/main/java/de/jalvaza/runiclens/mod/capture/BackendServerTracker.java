/*
 * Works out which backend server the client is on. It sends a "server" command once a newly loaded
 * level has been present for 40 ticks, then parses the English or German reply. tick() must run
 * every client tick. accept() takes incoming chat lines and, on a recognised reply, stores the
 * canonical id (server-1 to server-3, builder, lobby or unknown) and returns it with the current
 * dimension as a ContextSnapshot.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.ContextSnapshot;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/** Liest die sichtbare localized Antwort auf den lokalen /server-Befehl. */
public final class BackendServerTracker {
    /**
     * Group 1 captures the English reply and group 2 the German one; the name ends at the first
     * '.' or '!'.
     */
    private static final Pattern CURRENT = Pattern.compile("(?i)^You are currently connected to\\s+([^.!]+)[.!]?$|^Du bist (?:derzeit|aktuell) mit\\s+([^.!]+)\\s+verbunden[.!]?$");
    /**
     * Compared by reference, so each new level instance schedules a fresh query.
     */
    private Object levelIdentity;
    /**
     * -1 means no query is scheduled; positive values count down to the send.
     */
    private int queryCountdown = -1;
    private String currentServerId = "unknown";

    public void tick(final Minecraft client) {
        if (client.player == null || client.level == null) {
            levelIdentity = null;
            queryCountdown = -1;
            return;
        }
        if (levelIdentity != client.level) {
            levelIdentity = client.level;
            // The same tick decrements 40 to 39, so the command goes out on the 40th tick counting
            // the one where the level changed.
            queryCountdown = 40;
        }
        if (queryCountdown > 0) {
            queryCountdown--;
        }
        if (queryCountdown == 0) {
            queryCountdown = -1;
            // The countdown is set back to -1 before sending, so each level triggers only one
            // query.
            client.player.connection.sendCommand("server");
        }
    }

    public Optional<ContextSnapshot> accept(final String line, final Minecraft client) {
        final Matcher matcher = CURRENT.matcher(ChatLineNormalizer.content(line));
        if (!matcher.matches()) {
            return Optional.empty();
        }
        // Exactly one of the two alternatives matched, so only one group is non-null.
        final String backend = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        currentServerId = canonical(backend);
        // The world stays empty when no level is loaded.
        final String world = client.level == null ? "" : client.level.dimension().toString();
        return Optional.of(new ContextSnapshot(currentServerId, world, ""));
    }

    public String currentServerId(final Minecraft client) {
        // The value stays "unknown" until a reply is recognised; callers get "local-or-unknown" in
        // that case.
        if (!currentServerId.equals("unknown")) {
            return currentServerId;
        }
        return "local-or-unknown";
    }

    static String canonical(final String value) {
        final String normalized = value == null ? "unknown" : value.strip().toLowerCase(Locale.ROOT);
        // Examples: " 2 " gives "server-2", "Lobby" gives "lobby", and "4" or "survival" gives
        // "unknown". Only the single digits 1 to 3 count as numbered servers.
        return normalized.matches("[123]") ? "server-" + normalized
                : normalized.equals("builder") || normalized.equals("lobby") ? normalized : "unknown";
    }
}

/*
 * Immutable snapshot of one captured menu: category, title, the lines it lists, player, profile,
 * server and capture time.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;

public record MenuDataSnapshot(String category, String title, List<String> entries, String playerName,
                               String profile, String serverId, long capturedAt) {
    public MenuDataSnapshot {
        // A null list becomes an empty list. Any other list is copied into an unmodifiable one, so
        // later changes by the caller do not reach the snapshot.
        entries = entries == null ? List.of() : List.copyOf(entries);
    }
}

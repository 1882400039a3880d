/*
 * Immutable state pushed to the overlay. It holds the connection flag, context, player, timers,
 * recent drops, drop statistics (overall, per server and per player), characters, the active
 * character, a revision counter and storage status. The compact constructor replaces null
 * collections and statistics with empty values and copies the rest, so readers never need null
 * checks for them. context, player and activeCharacter are not defaulted and may still be null.
 * Shorter constructors chain down to the full one, filling the omitted fields with empty maps or
 * an empty StorageStatus.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;
import java.util.Map;

public record OverlayState(boolean modConnected, ContextSnapshot context, PlayerSnapshot player,
                           Map<String, Long> timers, List<ConfirmedDrop> recentDrops,
                           DropStatistics dropStatistics, Map<String, CharacterSnapshot> characters,
                           Map<String, String> serversByPlayer,
                           Map<String, DropStatistics> dropStatisticsByServer,
                           Map<String, DropStatistics> dropStatisticsByPlayer,
                           String activeCharacter, long revision,
                           StorageStatus storageStatus) {
    /**
     * Map.copyOf and List.copyOf produce unmodifiable copies and throw NullPointerException on
     * null keys, values or elements. A null entry in any passed collection therefore fails
     * construction.
     */
    public OverlayState {
        timers = timers == null ? Map.of() : Map.copyOf(timers);
        recentDrops = recentDrops == null ? List.of() : List.copyOf(recentDrops);
        dropStatistics = dropStatistics == null ? DropStatistics.empty() : dropStatistics;
        characters = characters == null ? Map.of() : Map.copyOf(characters);
        serversByPlayer = serversByPlayer == null ? Map.of() : Map.copyOf(serversByPlayer);
        dropStatisticsByServer = dropStatisticsByServer == null ? Map.of() : Map.copyOf(dropStatisticsByServer);
        dropStatisticsByPlayer = dropStatisticsByPlayer == null ? Map.of() : Map.copyOf(dropStatisticsByPlayer);
        storageStatus = storageStatus == null ? StorageStatus.empty() : storageStatus;
    }

    public OverlayState(boolean modConnected, ContextSnapshot context, PlayerSnapshot player,
                        Map<String, Long> timers, List<ConfirmedDrop> recentDrops,
                        DropStatistics dropStatistics, Map<String, CharacterSnapshot> characters,
                        Map<String, String> serversByPlayer,
                        Map<String, DropStatistics> dropStatisticsByServer,
                        Map<String, DropStatistics> dropStatisticsByPlayer,
                        String activeCharacter, long revision) {
        // Same as the full form, but with StorageStatus.empty().
        this(modConnected, context, player, timers, recentDrops, dropStatistics, characters,
                serversByPlayer, dropStatisticsByServer, dropStatisticsByPlayer, activeCharacter,
                revision, StorageStatus.empty());
    }

    public OverlayState(boolean modConnected, ContextSnapshot context, PlayerSnapshot player,
                        Map<String, Long> timers, List<ConfirmedDrop> recentDrops,
                        DropStatistics dropStatistics, Map<String, CharacterSnapshot> characters,
                        String activeCharacter, long revision) {
        // Older form with no server or player mapping: the three per-server and per-player maps
        // start empty.
        this(modConnected, context, player, timers, recentDrops, dropStatistics, characters,
                Map.of(), Map.of(), Map.of(), activeCharacter, revision);
    }

    public static OverlayState empty() {
        // Baseline state: disconnected, no context, player or active character, revision 0.
        return new OverlayState(false, null, null, Map.of(), List.of(), DropStatistics.empty(),
                Map.of(), Map.of(), Map.of(), Map.of(), null, 0, StorageStatus.empty());
    }
}

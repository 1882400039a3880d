/*
 * Keeps a set of item library keys in memory, loads them once from a JSON file when constructed,
 * and rewrites the file whenever remember adds a key that was not already there. Keys are accepted
 * only if they are "item-v2:" followed by exactly 64 lowercase hex digits; other keys are dropped
 * both when loading and when remembering. A null path gives a store that lives only in memory. A
 * file that is missing or unreadable leaves the set empty, and each public method synchronizes on
 * the instance.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.ProtocolJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Lokal gespeicherter Erkennungsstand bekannter Item-Bibliotheksschlüssel. */
public final class KnownItemStore {
    /**
     * Stored absolute and normalized. Null turns off both load and persist.
     */
    private final Path file;
    private final Set<String> keys = new LinkedHashSet<>();

    public KnownItemStore(Path file) {
        this.file = file == null ? null : file.toAbsolutePath().normalize();
        load();
    }

    public synchronized boolean contains(String libraryKey) {
        return libraryKey != null && keys.contains(libraryKey);
    }

    public synchronized Set<String> snapshot() {
        // Set.copyOf returns an unmodifiable copy, so callers cannot change the store, and keys
        // added later do not appear in a snapshot already taken.
        return Set.copyOf(keys);
    }

    /** Übernimmt gültige Schlüssel und speichert nur bei einer Änderung. */
    public synchronized void remember(Collection<String> libraryKeys) {
        if (libraryKeys == null) return;
        var changed = false;
        for (var key : libraryKeys) {
            // Set.add returns false for a key already present, so a batch made only of known or
            // invalid keys causes no file write.
            if (valid(key)) changed |= keys.add(key.strip());
        }
        if (changed) persist();
    }

    private void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            var snapshot = ProtocolJson.gson().fromJson(
                    Files.readString(file, StandardCharsets.UTF_8), Snapshot.class);
            // Only schema version 4 is read. Any other version or a missing key list leaves the
            // store empty, and the next persist writes version 4 over it.
            if (snapshot != null && snapshot.schemaVersion() == 4 && snapshot.libraryKeys() != null) {
                snapshot.libraryKeys().stream()
                        .filter(KnownItemStore::valid)
                        .map(String::strip)
                        .forEach(keys::add);
            }
        } catch (IOException | RuntimeException ignored) {
            // Ein unlesbarer Stand deaktiviert nur die lokale Vorerkennung.
            System.err.println("RunicLens: Lokaler Item-Erkennungsstand konnte nicht geladen werden; vorhandene Server-Dubletten werden weiterhin abgefangen.");
        }
    }

    private void persist() {
        if (file == null) return;
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            // The JSON goes to a sibling file ending in ".tmp" and is then moved over the target,
            // so the target is only ever replaced by a fully written file.
            var temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, ProtocolJson.gson().toJson(
                    new Snapshot(4, keys.stream().sorted().toList())),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // If the file system cannot move atomically, a plain replacing move is used
                // instead.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            System.err.println("RunicLens: Lokaler Item-Erkennungsstand konnte nicht gespeichert werden.");
        }
    }

    private static boolean valid(String value) {
        // matches() requires the whole string to fit the pattern, so surrounding whitespace or
        // uppercase hex makes a key invalid.
        return value != null && value.matches("item-v2:[0-9a-f]{64}");
    }

    /** Gespeichertes JSON-Format (Schema 4). */
    private record Snapshot(int schemaVersion, List<String> libraryKeys) {
    }
}

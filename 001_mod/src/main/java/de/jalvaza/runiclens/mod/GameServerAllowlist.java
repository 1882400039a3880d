/*
 * Loads a bundled classpath text file of SHA-256 hex hashes into an immutable set and answers
 * whether a given hash is on that list. load() strips each line, skips blank lines and lines
 * starting with '#', lowercases the rest and checks that each is a SHA-256 value. A missing
 * resource, a read error or any single invalid entry yields an empty allowlist, so contains() then
 * returns false for every input. Lookups lowercase their argument, so hashes match in either case.
 */
package de.jalvaza.runiclens.mod;

import de.jalvaza.runiclens.protocol.GameServerIdentity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/** Lokale Freigabeliste gehashter Minecraft-Serveradressen. */
public final class GameServerAllowlist {
    private static final String RESOURCE = "/runiclens-game-server-hashes.txt";
    private final Set<String> hashes;

    private GameServerAllowlist(final Set<String> hashes) {
        // Set.copyOf makes the set immutable and does not keep the LinkedHashSet insertion order,
        // which is why firstHash sorts.
        this.hashes = Set.copyOf(hashes);
    }

    public static GameServerAllowlist load() {
        final LinkedHashSet<String> values = new LinkedHashSet<>();
        try (final InputStream source = GameServerAllowlist.class.getResourceAsStream(RESOURCE)) {
            // The exception thrown here is caught by the outer catch, so a missing resource also
            // yields an empty allowlist.
            if (source == null) {
                throw new IllegalStateException("Minecraft-Server-Hashliste fehlt");
            }
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
                reader.lines()
                        .map(String::strip)
                        .filter(line -> !line.isBlank() && !line.startsWith("#"))
                        .map(line -> line.toLowerCase(Locale.ROOT))
                        .forEach(value -> {
                            // The exception leaves forEach and reaches the outer catch, so one bad
                            // line rejects the whole file, not just that entry.
                            if (!GameServerIdentity.isSha256(value)) {
                                throw new IllegalStateException("Minecraft-Server-Hashliste ist ungültig");
                            }
                            values.add(value);
                        });
            }
        } catch (final Exception error) {
            // Catching Exception covers both I/O failures and the IllegalStateExceptions thrown
            // above.
            System.err.println("RunicLens: Die lokale Minecraft-Serverfreigabe konnte nicht sicher geladen werden; Capture bleibt inaktiv.");
            return new GameServerAllowlist(Set.of());
        }
        return new GameServerAllowlist(values);
    }

    public boolean contains(final String hash) {
        // A null hash returns false instead of throwing.
        return hash != null && hashes.contains(hash.toLowerCase(Locale.ROOT));
    }

    public Optional<String> firstHash() {
        // Sorting makes the result deterministic regardless of the set's iteration order; an empty
        // allowlist gives Optional.empty().
        return hashes.stream().sorted().findFirst();
    }

    /** Read-only für Tests. */
    Set<String> hashesForTest() {
        return hashes;
    }
}

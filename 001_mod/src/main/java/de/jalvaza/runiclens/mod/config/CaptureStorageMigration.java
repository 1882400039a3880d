/*
 * Picks the first existing legacy config that is not the canonical path, copies it to the
 * canonical location only if nothing is there, then loads the canonical file through
 * CaptureConnectionConfig.load. Legacy files are deleted only after a successful load; if loading
 * fails, a copy made in this call is removed and the legacy files remain.
 */
package de.jalvaza.runiclens.mod.config;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;

/**
 * Übernimmt eine ältere Verbindungskonfiguration in die kanonische Datei und entfernt danach
 * die Altdateien. Eine vorhandene kanonische Datei hat Vorrang.
 */
public final class CaptureStorageMigration {
    private CaptureStorageMigration() {}

    public static CaptureConnectionConfig loadConnection(
        Path canonicalFile, Path... legacyFiles
    ) throws IOException {
        Path canonical = Objects.requireNonNull(canonicalFile).toAbsolutePath().normalize();
        // Null arrays and entries are skipped and a legacy path equal to the canonical one is
        // ignored; the first regular file in argument order wins.
        Path source = Arrays.stream(legacyFiles == null ? new Path[0] : legacyFiles)
            .filter(Objects::nonNull)
            .map(path -> path.toAbsolutePath().normalize())
            .filter(path -> !path.equals(canonical) && Files.isRegularFile(path))
            .findFirst()
            .orElse(null);
        boolean copied = false;
        // When the canonical file already exists, legacy files are still deleted after loading
        // without their content being used.
        if (!Files.isRegularFile(canonical) && source != null) {
            copyAtomically(source, canonical);
            copied = true;
        }
        CaptureConnectionConfig config;
        try {
            config = CaptureConnectionConfig.load(canonical);
        } catch (IOException error) {
            // Eine ungültige, gerade angelegte Kopie wird wieder entfernt; die Altdatei bleibt erhalten.
            if (copied) Files.deleteIfExists(canonical);
            throw error;
        }
        // Every listed legacy path is removed, not only the one that was copied.
        retireLegacyFiles(canonical, legacyFiles);
        return config;
    }

    private static void copyAtomically(Path source, Path target) throws IOException {
        if (target.getParent() != null) Files.createDirectories(target.getParent());
        // Copying to a temporary sibling and then moving means the canonical name only appears
        // with complete content.
        Path temporary = target.resolveSibling(target.getFileName() + ".migration.tmp");
        Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void retireLegacyFiles(Path canonical, Path... legacyFiles) {
        if (legacyFiles == null) return;
        for (Path legacyFile : legacyFiles) {
            if (legacyFile == null) continue;
            Path legacy = legacyFile.toAbsolutePath().normalize();
            // Die kanonische Datei selbst wird nie entfernt.
            if (!legacy.equals(canonical)) {
                try {
                    Files.deleteIfExists(legacy);
                } catch (IOException error) {
                    // A failed deletion is reported but does not fail the call, because the config
                    // has already loaded.
                    System.err.println(
                        "RunicLens: Alte Verbindungskonfiguration konnte nicht entfernt werden.");
                }
            }
        }
    }
}

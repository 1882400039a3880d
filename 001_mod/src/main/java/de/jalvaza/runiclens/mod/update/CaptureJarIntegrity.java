/*
 * Rejects a capture JAR that is missing, under four bytes, unreadable as a JAR, or lacking either
 * the Fabric mod descriptor or the capture client class, by throwing IOException. Every
 * non-directory entry is streamed to its end so the JarFile, opened with verification on, checks
 * it.
 */
package de.jalvaza.runiclens.mod.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

final class CaptureJarIntegrity {
    private CaptureJarIntegrity() {
    }

    static void verify(Path artifact) throws IOException {
        if (!Files.isRegularFile(artifact) || Files.size(artifact) < 4) {
            throw new IOException("Capture-JAR fehlt oder ist leer");
        }
        boolean descriptor = false;
        boolean entrypoint = false;
        // The true flag turns on checking of signed entries, and a digest mismatch shows up as a
        // SecurityException while the entry is read below.
        try (JarFile jar = new JarFile(artifact.toFile(), true)) {
            var values = jar.entries();
            while (values.hasMoreElements()) {
                var entry = values.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                if (entry.getName().equals("fabric.mod.json")) {
                    descriptor = true;
                }
                if (entry.getName().equals("de/jalvaza/runiclens/mod/RunicLensCaptureClient.class")) {
                    entrypoint = true;
                }
                // Reading every entry fully makes the JarFile check its contents
                try (InputStream input = jar.getInputStream(entry)) {
                    input.transferTo(OutputStream.nullOutputStream());
                }
            }
        }
        // Both entries must be present, so a JAR holding only fabric.mod.json still fails.
        if (!descriptor || !entrypoint) {
            throw new IOException("Datei ist keine vollständige RunicLens-Capture-JAR");
        }
    }
}

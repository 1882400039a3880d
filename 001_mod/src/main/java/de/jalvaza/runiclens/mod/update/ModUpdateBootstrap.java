/*
 * Runs as a separate process that swaps the active capture JAR for a staged one after the game
 * process exits. main checks its arguments, verifies the staged JAR, waits for the parent PID,
 * then hands off to replace, which moves the active JAR to the backup path and the staged one into
 * place, with retries.
 */
package de.jalvaza.runiclens.mod.update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public final class ModUpdateBootstrap {
    private ModUpdateBootstrap() {
    }

    /**
     * Arguments are the parent PID, active path, staged path and backup path, in that order. Exit
     * code 20 means a wrong count; 21 means a bad file name or a missing staged file.
     */
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 4) {
            System.exit(20);
        }
        long parent = Long.parseLong(arguments[0]);
        Path active = Path.of(arguments[1]).toAbsolutePath().normalize();
        Path staged = Path.of(arguments[2]).toAbsolutePath().normalize();
        Path backup = Path.of(arguments[3]).toAbsolutePath().normalize();
        if (!active.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                || !staged.getFileName().toString().endsWith(".jar")
                || !Files.isRegularFile(staged)) {
            System.exit(21);
        }
        CaptureJarIntegrity.verify(staged);
        // Wait for the game process to release the active JAR, however long the game still runs
        ProcessHandle.of(parent).ifPresent(handle -> {
            try {
                handle.onExit().get();
            } catch (Exception error) {
                throw new RuntimeException(error);
            }
        });
        replace(active, staged, backup);
    }

    static void replace(Path active, Path staged, Path backup) throws Exception {
        // The staged file is checked again because it may have changed while the game was still
        // running.
        CaptureJarIntegrity.verify(staged);
        Files.createDirectories(backup.getParent());
        // Up to 30 attempts one second apart, about 30 seconds in all, before exiting with 22.
        for (int attempt = 0; attempt < 30; attempt++) {
            boolean movedToBackup = false;
            try {
                if (Files.exists(active)) {
                    Files.move(active, backup, StandardCopyOption.REPLACE_EXISTING);
                    movedToBackup = true;
                }
                try {
                    Files.move(staged, active, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (Exception atomicUnavailable) {
                    Files.copy(staged, active, StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(staged);
                }
                return;
            } catch (Exception error) {
                // Restore the previous JAR before the next attempt, also over a partly copied one
                if ((movedToBackup || !Files.exists(active)) && Files.exists(backup)) {
                    Files.copy(backup, active, StandardCopyOption.REPLACE_EXISTING);
                }
                Thread.sleep(1_000L);
            }
        }
        System.exit(22);
    }
}

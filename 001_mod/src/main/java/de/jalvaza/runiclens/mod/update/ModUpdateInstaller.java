/*
 * Prepares and launches the out-of-process update of the running capture JAR. It verifies the
 * staged JAR and finds the active JAR through this class's code source. It then copies that JAR as
 * the helper and starts ModUpdateBootstrap from it, passing the current PID and the active, staged
 * and backup paths, without waiting for it to finish.
 */
package de.jalvaza.runiclens.mod.update;

import de.jalvaza.runiclens.protocol.RunicLensUserPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Locale;

public final class ModUpdateInstaller {
    private ModUpdateInstaller() {
    }

    public static void schedule(Path gameDirectory, Path staged) throws Exception {
        CaptureJarIntegrity.verify(staged);
        Path mods = gameDirectory.resolve("mods").toAbsolutePath().normalize();
        Path active = Path.of(ModUpdateInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .toAbsolutePath().normalize();
        // Only a JAR sitting directly in the game's mods folder is replaced; running from anywhere
        // else, such as a class directory, is refused.
        if (!Files.isRegularFile(active) || !mods.equals(active.getParent())) {
            throw new SecurityException("Aktive Capture-JAR liegt nicht im verwendeten Modordner");
        }
        Path updaterDir = RunicLensUserPaths.dataDirectory().resolve("updates");
        Files.createDirectories(updaterDir);
        // Run the bootstrap from a copy so the active JAR can be replaced
        Path helper = updaterDir.resolve("runiclens-update-bootstrap.jar");
        Files.copy(active, helper, StandardCopyOption.REPLACE_EXISTING);
        // A millisecond timestamp keeps each run's backup separate.
        Path backup = updaterDir.resolve("previous-" + Instant.now().toEpochMilli() + ".jar");
        // Uses the same Java installation as the running game.
        String executable = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                        ? "java.exe" : "java").toString();
        new ProcessBuilder(executable, "-cp", helper.toString(), ModUpdateBootstrap.class.getName(),
                Long.toString(ProcessHandle.current().pid()), active.toString(), staged.toString(), backup.toString())
                .redirectError(updaterDir.resolve("updater-error.log").toFile())
                .redirectOutput(updaterDir.resolve("updater.log").toFile())
                .start();
    }
}

/*
 * Resolves where the capture bridge descriptor JSON lives. The global path takes an override from
 * the runiclens.capture.bridge system property, then from the RUNICLENS_CAPTURE_BRIDGE variable,
 * and otherwise uses the user data directory from RunicLensUserPaths. Two further methods compute
 * a location under the local app data folder and one inside the Minecraft config folder. Each
 * falls back to the user home when its environment variable is unset or blank.
 */
package de.jalvaza.runiclens.protocol;

import java.nio.file.Path;
import java.util.Optional;

public final class CaptureBridgePaths {
    private static final String FILE_NAME = "capture-app-bridge.json";

    private CaptureBridgePaths() {
    }

    public static Optional<Path> overridePath() {
        String override = System.getProperty("runiclens.capture.bridge");
        // The property wins over the environment variable, and a blank property counts as absent.
        if (override == null || override.isBlank()) override = System.getenv("RUNICLENS_CAPTURE_BRIDGE");
        return override == null || override.isBlank()
            ? Optional.empty()
            : Optional.of(Path.of(override).toAbsolutePath().normalize());
    }

    public static Path globalDescriptorPath() {
        Optional<Path> override = overridePath();
        // An override names the descriptor file itself; it is used as given, without adding a file
        // name.
        if (override.isPresent()) return override.orElseThrow();
        return RunicLensUserPaths.captureBridgeDescriptorFile();
    }

    public static Path legacyLocalDescriptorPath() {
        String localAppData = System.getenv("LOCALAPPDATA");
        // Example: with LOCALAPPDATA unset or blank, the result is the user home plus
        // ".runiclens/capture-app-bridge.json".
        Path directory = localAppData != null && !localAppData.isBlank()
            ? Path.of(localAppData, "RunicLens")
            : Path.of(System.getProperty("user.home"), ".runiclens");
        return directory.resolve(FILE_NAME).toAbsolutePath().normalize();
    }

    public static Path defaultMinecraftDescriptorPath() {
        String appData = System.getenv("APPDATA");
        Path minecraft = appData != null && !appData.isBlank()
            ? Path.of(appData, ".minecraft")
            : Path.of(System.getProperty("user.home"), ".minecraft");
        return minecraft.resolve("config").resolve("runiclens").resolve(FILE_NAME)
            .toAbsolutePath().normalize();
    }
}

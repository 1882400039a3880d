/*
 * Works out the per-user data directory and the fixed file names stored inside it. dataDirectory
 * reads an override from the runiclens.user.data property or the RUNICLENS_USER_DATA variable,
 * plus OS and environment values. It then passes all of them to resolveDataDirectory, which reads
 * nothing global, so its result depends only on its arguments. Each file accessor recomputes the
 * directory on every call.
 */
package de.jalvaza.runiclens.protocol;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public final class RunicLensUserPaths {
    private RunicLensUserPaths() {
    }

    public static Path dataDirectory() {
        String override = System.getProperty("runiclens.user.data");
        if (override == null || override.isBlank()) override = System.getenv("RUNICLENS_USER_DATA");
        return resolveDataDirectory(
            System.getProperty("os.name", ""),
            System.getenv("APPDATA"),
            System.getenv("XDG_CONFIG_HOME"),
            System.getProperty("user.home"),
            override
        );
    }

    static Path resolveDataDirectory(
        String osName,
        String appData,
        String xdgConfig,
        String userHome,
        String override
    ) {
        // An override wins on every OS and is used as the directory itself, without appending
        // "RunicLens".
        if (override != null && !override.isBlank()) return Path.of(override).toAbsolutePath().normalize();
        // Any os.name containing "win" in any case counts as Windows.
        boolean windows = osName != null && osName.toLowerCase(Locale.ROOT).contains("win");
        Path directory;
        // Windows uses APPDATA plus "RunicLens". Windows without APPDATA falls through to the
        // config branch. Elsewhere, with XDG_CONFIG_HOME unset, the result is the user home plus
        // ".config/RunicLens".
        if (windows && appData != null && !appData.isBlank()) {
            directory = Path.of(appData, "RunicLens");
        } else {
            Path configRoot = xdgConfig == null || xdgConfig.isBlank()
                ? Path.of(userHome, ".config")
                : Path.of(xdgConfig);
            directory = configRoot.resolve("RunicLens");
        }
        return directory.toAbsolutePath().normalize();
    }

    public static List<Path> legacyDataDirectories() {
        // Windows has no legacy directory; on other systems the old location is ".runiclens" under
        // the user home.
        if (isWindows()) return List.of();
        return List.of(Path.of(System.getProperty("user.home"), ".runiclens").toAbsolutePath().normalize());
    }

    public static Path captureConnectionFile() {
        return dataDirectory().resolve("capture-connection.json");
    }

    public static Path outboundBufferFile() {
        return dataDirectory().resolve("outbound-buffer.json");
    }

    public static Path knownItemDefinitionsFile() {
        return dataDirectory().resolve("known-item-definitions-v3.json");
    }

    public static Path itemImageNeedsFile() {
        return dataDirectory().resolve("item-image-needs-v1.json");
    }

    public static Path captureBridgeDescriptorFile() {
        return dataDirectory().resolve("capture-app-bridge.json");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}

package de.jalvaza.runiclens.mod;

import com.google.gson.JsonObject;

import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.RunicLensVersions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Version of this capture build, as its fabric.mod.json names it. */
public final class CaptureBuildInfo {
    private static final String VERSION = readVersion();

    private CaptureBuildInfo() {
    }

    public static String version() {
        return VERSION;
    }

    /**
     * Falls back to the protocol's current capture version when the mod metadata cannot be read.
     */
    private static String readVersion() {
        try (InputStream source = CaptureBuildInfo.class.getResourceAsStream("/fabric.mod.json")) {
            if (source != null) {
                JsonObject metadata = ProtocolJson.gson().fromJson(
                        new InputStreamReader(source, StandardCharsets.UTF_8), JsonObject.class);
                return metadata.get("version").getAsString();
            }
        } catch (Exception ignored) {
            // Unreadable metadata keeps the fallback below.
        }
        return RunicLensVersions.CAPTURE_CURRENT;
    }
}

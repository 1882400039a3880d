/*
 * Polls a remote JSON manifest on one daemon thread. The first check runs at once and each later
 * one runs thirty minutes after the previous check finishes. A version strictly newer than the
 * bundled one is handed to the consumer given at construction. The consumer runs on the worker
 * thread, so callers must move any UI work themselves. close stops polling and releases the HTTP
 * client.
 */
package de.jalvaza.runiclens.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class AppUpdateChecker implements AutoCloseable {
    static final String DOWNLOADS = "https://updates.example/downloads/";
    private static final URI MANIFEST = URI.create(DOWNLOADS + "latest.json");
    private final Consumer<String> available;
    private final HttpClient http;
    /**
     * Daemon thread, so a pending or sleeping check never blocks JVM exit.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "runiclens-app-updates");
        thread.setDaemon(true);
        return thread;
    });

    AppUpdateChecker(Consumer<String> available) {
        this.available = available;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    void start() {
        worker.scheduleWithFixedDelay(this::check, 0, 30, TimeUnit.MINUTES);
    }

    /**
     * Every exception is swallowed here, because a task that throws out of scheduleWithFixedDelay
     * has all of its later runs suppressed.
     */
    private void check() {
        try {
            var request = HttpRequest.newBuilder(MANIFEST).timeout(Duration.ofSeconds(12)).GET().build();
            var response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Non-200 answers and bodies longer than 65,536 characters are dropped before any
            // parsing.
            if (response.statusCode() != 200 || response.body().length() > 65_536) return;
            String newer = availableVersion(response.body(), currentVersion());
            if (!newer.isBlank()) available.accept(newer);
        } catch (InterruptedException e) {
            // Restores the interrupt flag set by shutdownNow so the worker thread can end.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // Unavailability of the website must never affect the overlay.
        }
    }

    static String currentVersion() {
        var values = new Properties();
        try (InputStream input = AppUpdateChecker.class.getResourceAsStream("app-version.properties")) {
            if (input != null) values.load(input);
        } catch (IOException ignored) {
            // An unreadable resource falls back to the development version.
        }
        // A missing or unreadable resource yields "development", which availableVersion rejects,
        // so such builds never get a prompt.
        return values.getProperty("version", "development");
    }

    /**
     * Compares numerically part by part: latest 1.10.0 against current 1.9.3 ties at 1, then 10 >
     * 9 returns "1.10.0"; equal versions fall through to the empty string.
     */
    static String availableVersion(String manifest, String current) {
        try {
            JsonObject root = JsonParser.parseString(manifest).getAsJsonObject();
            // A missing appVersion makes root.get return null, and the resulting exception is
            // caught below and yields "".
            String latest = root.get("appVersion").getAsString();
            // Capping each part at six digits keeps parseInt well inside the int range.
            if (!latest.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
                    || !current.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) return "";
            String[] newParts = latest.split("\\.");
            String[] oldParts = current.split("\\.");
            for (int index = 0; index < 3; index++) {
                int comparison = Integer.compare(Integer.parseInt(newParts[index]), Integer.parseInt(oldParts[index]));
                if (comparison != 0) return comparison > 0 ? latest : "";
            }
        } catch (RuntimeException ignored) {
            // Never display a prompt derived from malformed remote data.
        }
        return "";
    }

    @Override
    public void close() {
        worker.shutdownNow();
        http.close();
    }
}

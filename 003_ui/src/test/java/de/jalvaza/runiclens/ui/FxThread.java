/*
 * Runs a callable on the JavaFX application thread and blocks the calling thread for up to 20
 * seconds until it returns. An exception the callable throws comes back wrapped in an
 * ExecutionException, and a slower answer ends in a TimeoutException.
 */
package de.jalvaza.runiclens.ui;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javafx.application.Platform;

/** Runs test code on the JavaFX application thread. */
final class FxThread {
    private static boolean started;

    private FxThread() {
    }

    static synchronized <T> T call(Callable<T> action) throws Exception {
        // Platform.startup throws if it is called twice, so this flag, guarded by synchronized,
        // starts the toolkit on the first call only.
        if (!started) {
            Platform.startup(() -> { });
            // Keeps the toolkit running when a test's last window closes, so later calls still
            // have a thread to post to.
            Platform.setImplicitExit(false);
            started = true;
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }
}

/*
 * Builds the overlay window and starts the update checker, then picks how to reach the server. A
 * local owner credential connects at once as administrator. Otherwise a daemon task probes the
 * capture bridge every two seconds and opens, replaces or drops the server client as sessions
 * appear, switch player or vanish. Background threads touch UiStateStore and the stage only
 * through Platform.runLater.
 */
package de.jalvaza.runiclens.ui;

import de.jalvaza.runiclens.protocol.dto.CaptureBridgeSession;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPageRequest;
import de.jalvaza.runiclens.protocol.dto.OverlayState;
import de.jalvaza.runiclens.ui.config.UiConnectionConfig;
import de.jalvaza.runiclens.ui.transport.CaptureBridgeClient;
import de.jalvaza.runiclens.ui.transport.RunicLensServerClient;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Desktop overlay. Without a locally provisioned owner credential it connects only with the
 * credential provided by the currently active capture bridge of the Minecraft mod.
 */
public final class RunicLensOverlayApplication extends Application {
    /**
     * Volatile because the probe thread assigns it while stop reads it on the JavaFX thread; each
     * replacement clears and closes the previous client first.
     */
    private volatile RunicLensServerClient client;
    private AppUpdateChecker updateChecker;
    private ScheduledExecutorService captureGate;
    private volatile String activePlayer = "";
    /**
     * Stays zero until the first session is seen, which keeps the ten-second drop rule from firing
     * before any capture.
     */
    private volatile long lastCaptureSeenAt;

    @Override
    public void start(Stage stage) throws Exception {
        UiStateStore state = new UiStateStore();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
        Scene scene = new Scene(loader.load());
        MainController controller = loader.getController();
        controller.bind(state);
        controller.configureUpdates(address -> getHostServices().showDocument(address));
        // The checker calls back on its worker thread, so the prompt is moved onto the JavaFX
        // thread.
        updateChecker = new AppUpdateChecker(version -> Platform.runLater(() -> controller.showAppUpdate(version)));
        updateChecker.start();

        stage.setTitle("RunicLens a Mod by Moonfarer | Mob- & Drop-Tracker");
        stage.setScene(scene);
        stage.setMinWidth(850);
        stage.setMinHeight(560);
        stage.setWidth(1080);
        stage.setHeight(680);
        stage.show();

        // A locally provisioned owner credential takes precedence over the capture bridge.
        try {
            // An IOException from here selects the capture-bridge path below.
            UiConnectionConfig owner = UiConnectionConfig.loadOwner(UiConnectionConfig.defaultAdminPath());
            state.connectingAsAdministrator();
            stage.setTitle("RunicLens a Mod by Moonfarer | Adminsicht");
            client = createClient(owner, state);
            // Connect failures are discarded, and this path never starts capture-bridge polling.
            client.connect().exceptionally(error -> null);
            return;
        } catch (IOException missingLocalOwnerOnThisComputer) {
            // Without an owner file, wait for a capture session.
        }

        state.waitingForCapture();
        CaptureBridgeClient bridge = CaptureBridgeClient.defaults();
        captureGate = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "runiclens-ui-capture-gate");
            thread.setDaemon(true);
            return thread;
        });
        captureGate.scheduleWithFixedDelay(() -> {
            CaptureBridgeClient.Probe probe = bridge.probe();
            Optional<CaptureBridgeSession> currentSession = probe.session();
            if (currentSession.isEmpty()) {
                // The probe state is shown on every empty probe, even while a client is still
                // connected.
                Platform.runLater(() -> state.captureBridgeState(probe.state()));
                // Drop the connection once no capture session has been seen for ten seconds.
                if (client != null && lastCaptureSeenAt > 0
                        && System.currentTimeMillis() - lastCaptureSeenAt > 10_000) {
                    // The field is cleared before closing, so stop never sees a client that is
                    // already shutting down.
                    RunicLensServerClient previous = client;
                    client = null;
                    activePlayer = "";
                    previous.close();
                    Platform.runLater(() -> {
                        state.apply(OverlayState.empty());
                        state.waitingForCapture();
                        stage.setTitle("RunicLens a Mod by Moonfarer | Mob- & Drop-Tracker");
                    });
                }
                return; // Never connect without a current capture session.
            }
            CaptureBridgeSession session = currentSession.orElseThrow();
            // Every successful probe refreshes the timestamp, so the drop above needs a gap longer
            // than ten seconds.
            lastCaptureSeenAt = System.currentTimeMillis();
            // The same player in any letter case with a live client needs nothing, so repeated
            // probes do not reconnect.
            if (client != null && session.playerName().equalsIgnoreCase(activePlayer)) {
                return;
            }

            RunicLensServerClient previous = client;
            client = null;
            if (previous != null) previous.close();
            try {
                boolean adminView = false;
                UiConnectionConfig connection;
                // The owner's nickname uses the locally provisioned owner credential when available.
                if (session.playerName().equalsIgnoreCase("Moonfarer")) {
                    // For one hard-coded player name the owner credential is tried first; if it
                    // fails to load, the capture credential is used and the view stays non-admin.
                    try {
                        connection = UiConnectionConfig.loadOwner(UiConnectionConfig.defaultAdminPath(),
                                session.playerName(), "Moonfarer");
                        adminView = true;
                    } catch (IOException noOwnerCredential) {
                        connection = UiConnectionConfig.fromCapture(session);
                    }
                } else {
                    connection = UiConnectionConfig.fromCapture(session);
                }
                // Set before connecting, so the next probe already treats this player as active.
                activePlayer = session.playerName();
                boolean confirmedAdminView = adminView;
                Platform.runLater(() -> {
                    if (confirmedAdminView) state.connectingAsAdministrator();
                    else state.connectingForPlayer(session.playerName());
                });
                Platform.runLater(() -> stage.setTitle("RunicLens a Mod by Moonfarer | " + session.playerName()
                        + (confirmedAdminView ? " \u00b7 Adminsicht" : "")));
                RunicLensServerClient created = createClient(connection, state);
                client = created;
                // Failures are discarded; because client is already assigned for this player,
                // later probes do not retry.
                created.connect().exceptionally(error -> null);
            } catch (IOException ignored) {
                // Keep waiting for the next probe.
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Each server callback posts its result to the JavaFX thread before touching the store. The
     * item-library gateway is installed there too, routing page, details and icon requests to this
     * client.
     */
    private static RunicLensServerClient createClient(UiConnectionConfig connection, UiStateStore state) {
        RunicLensServerClient created = new RunicLensServerClient(connection,
                snapshot -> Platform.runLater(() -> state.apply(snapshot)),
                page -> Platform.runLater(() -> state.apply(page)),
                details -> Platform.runLater(() -> state.apply(details)),
                icon -> Platform.runLater(() -> state.apply(icon)));
        Platform.runLater(() -> state.setItemLibraryGateway(new UiStateStore.ItemLibraryGateway() {
            @Override public void page(ItemLibraryPageRequest request) { created.requestItemPage(request); }
            @Override public void details(String libraryKey) { created.requestItemDetails(libraryKey); }
            @Override public void icon(String libraryKey, String resourcePackHash) { created.requestItemIcon(libraryKey, resourcePackHash); }
        }));
        return created;
    }

    @Override
    public void stop() {
        // Null checks are needed because the admin path never creates captureGate and a failed
        // start may leave fields unset.
        if (updateChecker != null) updateChecker.close();
        if (captureGate != null) captureGate.shutdownNow();
        if (client != null) client.close();
    }

    public static void main(String[] args) { launch(args); }
}

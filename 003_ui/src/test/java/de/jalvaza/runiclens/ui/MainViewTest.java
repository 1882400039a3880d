/*
 * Loads the main view and the character view against one shared UiStateStore, then checks the
 * access gate. Each capture-bridge state pushed into the store keeps the gate shown and sets its
 * title. The first overlay state applied hides the gate and switches the connection label to live.
 */
package de.jalvaza.runiclens.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.dto.OverlayState;
import de.jalvaza.runiclens.ui.transport.CaptureBridgeClient;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

class MainViewTest {
    @Test
    void accessGateShowsEachBridgeStateUntilAStateArrives() throws Exception {
        // The assertions inside the callable run on the FX thread, and a failure there reaches the
        // test as the ExecutionException thrown by FxThread.call.
        List<String> titles = FxThread.call(() -> {
            UiStateStore state = new UiStateStore();
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource("main-view.fxml"));
            Parent root = loader.load();
            ((MainController) loader.getController()).bind(state);
            FXMLLoader character = new FXMLLoader(MainController.class.getResource("character-view.fxml"));
            character.load();
            ((CharacterController) character.getController()).bind(state);

            VBox gate = (VBox) root.lookup("#accessGate");
            Label title = (Label) root.lookup("#accessGateTitle");
            List<String> seen = new ArrayList<>();
            for (CaptureBridgeClient.State bridge : List.of(CaptureBridgeClient.State.NOT_FOUND,
                    CaptureBridgeClient.State.INVALID_DESCRIPTOR, CaptureBridgeClient.State.STALE,
                    CaptureBridgeClient.State.UNREACHABLE, CaptureBridgeClient.State.WAITING_FOR_PLAYER,
                    CaptureBridgeClient.State.WAITING_FOR_ACCESS)) {
                state.captureBridgeState(bridge);
                // Both flags are checked because a node that is hidden but still managed would
                // keep taking space in the layout.
                assertTrue(gate.isVisible() && gate.isManaged(), bridge.name());
                seen.add(title.getText());
            }
            state.apply(OverlayState.empty());
            assertFalse(gate.isVisible());
            assertFalse(gate.isManaged());
            assertEquals("LIVE · Serverdaten geladen", ((Label) root.lookup("#connectionLabel")).getText());
            return seen;
        });
        // Six states give six titles, in order. WAITING_FOR_PLAYER and WAITING_FOR_ACCESS both
        // show the same title.
        assertEquals(List.of("WARTE AUF DIE CAPTURE-MOD", "CAPTURE-BRÜCKE IST UNGÜLTIG", "VERALTETE CAPTURE-BRÜCKE",
                "CAPTURE-BRÜCKE ANTWORTET NICHT", "CAPTURE-MOD ERKANNT", "CAPTURE-MOD ERKANNT"), titles);
    }
}

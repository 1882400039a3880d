/*
 * Hands control to the JavaFX runtime, which instantiates the overlay application and runs its
 * lifecycle.
 */
package de.jalvaza.runiclens.ui;

import javafx.application.Application;

public final class RunicLensLauncher {
    private RunicLensLauncher() {}

    public static void main(String[] args) {
        Application.launch(RunicLensOverlayApplication.class, args);
    }
}

/*
 * Tracks the opening of the "Zuckerkugel" consumable by delegating to a ConsumableOpeningTracker
 * configured with a single definition. The definition holds its id, display name, the held item
 * name and the chat message "Die Zuckerkugel schmilzt im Wasser". Callers report the held item
 * with observeHeld and pass the chat message to confirmMelt.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.InventorySnapshot;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;

import java.util.List;
import java.util.Set;

public final class SugarBallTracker {
    private final ConsumableOpeningTracker delegate = new ConsumableOpeningTracker(List.of(
        new ConsumableOpeningTracker.Definition(
            "zuckerkugel",
            "Zuckerkugel",
            Set.of("Zuckerkugel"),
            Set.of("Die Zuckerkugel schmilzt im Wasser"),
            10_000L)));

    public boolean needsInventory(String heldName) {
        return delegate.needsInventory(heldName);
    }

    public List<LootCandidate> observeHeld(
        String heldFingerprint,
        String heldName,
        InventorySnapshot snapshot) {
        return delegate.observeHeld(heldFingerprint, heldName, snapshot);
    }

    /**
     * Passes the chat message and the current inventory to the delegate's confirm. The overload
     * below also hands over the caller's observation time.
     */
    public List<LootCandidate> confirmMelt(String message, InventorySnapshot snapshot) {
        return delegate.confirm(message, snapshot);
    }

    public List<LootCandidate> confirmMelt(String message, InventorySnapshot snapshot, long observedAt) {
        return delegate.confirm(message, snapshot, observedAt);
    }
}

/*
 * Pairs drops in a tracked consumable's inventory count with chat confirmations and emits loot
 * candidates for each pair. Each matched pair gives one "unknown" opening offer, followed by every
 * item whose count rose against an accounted baseline. Each Definition has its own State: the held
 * fingerprint, the previous and accounted snapshots, and FIFO queues of consumption times,
 * confirmation times and openings still waiting for contents. observeHeld runs every definition on
 * each inventory sample, while confirm runs only the first definition whose fragments match the
 * chat text. Both call observeSnapshot, reconcile and prune in that order.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.InventoryItem;
import de.jalvaza.runiclens.protocol.dto.InventorySnapshot;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Correlates a confirmation message, one consumed item and positive inventory deltas into an unknown-drop offer
 * followed by every resulting content item.
 */
public final class ConsumableOpeningTracker {
    /**
     * Order matters, because confirm uses the first definition whose fragments match.
     */
    private final List<Definition> definitions;
    /**
     * Definitions whose keys normalize to the same value end up sharing one State.
     */
    private final Map<String, State> states = new HashMap<>();

    public ConsumableOpeningTracker(Collection<Definition> definitions) {
        this.definitions = List.copyOf(definitions);
        this.definitions.forEach(definition -> states.put(definition.key(), new State()));
    }

    /**
     * True while the held item is a tracked consumable or a correlation for any definition is still active.
     */
    public boolean needsInventory(String heldItemName) {
        long now = System.currentTimeMillis();
        return definitions.stream().anyMatch(definition -> definition.matchesItem(heldItemName)
                || states.get(definition.key()).isActive(now, definition.correlationWindowMs()));
    }

    public List<LootCandidate> observeHeld(String heldFingerprint, String heldItemName, InventorySnapshot snapshot) {
        List<LootCandidate> candidates = new ArrayList<>();
        for (Definition definition : definitions) {
            State state = states.get(definition.key());
            // The fingerprint is only recorded while a matching item is held. It stays after the
            // player switches items, until prune clears it, so later count drops still register as
            // consumptions.
            if (definition.matchesItem(heldItemName) && heldFingerprint != null) {
                state.fingerprint = heldFingerprint;
                state.lastHeldAt = snapshot.capturedAt();
            }
            // Observing first queues this snapshot's consumptions before reconcile pairs them.
            observeSnapshot(definition, state, snapshot, candidates);
            reconcile(definition, state, snapshot, candidates);
            prune(definition, state, snapshot.capturedAt());
        }
        return List.copyOf(candidates);
    }

    public List<LootCandidate> confirm(String chatText, InventorySnapshot snapshot) {
        return confirm(chatText, snapshot, snapshot == null ? System.currentTimeMillis() : snapshot.capturedAt());
    }

    /**
     * Records the confirmation at eventAt, which may differ from the snapshot's capture time.
     */
    public List<LootCandidate> confirm(String chatText, InventorySnapshot snapshot, long eventAt) {
        Objects.requireNonNull(snapshot, "snapshot");
        Definition definition = definitions.stream()
                .filter(value -> value.matchesConfirmation(chatText))
                .findFirst()
                .orElse(null);
        if (definition == null) {
            return List.of();
        }
        State state = states.get(definition.key());
        List<LootCandidate> candidates = new ArrayList<>();
        observeSnapshot(definition, state, snapshot, candidates);
        // Negative event times are clamped to zero.
        long confirmedAt = Math.max(0L, eventAt);
        state.confirmations.addLast(confirmedAt);
        // Re-stamping the snapshot with the confirmation time makes the candidates emitted by
        // reconcile carry eventAt.
        InventorySnapshot event = snapshot.capturedAt() == confirmedAt
                ? snapshot : new InventorySnapshot(snapshot.items(), confirmedAt);
        reconcile(definition, state, event, candidates);
        // Pruning is measured from the confirmation time, not from the wall clock.
        prune(definition, state, confirmedAt);
        return List.copyOf(candidates);
    }

    private static void observeSnapshot(
            Definition definition,
            State state,
            InventorySnapshot current,
            List<LootCandidate> candidates
    ) {
        // The first snapshot has nothing to diff against, so it seeds both baselines and no
        // consumption can be inferred from it.
        if (state.previous == null) {
            state.previous = current;
            state.accounted = current;
            return;
        }
        // Late contents are matched before new consumptions are queued, measured from the baseline
        // left by an earlier opening.
        collectLateContents(definition, state, current, candidates);
        if (state.fingerprint != null) {
            // Queues one timestamp per unit lost. Example: a held stack going from 5 to 3 queues
            // two entries at this capture time. A rise gives a negative value, so nothing is
            // queued.
            int decrease = quantity(state.previous, state.fingerprint) - quantity(current, state.fingerprint);
            for (int index = 0; index < decrease; index++) {
                state.consumptions.addLast(current.capturedAt());
            }
        }
        // While nothing is pending, the baseline follows every snapshot, so pickups between
        // openings are not later counted as contents.
        if (state.consumptions.isEmpty() && state.confirmations.isEmpty() && state.pendingOpenings.isEmpty()) {
            state.accounted = current;
        }
        state.previous = current;
    }

    private static void reconcile(
            Definition definition,
            State state,
            InventorySnapshot current,
            List<LootCandidate> candidates
    ) {
        // Pairs the oldest consumption with the oldest confirmation.
        while (!state.consumptions.isEmpty() && !state.confirmations.isEmpty()) {
            long consumedAt = state.consumptions.peekFirst();
            long confirmedAt = state.confirmations.peekFirst();
            // Example: with a 10,000 ms window, a consumption at 1,000 and a confirmation at
            // 12,500 are 11,500 apart. The older consumption is dropped and the next one is tried.
            if (Math.abs(confirmedAt - consumedAt) > definition.correlationWindowMs()) {
                if (consumedAt < confirmedAt) {
                    state.consumptions.removeFirst();
                } else {
                    state.confirmations.removeFirst();
                }
                continue;
            }
            state.consumptions.removeFirst();
            state.confirmations.removeFirst();
            String eventId = UUID.randomUUID().toString();
            // The offer has quantity 1 and item id "unknown". Without a known held fingerprint it
            // falls back to "observed:<key>". It shares its eventId with the content candidates
            // through the source tag.
            candidates.add(new LootCandidate(
                    state.fingerprint == null ? "observed:" + definition.key() : state.fingerprint,
                    "unknown",
                    definition.displayName(),
                    1,
                    "-",
                    current.capturedAt(),
                    "dropitem-open:" + definition.key() + ":" + eventId
            ));
            InventorySnapshot baseline = state.accounted == null ? current : state.accounted;
            int contentQuantity = appendPositiveDeltas(definition, state, baseline, current, eventId, candidates);
            // When nothing has arrived yet, the opening waits for collectLateContents.
            if (contentQuantity == 0) {
                state.pendingOpenings.addLast(new PendingOpening(eventId, current.capturedAt()));
            }
            // The baseline moves to this snapshot in both cases, so late contents are measured
            // from the moment of opening.
            state.accounted = current;
        }
    }

    private static void collectLateContents(
            Definition definition,
            State state,
            InventorySnapshot current,
            List<LootCandidate> candidates
    ) {
        // Contents must appear within 2,500 ms, or within the correlation window if that is
        // shorter. Example: a 10,000 ms window gives 2,500, and a 1,000 ms window gives 1,000.
        long contentWindowMs = Math.min(2_500L, definition.correlationWindowMs());
        boolean expired = false;
        while (!state.pendingOpenings.isEmpty()
                && current.capturedAt() - state.pendingOpenings.peekFirst().openedAt() > contentWindowMs) {
            state.pendingOpenings.removeFirst();
            expired = true;
        }
        // Once the last pending opening expires, the baseline jumps forward, so gains that arrive
        // too late are never credited to a later opening.
        if (expired && state.pendingOpenings.isEmpty()) {
            state.accounted = current;
        }
        if (state.pendingOpenings.isEmpty()) {
            return;
        }
        InventorySnapshot baseline = state.accounted == null ? current : state.accounted;
        // Only the oldest pending opening is served per snapshot, and any positive delta resolves
        // it.
        PendingOpening opening = state.pendingOpenings.peekFirst();
        if (appendPositiveDeltas(definition, state, baseline, current, opening.eventId(), candidates) > 0) {
            state.pendingOpenings.removeFirst();
            state.accounted = current;
        }
    }

    /**
     * Emits one content candidate per fingerprint whose quantity rose since the accounted
     * snapshot, skipping the consumable itself, and returns the summed rise. Example: 2 gold
     * before, then 5 gold and 1 new gem, gives candidates of 3 and 1 and returns 4. Items that
     * fell or vanished are ignored.
     */
    private static int appendPositiveDeltas(
            Definition definition,
            State state,
            InventorySnapshot accounted,
            InventorySnapshot current,
            String eventId,
            List<LootCandidate> candidates
    ) {
        // A one-element array lets the lambda accumulate the total.
        int[] total = new int[]{0};
        current.items().forEach((fingerprint, item) -> {
            if (Objects.equals(fingerprint, state.fingerprint)) {
                return;
            }
            int delta = item.quantity() - quantity(accounted, fingerprint);
            if (delta > 0) {
                candidates.add(new LootCandidate(
                        fingerprint,
                        item.itemId(),
                        item.displayName(),
                        delta,
                        item.rarity(),
                        current.capturedAt(),
                        "dropitem-content:" + definition.key() + ":" + eventId
                ));
                total[0] += delta;
            }
        });
        return total[0];
    }

    private static void prune(Definition definition, State state, long now) {
        // Queued times older than the window, counted back from now, can no longer be paired.
        long oldest = now - definition.correlationWindowMs();
        while (!state.consumptions.isEmpty() && state.consumptions.peekFirst() < oldest) {
            state.consumptions.removeFirst();
        }
        while (!state.confirmations.isEmpty() && state.confirmations.peekFirst() < oldest) {
            state.confirmations.removeFirst();
        }
        // The fingerprint is forgotten only when nothing is queued, the item has not been held
        // within the window, and the last snapshot holds none of it.
        if (state.consumptions.isEmpty() && state.confirmations.isEmpty()
                && now - state.lastHeldAt > definition.correlationWindowMs()
                && state.fingerprint != null && quantity(state.previous, state.fingerprint) == 0) {
            state.fingerprint = null;
        }
    }

    private static int quantity(InventorySnapshot snapshot, String fingerprint) {
        // A missing snapshot, fingerprint or item counts as zero, so a newly appearing item shows
        // its full count as a delta.
        if (snapshot == null || fingerprint == null) {
            return 0;
        }
        InventoryItem item = snapshot.items().get(fingerprint);
        return item == null ? 0 : item.quantity();
    }

    static String normalize(String value) {
        return CaptureTextNormalizer.words(value);
    }

    /**
     * A tracked consumable: its item names, confirmation message fragments and correlation window.
     */
    public record Definition(
            String key,
            String displayName,
            Set<String> itemNames,
            Set<String> confirmationFragments,
            long correlationWindowMs
    ) {
        public Definition {
            // Spaces become underscores so the key stays one token inside source tags such as
            // "dropitem-open:<key>:<id>".
            key = normalize(key).replace(' ', '_');
            itemNames = normalized(itemNames);
            confirmationFragments = normalized(confirmationFragments);
            // A non-positive window falls back to 10 seconds.
            if (correlationWindowMs <= 0L) {
                correlationWindowMs = 10_000L;
            }
        }

        /**
         * Item names must match exactly after normalization, while confirmations only need to
         * contain a fragment.
         */
        boolean matchesItem(String candidate) {
            return itemNames.contains(normalize(candidate));
        }

        boolean matchesConfirmation(String text) {
            String normalized = normalize(text);
            return confirmationFragments.stream().anyMatch(normalized::contains);
        }

        private static Set<String> normalized(Set<String> values) {
            if (values == null) {
                return Set.of();
            }
            Set<String> result = new HashSet<>();
            // Blank entries are dropped, because an empty fragment would match every chat line
            // through contains.
            values.stream().map(ConsumableOpeningTracker::normalize).filter(value -> !value.isBlank()).forEach(result::add);
            return Set.copyOf(result);
        }
    }

    private static final class State {
        String fingerprint;
        InventorySnapshot previous;
        InventorySnapshot accounted;
        /**
         * Long.MIN_VALUE means never held. isActive tests for it explicitly, because now -
         * Long.MIN_VALUE would overflow.
         */
        long lastHeldAt = Long.MIN_VALUE;
        final Deque<Long> consumptions = new ArrayDeque<>();
        final Deque<Long> confirmations = new ArrayDeque<>();
        final Deque<PendingOpening> pendingOpenings = new ArrayDeque<>();

        boolean isActive(long now, long correlationWindowMs) {
            return fingerprint != null
                    || !consumptions.isEmpty()
                    || !confirmations.isEmpty()
                    || !pendingOpenings.isEmpty()
                    || lastHeldAt != Long.MIN_VALUE && now - lastHeldAt <= correlationWindowMs;
        }
    }

    private record PendingOpening(String eventId, long openedAt) {
    }
}

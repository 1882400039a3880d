/*
 * Detects openings of lootbags and golem kits by comparing successive inventory snapshots. The
 * tracker becomes armed when the held item is an opening item present in a snapshot, and that
 * snapshot becomes the baseline. A drop in the armed stack opens a 400 ms settle window, during
 * which item gains are collected. After the window, one open candidate and its content candidates
 * are reported with a shared event id. Brown bags and iron golem kits need one use intent from
 * noteUse, at most 2 s old, for each consumed unit, and they are disarmed while a server menu is
 * open or when a "Leer" item appears. Nothing is synchronized.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.InventoryItem;
import de.jalvaza.runiclens.protocol.dto.InventorySnapshot;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;
import de.jalvaza.runiclens.protocol.item.BrownLootbagCatalog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Erkennt Lootbag- und Golembausatz-Öffnungen aus Inventardifferenzen. */
public final class LootbagTracker {
    /**
     * Each stack drop pushes resolution this far ahead, so contents that arrive in later snapshots
     * are still counted.
     */
    private static final long SETTLE_MS = 400L;
    /** So lange wird nach einer Stackabnahme auf noch fehlende Inhalte gewartet. */
    private static final long GUARANTEED_CONTENT_TIMEOUT_MS = 3_000L;
    private Armed armed;
    /**
     * 0 means no resolution is pending. A nonzero value is the capture time at which the series
     * may resolve.
     */
    private long resolveAt;
    private long guaranteedContentDeadline;
    /**
     * The stack size last seen. Each further drop below it counts as consumed units and restarts
     * both deadlines.
     */
    private int lastObservedQuantity;
    private InventorySnapshot previousSnapshot;
    /**
     * Gained units per fingerprint for the current series. observedItems keeps the latest item
     * record used to label them.
     */
    private final Map<String, Integer> observedIncreases = new HashMap<>();
    private final Map<String, InventoryItem> observedItems = new HashMap<>();
    /** Nutzungszeitpunkte, die später sichtbaren Stackabnahmen zugeordnet werden. */
    private final Deque<Long> useIntents = new ArrayDeque<>();
    /** Vollständiger Vorrat direkt vor einer erkannten Öffnungsserie. */
    private InventorySnapshot rewardBaseline;

    public void noteUse(String fingerprint, long now) {
        while (!useIntents.isEmpty() && now - useIntents.peekFirst() > 2_000L) useIntents.removeFirst();
        if (armed != null && requiresUseIntent(armed.name()) && Objects.equals(fingerprint, armed.fingerprint())) {
            useIntents.addLast(now);
        }
    }

    /**
     * Bewaffnet den Tracker bei Bedarf aus einem höchstens eine Sekunde alten Snapshot
     * und vermerkt danach die Nutzung.
     */
    public void noteUse(String fingerprint, String name, InventorySnapshot cached, long now) {
        // Arms from the cached snapshot only if it is at most one second old and not in the
        // future. Example: captured at 1,000, a call at 1,800 arms, but a call at 2,100 does not.
        if (armed == null && requiresUseIntent(name) && cached != null
                && now >= cached.capturedAt() && now - cached.capturedAt() <= 1_000L) {
            observe(fingerprint, name, cached);
        }
        noteUse(fingerprint, now);
    }

    public void reset() {
        armed = null;
        resolveAt = 0L;
        lastObservedQuantity = 0;
        useIntents.clear();
        rewardBaseline = null;
        resetSeries(null);
    }

    public boolean needsInventory(String heldName) {
        return isOpeningItem(heldName) || armed != null;
    }

    public boolean needsInventory(String heldName, boolean serverMenuOpen) {
        if (serverMenuOpen) {
            // An open server menu disarms intent-requiring items and asks for no inventory while
            // one is held, so stack changes inside menus are not read as openings.
            if (armed != null && requiresUseIntent(armed.name())) reset();
            if (requiresUseIntent(heldName)) return false;
        }
        return needsInventory(heldName);
    }

    /** Wertet einen Inventarsnapshot aus und liefert erkannte Öffnungen samt Inhalt. */
    public List<LootCandidate> observe(String heldFingerprint, String heldName,
            InventorySnapshot snapshot) {
        // All timing here uses the snapshot capture time, not the current clock.
        var now = snapshot.capturedAt();
        if (armed == null) {
            if (isOpeningItem(heldName) && heldFingerprint != null
                    && snapshot.items().containsKey(heldFingerprint)) {
                armed = new Armed(heldFingerprint, heldName, snapshot);
                lastObservedQuantity = quantity(snapshot, heldFingerprint);
                resetSeries(snapshot);
            }
            return List.of();
        }

        var before = quantity(armed.baseline(), armed.fingerprint());
        var current = quantity(snapshot, armed.fingerprint());
        var brown = BrownLootbagCatalog.isBrownBag(armed.name());
        // A "Leer" display name anywhere in the inventory fully resets tracking for brown bags and
        // iron golem kits.
        if (requiresUseIntent(armed.name()) && snapshot.items().values().stream()
                .anyMatch(item -> "Leer".equalsIgnoreCase(item.displayName()))) {
            reset();
            return List.of();
        }
        // Ein gewachsener Stack ohne laufende Auflösung wird zur neuen Ausgangsbasis.
        if (resolveAt == 0L && current > before) {
            armed = new Armed(armed.fingerprint(), heldName == null ? armed.name() : heldName, snapshot);
            before = current;
            lastObservedQuantity = current;
            resetSeries(snapshot);
        }
        if (current < lastObservedQuantity) {
            if (requiresUseIntent(armed.name())) {
                while (!useIntents.isEmpty() && now - useIntents.peekFirst() > 2_000L) {
                    useIntents.removeFirst();
                }
                var consumed = lastObservedQuantity - current;
                // Jede verbrauchte Einheit braucht einen vorangegangenen Nutzungshinweis.
                if (useIntents.size() < consumed) {
                    rearm(heldFingerprint, heldName, snapshot);
                    return List.of();
                }
                for (var i = 0; i < consumed; i++) useIntents.removeFirst();
                // Set only at the first consumed unit, to the snapshot taken before that drop, so
                // every later drop in the series compares against the same stock.
                if (rewardBaseline == null) rewardBaseline = previousSnapshot;
            }
            lastObservedQuantity = current;
            resolveAt = now + SETTLE_MS;
            guaranteedContentDeadline = now + GUARANTEED_CONTENT_TIMEOUT_MS;
        }
        if (resolveAt != 0L) {
            // Braune Beutel netto gegen den Vorrat vor der Öffnung, sonst positive Einzeldeltas.
            if (brown) rememberBrownNetDeltas(snapshot);
            else rememberPositiveDeltas(snapshot, armed.fingerprint());
        }
        // Updated after the gains are collected, so the next snapshot is compared with this one.
        previousSnapshot = snapshot;
        if (resolveAt == 0L || now < resolveAt) {
            // Ohne gehaltenes Öffnungsitem und bei unveränderter Menge wird die Bewaffnung aufgehoben.
            if (!isOpeningItem(heldName) && current == before) {
                armed = null;
                lastObservedQuantity = 0;
                resetSeries(null);
            }
            return List.of();
        }

        // Measured against the armed baseline, so several drops before resolution yield one total.
        // Example: baseline 5 and current 2 give opened = 3.
        var opened = before - current;
        if (opened <= 0) {
            resolveAt = 0L;
            if (!isOpeningItem(heldName) && current == before) {
                armed = null;
                lastObservedQuantity = 0;
                resetSeries(null);
            }
            return List.of();
        }
        // Example: opening 3 brown bags needs exactly 3 allowed units gained. Any other sum waits
        // until the deadline and then discards the series.
        if (brown && observedIncreases.values().stream().mapToLong(Integer::longValue).sum() != opened) {
            // Unvollständige Inhalte bis zur Frist abwarten, danach die Serie verwerfen.
            if (now < guaranteedContentDeadline) return List.of();
            rearm(heldFingerprint, heldName, snapshot);
            return List.of();
        }
        // A golem kit waits for component units at least equal to opened, but once the deadline
        // passes it reports whatever was collected.
        if (isGolemKit(armed.name()) && guaranteedComponentCount() < opened
                && now < guaranteedContentDeadline) {
            // Bis zur Frist auf alle Golem-Bestandteile warten.
            return List.of();
        }
        // The random id ties the open, content and complete candidates of one resolution together.
        var eventId = UUID.randomUUID().toString();
        var key = key(armed.name());
        var bag = armed.baseline().items().get(armed.fingerprint());
        var result = new ArrayList<LootCandidate>();
        result.add(new LootCandidate(armed.fingerprint(), bag.itemId(), armed.name(), opened,
                bag.rarity(), now, "dropitem-open:" + key + ":" + eventId));
        observedIncreases.forEach((fingerprint, increase) -> {
            var item = observedItems.get(fingerprint);
            // Only positive gains that have an item record become content candidates. Their order
            // follows HashMap iteration.
            if (increase > 0 && item != null) {
                result.add(new LootCandidate(fingerprint, item.itemId(), item.displayName(),
                        increase, item.rarity(), now, "dropitem-content:" + key + ":" + eventId));
            }
        });
        if (brown) {
            // Braune Beutel erhalten zusätzlich ein Abschlussereignis.
            result.add(new LootCandidate(armed.fingerprint(), bag.itemId(), armed.name(),
                    opened, bag.rarity(), now, "dropitem-complete:" + key + ":" + eventId));
        }
        // After reporting, the tracker stays armed only if the same opening item is still held.
        rearm(heldFingerprint, heldName, snapshot);
        return result;
    }

    private void rearm(String heldFingerprint, String heldName, InventorySnapshot snapshot) {
        resolveAt = 0L;
        // armed is dereferenced here, so rearm may only be called while armed is non-null. Each
        // call in observe satisfies this.
        armed = isOpeningItem(heldName) && Objects.equals(heldFingerprint, armed.fingerprint())
                        ? new Armed(heldFingerprint, heldName, snapshot) : null;
        lastObservedQuantity = armed == null ? 0 : quantity(snapshot, heldFingerprint);
        resetSeries(armed == null ? null : snapshot);
    }

    private void rememberPositiveDeltas(InventorySnapshot snapshot, String openingFingerprint) {
        // The first snapshot of a series has no predecessor here, so it contributes no gains.
        if (previousSnapshot == null) return;
        // Zuwächse gegenüber dem vorigen Snapshot summieren; das Öffnungsitem selbst zählt nicht.
        snapshot.items().forEach((fingerprint, item) -> {
            if (fingerprint.equals(openingFingerprint)) return;
            var increase = item.quantity() - quantity(previousSnapshot, fingerprint);
            if (increase <= 0) return;
            observedIncreases.merge(fingerprint, increase, Integer::sum);
            observedItems.put(fingerprint, item);
        });
    }

    /**
     * Clears the intents and the reward baseline too, so a new series never reuses earlier use
     * hints.
     */
    private void resetSeries(InventorySnapshot snapshot) {
        previousSnapshot = snapshot;
        observedIncreases.clear();
        observedItems.clear();
        guaranteedContentDeadline = 0L;
        rewardBaseline = null;
        useIntents.clear();
    }

    private void rememberBrownNetDeltas(InventorySnapshot snapshot) {
        observedIncreases.clear();
        observedItems.clear();
        if (rewardBaseline == null) return;
        snapshot.items().forEach((fingerprint, item) -> {
            // Only names that BrownLootbagCatalog allows count. The gain is net against the stock
            // before the series, so an item moved away and back is not counted twice.
            if (!BrownLootbagCatalog.allows(item.displayName())) return;
            var delta = item.quantity() - quantity(rewardBaseline, fingerprint);
            if (delta > 0) {
                observedIncreases.put(fingerprint, delta);
                observedItems.put(fingerprint, item);
            }
        });
    }

    private int guaranteedComponentCount() {
        // Sums the gained units of components that match the armed kit's type.
        return observedIncreases.entrySet().stream()
                .filter(entry -> isGolemComponent(observedItems.get(entry.getKey()), armed.name()))
                .mapToInt(Map.Entry::getValue).sum();
    }

    private static boolean isGolemComponent(InventoryItem item, String kitName) {
        if (item == null || item.displayName() == null) return false;
        var name = normalizedName(item.displayName());
        // The compacted name must start with "eisengolem" for the iron kit, otherwise
        // "kupfergolem", and must contain "arm", "torso" or "bein".
        return name.startsWith(isIronGolemKit(kitName) ? "eisengolem" : "kupfergolem") && (name.contains("arm") || name.contains("torso") || name.contains("bein"));
    }

    private static int quantity(InventorySnapshot snapshot, String fingerprint) {
        var item = snapshot.items().get(fingerprint);
        return item == null ? 0 : item.quantity();
    }

    private static boolean isOpeningItem(String name) {
        if (name == null) return false;
        var value = normalizedName(name);
        // Any compacted name containing "lootbag" counts, while golem kits must match their
        // compacted name exactly.
        return value.contains("lootbag")
                || value.equals("kupfergolembausatz")
                || value.equals("eisengolembausatz");
    }

    private static boolean isGolemKit(String name) {
        var value = normalizedName(name);
        return "kupfergolembausatz".equals(value) || isIronGolemKit(name);
    }

    private static boolean isIronGolemKit(String name) {
        return "eisengolembausatz".equals(normalizedName(name));
    }

    private static boolean requiresUseIntent(String name) {
        // Copper golem kits and lootbags that are not brown need no use intent.
        return BrownLootbagCatalog.isBrownBag(name) || isIronGolemKit(name);
    }

    private static String normalizedName(String name) {
        return CaptureTextNormalizer.compact(name);
    }

    private static String key(String name) {
        return CaptureTextNormalizer.slug(name);
    }

    private record Armed(String fingerprint, String name, InventorySnapshot baseline) { }
}

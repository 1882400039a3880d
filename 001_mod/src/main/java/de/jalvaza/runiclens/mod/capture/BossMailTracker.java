/*
 * Collects boss loot from chat lines into batches and pairs each batch with a later "sent by post"
 * line, returning a BossMailDelivery. A player-boost or server-boost header closes the current
 * batch and sets the roll type to pb or sb. Parsed loot lines, except "Lucky Drop", go into
 * pending. A closed batch that contains a confirmed boss token moves to completedBossGroups to
 * wait for its delivery line. Token-free batches are rewritten as ordinary chat loot and released
 * through drainOrdinary. Both accept and drainOrdinary first expire batches that have been idle
 * for more than 3 s.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.BossTokenCatalog;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Korreliert Lootheader und Postzustellung von Bossloot. */
public final class BossMailTracker {
    // Verhindert, dass ungültige Chatgruppen oder ausbleibende Zustellungen unbegrenzt Speicher blockieren.
    private static final long MAIL_SEQUENCE_WINDOW_MS = 3_000L;
    /**
     * A completed group with no delivery line is dropped 30 s after its latest item.
     */
    private static final long COMPLETED_GROUP_RETENTION_MS = 30_000L;
    /**
     * When pending grows past 64 items, the batch is closed early.
     */
    private static final int MAX_PENDING_ITEMS = 64;
    private static final int MAX_COMPLETED_GROUPS = 64;

    private static final Pattern PLAYER_BOOST = Pattern.compile("(?i)^\\s*spieler\\s+boost\\s+loot\\s*:\\s*$");
    /**
     * Matches headers such as "Server Loot:", "SB Boost Loot:" and "Server Loot Boost Loot:".
     */
    private static final Pattern SERVER_BOOST = Pattern.compile("(?i)^\\s*(?:server|sb)\\s+(?:(?:loot\\s+)?boost\\s+)?loot\\s*:\\s*$");
    /**
     * Group 1 is the recipient between "wurde" and "sicher".
     */
    private static final Pattern DELIVERY = Pattern.compile("(?i)^\\s*das\\s+loot\\s+wurde\\s+(.+?)\\s+sicher\\s+per\\s+post\\s+zugestellt[.!]?\\s*$");
    private final LootMessageParser lootParser;
    /**
     * The active batch, in the order its lines arrived.
     */
    private final List<LootCandidate> pending = new ArrayList<>();
    /**
     * Token batches waiting for a delivery line, oldest first.
     */
    private final Deque<MailGroup> completedBossGroups = new ArrayDeque<>();
    /**
     * Token-free items waiting for the next drainOrdinary call.
     */
    private final Deque<LootCandidate> ordinaryReady = new ArrayDeque<>();
    private String rollType = "normal";
    private String rollHeader = "";
    /**
     * Long.MIN_VALUE means there is no active batch, which turns off idle expiry.
     */
    private long lastRelevantAt = Long.MIN_VALUE;

    public BossMailTracker(final LootMessageParser lootParser) {
        this.lootParser = Objects.requireNonNull(lootParser, "lootParser");
    }

    public Optional<BossMailDelivery> accept(final String line, final long observedAt) {
        // "unknown" makes the parser's own rarity apply.
        return accept(line, observedAt, "unknown");
    }

    public Optional<BossMailDelivery> accept(final String line, final long observedAt, final String observedRarity) {
        // Expiring first means a line that arrives after a long pause starts a fresh batch and
        // does not join the stale one.
        expireActiveGroup(observedAt);
        expireCompletedGroups(observedAt);
        if (line == null) {
            return Optional.empty();
        }
        final String raw = line.strip();
        final String stripped = ChatLineNormalizer.content(raw);
        if (PLAYER_BOOST.matcher(stripped).matches()) {
            // The previous batch closes under its old roll type before the new header's type is
            // set.
            closeActiveGroup();
            rollType = "pb";
            rollHeader = raw;
            lastRelevantAt = observedAt;
            return Optional.empty();
        }
        if (SERVER_BOOST.matcher(stripped).matches()) {
            closeActiveGroup();
            rollType = "sb";
            rollHeader = raw;
            lastRelevantAt = observedAt;
            return Optional.empty();
        }
        final Matcher delivery = DELIVERY.matcher(stripped);
        if (delivery.matches()) {
            // The oldest completed group is paired first.
            MailGroup group = completedBossGroups.pollFirst();
            if (group == null && pending.isEmpty()) {
                return Optional.empty();
            }
            // With no completed group, pending is delivered as it is, even without a token.
            if (group == null) {
                group = new MailGroup(rollType, List.copyOf(pending));
                pending.clear();
            }
            final BossMailDelivery result = new BossMailDelivery(delivery.group(1).strip(), group.rollType(), group.items(), observedAt);
            // State is reset only when nothing is left waiting; otherwise the timer is refreshed
            // so the remaining items keep their 3 s window.
            if (completedBossGroups.isEmpty() && pending.isEmpty()) {
                rollType = "normal";
                rollHeader = "";
                lastRelevantAt = Long.MIN_VALUE;
            } else {
                lastRelevantAt = observedAt;
            }
            return Optional.of(result);
        }
        // "Lucky Drop" lines never join a batch.
        final Optional<LootCandidate> loot = lootParser.parse(raw, observedAt)
                .filter(candidate -> !candidate.displayName().equalsIgnoreCase("Lucky Drop"));
        if (loot.isPresent()) {
            final LootCandidate item = loot.get();
            // A second token means the earlier boss's batch ended at its own token. Example:
            // pending [A, T1, B] plus a new token T2 completes [A, T1] and leaves [B], and T2 is
            // then appended.
            if (isBossToken(item) && containsToken(pending)) {
                splitCompletedTokenGroup();
            }
            final String itemRoll = sourceRoll(item.source());
            // A roll type taken from the item's source applies only when no header has set one.
            if (rollType.equals("normal") && !itemRoll.equals("normal")) {
                rollType = itemRoll;
            }
            // The caller's colour-derived rarity overrides the parser's unless it is null, blank
            // or "unknown".
            final String rarity = observedRarity != null && !observedRarity.isBlank() && !observedRarity.equalsIgnoreCase("unknown")
                    ? observedRarity : item.rarity();
            // The source has the form "chat-boss-mail:<roll>;header=<text>;chat=<text>". auditText
            // turns ';' into ',' inside the text so the fields stay separable.
            pending.add(new LootCandidate(item.fingerprint(), item.itemId(), item.displayName(), item.quantity(), rarity,
                    item.observedAt(), "chat-boss-mail:" + itemRoll(itemRoll)
                    + (rollHeader.isBlank() ? "" : ";header=" + ChatLineNormalizer.auditText(rollHeader))
                    + ";chat=" + ChatLineNormalizer.auditText(raw)));
            enforceBounds();
            lastRelevantAt = observedAt;
        }
        return Optional.empty();
    }

    /** Gibt nicht postbezogenen Loot erst nach abgelaufenem Postfensterzeitpunkt frei. */
    public List<LootCandidate> drainOrdinary(final long observedAt) {
        // Expiring first lets a batch that has been quiet for more than 3 s join the drained
        // result.
        expireActiveGroup(observedAt);
        expireCompletedGroups(observedAt);
        if (ordinaryReady.isEmpty()) {
            return List.of();
        }
        final List<LootCandidate> result = List.copyOf(ordinaryReady);
        ordinaryReady.clear();
        return result;
    }

    public void reset() {
        pending.clear();
        completedBossGroups.clear();
        ordinaryReady.clear();
        rollType = "normal";
        rollHeader = "";
        lastRelevantAt = Long.MIN_VALUE;
    }

    private void expireActiveGroup(final long observedAt) {
        // Example: with lastRelevantAt at 10 000 ms, 13 000 keeps the batch open and 13 001 closes
        // it, because the check uses a strict >.
        if (lastRelevantAt != Long.MIN_VALUE && observedAt - lastRelevantAt > MAIL_SEQUENCE_WINDOW_MS) {
            closeActiveGroup();
            resetActiveGroup();
        }
    }

    private void expireCompletedGroups(final long observedAt) {
        // Only the head is checked; the loop stops at the first group that is still within the
        // retention time.
        while (!completedBossGroups.isEmpty() && observedAt - completedBossGroups.peekFirst().completedAt() > COMPLETED_GROUP_RETENTION_MS) {
            completedBossGroups.removeFirst();
        }
    }

    private void closeActiveGroup() {
        if (pending.isEmpty()) {
            return;
        }
        // Token batches wait for a delivery line; token-free batches become ordinary loot at once.
        if (containsToken(pending)) {
            completePendingTokenGroup();
        } else {
            queueOrdinary(pending);
        }
        pending.clear();
    }

    private void queueOrdinary(final List<LootCandidate> items) {
        items.stream().map(BossMailTracker::asOrdinary).forEach(ordinaryReady::addLast);
    }

    private static LootCandidate asOrdinary(final LootCandidate item) {
        String source = item.source() == null ? "chat-loot:normal" : item.source();
        // Example: "chat-boss-mail:pb;header=X;chat=Y" becomes "chat-loot:pb;chat=Y".
        if (source.startsWith("chat-boss-mail:")) {
            source = "chat-loot:" + source.substring("chat-boss-mail:".length());
        }
        source = source.replaceAll(";header=[^;]*", "");
        return new LootCandidate(item.fingerprint(), item.itemId(), item.displayName(), item.quantity(), item.rarity(),
                item.observedAt(), source, item.playerName());
    }

    private void enforceBounds() {
        // The cap is first exceeded when the 65th item is added.
        if (pending.size() <= MAX_PENDING_ITEMS) {
            return;
        }
        // resetActiveGroup also clears the roll type, header and timer, which closeActiveGroup
        // leaves in place.
        closeActiveGroup();
        resetActiveGroup();
        while (completedBossGroups.size() > MAX_COMPLETED_GROUPS) {
            completedBossGroups.removeFirst();
        }
    }

    private void resetActiveGroup() {
        pending.clear();
        rollType = "normal";
        rollHeader = "";
        lastRelevantAt = Long.MIN_VALUE;
    }

    private void completePendingTokenGroup() {
        if (!containsToken(pending)) {
            return;
        }
        // completedAt is the latest item time, which later expiry measures against.
        final long completedAt = pending.stream().mapToLong(LootCandidate::observedAt).max().orElse(lastRelevantAt);
        completedBossGroups.addLast(new MailGroup(rollType, List.copyOf(pending), completedAt));
        while (completedBossGroups.size() > MAX_COMPLETED_GROUPS) {
            completedBossGroups.removeFirst();
        }
    }

    private void splitCompletedTokenGroup() {
        // Items up to and including the first token form the completed group, and the rest stay
        // pending.
        int token = -1;
        for (int index = 0; index < pending.size(); index++) {
            if (isBossToken(pending.get(index))) {
                token = index;
                break;
            }
        }
        if (token < 0) {
            return;
        }

        // Both lists are copied before pending is cleared, because subList returns views that
        // depend on it.
        final List<LootCandidate> completed = List.copyOf(pending.subList(0, token + 1));
        final List<LootCandidate> following = List.copyOf(pending.subList(token + 1, pending.size()));
        final long completedAt = completed.stream().mapToLong(LootCandidate::observedAt).max().orElse(lastRelevantAt);
        completedBossGroups.addLast(new MailGroup(rollType, completed, completedAt));
        pending.clear();
        pending.addAll(following);
    }

    private static boolean containsToken(final List<LootCandidate> items) {
        return items.stream().anyMatch(BossMailTracker::isBossToken);
    }

    private static boolean isBossToken(final LootCandidate item) {
        return item != null && item.displayName() != null && BossTokenCatalog.isConfirmedTokenName(item.displayName());
    }

    private String itemRoll(final String parsedRoll) {
        // A header's roll type takes priority over the parsed one.
        return rollType.equals("normal") ? parsedRoll : rollType;
    }

    private static String sourceRoll(final String source) {
        // The prefix is matched case-insensitively. Example: "chat-loot:SB;x" gives "sb", and any
        // value other than pb or sb gives "normal".
        if (source != null && source.toLowerCase(Locale.ROOT).startsWith("chat-loot:")) {
            String value = source.substring("chat-loot:".length());
            final int end = value.indexOf(';');
            if (end >= 0) {
                value = value.substring(0, end);
            }
            return value.equalsIgnoreCase("pb") ? "pb" : value.equalsIgnoreCase("sb") ? "sb" : "normal";
        }
        return "normal";
    }

    public record BossMailDelivery(String recipient, String rollType, List<LootCandidate> items, long observedAt) {
        public boolean belongsTo(final String playerName) {
            // Case-insensitive comparison; the caller's name is stripped, and the recipient was
            // already stripped at 235.
            return playerName != null && recipient.toLowerCase(Locale.ROOT).equals(playerName.strip().toLowerCase(Locale.ROOT));
        }

        /**
         * Returns the first confirmed token name, or "" when the items contain none.
         */
        public String bossTokenName() {
            return items.stream()
                    .map(LootCandidate::displayName)
                    .filter(BossTokenCatalog::isConfirmedTokenName)
                    .findFirst()
                    .orElse("");
        }
    }

    private record MailGroup(String rollType, List<LootCandidate> items, long completedAt) {
        /**
         * completedAt is derived from the latest item; an empty list gives Long.MIN_VALUE.
         */
        private MailGroup(final String rollType, final List<LootCandidate> items) {
            this(rollType, items, items.stream().mapToLong(LootCandidate::observedAt).max().orElse(Long.MIN_VALUE));
        }
    }
}

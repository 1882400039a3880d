/*
 * Keeps outgoing protocol messages in an in-memory queue, in arrival order, until they are
 * acknowledged. When the buffer is built with a file, it copies the whole queue to that file after
 * changes by writing a temporary sibling and moving it over the target. Construction merges older
 * files into the queue and skips duplicate message ids, then deletes those files only once every
 * file loaded and the merged result was saved. Callers add messages with the offer methods, read
 * them with pending, and drop them with acknowledge or one of the quarantine methods, which first
 * move them to side files. Maintenance passes rewrite the queue, either splitting oversized item
 * library batches into chunks or compacting item library traffic into per-context deltas and
 * deduplicated icons; the buffer's public methods synchronize on the instance.
 */
package de.jalvaza.runiclens.mod.state;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import de.jalvaza.runiclens.protocol.ClientRole;
import de.jalvaza.runiclens.protocol.ItemLibraryBatchTransfer;
import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.ProtocolVersion;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemIconUpload;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatch;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatchChunk;
import de.jalvaza.runiclens.protocol.dto.ItemShopOfferObservation;
import de.jalvaza.runiclens.protocol.dto.ItemStackObservation;
import de.jalvaza.runiclens.protocol.item.ItemCanonicalizer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Outbound message buffer with optional file persistence; coalescible messages replace older ones of the same type. */
public final class OutboundBuffer {
    /**
     * Throttle for offerLatest: when a coalesced message only replaced an older one, the file is
     * rewritten at most once every 30 seconds, so a stale coalesced value may be what survives a
     * crash.
     */
    private static final long COALESCED_PERSIST_INTERVAL_MS = 30_000L;
    /**
     * Throttle for acknowledge: removals are saved at most every 2 seconds unless the queue became
     * empty, so an unsaved acknowledgement reloads the message after a restart.
     */
    private static final long ACK_PERSIST_INTERVAL_MS = 2_000L;

    /**
     * Maximum number of entries; when full, offers drop the oldest entries first. File-backed
     * buffers use Integer.MAX_VALUE and so practically never evict.
     */
    private final int capacity;
    /**
     * Absolute, normalized target; null for the memory-only constructor, in which case persist
     * returns false and both quarantine methods refuse to run.
     */
    private final Path persistenceFile;
    private final Deque<BufferedMessage> messages = new ArrayDeque<>();
    /**
     * Set only after a successful throttled write; starting at 0 means the first throttled call
     * always passes the interval check.
     */
    private long lastCoalescedPersistAt;
    private long lastAckPersistAt;

    /**
     * Memory-only buffer: capacity below 1 throws IllegalArgumentException, and nothing is read
     * from or written to disk.
     */
    public OutboundBuffer(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
        this.persistenceFile = null;
    }

    public OutboundBuffer(Path persistenceFile) {
        this(persistenceFile, new Path[0]);
    }

    /**
     * Legacy files load before the current file, and load skips ids already present, so on
     * duplicate ids the copy from the earlier-loaded file wins. Legacy paths equal to the target,
     * or not regular files, are ignored.
     */
    public OutboundBuffer(Path persistenceFile, Path... legacyFiles) {
        this.capacity = Integer.MAX_VALUE;
        this.persistenceFile = Objects.requireNonNull(persistenceFile).toAbsolutePath().normalize();
        boolean legacyFound = false;
        boolean legacyValid = true;
        if (legacyFiles != null)
            for (Path legacyFile : legacyFiles) {
                if (legacyFile == null) continue;
                Path legacy = legacyFile.toAbsolutePath().normalize();
                if (legacy.equals(this.persistenceFile) || !Files.isRegularFile(legacy)) continue;
                legacyFound = true;
                // &= keeps legacyValid false once any legacy file fails while still loading the
                // remaining ones.
                legacyValid &= load(legacy);
            }
        // A missing target file counts as valid because load returns true when the file does not
        // exist.
        boolean targetValid = load(this.persistenceFile);
        // Legacy files are deleted only after every file loaded cleanly and the merged
        // buffer was written to the current persistence file.
        if (legacyFound && legacyValid && targetValid && persist()) retireLegacy(legacyFiles);
    }

    public synchronized void offer(MessageEnvelope message) {
        // A duplicate message id makes this a no-op, so re-offering the same envelope writes
        // nothing.
        if (message == null || contains(message.messageId())) return;
        while (messages.size() >= capacity) messages.removeFirst();
        messages.addLast(new BufferedMessage(message, false));
        // Each single offer rewrites the whole file; offerAll writes once per list instead.
        persist();
    }

    public synchronized void offerAll(List<MessageEnvelope> offered) {
        if (offered == null || offered.isEmpty()) return;
        boolean changed = false;
        for (MessageEnvelope message : offered) {
            // The check sees messages added earlier in this loop too, so duplicates inside the
            // list are also dropped.
            if (message == null || contains(message.messageId())) continue;
            while (messages.size() >= capacity) messages.removeFirst();
            messages.addLast(new BufferedMessage(message, false));
            changed = true;
        }
        if (changed) persist();
    }

    /** Replaces earlier coalescible messages of the same type with the given one. */
    public synchronized void offerLatest(MessageEnvelope message) {
        if (message == null) return;
        MessageType type = message.messageType();
        // Only entries added through offerLatest are coalescible, so a plain offer of the same
        // type is never replaced. Every earlier coalescible entry of this type is removed and the
        // new one goes to the tail, behind messages offered meanwhile.
        boolean replaced = messages.removeIf(existing -> existing.coalescible()
                && existing.message().messageType() == type);
        messages.addLast(new BufferedMessage(message, true));
        long now = System.currentTimeMillis();
        // A type not seen before is saved at once; a replacement is saved only after 30 seconds
        // since the last successful coalesced write, and a failed write leaves the timestamp so
        // the next call retries.
        if (!replaced || now - lastCoalescedPersistAt >= COALESCED_PERSIST_INTERVAL_MS)
            if (persist()) lastCoalescedPersistAt = now;
    }

    public synchronized List<MessageEnvelope> pending() {
        // Returns an unmodifiable snapshot in queue order; later changes to the buffer do not
        // alter the list.
        return messages.stream().map(BufferedMessage::message).toList();
    }

    /**
     * Re-addresses buffered messages to the given installation id.
     * Message ids and all other envelope fields remain untouched.
     */
    public synchronized void rebindClientId(String installationId) {
        // A null or blank id leaves the queue as it is.
        if (installationId == null || installationId.isBlank()) return;
        boolean changed = false;
        // Builds a new deque because each changed envelope is rebuilt with the new clientId, while
        // order and the coalescible flag are carried over.
        Deque<BufferedMessage> rebound = new ArrayDeque<>(messages.size());
        for (BufferedMessage entry : messages) {
            MessageEnvelope message = entry.message();
            if (!installationId.equals(message.clientId())) {
                message = new MessageEnvelope(message.protocolVersion(), message.messageId(),
                        message.senderRole(), message.messageType(), installationId,
                        message.sessionId(), message.sequence(), message.timestamp(),
                        message.payload());
                changed = true;
            }
            rebound.addLast(new BufferedMessage(message, entry.coalescible()));
        }
        // The file is rewritten only if at least one envelope had a different client id.
        if (changed) {
            messages.clear();
            messages.addAll(rebound);
            persist();
        }
    }

    public synchronized void acknowledge(String messageId) {
        if (messageId == null || messageId.isBlank()) return;
        // Unknown ids return here, so only an actual removal can trigger a write.
        if (!messages.removeIf(entry -> messageId.equals(entry.message().messageId()))) return;
        long now = System.currentTimeMillis();
        // Emptying the queue is saved at once so a drained buffer is not reloaded; otherwise
        // writes are throttled.
        if (messages.isEmpty() || now - lastAckPersistAt >= ACK_PERSIST_INTERVAL_MS)
            if (persist()) lastAckPersistAt = now;
    }

    /**
     * Returns false for a blank id, a memory-only buffer or an unknown id; throws if the append or
     * the following save fails.
     */
    public synchronized boolean quarantineRejected(String messageId, String reason) throws IOException {
        if (messageId == null || messageId.isBlank() || persistenceFile == null) return false;
        BufferedMessage rejected = messages.stream()
                .filter(entry -> messageId.equals(entry.message().messageId()))
                .findFirst().orElse(null);
        if (rejected == null) return false;
        // Fixed file name beside the persistence file, shared by every rejection and only ever
        // appended to.
        Path quarantine = persistenceFile.resolveSibling("rejected-message-quarantine.jsonl");
        Path parent = quarantine.getParent();
        if (parent != null) Files.createDirectories(parent);
        String line = ProtocolJson.gson().toJson(new RejectedMessage(
                System.currentTimeMillis(), reason == null ? "REQUEST_REJECTED" : reason, rejected))
                + System.lineSeparator();
        Files.writeString(quarantine, line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        secureBestEffort(quarantine);
        // The quarantine line is written before removal, so a crash in between leaves the message
        // both quarantined and still buffered instead of lost.
        messages.remove(rejected);
        if (!persist()) {
            // On save failure the entry returns at the head, not its old position, and the
            // appended quarantine line stays in the file.
            messages.addFirst(rejected);
            throw new IOException("Ausgangspuffer konnte nach der Quarantäne nicht gespeichert werden");
        }
        return true;
    }


    /**
     * Moves every message whose protocol version differs from ProtocolVersion.CURRENT into a JSON
     * array file, overwriting it, then drops them from the buffer. Needs a persistent buffer and a
     * target other than the buffer file.
     */
    public synchronized ProtocolQuarantine quarantineLegacyProtocolMessages(
            Path quarantineFile) throws IOException {
        if (persistenceFile == null) throw new IOException("Persistenter Ausgangspuffer fehlt");
        Path target = Objects.requireNonNull(quarantineFile, "quarantineFile")
                .toAbsolutePath().normalize();
        // Paths are compared after normalization, so a relative or dotted path to the buffer file
        // is also rejected.
        if (target.equals(persistenceFile)) {
            throw new IOException("Quarantäne darf den Ausgangspuffer nicht ersetzen");
        }
        List<BufferedMessage> incompatible = messages.stream()
                .filter(entry -> entry.message().protocolVersion() != ProtocolVersion.CURRENT).toList();
        if (incompatible.isEmpty()) {
            // Nothing incompatible: no file is written and the breakdown is empty.
            return new ProtocolQuarantine(0, messages.size(), target, Map.of());
        }
        Path parent = target.getParent();
        if (parent != null) Files.createDirectories(parent);
        // Written through a .tmp sibling and moved into place, as persist does, so the target is
        // replaced by a complete file rather than written in place.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, ProtocolJson.gson().toJson(incompatible),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        secureBestEffort(temporary);
        replaceWithRetry(temporary, target);
        secureBestEffort(target);

        // Snapshot lets the queue be restored exactly, order included, if saving fails; the
        // quarantine file is left as written.
        Deque<BufferedMessage> original = new ArrayDeque<>(messages);
        messages.removeIf(entry -> entry.message().protocolVersion() != ProtocolVersion.CURRENT);
        if (!persist()) {
            messages.clear();
            messages.addAll(original);
            throw new IOException("Aktiver Ausgangspuffer konnte nach der Quarantäne nicht gespeichert werden");
        }
        // Counts per version and type under keys of the form v<version>/<type>, sorted by the
        // TreeMap.
        Map<String, Long> byProtocolAndType = incompatible.stream()
                .collect(Collectors.groupingBy(value -> "v" + value.message().protocolVersion()
                        + "/" + value.message().messageType(), TreeMap::new,
                        Collectors.counting()));
        return new ProtocolQuarantine(incompatible.size(), messages.size(), target, byProtocolAndType);
    }

    /** Splits buffered item library batches that need chunking into chunk messages. */
    public synchronized int chunkOversizedItemLibraryBatches() {
        // Returns how many original batches were split, not how many chunks resulted; each batch's
        // chunks take its place in the queue.
        int migrated = 0;
        Deque<BufferedMessage> transformed = new ArrayDeque<>();
        for (BufferedMessage entry : messages) {
            // Chunks are queued as non-coalescible, so a later offerLatest never replaces them.
            if (ItemLibraryBatchTransfer.requiresChunking(entry.message())) {
                ItemLibraryBatchTransfer.split(entry.message()).stream()
                        .map(message -> new BufferedMessage(message, false))
                        .forEach(transformed::addLast);
                migrated++;
            } else {
                transformed.addLast(entry);
            }
        }
        if (migrated > 0) {
            // Saves only when at least one batch was split.
            messages.clear(); messages.addAll(transformed); persist();
        }
        return migrated;
    }

    /**
     * Reduces the buffered item library backlog.
     *
     * <p>Complete chunk transfers are reassembled, all batches are merged per server, player and
     * profile into fresh discovery deltas of at most 32 definitions, and icon uploads are
     * deduplicated by canonical key, resource pack hash and icon hash.</p>
     */
    public synchronized ItemLibraryCompaction compactItemLibraryTraffic() {
        // before is the size prior to compaction; removedTraffic counts consumed batch, chunk and
        // icon entries, not the messages created.
        int before = messages.size();
        List<BufferedMessage> retained = new ArrayList<>();
        List<MessageEnvelope> logicalBatches = new ArrayList<>();
        List<BufferedMessage> iconMessages = new ArrayList<>();
        Map<String, List<BufferedMessage>> chunkGroups = new LinkedHashMap<>();
        int removedTraffic = 0;

        // First pass: plain batches and icons are always taken out, chunks are grouped by transfer
        // id, and everything else keeps its order in retained.
        for (BufferedMessage entry : messages) {
            MessageEnvelope message = entry.message();
            if (message.messageType() == MessageType.ITEM_LIBRARY_BATCH) {
                logicalBatches.add(message);
                removedTraffic++;
            } else if (message.messageType() == MessageType.ITEM_LIBRARY_BATCH_CHUNK) {
                try {
                    ItemLibraryBatchChunk chunk = ProtocolJson.gson().fromJson(
                            message.payload(), ItemLibraryBatchChunk.class);
                    chunkGroups.computeIfAbsent(chunk.transferId(), ignored -> new ArrayList<>()).add(entry);
                } catch (RuntimeException error) {
                    // A chunk that fails to parse, or parses to null, is kept unchanged.
                    retained.add(entry);
                }
            } else if (message.messageType() == MessageType.ITEM_ICON_UPLOAD) {
                iconMessages.add(entry);
                removedTraffic++;
            } else {
                retained.add(entry);
            }
        }

        for (List<BufferedMessage> group : chunkGroups.values()) {
            try {
                List<ItemLibraryBatchChunk> parts = group.stream()
                        .map(value -> ProtocolJson.gson().fromJson(
                                value.message().payload(), ItemLibraryBatchChunk.class))
                        .toList();
                // A group is complete only with exactly chunkCount parts and as many distinct
                // indices; e.g. chunkCount 3 with indices 0, 1, 1 gives 3 parts but 2 indices, so
                // the group stays as it is.
                int expected = parts.getFirst().chunkCount();
                Set<Integer> indices = new HashSet<>();
                parts.forEach(value -> indices.add(value.chunkIndex()));
                if (parts.size() != expected || indices.size() != expected) {
                    retained.addAll(group);
                    continue;
                }
                // A complete transfer becomes one logical batch, addressed with the first chunk's
                // client id.
                logicalBatches.add(ItemLibraryBatchTransfer.assemble(parts,
                        group.getFirst().message().clientId()));
                removedTraffic += group.size();
            } catch (RuntimeException error) {
                retained.addAll(group);
            }
        }
        // With no batches or icons the queue is untouched and nothing is written.
        if (logicalBatches.isEmpty() && iconMessages.isEmpty()) {
            return new ItemLibraryCompaction(0, before, before, Set.of());
        }

        // Batches merge per server id, player name and profile; the first batch of each context
        // supplies client id, session id and base sequence for the new envelopes.
        Map<String, DiscoveryContext> contexts = new LinkedHashMap<>();
        // Maps each supplied key to its canonical form so observations, offers and icons using the
        // old key follow their definition; entries are shared across contexts and only cover
        // batches already processed.
        Map<String, String> remappedKeys = new HashMap<>();
        for (MessageEnvelope message : logicalBatches) {
            ItemLibraryBatch batch;
            try {
                batch = ProtocolJson.gson().fromJson(message.payload(), ItemLibraryBatch.class);
            } catch (RuntimeException error) {
                retained.add(new BufferedMessage(message, false));
                continue;
            }
            // A payload that parses to null is skipped and not kept in retained.
            if (batch == null) continue;
            String contextKey = batch.serverId() + "\n" + batch.playerName()
                    + "\n" + batch.profile();
            DiscoveryContext context = contexts.computeIfAbsent(contextKey, ignored ->
                    new DiscoveryContext(message, batch.playerName(), batch.profile(),
                            batch.serverId()));
            for (ItemDefinition supplied : batch.definitions()) {
                if (supplied == null) continue;
                ItemDefinition normalized = ItemCanonicalizer.complete(supplied);
                remappedKeys.put(supplied.libraryKey(), normalized.libraryKey());
                // For the same canonical key, richer keeps the definition with the higher richness
                // score, and the earlier one on a tie.
                context.definitions.merge(normalized.libraryKey(), normalized,
                        OutboundBuffer::richer);
            }
            for (ItemStackObservation supplied : batch.observations()) {
                if (supplied == null) continue;
                String key = remappedKeys.getOrDefault(supplied.libraryKey(), supplied.libraryKey());
                ItemStackObservation normalized = new ItemStackObservation(key,
                        supplied.totalCount(), supplied.slotsSeen(), supplied.inventoryKind(),
                        supplied.observedAt());
                // Per key the newer observation wins; equal timestamps merge into the larger
                // counts.
                context.observations.merge(key, normalized, OutboundBuffer::newerObservation);
            }
            for (ItemShopOfferObservation supplied : batch.shopOffers()) {
                if (supplied == null) continue;
                String key = remappedKeys.getOrDefault(supplied.libraryKey(), supplied.libraryKey());
                ItemShopOfferObservation normalized = new ItemShopOfferObservation(key, supplied.price(),
                        supplied.currency(), supplied.seller(), supplied.listedAtText(),
                        supplied.ageText(), supplied.observedAt(), supplied.serverId());
                // Offers are deduplicated on key, price, currency, seller, listing text and age
                // text; a later duplicate overwrites the value, so its observedAt and serverId
                // win.
                String offerKey = key + "|" + normalized.price() + "|" + normalized.currency()
                        + "|" + normalized.seller() + "|" + normalized.listedAtText()
                        + "|" + normalized.ageText();
                context.shopOffers.put(offerKey, normalized);
            }
        }

        // Canonical keys of every definition placed into a delta; returned to the caller as
        // knownLibraryKeys.
        Set<String> knownKeys = new LinkedHashSet<>();
        // Shared by all contexts, so sequence numbers keep rising across the whole compaction
        // instead of restarting per context.
        long sequenceOffset = 0L;
        for (DiscoveryContext context : contexts.values()) {
            List<ItemDefinition> definitions = new ArrayList<>(context.definitions.values());
            knownKeys.addAll(context.definitions.keySet());
            // Keys of observations and offers whose definition went out in an earlier batch.
            Set<String> earlierKeys = new LinkedHashSet<>(context.observations.keySet());
            context.shopOffers.values().forEach(value -> earlierKeys.add(value.libraryKey()));
            earlierKeys.removeAll(context.definitions.keySet());
            // Steps through definitions by 32, and runs once with an empty part when there are no
            // definitions but orphan keys exist. E.g. 70 definitions give parts at 0, 32 and 64
            // holding 32, 32 and 6; a context with neither definitions nor orphans emits nothing.
            for (int start = 0; start < definitions.size() || start == 0 && !earlierKeys.isEmpty(); start += 32) {
                List<ItemDefinition> part = definitions.subList(start,
                        Math.min(definitions.size(), start + 32));
                Set<String> partKeys = part.stream().map(ItemDefinition::libraryKey)
                        .collect(Collectors.toCollection(HashSet::new));
                // Observations and offers travel with the part that holds their definition, and
                // those of earlier definitions with the last part.
                if (start + 32 >= definitions.size()) partKeys.addAll(earlierKeys);
                List<ItemStackObservation> observations = partKeys.stream()
                        .map(context.observations::get).filter(Objects::nonNull).toList();
                List<ItemShopOfferObservation> shopOffers = context.shopOffers.values().stream()
                        .filter(value -> partKeys.contains(value.libraryKey())).toList();
                // Hashes the server id with the sorted part keys, so the same key set in a context
                // yields the same value regardless of order.
                String hash = "discovery-compacted-v2:" + ItemCanonicalizer.sha256(
                        context.serverId + "\n" + String.join("\n",
                                partKeys.stream().sorted().toList()));
                // List.copyOf detaches the part from the subList view of the working list.
                ItemLibraryBatch delta = new ItemLibraryBatch(1, context.playerName,
                        context.profile, context.serverId, "discovery-delta",
                        System.currentTimeMillis(), hash, List.copyOf(part), observations, shopOffers);
                // Each synthesized delta gets its own sequence number following the template's.
                MessageEnvelope envelope = ProtocolJson.message(ClientRole.MOD,
                        MessageType.ITEM_LIBRARY_BATCH, context.template.clientId(),
                        context.template.sessionId(), context.template.sequence() + (sequenceOffset += 1L),
                        delta);
                // A delta can still exceed the chunking limit, in which case it is split again
                // before being queued.
                if (ItemLibraryBatchTransfer.requiresChunking(envelope)) {
                    ItemLibraryBatchTransfer.split(envelope).stream()
                            .map(value -> new BufferedMessage(value, false))
                            .forEach(retained::add);
                } else {
                    retained.add(new BufferedMessage(envelope, false));
                }
            }
        }

        // Keeps one icon per canonical key, resource pack hash and icon hash; a later duplicate
        // replaces the value but keeps the first one's position.
        Map<String, BufferedMessage> uniqueIcons = new LinkedHashMap<>();
        for (BufferedMessage entry : iconMessages) {
            try {
                ItemIconUpload supplied = ProtocolJson.gson().fromJson(
                        entry.message().payload(), ItemIconUpload.class);
                String key = remappedKeys.getOrDefault(supplied.libraryKey(), supplied.libraryKey());
                // Icons whose remapped key lacks the item-v2: prefix are dropped, as are null
                // payloads, which fail inside the try.
                if (!key.startsWith("item-v2:")) continue;
                ItemIconUpload normalized = new ItemIconUpload(key,
                        supplied.resourcePackHash(), supplied.iconHash(), supplied.pngBase64(),
                        supplied.width(), supplied.height());
                // Every envelope field, message id included, is kept; only the payload is swapped
                // for the normalized upload.
                MessageEnvelope message = new MessageEnvelope(entry.message().protocolVersion(),
                        entry.message().messageId(), entry.message().senderRole(),
                        entry.message().messageType(), entry.message().clientId(),
                        entry.message().sessionId(), entry.message().sequence(),
                        entry.message().timestamp(), ProtocolJson.gson().toJsonTree(normalized));
                uniqueIcons.put(key + "|" + supplied.resourcePackHash() + "|" + supplied.iconHash(),
                        new BufferedMessage(message, false));
            } catch (RuntimeException ignored) {
                // Unreadable icon messages are dropped.
            }
        }
        // Resulting order: first-pass survivors, then incomplete chunk groups and unparseable
        // batches, then new deltas, then icons, so item traffic moves behind unrelated messages.
        retained.addAll(uniqueIcons.values());
        messages.clear();
        messages.addAll(retained);
        // Saved once compaction ran; a failed write is only logged by persist.
        persist();
        return new ItemLibraryCompaction(removedTraffic, before, messages.size(),
                Set.copyOf(knownKeys));
    }

    /** Library keys of icon uploads still waiting in the buffer. */
    public synchronized Set<String> bufferedItemIconKeys() {
        // Reports raw payload keys without canonical remapping; blank, null or unreadable entries
        // are skipped.
        Set<String> keys = new LinkedHashSet<>();
        for (BufferedMessage entry : messages) {
            if (entry.message().messageType() != MessageType.ITEM_ICON_UPLOAD) continue;
            try {
                ItemIconUpload upload = ProtocolJson.gson().fromJson(
                        entry.message().payload(), ItemIconUpload.class);
                if (upload != null && upload.libraryKey() != null
                        && !upload.libraryKey().isBlank()) {
                    keys.add(upload.libraryKey());
                }
            } catch (RuntimeException ignored) {
                // Unreadable payloads are skipped.
            }
        }
        // The result is immutable, and Set.copyOf does not keep the LinkedHashSet order.
        return Set.copyOf(keys);
    }

    /** Writes the buffer to disk; false without a persistence file or when writing fails. */
    public synchronized boolean flush() {
        return persist();
    }

    public record ItemLibraryCompaction(
            int compactedMessages, int beforeMessages, int afterMessages,
            Set<String> knownLibraryKeys) {
        /**
         * Set.copyOf makes a defensive copy and throws NullPointerException for a null set or null
         * elements.
         */
        public ItemLibraryCompaction {
            knownLibraryKeys = Set.copyOf(knownLibraryKeys);
        }
    }

    public record ProtocolQuarantine(int quarantinedMessages, int remainingMessages, Path file,
                                     Map<String, Long> byProtocolAndType) {
        /**
         * Map.copyOf makes a defensive copy and throws NullPointerException for null maps, keys or
         * values.
         */
        public ProtocolQuarantine { byProtocolAndType = Map.copyOf(byProtocolAndType); }
    }

    /**
     * A null id never matches, so envelopes without an id are never deduplicated; each check scans
     * the whole queue.
     */
    private boolean contains(String messageId) {
        return messageId != null && messages.stream()
                .anyMatch(entry -> messageId.equals(entry.message().messageId()));
    }

    /**
     * Appends one file's entries to the queue; false only for malformed content or read errors.
     * Accepts wrapped entries as persist writes them, or bare envelopes, which come back
     * non-coalescible.
     */
    private boolean load(Path sourceFile) {
        if (!Files.isRegularFile(sourceFile)) return true;
        try {
            JsonElement json = ProtocolJson.gson().fromJson(
                    Files.readString(sourceFile, StandardCharsets.UTF_8), JsonElement.class);
            if (json == null || !json.isJsonArray()) return false;
            // The format is decided from the first element alone: an object with a message
            // property means wrapped; an empty array takes the bare branch and adds nothing.
            boolean wrapped = !json.getAsJsonArray().isEmpty()
                    && json.getAsJsonArray().get(0).isJsonObject()
                    && json.getAsJsonArray().get(0).getAsJsonObject().has("message");
            if (wrapped) {
                Type type = new TypeToken<List<BufferedMessage>>() { }.getType();
                List<BufferedMessage> restored = ProtocolJson.gson().fromJson(json, type);
                if (restored != null) restored.stream()
                        .filter(entry -> entry != null && entry.message() != null)
                        .filter(entry -> !contains(entry.message().messageId()))
                        .forEach(messages::addLast);
            } else {
                Type type = new TypeToken<List<MessageEnvelope>>() { }.getType();
                List<MessageEnvelope> restored = ProtocolJson.gson().fromJson(json, type);
                if (restored != null) restored.stream()
                        .filter(Objects::nonNull)
                        .filter(message -> !contains(message.messageId()))
                        .map(message -> new BufferedMessage(message, false))
                        .forEach(messages::addLast);
            }
            return true;
        } catch (IOException | RuntimeException error) {
            // Errors are printed, not thrown, so construction continues and the false result
            // blocks legacy deletion.
            System.err.println("RunicLens: Persistenter Ausgangspuffer konnte nicht geladen werden: "
                    + error.getMessage());
            return false;
        }
    }

    /**
     * Writes the whole queue, with coalescible flags, to a .tmp sibling and moves it over the
     * target. Returns false instead of throwing and does not roll back memory; callers decide
     * that.
     */
    private boolean persist() {
        if (persistenceFile == null) return false;
        try {
            Path parent = persistenceFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            Path temporary = persistenceFile.resolveSibling(persistenceFile.getFileName() + ".tmp");
            Files.writeString(temporary, ProtocolJson.gson().toJson(messages),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // Permissions are restricted on the temporary file before the move and again on the
            // target after it.
            secureBestEffort(temporary);
            replaceWithRetry(temporary, persistenceFile);
            secureBestEffort(persistenceFile);
            return true;
        } catch (IOException error) {
            System.err.println("RunicLens: Ausgangspuffer konnte nicht gespeichert werden: "
                    + error.getMessage());
            return false;
        }
    }

    /**
     * Up to three attempts, sleeping 15, 30 and 45 ms after each failure, then rethrows the last
     * error. An atomic move is tried first, with a plain replacing move where the filesystem
     * cannot move atomically.
     */
    private static void replaceWithRetry(Path temporary, Path target) throws IOException {
        IOException failure = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                try {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (IOException error) {
                failure = error;
                try {
                    Thread.sleep(15L * (attempt + 1));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    // Interruption restores the flag and rethrows the move error at once instead
                    // of retrying.
                    throw error;
                }
            }
        }
        throw failure;
    }

    /**
     * Deletes the paths the constructor considered, skipping the current file; deleteIfExists
     * ignores ones already gone.
     */
    private void retireLegacy(Path... legacyFiles) {
        if (legacyFiles == null) return;
        for (Path legacyFile : legacyFiles) {
            if (legacyFile == null) continue;
            Path legacy = legacyFile.toAbsolutePath().normalize();
            if (legacy.equals(persistenceFile)) continue;
            try {
                Files.deleteIfExists(legacy);
            } catch (IOException error) {
                // The merged buffer is already written; a leftover legacy file is only reported.
                System.err.println("RunicLens: Alter Ausgangspuffer konnte nicht entfernt werden.");
            }
        }
    }

    /** Restricts the file to its owner where the filesystem allows it. */
    private static void secureBestEffort(Path file) {
        try {
            // POSIX first: owner read and write only, the equivalent of mode 600.
            Files.setPosixFilePermissions(file, EnumSet.of(PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE));
            return;
        } catch (IOException | UnsupportedOperationException ignored) {
            // Windows and some virtual filesystems use an ACL view instead of POSIX bits.
        }
        try {
            AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
            if (view == null) return;
            // Replaces the whole ACL with one entry giving the owner every permission, dropping
            // all other entries.
            AclEntry ownerOnly = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(Files.getOwner(file))
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build();
            view.setAcl(List.of(ownerOnly));
        } catch (IOException | UnsupportedOperationException | SecurityException ignored) {
            // Restricting permissions is best effort only.
        }
    }

    private static ItemDefinition richer(ItemDefinition left, ItemDefinition right) {
        // A tie keeps left, the value already in the map.
        return richness(right) > richness(left) ? right : left;
    }
    private static int richness(ItemDefinition value) {
        // Weighted score in which FULL data quality adds 100; e.g. 5 tooltip lines and 2
        // components score 26, below a FULL definition with empty lists.
        return value.tooltip().size() * 4 + value.lore().size() * 4
                + value.components().size() * 3 + value.enchantments().size() * 2
                + value.attributes().size() * 2 + ("FULL".equalsIgnoreCase(value.dataQuality()) ? 100 : 0);
    }
    private static ItemStackObservation newerObservation(ItemStackObservation left,
            ItemStackObservation right) {
        // Strictly newer wins; equal timestamps take the maximum counts with the left inventory
        // kind.
        if (right.observedAt() > left.observedAt()) return right;
        if (right.observedAt() < left.observedAt()) return left;
        return new ItemStackObservation(left.libraryKey(), Math.max(left.totalCount(), right.totalCount()),
                Math.max(left.slotsSeen(), right.slotsSeen()), left.inventoryKind(), left.observedAt());
    }

    /**
     * State for one server, player and profile during compaction; linked maps keep first-seen
     * order so deltas come out in a stable order.
     */
    private static final class DiscoveryContext {
        private final MessageEnvelope template; private final String playerName;
        private final String profile; private final String serverId;
        private final Map<String, ItemDefinition> definitions = new LinkedHashMap<>();
        private final Map<String, ItemStackObservation> observations = new LinkedHashMap<>();
        private final Map<String, ItemShopOfferObservation> shopOffers = new LinkedHashMap<>();
        private DiscoveryContext(MessageEnvelope template, String playerName,
                String profile, String serverId) {
            this.template = template; this.playerName = playerName;
            this.profile = profile; this.serverId = serverId;
        }
    }

    /**
     * Queue entry; the coalescible flag marks messages from offerLatest and is saved with them.
     */
    private record BufferedMessage(MessageEnvelope message, boolean coalescible) { }

    /**
     * One line of the rejected-message quarantine file, with the rejection time in epoch
     * milliseconds.
     */
    private record RejectedMessage(long rejectedAt, String reason, BufferedMessage entry) { }
}

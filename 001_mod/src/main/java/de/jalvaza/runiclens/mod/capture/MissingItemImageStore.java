package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.ItemIconUploadResult;
import de.jalvaza.runiclens.protocol.dto.ItemImageNeedList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Library keys the server still needs an icon for, kept in item-image-needs-v1.json. apply and
 * confirm arrive on the socket thread, the other calls on the client thread.
 */
public final class MissingItemImageStore {
    private final Path file;
    private final Set<String> needed = new LinkedHashSet<>();
    private final Set<String> queued = new LinkedHashSet<>();
    private long revision;

    /**
     * A null file keeps the list in memory only. Icon keys already waiting in the outbound buffer
     * count as queued, so they are not captured again.
     */
    public MissingItemImageStore(Path needsFile, Set<String> bufferedIconKeys) {
        this.file = needsFile == null ? null : needsFile.toAbsolutePath().normalize();
        if (bufferedIconKeys != null) queued.addAll(bufferedIconKeys);
        load();
    }

    /** Takes the server's list unless it is older than the one already held. */
    public synchronized void apply(ItemImageNeedList needs) {
        if (needs == null || needs.revision() < revision) return;
        revision = needs.revision();
        needed.clear();
        needed.addAll(needs.libraryKeys());
        persist();
    }

    /** Needed keys that are not already on their way to the server. */
    public synchronized List<String> captureCandidates() {
        return needed.stream().filter(key -> !queued.contains(key)).toList();
    }

    public synchronized void markQueued(String libraryKey) {
        if (libraryKey != null) queued.add(libraryKey);
    }

    /**
     * An accepted icon, or one the server no longer needs, is done. A refused icon that is still
     * needed becomes a candidate again.
     */
    public synchronized void confirm(ItemIconUploadResult result) {
        if (result == null) return;
        revision = Math.max(revision, result.revision());
        queued.remove(result.libraryKey());
        if (result.accepted() || !result.stillNeeded()) {
            if (needed.remove(result.libraryKey())) persist();
        } else if (needed.add(result.libraryKey())) {
            persist();
        }
    }

    private void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            ItemImageNeedList stored = ProtocolJson.gson().fromJson(
                    Files.readString(file, StandardCharsets.UTF_8), ItemImageNeedList.class);
            if (stored != null && stored.schemaVersion() == 1) {
                revision = stored.revision();
                needed.addAll(stored.libraryKeys());
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable list is replaced by the server's next one.
            System.err.println("RunicLens: Liste fehlender Itembilder konnte nicht geladen werden.");
        }
    }

    private void persist() {
        if (file == null) return;
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, ProtocolJson.gson().toJson(new ItemImageNeedList(1, revision, needed)),
                    StandardCharsets.UTF_8);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            System.err.println("RunicLens: Liste fehlender Itembilder konnte nicht gespeichert werden.");
        }
    }
}

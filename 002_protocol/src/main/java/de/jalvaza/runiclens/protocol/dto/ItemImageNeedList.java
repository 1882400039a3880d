/*
 * Lists the library keys an image need list holds, at a revision.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.Set;

public record ItemImageNeedList(int schemaVersion, long revision, Set<String> libraryKeys) {
    /**
     * Schema version is at least 1 and revision at least 0, so schemaVersion 0 becomes 1; a null
     * key set becomes empty.
     */
    public ItemImageNeedList {
        schemaVersion = Math.max(1, schemaVersion);
        revision = Math.max(0L, revision);
        libraryKeys = libraryKeys == null ? Set.of() : Set.copyOf(libraryKeys);
    }
}

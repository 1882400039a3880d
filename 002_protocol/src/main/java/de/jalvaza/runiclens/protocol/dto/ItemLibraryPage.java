/*
 * Holds one page of library entries with page number, page size, total count and revision; null
 * items become an empty list.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;

public record ItemLibraryPage(
        int page,
        int pageSize,
        long total,
        long revision,
        List<ItemLibraryEntry> items
) {
    public ItemLibraryPage {
        items = items == null ? List.of() : List.copyOf(items);
    }
}

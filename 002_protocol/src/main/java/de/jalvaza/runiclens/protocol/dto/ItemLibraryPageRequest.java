/*
 * Asks for a filtered, sorted page of the item library.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemLibraryPageRequest(
        String query,
        String rarity,
        String dataQuality,
        Boolean hasImage,
        int page,
        int pageSize,
        String sort
) {
    /**
     * Null texts become empty, sort defaults to "name", page is at least 0 and pageSize is clamped
     * to 1..100, so 0 gives 1 and 250 gives 100; hasImage may stay null.
     */
    public ItemLibraryPageRequest {
        query = query == null ? "" : query;
        rarity = rarity == null ? "" : rarity;
        dataQuality = dataQuality == null ? "" : dataQuality;
        page = Math.max(0, page);
        pageSize = Math.max(1, Math.min(100, pageSize));
        sort = sort == null ? "name" : sort;
    }
}

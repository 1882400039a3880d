/*
 * Records one sighting of a shop listing for a library item, with its time and server.
 */
package de.jalvaza.runiclens.protocol.dto;

/** Item-shop listing observed for a library item. */
public record ItemShopOfferObservation(
        String libraryKey,
        long price,
        String currency,
        String seller,
        String listedAtText,
        String ageText,
        long observedAt,
        String serverId
) {
    public ItemShopOfferObservation {
        libraryKey = clean(libraryKey);
        // A negative price is rejected with IllegalArgumentException; 0 is allowed.
        if (price < 0L) throw new IllegalArgumentException("price");
        currency = clean(currency);
        seller = clean(seller);
        listedAtText = clean(listedAtText);
        ageText = clean(ageText);
        serverId = clean(serverId);
    }

    /**
     * Strips surrounding whitespace and maps null to empty, like ItemShopOffer does.
     */
    private static String clean(String value) { return value == null ? "" : value.strip(); }
}

/*
 * Holds a shop listing's price, currency, seller, listing texts, first and last sighting,
 * observation count and server.
 */
package de.jalvaza.runiclens.protocol.dto;

/** Item-shop listing together with its observation history. */
public record ItemShopOffer(
        String offerKey,
        long price,
        String currency,
        String seller,
        String listedAtText,
        String ageText,
        long firstSeen,
        long lastSeen,
        long observationCount,
        String serverId
) {
    public ItemShopOffer {
        offerKey = clean(offerKey);
        currency = clean(currency);
        seller = clean(seller);
        listedAtText = clean(listedAtText);
        ageText = clean(ageText);
        serverId = clean(serverId);
    }

    /**
     * Also strips surrounding whitespace, so " 5 days " becomes "5 days"; null becomes empty.
     */
    private static String clean(String value) { return value == null ? "" : value.strip(); }
}

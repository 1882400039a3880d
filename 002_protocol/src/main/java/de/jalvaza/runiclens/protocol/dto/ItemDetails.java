/*
 * Pairs an item definition with its sighting history, variant count, servers seen and shop offers.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;

public record ItemDetails(
        ItemDefinition definition,
        long firstSeen,
        long lastSeen,
        long observationCount,
        int variantCount,
        List<String> serversSeen,
        List<ItemShopOffer> shopOffers
) {
    /**
     * Null lists become empty and others unmodifiable copies.
     */
    public ItemDetails {
        serversSeen = serversSeen == null ? List.of() : List.copyOf(serversSeen);
        shopOffers = shopOffers == null ? List.of() : List.copyOf(shopOffers);
    }

    /**
     * Form without shop offers, which become an empty list.
     */
    public ItemDetails(ItemDefinition definition, long firstSeen, long lastSeen, long observationCount,
                       int variantCount, List<String> serversSeen) {
        this(definition, firstSeen, lastSeen, observationCount, variantCount, serversSeen, List.of());
    }
}

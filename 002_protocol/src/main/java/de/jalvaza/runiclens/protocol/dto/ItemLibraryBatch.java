/*
 * Bundles the item definitions, stack observations and shop-offer observations of one inventory
 * opening, with the player, profile, server, inventory kind, opening time and snapshot hash they
 * belong to.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;

public record ItemLibraryBatch(
        int schemaVersion,
        String playerName,
        String profile,
        String serverId,
        String inventoryKind,
        long openedAt,
        String snapshotHash,
        List<ItemDefinition> definitions,
        List<ItemStackObservation> observations,
        List<ItemShopOfferObservation> shopOffers
) {
    /**
     * Null strings and lists become empty and other lists unmodifiable copies, so a batch can be
     * read without null checks.
     */
    public ItemLibraryBatch {
        playerName = playerName == null ? "" : playerName;
        profile = profile == null ? "" : profile;
        serverId = serverId == null ? "" : serverId;
        inventoryKind = inventoryKind == null ? "" : inventoryKind;
        snapshotHash = snapshotHash == null ? "" : snapshotHash;
        definitions = definitions == null ? List.of() : List.copyOf(definitions);
        observations = observations == null ? List.of() : List.copyOf(observations);
        shopOffers = shopOffers == null ? List.of() : List.copyOf(shopOffers);
    }

    /**
     * Form without shop offers, which become an empty list.
     */
    public ItemLibraryBatch(int schemaVersion, String playerName, String profile, String serverId,
                            String inventoryKind, long openedAt, String snapshotHash,
                            List<ItemDefinition> definitions, List<ItemStackObservation> observations) {
        this(schemaVersion, playerName, profile, serverId, inventoryKind, openedAt, snapshotHash,
                definitions, observations, List.of());
    }
}

/*
 * Summarises one library item for a list: keys, name, id, rarity, data quality, whether it has an
 * image, variant count, sighting history and icon hash.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemLibraryEntry(
        String libraryKey,
        String familyKey,
        String displayName,
        String itemId,
        String rarity,
        String dataQuality,
        boolean hasImage,
        int variantCount,
        long firstSeen,
        long lastSeen,
        long observationCount,
        String iconHash
) {}

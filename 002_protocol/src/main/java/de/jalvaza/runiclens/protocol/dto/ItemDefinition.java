/*
 * Describes everything known about one library item: identity keys, names with styling, rarity,
 * lore, tooltip, enchantments, attributes, stack and durability limits, flags, components and
 * hashes for definition, icon and resource pack. The constructor leaves no string or collection
 * field null.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record ItemDefinition(
        int schemaVersion,
        String libraryKey,
        String familyKey,
        String legacyFingerprint,
        String itemId,
        String displayName,
        ItemTextLine styledName,
        String rarity,
        List<ItemTextLine> lore,
        List<ItemTextLine> tooltip,
        List<ItemEnchantment> enchantments,
        List<ItemAttribute> attributes,
        String customModelData,
        int maxStackSize,
        int maxDurability,
        Set<String> flags,
        Map<String, String> components,
        String definitionHash,
        String iconHash,
        String resourcePackHash,
        String dataQuality
) {
    public ItemDefinition {
        libraryKey = clean(libraryKey);
        familyKey = clean(familyKey);
        legacyFingerprint = clean(legacyFingerprint);
        itemId = clean(itemId);
        displayName = clean(displayName);
        // Runs after displayName is cleaned, so a null styledName becomes a plain line of the
        // display name, or of "" when the name was null.
        styledName = styledName == null ? ItemTextLine.plain(displayName) : styledName;
        rarity = clean(rarity);
        lore = lore == null ? List.of() : List.copyOf(lore);
        tooltip = tooltip == null ? List.of() : List.copyOf(tooltip);
        enchantments = enchantments == null ? List.of() : List.copyOf(enchantments);
        attributes = attributes == null ? List.of() : List.copyOf(attributes);
        customModelData = clean(customModelData);
        flags = flags == null ? Set.of() : Set.copyOf(flags);
        components = components == null ? Map.of() : Map.copyOf(components);
        definitionHash = clean(definitionHash);
        iconHash = clean(iconHash);
        resourcePackHash = clean(resourcePackHash);
        // Null or blank defaults to FULL; other values stay as given.
        dataQuality = dataQuality == null || dataQuality.isBlank() ? "FULL" : dataQuality;
    }

    /**
     * Maps null to "", keeping other values, blanks included, unchanged.
     */
    private static String clean(String value) { return value == null ? "" : value; }
}

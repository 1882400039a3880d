/*
 * Tells plain game items apart from server-customised ones. A definition counts as plain only if
 * it is FULL quality, has a real "minecraft:" id, and carries no custom model data, lore, custom
 * components or extra tooltip text. Its item_model must also be missing or equal to the id, and
 * its item_name must be missing or translatable. Any failed test returns false at once.
 */
package de.jalvaza.runiclens.protocol.item;

import de.jalvaza.runiclens.protocol.dto.ItemDefinition;

import java.util.Locale;
import java.util.Set;

/** Trennt echte, serverneutrale Vanilla-Items von angepassten Items. */
public final class ItemLibraryClassification {
    private static final Set<String> CUSTOM_COMPONENTS = Set.of(
            "minecraft:custom_name", "minecraft:custom_data", "minecraft:custom_model_data", "minecraft:profile");

    private ItemLibraryClassification() {}

    /**
     * Null, partial data, ids outside the "minecraft:" namespace and "minecraft:unknown" are never
     * treated as vanilla.
     */
    public static boolean isVanilla(ItemDefinition definition) {
        if (definition == null || !"FULL".equalsIgnoreCase(definition.dataQuality())
                || !definition.itemId().startsWith("minecraft:") || definition.itemId().equals("minecraft:unknown")) {
            return false;
        }
        if (!definition.customModelData().isBlank()
                || definition.lore().stream().anyMatch(line -> !line.text().isBlank())
                || definition.components().keySet().stream().anyMatch(CUSTOM_COMPONENTS::contains)
                || definition.tooltip().stream().anyMatch(line -> {
                    // Tooltip lines are allowed only if blank, equal to the display name or item
                    // id exactly (case-sensitive), or a component counter.
                    String text = line.text().strip();
                    return !text.isBlank() && !text.equals(definition.displayName()) && !text.equals(definition.itemId())
                            && !text.matches("(?i)\\d+\\s+component(?:\\(s\\)|s)?");
                })) return false;
        // Quotes are removed so that a JSON-quoted value such as "\"minecraft:stick\"" compares
        // equal to the id minecraft:stick.
        String model = definition.components().getOrDefault("minecraft:item_model", "").replace("\"", "").strip();
        if (!model.isBlank() && !model.equals(definition.itemId())) return false;
        String itemName = definition.components().getOrDefault("minecraft:item_name", "").toLowerCase(Locale.ROOT);
        // A name given as a translation reference counts as vanilla. Any other nonblank item_name
        // is treated as a literal custom name and rejects the item.
        return itemName.isBlank() || itemName.contains("translation{") || itemName.contains("\"translate\"");
    }
}

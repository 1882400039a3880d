/*
 * Tests the item rules of the protocol's item package on definitions built by the item helper. The
 * rules covered are canonical keys and hashes, privacy sanitizing, parsing of shop listings,
 * duplicate matching, legacy naming and hiding, vanilla classification, and the brown lootbag
 * reward list. Each test checks one rule class through its static methods and needs no shared
 * state.
 */
package de.jalvaza.runiclens.protocol.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemShopOfferObservation;
import de.jalvaza.runiclens.protocol.dto.ItemTextLine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ItemRulesTest {
    /**
     * Only item id, name, lore, components and data quality vary. The name is also the only
     * tooltip line, lore lines become plain text, and the remaining fields are fixed, including a
     * max stack of 64.
     */
    static ItemDefinition item(String itemId, String name, List<String> lore, Map<String, String> components, String quality) {
        return new ItemDefinition(1, "", "", "", itemId, name, null, "COMMON", lore.stream().map(ItemTextLine::plain).toList(),
                List.of(ItemTextLine.plain(name)), List.of(), List.of(), "", 64, 0, Set.of(), components, "", "", "", quality);
    }

    /**
     * After complete, the libraryKey has the form "item-v2:" plus 64 hex digits and ignores extra
     * spacing in name and lore. The definitionHash still differs for the spaced copy. A definition
     * with no lore that was never completed is not valid.
     */
    @Test
    void canonicalKeysIgnoreSpacingButHashesSeeExactText() {
        ItemDefinition first = ItemCanonicalizer.complete(item("minecraft:iron_ore", "Eisenerz", List.of("Ein Erz"), Map.of(), "FULL"));
        ItemDefinition spaced = ItemCanonicalizer.complete(item("minecraft:iron_ore", "  Eisenerz ", List.of("Ein  Erz"), Map.of(), "FULL"));
        assertTrue(first.libraryKey().matches("item-v2:[0-9a-f]{64}"));
        assertEquals(first.libraryKey(), spaced.libraryKey());
        assertNotEquals(first.definitionHash(), spaced.definitionHash());
        assertTrue(ItemCanonicalizer.valid(first));
        assertFalse(ItemCanonicalizer.valid(item("minecraft:iron_ore", "Eisenerz", List.of(), Map.of(), "FULL")));
    }

    /**
     * The coordinate triple in the lore is replaced by "[entfernt]", the custom data component is
     * dropped, and the legacy fingerprint becomes item id, colon and the lower-cased name with
     * spaces turned into underscores.
     */
    @Test
    void privacyRemovesAnchorCoordinatesJvmHashesAndRegistryMarkers() {
        ItemDefinition anchor = ItemPrivacyNormalizer.sanitize(item("minecraft:compass", "Teleportanker Nord",
                List.of("Ziel: (12, 64, -300)"), Map.of("minecraft:custom_data", "{pos:[1, 2, 3]}"), "FULL"));
        assertEquals("Ziel: [entfernt]", anchor.lore().getFirst().text());
        assertEquals("minecraft:compass:teleportanker_nord", anchor.legacyFingerprint());
        assertFalse(anchor.components().containsKey("minecraft:custom_data"));
        // The hex after "@" becomes "instance", and everything from " | " on is cut away.
        assertEquals("Foo@instance]", ItemPrivacyNormalizer.sanitizeIdentityText("Foo@1a2b3c]"));
        assertEquals("Runenstein", ItemPrivacyNormalizer.sanitizeIdentityText("Runenstein | #ab_1 Registry"));
        ItemDefinition plain = item("minecraft:stone", "Stein", List.of("x: 5"), Map.of(), "FULL");
        // With nothing to remove, sanitize returns the same instance; "x: 5" is not treated as
        // coordinates.
        assertSame(plain, ItemPrivacyNormalizer.sanitize(plain));
    }

    @Test
    void shopListingBecomesAnOfferAndAShopFreeDefinition() {
        ItemDefinition listed = item("minecraft:diamond_sword", "Runenklinge",
                List.of("Scharf", "Preis: 1.250 Sparks", "Verkäufer: Steve_01", "Eingestellt am: 01.05.2025"), Map.of(), "FULL");
        // The boolean is false, so the listing is recognized from its lore lines alone. "1.250" is
        // read with the dot as a thousands separator, giving 1250. The definition keeps only the
        // non-shop lore "Scharf", is marked SHOP_DERIVED and shares its libraryKey with the offer.
        ItemShopListingParser.Parsed parsed = ItemShopListingParser.parse(listed, false, 5L, "server-2");
        ItemShopOfferObservation offer = parsed.offer().orElseThrow();
        assertEquals(1250L, offer.price());
        assertEquals("Steve_01", offer.seller());
        assertEquals("01.05.2025", offer.listedAtText());
        assertEquals("SHOP_DERIVED", parsed.definition().dataQuality());
        assertEquals(List.of("Scharf"), parsed.definition().lore().stream().map(ItemTextLine::text).toList());
        assertEquals(offer.libraryKey(), parsed.definition().libraryKey());
        // Price and seller without a shop screen or date is no listing.
        ItemDefinition priced = item("minecraft:diamond_sword", "Runenklinge", List.of("Preis: 5 Sparks", "Verkäufer: Steve_01"), Map.of(), "FULL");
        assertTrue(ItemShopListingParser.parse(priced, false, 5L, "s").offer().isEmpty());
        // The boolean flag alone is enough to turn price and seller lines into an offer.
        assertTrue(ItemShopListingParser.parse(priced, true, 5L, "s").offer().isPresent());
        // Words that only hold "age" or "date" are no age or date line and stay in the lore.
        ItemDefinition stats = item("minecraft:diamond_sword", "Runenklinge",
                List.of("Damage: 12", "Update 2: schärfer", "Preis: 5 Sparks", "Verkäufer: Steve_01"), Map.of(), "FULL");
        assertTrue(ItemShopListingParser.parse(stats, false, 5L, "s").offer().isEmpty());
        // Only the price and seller lines are removed from the definition; "Damage" and "Update 2"
        // stay.
        assertEquals(List.of("Damage: 12", "Update 2: schärfer"), ItemShopListingParser.parse(stats, true, 5L, "s")
                .definition().lore().stream().map(ItemTextLine::text).toList());
    }

    @Test
    void duplicatesNeedTheSameNameAndLevelAndLegacyPlaceholdersPair() {
        // Names match regardless of case and spacing, but a different level number or different
        // lore prevents a match. A LEGACY_PARTIAL entry with an unknown id and no lore still
        // matches the full definition by name.
        ItemDefinition full = item("minecraft:iron_sword", "Klinge Stufe 3", List.of("Scharf"), Map.of(), "FULL");
        assertTrue(ItemDuplicateMatcher.compatible(full, item("minecraft:iron_sword", "klinge  stufe 3", List.of("Scharf"), Map.of(), "FULL")));
        assertFalse(ItemDuplicateMatcher.compatible(full, item("minecraft:iron_sword", "Klinge Stufe 4", List.of("Scharf"), Map.of(), "FULL")));
        assertFalse(ItemDuplicateMatcher.compatible(full, item("minecraft:iron_sword", "Klinge Stufe 3", List.of("Stumpf"), Map.of(), "FULL")));
        assertTrue(ItemDuplicateMatcher.compatible(full, item("unknown", "Klinge Stufe 3", List.of(), Map.of(), "LEGACY_PARTIAL")));
        ItemDefinition legacy = new ItemDefinition(1, "", "", "", "unknown", "Klinge Stufe 3", null, "", List.of(), List.of(), List.of(),
                List.of(), "", 0, 0, Set.of("legacy"), Map.of(), "", "", "", "LEGACY_PARTIAL");
        // A legacy placeholder pairs with a full definition but not with itself.
        assertTrue(ItemDuplicateMatcher.legacyPlaceholderCandidate(legacy, full));
        assertFalse(ItemDuplicateMatcher.legacyPlaceholderCandidate(legacy, legacy));
    }

    @Test
    void legacyItemsAreMarkedAndLuckyDropsHidden() {
        // Both the id and the name identify a lucky drop, which is hidden by default.
        assertTrue(LegacyItemPolicy.hiddenByDefault("lucky_drop", "event:lucky_drop", "Lucky Drop"));
        assertEquals("Lucky Drop (Legacy)", LegacyItemPolicy.displayName("lucky_drop", "", "Lucky Drop"));
        // The misspelled name gets the "(Legacy)" suffix while the correct spelling does not.
        assertEquals("Verottetes Fleisch (Legacy)", LegacyItemPolicy.displayName("x", "", "Verottetes Fleisch"));
        assertEquals("Verrottetes Fleisch", LegacyItemPolicy.displayName("x", "", "Verrottetes Fleisch"));
        assertFalse(LegacyItemPolicy.hiddenByDefault("eisenerz", "", "Eisenerz"));
    }

    @Test
    void onlyUnchangedGameItemsAreVanilla() {
        // This stone carries only an item_name translation component plus generated tooltip lines,
        // and it still counts as vanilla.
        ItemDefinition stone = new ItemDefinition(1, "k", "", "", "minecraft:stone", "Stone", null, "COMMON", List.of(),
                List.of(ItemTextLine.plain("Stone"), ItemTextLine.plain("minecraft:stone"), ItemTextLine.plain("2 component(s)")),
                List.of(), List.of(), "", 64, 0, Set.of(), Map.of("minecraft:item_name", "translation{key='block.minecraft.stone'}"),
                "", "", "", "FULL");
        assertTrue(ItemLibraryClassification.isVanilla(stone));
        // Lore, a custom name, or SHOP_DERIVED quality each make the item non-vanilla.
        assertFalse(ItemLibraryClassification.isVanilla(item("minecraft:stone", "Stone", List.of("Von Steve"), Map.of(), "FULL")));
        assertFalse(ItemLibraryClassification.isVanilla(item("minecraft:stone", "Stone", List.of(), Map.of("minecraft:custom_name", "x"), "FULL")));
        assertFalse(ItemLibraryClassification.isVanilla(item("minecraft:stone", "Stone", List.of(), Map.of(), "SHOP_DERIVED")));
    }

    @Test
    void brownLootbagRewardsAreAnExplicitList() {
        // The colour code prefix in the name does not prevent recognition of the bag.
        assertTrue(BrownLootbagCatalog.isBrownBag("§6Brauner Lootbag"));
        assertTrue(BrownLootbagCatalog.allows("lucky shard"));
        // A lower-case name and a "ü" written as u plus a combining diaeresis are both accepted,
        // while "Erde" is not on the list.
        assertTrue(BrownLootbagCatalog.allows("Ru\u0308stungsorb"));
        assertFalse(BrownLootbagCatalog.allows("Erde"));
    }
}

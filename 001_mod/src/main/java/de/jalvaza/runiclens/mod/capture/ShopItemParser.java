/*
 * Decides whether an open screen looks like a shop and hands item definitions to
 * ItemShopListingParser. The parser's result is repacked into this package's Parsed record.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemShopOfferObservation;
import de.jalvaza.runiclens.protocol.item.ItemShopListingParser;

import java.util.Optional;

/**
 * Facade for the shared item-shop listing parser.
 */
final class ShopItemParser {
    /**
     * Title and screen class are joined, normalized word-wise, and searched for any of several
     * English or German shop-related substrings. A match anywhere in either part counts.
     */
    boolean isShopScreen(String title, String screenClass) {
        String value = normalize(title + " " + screenClass);
        return value.contains("shop")
            || value.contains("markt")
            || value.contains("market")
            || value.contains("handel")
            || value.contains("auction")
            || value.contains("auktion")
            || value.contains("börse")
            || value.contains("boerse")
            || value.contains("verkauf");
    }

    /**
     * An empty offer means no shop offer was parsed; the definition is returned either way.
     */
    Parsed parse(ItemDefinition supplied, boolean shopScreen, long observedAt, String serverId) {
        ItemShopListingParser.Parsed parsed = ItemShopListingParser.parse(
            supplied,
            shopScreen,
            observedAt,
            serverId);
        return new Parsed(parsed.definition(), parsed.offer());
    }

    private static String normalize(String value) {
        return CaptureTextNormalizer.words(value);
    }

    record Parsed(ItemDefinition definition, Optional<ItemShopOfferObservation> offer) {
    }
}

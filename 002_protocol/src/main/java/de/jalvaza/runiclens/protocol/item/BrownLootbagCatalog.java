/*
 * Recognises the brown lootbag and the rewards allowed from it by comparing names in a normalised
 * form. Both the fixed reward list and incoming names pass through the same normalisation. Colour
 * codes, case, spacing and punctuation therefore do not affect a match.
 */
package de.jalvaza.runiclens.protocol.item;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Explizite Whitelist der loggbaren Brauner-Lootbag-Belohnungen. */
public final class BrownLootbagCatalog {
    public static final String MOB_KEY = "dropitem:brauner_lootbag";

    public static final Set<String> REWARDS = Set.of(
            "Combatfrucht", "Craftingfrucht", "Farmingfrucht", "Fishingfrucht", "Foragingfrucht", "Magicfrucht",
            "Miningfrucht", "Erdschwert", "Feuerschwert", "Luftschwert", "Wasserschwert", "Fleischiges Tierfutter",
            "Pflanzliches Tierfutter", "Rüstungsorb", "Schadensorb", "Lebensorb", "Kritischer Trefferchancenorb",
            "Lucky Shard", "Jackpot Ticket"
    );

    /**
     * Built from REWARDS during static initialisation. REWARDS must stay declared above this
     * field, or it would still be null when this stream runs.
     */
    private static final Set<String> NORMALIZED = REWARDS.stream()
            .map(BrownLootbagCatalog::normalize)
            .collect(Collectors.toUnmodifiableSet());

    private BrownLootbagCatalog() {}

    public static boolean isBrownBag(String name) {
        // For example, "§6Brauner Lootbag!" normalises to "braunerlootbag" and matches.
        return normalize(name).equals("braunerlootbag");
    }

    public static boolean allows(String name) {
        // For example, "§aLucky-Shard" becomes "luckyshard", which is in the set. A null name
        // normalises to "" and is never allowed.
        return NORMALIZED.contains(normalize(name));
    }

    /**
     * Steps run in order: NFC composition so umlauts compare equal however they were encoded,
     * removal of lower-case § formatting codes, lowercasing, then removal of everything except
     * Unicode letters and digits.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFC)
                .replaceAll("§[0-9a-fk-or]", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]", "");
    }
}

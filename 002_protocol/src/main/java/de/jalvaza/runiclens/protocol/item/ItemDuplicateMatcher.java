/*
 * Decides whether two item records could describe the same item. It compares normalised names,
 * ids, rarity, model data and any level number found in their text. Records of partial quality, or
 * with an unknown item id, get looser rules. compatible() tries an ordered series of checks: it
 * rejects on the first hard mismatch and accepts as soon as a strong signal agrees.
 * legacyPlaceholderCandidate() separately pairs a legacy placeholder record with a full record.
 * Every check runs through the same normalize(), so case and spacing never cause a mismatch.
 */
package de.jalvaza.runiclens.protocol.item;

import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemTextLine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Entscheidet konservativ, ob zwei Item-Datensätze dasselbe Item beschreiben können. */
public final class ItemDuplicateMatcher {
    /**
     * Matches "level", "lvl" or "stufe" in any case, then an optional ":" or "+", then a number.
     * "Lvl: 12" yields "12" and "Stufe+3" yields "3". "Level 5a" does not match, because the
     * closing \b needs a non-word character after the digits.
     */
    private static final Pattern LEVEL = Pattern.compile("(?iu)\\b(?:level|lvl|stufe)\\s*[:+]?\\s*(\\d+)\\b");

    private ItemDuplicateMatcher() {}

    /**
     * Order matters: the hard rejections on id, name, rarity, model data and level come first.
     * Partial records with an unknown id are accepted before enchantments are even compared. A
     * matching item model then accepts before the size and text checks.
     */
    public static boolean compatible(ItemDefinition left, ItemDefinition right) {
        if (left == null || right == null) return false;
        // Partial if either side is anything other than "FULL", case-insensitive.
        boolean partial = !"FULL".equalsIgnoreCase(left.dataQuality()) || !"FULL".equalsIgnoreCase(right.dataQuality());
        boolean legacyUnknownIdentity = unknownItemId(normalize(left.itemId())) || unknownItemId(normalize(right.itemId()));
        // Blank or "unknown" ids, and blank, "unknown", "-" or "–" rarities, act as wildcards. The
        // display names must match after normalisation.
        if (!compatibleItemId(left.itemId(), right.itemId()) || !same(left.displayName(), right.displayName())
                || !compatibleRarity(left.rarity(), right.rarity())
                || !compatibleOptional(left.customModelData(), right.customModelData())) return false;
        String leftLevel = levelDiscriminator(left);
        String rightLevel = levelDiscriminator(right);
        // Any difference in level rejects. This includes a record with "Level 5" against one with
        // no level number at all.
        if (!leftLevel.equals(rightLevel) && (!leftLevel.isBlank() || !rightLevel.isBlank())) return false;
        if (partial && legacyUnknownIdentity) return true;
        // Enchantments and attributes must be exactly equal, even for partial records.
        if (!left.enchantments().equals(right.enchantments()) || !left.attributes().equals(right.attributes())) return false;
        // For partial records, flag sets may differ as long as one contains the other. For
        // example, {legacy} against {legacy, glint} passes.
        if (!left.flags().equals(right.flags())
                && (!partial || (!left.flags().containsAll(right.flags()) && !right.flags().containsAll(left.flags())))) return false;

        String leftModel = stableModel(left);
        String rightModel = stableModel(right);
        // A shared nonblank minecraft:item_model value is taken as proof on its own and skips the
        // size, durability and text comparisons.
        if (!leftModel.isBlank() && leftModel.equals(rightModel)) return true;

        // Werte von 0 oder kleiner gelten als unbekannt und passen zu jedem konkreten Wert.
        if (!compatibleUnknownNumber(left.maxStackSize(), right.maxStackSize())
                || !compatibleUnknownNumber(left.maxDurability(), right.maxDurability())) return false;

        Set<String> leftText = semanticText(left);
        Set<String> rightText = semanticText(right);
        // Identical text sets match. Partial records also match when one text set contains the
        // other, for example lore {a} against {a, b}.
        if (leftText.equals(rightText)) return true;
        return partial && (leftText.containsAll(rightText) || rightText.containsAll(leftText));
    }

    /**
     * Accepts only when exactly one side is a legacy placeholder and the other is FULL. If both
     * are placeholders, the "complete" side is not FULL and the result is false. Unlike
     * compatible(), a missing level number on either side is accepted here.
     */
    public static boolean legacyPlaceholderCandidate(ItemDefinition left, ItemDefinition right) {
        if (left == null || right == null || !same(left.displayName(), right.displayName())) return false;
        ItemDefinition legacy = legacyPlaceholder(left) ? left : (legacyPlaceholder(right) ? right : null);
        ItemDefinition complete = legacy == left ? right : (legacy == right ? left : null);
        if (legacy == null || complete == null || !"FULL".equalsIgnoreCase(complete.dataQuality())) return false;
        String leftLevel = levelDiscriminator(left);
        String rightLevel = levelDiscriminator(right);
        return leftLevel.isBlank() || rightLevel.isBlank() || leftLevel.equals(rightLevel);
    }

    /**
     * A placeholder is a non-FULL record with an unknown item id and a "legacy" flag.
     */
    private static boolean legacyPlaceholder(ItemDefinition value) {
        return !"FULL".equalsIgnoreCase(value.dataQuality()) && unknownItemId(normalize(value.itemId())) && value.flags().contains("legacy");
    }

    /**
     * Takes the normalised, nonblank lore and tooltip lines in one set, minus the display name, so
     * a tooltip that only repeats the name does not count as text.
     */
    private static Set<String> semanticText(ItemDefinition value) {
        Set<String> result = new LinkedHashSet<>();
        add(result, value.lore());
        add(result, value.tooltip());
        result.remove(normalize(value.displayName()));
        return result;
    }

    private static void add(Set<String> target, List<ItemTextLine> lines) {
        for (ItemTextLine line : lines) {
            String text = normalize(line.text());
            if (!text.isBlank()) target.add(text);
        }
    }

    /**
     * Searches the display name first, then lore, then tooltip, and returns the first number
     * found, or "" if none is found.
     */
    private static String levelDiscriminator(ItemDefinition value) {
        List<String> candidates = new ArrayList<>();
        candidates.add(value.displayName());
        value.lore().forEach(line -> candidates.add(line.text()));
        value.tooltip().forEach(line -> candidates.add(line.text()));
        for (String candidate : candidates) {
            Matcher matcher = LEVEL.matcher(candidate == null ? "" : candidate);
            if (matcher.find()) return matcher.group(1);
        }
        return "";
    }

    private static boolean same(String left, String right) {
        return normalize(left).equals(normalize(right));
    }

    private static boolean compatibleItemId(String left, String right) {
        String a = normalize(left); String b = normalize(right);
        return a.equals(b) || unknownItemId(a) || unknownItemId(b);
    }

    private static boolean unknownItemId(String value) {
        return value.isBlank() || value.equals("unknown") || value.equals("minecraft:unknown");
    }

    private static boolean compatibleRarity(String left, String right) {
        String a = normalize(left); String b = normalize(right);
        return a.equals(b) || unknownRarity(a) || unknownRarity(b);
    }

    private static boolean unknownRarity(String value) {
        return value.isBlank() || value.equals("unknown") || value.equals("-") || value.equals("–");
    }

    private static boolean compatibleOptional(String left, String right) {
        String a = normalize(left); String b = normalize(right);
        return a.isBlank() || b.isBlank() || a.equals(b);
    }

    /**
     * For example, 64 against 0 passes, and 64 against 16 fails.
     */
    private static boolean compatibleUnknownNumber(int left, int right) {
        return left <= 0 || right <= 0 || left == right;
    }

    /**
     * Looks for the first component whose normalised key is "minecraft:item_model" and returns its
     * normalised value, or "" if there is none.
     */
    private static String stableModel(ItemDefinition value) {
        String model = value.components().entrySet().stream()
                .filter(entry -> normalize(entry.getKey()).equals("minecraft:item_model"))
                .map(Map.Entry::getValue).findFirst().orElse("");
        return normalize(model);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}

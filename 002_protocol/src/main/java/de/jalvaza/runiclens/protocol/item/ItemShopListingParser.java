/*
 * Separates shop-listing data (a price in Sparks, seller, listing date and age) from an item's
 * identity. parse reads tooltip and lore lines, keeps the first match for each field, and treats
 * the item as a listing only when it has a price and a seller plus a shop screen, a date or an
 * age. For a listing, it removes the offer lines together with adjoining blank or separator lines.
 * It then strips shop keys from the custom_data component, rewrites the lore component and
 * rebuilds the definition through ItemCanonicalizer.complete. repairKnownListing applies the same
 * custom_data stripping to stored definitions without producing an offer.
 */
package de.jalvaza.runiclens.protocol.item;

import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemShopOfferObservation;
import de.jalvaza.runiclens.protocol.dto.ItemTextLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Isoliert Marktplatzmetadaten von der semantischen Identität eines Items.
 *
 * <p>Verkaufsdaten werden als eigene Angebotsbeobachtung geliefert und aus Lore, Tooltip
 * und Custom-Data der Item-Definition entfernt.</p>
 */
public final class ItemShopListingParser {
    /**
     * Optional label, then group 1 as a digit run that may contain spaces, dots, commas or
     * apostrophes, optional star symbols, then "spark" or "sparks"; "Preis: 1.250 ✦ Sparks" yields
     * group 1 "1.250 " and the price 1250.
     */
    private static final Pattern PRICE = Pattern.compile(
            "(?iu)(?:(?:preis|price|kosten|cost)\\s*[:=+\\-]?\\s*)?([0-9][0-9 .,'’]*)"
                    + "(?:\\s*[✨✦✧⭐*]+\\s*)*(sparks?)\\b");
    /**
     * A label, then an optional quote and a 3 to 16 character ASCII name as group 1; it is used
     * with lookingAt on stripped text, so the label has to open the line, and a plain "von" also
     * counts.
     */
    private static final Pattern SELLER = Pattern.compile(
            "(?iu)(?:verkäufer|verkaeufer|seller|angebot\\s+von|angeboten\\s+von|von)\\s*[:=+\\-]?\\s*"
                    + "[\"'„“]?([A-Za-z0-9_]{3,16})\\b[\"'„“]?");
    /**
     * A date label taken as a whole word; group 1 is the rest of the line.
     */
    private static final Pattern LISTED = Pattern.compile(
            "(?iu)\\b(?:datum|date|eingestellt\\s+am|gelistet\\s+am|seit)\\b\\s*[:=+\\-]?\\s*(.+)$");
    /**
     * Group 1 holds the value after an "Alter" or "age" label, taken only as whole words, so
     * "Damage" is no age. Group 2 holds a whole line starting with "vor".
     */
    private static final Pattern AGE = Pattern.compile(
            "(?iu)\\b(?:alter(?:\\s+in\\s+tagen)?|age)\\b\\s*[:=+\\-]?\\s*(.+)$|^\\s*(vor\\s+.+)$");
    /**
     * A line made only of three or more whitespace, dash, box-drawing, dot, star or tilde
     * characters.
     */
    private static final Pattern SEPARATOR = Pattern.compile(
            "^[\\s─━═—–_\\-·•*~]{3,}$");

    private ItemShopListingParser() {}

    public static Parsed parse(ItemDefinition supplied, boolean shopScreen, long observedAt, String serverId) {
        // Null input gives no definition, no offer and listing false.
        if (supplied == null) return new Parsed(null, Optional.empty(), false);

        // Tooltip comes before lore, so a value found in the tooltip wins.
        List<ItemTextLine> all = new ArrayList<>(supplied.tooltip());
        all.addAll(supplied.lore());
        long price = -1L;
        String seller = "", listed = "", age = "";
        for (ItemTextLine line : all) {
            String text = line == null ? "" : line.text();
            Matcher priceMatcher = PRICE.matcher(text);
            // Only the first price is kept, with every non-digit dropped; a number too large for a
            // long leaves -1, so later lines can still provide a price.
            if (price < 0L && priceMatcher.find()) {
                String digits = priceMatcher.group(1).replaceAll("[^0-9]", "");
                if (!digits.isBlank()) try { price = Long.parseLong(digits); }
                catch (NumberFormatException ignored) { price = -1L; }
            }
            Matcher sellerMatcher = SELLER.matcher(text.strip());
            if (seller.isBlank() && sellerMatcher.lookingAt()) seller = sellerMatcher.group(1);
            Matcher listedMatcher = LISTED.matcher(text);
            if (listed.isBlank() && listedMatcher.find()) listed = listedMatcher.group(1).strip();
            Matcher ageMatcher = AGE.matcher(text);
            if (age.isBlank() && ageMatcher.find()) {
                // Group 1 is set for a labelled age, otherwise group 2 for a line starting with
                // "vor".
                age = (ageMatcher.group(1) == null ? ageMatcher.group(2) : ageMatcher.group(1)).strip();
            }
        }
        // Price and seller on an ordinary tooltip with no shop screen, date or age do not make a
        // listing; the supplied definition is then returned unchanged.
        boolean listing = price >= 0L && !seller.isBlank()
                && (shopScreen || !age.isBlank() || !listed.isBlank());
        if (!listing) return new Parsed(supplied, Optional.empty(), false);

        List<ItemTextLine> tooltip = cleanLines(supplied.tooltip());
        List<ItemTextLine> lore = cleanLines(supplied.lore());
        Map<String, String> components = new TreeMap<>(supplied.components());
        // The lore component is rewritten as JSON only when lines were removed and the component
        // exists.
        if (!lore.equals(supplied.lore()) && components.containsKey("minecraft:lore")) {
            components.put("minecraft:lore", ProtocolJson.gson().toJson(lore));
        }
        components.computeIfPresent("minecraft:custom_data",
                (ignored, value) -> cleanShopData(value));

        // Library and family keys, definition hash and icon hash are passed blank to
        // ItemCanonicalizer.complete, and the result is marked "SHOP_DERIVED".
        ItemDefinition base = ItemCanonicalizer.complete(new ItemDefinition(
                supplied.schemaVersion(), "", "", supplied.legacyFingerprint(), supplied.itemId(),
                supplied.displayName(), supplied.styledName(), supplied.rarity(), lore, tooltip,
                supplied.enchantments(), supplied.attributes(), supplied.customModelData(),
                supplied.maxStackSize(), supplied.maxDurability(), supplied.flags(), components,
                "", "", supplied.resourcePackHash(), "SHOP_DERIVED"));
        // The offer takes its library key from the completed definition; the currency is fixed as
        // "Sparks".
        ItemShopOfferObservation offer = new ItemShopOfferObservation(base.libraryKey(), price,
                "Sparks", seller, listed, age, observedAt, serverId);
        return new Parsed(base, Optional.of(offer), true);
    }

    /** Entfernt Shopfelder aus bereits gespeicherten Custom-Data-Komponenten, ohne eine Beobachtung zu erzeugen. */
    public static ItemDefinition repairKnownListing(ItemDefinition source) {
        // Acts only when custom_data is a well-formed object with top-level "price" and "seller"
        // keys. Unlike parse, lore and tooltip lines stay as they are, and the icon hash is kept.
        String data = source.components().get("minecraft:custom_data");
        List<String> fields = topLevelFields(data);
        if (fields == null || fields.stream().noneMatch(field -> fieldKey(field).equals("price"))
                || fields.stream().noneMatch(field -> fieldKey(field).equals("seller"))) {
            return source;
        }
        String cleaned = cleanShopData(data);
        if (data.equals(cleaned)) return source;
        Map<String, String> components = new TreeMap<>(source.components());
        components.put("minecraft:custom_data", cleaned);
        if (components.containsKey("minecraft:lore")) {
            components.put("minecraft:lore", ProtocolJson.gson().toJson(source.lore()));
        }
        return ItemCanonicalizer.complete(new ItemDefinition(
                source.schemaVersion(), "", "", source.legacyFingerprint(), source.itemId(),
                source.displayName(), source.styledName(), source.rarity(), source.lore(),
                source.tooltip(), source.enchantments(), source.attributes(),
                source.customModelData(), source.maxStackSize(), source.maxDurability(),
                source.flags(), components, "", source.iconHash(), source.resourcePackHash(),
                "SHOP_DERIVED"));
    }

    /**
     * Removes top-level fields with shop keys, compared case-sensitively; nested keys stay. A
     * value that is not a balanced object, or that has no shop key, comes back as it was.
     * "{price:5,seller:'Abc',rarity:2}" gives "{rarity:2}".
     */
    static String cleanShopData(String value) {
        List<String> fields = topLevelFields(value);
        if (fields == null) return value;
        Set<String> shopKeys = Set.of("price", "seller", "menu", "age",
                "listed_at", "listedAt", "shop_price", "shop_seller");
        if (!fields.removeIf(field -> shopKeys.contains(fieldKey(field)))) return value;
        return "{" + String.join(",", fields) + "}";
    }

    /**
     * The text before the first colon, trimmed, minus one pair of matching quotes, so "\"price\":
     * 5" gives "price"; a field without a colon gives "", which matches no shop key.
     */
    private static String fieldKey(String field) {
        int colon = field.indexOf(':');
        if (colon < 0) return "";
        String key = field.substring(0, colon).strip();
        if (key.length() > 1 && (key.startsWith("\"") && key.endsWith("\"")
                || key.startsWith("'") && key.endsWith("'"))) {
            return key.substring(1, key.length() - 1);
        }
        return key;
    }

    /**
     * Splits between the outer braces at commas that sit at depth 0 and outside quotes, with
     * backslash escapes honoured inside quotes. Braces and brackets share one depth counter.
     * Returns null if the value is not wrapped in braces, if the depth goes below zero, or if a
     * quote or bracket is still open at the end; "{}" yields one empty field.
     */
    private static List<String> topLevelFields(String value) {
        if (value == null || !value.startsWith("{") || !value.endsWith("}")) return null;
        List<String> fields = new ArrayList<>();
        int start = 1;
        int depth = 0;
        char quote = 0;
        boolean escaped = false;
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (quote != 0) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (--depth < 0) return null;
            } else if (c == ',' && depth == 0) {
                fields.add(value.substring(start, i));
                start = i + 1;
            }
        }
        if (quote != 0 || depth != 0) return null;
        fields.add(value.substring(start, value.length() - 1));
        return fields;
    }

    /**
     * Marks each offer line and the runs of blank or separator lines directly before and after it,
     * stopping at the first other line. ["Schwert", "", "Preis: 5 Sparks", "Verkäufer: Abc",
     * "---", "Lore"] leaves ["Schwert", "Lore"].
     */
    private static List<ItemTextLine> cleanLines(List<ItemTextLine> lines) {
        boolean[] remove = new boolean[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            if (!offerMetadata(lines.get(i).text())) continue;
            remove[i] = true;
            // Direkt angrenzende Leer- und Trennzeilen mitentfernen; sonstige Lore-Absätze bleiben erhalten.
            for (int direction : new int[]{-1, 1}) {
                for (int j = i + direction; j >= 0 && j < lines.size(); j += direction) {
                    String text = lines.get(j).text();
                    if (text.isBlank() || SEPARATOR.matcher(text).matches()) {
                        remove[j] = true;
                    } else {
                        break;
                    }
                }
            }
        }
        List<ItemTextLine> result = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (!remove[i]) result.add(lines.get(i));
        }
        return List.copyOf(result);
    }

    /**
     * Any one of the four patterns is enough, even when parse took that field's value from a
     * different line.
     */
    private static boolean offerMetadata(String text) {
        return text != null && !text.isBlank()
                && (PRICE.matcher(text).find() || SELLER.matcher(text.strip()).lookingAt()
                || LISTED.matcher(text).find() || AGE.matcher(text).find());
    }

    public record Parsed(ItemDefinition definition, Optional<ItemShopOfferObservation> offer,
                         boolean listing) {}
}

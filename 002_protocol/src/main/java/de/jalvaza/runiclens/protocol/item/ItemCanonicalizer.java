/*
 * Derives stable content hashes for item definitions. complete() first passes the input through
 * ItemPrivacyNormalizer.sanitize. It then computes three SHA-256 values from it: a family key from
 * the normalised id, name and model data; an identity key from a case- and whitespace-insensitive
 * JSON view; and a definition hash from an exact JSON view. It returns a new ItemDefinition
 * carrying them. valid() reruns complete() and compares the results against the stored keys. Keys
 * are ordered through TreeMap and the lists are sorted, so the JSON, and therefore each hash, does
 * not depend on input order.
 */
package de.jalvaza.runiclens.protocol.item;

import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemTextLine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class ItemCanonicalizer {
    private ItemCanonicalizer() {}

    /**
     * The returned definition keeps every sanitised field, raises the schema version to at least
     * 1, and replaces the two key fields and the definition hash with freshly computed values.
     */
    public static ItemDefinition complete(ItemDefinition source) {
        source = ItemPrivacyNormalizer.sanitize(source);
        // The three parts are joined with newlines so that neighbouring values cannot run
        // together. For example, id "a" and name "bc" give a different input from id "ab" and name
        // "c".
        String family = "family-v2:" + sha256(normalize(source.itemId()) + "\n" + normalize(source.displayName()) + "\n"
                + normalize(source.customModelData()));
        // Exact hash: any change in case, spacing, text-line formatting or component value changes
        // it.
        String definition = sha256(canonicalJson(source));
        // Looser hash: normalised strings and blank-free text lines. Two items that differ only in
        // letter case or spacing of their text share this key, which becomes the "item-v2:"
        // library key.
        String identity = sha256(identityJson(source));
        return new ItemDefinition(Math.max(1, source.schemaVersion()), "item-v2:" + identity, family,
                source.legacyFingerprint(), source.itemId(), source.displayName(), source.styledName(),
                source.rarity(), source.lore(), source.tooltip(), source.enchantments(), source.attributes(),
                source.customModelData(), source.maxStackSize(), source.maxDurability(), source.flags(), source.components(),
                definition, source.iconHash(), source.resourcePackHash(), source.dataQuality());
    }

    /**
     * A null value, or one with a blank item id or library key, fails. Otherwise the value is
     * valid only when recomputing from its own fields reproduces both its library key and its
     * definition hash.
     */
    public static boolean valid(ItemDefinition value) {
        if (value == null || value.itemId().isBlank() || value.libraryKey().isBlank()) {
            return false;
        }
        ItemDefinition computed = complete(value);
        return computed.libraryKey().equals(value.libraryKey())
                && computed.definitionHash().equals(value.definitionHash());
    }

    /**
     * TreeMap sorts the keys, so Gson always writes the fields in the same order.
     */
    private static String canonicalJson(ItemDefinition source) {
        Map<String, Object> data = new TreeMap<>();
        data.put("schema", Math.max(1, source.schemaVersion()));
        data.put("itemId", source.itemId());
        data.put("displayName", source.displayName());
        data.put("styledName", source.styledName());
        data.put("rarity", source.rarity());
        data.put("lore", source.lore());
        data.put("tooltip", source.tooltip());
        data.put("enchantments", source.enchantments());
        data.put("attributes", source.attributes());
        data.put("customModelData", source.customModelData());
        data.put("maxStackSize", source.maxStackSize());
        data.put("maxDurability", source.maxDurability());
        // Flags are sorted, so the same flags in a different order hash the same.
        data.put("flags", source.flags().stream().sorted().toList());
        // Components are copied into a TreeMap for the same reason: a sorted key order regardless
        // of the source map's iteration order.
        data.put("components", new TreeMap<>(source.components()));
        data.put("dataQuality", source.dataQuality());
        return ProtocolJson.gson().toJson(data);
    }

    /**
     * Unlike canonicalJson, this view leaves out styledName, components and dataQuality, and
     * normalises text. Items that differ only in those fields or in formatting share an identity.
     */
    private static String identityJson(ItemDefinition source) {
        Map<String, Object> data = new TreeMap<>();
        data.put("itemId", normalize(source.itemId()));
        data.put("displayName", normalize(source.displayName()));
        data.put("rarity", normalize(source.rarity()));
        data.put("lore", textIdentity(source.lore()));
        data.put("tooltip", textIdentity(source.tooltip()));
        // Each enchantment becomes [id, level, name] and the entries are sorted, so their input
        // order does not affect the key.
        data.put("enchantments", source.enchantments().stream()
                .map(value -> List.of(normalize(value.id()), value.level(), normalize(value.displayName())))
                .sorted(ItemCanonicalizer::compare).toList());
        data.put("attributes", source.attributes().stream()
                .map(value -> List.of(normalize(value.id()), normalize(value.amount()),
                        normalize(value.operation()), normalize(value.slot()), normalize(value.displayName())))
                .sorted(ItemCanonicalizer::compare).toList());
        data.put("customModelData", normalize(source.customModelData()));
        data.put("maxStackSize", source.maxStackSize());
        data.put("maxDurability", source.maxDurability());
        data.put("flags", source.flags().stream().map(ItemCanonicalizer::normalize).sorted().toList());
        return ProtocolJson.gson().toJson(data);
    }

    /**
     * Keeps only the normalised text of each line, dropping blank lines, so empty spacer lines do
     * not affect identity.
     */
    private static List<String> textIdentity(List<ItemTextLine> lines) {
        return lines.stream().map(line -> normalize(line.text())).filter(value -> !value.isBlank()).toList();
    }

    /**
     * Orders by the list's string form. This only needs to be deterministic, not numeric: "[a,
     * 10]" sorts before "[a, 9]".
     */
    private static int compare(List<?> left, List<?> right) {
        return left.toString().compareTo(right.toString());
    }

    /**
     * Returns 64 lower-case hex characters. Checked exceptions from the digest lookup are rethrown
     * as IllegalStateException.
     */
    public static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Null becomes "". For example, "  Iron   Sword " becomes "iron sword".
     */
    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}

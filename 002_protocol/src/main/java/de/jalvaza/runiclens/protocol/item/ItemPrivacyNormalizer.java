/*
 * Strips teleport-anchor coordinates, "#… Registry" markers and JVM identity-hash suffixes from
 * item definitions, and drops empty enchantment and hidden-waypoint attribute entries. sanitize
 * first runs four detectors over the unmodified definition and rebuilds a copy only if one of them
 * fires. In the copy, each text field goes through sanitizeText with one teleport-anchor flag.
 * That flag is decided from name, item id, styled name and tooltip, yet it controls coordinate
 * removal in lore, components, enchantments and attributes as well. When an anchor or a registry
 * marker was found, the legacy fingerprint is rebuilt from the item id and a slug of the cleaned
 * name rather than cleaned.
 */
package de.jalvaza.runiclens.protocol.item;

import de.jalvaza.runiclens.protocol.dto.ItemAttribute;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemEnchantment;
import de.jalvaza.runiclens.protocol.dto.ItemTextLine;
import de.jalvaza.runiclens.protocol.dto.ItemTextSpan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Entfernt Koordinaten von Teleportankern, Registry-Marker und flüchtige JVM-Hashes aus Item-Definitionen.
 */
public final class ItemPrivacyNormalizer {
    /**
     * Case-insensitive: "#", then 1 to 32 letters, digits, underscores or hyphens, whitespace and
     * the word "Registry", with an optional leading separator and spaces, so "Schwert | #abc
     * Registry" loses " | #abc Registry".
     */
    private static final Pattern REGISTRY_MARKER = Pattern.compile(
            "(?iu)(?:\\s*[|·;,/-]?\\s*)?#\\s*[\\p{L}\\p{N}_-]{1,32}\\s+Registry\\b");
    /**
     * Optional minus, digits, optional dot fraction; a comma is never part of one number here.
     */
    private static final String NUMBER = "-?\\d+(?:\\.\\d+)?";
    /**
     * An x, y or z, optionally quoted and not preceded by a letter or digit, then ":" or "=" and a
     * number; group 1 keeps the letter, so "x=12.5" becomes "x: [entfernt]".
     */
    private static final Pattern LABELED_AXIS = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{N}])[\\\"']?([xyz])[\\\"']?\\s*[:=]\\s*" + NUMBER);
    /**
     * A position-style label with ":" or "=", then three numbers split by comma, semicolon, slash
     * or plain whitespace, optionally bracketed; group 1 keeps the label, so "Ziel: (10, 64, -5)"
     * becomes "Ziel: [entfernt]".
     */
    private static final Pattern POSITION_TRIPLE = Pattern.compile(
            "(?iu)((?:position|koordinaten|coordinates|coords|ziel|target|ort)\\s*[:=]\\s*)"
                    + "[\\[(]?\\s*" + NUMBER + "\\s*(?:[,;/]|\\s)\\s*" + NUMBER
                    + "\\s*(?:[,;/]|\\s)\\s*" + NUMBER + "\\s*[\\])]?");
    /**
     * Three unlabelled numbers joined by comma, semicolon or slash (whitespace alone is not enough
     * here); the digit lookarounds keep it from starting or ending inside a longer number.
     */
    private static final Pattern BARE_TRIPLE = Pattern.compile(
            "(?u)(?<!\\d)" + NUMBER + "\\s*[,;/]\\s*" + NUMBER + "\\s*[,;/]\\s*" + NUMBER + "(?!\\d)");
    /**
     * "@" and 4 to 16 hex digits followed by a closing brace or bracket, a comma, whitespace or
     * the end, the shape of Object.toString output such as "Foo@1b6d3586".
     */
    private static final Pattern JAVA_IDENTITY_HASH = Pattern.compile(
            "@[0-9a-fA-F]{4,16}(?=[}\\],\\s]|$)");

    private ItemPrivacyNormalizer() {}

    /** Liefert eine bereinigte Kopie oder die unveränderte Quelle, wenn nichts zu bereinigen ist. */
    public static ItemDefinition sanitize(ItemDefinition source) {
        // Null in, null out.
        if (source == null) {
            return null;
        }
        boolean teleportAnchor = isTeleportAnchor(source);
        boolean registryMarker = containsRegistryMarker(source);
        boolean volatileJvmData = containsJavaIdentityHash(source);
        boolean emptyComponentNoise = containsEmptyComponentNoise(source);
        // With nothing found, the caller gets the same instance back, not a copy.
        if (!teleportAnchor && !registryMarker && !volatileJvmData && !emptyComponentNoise) {
            return source;
        }

        // If cleaning empties the name, the item id is used, and "Unbenanntes Item" when the id is
        // blank too.
        String displayName = sanitizeText(source.displayName(), teleportAnchor);
        if (displayName.isBlank()) {
            displayName = source.itemId().isBlank() ? "Unbenanntes Item" : source.itemId();
        }
        // sanitizeLine gives null for a missing styled name or one emptied by cleaning; a plain
        // line with the final display name takes its place.
        ItemTextLine styledName = sanitizeLine(source.styledName(), teleportAnchor);
        if (styledName == null) {
            styledName = ItemTextLine.plain(displayName);
        }
        List<ItemTextLine> lore = sanitizeLines(source.lore(), teleportAnchor);
        List<ItemTextLine> tooltip = sanitizeLines(source.tooltip(), teleportAnchor);
        Map<String, String> components = sanitizeComponents(source.components(), teleportAnchor);
        // Empty enchantment components are filtered out before the display name is cleaned; id and
        // level pass unchanged.
        List<ItemEnchantment> enchantments = source.enchantments().stream()
                .filter(value -> !isEmptyEnchantmentComponent(value))
                .map(value -> new ItemEnchantment(
                        value.id(), value.level(), sanitizeText(value.displayName(), teleportAnchor)))
                .toList();
        // Attributes are cleaned first and filtered afterwards, so the waypoint check reads the
        // cleaned amount and name.
        List<ItemAttribute> attributes = source.attributes().stream()
                .map(value -> new ItemAttribute(
                        value.id(), sanitizeText(value.amount(), teleportAnchor),
                        sanitizeText(value.operation(), teleportAnchor),
                        sanitizeText(value.slot(), teleportAnchor),
                        sanitizeText(value.displayName(), teleportAnchor)))
                .filter(value -> !isHiddenWaypointAttribute(value))
                .toList();
        // For anchors or registry markers the fingerprint is replaced outright, e.g.
        // "minecraft:compass" with "Teleportanker Nord" gives
        // "minecraft:compass:teleportanker_nord"; otherwise it is only cleaned, with coordinate
        // removal off.
        String legacy = teleportAnchor || registryMarker
                ? source.itemId() + ":" + slug(displayName)
                : sanitizeText(source.legacyFingerprint(), false);

        // Rarity, stack and durability values, flags and all hashes are carried over as they are.
        return new ItemDefinition(source.schemaVersion(), source.libraryKey(), source.familyKey(), legacy,
                source.itemId(), displayName, styledName, source.rarity(), lore, tooltip, enchantments,
                attributes, sanitizeText(source.customModelData(), teleportAnchor), source.maxStackSize(),
                source.maxDurability(), source.flags(), components, source.definitionHash(), source.iconHash(),
                source.resourcePackHash(), source.dataQuality());
    }

    /** Bereinigt reinen Text. */
    public static String sanitizeIdentityText(String value) {
        // Coordinates are stripped only when this same text names a teleport anchor.
        boolean teleportAnchor = isTeleportAnchorText(value);
        return sanitizeText(value, teleportAnchor);
    }

    /**
     * Looks at display name, item id, styled name text and tooltip text; lore and components are
     * not checked.
     */
    static boolean isTeleportAnchor(ItemDefinition source) {
        if (isTeleportAnchorText(source.displayName()) || isTeleportAnchorText(source.itemId())) {
            return true;
        }
        if (source.styledName() != null && isTeleportAnchorText(source.styledName().text())) {
            return true;
        }
        return source.tooltip().stream().anyMatch(line -> isTeleportAnchorText(line.text()));
    }

    /**
     * Searches display name, fingerprint, custom model data, styled name text and serialized form,
     * lore, tooltip and component values; item id, enchantments and attributes are not searched.
     */
    static boolean containsRegistryMarker(ItemDefinition source) {
        if (hasRegistryMarker(source.displayName())
                || hasRegistryMarker(source.legacyFingerprint())
                || hasRegistryMarker(source.customModelData())) {
            return true;
        }
        if (source.styledName() != null && (hasRegistryMarker(source.styledName().text())
                || hasRegistryMarker(source.styledName().serializedComponent()))) {
            return true;
        }
        if (source.lore().stream().anyMatch(ItemPrivacyNormalizer::hasRegistryMarker)
                || source.tooltip().stream().anyMatch(ItemPrivacyNormalizer::hasRegistryMarker)) {
            return true;
        }
        return source.components().values().stream().anyMatch(ItemPrivacyNormalizer::hasRegistryMarker);
    }

    /**
     * Null or blank input gives "".
     */
    static String sanitizeText(String value, boolean teleportAnchor) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // The hash is replaced with a placeholder, not removed, so text such as "Foo@1a2b" stays
        // readable as "Foo@instance".
        String sanitized = JAVA_IDENTITY_HASH.matcher(value).replaceAll("@instance");
        sanitized = REGISTRY_MARKER.matcher(sanitized).replaceAll("");
        // The labelled triple runs before single axes and bare triples, so a labelled position is
        // replaced as a whole before the later patterns could split it.
        if (teleportAnchor) {
            sanitized = POSITION_TRIPLE.matcher(sanitized).replaceAll("$1[entfernt]");
            sanitized = LABELED_AXIS.matcher(sanitized).replaceAll("$1: [entfernt]");
            sanitized = BARE_TRIPLE.matcher(sanitized).replaceAll("[Koordinaten entfernt]");
        }
        // Runs of two or more spaces or tabs left by removals collapse to one; line breaks are
        // kept.
        return sanitized.replaceAll("[ \\t]{2,}", " ").strip();
    }

    private static List<ItemTextLine> sanitizeLines(List<ItemTextLine> lines, boolean teleportAnchor) {
        List<ItemTextLine> result = new ArrayList<>();
        for (ItemTextLine line : lines) {
            ItemTextLine safe = sanitizeLine(line, teleportAnchor);
            if (safe != null) {
                result.add(safe);
            }
        }
        return List.copyOf(result);
    }

    /**
     * A line whose text cleans to blank is dropped even if spans or a serialized component remain;
     * spans cleaned to blank are dropped, and their styles are kept.
     */
    private static ItemTextLine sanitizeLine(ItemTextLine line, boolean teleportAnchor) {
        if (line == null) {
            return null;
        }
        String text = sanitizeText(line.text(), teleportAnchor);
        if (text.isBlank()) {
            return null;
        }
        List<ItemTextSpan> spans = line.spans().stream()
                .map(span -> new ItemTextSpan(sanitizeText(span.text(), teleportAnchor), span.color(),
                        span.bold(), span.italic(), span.underlined(), span.strikethrough(), span.obfuscated()))
                .filter(span -> !span.text().isBlank()).toList();
        return new ItemTextLine(text, line.color(), line.bold(), line.italic(), line.underlined(),
                line.strikethrough(), line.obfuscated(), sanitizeText(line.serializedComponent(), teleportAnchor),
                spans);
    }

    /**
     * For anchors, a value with any coordinate evidence is dropped whole instead of cleaned;
     * values that clean to blank are dropped as well.
     */
    private static Map<String, String> sanitizeComponents(Map<String, String> components, boolean teleportAnchor) {
        Map<String, String> result = new LinkedHashMap<>();
        components.forEach((key, value) -> {
            if (teleportAnchor && containsCoordinateEvidence(value)) {
                return;
            }
            String safe = sanitizeText(value, teleportAnchor);
            if (!safe.isBlank()) {
                result.put(key, safe);
            }
        });
        // Map.copyOf gives an immutable map whose iteration order is unspecified, so the
        // LinkedHashMap insertion order is not kept.
        return Map.copyOf(result);
    }

    private static boolean containsCoordinateEvidence(String value) {
        if (value == null) {
            return false;
        }
        return LABELED_AXIS.matcher(value).find()
                || POSITION_TRIPLE.matcher(value).find()
                || BARE_TRIPLE.matcher(value).find();
    }

    /**
     * A null line counts as having no marker.
     */
    private static boolean hasRegistryMarker(ItemTextLine line) {
        return line != null && (hasRegistryMarker(line.text()) || hasRegistryMarker(line.serializedComponent()));
    }

    private static boolean hasRegistryMarker(String value) {
        return value != null && REGISTRY_MARKER.matcher(value).find();
    }

    /**
     * Covers more fields than the registry check, including enchantment names and all four
     * attribute strings; the item id is not checked.
     */
    private static boolean containsJavaIdentityHash(ItemDefinition source) {
        if (hasJavaIdentityHash(source.legacyFingerprint()) || hasJavaIdentityHash(source.customModelData())
                || hasJavaIdentityHash(source.displayName())) {
            return true;
        }
        if (source.styledName() != null && (hasJavaIdentityHash(source.styledName().text())
                || hasJavaIdentityHash(source.styledName().serializedComponent()))) {
            return true;
        }
        if (source.lore().stream().anyMatch(line -> hasJavaIdentityHash(line.text())
                || hasJavaIdentityHash(line.serializedComponent()))
                || source.tooltip().stream().anyMatch(line -> hasJavaIdentityHash(line.text())
                || hasJavaIdentityHash(line.serializedComponent()))) {
            return true;
        }
        if (source.enchantments().stream().anyMatch(value -> hasJavaIdentityHash(value.displayName()))) {
            return true;
        }
        if (source.attributes().stream().anyMatch(value -> hasJavaIdentityHash(value.amount())
                || hasJavaIdentityHash(value.operation()) || hasJavaIdentityHash(value.slot())
                || hasJavaIdentityHash(value.displayName()))) {
            return true;
        }
        return source.components().values().stream().anyMatch(ItemPrivacyNormalizer::hasJavaIdentityHash);
    }

    private static boolean hasJavaIdentityHash(String value) {
        return value != null && JAVA_IDENTITY_HASH.matcher(value).find();
    }

    private static boolean containsEmptyComponentNoise(ItemDefinition source) {
        return source.enchantments().stream().anyMatch(ItemPrivacyNormalizer::isEmptyEnchantmentComponent)
                || source.attributes().stream().anyMatch(ItemPrivacyNormalizer::isHiddenWaypointAttribute);
    }

    /**
     * Only level-0 entries qualify: "minecraft:enchantments" with a blank display or one
     * containing "enchantments={}" once whitespace is removed (so "enchantments = {}" matches), or
     * "minecraft:enchantment_glint_override" with a blank display or "false".
     */
    private static boolean isEmptyEnchantmentComponent(ItemEnchantment value) {
        if (value == null || value.level() != 0) {
            return false;
        }
        String id = value.id().toLowerCase(Locale.ROOT);
        String display = value.displayName().toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        return (id.equals("minecraft:enchantments") && (display.isBlank() || display.contains("enchantments={}")))
                || (id.equals("minecraft:enchantment_glint_override")
                && (display.isBlank() || display.equals("false")));
    }

    /**
     * Only attribute_modifiers entries count; amount and display name are joined, and the
     * empty-list test uses a whitespace-free copy so "modifiers = [ ]" matches too.
     */
    private static boolean isHiddenWaypointAttribute(ItemAttribute value) {
        if (value == null || !value.id().equalsIgnoreCase("minecraft:attribute_modifiers")) {
            return false;
        }
        String joined = (value.amount() + " " + value.displayName()).toLowerCase(Locale.ROOT);
        String compact = joined.replaceAll("\\s+", "");
        return joined.contains("waypoint_transmit_range_hide")
                || compact.contains("modifiers=[]");
    }

    private static boolean isTeleportAnchorText(String value) {
        if (value == null) {
            return false;
        }
        // Each run of characters other than letters and digits becomes one space, so
        // "Teleport-Anker", "teleport_anchor" and "TELEPORTANKER" all match.
        String normalized = value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").strip();
        return normalized.contains("teleportanker")
                || normalized.contains("teleport anker")
                || normalized.contains("teleport anchor");
    }

    /**
     * Lowercases, turns each run of characters other than letters and digits into "_", and trims
     * one edge underscore, e.g. "Teleportanker (Nord)" gives "teleportanker_nord".
     */
    private static String slug(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", "_")
                .replaceAll("^_|_$", "");
    }
}

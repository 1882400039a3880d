/*
 * Decides from fingerprint, item id and name whether an item is a legacy item and whether it is
 * hidden by default. presentation is the one place where the rules run, and the other two public
 * methods each return one of its fields. Every comparison goes through canonical, which drops
 * accents, lowercases and removes all characters outside a–z and 0–9. As a result, differences in
 * case, spacing and punctuation do not matter. Lucky drops count as legacy and are the only items
 * hidden by default.
 */
package de.jalvaza.runiclens.protocol.item;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Zentrale Entscheidungen für Legacy-Items.
 *
 * <p>Die Funktionen arbeiten ausschließlich mit Fingerabdruck, Item-ID und Namen.</p>
 */
public final class LegacyItemPolicy {
    private LegacyItemPolicy() {}

    /** Wertet die Legacy-Sonderregeln für Fingerabdruck, Item-ID und Namen aus. */
    public static ItemPresentation presentation(String fingerprint, String itemId, String itemName) {
        // The first non-blank of name, id and fingerprint, stripped, else "Unbekannt".
        String name = firstPresent(itemName, itemId, fingerprint, "Unbekannt");
        boolean luckyDrop = isLuckyDrop(fingerprint, itemId, name);
        boolean legacy = luckyDrop
                || isMisspelledPillagerBoots(fingerprint, itemId, name)
                || isMisspelledRottenFlesh(fingerprint, itemId, name);
        // The suffix is skipped when the canonical name already contains "legacy", so "Lucky Drop
        // (Legacy)" is not doubled.
        String displayName = legacy && !canonical(name).contains("legacy")
                ? name + " (Legacy)" : name;
        return new ItemPresentation(displayName, legacy, luckyDrop);
    }

    /** Lucky Drops sind standardmäßig ausgeblendet. */
    public static boolean hiddenByDefault(String fingerprint, String itemId, String itemName) {
        return presentation(fingerprint, itemId, itemName).hiddenByDefault();
    }

    /** Name mit Legacy-Suffix, sofern das Item als Legacy gilt und noch keins trägt. */
    public static String displayName(String fingerprint, String itemId, String itemName) {
        return presentation(fingerprint, itemId, itemName).displayName();
    }

    /**
     * Erkennt Lucky Drops an der Endung von Fingerabdruck oder Item-ID oder am exakten Namen.
     */
    private static boolean isLuckyDrop(String fingerprint, String itemId, String itemName) {
        // Fingerprint and id match by suffix, the name only exactly, with or without "legacy".
        String fingerprintValue = canonical(fingerprint);
        String itemIdValue = canonical(itemId);
        String nameValue = canonical(itemName);
        return fingerprintValue.endsWith("luckydrop") || itemIdValue.endsWith("luckydrop")
                || nameValue.equals("luckydrop") || nameValue.equals("luckydroplegacy");
    }

    /** Erkennt den falsch geschriebenen Seltendeplünderer-Stiefel. */
    private static boolean isMisspelledPillagerBoots(String fingerprint, String itemId, String itemName) {
        // Both the "ue" and the plain "u" spelling are checked, because canonical turns "ü" into
        // "u".
        String values = combined(fingerprint, itemId, itemName);
        return values.contains("seltendepluendererstiefel")
                || values.contains("seltendeplundererstiefel");
    }

    /** Erkennt das falsch geschriebene Verottetes-Fleisch-Item. */
    private static boolean isMisspelledRottenFlesh(String fingerprint, String itemId, String itemName) {
        String values = combined(fingerprint, itemId, itemName);
        // Matches only when the correctly spelled form appears in none of the three values.
        return values.contains("verottetesfleisch") && !values.contains("verrottetesfleisch");
    }

    private static String combined(String... values) {
        StringBuilder result = new StringBuilder();
        // The "|" separators never occur in canonical output, so a match cannot span two values.
        for (String value : values) result.append(canonical(value)).append('|');
        return result.toString();
    }

    private static String canonical(String value) {
        if (value == null) return "";
        // NFD splits "ü" into "u" plus a combining mark that is then removed; characters with no
        // a–z base, such as "ß", are dropped by the second replace.
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return decomposed.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    private static String firstPresent(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.strip();
        return "Unbekannt";
    }

    public record ItemPresentation(String displayName, boolean legacy, boolean hiddenByDefault) {}
}

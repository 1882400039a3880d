/*
 * Assigns locally recorded mob keys to fixed named categories. Each category lists mob tokens,
 * each paired with its allowed levels. A mob belongs to a category when its key plus display name,
 * lowercased with umlauts folded, contains a member token as whole words. The same text must also
 * give, after lvl, level or stufe, a level that the member allows. populated keeps only the
 * definitions for which members finds something.
 */
package de.jalvaza.runiclens.ui;

import de.jalvaza.runiclens.protocol.dto.DropStatistics;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Curated grouping used by the drop statistics filter. All matching is purely local. */
public final class MobCategoryCatalog {
    public static final String PREFIX = "category:";
    /**
     * Captures the digits after a level keyword, with or without a space, in any letter case.
     */
    private static final Pattern LEVEL = Pattern.compile("(?iu)\\b(?:lvl|level|stufe)\\s*(\\d+)\\b");
    private static final List<Definition> DEFINITIONS = List.of(
            definition("category:zombiehoehle", "Zombieh\u00f6hle", member("zombie", 3, 4, 5, 6)),
            definition("category:skeletthoehle-ebene-1", "Skeletth\u00f6hle Ebene 1",
                    member("skelett", 40, 41, 42, 43, 44, 45)),
            definition("category:angelteich", "Angelteich",
                    member("riesenlachs", 25),
                    member("tintenfisch", 20),
                    member("lachs", 16),
                    member("kleiner lachs", 15)),
            definition("category:schleimhoehle-ebene-1", "Schleimh\u00f6hle Ebene 1",
                    member("schleim", 7, 8, 9),
                    member("hohlenschleim", 10),
                    member("hohlen schleim", 10)),
            definition("category:schleimhoehle-ebene-2", "Schleimh\u00f6hle Ebene 2",
                    member("schleim", 11, 12, 13, 14, 15)));

    private MobCategoryCatalog() {}

    /** Only categories with at least one recorded member are exposed. */
    public static List<Definition> populated(DropStatistics statistics) {
        // Null statistics give no categories rather than an exception.
        if (statistics == null) return List.of();
        return DEFINITIONS.stream()
                .filter(definition -> !members(statistics, definition.key()).isEmpty())
                .toList();
    }

    /** Returns the sorted locally recorded mob keys which currently belong to a category. */
    public static List<String> members(DropStatistics statistics, String categoryKey) {
        var definition = DEFINITIONS.stream()
                .filter(value -> value.key().equals(categoryKey))
                .findFirst()
                .orElse(null);
        // Unknown category keys and null statistics both give an empty list.
        if (definition == null || statistics == null) return List.of();
        // Mobs with zero kills are left out, and the keys come back in natural string order.
        return statistics.killsByMob().keySet().stream()
                .filter(key -> statistics.killsByMob().getOrDefault(key, 0L) > 0)
                .filter(key -> matches(definition, key, statistics.mobNames().getOrDefault(key, "")))
                .sorted()
                .toList();
    }

    private static boolean matches(Definition definition, String key, String name) {
        // Key and display name are joined, so either one may carry the token or the level.
        String text = normalize((key == null ? "" : key) + " " + (name == null ? "" : name));
        var levels = new HashSet<Integer>();
        var match = LEVEL.matcher(text);
        while (match.find()) levels.add(Integer.parseInt(match.group(1)));
        // Padding lets the whole-word check match at both ends: key schleim_lvl_8 normalizes to
        // "schleim lvl 8", finds level 8 and matches the schleim member of
        // category:schleimhoehle-ebene-1.
        String padded = " " + text + " ";
        return definition.members().stream().anyMatch(member ->
                padded.contains(" " + member.mobToken() + " ")
                        && member.levels().stream().anyMatch(levels::contains));
    }

    private static Definition definition(String key, String name, Member... members) {
        return new Definition(key, name, List.of(members));
    }
    private static Member member(String mobToken, Integer... levels) {
        return new Member(mobToken, Set.of(levels));
    }
    private static String normalize(String value) {
        // Lowercasing runs first, so Ö also folds to o; every run of other characters collapses
        // into one space.
        return value.toLowerCase(Locale.ROOT).replace('\u00f6', 'o').replace('\u00e4', 'a')
                .replace('\u00fc', 'u').replaceAll("[^\\p{L}\\p{N}]+", " ").strip();
    }
    public record Definition(String key, String name, List<Member> members) {
        public Definition { members = List.copyOf(members); }
    }
    /** A member combines a mob token with the levels it counts for. */
    public record Member(String mobToken, Set<Integer> levels) {
        /**
         * Tokens are normalized on construction so they compare like the normalized mob text; a
         * two-word token matches only as that exact phrase.
         */
        public Member { mobToken = normalize(mobToken); levels = Set.copyOf(levels); }
    }
}

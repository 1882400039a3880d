/*
 * Maps boss token item names and boss identities onto a fixed table of tier rules. tokenTier
 * parses a token name into a tier from 1 to 5, and the confirmed list is then searched for that
 * tier. Identities go through BossRule.matches, which normalizes the display name and the second
 * pipe-separated field of the identity key and compares both against each rule's name set.
 * Confirmed rules cover tiers 1 to 4, and the two tier-5 rules sit only in the unconfirmed list.
 * So a tier-5 token never yields a confirmed rule but still counts as known, and foreign mail
 * checks search both lists.
 */
package de.jalvaza.runiclens.protocol;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class BossTokenCatalog {
    /**
     * The match is case-insensitive and must cover the whole stripped string, with one or more
     * whitespace characters between words; for example "BOSS  Token stuffe 2" gives tier 2, while
     * a trailing word or a tier of 6 fails.
     */
    private static final Pattern TOKEN = Pattern.compile(
        "(?i)^boss\\s+token\\s+stu(?:f|ff)e\\s+(?<tier>[1-5])$");
    /**
     * Runs after normalize, so a visible "Lvl 40" has already become "_lvl_40"; both "_lvl40" and
     * "_lvl_40" at the very end are removed.
     */
    private static final Pattern LEVEL_SUFFIX = Pattern.compile("_lvl_?\\d+$");
    /**
     * Each run of characters that are neither letters nor digits collapses into one underscore, so
     * at most one underscore can remain at each edge for EDGE_UNDERSCORES to strip.
     */
    private static final Pattern NON_NAME_CHARACTERS = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern EDGE_UNDERSCORES = Pattern.compile("^_|_$");

    private static final List<BossRule> CONFIRMED = List.of(
        new BossRule(1, "minecraft:pig", Set.of("der_heilige_edgar"),
            "minecraft:pig|der_heilige_edgar|lvl40", "Der heilige Edgar Lvl 40"),
        new BossRule(2, "minecraft:iron_golem", Set.of("melonengolem"),
            "minecraft:iron_golem|melonengolem|lvl50", "Melonengolem Lvl 50"),
        new BossRule(3, "minecraft:piglin", Set.of("redstone_piglin", "redstonepiglin"),
            "minecraft:piglin|redstone_piglin", "Redstone Piglin"),
        new BossRule(4, "minecraft:panda", Set.of("panda"), "minecraft:panda|panda", "Panda")
    );

    private static final List<BossRule> UNCONFIRMED = List.of(
        new BossRule(5, "minecraft:wither", Set.of("wither"), "minecraft:wither|wither", "Wither"),
        new BossRule(5, "minecraft:breeze", Set.of("breeze"), "minecraft:breeze|breeze", "Breeze")
    );

    private BossTokenCatalog() {
    }

    /**
     * Tokens that do not parse give tier -1, and tier-5 tokens have no confirmed rule, so both
     * return empty.
     */
    public static Optional<BossRule> confirmedRuleForToken(String tokenName) {
        int tier = tokenTier(tokenName);
        return CONFIRMED.stream().filter(rule -> rule.tier() == tier).findFirst();
    }

    public static Optional<BossRule> confirmedRuleForIdentity(String identityKey, String displayName) {
        return CONFIRMED.stream().filter(rule -> rule.matches(identityKey, displayName)).findFirst();
    }

    public static boolean isConfirmedTokenName(String tokenName) {
        return confirmedRuleForToken(tokenName).isPresent();
    }

    /**
     * True only for tier 5, the one tier that appears solely among the unconfirmed rules.
     */
    public static boolean isKnownButUnconfirmedTokenName(String tokenName) {
        return tokenTier(tokenName) == 5;
    }

    /**
     * Example: "Der heilige Edgar Lvl 40" normalizes to "der_heilige_edgar_lvl_40", and
     * withoutLevel turns that into "der_heilige_edgar", which is in the tier-1 name set.
     */
    public static boolean isConfirmedBossName(String displayName) {
        String name = withoutLevel(normalize(displayName));
        return CONFIRMED.stream().anyMatch(rule -> rule.names().contains(name));
    }

    public static boolean isKnownForeignMailBoss(String identityKey, String displayName) {
        return Stream.concat(CONFIRMED.stream(), UNCONFIRMED.stream())
            .anyMatch(rule -> rule.matches(identityKey, displayName));
    }

    /**
     * Returns -1 for null or any non-matching name. parseInt cannot fail here because the tier
     * group is a single digit from 1 to 5.
     */
    public static int tokenTier(String tokenName) {
        if (tokenName == null) return -1;
        Matcher matcher = TOKEN.matcher(tokenName.strip());
        return matcher.matches() ? Integer.parseInt(matcher.group("tier")) : -1;
    }

    private static String withoutLevel(String value) {
        return LEVEL_SUFFIX.matcher(value).replaceFirst("");
    }

    private static String normalize(String value) {
        if (value == null) return "";
        String normalized = NON_NAME_CHARACTERS.matcher(value.toLowerCase(Locale.ROOT)).replaceAll("_");
        return EDGE_UNDERSCORES.matcher(normalized).replaceAll("");
    }

    public record BossRule(
        int tier,
        String entityType,
        Set<String> names,
        String fallbackKey,
        String fallbackName
    ) {
        /**
         * Replaces the supplied set with an unmodifiable copy, so later changes to the caller's
         * set do not affect the rule; Set.copyOf rejects a null set or null elements.
         */
        public BossRule {
            names = Set.copyOf(names);
        }

        /**
         * The entity type is checked first, so a matching name on another entity type never
         * matches. Either the key's name field or the visible display name is enough to match.
         */
        public boolean matches(String identityKey, String displayName) {
            if (identityKey == null || !identityKey.startsWith(entityType + "|")) return false;
            // The limit of -1 keeps trailing empty fields. Example:
            // "minecraft:pig|Der_Heilige_Edgar|lvl40" gives parts[1] "Der_Heilige_Edgar", which
            // normalizes to "der_heilige_edgar" and matches tier 1.
            String[] parts = identityKey.split("\\|", -1);
            String identityName = parts.length >= 2
                ? withoutLevel(normalize(parts[1]))
                : "";
            String visibleName = withoutLevel(normalize(displayName));
            return names.contains(identityName) || names.contains(visibleName);
        }
    }
}

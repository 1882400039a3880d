/*
 * Turns one chat line into at most one loot candidate. A "lucky drop" mention anywhere in the line
 * returns a fixed event candidate before any loot parsing. Otherwise the content must start with
 * an optional PB, SB or SERVER roll tag and then "loot", "drop" or "beute". The amount comes from
 * a prefix such as "3x", otherwise from a suffix "x3" or "(3x)", and defaults to 1. The item name
 * is slugged into the fingerprint, and the roll channel plus the audited line form the evidence.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.LootCandidate;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LootMessageParser {
    private static final Pattern LUCKY_DROP = Pattern.compile("(?i)\\blucky\\s+drop\\b");
    /**
     * The lazy item group stops before a trailing "| ..." or " von/from ..." part. Example: "Loot:
     * 2x Eisenbarren von Zombie" gives item "Eisenbarren" and amount 2.
     */
    private static final Pattern LOOT = Pattern.compile(
            "(?i)^(?:(?<roll>PB|SB|SERVER)\\s+)?(?:loot|drop|beute)[: ]+\\s*(?:(?<amount>\\d+)\\s*[xX×]\\s*)?(?<item>[^|]+?)(?:\\s+(?:von|from)\\s+.+|\\s*\\|.*)?$");
    private static final Pattern SUFFIX_AMOUNT = Pattern.compile(
            "(?i)^(?<item>.+?)\\s*(?:[xX×]\\s*(?<amount>\\d+)|\\((?<parenthesized>\\d+)\\s*[xX×]\\))$");

    public Optional<LootCandidate> parse(String line, long observedAt) {
        if (line == null) return Optional.empty();
        var content = ChatLineNormalizer.content(line);
        if (LUCKY_DROP.matcher(content).find()) {
            return Optional.of(new LootCandidate("lucky_drop", "event:lucky_drop",
                    "Lucky Drop", 1, "-", observedAt, "chat-event"));
        }

        var matcher = LOOT.matcher(content);
        if (!matcher.find()) return Optional.empty();
        var name = matcher.group("item").strip();
        // A digit run too large for int makes Integer.parseInt throw NumberFormatException, and
        // parse does not catch it.
        var amount = matcher.group("amount") == null ? 1 : Integer.parseInt(matcher.group("amount"));
        if (matcher.group("amount") == null) {
            // Example: "Drop: Knochen (4x)" has no prefix amount, so the suffix gives name
            // "Knochen" and amount 4.
            var suffix = SUFFIX_AMOUNT.matcher(name);
            if (suffix.matches()) {
                name = suffix.group("item").strip();
                var value = suffix.group("amount") == null
                        ? suffix.group("parenthesized") : suffix.group("amount");
                amount = Integer.parseInt(value);
            }
        }
        var fingerprint = CaptureTextNormalizer.slug(name);
        // The channel is "normal" without a tag, otherwise the lowercased tag "pb" or "sb" after
        // the mapping below.
        var channel = matcher.group("roll") == null ? "normal" : matcher.group("roll").toLowerCase(Locale.ROOT);
        // "SERVER"-Rolls werden wie "SB" als Serverboost-Roll geführt.
        if (channel.equals("server")) channel = "sb";
        return Optional.of(new LootCandidate(fingerprint, "unknown", name, amount,
                "unknown", observedAt,
                "chat-loot:" + channel + ";chat=" + ChatLineNormalizer.auditText(line)));
    }
}

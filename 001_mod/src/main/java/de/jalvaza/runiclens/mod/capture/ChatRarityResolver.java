/*
 * Assigns a rarity name to a loot line from its text colour. Only messages whose visible text
 * contains "loot:" (in any case) are examined, and each coloured non-blank segment is checked
 * against a fixed colour table.
 */
package de.jalvaza.runiclens.mod.capture;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Ermittelt die Rarität einer Loot-Zeile aus ihrer Textfarbe. */
public final class ChatRarityResolver {
    private ChatRarityResolver() {
    }

    public static String resolve(final Component message) {
        final String visible = message == null ? "" : message.getString();
        if (!visible.toLowerCase(Locale.ROOT).contains("loot:")) {
            return "unknown";
        }

        // A one-element array lets the lambda write the result.
        final String[] result = {"unknown"};
        message.visit((style, text) -> {
            if (style.getColor() != null && !text.isBlank()) {
                final String rarity = map(style.getColor().getValue());
                // Later recognised segments overwrite earlier ones, so the last one wins;
                // unrecognised colours keep the previous value.
                if (!rarity.equals("unknown")) {
                    result[0] = rarity;
                }
            }
            // Returning an empty Optional keeps visit() going through every segment.
            return Optional.empty();
        }, Style.EMPTY);
        return result[0];
    }

    static String map(final int rgb) {
        // The mask drops any bits above the 24 RGB bits before the comparison.
        return switch (rgb & 0xffffff) {
            case 0xffffff -> "COMMON";
            case 0x00aa00, 0x55ff55 -> "UNCOMMON";
            case 0x5555ff -> "RARE";
            case 0x55ffff, 0xff55ff -> "UNIQUE";
            case 0xaa00aa -> "EPIC";
            case 0xffaa00 -> "LEGENDARY";
            default -> "unknown";
        };
    }
}

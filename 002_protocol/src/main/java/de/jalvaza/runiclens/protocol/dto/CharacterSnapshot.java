/*
 * Captures a character's level, mana, XP over the last 5, 15 and 30 minutes, XP by activity,
 * cooldowns and pets.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;
import java.util.Map;

public record CharacterSnapshot(
        String name,
        String profile,
        int level,
        long mana,
        long maxMana,
        long xpLast5Minutes,
        long xpLast15Minutes,
        long xpLast30Minutes,
        Map<String, XpWindowSummary> xpByActivity,
        Map<String, Long> cooldowns,
        List<PetSnapshot> pets
) {
    /**
     * Null collections become empty and others are copied unmodifiably; Map.copyOf and List.copyOf
     * throw on null keys, values or elements.
     */
    public CharacterSnapshot {
        xpByActivity = xpByActivity == null ? Map.of() : Map.copyOf(xpByActivity);
        cooldowns = cooldowns == null ? Map.of() : Map.copyOf(cooldowns);
        pets = pets == null ? List.of() : List.copyOf(pets);
    }
}

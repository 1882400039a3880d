/*
 * Aggregates drop counts: kills and loot rolls per mob, quantity per item, per-mob item
 * quantities, occurrences and eligible rolls, display names and rarities, and overall kill and
 * drop totals. The canonical constructor normalises every map, while two shorter constructors and
 * empty() delegate to it with empty maps for the fields they omit.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.Map;
import java.util.stream.Collectors;

public record DropStatistics(
        Map<String, Long> killsByMob,
        Map<String, Long> quantityByItem,
        Map<String, Map<String, Long>> quantityByMobAndItem,
        Map<String, Map<String, Long>> occurrencesByMobAndItem,
        Map<String, Map<String, Long>> eligibleRollsByMobAndItem,
        Map<String, String> mobNames,
        Map<String, String> itemNames,
        Map<String, String> itemRarities,
        Map<String, Long> lootRollsByMob,
        long totalKills,
        long totalDrops
) {
    /**
     * Null maps become empty; others are copied into unmodifiable maps, which throw on null keys
     * or values.
     */
    public DropStatistics {
        killsByMob = killsByMob == null ? Map.of() : Map.copyOf(killsByMob);
        quantityByItem = quantityByItem == null ? Map.of() : Map.copyOf(quantityByItem);
        // Nested tables are copied two levels deep: the outer map is rebuilt with
        // toUnmodifiableMap and each inner map with Map.copyOf, so neither level reflects later
        // changes by the caller; a null inner map throws here.
        quantityByMobAndItem = quantityByMobAndItem == null ? Map.of() : quantityByMobAndItem.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> Map.copyOf(e.getValue())));
        // Same two-level copy for the occurrence table and, next, the eligible-roll table.
        occurrencesByMobAndItem = occurrencesByMobAndItem == null ? Map.of() : occurrencesByMobAndItem.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> Map.copyOf(e.getValue())));
        eligibleRollsByMobAndItem = eligibleRollsByMobAndItem == null ? Map.of() : eligibleRollsByMobAndItem.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> Map.copyOf(e.getValue())));
        mobNames = mobNames == null ? Map.of() : Map.copyOf(mobNames);
        itemNames = itemNames == null ? Map.of() : Map.copyOf(itemNames);
        itemRarities = itemRarities == null ? Map.of() : Map.copyOf(itemRarities);
        lootRollsByMob = lootRollsByMob == null ? Map.of() : Map.copyOf(lootRollsByMob);
    }

    /**
     * Form without occurrence and eligible-roll tables; both become empty maps.
     */
    public DropStatistics(Map<String, Long> killsByMob,
                          Map<String, Long> quantityByItem,
                          Map<String, Map<String, Long>> quantityByMobAndItem,
                          Map<String, String> mobNames,
                          Map<String, String> itemNames,
                          Map<String, String> itemRarities,
                          Map<String, Long> lootRollsByMob,
                          long totalKills,
                          long totalDrops) {
        this(killsByMob, quantityByItem, quantityByMobAndItem, Map.of(), Map.of(), mobNames, itemNames,
                itemRarities, lootRollsByMob, totalKills, totalDrops);
    }

    /**
     * Form with occurrences but no eligible-roll table, which becomes an empty map.
     */
    public DropStatistics(Map<String, Long> killsByMob,
                          Map<String, Long> quantityByItem,
                          Map<String, Map<String, Long>> quantityByMobAndItem,
                          Map<String, Map<String, Long>> occurrencesByMobAndItem,
                          Map<String, String> mobNames,
                          Map<String, String> itemNames,
                          Map<String, String> itemRarities,
                          Map<String, Long> lootRollsByMob,
                          long totalKills,
                          long totalDrops) {
        this(killsByMob, quantityByItem, quantityByMobAndItem, occurrencesByMobAndItem, Map.of(), mobNames, itemNames,
                itemRarities, lootRollsByMob, totalKills, totalDrops);
    }

    /**
     * Returns statistics with every map empty and both totals 0.
     */
    public static DropStatistics empty() {
        return new DropStatistics(
                Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(),
                0L, 0L
        );
    }
}

/*
 * Tests that LootbagTracker and SugarBallTracker turn timestamped inventory snapshots of a
 * container item into loot candidates. Each snapshot comes from TestWorld.snapshot as the
 * container's count plus name and count pairs for the other items. A drop in the container's count
 * while other items grow marks an opening. Nothing is reported until a later observation or a
 * matching chat message settles it. A report starts with a "dropitem-open" candidate for the
 * container, followed by "dropitem-content" candidates for the gains, and both carry the same
 * suffix after their prefix.
 */
package de.jalvaza.runiclens.mod.capture;

import static de.jalvaza.runiclens.mod.TestWorld.fingerprint;
import static de.jalvaza.runiclens.mod.TestWorld.snapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.dto.LootCandidate;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Lootbag, golem kit and sugar ball openings from inventory changes. */
class OpeningCaptureTest {
    @Test
    void lootbagOpeningReportsTheBagAndEachGainedItem() {
        // The first snapshot of three bags sets the baseline. At 1100 one bag is gone and two
        // Eisenerz appear, yet the result is still empty. Only the same state seen again at 1600
        // produces the report, so a change alone never reports.
        LootbagTracker bags = new LootbagTracker();
        String bag = fingerprint("Grüner Lootbag");
        // The container name must be on the tracker's list for it to ask for inventory snapshots.
        assertTrue(bags.needsInventory("Grüner Lootbag"));
        assertEquals(List.of(), bags.observe(bag, "Grüner Lootbag", snapshot(1_000L, "Grüner Lootbag", 3)));
        assertEquals(List.of(), bags.observe(bag, "Grüner Lootbag", snapshot(1_100L, "Grüner Lootbag", 2, "Eisenerz", 2)));
        List<LootCandidate> result = bags.observe(bag, "Grüner Lootbag", snapshot(1_600L, "Grüner Lootbag", 2, "Eisenerz", 2));
        assertEquals(2, result.size());
        // The source prefix holds the bag's name lowercased, with the space turned into an
        // underscore, followed by a further suffix.
        assertTrue(result.get(0).source().startsWith("dropitem-open:grüner_lootbag:"), result.get(0).source());
        // The open candidate counts the consumed bags, 3 minus 2 here, and the content candidate
        // counts the gained ore, 0 plus 2.
        assertEquals(1, result.get(0).quantity());
        assertEquals("Eisenerz", result.get(1).displayName());
        assertEquals(2, result.get(1).quantity());
        // Removing each type prefix must leave equal suffixes, which is how a content candidate is
        // paired with its opening.
        assertEquals(result.get(0).source().substring("dropitem-open:".length()),
                result.get(1).source().substring("dropitem-content:".length()));
    }

    @Test
    void brownLootbagCountsOnlyCatalogRewardsAndNeedsAUsePerBag() {
        LootbagTracker bags = new LootbagTracker();
        String bag = fingerprint("Brauner Lootbag");
        bags.observe(bag, "Brauner Lootbag", snapshot(1_000L, "Brauner Lootbag", 2));
        // A decrease without a noted use is not an opening.
        assertEquals(List.of(), bags.observe(bag, "Brauner Lootbag", snapshot(1_100L, "Brauner Lootbag", 1, "Lucky Shard", 1)));
        assertEquals(List.of(), bags.observe(bag, "Brauner Lootbag", snapshot(2_000L, "Brauner Lootbag", 1, "Lucky Shard", 1)));

        // The use is noted at 2050, before the 2100 snapshot. The following fall from 1 bag to 0
        // therefore counts as an opening.
        bags.noteUse(bag, 2_050L);
        bags.observe(bag, "Brauner Lootbag", snapshot(2_100L, "Brauner Lootbag", 0, "Lucky Shard", 2, "Erde", 5));
        List<LootCandidate> result = bags.observe(bag, "Brauner Lootbag", snapshot(2_600L, "Brauner Lootbag", 0, "Lucky Shard", 2, "Erde", 5));
        // The report has three candidates, open, content and complete, and only their type
        // prefixes are compared.
        assertEquals(List.of("dropitem-open", "dropitem-content", "dropitem-complete"),
                result.stream().map(value -> value.source().substring(0, value.source().indexOf(':'))).toList());
        // Lucky Shard rose from 1 to 2, so its quantity is the difference of 1. Erde also gained
        // five, but it is not among the three candidates.
        assertEquals("Lucky Shard", result.get(1).displayName());
        assertEquals(1, result.get(1).quantity());
    }

    @Test
    void golemKitWaitsForItsPartsUntilTheDeadline() {
        LootbagTracker bags = new LootbagTracker();
        String kit = fingerprint("Kupfergolembausatz");
        bags.observe(kit, "Kupfergolembausatz", snapshot(1_000L, "Kupfergolembausatz", 2));
        bags.observe(kit, "Kupfergolembausatz", snapshot(1_100L, "Kupfergolembausatz", 1, "Erde", 1));
        assertEquals(List.of(), bags.observe(kit, "Kupfergolembausatz", snapshot(1_600L, "Kupfergolembausatz", 1, "Erde", 1)));
        List<LootCandidate> result = bags.observe(kit, "Kupfergolembausatz",
                snapshot(1_700L, "Kupfergolembausatz", 1, "Erde", 1, "Kupfergolem Arm", 1));
        assertEquals(3, result.size());
        assertTrue(result.stream().anyMatch(value -> value.displayName().equals("Kupfergolem Arm")));
    }

    @Test
    void sugarBallOpeningIsConfirmedByTheMeltMessage() {
        SugarBallTracker sugar = new SugarBallTracker();
        String ball = fingerprint("Zuckerkugel");
        assertTrue(sugar.needsInventory("Zuckerkugel"));
        sugar.observeHeld(ball, "Zuckerkugel", snapshot(1_000L, "Zuckerkugel", 3));
        sugar.observeHeld(ball, "Zuckerkugel", snapshot(1_500L, "Zuckerkugel", 2, "Zuckerwatte", 4));
        assertEquals(List.of(), sugar.confirmMelt("Etwas anderes", snapshot(1_600L, "Zuckerkugel", 2, "Zuckerwatte", 4), 1_600L));
        List<LootCandidate> result = sugar.confirmMelt("Die Zuckerkugel schmilzt im Wasser!",
                snapshot(1_700L, "Zuckerkugel", 2, "Zuckerwatte", 4), 1_700L);
        // The open candidate is followed by one content candidate holding the full gain of 4.
        assertEquals(2, result.size());
        assertTrue(result.get(0).source().startsWith("dropitem-open:zuckerkugel:"));
        assertEquals("Zuckerwatte", result.get(1).displayName());
        assertEquals(4, result.get(1).quantity());
    }

    @Test
    void meltMessageWithoutAConsumedBallReportsNothing() {
        SugarBallTracker sugar = new SugarBallTracker();
        String ball = fingerprint("Zuckerkugel");
        sugar.observeHeld(ball, "Zuckerkugel", snapshot(1_000L, "Zuckerkugel", 3));
        assertEquals(List.of(), sugar.confirmMelt("Die Zuckerkugel schmilzt im Wasser!", snapshot(1_200L, "Zuckerkugel", 3), 1_200L));
    }
}

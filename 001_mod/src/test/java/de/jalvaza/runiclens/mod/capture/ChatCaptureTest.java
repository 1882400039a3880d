/*
 * Exercises loot-line parsing and boss-mail grouping, chat colour to rarity, action-bar XP deltas,
 * pet and cooldown parsing, and mana readings with regeneration. CombatActionBarTracker is only
 * called through static methods, and one reading depends on the one before, so its state is shared
 * across tests in the same JVM. Expected values are worked out in comments beside the assertions.
 */
package de.jalvaza.runiclens.mod.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.dto.LootCandidate;
import de.jalvaza.runiclens.protocol.dto.PetSnapshot;
import de.jalvaza.runiclens.protocol.dto.XpGainObservation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** Chat and action-bar jobs, through the trackers and parsers RunicLensCaptureClient calls. */
class ChatCaptureTest {
    /**
     * JUnit creates a new test instance per method by default, so each test gets a fresh parser.
     */
    private final LootMessageParser parser = new LootMessageParser();

    @Test
    void ordinaryLootIsHeldForTheMailWindowThenReleasedWithItsColourRarity() {
        BossMailTracker mail = new BossMailTracker(parser);
        Component line = Component.literal("Loot: ").append(Component.literal("3x Eisenerz").withStyle(style -> style.withColor(0xAA00AA)));
        // The rarity comes from the coloured part of the line; per this test, the colour 0xAA00AA
        // resolves to EPIC.
        mail.accept(line.getString(), 1_000L, ChatRarityResolver.resolve(line));
        // Ordinary loot is held for a 3000 ms window: at 4000, exactly 3000 after receipt, nothing
        // is released, while at 4001 the line comes out.
        assertEquals(List.of(), mail.drainOrdinary(4_000L));
        List<LootCandidate> released = mail.drainOrdinary(4_001L);
        assertEquals(1, released.size());
        LootCandidate loot = released.getFirst();
        assertEquals("eisenerz", loot.fingerprint());
        assertEquals(3, loot.quantity());
        assertEquals("EPIC", loot.rarity());
        // The source records the channel and the raw chat line.
        assertEquals("chat-loot:normal;chat=Loot: 3x Eisenerz", loot.source());
    }

    @Test
    void lootLineFormsAndTheirRollChannels() {
        // The timestamp prefix and the "von Zombie" suffix are ignored; an "SB" or "PB" prefix
        // sets the channel, and any other form is normal.
        assertLoot("[12:30] SB Loot: 2x Diamant von Zombie", "diamant", 2, "chat-loot:sb");
        assertLoot("PB Loot: Goldbarren x5", "goldbarren", 5, "chat-loot:pb");
        assertLoot("Beute: Smaragd (4x)", "smaragd", 4, "chat-loot:normal");
        assertLoot("Drop: 1x Knochen from Skeleton", "knochen", 1, "chat-loot:normal");
        // Without a count the quantity is 1, and text after the "|" is not part of the name.
        assertLoot("Loot: Eisenerz | Wert 5", "eisenerz", 1, "chat-loot:normal");
        // A line matching no loot form resolves to "unknown" even when it is coloured.
        assertEquals("unknown", ChatRarityResolver.resolve(Component.literal("Kein Beutetext").withStyle(style -> style.withColor(0xAA00AA))));
        assertEquals("LEGENDARY", ChatRarityResolver.map(0xFFAA00));
    }

    private void assertLoot(String line, String fingerprint, int quantity, String sourcePrefix) {
        LootCandidate loot = parser.parse(line, 0L).orElseThrow();
        assertEquals(fingerprint, loot.fingerprint(), line);
        assertEquals(quantity, loot.quantity(), line);
        assertTrue(loot.source().startsWith(sourcePrefix + ";"), loot.source());
    }

    @Test
    void bossMailWithTokenIsDeliveredAsOnePlayerBoostGroup() {
        BossMailTracker mail = new BossMailTracker(parser);
        // The header line opens a group and returns no delivery.
        assertTrue(mail.accept("Spieler Boost Loot:", 0L).isEmpty());
        mail.accept("Loot: 1x Boss Token Stufe 1", 100L);
        mail.accept("Loot: 3x Eisenerz", 200L);
        // The delivery line closes the group: the recipient comes from it, roll type "pb" comes
        // from the "Spieler Boost" header, and the token name comes from the token item.
        BossMailTracker.BossMailDelivery delivery = mail.accept("Das Loot wurde Alex sicher per Post zugestellt.", 300L).orElseThrow();
        assertEquals("Alex", delivery.recipient());
        assertEquals("pb", delivery.rollType());
        assertEquals("Boss Token Stufe 1", delivery.bossTokenName());
        assertEquals(List.of("boss_token_stufe_1", "eisenerz"), delivery.items().stream().map(LootCandidate::fingerprint).toList());
        assertTrue(delivery.items().getFirst().source().startsWith("chat-boss-mail:pb;header=Spieler Boost Loot:;chat="));
        // Items delivered by mail are not also released later as ordinary loot.
        assertEquals(List.of(), mail.drainOrdinary(10_000L));
    }

    @Test
    void bossMailWithoutTokenStillDeliversItsItems() {
        BossMailTracker mail = new BossMailTracker(parser);
        mail.accept("Loot: 3x Eisenerz", 0L);
        BossMailTracker.BossMailDelivery delivery = mail.accept("Das Loot wurde Alex sicher per Post zugestellt.", 500L).orElseThrow();
        // Without a token item the token name is an empty string, and the items are still
        // delivered.
        assertEquals("", delivery.bossTokenName());
        assertEquals(1, delivery.items().size());
    }

    @Test
    void luckyDropIsAnEventAndCombatXpConfirmsItOnce() {
        LootCandidate lucky = parser.parse("LUCKY DROP! Du hast Glück gehabt", 0L).orElseThrow();
        // A lucky drop has rarity "-" and the fixed fingerprint "lucky_drop", whatever follows the
        // marker.
        assertEquals("-", lucky.rarity());
        assertEquals("lucky_drop", lucky.fingerprint());

        // The first reading only sets the baseline; the second gives a gain of 1350 − 1200 = 150.
        assertTrue(CombatActionBarTracker.process("Combat: 1200/5000 XP (37)").isEmpty());
        XpGainObservation gain = CombatActionBarTracker.process("Combat: 1350/5000 XP (38)").orElseThrow();
        assertEquals("combat", gain.activity());
        assertEquals(150L, gain.amount());
        assertEquals("combat", CombatActionBarTracker.currentActivityMode());
        // One kill confirmation near the gain can be claimed; a second claim for the same gain
        // fails.
        assertTrue(CombatActionBarTracker.claimKillConfirmationNear(gain.observedAt() + 1_000L, 1_500L));
        assertFalse(CombatActionBarTracker.claimKillConfirmationNear(gain.observedAt() + 1_000L, 1_500L));
    }

    @Test
    void actionBarXpPerActivityWithRollover() {
        // Dots are thousands separators: 1.250 − 1.000 gives 250.
        assertTrue(CombatActionBarTracker.process("Mining: 1.000/2.000 XP (3)").isEmpty());
        assertEquals(250L, CombatActionBarTracker.process("Mining: 1.250/2.000 XP (3)").orElseThrow().amount());
        assertEquals("mining", CombatActionBarTracker.currentActivityMode());
        // A level rise from 3 to 4 counts the rest of the old level plus the new progress: 2000 −
        // 1250 + 100 = 850.
        assertEquals(850L, CombatActionBarTracker.process("Mining: 100/2.000 XP (4)").orElseThrow().amount());
        // An unchanged reading yields no gain.
        assertTrue(CombatActionBarTracker.process("Mining: 100/2.000 XP (4)").isEmpty());
        assertTrue(CombatActionBarTracker.process("Kein XP-Balken").isEmpty());
    }

    @Test
    void petsFromChatAndHud() {
        CharacterMessageParser character = new CharacterMessageParser();
        // The id is the lowercased name plus "_level_" plus the level; the species comes from the
        // parentheses, and "[aktiv]" marks the pet active.
        assertEquals(new PetSnapshot("rex_level_12", "Rex", "Wolf", 12, true),
                character.parsePet("Pet: Rex (Wolf) Lv. 12 [aktiv]").orElseThrow());
        // Without a species the pet is "Unbekannt", and without "[aktiv]" it is inactive.
        assertEquals(new PetSnapshot("luna_level_5", "Luna", "Unbekannt", 5, false),
                character.parsePet("Begleiter: Luna Level 5").orElseThrow());
        // In the bare "X Pet Lv. N" form, the species is the name without " Pet" and the pet
        // counts as active.
        assertEquals(new PetSnapshot("drachen_level_7", "Drachen Pet", "Drachen", 7, true),
                character.parsePet("Drachen Pet Lv. 7").orElseThrow());
    }

    @Test
    void cooldownsBecomeTimersEndingAfterTheirDuration() {
        CharacterMessageParser character = new CharacterMessageParser();
        // 1h 30m is 5,400,000 ms, added to a start of 0.
        assertEquals(Map.of("name", "Dash", "endsAt", 5_400_000L), character.parseCooldown("Cooldown: Dash: 1h 30m", 0L).orElseThrow());
        // The colon after the name is optional: 45 s after 1,000,000 ends at 1,045,000.
        assertEquals(Map.of("name", "Sprung", "endsAt", 1_045_000L), character.parseCooldown("Abklingzeit: Sprung 45s", 1_000_000L).orElseThrow());
        assertEquals(130_000L, character.parseCooldown("Cooldown: Heiliger Schlag: 2m 10s", 0L).orElseThrow().get("endsAt"));
        // A zero duration produces no timer.
        assertEquals(Optional.empty(), character.parseCooldown("Cooldown: Dash: 0s", 0L));
    }

    @Test
    void manaReadingsAndRegeneration() {
        ManaMessageParser manaParser = new ManaMessageParser();
        assertEquals(new ManaMessageParser.ManaSnapshot(120, 200), manaParser.parse("Mana: 120/200").orElseThrow());
        // The reading can sit anywhere in the line, and thousands dots are removed.
        assertEquals(new ManaMessageParser.ManaSnapshot(1250, 2000), manaParser.parse("❤ 20/20   Mana: 1.250/2.000").orElseThrow());
        // ✳ is accepted as a separator as well as /.
        assertEquals(new ManaMessageParser.ManaSnapshot(80, 150), manaParser.parse("Mana: 80✳150").orElseThrow());
        // A current value above the maximum is clamped to the maximum.
        assertEquals(new ManaMessageParser.ManaSnapshot(150, 150), manaParser.parse("Mana: 180/150").orElseThrow());
        // A maximum of 0 is rejected.
        assertTrue(manaParser.parse("Mana: 5/0").isEmpty());

        ManaTracker mana = new ManaTracker();
        mana.observe(120, 200, 10_000L);
        // 200 ms after the observation the value has not regenerated yet.
        mana.tick(10_200L);
        assertEquals(120, mana.current());
        mana.tick(12_700L);
        // 2.7 s after the observation the value has risen by 2, to 122.
        assertEquals(122, mana.current());
        mana.tick(400_000L);
        // After a long gap regeneration stops at the maximum of 200.
        assertEquals(200, mana.current());
    }
}

/*
 * Tests MobKillCapture, LootBoostTracker and BackendServerTracker against a TestWorld client whose
 * level entity list and command list the tests can change and read. MobKillCapture reports through
 * a callback that collects ENTITY_KILLED payloads into kills. It gets its server id from a
 * function that always returns "server-2" and its boost data from the shared LootBoostTracker.
 * Chat lines that a test feeds to boosts therefore change the multiplier on the kills reported
 * after them. JUnit builds a new instance for each test method, so these fields start empty every
 * time.
 */
package de.jalvaza.runiclens.mod.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.mod.TestWorld;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.dto.ContextSnapshot;
import de.jalvaza.runiclens.protocol.dto.MobKillObservation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kills, boss mail claims, loot boosts and the backend server. */
class WorldCaptureTest {
    /**
     * JUnit gives each test its own fresh temporary directory, which serves as the game directory
     * of the TestWorld instances.
     */
    @TempDir
    Path gameDirectory;

    private final List<MobKillObservation> kills = new ArrayList<>();
    private final LootBoostTracker boosts = new LootBoostTracker();
    /**
     * The sink ignores every other message type and casts only ENTITY_KILLED payloads, so kills
     * holds kill observations alone.
     */
    private final MobKillCapture mobKills = new MobKillCapture(
            (type, payload) -> { if (type == MessageType.ENTITY_KILLED) kills.add((MobKillObservation) payload); },
            client -> "server-2", boosts::snapshot);

    /**
     * Builds a mob with 20 health and a custom name such as "[20/20] Zombie Lvl 5" at (x, 0, 0).
     * It adds the mob to the level's entity list so that tick can find it.
     */
    private LivingEntity mob(TestWorld world, String type, String name, double x) {
        LivingEntity entity = new LivingEntity(TestWorld.entityType(type), 20F);
        entity.setCustomName(Component.literal(name));
        entity.setPos(x, 0, 0);
        world.client.level.entities().add(entity);
        return entity;
    }

    @Test
    void attackedMobThatDiesIsReportedOnceWithTheBoostMultiplier() throws Exception {
        TestWorld world = new TestWorld(gameDirectory, "localhost");
        boosts.accept("Der Server-Loot-Boost wurde für 30 Minuten aktiviert!", System.currentTimeMillis());
        LivingEntity zombie = mob(world, "minecraft:zombie", "[20/20] Zombie Lvl 5", 3);
        mobKills.attacked(zombie);
        zombie.setHealth(0F);
        // The first tick after the death, then a 260 ms sleep and a second tick, must together
        // yield exactly one report.
        mobKills.tick(world.client);
        Thread.sleep(260);
        mobKills.tick(world.client);
        assertEquals(1, kills.size());
        MobKillObservation kill = kills.getFirst();
        assertEquals("minecraft:zombie|zombie|lvl5", kill.mobKey());
        assertEquals("Zombie Lvl 5", kill.displayName());
        assertEquals("server-2", kill.serverId());
        assertEquals(2, kill.lootRollMultiplier());
        assertTrue(kill.boostEvidence().contains("serverBoost="), kill.boostEvidence());
    }

    @Test
    void nearbyKillCountsOnlyWithoutAnotherPlayerClose() throws Exception {
        TestWorld world = new TestWorld(gameDirectory, "localhost");
        // CombatActionBarTracker.process is static, so its state lasts beyond this test.
        CombatActionBarTracker.process("Mining: 1/2 XP (1)");
        LivingEntity far = mob(world, "minecraft:skeleton", "[20/20] Skelett Lvl 40", 20);
        LivingEntity near = mob(world, "minecraft:skeleton", "[20/20] Skelett Lvl 41", 4);
        LivingEntity shared = mob(world, "minecraft:skeleton", "[20/20] Skelett Lvl 42", -4);
        TestWorld other = new TestWorld(gameDirectory, "localhost");
        other.player.setPos(-6, 0, 0);
        world.client.level.entities().add(other.player);
        mobKills.tick(world.client);
        far.setHealth(0F);
        near.setHealth(0F);
        shared.setHealth(0F);
        Thread.sleep(260);
        mobKills.tick(world.client);
        assertEquals(List.of("minecraft:skeleton|skelett|lvl41"), kills.stream().map(MobKillObservation::mobKey).toList());
    }

    @Test
    void bossMailClaimsTheTokenBossOrItsFallback() {
        TestWorld world = new TestWorld(gameDirectory, "localhost");
        boosts.accept("Dein persönlicher Loot-Boost ist jetzt aktiv (noch 45 Minuten)", 1_000L);
        String evidence = mobKills.confirmBossKill(world.client, 2_000L, "Alex", "pb", "Boss Token Stufe 1");
        assertEquals("mail-recipient-fallback;owner=Alex;coordinates=unavailable", evidence);
        assertEquals("Der heilige Edgar Lvl 40", kills.getFirst().displayName());
        assertEquals("minecraft:pig|der_heilige_edgar|lvl40", kills.getFirst().mobKey());
        assertEquals("Alex", kills.getFirst().playerName());
        assertEquals(2, kills.getFirst().lootRollMultiplier());
        assertNull(mobKills.confirmBossKill(world.client, 60_000L, "Alex", "normal", ""));
    }

    @Test
    void lootBoostsStartAndEnd() {
        boosts.accept("Der Server-Loot-Boost wurde für 30 Minuten aktiviert!", 0L);
        boosts.accept("Dein persönlicher Loot-Boost ist jetzt aktiv (noch 45 Minuten)", 0L);
        assertEquals(3, boosts.snapshot(1_000L).multiplier());
        assertEquals(2, boosts.snapshot(30 * 60_000L).multiplier());
        boosts.accept("Der Server-Loot-Boost ist abgelaufen.", 2_000L);
        assertEquals(2, boosts.snapshot(3_000L).multiplier());
        assertEquals(1, boosts.snapshot(45 * 60_000L).multiplier());
        boosts.accept("Der Server-Loot-Boost wurde für 2 Stunden 30 Minuten aktiviert!", 0L);
        assertEquals(2, boosts.snapshot(149 * 60_000L).multiplier());
        assertEquals(1, boosts.snapshot(150 * 60_000L).multiplier());
    }

    @Test
    void newLevelAsksForTheBackendServerAndTheReplyNamesIt() {
        TestWorld world = new TestWorld(gameDirectory, "localhost");
        BackendServerTracker backend = new BackendServerTracker();
        for (int tick = 0; tick < 39; tick++) backend.tick(world.client);
        assertEquals(List.of(), world.commands);
        backend.tick(world.client);
        assertEquals(List.of("server"), world.commands);
        backend.tick(world.client);
        assertEquals(List.of("server"), world.commands);

        assertEquals("local-or-unknown", backend.currentServerId(world.client));
        ContextSnapshot context = backend.accept("You are currently connected to 2.", world.client).orElseThrow();
        assertEquals("server-2", context.serverId());
        assertEquals("ResourceKey[minecraft:dimension / minecraft:overworld]", context.world());
        assertEquals("lobby", backend.accept("Du bist derzeit mit Lobby verbunden.", world.client).orElseThrow().serverId());
        assertEquals("unknown", backend.accept("You are currently connected to Build.", world.client).orElseThrow().serverId());
        assertTrue(backend.accept("Loot: 1x Erde", world.client).isEmpty());
    }
}

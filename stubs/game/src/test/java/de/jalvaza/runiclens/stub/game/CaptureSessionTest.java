/*
 * Runs end-to-end checks on one shared game session and one ServerFixture, both set up once before
 * all tests and driven in the declared Order, so each test depends on state left by the ones
 * before: the joined server, filled slots, open containers and buffered messages. The setup writes
 * a local connection file for the fixture's port and token, points runiclens.user.data and
 * user.home into the temporary directory, starts the session with its output captured in printed,
 * and joins localhost. Each test types command lines through run, which passes them one by one to
 * game.execute. It then waits in arrives, via ServerFixture.await, until a received message of the
 * given type decodes into a payload matching the predicate, and returns the first such payload.
 * The last test quits, then expects the bridge descriptor file to be gone and the outbound buffer
 * file to remain.
 */
package de.jalvaza.runiclens.stub.game;

import static de.jalvaza.runiclens.mod.ServerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.jalvaza.runiclens.mod.ServerFixture;
import de.jalvaza.runiclens.protocol.MessageEnvelope;
import de.jalvaza.runiclens.protocol.MessageType;
import de.jalvaza.runiclens.protocol.ProtocolJson;
import de.jalvaza.runiclens.protocol.dto.CaptureBridgeDescriptor;
import de.jalvaza.runiclens.protocol.dto.CaptureBridgeSession;
import de.jalvaza.runiclens.protocol.dto.LootCandidate;
import de.jalvaza.runiclens.protocol.dto.MenuDataSnapshot;
import de.jalvaza.runiclens.protocol.dto.MobKillObservation;
import de.jalvaza.runiclens.protocol.dto.PlayerSnapshot;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every capture job end to end: RunicLensCaptureClient started by the stand-in game as the host
 * starts it, played on the inputs of CAPTURE-INPUTS.md, checked at the server stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CaptureSessionTest {
    @TempDir
    static Path directory;

    private static ServerFixture server;
    private static GameSession game;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeAll
    static void startGameAndServer() throws Exception {
        server = new ServerFixture();
        Path data = directory.resolve("data");
        ServerFixture.localConnectionFile(data, server.server.port(), "session-test-token-0123456789abcdefghijk");
        System.setProperty("runiclens.user.data", data.toString());
        System.setProperty("user.home", directory.resolve("home").toString());
        game = new GameSession(directory.resolve("game"), new PrintStream(printed, true, StandardCharsets.UTF_8));
        game.start();
        run("join localhost Alex 2");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static void run(String... commands) throws Exception {
        for (String command : commands) game.execute(command);
    }

    private static <T> T arrives(MessageType type, Class<T> payload, Predicate<T> wanted) throws InterruptedException {
        Object[] found = new Object[1];
        await(type + " at the server", () -> server.received(type).stream()
                .map(message -> ProtocolJson.gson().fromJson(message.payload(), payload)).filter(wanted)
                .peek(value -> found[0] = value).findFirst().isPresent());
        @SuppressWarnings("unchecked")
        T value = (T) found[0];
        return value;
    }

    private static LootCandidate drop(Predicate<LootCandidate> wanted) throws InterruptedException {
        return arrives(MessageType.DROP_CANDIDATE, LootCandidate.class, wanted);
    }

    @Test
    @Order(1)
    void connectedNoticeAndBackendServerFromTheServerCommand() throws Exception {
        await("the connected notice", () -> printed.toString(StandardCharsets.UTF_8)
                .contains("[Chat] [RunicLens] Sicher mit dem RunicLens-Server verbunden."));
        assertEquals("server-2", arrives(MessageType.SERVER_CONTEXT_CHANGED, JsonObject.class, value -> true).get("serverId").getAsString());
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("[Befehl] /server"));
    }

    @Test
    @Order(2)
    void appBridgeHandsOutTheCurrentPlayersSession() throws Exception {
        Path descriptorFile = directory.resolve("data").resolve("capture-app-bridge.json");
        CaptureBridgeDescriptor descriptor = ProtocolJson.gson().fromJson(Files.readString(descriptorFile), CaptureBridgeDescriptor.class);
        try (Socket socket = new Socket(descriptor.host(), descriptor.port())) {
            new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(descriptor.secret());
            CaptureBridgeSession session = ProtocolJson.gson().fromJson(new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8)).readLine(), CaptureBridgeSession.class);
            assertEquals("Alex", session.playerName());
            assertEquals("session-test-token-0123456789abcdefghijk", session.bearerToken());
            assertEquals("ws://127.0.0.1:" + server.server.port() + "/ui", session.uiServerUri());
        }
    }

    @Test
    @Order(3)
    void ordinaryLootWithItsColourRarity() throws Exception {
        run("chat #AA00AA Loot: 3x Eisenerz");
        LootCandidate loot = drop(value -> value.source().startsWith("chat-loot:normal"));
        assertEquals("eisenerz", loot.fingerprint());
        assertEquals("EPIC", loot.rarity());
        assertEquals("Alex", loot.playerName());
    }

    @Test
    @Order(4)
    void bossMailClaimsTheBossAndItsLoot() throws Exception {
        run("chat Spieler Boost Loot:", "chat Loot: 1x Boss Token Stufe 1", "chat Loot: 2x Goldbarren",
                "chat Das Loot wurde Alex sicher per Post zugestellt.");
        assertEquals("Der heilige Edgar Lvl 40", arrives(MessageType.ENTITY_KILLED, MobKillObservation.class,
                kill -> kill.entityId().startsWith("boss-mail:")).displayName());
        assertEquals(2, drop(value -> value.source().startsWith("chat-boss-mail:pb") && value.fingerprint().equals("goldbarren")).quantity());
    }

    @Test
    @Order(5)
    void combatXpAndALuckyDropInCombat() throws Exception {
        run("actionbar Combat: 1200/5000 XP (37)", "actionbar Combat: 1350/5000 XP (38)", "chat LUCKY DROP! Du hast Glück gehabt");
        assertEquals(150L, arrives(MessageType.XP_GAIN_OBSERVED, JsonObject.class,
                value -> value.get("activity").getAsString().equals("combat")).get("amount").getAsLong());
        assertEquals("chat-event:combat", drop(value -> value.fingerprint().equals("lucky_drop")).source());
    }

    @Test
    @Order(6)
    void mobKillWithTheServerLootBoost() throws Exception {
        run("chat Der Server-Loot-Boost wurde für 30 Minuten aktiviert!", "entity z1 minecraft:zombie 20 2 0 0 [20/20] Zombie Lvl 5",
                "attack z1", "health z1 0");
        MobKillObservation kill = arrives(MessageType.ENTITY_KILLED, MobKillObservation.class,
                value -> value.mobKey().equals("minecraft:zombie|zombie|lvl5"));
        assertEquals(2, kill.lootRollMultiplier());
        assertEquals("server-2", kill.serverId());
    }

    @Test
    @Order(7)
    void lootbagOpening() throws Exception {
        run("slot 0 3 minecraft:paper Grüner Lootbag", "hold 0", "wait 1", "use", "slot 0 2 minecraft:paper Grüner Lootbag",
                "slot 1 2 minecraft:iron_ore Eisenerz");
        drop(value -> value.source().startsWith("dropitem-open:grüner_lootbag:"));
        assertEquals(2, drop(value -> value.source().startsWith("dropitem-content:grüner_lootbag:")).quantity());
    }

    @Test
    @Order(8)
    void sugarBallMelts() throws Exception {
        run("slot 2 3 minecraft:sugar Zuckerkugel", "hold 2", "wait 1", "slot 2 2 minecraft:sugar Zuckerkugel",
                "slot 3 4 minecraft:pink_wool Zuckerwatte", "wait 1", "chat Die Zuckerkugel schmilzt im Wasser!");
        drop(value -> value.source().startsWith("dropitem-open:zuckerkugel:"));
        assertEquals("Zuckerwatte", drop(value -> value.source().startsWith("dropitem-content:zuckerkugel:")).displayName());
    }

    @Test
    @Order(9)
    void petCooldownManaAndMiningXp() throws Exception {
        run("chat Pet: Rex (Wolf) Lv. 12 [aktiv]", "chat Cooldown: Dash: 1h 30m", "actionbar ❤ 20/20   Mana: 1.250/2.000",
                "actionbar Mining: 1.000/2.000 XP (3)", "actionbar Mining: 1.250/2.000 XP (3)");
        assertEquals("Rex", arrives(MessageType.PET_OBSERVED, JsonObject.class, value -> true).get("name").getAsString());
        assertEquals("Dash", arrives(MessageType.RAW_TIMER_OBSERVED, JsonObject.class, value -> true).get("name").getAsString());
        arrives(MessageType.PLAYER_SNAPSHOT, PlayerSnapshot.class, value -> value.mana() >= 1250 && value.maxMana() == 2000);
        arrives(MessageType.XP_GAIN_OBSERVED, JsonObject.class, value -> value.get("activity").getAsString().equals("mining")
                && value.get("amount").getAsLong() == 250);
    }

    @Test
    @Order(10)
    void itemLibraryThenTheIconTheServerAsksFor() throws Exception {
        run("slot 5 7 minecraft:gold_ingot Runengold | Ein glänzender Barren");
        JsonObject batch = arrives(MessageType.ITEM_LIBRARY_BATCH, JsonObject.class, value -> value.toString().contains("Runengold"));
        assertEquals("player-inventory", batch.get("inventoryKind").getAsString());
        run("container Truhe", "cslot 0 7 minecraft:gold_ingot Runengold | Ein glänzender Barren");
        arrives(MessageType.ITEM_ICON_UPLOAD, JsonObject.class, value -> !value.get("pngBase64").getAsString().isEmpty());
        run("close", "container Auktionshaus", "cslot 0 1 minecraft:diamond_sword Runenklinge | Preis: 1.250 Sparks | Verkäufer: Steve_01");
        JsonObject offers = arrives(MessageType.ITEM_LIBRARY_BATCH, JsonObject.class, value -> value.toString().contains("Steve_01"));
        assertEquals(1250L, offers.getAsJsonArray("shopOffers").get(0).getAsJsonObject().get("price").getAsLong());
        run("close");
    }

    @Test
    @Order(11)
    void dialogBecomesMenuData() throws Exception {
        run("dialog confirmation Reise | Nach Server 2 reisen? | [Ja] | [Nein]");
        MenuDataSnapshot menu = arrives(MessageType.MENU_DATA_OBSERVED, MenuDataSnapshot.class, value -> true);
        assertEquals(List.of("Nach Server 2 reisen?", "Ja", "Nein"), menu.entries());
        run("close");
    }

    @Test
    @Order(12)
    void otherGameServersAreNotCaptured() throws Exception {
        run("leave", "join play.other.example Alex 2", "chat Loot: 9x Obsidian", "wait 4", "chat Loot: 1x Erde");
        Thread.sleep(4_500);
        assertFalse(server.received(MessageType.DROP_CANDIDATE).stream().map(MessageEnvelope::payload)
                .anyMatch(payload -> payload.toString().contains("Obsidian")));
        run("leave", "join localhost Alex 2", "wait 1", "chat Loot: 1x Sand");
        drop(value -> value.fingerprint().equals("sand"));
    }

    @Test
    @Order(13)
    void quittingClosesTheBridgeAndTheConnection() throws Exception {
        run("quit");
        assertFalse(Files.exists(directory.resolve("data").resolve("capture-app-bridge.json")));
        assertTrue(Files.isRegularFile(directory.resolve("data").resolve("outbound-buffer.json")));
    }
}

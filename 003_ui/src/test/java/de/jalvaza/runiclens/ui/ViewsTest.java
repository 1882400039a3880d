/*
 * Loads the main view bound to a fresh UiStateStore, records what the store asks of a fake
 * item-library gateway, and applies a fixed overlay state. The tests then read the text the views
 * and the store's lists show: drop tables and probabilities, statistics scopes, drop-item
 * contents, the character window, library paging, filters, details and icons, and the jump from a
 * drop to the library. Each test runs its whole body on the FX thread through FxThread.call and
 * starts from load(), so it sees its own store and nodes.
 */
package de.jalvaza.runiclens.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.protocol.dto.CharacterSnapshot;
import de.jalvaza.runiclens.protocol.dto.ContextSnapshot;
import de.jalvaza.runiclens.protocol.dto.DropStatistics;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemDetails;
import de.jalvaza.runiclens.protocol.dto.ItemIconData;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryEntry;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPage;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPageRequest;
import de.jalvaza.runiclens.protocol.dto.ItemShopOffer;
import de.jalvaza.runiclens.protocol.dto.OverlayState;
import de.jalvaza.runiclens.protocol.dto.PetSnapshot;
import de.jalvaza.runiclens.protocol.dto.PlayerSnapshot;
import de.jalvaza.runiclens.protocol.dto.StorageStatus;
import de.jalvaza.runiclens.protocol.dto.XpWindowSummary;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/** The views filled with states and library answers shaped as the server stand-in sends them. */
class ViewsTest {
    /**
     * Every gateway call lands here in order. Page requests are stored as ItemLibraryPageRequest
     * objects, and details and icon calls as "details:KEY" and "icon:KEY:HASH" strings, so tests
     * read the newest call with getLast().
     */
    private final List<Object> requests = new ArrayList<>();
    private UiStateStore state;
    /**
     * Maps each fx:id to its node, as FXMLLoader filled it. The character test swaps in the
     * character view's namespace.
     */
    private Map<String, Object> nodes;

    /**
     * Builds statistics for one mob key and one lootbag key. The tests expect the ninth map's
     * values as shown kill and opening counts: kills 4 gives "8 Kills", and the lootbag gives "2
     * Öffnungen". The lootbag's entry in the third map gives Erz amount 4, and the kills argument
     * feeds the total-kills label.
     */
    private static DropStatistics statistics(long kills, long eisenerz) {
        return new DropStatistics(
                Map.of("minecraft:zombie|zombie|lvl5", kills),
                Map.of("eisenerz", eisenerz),
                Map.of("minecraft:zombie|zombie|lvl5", Map.of("eisenerz", eisenerz), "dropitem:grüner_lootbag", Map.of("erz", 4L)),
                Map.of("minecraft:zombie|zombie|lvl5", Map.of("eisenerz", 1L), "dropitem:grüner_lootbag", Map.of("erz", 2L)),
                Map.of(),
                Map.of("minecraft:zombie|zombie|lvl5", "Zombie Lvl 5", "dropitem:grüner_lootbag", "Grüner Lootbag"),
                Map.of("eisenerz", "Eisenerz", "erz", "Erz"),
                Map.of("eisenerz", "EPIC", "erz", "COMMON"),
                Map.of("minecraft:zombie|zombie|lvl5", kills * 2, "dropitem:grüner_lootbag", 2L),
                kills, eisenerz);
    }

    /**
     * Player Alex on server-2, at level 12 with 1250 of 2000 mana. Alex has one cooldown ending an
     * hour from now and one pet. Statistics cover the global, server and player scopes; the player
     * scope is built with statistics(1, 1).
     */
    static OverlayState overlay() {
        CharacterSnapshot alex = new CharacterSnapshot("Alex", "", 12, 1250, 2000, 400, 400, 400,
                Map.of("combat", new XpWindowSummary(150, 150, 150), "mining", new XpWindowSummary(250, 250, 250)),
                Map.of("Dash", System.currentTimeMillis() + 3_600_000L), List.of(new PetSnapshot("rex_level_12", "Rex", "Wolf", 12, true)));
        return new OverlayState(true, new ContextSnapshot("server-2", "overworld", ""), new PlayerSnapshot("Alex", 12, 1250, 2000, 20, 20),
                Map.of(), List.of(), statistics(4, 3), Map.of("Alex", alex), Map.of("Alex", "server-2"),
                Map.of("server-2", statistics(4, 3)), Map.of("Alex", statistics(1, 1)), "Alex", 7,
                new StorageStatus(true, "ok", 12, 2048, 0, 0, 0, 1L));
    }

    /**
     * Clearing requests after the gateway is set drops anything recorded while wiring. Applying
     * overlay() last means every request it triggers is kept.
     */
    private void load() throws Exception {
        state = new UiStateStore();
        FXMLLoader loader = new FXMLLoader(MainController.class.getResource("main-view.fxml"));
        loader.load();
        nodes = loader.getNamespace();
        ((MainController) loader.getController()).bind(state);
        state.setItemLibraryGateway(new UiStateStore.ItemLibraryGateway() {
            @Override public void page(ItemLibraryPageRequest request) { requests.add(request); }
            @Override public void details(String key) { requests.add("details:" + key); }
            @Override public void icon(String key, String hash) { requests.add("icon:" + key + ":" + hash); }
        });
        requests.clear();
        state.apply(overlay());
    }

    /**
     * Unchecked cast to whatever type the caller names. A wrong type fails only where the result
     * is used, with ClassCastException, and an unknown id gives null.
     */
    @SuppressWarnings("unchecked")
    private <T> T node(String id) {
        return (T) nodes.get(id);
    }

    @Test
    void mobDropsWithProbabilityAndScopes() throws Exception {
        FxThread.call(() -> {
            load();
            assertEquals("LIVE · Mod verbunden", this.<Label>node("connectionLabel").getText());
            // The 2048 bytes in StorageStatus are shown as 2048 / 1024 = 2,0 KiB, with a German
            // decimal comma.
            assertTrue(this.<Label>node("storageLabel").getText().startsWith("Speicher · OK · 12 Nachrichten · geschrieben 2,0 KiB"));
            assertEquals("Zombie Lvl 5  ·  8 Kills", state.mobs.getFirst().toString());
            UiStateStore.DropRow row = state.mobDrops.getFirst();
            assertEquals("Eisenerz", row.item());
            // 12,5000 % is 1 in 8 kills, printed with four decimals.
            assertEquals("12,5000 %", row.probability());
            assertEquals("EPIC", row.rarity());
            assertEquals(List.of("Global", "Server · server-2", "Player · Alex"), state.statisticsScopes.stream().map(Object::toString).toList());
            // Index 2 is the player scope. Selecting it reloads the views from statistics(1, 1):
            // total kills 1, and 1 * 2 = 2 kills for the mob.
            this.<ComboBox<UiStateStore.StatisticsScope>>node("scopeSelector").getSelectionModel().select(2);
            assertEquals("1", this.<Label>node("totalKillsLabel").getText());
            assertEquals("Zombie Lvl 5  ·  2 Kills", state.mobs.getFirst().toString());
            return null;
        });
    }

    @Test
    void dropItemsListOpeningsAndContents() throws Exception {
        FxThread.call(() -> {
            load();
            assertEquals("Grüner Lootbag  ·  2 Öffnungen", state.dropItems.getFirst().toString());
            assertEquals("Erz", state.dropItemContents.getFirst().item());
            assertEquals(4L, state.dropItemContents.getFirst().amount());
            assertEquals("2 Öffnungen", this.<Label>node("selectedDropItemCountLabel").getText());
            return null;
        });
    }

    @Test
    void characterWindowShowsLevelManaXpCooldownsAndPets() throws Exception {
        FxThread.call(() -> {
            load();
            // The character view binds to the same store, so it shows the overlay that load()
            // already applied.
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource("character-view.fxml"));
            loader.load();
            ((CharacterController) loader.getController()).bind(state);
            nodes = loader.getNamespace();
            assertEquals("12", this.<Label>node("levelLabel").getText());
            assertEquals("1250 / 2000", this.<Label>node("manaLabel").getText());
            // With no activity chosen, the label sums combat and mining: 150 + 250 = 400, and 400
            // / 5 = 80,00 XP/min.
            assertEquals("400 · 80,00 XP/min", this.<Label>node("xp5Label").getText());
            // "Mining" is capitalised, though the map key is "mining". It narrows the label to
            // 250, and 250 / 5 = 50,00 XP/min.
            state.selectedXpActivity.set("Mining");
            assertEquals("250 · 50,00 XP/min", this.<Label>node("xp5Label").getText());
            assertEquals("Dash", state.cooldowns.getFirst().name());
            // Dash ends one hour after the overlay was built, so a little less than an hour
            // remains by now. The pattern allows hour 00 or 01 to cover that.
            assertTrue(state.cooldowns.getFirst().remaining().matches("0[01]:\\d\\d:\\d\\d"));
            assertEquals(new UiStateStore.PetRow("Rex", "Wolf", 12, true), state.pets.getFirst());
            return null;
        });
    }

    private static ItemDefinition definition(String key, String iconHash) {
        return new ItemDefinition(1, key, "family", "", "minecraft:iron_ore", "Eisenerz", null, "COMMON", List.of(), List.of(),
                List.of(), List.of(), "", 64, 0, null, Map.of("minecraft:custom_name", "Eisenerz"), "hash", iconHash, "rp", "FULL");
    }

    @Test
    void itemLibraryPagesFiltersDetailsAndIcon() throws Exception {
        FxThread.call(() -> {
            load();
            // Opening the library asks for page 0 of 50, sorted by name, with empty text filters
            // and null for the image filter.
            this.<ComboBox<String>>node("windowSelector").getSelectionModel().select("Itembibliothek");
            assertEquals(new ItemLibraryPageRequest("", "", "", null, 0, 50, "name"), requests.getLast());
            List<ItemLibraryEntry> items = List.of(new ItemLibraryEntry("item-v2:a", "family", "Eisenerz", "minecraft:iron_ore", "COMMON",
                    "FULL", true, 1, 1L, 2L, 3L, "icon"));
            // A page answer with one entry makes the store ask for that entry's details. The page
            // is page 0 of 120 items at 50 a page.
            state.apply(new ItemLibraryPage(0, 50, 120, 9, items));
            assertEquals("details:item-v2:a", requests.getLast());
            assertEquals("Seite 1  ·  120 Items", this.<Label>node("itemPageLabel").getText());
            // nextItemPage sends the request for page 1 at once.
            state.nextItemPage();
            assertEquals(1, ((ItemLibraryPageRequest) requests.getLast()).page());

            // The filters take effect only through refreshItemLibrary. The request then carries
            // rarity EPIC and hasImage TRUE, where the unfiltered request had null.
            state.itemRarity.set("EPIC");
            state.itemImagesOnly.set(true);
            state.refreshItemLibrary();
            ItemLibraryPageRequest filtered = (ItemLibraryPageRequest) requests.getLast();
            assertEquals("EPIC", filtered.rarity());
            assertEquals(Boolean.TRUE, filtered.hasImage());

            // Details for the selected item fill the detail pane and trigger an icon request. The
            // first offer column formats price 1250 as "1250 Sparks".
            state.apply(new ItemDetails(definition("item-v2:a", "icon"), 1L, 2L, 3L, 1, List.of("server-2"),
                    List.of(new ItemShopOffer("o", 1250, "", "Steve_01", "01.05.2025", "", 1L, 2L, 1, "server-2"))));
            // The icon request's second value is rp, the field that follows the icon hash in
            // definition().
            assertEquals("icon:item-v2:a:rp", requests.getLast());
            assertEquals("Eisenerz", this.<Label>node("itemDetailName").getText());
            assertEquals("1250 Sparks", this.<TableView<ItemShopOffer>>node("itemShopOffers").getColumns().getFirst()
                    .getCellData(0));
            // The icon answer carries Base64 PNG bytes; decoding them gives the detail ImageView
            // an image.
            state.apply(new ItemIconData("item-v2:a", "rp", "icon", png(), 64, 64, true));
            assertNotNull(this.<ImageView>node("itemDetailImage").getImage());
            return null;
        });
    }

    /**
     * A blank 64×64 ARGB PNG made with ImageIO and Base64-encoded, so the test needs no file on
     * disk.
     */
    private static String png() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void doubleClickOnADropOpensTheLibraryOnThatItem() throws Exception {
        FxThread.call(() -> {
            load();
            TableView<UiStateStore.DropRow> drops = node("dropTable");
            drops.getSelectionModel().selectFirst();
            // A synthesized primary-button click with click count 2 on the selected first row,
            // Eisenerz. It switches the window to the library and searches for that item's name.
            drops.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            assertEquals("Itembibliothek", this.<ComboBox<String>>node("windowSelector").getValue());
            assertEquals("Eisenerz", ((ItemLibraryPageRequest) requests.getLast()).query());
            return null;
        });
    }
}

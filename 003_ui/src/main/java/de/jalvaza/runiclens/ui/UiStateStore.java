/*
 * Holds the JavaFX observable state that the views bind to, and rebuilds it from incoming data.
 * apply(OverlayState) stores the snapshot in latest and then recomputes, in order, the statistics
 * scopes, the mob and drop tables, the drop-item contents and the character data; every rebuild
 * reads latest through activeStatistics or latest.characters(). The captureBridgeState,
 * connectingForPlayer and connectingAsAdministrator methods only set connection texts and flags,
 * but the administrator flag also changes the inspection text in both drop tables. Item library
 * paging goes out through an ItemLibraryGateway, and answers come back through the apply overloads
 * for pages, details and icons. Constructor listeners make each selection change rebuild the lists
 * that depend on it, so setting a selected property is itself a rebuild trigger.
 */
package de.jalvaza.runiclens.ui;

import de.jalvaza.runiclens.protocol.dto.CharacterSnapshot;
import de.jalvaza.runiclens.protocol.dto.DropStatistics;
import de.jalvaza.runiclens.protocol.dto.ItemDetails;
import de.jalvaza.runiclens.protocol.dto.ItemIconData;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryEntry;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPage;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryPageRequest;
import de.jalvaza.runiclens.protocol.dto.OverlayState;
import de.jalvaza.runiclens.protocol.dto.StorageStatus;
import de.jalvaza.runiclens.protocol.dto.XpWindowSummary;
import de.jalvaza.runiclens.protocol.item.LegacyItemPolicy;
import de.jalvaza.runiclens.ui.transport.CaptureBridgeClient;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class UiStateStore {
    public final BooleanProperty modConnected = new SimpleBooleanProperty(false);
    public final BooleanProperty dataAvailable = new SimpleBooleanProperty(false);
    /**
     * The initial status and title equal the texts of the NOT_FOUND branch in captureBridgeState,
     * so the view starts in the searching state before any bridge state arrives.
     */
    public final StringProperty connectionStatus = new SimpleStringProperty("OFFLINE · Capture wird gesucht");
    public final StringProperty accessTitle = new SimpleStringProperty("WARTE AUF DIE CAPTURE-MOD");
    public final StringProperty accessMessage = new SimpleStringProperty("Capture-Mod wird gesucht …");
    public final StringProperty server = new SimpleStringProperty("–");
    public final StringProperty profile = new SimpleStringProperty("–");
    public final StringProperty storage = new SimpleStringProperty("Speicher · bereit");
    /**
     * Totals and selected-mob values always describe the statistics of the selected scope, not the
     * global set, unless the scope is Global.
     */
    public final LongProperty totalKills = new SimpleLongProperty();
    public final LongProperty totalDrops = new SimpleLongProperty();
    /**
     * Holds MobRow.kills of the selected row, which counts loot rolls rather than physical kills.
     */
    public final LongProperty selectedMobKills = new SimpleLongProperty();
    public final StringProperty selectedMobName = new SimpleStringProperty("Kein Mob gewählt");
    public final StringProperty selectedMobMetric = new SimpleStringProperty("0 Kills");
    public final ObservableList<MobRow> mobs = FXCollections.observableArrayList();
    public final ObservableList<DropRow> mobDrops = FXCollections.observableArrayList();
    public final ObservableList<DropItemRow> dropItems = FXCollections.observableArrayList();
    public final ObservableList<DropItemContentRow> dropItemContents = FXCollections.observableArrayList();
    /**
     * Changing this selection rebuilds dropItemContents through the listener that the constructor
     * registers.
     */
    public final ObjectProperty<DropItemRow> selectedDropItem = new SimpleObjectProperty<>();
    public final StringProperty selectedDropItemName = new SimpleStringProperty("Kein Dropitem gewählt");
    public final LongProperty selectedDropItemOpenings = new SimpleLongProperty();
    public final ObjectProperty<MobRow> selectedMob = new SimpleObjectProperty<>();
    public final ObservableList<StatisticsScope> statisticsScopes = FXCollections.observableArrayList();
    public final ObjectProperty<StatisticsScope> selectedStatisticsScope = new SimpleObjectProperty<>();
    public final ObservableList<String> characterNames = FXCollections.observableArrayList();
    public final StringProperty selectedCharacter = new SimpleStringProperty();
    public final StringProperty characterProfile = new SimpleStringProperty("–");
    public final StringProperty characterLevel = new SimpleStringProperty("0");
    public final StringProperty characterMana = new SimpleStringProperty("0 / 0");
    public final StringProperty characterXp5 = new SimpleStringProperty("0");
    public final StringProperty characterXp15 = new SimpleStringProperty("0");
    public final StringProperty characterXp30 = new SimpleStringProperty("0");
    /**
     * The first entry always means "sum of all activities". The other entries are prettified
     * activity keys, which is why rebuildXp matches the selection against prettify(key) and not
     * against the raw key.
     */
    public final ObservableList<String> xpActivities = FXCollections.observableArrayList("Alle XP-Arten");
    public final StringProperty selectedXpActivity = new SimpleStringProperty("Alle XP-Arten");
    public final ObservableList<CooldownRow> cooldowns = FXCollections.observableArrayList();
    public final ObservableList<PetRow> pets = FXCollections.observableArrayList();
    public final ObservableList<ItemLibraryEntry> libraryItems = FXCollections.observableArrayList();
    public final ObjectProperty<ItemLibraryEntry> selectedLibraryItem = new SimpleObjectProperty<>();
    public final ObjectProperty<ItemDetails> selectedItemDetails = new SimpleObjectProperty<>();
    public final ObjectProperty<ItemIconData> selectedItemIcon = new SimpleObjectProperty<>();
    public final StringProperty itemSearch = new SimpleStringProperty("");
    public final StringProperty itemRarity = new SimpleStringProperty("Alle");
    public final StringProperty itemQuality = new SimpleStringProperty("Alle");
    public final BooleanProperty itemImagesOnly = new SimpleBooleanProperty(false);
    /**
     * Zero-based page index. The page size of 50 is fixed in refreshItemLibrary and nextItemPage,
     * and apply(ItemLibraryPage) overwrites this index with the page number in the answer.
     */
    public final IntegerProperty itemPage = new SimpleIntegerProperty(0);
    public final LongProperty itemTotal = new SimpleLongProperty(0L);
    public final LongProperty itemLibraryRevision = new SimpleLongProperty(0L);
    private ItemLibraryGateway itemLibraryGateway;
    /**
     * Initialised at field level, before the constructor body runs, so that the rebuild triggered
     * by the constructor's selectedDropItem.set already reads an empty snapshot instead of null.
     */
    private OverlayState latest = OverlayState.empty();
    /**
     * Only the three connection-state methods write this flag: captureBridgeState and
     * connectingForPlayer clear it, and connectingAsAdministrator sets it. Views get only the
     * read-only side.
     */
    private final ReadOnlyBooleanWrapper administratorAccess=new ReadOnlyBooleanWrapper(false);
    public ReadOnlyBooleanProperty administratorAccessProperty(){
        return administratorAccess.getReadOnlyProperty();
    }

    public UiStateStore() {
        // A ChangeListener fires only when the new value is not equal to the old one. Records with
        // equal fields compare equal, so callers that change the data under an unchanged selection
        // must call rebuildDrops themselves.
        selectedMob.addListener((observable, old, value) -> rebuildDrops(value));
        // The inspection column of both drop tables depends on administratorAccess, so toggling
        // the flag must rebuild both tables for the current selections.
        administratorAccess.addListener((observable,old,value)->{
            rebuildDrops(selectedMob.get());
            rebuildDropItem(selectedDropItem.get());
        });
        // Switching scope changes what activeStatistics returns, so every statistics-derived list
        // is rebuilt.
        selectedStatisticsScope.addListener((observable, old, value) -> rebuildStatistics());
        selectedCharacter.addListener((observable, old, value) -> rebuildCharacter(value));
        // Recomputes only the XP figures of the current character. rebuildCharacter itself sets
        // this activity and then calls rebuildXp directly, so the direct call also runs when the
        // activity stays the same.
        selectedXpActivity.addListener((observable, old, value) -> rebuildXp(selectedCharacter.get()));
        // The row is added before the listener, and the selection is set after it. This order
        // makes the set call run rebuildDropItem once against the empty initial snapshot. The
        // first rebuildStatistics then replaces the list with the drop items found in the data.
        dropItems.setAll(new DropItemRow("dropitem:brauner_lootbag", "Brauner Lootbag", 9L));
        selectedDropItem.addListener((observable, old, value) -> rebuildDropItem(value));
        selectedDropItem.set(dropItems.getFirst());
        // Details and icon are cleared first, so the previous item's data does not remain visible
        // while the new details request runs; the result is stored by apply(ItemDetails).
        // Re-setting an equal entry fires nothing, so no new request is sent.
        selectedLibraryItem.addListener((observable, old, value) -> {
            selectedItemDetails.set(null);
            selectedItemIcon.set(null);
            if (value != null && itemLibraryGateway != null) itemLibraryGateway.details(value.libraryKey());
        });
    }

    /**
     * kills holds loot rolls, falling back to physical kills when a mob has no roll count, and
     * physicalKills holds the kill count. key is either a mob key or a "category:" key, and
     * rebuildDrops and probabilityInput treat the two kinds differently.
     */
    public record MobRow(String key, String name, long kills, long physicalKills) {
        @Override public String toString() { return name + "  ·  " + kills + " Kills"; }
    }
    /**
     * probabilityDisplay appends the inspection text on a second line only when it is non-blank.
     * The inspection text is empty unless administrator access is set.
     */
    public record DropRow(String item, String probability, String rarity, long amount, String note, String inspection) {
        public String probabilityDisplay(){ return probability + (inspection.isBlank() ? "" : "\n" + inspection); }
    }
    /**
     * key always starts with "dropitem:" for rows built from statistics, and openings is that
     * key's loot-roll count.
     */
    public record DropItemRow(String key, String name, long openings) {
        @Override public String toString(){ return name + "  ·  " + openings + " Öffnungen"; }
    }
    /**
     * Same shape as DropRow, but for the contents of an opened drop item. Rows are produced by
     * rebuildDropItem, which has no quest-wool handling.
     */
    public record DropItemContentRow(String item, String probability, String rarity, long amount, String note, String inspection) {
        public String probabilityDisplay(){ return probability + (inspection.isBlank() ? "" : "\n" + inspection); }
    }
    public record CooldownRow(String name, String remaining) {}
    public record PetRow(String name, String type, int level, boolean active) {}
    public enum StatisticsScopeKind { GLOBAL, SERVER, PLAYER }
    /**
     * Record equality compares the key case-sensitively, while sameScope ignores case. Selection
     * is carried over across rebuilds through sameScope.
     */
    public record StatisticsScope(StatisticsScopeKind kind, String key, String label) {
        @Override public String toString() { return label; }
    }

    /**
     * Requests go out through the three methods, and answers are fed back by calling apply with an
     * ItemLibraryPage, ItemDetails or ItemIconData.
     */
    public interface ItemLibraryGateway { void page(ItemLibraryPageRequest request); void details(String key); void icon(String key, String hash); }
    /**
     * A non-null gateway immediately requests the current page. With null, every library request
     * in this store is skipped.
     */
    public void setItemLibraryGateway(ItemLibraryGateway gateway) { this.itemLibraryGateway = gateway; if (gateway != null) refreshItemLibrary(); }
    /**
     * Builds the request from the filter properties: "Alle" or null rarity/quality become the
     * empty string, and the images-only flag is sent as Boolean.TRUE when set or null when clear,
     * never as FALSE. Page size is 50 and the sort key is "name".
     */
    public void refreshItemLibrary() {
        if (itemLibraryGateway == null) return;
        itemLibraryGateway.page(new ItemLibraryPageRequest(
                itemSearch.get(), filter(itemRarity.get()), filter(itemQuality.get()), itemImagesOnly.get() ? Boolean.TRUE : null,
                itemPage.get(), 50, "name"));
    }
    /**
     * Computed in long, so the product cannot overflow int. Example with 120 items: from page 1,
     * (1+1)*50=100<120, so page 2 loads; from page 2, 150<120 fails and the page stays, since page
     * 2 already covers items 100–119.
     */
    public void nextItemPage() { if ((itemPage.get() + 1L) * 50L < itemTotal.get()) { itemPage.set(itemPage.get() + 1); refreshItemLibrary(); } }
    /**
     * Stops at page 0; each accepted step sends a new page request.
     */
    public void previousItemPage() { if (itemPage.get() > 0) { itemPage.set(itemPage.get() - 1); refreshItemLibrary(); } }
    /**
     * A null page is ignored. Otherwise the list, page index, total and revision all come from the
     * answer, and the previous selection is kept by libraryKey if it is still on the page; if not,
     * the first entry is selected, which triggers a details request through the constructor
     * listener. An empty page clears the selection.
     */
    public void apply(ItemLibraryPage page) {
        if (page == null) return;
        libraryItems.setAll(page.items()); itemPage.set(page.page()); itemTotal.set(page.total()); itemLibraryRevision.set(page.revision());
        if (!libraryItems.isEmpty()) {
            String selected=selectedLibraryItem.get()==null?"":selectedLibraryItem.get().libraryKey();
            selectedLibraryItem.set(libraryItems.stream().filter(item->item.libraryKey().equals(selected)).findFirst().orElse(libraryItems.getFirst()));
        } else selectedLibraryItem.set(null);
    }
    /**
     * Stores the details, including null. An icon is requested only when the definition exists,
     * has a non-blank iconHash and a gateway is set; the request sends the definition's libraryKey
     * and resourcePackHash.
     */
    public void apply(ItemDetails details) {
        selectedItemDetails.set(details);
        if (details != null && details.definition() != null && !details.definition().iconHash().isBlank() && itemLibraryGateway != null) {
            itemLibraryGateway.icon(details.definition().libraryKey(), details.definition().resourcePackHash());
        }
    }
    /**
     * A missing or not-found icon clears the property, so the view never holds an icon answer with
     * found() false.
     */
    public void apply(ItemIconData icon) { selectedItemIcon.set(icon != null && icon.found() ? icon : null); }
    private static String filter(String value) { return value == null || value.equals("Alle") ? "" : value; }

    /**
     * Drop items are looked up like mobs: their "dropitem:" key indexes quantityByMobAndItem, and
     * the same key is passed to probabilityInput and inspection as the mob. Rows skip hidden items
     * and are sorted by amount descending, then by name.
     */
    private void rebuildDropItem(DropItemRow item) {
        if (item == null) {
            selectedDropItemName.set("Kein Dropitem gewählt");
            selectedDropItemOpenings.set(0);
            dropItemContents.clear();
            return;
        }
        selectedDropItemName.set(item.name());
        selectedDropItemOpenings.set(item.openings());
        DropStatistics statistics = activeStatistics();
        var dynamic = statistics.quantityByMobAndItem().get(item.key());
        // No entry or an empty map both leave the contents table empty, while name and openings
        // still show the selected row.
        if (dynamic == null || dynamic.isEmpty()) {
            dropItemContents.clear();
            return;
        }
        dropItemContents.setAll(dynamic.entrySet().stream()
                .filter(entry -> !hiddenItem(statistics, entry.getKey()))
                .map(entry -> {
                    ProbabilityInput input = probabilityInput(statistics, item.key(), entry.getKey());
                    return new DropItemContentRow(
                            displayItemName(statistics, entry.getKey()),
                            formatProbability(input),
                            statistics.itemRarities().getOrDefault(entry.getKey(), "-"),
                            entry.getValue(), probabilityNote(input), inspection(item.key(), entry.getKey(), input));
                })
                .sorted(Comparator.comparingLong(DropItemContentRow::amount).reversed()
                        .thenComparing(DropItemContentRow::item)).toList());
    }

    /**
     * latest must be stored before any rebuild, because every rebuild reads it. Any applied state
     * marks data as available, and administrator access outranks the mod flag when choosing the
     * status text.
     */
    public void apply(OverlayState state) {
        latest = state;
        modConnected.set(state.modConnected());
        dataAvailable.set(true);
        connectionStatus.set(administratorAccess.get()
                ? "ADMIN · Direkter Serverzugriff"
                : state.modConnected() ? "LIVE · Mod verbunden" : "LIVE · Serverdaten geladen");
        // Three cases: no status, an unhealthy status with its detail, or the full healthy summary
        // with byte sizes from formatBytes and the flush time from formatFlush.
        StorageStatus status = state.storageStatus();
        if (status == null) storage.set("Speicher · Status unbekannt");
        else if (!status.healthy()) storage.set("Speicher · FEHLER · " + status.detail());
        else storage.set("Speicher · OK · " + status.receivedMessages() + " Nachrichten · geschrieben "
                + formatBytes(status.writtenBytes()) + " · Journal " + formatBytes(status.journalBytes())
                + " · Snapshot " + status.snapshotDurationMs() + " ms · Archiv " + status.archiveDurationMs()
                + " ms · Flush " + formatFlush(status.lastSuccessfulFlushAt()));
        // Without a context, server and profile keep their previous values.
        if (state.context() != null) { server.set(orDash(state.context().serverId())); profile.set(orDash(state.context().profile())); }

        // Scopes go first because activeStatistics reads the selected scope. Setting the scope
        // triggers rebuildStatistics only when it changed, so the direct call that follows covers
        // an unchanged scope with new data.
        rebuildStatisticsScopes();
        rebuildStatistics();

        // Selection priority: the previous character if still present, then the state's active
        // character, then the first name alphabetically, else null. Example: previous "A" gone, no
        // active character, names [B, C] → "B". rebuildCharacter is called directly because an
        // unchanged name fires no listener.
        String previousCharacter = selectedCharacter.get();
        characterNames.setAll(state.characters().keySet().stream().sorted().toList());
        selectedCharacter.set(characterNames.contains(previousCharacter) ? previousCharacter
                : state.activeCharacter() != null ? state.activeCharacter()
                : characterNames.isEmpty() ? null : characterNames.getFirst());
        rebuildCharacter(selectedCharacter.get());
    }

    /**
     * Same as reporting the NOT_FOUND bridge state.
     */
    public void waitingForCapture() { captureBridgeState(CaptureBridgeClient.State.NOT_FOUND); }

    /**
     * Every bridge state clears administrator access and data availability. The mod counts as
     * connected only in the two waiting states, where the capture side was detected. Clearing
     * administrator access also rebuilds the drop tables through its listener if it was set
     * before.
     */
    public void captureBridgeState(CaptureBridgeClient.State bridgeState) {
        administratorAccess.set(false);
        dataAvailable.set(false);
        boolean captureDetected = bridgeState == CaptureBridgeClient.State.WAITING_FOR_PLAYER
                || bridgeState == CaptureBridgeClient.State.WAITING_FOR_ACCESS;
        modConnected.set(captureDetected);
        switch (bridgeState) {
            case WAITING_FOR_PLAYER -> {
                connectionStatus.set("CAPTURE · erkannt");
                accessTitle.set("CAPTURE-MOD ERKANNT");
                accessMessage.set("Die Capture-Mod läuft. Bitte einen Minecraft-Spieler vollständig laden und einem Server beitreten.");
                storage.set("Capture erkannt · wartet auf Minecraft-Spieler");
            }
            case WAITING_FOR_ACCESS -> {
                connectionStatus.set("CAPTURE · Freigabe ausstehend");
                accessTitle.set("CAPTURE-MOD ERKANNT");
                accessMessage.set("Die Capture-Mod und der Minecraft-Spieler wurden erkannt. Die Installation wartet noch auf Freigabe oder Aktivierung des lokalen Zugangsschlüssels.");
                storage.set("Capture erkannt · wartet auf Freigabe");
            }
            case UNREACHABLE -> {
                connectionStatus.set("OFFLINE · Brücke nicht erreichbar");
                accessTitle.set("CAPTURE-BRÜCKE ANTWORTET NICHT");
                accessMessage.set("Die Capture-Mod wurde gefunden, aber ihre lokale Verbindung antwortet nicht. Minecraft und App einmal neu starten; gegebenenfalls den lokalen Zugriff in der Sicherheitssoftware erlauben.");
                storage.set("Capture-Datei erkannt · lokale Verbindung nicht erreichbar");
            }
            case STALE -> {
                connectionStatus.set("OFFLINE · veraltete Brücke");
                accessTitle.set("VERALTETE CAPTURE-BRÜCKE");
                accessMessage.set("Eine alte Capture-Verbindungsdatei wurde gefunden, der zugehörige Minecraft-Prozess läuft jedoch nicht mehr. Minecraft mit der aktuellen Capture-Mod neu starten.");
                storage.set("Veraltete Capture-Brücke erkannt");
            }
            case INVALID_DESCRIPTOR -> {
                connectionStatus.set("OFFLINE · Brücke ungültig");
                accessTitle.set("CAPTURE-BRÜCKE IST UNGÜLTIG");
                accessMessage.set("Die lokale Capture-Verbindungsdatei ist unvollständig oder beschädigt. Minecraft mit der aktuellen Capture-Mod neu starten.");
                storage.set("Ungültige Capture-Brücke erkannt");
            }
            // READY gets the same texts as NOT_FOUND here; connectingForPlayer sets the connected
            // texts separately.
            case NOT_FOUND, READY -> {
                connectionStatus.set("OFFLINE · Capture wird gesucht");
                accessTitle.set("WARTE AUF DIE CAPTURE-MOD");
                accessMessage.set("Keine aktuelle Capture-Brücke gefunden. Minecraft muss die RunicLens Capture-Mod ab Version 0.1.3 geladen haben.");
                storage.set("Warte auf Capture-Mod und Minecraft-Spieler");
            }
            default -> {
            }
        }
    }

    /**
     * Marks the mod as connected but data as not yet available; apply(OverlayState) later sets
     * dataAvailable.
     */
    public void connectingForPlayer(String playerName) {
        administratorAccess.set(false);
        dataAvailable.set(false);
        modConnected.set(true);
        connectionStatus.set("CAPTURE · " + playerName);
        accessTitle.set("CAPTURE-MOD VERBUNDEN");
        accessMessage.set("Spieler " + playerName + " wurde durch die Capture-Mod bestätigt. Sichere Serverdaten werden geladen …");
        storage.set("Capture erkannt · Serverzugriff wird geprüft");
    }

    /**
     * Setting administrator access true rebuilds both drop tables through the constructor
     * listener, adding inspection texts. The mod flag is cleared because this path does not use
     * the capture mod.
     */
    public void connectingAsAdministrator() {
        administratorAccess.set(true);
        dataAvailable.set(false);
        modConnected.set(false);
        connectionStatus.set("ADMIN · Serverzugriff wird geprüft");
        accessTitle.set("ADMINZUGANG ERKANNT");
        accessMessage.set("Der lokale Adminschlüssel wird serverseitig geprüft. Minecraft und Capture-Mod sind für diesen Zugriff nicht erforderlich.");
        storage.set("Adminzugang · Serverdaten werden geladen");
    }

    /**
     * Global always comes first, followed by servers and then players that have data, each group
     * sorted case-insensitively. The previous scope is kept when one with the same kind and a
     * case-insensitively equal key still exists; otherwise Global is selected, which getFirst
     * always returns.
     */
    private void rebuildStatisticsScopes() {
        StatisticsScope previous = selectedStatisticsScope.get();
        List<StatisticsScope> scopes = new ArrayList<>();
        scopes.add(new StatisticsScope(StatisticsScopeKind.GLOBAL, "global", "Global"));
        latest.dropStatisticsByServer().entrySet().stream()
                .filter(entry -> hasData(entry.getValue()))
                .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                .forEach(entry -> scopes.add(new StatisticsScope(
                        StatisticsScopeKind.SERVER, entry.getKey(), "Server · " + entry.getKey())));
        latest.dropStatisticsByPlayer().entrySet().stream()
                .filter(entry -> hasData(entry.getValue()))
                .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                .forEach(entry -> scopes.add(new StatisticsScope(
                        StatisticsScopeKind.PLAYER, entry.getKey(), "Player · " + entry.getKey())));
        statisticsScopes.setAll(scopes);
        selectedStatisticsScope.set(scopes.stream()
                .filter(scope -> sameScope(scope, previous)).findFirst().orElse(scopes.getFirst()));
    }

    /**
     * Builds one row per mob with a positive kill count, shown by loot rolls: a mob with 10 kills
     * and 12 rolls becomes a row with kills 12 and physicalKills 10. Category rows are appended,
     * the list is sorted, and the mob and drop-item selections are carried over by key.
     */
    private void rebuildStatistics() {
        DropStatistics statistics = activeStatistics();
        totalKills.set(effectiveTotalKills(statistics));
        totalDrops.set(visibleTotalDrops(statistics));
        String previousMob = selectedMob.get() == null ? null : selectedMob.get().key();
        List<MobRow> rows = new ArrayList<>(statistics.killsByMob().entrySet().stream().filter(entry -> entry.getValue() > 0)
                .map(e -> new MobRow(e.getKey(), statistics.mobNames().getOrDefault(e.getKey(), prettify(e.getKey())),
                        statistics.lootRollsByMob().getOrDefault(e.getKey(), e.getValue()), e.getValue()))
                .toList());
        // Each category row sums its members' kills and rolls, with each member's rolls falling
        // back to its kill count. Example: members with 4 kills/5 rolls and 3 kills/no rolls give
        // rolls 8 and physicalKills 7.
        for (MobCategoryCatalog.Definition category : MobCategoryCatalog.populated(statistics)) {
            List<String> members = MobCategoryCatalog.members(statistics, category.key());
            long physicalKills = members.stream()
                    .mapToLong(key -> statistics.killsByMob().getOrDefault(key, 0L)).sum();
            long rolls = members.stream().mapToLong(key -> statistics.lootRollsByMob()
                    .getOrDefault(key, statistics.killsByMob().getOrDefault(key, 0L))).sum();
            rows.add(new MobRow(category.key(), category.name(), rolls, physicalKills));
        }
        // Sorted by rolls descending, ties by name, so the default selection is the mob with the
        // most rolls.
        rows.sort(Comparator.comparingLong(MobRow::kills).reversed().thenComparing(MobRow::name));
        mobs.setAll(rows);
        selectedMob.set(mobs.stream().filter(m -> Objects.equals(m.key(), previousMob)).findFirst()
                .orElse(mobs.isEmpty() ? null : mobs.getFirst()));
        // Called directly because an equal MobRow fires no listener, while the statistics behind
        // it may still have changed, for example after a scope switch.
        rebuildDrops(selectedMob.get());

        String previousDropItem = selectedDropItem.get() == null ? null : selectedDropItem.get().key();
        // Drop items are the roll keys that start with "dropitem:" and have positive rolls, with
        // openings equal to those rolls and the name from mobNames or prettify. They are sorted by
        // name.
        List<DropItemRow> detectedDropItems = statistics.lootRollsByMob().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("dropitem:"))
                .filter(entry -> entry.getValue() > 0)
                .map(entry -> new DropItemRow(entry.getKey(),
                        statistics.mobNames().getOrDefault(entry.getKey(), prettify(entry.getKey())),
                        entry.getValue()))
                .sorted(Comparator.comparing(DropItemRow::name)).toList();
        dropItems.setAll(detectedDropItems);
        selectedDropItem.set(dropItems.stream().filter(row -> Objects.equals(row.key(), previousDropItem)).findFirst()
                .orElse(dropItems.isEmpty() ? null : dropItems.getFirst()));
        // Called directly for the same reason as rebuildDrops above: an equal row selection fires
        // no listener.
        rebuildDropItem(selectedDropItem.get());
    }

    /**
     * A null mob resets the panel. For category keys, member quantities are merged per item. Items
     * hidden by LegacyItemPolicy are skipped, and rows are sorted by amount descending, then by
     * name.
     */
    private void rebuildDrops(MobRow mob) {
        if (mob == null) {
            selectedMobName.set("Kein Mob gewählt"); selectedMobKills.set(0); selectedMobMetric.set("0 Kills"); mobDrops.clear(); return;
        }
        selectedMobName.set(mob.name()); selectedMobKills.set(mob.kills());
        DropStatistics statistics = activeStatistics();
        Map<String, Long> drops;
        if (mob.key().startsWith("category:")) {
            // Example: member A dropped 3 of item x, member B 2 of x, so the category row shows 5.
            Map<String, Long> aggregated = new HashMap<>();
            List<String> members = MobCategoryCatalog.members(statistics, mob.key());
            for (String member : members) {
                statistics.quantityByMobAndItem().getOrDefault(member, Map.of())
                        .forEach((item, amount) -> aggregated.merge(item, amount, Long::sum));
            }
            drops = aggregated;
        } else {
            drops = statistics.quantityByMobAndItem().getOrDefault(mob.key(), Map.of());
        }
        selectedMobMetric.set(mob.kills() + " Kills");
        mobDrops.setAll(drops.entrySet().stream().filter(entry -> !hiddenItem(statistics, entry.getKey())).map(e -> {
            String itemName = displayItemName(statistics, e.getKey());
            // Quest wool replaces the computed probability and note with fixed texts and never
            // gets an inspection text.
            boolean questWool = isQuestWool(itemName, e.getKey());
            ProbabilityInput input = probabilityInput(statistics, mob.key(), e.getKey());
            String probability = questWool ? "100 % offen / 0 % abgegeben" : formatProbability(input);
            String note = questWool
                    ? "Questabhängiger Drop: Zuckerwolle ist garantiert, solange dieser Spieler die Zuckerwollequest noch nicht abgegeben hat. Nach der Abgabe kann das Item nicht mehr spawnen."
                    : probabilityNote(input);
            return new DropRow(itemName, probability,
                    statistics.itemRarities().getOrDefault(e.getKey(), "–"),
                    e.getValue(), note, questWool ? "" : inspection(mob.key(), e.getKey(), input));
        }).sorted(Comparator.comparingLong(DropRow::amount).reversed().thenComparing(DropRow::item)).toList());
    }

    /**
     * A null or Global scope uses the overall statistics. A server or player key missing from
     * latest yields empty statistics rather than null, so callers never null-check.
     */
    private DropStatistics activeStatistics() {
        StatisticsScope scope = selectedStatisticsScope.get();
        if (scope == null || scope.kind() == StatisticsScopeKind.GLOBAL) return latest.dropStatistics();
        return scope.kind() == StatisticsScopeKind.SERVER
                ? latest.dropStatisticsByServer().getOrDefault(scope.key(), DropStatistics.empty())
                : latest.dropStatisticsByPlayer().getOrDefault(scope.key(), DropStatistics.empty());
    }

    /**
     * False when either side is null, so a null previous scope always falls back to the default.
     */
    private static boolean sameScope(StatisticsScope left, StatisticsScope right) {
        return left != null && right != null && left.kind() == right.kind()
                && left.key().equalsIgnoreCase(right.key());
    }

    /**
     * A map entry counts as data if it has any positive total or any per-mob or per-item entry.
     * Null statistics never create a scope.
     */
    private static boolean hasData(DropStatistics statistics) {
        return statistics != null && (statistics.totalKills() > 0 || statistics.totalDrops() > 0
                || !statistics.killsByMob().isEmpty() || !statistics.quantityByItem().isEmpty());
    }

    private static long effectiveTotalKills(DropStatistics statistics) {
        return statistics.totalKills();
    }

    /**
     * Subtracts the quantities of items hidden by LegacyItemPolicy and clamps at zero. Example:
     * 100 drops with 30 hidden gives 70; 20 drops with 30 hidden gives 0.
     */
    private static long visibleTotalDrops(DropStatistics statistics) {
        long hidden = statistics.quantityByItem().entrySet().stream()
                .filter(entry -> hiddenItem(statistics, entry.getKey()))
                .mapToLong(Map.Entry::getValue)
                .sum();
        return Math.max(0, statistics.totalDrops() - hidden);
    }

    /**
     * Resolves the display name first (recorded name, else prettified key) and passes the
     * fingerprint for both key arguments of the policy check.
     */
    private static boolean hiddenItem(DropStatistics statistics, String fingerprint) {
        String name = statistics.itemNames().getOrDefault(fingerprint, prettify(fingerprint));
        return LegacyItemPolicy.hiddenByDefault(fingerprint, fingerprint, name);
    }

    /**
     * Same name resolution as hiddenItem, so hiding and display see the same name.
     */
    private static String displayItemName(DropStatistics statistics, String fingerprint) {
        String name = statistics.itemNames().getOrDefault(fingerprint, prettify(fingerprint));
        return LegacyItemPolicy.displayName(fingerprint, fingerprint, name);
    }

    /**
     * An unknown or null character resets every character field and list. Otherwise the activity
     * list is rebuilt and the previous activity kept if it still exists, falling back to all
     * activities.
     */
    private void rebuildCharacter(String name) {
        CharacterSnapshot character = name == null ? null : latest.characters().get(name);
        if (character == null) {
            characterProfile.set("–"); characterLevel.set("0"); characterMana.set("0 / 0");
            characterXp5.set("0"); characterXp15.set("0"); characterXp30.set("0"); cooldowns.clear(); pets.clear(); return;
        }
        characterProfile.set(orDash(character.profile())); characterLevel.set(Integer.toString(character.level()));
        characterMana.set(character.mana() + " / " + character.maxMana());
        String previousActivity = selectedXpActivity.get();
        xpActivities.setAll(Stream.concat(Stream.of("Alle XP-Arten"), character.xpByActivity().keySet().stream().sorted()
                .map(UiStateStore::prettify)).toList());
        selectedXpActivity.set(xpActivities.contains(previousActivity) ? previousActivity : "Alle XP-Arten");
        rebuildXp(name);
        // The time is read once, so all cooldown rows share one reference point and stay fixed
        // until the next rebuild.
        long now = System.currentTimeMillis();
        cooldowns.setAll(character.cooldowns().entrySet().stream()
                .map(e -> new CooldownRow(prettify(e.getKey()), remaining(e.getValue(), now))).sorted(Comparator.comparing(CooldownRow::name)).toList());
        // Boolean sorts false before true, so the reversed comparator lists active pets first,
        // then by name.
        pets.setAll(character.pets().stream().map(p -> new PetRow(p.name(), p.type(), p.level(), p.active()))
                .sorted(Comparator.comparing(PetRow::active).reversed().thenComparing(PetRow::name)).toList());
    }

    /**
     * A named activity is found by comparing prettify(key) with the selection; no match gives
     * zeros. "Alle XP-Arten" sums all activity windows field by field.
     */
    private void rebuildXp(String characterName) {
        CharacterSnapshot character = characterName == null ? null : latest.characters().get(characterName);
        if (character == null) {
            characterXp5.set("0"); characterXp15.set("0"); characterXp30.set("0"); return;
        }
        XpWindowSummary summary;
        if (selectedXpActivity.get() != null && !selectedXpActivity.get().equals("Alle XP-Arten")) {
            String selected = selectedXpActivity.get();
            summary = character.xpByActivity().entrySet().stream()
                    .filter(entry -> prettify(entry.getKey()).equals(selected))
                    .map(Map.Entry::getValue).findFirst().orElse(new XpWindowSummary(0, 0, 0));
        } else {
            summary = character.xpByActivity().values().stream().reduce(new XpWindowSummary(0, 0, 0),
                    (a, b) -> new XpWindowSummary(a.last5Minutes() + b.last5Minutes(),
                            a.last15Minutes() + b.last15Minutes(), a.last30Minutes() + b.last30Minutes()));
            // The reduction over an empty map yields zeros, so the character's own window totals
            // are used when no activities are recorded.
            if (character.xpByActivity().isEmpty()) summary = new XpWindowSummary(character.xpLast5Minutes(), character.xpLast15Minutes(), character.xpLast30Minutes());
        }
        characterXp5.set(formatXpRate(summary.last5Minutes(), 5));
        characterXp15.set(formatXpRate(summary.last15Minutes(), 15));
        characterXp30.set(formatXpRate(summary.last30Minutes(), 30));
    }

    /**
     * Example: amount 1500 over 5 minutes gives "1.500 · 300,00 XP/min" with German grouping and
     * decimal comma.
     */
    private static String formatXpRate(long amount, int minutes) {
        return String.format(Locale.GERMANY, "%,d · %,.2f XP/min", amount, (double) amount / minutes);
    }

    /**
     * Duration.toSeconds truncates, so less than one second left or an end in the past shows
     * "Bereit". Example: 3,725,000 ms left → 3725 s → "01:02:05".
     */
    private static String remaining(long endsAt, long now) {
        long seconds = Math.max(0, Duration.ofMillis(endsAt - now).toSeconds());
        return seconds == 0 ? "Bereit" : String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
    /**
     * Drops everything up to the first colon, turns underscores into spaces and upper-cases each
     * word's first letter: "minecraft:zombie_villager" → "Zombie Villager". Null or blank gives
     * "Unbekannt", while "ns:" has no words left and returns the empty remainder.
     */
    private static String prettify(String key) {
        if (key == null || key.isBlank()) return "Unbekannt";
        String value = key.contains(":") ? key.substring(key.indexOf(':') + 1) : key;
        String[] words = value.replace('_', ' ').split(" ");
        return Arrays.stream(words).filter(w -> !w.isBlank()).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .reduce((a, b) -> a + " " + b).orElse(value);
    }
    /**
     * Null and blank both become the en dash used as the empty marker throughout the view.
     */
    private static String orDash(String value) { return value == null || value.isBlank() ? "–" : value; }

    private static boolean isKnownRarity(String rarity) {
        return rarity != null && !rarity.isBlank() && !rarity.equalsIgnoreCase("unknown") && !rarity.equals("–");
    }

    /**
     * Name and fingerprint are joined, lower-cased and stripped of everything except letters and
     * digits, so "Zucker-Wolle" and "zucker_wolle" both match.
     */
    private static boolean isQuestWool(String itemName, String fingerprint) {
        String value = ((itemName == null ? "" : itemName) + " " + (fingerprint == null ? "" : fingerprint))
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
        return value.contains("zuckerwolle");
    }

    /**
     * Exact when a positive occurrence count exists: amount 8, occurrences 5, rolls 20 gives 5/20.
     * Null, negative or zero occurrences with a positive amount fall back to the amount, giving
     * 8/20. Inspection is needed for non-positive rolls, a negative numerator or exact occurrences
     * above rolls.
     */
    private record ProbabilityInput(long amount, Long occurrences, long rolls, boolean cohort) {
        boolean approximate() { return occurrences == null || occurrences < 0 || occurrences == 0 && amount > 0; }
        long numerator() { return approximate() ? amount : occurrences; }
        boolean needsInspection() { return rolls <= 0 || numerator() < 0 || !approximate() && numerator() > rolls; }
    }

    /**
     * Sums over the members of a category key, or over the key alone. Occurrences become null as
     * soon as any member has quantity but no positive occurrence count. Each member's denominator
     * is its item-specific eligible rolls if recorded, which marks a cohort, else its loot rolls,
     * else its kills.
     */
    private static ProbabilityInput probabilityInput(DropStatistics stats, String mob, String item) {
        List<String> members = mob.startsWith("category:") ? MobCategoryCatalog.members(stats, mob) : List.of(mob);
        long amount=0,count=0,rolls=0;boolean complete=true,cohort=false;
        for(String member:members){
            long quantity = stats.quantityByMobAndItem().getOrDefault(member, Map.of()).getOrDefault(item,0L);
            amount += quantity;
            Long observed=stats.occurrencesByMobAndItem().getOrDefault(member, Map.of()).get(item);
            if(quantity>0 && (observed==null || observed<=0))complete=false;
            if(observed!=null)count+=observed;
            long allRolls=stats.lootRollsByMob().getOrDefault(member,stats.killsByMob().getOrDefault(member,0L));
            Map<String,Long> eligible=stats.eligibleRollsByMobAndItem().getOrDefault(member,Map.of());
            Long denominator=eligible.get(item);
            // A single hard-coded member/item pair without its own eligible count takes its
            // member's rolls minus the eligible count stored for the sibling key. Example: 100
            // rolls and 60 sibling-eligible give 40.
            if(denominator==null && member.equals("minecraft:pig|der_heilige_edgar|lvl40")
                    && item.equals("observed:leerer_runenstein_legacy")&&eligible.containsKey("observed:leerer_runenstein")){
                denominator=allRolls-eligible.get("observed:leerer_runenstein");
            }
            cohort|=denominator!=null;
            rolls+=denominator==null?allRolls:denominator;
        }
        return new ProbabilityInput(amount, complete?count:null, rolls, cohort);
    }

    /**
     * Returns "–" when there are no rolls or the numerator is negative. Otherwise the value uses
     * four German decimals: 5 of 20 → "25,0000 %", with " (Quote)" when the numerator exceeds the
     * rolls and " · 5/20" for cohorts.
     */
    private static String formatProbability(ProbabilityInput input) {
        if(input.rolls()<=0||input.numerator()<0)return"–";
        String percent=String.format(Locale.GERMANY,"%.4f %%",input.numerator()*100.0/input.rolls());
        return percent+(input.numerator()>input.rolls()?" (Quote)":"")
                +(input.cohort()?" · "+input.numerator()+"/"+input.rolls():"");
    }

    /**
     * Picks the approximation text or the exact text, then appends the over-100 % remark and the
     * cohort remark when they apply, matching the markers added by formatProbability.
     */
    private static String probabilityNote(ProbabilityInput input) {
        String note = input.approximate()
                ? "Mengenbasierte Näherung: Itemmenge / Rolls × 100. Bei mehreren Items pro Drop ist dies eine Mengenquote, keine exakte Eintrittswahrscheinlichkeit."
                : "App-Berechnung: erfasste Dropvorkommen / zulässige Rolls × 100.";
        if (input.numerator() > input.rolls()) note += " Quoten über 100 % werden unverändert dargestellt und sind keine Eintrittswahrscheinlichkeit.";
        if (input.cohort()) note += " Sonderkohorte: Historische Kills außerhalb des für dieses Item gültigen Zeitraums werden nicht als Nenner verwendet.";
        return note;
    }

    /**
     * Empty without administrator access. In a player scope, only that scope's own input is
     * checked. Otherwise each player's statistics are evaluated for this mob and item, but only
     * under Global or when exactly one server is known. The text lists the flagged players, or
     * "Nutzerzuordnung offen" when only the aggregate is flagged.
     */
    private String inspection(String mob,String item,ProbabilityInput input){
        if(!administratorAccess.get())return"";
        StatisticsScope scope=selectedStatisticsScope.get();
        if(scope!=null&&scope.kind()==StatisticsScopeKind.PLAYER)return input.needsInspection()?"Daten prüfen ("+scope.key()+")":"";
        boolean canLocatePlayers=scope==null||scope.kind()!=StatisticsScopeKind.SERVER
                ||latest.dropStatisticsByServer().size()==1;
        List<String> players=canLocatePlayers?latest.dropStatisticsByPlayer().entrySet().stream()
                .filter(entry->{
                    ProbabilityInput player=probabilityInput(entry.getValue(),mob,item);
                    return player.amount()>0&&player.needsInspection();
                })
                .map(Map.Entry::getKey).sorted(String.CASE_INSENSITIVE_ORDER).toList():List.of();
        if(!input.needsInspection()&&players.isEmpty())return"";
        return"Daten prüfen ("+(players.isEmpty()?"Nutzerzuordnung offen":String.join(", ",players))+")";
    }

    /**
     * A non-positive timestamp counts as never flushed. Otherwise the time of day is shown in the
     * system time zone.
     */
    private static String formatFlush(long epochMs) {
        if (epochMs <= 0) return "–";
        return Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /**
     * Negative sizes print "?", and sizes under 1024 are shown in bytes. Everything larger stays
     * in KiB with one German decimal: 1536 → "1,5 KiB", 5 MiB → "5120,0 KiB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 0) return "?";
        if (bytes < 1024) return bytes + " B";
        return String.format(Locale.GERMANY, "%.1f KiB", bytes / 1024.0);
    }
}

/*
 * Main-window controller whose FXML-injected controls are wired by bind() to the properties and
 * lists of a UiStateStore, which must be called once before any handler runs, since the handlers
 * read the stored state. A selector switches between three views: mob drops, drop items and an
 * item library, and only one is visible and laid out at a time. Selection listeners feed state in
 * both directions, while the item details and icon published by the state are rendered into
 * labels, a formatted tooltip flow, a components text area and a shop-offer table. A separate
 * character window is created on demand and reused while it stays open.
 */
package de.jalvaza.runiclens.ui;

import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemDetails;
import de.jalvaza.runiclens.protocol.dto.ItemIconData;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryEntry;
import de.jalvaza.runiclens.protocol.dto.ItemShopOffer;
import de.jalvaza.runiclens.protocol.dto.ItemTextLine;
import de.jalvaza.runiclens.protocol.dto.ItemTextSpan;
import de.jalvaza.runiclens.protocol.item.ItemLibraryClassification;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public final class MainController {
    @FXML
    private Label connectionLabel;
    @FXML
    private Label storageLabel;
    @FXML
    private Label profileLabel;
    @FXML
    private Label totalKillsLabel;
    @FXML
    private Label totalDropsLabel;
    @FXML
    private Label selectedMobLabel;
    @FXML
    private Label selectedMobKillsLabel;
    @FXML
    private VBox accessGate;
    @FXML
    private HBox appUpdateBanner;
    @FXML
    private Label appUpdateLabel;
    @FXML
    private Label appVersionLabel;
    @FXML
    private Hyperlink appUpdateDownload;
    @FXML
    private Label accessGateTitle;
    @FXML
    private Label accessGateMessage;
    @FXML
    private ListView<UiStateStore.MobRow> mobList;
    @FXML
    private TableView<UiStateStore.DropRow> dropTable;
    @FXML
    private TableColumn<UiStateStore.DropRow, String> itemColumn;

    @FXML
    private TableColumn<UiStateStore.DropRow, String> probabilityColumn;

    @FXML
    private TableColumn<UiStateStore.DropRow, String> rarityColumn;

    @FXML
    private TableColumn<UiStateStore.DropRow, Number> amountColumn;

    @FXML
    private ComboBox<String> windowSelector;

    @FXML
    private ComboBox<UiStateStore.StatisticsScope> scopeSelector;

    @FXML
    private SplitPane mobDropsView;

    @FXML
    private SplitPane dropItemsView;

    @FXML
    private SplitPane itemLibraryView;

    @FXML
    private Label selectedDropItemLabel;

    @FXML
    private Label selectedDropItemCountLabel;

    @FXML
    private ListView<UiStateStore.DropItemRow> dropItemList;

    @FXML
    private TableView<UiStateStore.DropItemContentRow> dropItemTable;

    @FXML
    private TableColumn<UiStateStore.DropItemContentRow, String> dropItemContentColumn;

    @FXML
    private TableColumn<UiStateStore.DropItemContentRow, String> dropItemProbabilityColumn;

    @FXML
    private TableColumn<UiStateStore.DropItemContentRow, String> dropItemRarityColumn;

    @FXML
    private TableColumn<UiStateStore.DropItemContentRow, Number> dropItemAmountColumn;

    @FXML
    private TextField itemSearchField;

    @FXML
    private ComboBox<String> itemRarityFilter;

    @FXML
    private ComboBox<String> itemQualityFilter;

    @FXML
    private CheckBox itemImagesOnly;

    @FXML
    private ListView<ItemLibraryEntry> itemLibraryList;

    @FXML
    private Label itemPageLabel;

    @FXML
    private Label itemDetailName;

    @FXML
    private Label itemDetailId;

    @FXML
    private Label itemDetailRarity;

    @FXML
    private Label itemDetailSeen;

    @FXML
    private Label itemDetailStack;

    @FXML
    private ImageView itemDetailImage;

    @FXML
    private TextFlow itemTooltip;

    @FXML
    private TextArea itemComponents;

    @FXML
    private TitledPane itemComponentsPane;

    @FXML
    private TableView<ItemShopOffer> itemShopOffers;

    @FXML
    private TableColumn<ItemShopOffer, String> itemShopPriceColumn;

    @FXML
    private TableColumn<ItemShopOffer, String> itemShopSellerColumn;

    @FXML
    private TableColumn<ItemShopOffer, String> itemShopDateColumn;

    @FXML
    private TableColumn<ItemShopOffer, String> itemShopServerColumn;

    @FXML
    private TableColumn<ItemShopOffer, String> itemShopFirstSeenColumn;

    @FXML
    private TableColumn<ItemShopOffer, String> itemShopLastSeenColumn;

    /**
     * Shared store set by bind(); it stays null until then, which is why showWindow and
     * updatePageLabel check it.
     */
    private UiStateStore state;

    /**
     * The character window while it is open; reset to null when it is hidden, so the next open
     * builds a new one.
     */
    private Stage characterStage;

    /**
     * The download link forwards a fixed address to the caller-supplied openUrl consumer instead
     * of opening it here.
     */
    void configureUpdates(Consumer<String> openUrl) {
        appVersionLabel.setText("App " + AppUpdateChecker.currentVersion());
        appUpdateDownload.setOnAction(event -> openUrl.accept("https://app-downloads.example/downloads/"));
    }

    void showAppUpdate(String version) {
        appUpdateLabel.setText("Neue App-Version " + version + " verfügbar – installiert: "
                + AppUpdateChecker.currentVersion());
        // The banner becomes both visible and managed, so it takes layout space only once an
        // update is reported.
        appUpdateBanner.setVisible(true);
        appUpdateBanner.setManaged(true);
    }

    public void bind(UiStateStore state) {
        dropTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        dropItemTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        dropTable.setPlaceholder(new Label("Keine bestätigten Drops für diesen Mob."));
        this.state = state;
        connectionLabel.textProperty().bind(state.connectionStatus);
        // The access gate shows whenever no data is available, and binding managed to visible
        // removes it from layout when hidden.
        accessGate.visibleProperty().bind(state.dataAvailable.not());
        accessGate.managedProperty().bind(accessGate.visibleProperty());
        accessGateTitle.textProperty().bind(state.accessTitle);
        accessGateMessage.textProperty().bind(state.accessMessage);
        storageLabel.textProperty().bind(state.storage);
        profileLabel.textProperty().bind(state.profile);
        totalKillsLabel.textProperty().bind(state.totalKills.asString());
        totalDropsLabel.textProperty().bind(state.totalDrops.asString());
        scopeSelector.setItems(state.statisticsScopes);
        // The bidirectional binding first copies the state's current scope into the combo box,
        // after which changes flow both ways.
        scopeSelector.valueProperty().bindBidirectional(state.selectedStatisticsScope);
        selectedMobLabel.textProperty().bind(state.selectedMobName);
        selectedMobKillsLabel.textProperty().bind(state.selectedMobMetric);
        mobList.setItems(state.mobs);
        // This listener and the next one mirror each other, keeping the list selection and
        // state.selectedMob in step whichever side changes.
        mobList.getSelectionModel().selectedItemProperty().addListener((o, old, value) -> state.selectedMob.set(value));
        state.selectedMob.addListener((o, old, value) -> mobList.getSelectionModel().select(value));
        dropTable.setItems(state.mobDrops);
        itemColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().item()));
        probabilityColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().probability()));
        rarityColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().rarity()));
        amountColumn.setCellValueFactory(c -> new ReadOnlyLongWrapper(c.getValue().amount()));
        probabilityColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().probabilityDisplay()));
        probabilityColumn.setCellFactory(column -> inspectionCell());
        // A double-click on a selected row opens the item library filtered by that row's item
        // name; single clicks only select.
        dropTable.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && dropTable.getSelectionModel().getSelectedItem() != null) {
                openLibraryFor(dropTable.getSelectionModel().getSelectedItem().item());
            }
        });
        dropTable.setRowFactory(table -> new TableRow<>() {
            @Override
            protected void updateItem(UiStateStore.DropRow row, boolean empty) {
                super.updateItem(row, empty);
                // Tooltips are set per row on every update because rows are reused; a blank note
                // leaves the row without a tooltip.
                setTooltip(empty || row == null || row.note().isBlank() ? null : new Tooltip(row.note()));
            }
        });
        windowSelector.getItems().setAll("Mob-Drops", "Dropitems", "Itembibliothek");
        // The start view comes from the runiclens.startView system property and defaults to
        // "Mob-Drops"; any text other than the two other view names ends up showing the mob-drops
        // view in showWindow.
        windowSelector.getSelectionModel().select(System.getProperty("runiclens.startView", "Mob-Drops"));
        if (windowSelector.getValue() == null) {
            windowSelector.getSelectionModel().selectFirst();
        }
        // The listener is added after the initial selection, so that selection does not trigger
        // it; the explicit showWindow call at the end of bind applies it instead.
        windowSelector.valueProperty().addListener((o, old, value) -> showWindow(value));
        selectedDropItemLabel.textProperty().bind(state.selectedDropItemName);
        // The label follows the openings count as text with " Öffnungen" appended, for example 12
        // becomes "12 Öffnungen".
        selectedDropItemCountLabel.textProperty().bind(state.selectedDropItemOpenings.asString().concat(" Öffnungen"));
        dropItemList.setItems(state.dropItems);
        dropItemList.getSelectionModel().selectedItemProperty()
                .addListener((o, old, value) -> state.selectedDropItem.set(value));
        state.selectedDropItem.addListener((o, old, value) -> dropItemList.getSelectionModel().select(value));
        // Pushes the state's current drop-item selection into the list once, since the listener
        // above only reacts to later changes.
        dropItemList.getSelectionModel().select(state.selectedDropItem.get());
        dropItemTable.setItems(state.dropItemContents);
        dropItemContentColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().item()));
        dropItemProbabilityColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().probability()));
        dropItemRarityColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().rarity()));
        dropItemAmountColumn.setCellValueFactory(c -> new ReadOnlyLongWrapper(c.getValue().amount()));
        dropItemProbabilityColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().probabilityDisplay()));
        dropItemProbabilityColumn.setCellFactory(column -> inspectionCell());
        dropItemTable.setRowFactory(table -> new TableRow<>() {
            @Override
            protected void updateItem(UiStateStore.DropItemContentRow row, boolean empty) {
                super.updateItem(row, empty);
                setTooltip(empty || row == null ? null : new Tooltip(row.note()));
            }
        });

        // The header is a Label used as the column graphic so it can carry a tooltip; the column
        // text is cleared so the title does not appear twice.
        var probabilityHeader = new Label("Wahrscheinlichkeit");
        probabilityHeader.setTooltip(new Tooltip(
                "App-Berechnung. Datenbasis und mögliche Mengenquote werden beim Überfahren der Zeile erläutert."));
        probabilityColumn.setText("");
        probabilityColumn.setGraphic(probabilityHeader);

        var bagProbabilityHeader = new Label("Wahrscheinlichkeit");
        // The second header gets its own Tooltip instance carrying the same text as the first.
        bagProbabilityHeader.setTooltip(new Tooltip(probabilityHeader.getTooltip().getText()));
        dropItemProbabilityColumn.setText("");
        dropItemProbabilityColumn.setGraphic(bagProbabilityHeader);

        dropItemTable.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && dropItemTable.getSelectionModel().getSelectedItem() != null) {
                openLibraryFor(dropItemTable.getSelectionModel().getSelectedItem().item());
            }
        });
        // Library wiring comes before the first showWindow call so that a start on the library
        // view refreshes into already bound controls.
        bindItemLibrary(state);
        showWindow(windowSelector.getValue());
    }

    /**
     * Shared cell for the probability columns: wrapping lets long explanations span lines, and the
     * tooltip repeats the full text in case it is still cut off.
     */
    private static <T> TableCell<T, String> inspectionCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setWrapText(true);
                // Empty cells must clear their text because cells are reused for other rows while
                // scrolling.
                setText(empty ? null : value);
                setTooltip(empty || value == null || value.isBlank() ? null : new Tooltip(value));
            }
        };
    }

    /**
     * Exactly one of the three split panes is shown; setManaged keeps the hidden ones from
     * reserving layout space.
     */
    private void showWindow(String selected) {
        var dropItems = "Dropitems".equals(selected);
        var library = "Itembibliothek".equals(selected);
        dropItemsView.setVisible(dropItems);
        dropItemsView.setManaged(dropItems);
        itemLibraryView.setVisible(library);
        itemLibraryView.setManaged(library);
        mobDropsView.setVisible(!dropItems && !library);
        mobDropsView.setManaged(!dropItems && !library);
        // Entering the library reloads its list, so results reflect data gathered while another
        // view was open.
        if (library && state != null) state.refreshItemLibrary();
    }

    private void bindItemLibrary(UiStateStore state) {
        // The value lists are filled before the bidirectional bindings below, which then copy the
        // state's current filter values into the controls and override the selectFirst defaults.
        itemRarityFilter.getItems().setAll("Alle", "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "UNIQUE", "-", "Vanilla");
        itemRarityFilter.getSelectionModel().selectFirst();
        itemQualityFilter.getItems().setAll("Alle", "FULL", "SHOP_DERIVED", "LEGACY_PARTIAL");
        itemQualityFilter.getSelectionModel().selectFirst();
        itemSearchField.textProperty().bindBidirectional(state.itemSearch);
        itemRarityFilter.valueProperty().bindBidirectional(state.itemRarity);
        itemQualityFilter.valueProperty().bindBidirectional(state.itemQuality);
        itemImagesOnly.selectedProperty().bindBidirectional(state.itemImagesOnly);
        itemLibraryList.setItems(state.libraryItems);
        // Same two-way selection mirroring as for the mob list, here between the library list and
        // state.selectedLibraryItem.
        itemLibraryList.getSelectionModel().selectedItemProperty().addListener((o, old, value) -> state.selectedLibraryItem.set(value));
        state.selectedLibraryItem.addListener((o, old, value) -> itemLibraryList.getSelectionModel().select(value));
        itemLibraryList.setCellFactory(list -> new ListCell<>() {
			@Override
			protected void updateItem(ItemLibraryEntry value, boolean empty) {
				super.updateItem(value, empty);
				// Each entry shows the name on one line and the rarity plus image status on the
				// next; a merge note appears only when observationCount exceeds one, so 3 adds "3×
				// zusammengeführt".
				setText(empty || value == null ? null
						: value.displayName() + "\n" + value.rarity()
								+ (value.hasImage() ? "  ·  Bild" : "  ·  Bild ausstehend")
								+ (value.observationCount() > 1
										? "  ·  " + value.observationCount() + "× zusammengeführt"
										: ""));
				// The tooltip reveals the raw item id, which the cell text does not show.
				setTooltip(empty || value == null ? null : new Tooltip(value.itemId()));
			}
		});
        // Details are rendered whenever the state publishes a new ItemDetails; a null value clears
        // the panel.
        state.selectedItemDetails.addListener((o, old, value) -> renderItemDetails(value));
        // The icon arrives separately from the details as Base64 PNG data; a missing, unfound or
        // undecodable icon leaves the image view empty.
        state.selectedItemIcon.addListener((o, old, value) -> {
            if (value != null && value.found()) {
                try {
                    itemDetailImage.setImage(new Image(new ByteArrayInputStream(Base64.getDecoder().decode(value.pngBase64()))));
                } catch (RuntimeException ignored) {
                    itemDetailImage.setImage(null);
                }
            } else itemDetailImage.setImage(null);
        });
        state.itemPage.addListener((o, old, value) -> updatePageLabel());
        state.itemTotal.addListener((o, old, value) -> updatePageLabel());
        // Every filter change restarts at the first page, since the old page index may not exist
        // under the new filter; the search field reacts when Enter is pressed.
        itemSearchField.setOnAction(event -> {
            state.itemPage.set(0);
            state.refreshItemLibrary();
        });
        itemRarityFilter.setOnAction(event -> {
            state.itemPage.set(0);
            state.refreshItemLibrary();
        });
        itemQualityFilter.setOnAction(event -> {
            state.itemPage.set(0);
            state.refreshItemLibrary();
        });
        itemImagesOnly.setOnAction(event -> {
            state.itemPage.set(0);
            state.refreshItemLibrary();
        });
        itemShopOffers.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        itemShopOffers.setPlaceholder(new Label("Keine Shop-Angebote erfasst."));
        // A blank currency is shown as "Sparks", so price 50 with no currency reads "50 Sparks".
        itemShopPriceColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().price() + " "
                + (c.getValue().currency().isBlank() ? "Sparks" : c.getValue().currency())));
        itemShopSellerColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().seller()));
        itemShopDateColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(shopDate(c.getValue())));
        itemShopFirstSeenColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(timestamp(c.getValue().firstSeen())));
        itemShopLastSeenColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(timestamp(c.getValue().lastSeen())));
        itemShopServerColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().serverId()));
        // Sets the page label once for the current state, since the listeners above only fire on
        // later changes.
        updatePageLabel();
    }

    /**
     * Fills the detail panel from one ItemDetails; without a definition every field is reset so
     * that no values from the previous item remain.
     */
    private void renderItemDetails(ItemDetails details) {
        if (details == null || details.definition() == null) {
            itemDetailName.setText("Kein Item gewählt");
			itemDetailId.setText("");
			itemDetailRarity.setText("");
			itemDetailSeen.setText("");
			itemDetailStack.setText("");
            itemTooltip.getChildren().clear();
            itemComponents.clear();
            itemShopOffers.getItems().clear();
            itemComponentsPane.setExpanded(false);
            itemDetailImage.setImage(null);
            return;
        }
        ItemDefinition definition = details.definition();
        itemDetailName.setText(definition.displayName());
		itemDetailId.setText(definition.itemId());
		// Items classified as vanilla show "VANILLA" instead of their stored rarity, followed by
		// the data-quality value.
		itemDetailRarity.setText((ItemLibraryClassification.isVanilla(definition)
				? "VANILLA"
				: definition.rarity()) + "  ·  " + definition.dataQuality());
		itemDetailSeen.setText(details.observationCount() + " Beobachtungen  ·  " + details.variantCount() + " Varianten\n"
			+ "Erstmals erfasst: " + timestamp(details.firstSeen()) + "  ·  Zuletzt: " + timestamp(details.lastSeen()));
		itemDetailStack.setText("Max. Stapel: " + definition.maxStackSize());
        renderFormattedTooltip(definition.tooltip());
        StringBuilder components = new StringBuilder();
        // Components are listed one per line as "key = value"; stripTrailing removes the final
        // newline, and an empty map yields the placeholder text.
        definition.components().forEach((key, value) -> components.append(key).append(" = ").append(value).append('\n'));
        itemComponents.setText(components.isEmpty() ? "Keine Komponenten erfasst." : components.toString().stripTrailing());
        itemShopOffers.getItems().setAll(details.shopOffers());
        itemComponentsPane.setText("KOMPONENTEN (" + definition.components().size() + ")");
        // The components pane is collapsed on each new item, and its title carries the component
        // count, for example "KOMPONENTEN (4)".
        itemComponentsPane.setExpanded(false);
    }

    /**
     * Rebuilds the tooltip flow from scratch: each line is split by ItemTooltipSymbols into parts,
     * resource parts become small images and text parts become styled Text nodes.
     */
    private void renderFormattedTooltip(List<ItemTextLine> lines) {
        itemTooltip.getChildren().clear();
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            ItemTextLine line = lines.get(lineIndex);
            for (ItemTooltipSymbols.Part part : ItemTooltipSymbols.parts(line)) {
                ItemTextSpan span = part.style();
                if (!part.resource().isBlank()) {
                    // getResource resolves a path without a leading slash relative to this class's
                    // package; Image reads the URL and closes its stream itself.
                    var symbol = new ImageView(new Image(getClass().getResource(part.resource()).toExternalForm()));
                    // Symbols are scaled into a 16-pixel box with their ratio kept, and smoothing
                    // is off so small pixel images keep hard edges.
                    symbol.setFitHeight(16);
                    symbol.setFitWidth(16);
                    symbol.setPreserveRatio(true);
                    symbol.setSmooth(false);
                    // The part's text serves as accessible text, so screen readers still get a
                    // description of the symbol.
                    symbol.setAccessibleText(part.text());
                    itemTooltip.getChildren().add(symbol);
                    continue;
                }
                var text = new Text(part.text());
                // Color, bold and italic go through inline CSS, while underline and strikethrough
                // use the Text node's own properties.
                StringBuilder style = new StringBuilder("-fx-fill: ").append(minecraftColor(span.color())).append(';');
                if (span.bold()) {
                    style.append("-fx-font-weight: bold;");
                }
                if (span.italic()) {
                    style.append("-fx-font-style: italic;");
                }
                if (span.underlined()) {
                    text.setUnderline(true);
                }
                if (span.strikethrough()) {
                    text.setStrikethrough(true);
                }
                text.setStyle(style.toString());
                itemTooltip.getChildren().add(text);
            }
            // Newline nodes go only between lines, so three lines produce two of them and no
            // trailing blank line.
            if (lineIndex + 1 < lines.size()) {
                itemTooltip.getChildren().add(new Text("\n"));
            }
        }
    }

    /**
     * Maps a span color to a CSS hex value: six-digit hex codes pass through unchanged, named
     * colors are matched case-insensitively, so "GOLD" gives "#ffaa00", and null, blank, unknown
     * names or short forms like "#abc" fall back to "#dbe7f3".
     */
    private static String minecraftColor(String value) {
        if (value == null || value.isBlank()) return "#dbe7f3";
        if (value.matches("#[0-9a-fA-F]{6}")) return value;
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "black" -> "#000000";
            case "dark_blue" -> "#0000aa";
            case "dark_green" -> "#00aa00";
            case "dark_aqua" -> "#00aaaa";
            case "dark_red" -> "#aa0000";
            case "dark_purple" -> "#aa00aa";
            case "gold" -> "#ffaa00";
            case "gray" -> "#aaaaaa";
            case "dark_gray" -> "#555555";
            case "blue" -> "#5555ff";
            case "green" -> "#55ff55";
            case "aqua" -> "#55ffff";
            case "red" -> "#ff5555";
            case "light_purple" -> "#ff55ff";
            case "yellow" -> "#ffff55";
            case "white" -> "#ffffff";
            default -> "#dbe7f3";
        };
    }

    /**
     * Combines the listing text and the age text as "listed · age" when both are present, uses
     * whichever one is non-blank otherwise, and shows "—" when both are blank.
     */
    private static String shopDate(ItemShopOffer offer) {
        if (!offer.listedAtText().isBlank() && !offer.ageText().isBlank()) {
            return offer.listedAtText() + " · " + offer.ageText();
        }
        if (!offer.listedAtText().isBlank()) return offer.listedAtText();
        if (!offer.ageText().isBlank()) return offer.ageText();
        return "—";
    }

    /**
     * Formats epoch milliseconds in the system time zone with a German day-first pattern including
     * the zone name; zero or negative values mean no timestamp and give "—".
     */
    static String timestamp(long millis) {
        if (millis <= 0) return "—";
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z", Locale.GERMANY)
                .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private void updatePageLabel() {
        if (state != null) {
            // The page index is zero-based but shown one-based, so page 0 with 42 matches reads
            // "Seite 1  ·  42 Items".
            itemPageLabel.setText("Seite " + (state.itemPage.get() + 1) + "  ·  " + state.itemTotal.get() + " Items");
        }
    }

    /**
     * Jumps from a drop row to the library: the search is set to the item name, with null treated
     * as empty, and paging restarts at the first page.
     */
    private void openLibraryFor(String itemName) {
        state.itemSearch.set(itemName == null ? "" : itemName);
        state.itemPage.set(0);
        // Switching the selector triggers showWindow only if the value actually changes, so the
        // explicit refresh below makes the new search apply in every case.
        windowSelector.getSelectionModel().select("Itembibliothek");
        state.refreshItemLibrary();
    }

    /**
     * Handler for the library's refresh control; it restarts at the first page like the filter
     * handlers do.
     */
    @FXML
    private void refreshItemLibrary() {
        state.itemPage.set(0);
        state.refreshItemLibrary();
    }

    @FXML
    private void previousItemPage() {
        state.previousItemPage();
    }

    @FXML
    private void nextItemPage() {
        state.nextItemPage();
    }

    @FXML
    private void openCharacterWindow() throws IOException {
        // An already open character window is brought to the front instead of creating a second
        // one.
        if (characterStage != null) {
            characterStage.show();
            characterStage.toFront();
            return;
        }
        // The FXML file is resolved relative to this class's package, and its controller is bound
        // to the same shared state as this window.
        var root = new FXMLLoader(getClass().getResource("character-view.fxml"));
        var scene = new Scene(root.load(), 760, 560);
        var controller = (CharacterController) root.getController();
        controller.bind(state);
        characterStage = new Stage();
        characterStage.setTitle("RunicLens a Mod by Brightquill | Charakter");
        characterStage.setScene(scene);
        characterStage.setMinWidth(650);
        characterStage.setMinHeight(480);
        // Clearing the field when the window hides lets the next call build a fresh window with a
        // fresh controller.
        characterStage.setOnHidden(e -> characterStage = null);
        characterStage.show();
    }
}

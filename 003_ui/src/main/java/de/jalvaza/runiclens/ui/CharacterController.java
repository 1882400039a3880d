/*
 * Wires the character tab's FXML-injected controls to the shared UiStateStore in one bind call,
 * which must run after the FXML loader has populated the fields. The selectors bind both ways, so
 * a user choice is written back to the store. Labels follow the store's text one way only. Both
 * tables show the store's own observable lists, so list changes appear without further calls.
 */
package de.jalvaza.runiclens.ui;

import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/** Character tab wired one to one against UiStateStore. */
public final class CharacterController {
    /**
     * Injected by the FXML loader through a matching fx:id; null until loading completes, so bind
     * cannot run earlier.
     */
    @FXML private ComboBox<String> characterSelector;
    @FXML private ComboBox<String> xpActivitySelector;
    @FXML private Label profileLabel;
    @FXML private Label levelLabel;
    @FXML private Label manaLabel;
    @FXML private Label xp5Label;
    @FXML private Label xp15Label;
    @FXML private Label xp30Label;
    @FXML private TableView<UiStateStore.CooldownRow> cooldownTable;
    @FXML private TableColumn<UiStateStore.CooldownRow, String> cooldownNameColumn;
    @FXML private TableColumn<UiStateStore.CooldownRow, String> cooldownRemainingColumn;
    @FXML private TableView<UiStateStore.PetRow> petTable;
    @FXML private TableColumn<UiStateStore.PetRow, String> petNameColumn;
    @FXML private TableColumn<UiStateStore.PetRow, String> petTypeColumn;
    @FXML private TableColumn<UiStateStore.PetRow, String> petStatusColumn;
    @FXML private TableColumn<UiStateStore.PetRow, Number> petLevelColumn;

    public void bind(UiStateStore state) {
        // The last column always consumes the remaining width.
        cooldownTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        petTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        cooldownTable.setPlaceholder(new Label("Keine Cooldowns erfasst"));
        petTable.setPlaceholder(new Label("Keine Pets erfasst"));

        characterSelector.setItems(state.characterNames);
        // Bidirectional: picking a value updates selectedCharacter, and a store change reselects
        // the combo box.
        characterSelector.valueProperty().bindBidirectional(state.selectedCharacter);
        xpActivitySelector.setItems(state.xpActivities);
        xpActivitySelector.valueProperty().bindBidirectional(state.selectedXpActivity);
        profileLabel.textProperty().bind(state.characterProfile);
        levelLabel.textProperty().bind(state.characterLevel);
        manaLabel.textProperty().bind(state.characterMana);
        xp5Label.textProperty().bind(state.characterXp5);
        xp15Label.textProperty().bind(state.characterXp15);
        xp30Label.textProperty().bind(state.characterXp30);

        cooldownTable.setItems(state.cooldowns);
        // Each cell gets a fresh read-only wrapper holding the value at render time, so a changed
        // row only shows once the list element itself is replaced.
        cooldownNameColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().name()));
        cooldownRemainingColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().remaining()));

        petTable.setItems(state.pets);
        petNameColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().name()));
        petTypeColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().type()));
        // An integer wrapper satisfies the column's Number type without conversion.
        petLevelColumn.setCellValueFactory(cell -> new ReadOnlyIntegerWrapper(cell.getValue().level()));
        // The boolean active flag is rendered as one of two fixed status strings.
        petStatusColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().active() ? "Aktiv" : "Inaktiv"));
    }
}

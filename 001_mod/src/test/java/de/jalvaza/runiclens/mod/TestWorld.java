/*
 * Builds a Minecraft client holding a player with a random UUID, an overworld level that contains
 * that player, and an optional current server. Commands the player sends through its packet
 * listener are collected in commands. Static helpers register item and entity types by id and
 * build stacks with a custom name and lore, or build inventory snapshots keyed by a paper
 * fingerprint. The two nested screens implement the mod's accessor interfaces directly, so capture
 * code can read a container's position and a dialog's contents.
 */
package de.jalvaza.runiclens.mod;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import de.jalvaza.runiclens.mod.mixin.AbstractContainerScreenAccessor;
import de.jalvaza.runiclens.mod.mixin.DialogScreenAccessor;
import de.jalvaza.runiclens.protocol.dto.InventoryItem;
import de.jalvaza.runiclens.protocol.dto.InventorySnapshot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;

/** Builds stand-in game state for the mod's tests, as the host game would hold it. */
public final class TestWorld {
    /**
     * The packet listener is given commands::add, so every command the player sends is appended
     * here in order.
     */
    public final List<String> commands = new ArrayList<>();
    public final Minecraft client;
    public final LocalPlayer player;

    public TestWorld(Path gameDirectory, String serverAddress) {
        client = new Minecraft(gameDirectory.toFile(), new Window(854, 480, 2));
        player = new LocalPlayer(entityType("minecraft:player"), new GameProfile(UUID.randomUUID(), "Alex"),
                new ClientPacketListener(commands::add));
        client.player = player;
        client.level = new ClientLevel(Identifier.parse("minecraft:overworld"));
        client.level.entities().add(player);
        // A null address leaves the client with no current server, which the gate tests use.
        client.setCurrentServer(serverAddress == null ? null : new ServerData("test", serverAddress));
    }

    public static EntityType<?> entityType(String id) {
        // The factory runs only for an id that is not yet registered, and names the new type after
        // the id's path.
        return BuiltInRegistries.ENTITY_TYPE.getOrRegister(id, key -> new EntityType<>(Component.literal(key.getPath())));
    }

    public static ItemStack stack(String id, String name, int count, String... lore) {
        Item item = BuiltInRegistries.ITEM.getOrRegister(id, key -> new Item(64, 0, Rarity.COMMON));
        ItemStack stack = new ItemStack(item, count);
        // A null name leaves CUSTOM_NAME unset; calling with no lore arguments leaves LORE unset.
        if (name != null) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        if (lore.length > 0) {
            // The cast widens each element to Component, so toList yields the List<Component> that
            // ItemLore takes.
            stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore).map(line -> (Component) Component.literal(line)).toList()));
        }
        return stack;
    }

    /** A snapshot keyed the way the mod's lightweight capture keys stacks. */
    public static InventorySnapshot snapshot(long capturedAt, Object... nameAndQuantity) {
        List<InventoryItem> items = new ArrayList<>();
        // Arguments alternate between a String name and an Integer quantity; an odd count throws
        // ArrayIndexOutOfBoundsException, and a quantity of any other type throws
        // ClassCastException.
        for (int index = 0; index < nameAndQuantity.length; index += 2) {
            String name = (String) nameAndQuantity[index];
            items.add(new InventoryItem(fingerprint(name), "minecraft:paper", name, (Integer) nameAndQuantity[index + 1], "COMMON"));
        }
        Map<String, InventoryItem> byFingerprint = items.stream()
                .collect(Collectors.toMap(InventoryItem::fingerprint, Function.identity()));
        return new InventorySnapshot(byFingerprint, capturedAt);
    }

    public static String fingerprint(String name) {
        // Only lowercases and replaces spaces: "Eisen Erz" becomes "minecraft:paper:eisen_erz".
        return "minecraft:paper:" + name.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /** A container screen; where Mixin would weave the accessor, it implements it itself. */
    public static final class ContainerScreen extends AbstractContainerScreen<ChestMenu> implements AbstractContainerScreenAccessor {
        public ContainerScreen(String title, ItemStack... stacks) {
            super(new ChestMenu(slots(stacks)), Component.literal(title), 100, 50);
        }

        private static List<Slot> slots(ItemStack... stacks) {
            List<Slot> slots = new ArrayList<>();
            // Places slots in one row at y 18, with x starting at 8 and rising by 18 per stack, so
            // the third stack sits at x 44.
            for (int index = 0; index < stacks.length; index++) slots.add(new Slot(stacks[index], 8 + 18 * index, 18));
            return slots;
        }

        @Override
        public int runiclens$getLeftPos() {
            // Returns the base class's fields directly, as the woven accessor would.
            return leftPos;
        }

        @Override
        public int runiclens$getTopPos() {
            return topPos;
        }
    }

    /** A dialog screen that answers its dialog the way the mod's accessor mixin would. */
    public static final class TestDialogScreen extends DialogScreen<Dialog> implements DialogScreenAccessor {
        private final Dialog shown;

        public TestDialogScreen(Dialog dialog) {
            super(dialog);
            // Keeps its own reference so the accessor returns exactly the dialog the test passed
            // in.
            shown = dialog;
        }

        @Override
        public Dialog runiclens$getDialog() {
            return shown;
        }
    }
}

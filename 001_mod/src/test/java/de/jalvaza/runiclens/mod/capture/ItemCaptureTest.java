/*
 * Drives ItemLibraryCapture over container screens, ItemDefinitionFactory's lore masking,
 * ItemIconCapture together with MissingItemImageStore for icons the server asks for, and
 * MenuDataCapture over dialog screens. Each test builds a fresh TestWorld inside its own temporary
 * directory. The icon test also reloads the need list from its file to check what was persisted.
 */
package de.jalvaza.runiclens.mod.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jalvaza.runiclens.mod.TestWorld;
import de.jalvaza.runiclens.protocol.dto.ItemIconUpload;
import de.jalvaza.runiclens.protocol.dto.ItemIconUploadResult;
import de.jalvaza.runiclens.protocol.dto.ItemImageNeedList;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatch;
import de.jalvaza.runiclens.protocol.dto.ItemShopOfferObservation;
import de.jalvaza.runiclens.protocol.dto.MenuDataSnapshot;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonButtonData;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.ConfirmationDialog;
import net.minecraft.server.dialog.NoticeDialog;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Item library batches, icons the server asks for, and dialog menus. */
class ItemCaptureTest {
    @TempDir
    Path directory;

    @Test
    void stableShopScreenBecomesABatchWithItsOffer() {
        TestWorld world = new TestWorld(directory, "localhost");
        ItemStack offer = TestWorld.stack("minecraft:diamond_sword", "Runenklinge", 1,
                "Preis: 1.250 Sparks", "Verkäufer: Steve_01", "Eingestellt am: 01.05.2025");
        ItemStack plain = TestWorld.stack("minecraft:iron_ore", "Eisenerz", 12);
        // The title "Auktionshaus" ends up at the end of the batch's inventoryKind.
        world.client.screen = new TestWorld.ContainerScreen("Auktionshaus", offer, plain);
        ItemLibraryCapture library = new ItemLibraryCapture();
        // Starts with no known keys, so every item on screen is new.
        library.initialize(directory.resolve("known.json"), List.of());

        // The first sight of a screen returns nothing; the same contents on the next call are
        // sent, so a screen has to stay unchanged between two captures.
        assertTrue(library.capture(world.client, "server-2", 1_000L).isEmpty());
        ItemLibraryBatch batch = library.capture(world.client, "server-2", 2_000L).orElseThrow();
        assertEquals("Alex", batch.playerName());
        assertEquals("server-2", batch.serverId());
        assertTrue(batch.inventoryKind().endsWith(":Auktionshaus"), batch.inventoryKind());
        assertEquals(2, batch.definitions().size());
        // Each library key is "item-v2:" followed by 64 lowercase hex digits.
        assertTrue(batch.definitions().stream().allMatch(value -> value.libraryKey().matches("item-v2:[0-9a-f]{64}")));
        ItemShopOfferObservation observed = batch.shopOffers().getFirst();
        // "Preis: 1.250 Sparks" is read with the dot as a thousands separator, giving 1250.
        assertEquals(1250L, observed.price());
        assertEquals("Steve_01", observed.seller());
        assertEquals("server-2", observed.serverId());
        // Only the plain stack has a count above 1, so the filter leaves just its total of 12.
        assertEquals(List.of(12L), batch.observations().stream()
                .filter(value -> value.totalCount() > 1).map(value -> value.totalCount()).toList());
        // The same screen is not sent twice.
        assertTrue(library.capture(world.client, "server-2", 3_000L).isEmpty());
    }

    @Test
    void knownItemsFromTheBufferAreNotSentAgain() {
        TestWorld world = new TestWorld(directory, "localhost");
        ItemStack ore = TestWorld.stack("minecraft:iron_ore", "Eisenerz", 12);
        world.player.getInventory().setItem(0, ore);
        // Computes the key the same way the capture does and passes it in as already known from
        // the buffer.
        String key = new ItemDefinitionFactory().create(world.player, ore).libraryKey();
        ItemLibraryCapture library = new ItemLibraryCapture();
        library.initialize(directory.resolve("known.json"), List.of(key));
        library.capture(world.client, "server-2", 1_000L);
        // The only item is already known, so even the stable second call sends nothing.
        assertEquals(Optional.empty(), library.capture(world.client, "server-2", 2_000L));
    }

    @Test
    void serverAddressesInLoreAreMaskedAlsoBeforeAFullStop() {
        TestWorld world = new TestWorld(directory, "localhost");
        // The trailing full stop after the address is kept outside the mask, while the five-part
        // version number is left as it is.
        ItemStack ore = TestWorld.stack("minecraft:iron_ore", "Eisenerz", 1, "Gefunden auf 192.168.0.10.", "Version 1.2.3.4.5");
        assertEquals(List.of("Gefunden auf [vertrauliche Serveradresse].", "Version 1.2.3.4.5"), new ItemDefinitionFactory()
                .create(world.player, ore).lore().stream().map(line -> line.text()).toList());
    }

    @Test
    void requestedIconIsCroppedFromTheFrameAndSettledByTheServer() throws Exception {
        TestWorld world = new TestWorld(directory, "localhost");
        ItemStack ore = TestWorld.stack("minecraft:iron_ore", "Eisenerz", 12);
        String key = new ItemDefinitionFactory().create(world.player, ore).libraryKey();
        TestWorld.ContainerScreen screen = new TestWorld.ContainerScreen("Truhe", ore);
        world.client.screen = screen;

        MissingItemImageStore needs = new MissingItemImageStore(directory.resolve("item-image-needs-v1.json"), Set.of());
        // Revision 5 asks for two keys, and only the first one is on screen.
        needs.apply(new ItemImageNeedList(1, 5, Set.of(key, "item-v2:" + "0".repeat(64))));
        assertEquals(2, needs.captureCandidates().size());

        // Points the user-data directory at the temporary folder for the icon capture; it is
        // cleared again once the capture is done.
        System.setProperty("runiclens.user.data", directory.toString());
        ItemIconCapture icons = new ItemIconCapture();
        List<ItemIconUpload> uploads = new ArrayList<>();
        // Like the client, the consumer marks each upload as queued, so it drops out of
        // captureCandidates.
        icons.capture(world.client, needs.captureCandidates(), icon -> {
            needs.markQueued(icon.libraryKey());
            uploads.add(icon);
        });
        // The icon is cut from the rendered frame: capture requests it, afterExtract grabs the
        // screen, and tick sends it, in that order.
        icons.afterExtract(screen);
        icons.tick(world.client);
        System.clearProperty("runiclens.user.data");

        assertEquals(1, uploads.size());
        ItemIconUpload upload = uploads.getFirst();
        assertEquals(key, upload.libraryKey());
        // The decoded PNG is 64 pixels wide.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(upload.pngBase64()))).getWidth());
        // Only the on-screen key was uploaded; the other one remains a candidate.
        assertEquals(List.of("item-v2:" + "0".repeat(64)), needs.captureCandidates());

        // Refused but still needed: a candidate again; accepted: done, also after a reload.
        needs.confirm(new ItemIconUploadResult("m1", key, false, true, 6, "retry"));
        assertTrue(needs.captureCandidates().contains(key));
        needs.confirm(new ItemIconUploadResult("m2", key, true, false, 7, ""));
        assertEquals(List.of("item-v2:" + "0".repeat(64)), needs.captureCandidates());
        // The reloaded store treats the all-zero key as buffered, which makes it queued.
        MissingItemImageStore reloaded = new MissingItemImageStore(directory.resolve("item-image-needs-v1.json"),
                Set.of("item-v2:" + "0".repeat(64)));
        // The accepted key was removed and persisted, and the other key is queued, so no
        // candidates remain.
        assertEquals(List.of(), reloaded.captureCandidates());
        // Revision 3 is older than the stored 7, so this list is ignored.
        reloaded.apply(new ItemImageNeedList(1, 3, Set.of(key)));
        assertEquals(List.of(), reloaded.captureCandidates());
        // The revision raised by the last confirm was written to the file.
        assertTrue(Files.readString(directory.resolve("item-image-needs-v1.json")).contains("\"revision\":7"));
    }

    @Test
    void openDialogBecomesMenuDataOncePerDialog() {
        TestWorld world = new TestWorld(directory, "localhost");
        MenuDataCapture menus = new MenuDataCapture();
        // With no dialog screen open there is nothing to capture.
        assertTrue(menus.capture(world.client, "lobby", 1L).isEmpty());
        world.client.screen = new TestWorld.TestDialogScreen(new ConfirmationDialog(
                new CommonDialogData(Component.literal("Reise"), List.of(new PlainMessage(Component.literal("Nach Server 2 reisen?"), 200))),
                button("Ja"), button("Nein")));
        MenuDataSnapshot menu = menus.capture(world.client, "lobby", 5L).orElseThrow();
        // Body lines come before the button labels, and the fifth field is empty.
        assertEquals(new MenuDataSnapshot("confirmation", "Reise", List.of("Nach Server 2 reisen?", "Ja", "Nein"), "Alex", "", "lobby", 5L), menu);
        // The same dialog a second time is suppressed.
        assertTrue(menus.capture(world.client, "lobby", 6L).isEmpty());
        world.client.screen = new TestWorld.TestDialogScreen(new NoticeDialog(
                new CommonDialogData(Component.literal("Hinweis"), List.of()), button("OK")));
        // A different dialog is sent again, this time with category "notice".
        assertEquals("notice", menus.capture(world.client, "lobby", 7L).orElseThrow().category());
    }

    private static ActionButton button(String label) {
        return new ActionButton(new CommonButtonData(Component.literal(label), 150));
    }
}

/*
 * Turns the dialog on the client's current screen into a MenuDataSnapshot: the plain-message body
 * lines come first, then the button labels, under a category and a title. A signature built from
 * category, title and entries is kept in sentSignature and blocks repeats, so one instance must be
 * reused across calls for the deduplication to work.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.mod.mixin.DialogScreenAccessor;
import de.jalvaza.runiclens.protocol.dto.MenuDataSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.ConfirmationDialog;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.NoticeDialog;
import net.minecraft.server.dialog.SimpleDialog;
import net.minecraft.server.dialog.body.PlainMessage;

/**
 * Reads the open server dialog as menu data. A dialog is sent once; it is sent again only after a
 * different dialog was seen.
 */
public final class MenuDataCapture {
    /**
     * Starts empty, and every real signature holds at least two line breaks, so the first dialog
     * seen is never suppressed.
     */
    private String sentSignature = "";

    public Optional<MenuDataSnapshot> capture(final Minecraft client, final String serverId, final long now) {
        // A missing player or a non-dialog screen returns empty without touching sentSignature, so
        // closing a dialog and reopening the same one is still suppressed.
        if (client.player == null || !(client.screen instanceof DialogScreen<?> screen)) return Optional.empty();
        final Dialog dialog = ((DialogScreenAccessor) screen).runiclens$getDialog();
        if (dialog == null) return Optional.empty();
        final List<String> entries = new ArrayList<>();
        dialog.common().body().forEach(body -> {
            // Only PlainMessage bodies add entries; other body kinds are skipped.
            if (body instanceof PlainMessage message) entries.add(message.contents().getString());
        });
        // Dialog kinds that are neither SimpleDialog nor MultiActionDialog add no button labels.
        final List<ActionButton> buttons = dialog instanceof SimpleDialog simple ? simple.mainActions()
                : dialog instanceof MultiActionDialog multi ? multi.actions() : List.of();
        buttons.forEach(button -> entries.add(button.button().label().getString()));
        final String category = category(dialog);
        final String title = dialog.common().title().getString();
        final String signature = category + "\n" + title + "\n" + String.join("\n", entries);
        if (signature.equals(sentSignature)) return Optional.empty();
        sentSignature = signature;
        // The fifth field is always passed as an empty string here.
        return Optional.of(new MenuDataSnapshot(category, title, entries, client.player.getGameProfile().name(), "",
                serverId, now));
    }

    private static String category(final Dialog dialog) {
        if (dialog instanceof NoticeDialog) return "notice";
        if (dialog instanceof ConfirmationDialog) return "confirmation";
        if (dialog instanceof MultiActionDialog) return "multi_action";
        // Any other dialog kind is labelled by its class's simple name.
        return dialog.getClass().getSimpleName();
    }
}

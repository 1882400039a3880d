/*
 * Captures 64x64 PNG icons of items in the open container screen whose library keys were
 * requested. capture records the slot positions, stores one PendingCapture and sets a static flag
 * that makes stackForLibraryImage draw stacks as single items. afterExtract marks the pending
 * frame as drawn. tick then screenshots the main render target, crops each recorded slot, encodes
 * it as base64 and hands an ItemIconUpload to the sink. The order is capture, then afterExtract,
 * then tick, with a 750 ms fallback if afterExtract does not fire. The queued set keeps a key from
 * being captured again until serverDecision, a cancel or a failure releases it.
 */
package de.jalvaza.runiclens.mod.capture;

import com.mojang.blaze3d.platform.NativeImage;

import de.jalvaza.runiclens.mod.mixin.AbstractContainerScreenAccessor;
import de.jalvaza.runiclens.protocol.RunicLensUserPaths;
import de.jalvaza.runiclens.protocol.dto.ItemIconUpload;
import de.jalvaza.runiclens.protocol.item.ItemCanonicalizer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

public final class ItemIconCapture
{
    /**
     * An unresolved player head is captured anyway after being seen for 2 seconds.
     */
    private static final long UNRESOLVED_HEAD_RENDER_WAIT_MS = 2_000L;
    /**
     * tick takes the screenshot without the extraction signal once 750 ms have passed since
     * capture armed.
     */
    private static final long FRAME_HOOK_FALLBACK_MS = 750L;

    private final ItemDefinitionFactory definitions = new ItemDefinitionFactory();
    /**
     * Holds keys with a capture in flight or awaiting a server decision. Keys are released by
     * serverDecision, cancel, an oversized PNG or any capture error.
     */
    private final Set<String> queued = Collections.synchronizedSet( new HashSet<>() );
    /**
     * Stores, per key, when an unresolved head was first seen, to time its wait.
     */
    private final Map<String, Long> unresolvedHeadFirstSeen = new HashMap<>();
    /**
     * Keys whose fallback message was already printed, so the message appears once per key until
     * serverDecision.
     */
    private final Set<String> fallbackNotified = new HashSet<>();
    /**
     * Static and volatile because the static stackForLibraryImage reads it from rendering code.
     */
    private static volatile boolean singleItemCaptureFrame;
    private PendingCapture pending;

    public void capture( final Minecraft client, final Collection<String> libraryKeys, final Consumer<ItemIconUpload> sink )
    {
        // Only one capture can be pending. It also needs an open container screen and a player.
        if ( pending != null || !(client.screen instanceof AbstractContainerScreen<?> screen) || client.player == null ) return;
        final Map<String, Point> locations = new LinkedHashMap<>();
        final int left = ((AbstractContainerScreenAccessor) screen).runiclens$getLeftPos();
        final int top = ((AbstractContainerScreenAccessor) screen).runiclens$getTopPos();
        // A null or empty request list ends the call with nothing armed.
        final Set<String> requested = libraryKeys == null ? Set.of() : Set.copyOf( libraryKeys );
        if ( requested.isEmpty() ) return;
        screen.getMenu().slots.forEach( slot ->
        {
            if ( !slot.hasItem() ) return;
            try
            {
                final ItemStack stack = slot.getItem();
                // A full definition is built for each filled slot just to get its library key.
                // Exceptions are swallowed per slot, so one failing stack does not stop the
                // others.
                final String key = definitions.create( client.player, stack ).libraryKey();
                if ( !requested.contains( key ) ) return;
                // A head without a resolved skin records when it was first seen and is skipped
                // until 2 seconds have passed. It is then logged once and captured. A resolved
                // head clears its timer.
                if ( !readyForImage( stack ) )
                {
                    final long firstSeen = unresolvedHeadFirstSeen.computeIfAbsent( key, ignored -> System.currentTimeMillis() );
                    if ( !renderWaitElapsed( firstSeen, System.currentTimeMillis() ) ) return;
                    if ( fallbackNotified.add( key ) )
                        System.err.println( "RunicLens: Spielerkopf " + key + " wird nach stabiler Renderwartezeit als Bibliotheksbild aufgenommen." );
                }
                else
                    unresolvedHeadFirstSeen.remove( key );
                // queued.add returns false for a key already in flight, and putIfAbsent keeps the
                // first slot when several slots hold the same key. Positions are GUI-scaled: the
                // screen's left and top plus the slot offset.
                if ( requested.contains( key ) && queued.add( key ) )
                    locations.putIfAbsent( key, new Point( left + slot.x, top + slot.y ) );
            }
            catch ( final RuntimeException ignored )
            {
            }
        } );
        if ( locations.isEmpty() ) return;
        // The resource pack hash is the hash of a fixed label, so it is the same for every upload.
        final String apiHash = ItemCanonicalizer.sha256( "minecraft-26.1.2-visible-slot" );
        pending = new PendingCapture( screen, locations, apiHash, sink, System.currentTimeMillis() );
        // Makes the next frame draw counted stacks as one item.
        singleItemCaptureFrame = true;
    }

    /**
     * Marks the pending capture's frame as extracted when the given screen is the one being captured.
     */
    public void afterExtract( final Screen source )
    {
        final PendingCapture currentCapture = pending;
        // Compares by identity, so extraction of any other screen is ignored.
        if ( currentCapture == null || currentCapture.screen != source ) return;
        currentCapture.frameExtracted = true;
        singleItemCaptureFrame = false;
    }

    /** Takes the pending capture once its frame was extracted or the fallback wait has elapsed; cancels it if the screen changed. */
    public void tick( final Minecraft client )
    {
        final PendingCapture currentCapture = pending;
        if ( currentCapture == null ) return;
        // If the screen changed before the screenshot, all recorded keys are released.
        if ( client.screen != currentCapture.screen )
        {
            cancel( currentCapture );
            return;
        }
        // Waits for the extraction signal or the fallback. For example, with createdAt 1000 it
        // waits at 1700 and proceeds at 1750 with a log line.
        if ( !currentCapture.frameExtracted && !frameHookFallbackElapsed( currentCapture.createdAt, System.currentTimeMillis() ) )
            return;
        if ( !currentCapture.frameExtracted )
            System.err.println( "RunicLens: Itembild-Aufnahme nutzt den sicheren Frame-Fallback, weil das GUI-Extraktionsereignis nicht rechtzeitig ausgelöst wurde." );
        // Pending is cleared before the screenshot, so capture can arm again.
        pending = null;
        singleItemCaptureFrame = false;
        captureRenderedFrame( client, currentCapture );
    }

    /**
     * Releases the key and its head-wait state, so a later request can capture it again.
     */
    public void serverDecision( final String libraryKey )
    {
        if ( libraryKey == null ) return;
        queued.remove( libraryKey );
        unresolvedHeadFirstSeen.remove( libraryKey );
        fallbackNotified.remove( libraryKey );
    }

    /**
     * While a capture frame is pending, renders stacks of more than one item as a single item so the icon carries no count.
     */
    public static ItemStack stackForLibraryImage( final ItemStack stack )
    {
        // Stacks of 0 or 1 items, empty or null stacks, and any stack drawn while the flag is off
        // come back as the same instance.
        if ( !singleItemCaptureFrame || stack == null || stack.isEmpty() || stack.getCount() <= 1 ) return stack;
        return singleItemCopy( stack );
    }

    static ItemStack singleItemCopy( final ItemStack stack )
    {
        return stack.copyWithCount( imageCount( stack.getCount() ) );
    }

    /**
     * A positive count becomes 1, for example 64 becomes 1. Zero and negative counts pass through
     * unchanged.
     */
    static int imageCount( final int observedInventoryCount )
    {
        return observedInventoryCount > 0 ? 1 : observedInventoryCount;
    }

    static boolean readyForImage( final ItemStack stack )
    {
        // Null, empty and non-head stacks, and heads without a profile component, count as ready.
        if ( stack == null || stack.isEmpty() || !stack.is( Items.PLAYER_HEAD ) ) return true;
        final ResolvableProfile profile = stack.get( DataComponents.PROFILE );
        if ( profile == null ) return true;
        return resolvedPlayerHeadProfile(
                profile instanceof ResolvableProfile.Static,
                profile.partialProfile().properties().containsKey( "textures" ),
                profile.skinPatch().body().isPresent()
        );
    }

    static boolean resolvedPlayerHeadProfile( final boolean staticProfile, final boolean texturesProperty, final boolean skinBody )
    {
        // A head counts as resolved when its profile is static, has a "textures" property, or has
        // a skin body.
        return staticProfile || texturesProperty || skinBody;
    }

    /** A player head without a resolved skin is captured anyway once it has been seen for the wait time. */
    static boolean renderWaitElapsed( final long firstSeenMillis, final long nowMillis )
    {
        // Requiring now to be no earlier than firstSeen means a clock jump backwards never counts
        // as elapsed. For example, with firstSeen 5000 the result is false at 6999 and true at
        // 7000.
        return nowMillis >= firstSeenMillis && nowMillis - firstSeenMillis >= UNRESOLVED_HEAD_RENDER_WAIT_MS;
    }

    /** Fallback when the frame extraction hook has not fired within the wait time. */
    static boolean frameHookFallbackElapsed( final long openedMillis, final long nowMillis )
    {
        return nowMillis >= openedMillis && nowMillis - openedMillis >= FRAME_HOOK_FALLBACK_MS;
    }

    /**
     * Screen points are GUI-scaled and the screenshot is in pixels, so coordinates are scaled per
     * axis. With a 1920 pixel image and a GUI width of 480, the scale is 4, so slot x 100 maps to
     * pixel 400 and the crop is 64 pixels wide. Clamping keeps the rectangle inside the image and
     * at least 1 pixel in size.
     */
    private void captureRenderedFrame( final Minecraft client, final PendingCapture current )
    {
        Screenshot.takeScreenshot( client.getMainRenderTarget(), image ->
        {
            final double scaleX = (double) image.getWidth() / client.getWindow().getGuiScaledWidth();
            final double scaleY = (double) image.getHeight() / client.getWindow().getGuiScaledHeight();
            current.locations.forEach( ( key, point ) ->
            {
                try ( final NativeImage icon = new NativeImage( 64, 64, true ) )
                {
                    final int x = Math.max( 0, Math.min( image.getWidth() - 1, (int) Math.round( point.x() * scaleX ) ) );
                    final int y = Math.max( 0, Math.min( image.getHeight() - 1, (int) Math.round( point.y() * scaleY ) ) );
                    final int width = Math.max( 1, Math.min( image.getWidth() - x, (int) Math.round( 16 * scaleX ) ) );
                    final int height = Math.max( 1, Math.min( image.getHeight() - y, (int) Math.round( 16 * scaleY ) ) );
                    image.resizeSubRectTo( x, y, width, height, icon );
                    final Path directory = RunicLensUserPaths.dataDirectory().resolve( "icon-capture" );
                    Files.createDirectories( directory );
                    // Each icon goes through its own temporary PNG file, which is read back and
                    // deleted in finally.
                    final Path file = Files.createTempFile( directory, "item-", ".png" );
                    try
                    {
                        icon.writeToFile( file );
                        final byte[] png = Files.readAllBytes( file );
                        // A PNG over 64 KiB is not sent, and its key is released for a later
                        // attempt.
                        if ( png.length <= 64 * 1024 )
                        {
                            final String base64 = Base64.getEncoder().encodeToString( png );
                            // The content hash is taken over the base64 text, not the raw bytes.
                            current.sink.accept( new ItemIconUpload( key, current.resourcePackHash, ItemCanonicalizer.sha256( base64 ), base64, 64, 64 ) );
                        }
                        else queued.remove( key );
                    }
                    finally
                    {
                        Files.deleteIfExists( file );
                    }
                }
                catch ( final Exception error )
                {
                    // Any error releases the key, so a later capture can retry it.
                    queued.remove( key );
                }
            } );
            // The screenshot is closed only after every icon has been cropped from it.
            image.close();
        } );
    }

    private void cancel( final PendingCapture current )
    {
        current.locations.keySet().forEach( queued::remove );
        pending = null;
        singleItemCaptureFrame = false;
    }

    private record Point( int x, int y )
    {
    }

    /**
     * Holds one armed capture. frameExtracted is the only mutable field and is set by
     * afterExtract.
     */
    private static final class PendingCapture
    {
        private final Screen screen;
        private final Map<String, Point> locations;
        private final String resourcePackHash;
        private final Consumer<ItemIconUpload> sink;
        private final long createdAt;
        private boolean frameExtracted;

        private PendingCapture( final Screen screen, final Map<String, Point> locations, final String resourcePackHash,
                                final Consumer<ItemIconUpload> sink, final long createdAt )
        {
            this.screen = screen;
            // Map.copyOf stores an immutable copy of the locations.
            this.locations = Map.copyOf( locations );
            this.resourcePackHash = resourcePackHash;
            this.sink = sink;
            this.createdAt = createdAt;
        }
    }
}

/*
 * Turns stable snapshots of visible items, from an open container or else the player inventory,
 * into ItemLibraryBatch uploads. capture is called repeatedly; it hashes the stacks and proceeds
 * only when the same signature is seen on two calls in a row and differs from the last processed
 * one. Items already in KnownItemStore are skipped, and quickKeys maps cheap stack keys to library
 * keys so known items skip definition building. On shop screens every stack goes through
 * ShopItemParser, which can produce offers. initialize backs the store with a file, and markQueued
 * records the keys of queued batches.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemLibraryBatch;
import de.jalvaza.runiclens.protocol.dto.ItemShopOfferObservation;
import de.jalvaza.runiclens.protocol.dto.ItemStackObservation;
import de.jalvaza.runiclens.protocol.item.ItemCanonicalizer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class ItemLibraryCapture
{
    private final ItemDefinitionFactory definitions = new ItemDefinitionFactory();
    private final ShopItemParser shopItems = new ShopItemParser();
    private final Map<String, String> quickKeys = new HashMap<>();
    /**
     * Has no backing file until initialize replaces it.
     */
    private KnownItemStore knownItems = new KnownItemStore( null );
    /**
     * candidateHash is the latest signature, sentHash is the last signature a batch was built for,
     * and stableTicks counts calls that saw the same signature in a row.
     */
    private String candidateHash = "";
    private String sentHash = "";
    private int stableTicks;

    public void initialize( final Path storeFile, final Collection<String> bufferedKeys )
    {
        knownItems = new KnownItemStore( storeFile );
        // Keys buffered earlier are treated as already known.
        knownItems.remember( bufferedKeys );
    }

    public void markQueued( final ItemLibraryBatch batch )
    {
        if ( batch == null ) return;
        // Shop-derived definitions are not remembered, so a later full definition of the same item
        // can still be sent.
        knownItems.remember( batch.definitions().stream()
                .filter( value -> !value.dataQuality().equals( "SHOP_DERIVED" ) )
                .map( ItemDefinition::libraryKey ).toList() );
    }

    public Optional<ItemLibraryBatch> capture( final Minecraft client, final String serverId, final long now )
    {
        if ( client.player == null ) return Optional.empty();
        final List<ItemStack> stacks = new ArrayList<>();
        // A container source also carries the screen class's simple name and title.
        String source = "player-inventory";
        boolean shopScreen = false;
        if ( client.screen instanceof AbstractContainerScreen<?> screen )
        {
            final String title = client.screen.getTitle().getString();
            source = "container:" + client.screen.getClass().getSimpleName() + ":" + title;
            shopScreen = shopItems.isShopScreen( title, client.screen.getClass().getSimpleName() );
            screen.getMenu().slots.forEach( slot ->
            {
                // Copies keep the snapshot apart from later slot changes.
                if ( slot.hasItem() ) stacks.add( slot.getItem().copy() );
            } );
        }
        else
        {
            final Inventory inventory = client.player.getInventory();
            for ( int index = 0; index < inventory.getContainerSize(); index++ )
            {
                final ItemStack stack = inventory.getItem( index );
                if ( !stack.isEmpty() ) stacks.add( stack.copy() );
            }
        }
        // An empty view leaves the stability state untouched.
        if ( stacks.isEmpty() ) return Optional.empty();
        final String signature = snapshotSignature( stacks );
        // A new signature restarts the count at 1. For example, the first call seeing A returns
        // empty and the second proceeds. A third call seeing A returns empty because sentHash
        // already equals A.
        if ( !signature.equals( candidateHash ) )
        {
            candidateHash = signature;
            stableTicks = 1;
            return Optional.empty();
        }
        if ( ++stableTicks < 2 || signature.equals( sentHash ) ) return Optional.empty();
        final Map<String, ItemDefinition> unique = new LinkedHashMap<>();
        final Map<String, long[]> observations = new LinkedHashMap<>();
        final List<ItemShopOfferObservation> shopOffers = new ArrayList<>();
        for ( final ItemStack stack : stacks )
        {
            final String quickKey = BuiltInItemKey.of( stack );
            final String cachedLibraryKey = quickKeys.get( quickKey );
            // Outside shop screens a known cached key skips the stack cheaply. Shop screens parse
            // every stack because offers are needed.
            if ( !shopScreen && cachedLibraryKey != null && knownItems.contains( cachedLibraryKey ) ) continue;
            final ItemDefinition complete;
            // Stacks whose definition throws are skipped.
            try { complete = definitions.create( client.player, stack ); }
            catch ( final RuntimeException ignored ) { continue; }
            final ShopItemParser.Parsed parsedShopItem = shopItems.parse( complete, shopScreen, now, serverId );
            final ItemDefinition definition = parsedShopItem.definition();
            parsedShopItem.offer().ifPresent( shopOffers::add );
            // Only stacks without an offer are cached in quickKeys.
            if ( parsedShopItem.offer().isEmpty() ) quickKeys.put( quickKey, definition.libraryKey() );
            // Known items are skipped unless they carry an offer.
            if ( knownItems.contains( definition.libraryKey() ) && parsedShopItem.offer().isEmpty() ) continue;
            // For a repeated library key, a FULL definition replaces a SHOP_DERIVED one; otherwise
            // the first definition stays.
            unique.merge( definition.libraryKey(), definition, ( first, second ) -> first.dataQuality()
                    .equals( "SHOP_DERIVED" ) && second.dataQuality().equals( "FULL" ) ? second : first );
            // Slot 0 sums item counts and slot 1 counts stacks. For example, stacks of 64 and 10
            // give 74 and 2.
            final long[] value = observations.computeIfAbsent( definition.libraryKey(), ignored -> new long[2] );
            value[0] += stack.getCount();
            value[1]++;
        }
        // Recorded even when nothing is sent, so an unchanged snapshot is not processed again.
        sentHash = signature;
        if ( unique.isEmpty() && shopOffers.isEmpty() ) return Optional.empty();
        final String observationSource = source;
        final List<ItemStackObservation> observationList = observations.entrySet()
                .stream().map( entry -> new ItemStackObservation( entry.getKey(), entry.getValue()[0],
                        (int) entry.getValue()[1], observationSource, now ) ).toList();
        // Offers are sorted for a stable order, and reducing from "" puts a newline before each
        // one.
        final String offerHash = shopOffers.stream().map( offer -> offer.libraryKey() + "|" + offer.price()
                + "|" + offer.currency() + "|" + offer.seller() + "|" + offer.listedAtText() + "|" + offer.ageText() )
                .sorted().reduce( "", ( left, right ) -> left + "\n" + right );
        // The observation time enters the hash only when offers exist. Repeated offer sightings
        // get distinct hashes, while batches with the same definitions share one.
        final String batchHash = "discovery-v4:" + ItemCanonicalizer.sha256( serverId + "\n"
                + String.join( "\n", unique.values().stream().map( ItemDefinition::definitionHash ).sorted().toList() )
                + offerHash + (shopOffers.isEmpty() ? "" : "|observed:" + now) );
        return Optional.of( new ItemLibraryBatch( 1, client.player.getGameProfile().name(), "", serverId,
                source, now, batchHash, List.copyOf( unique.values() ), observationList, List.copyOf( shopOffers ) ) );
    }

    private static String snapshotSignature( final List<ItemStack> stacks )
    {
        // Sorting makes the signature independent of slot order, and including the count means
        // count changes alter it.
        final List<String> parts = stacks.stream().map( stack -> BuiltInItemKey.of( stack ) + "@" + stack.getCount() )
                .sorted().toList();
        return ItemCanonicalizer.sha256( String.join( "|", parts ) );
    }

    private static final class BuiltInItemKey
    {
        static String of( final ItemStack stack )
        {
            // A cheap key from the registry id, the hover name and the components' hashCode,
            // computed without building a full definition.
            return BuiltInRegistries.ITEM.getKey( stack.getItem() ) + ":" + stack.getHoverName().getString()
                    + ":" + stack.getComponents().hashCode();
        }
    }
}

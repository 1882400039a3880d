/*
 * Builds a protocol ItemDefinition from an ItemStack by working on a copy with damage reset, then
 * collecting its name, lore, advanced tooltip, data components, tags, rarity and a legacy name,
 * and passing the partial result to ItemCanonicalizer.complete. Every text taken from the item
 * goes through clean or styledSpans. Both replace IPv4 addresses and host:port pairs with a
 * placeholder, turn carriage returns into spaces and cap the length. line turns one Component into
 * an ItemTextLine that holds its top-level style and the styled spans found by walking the
 * component tree.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.ItemAttribute;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.dto.ItemEnchantment;
import de.jalvaza.runiclens.protocol.dto.ItemTextLine;
import de.jalvaza.runiclens.protocol.dto.ItemTextSpan;
import de.jalvaza.runiclens.protocol.item.ItemCanonicalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;

public final class ItemDefinitionFactory
{
    /**
     * Matches dotted IPv4 addresses with an optional port. The lookarounds stop a match inside a
     * longer run of digits and dots such as "1.2.3.4.5"; a dot that ends a sentence may follow.
     */
    private static final Pattern IPV4 = Pattern.compile("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?(?!\\d|\\.\\d)");
    /**
     * Matches one or more dot-separated labels of letters, digits and inner hyphens, then a 2 to
     * 63 letter top-level label, then a colon and 1 to 5 digits, case-insensitively. For example
     * "play.example.net:25565" matches, while "example.net" without a port does not.
     */
    private static final Pattern HOST_WITH_PORT = Pattern.compile("(?iu)\\b(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}:\\d{1,5}\\b");

    public ItemDefinition create( final Player player, final ItemStack source )
    {
        // Works on a copy so that resetting damage does not change the caller's stack.
        final ItemStack stack = source.copy();
        // Resetting damage, together with skipping the damage component below, lets worn and fresh
        // copies of one item yield the same definition.
        if ( stack.isDamageableItem() ) stack.setDamageValue( 0 );
        final String itemId = BuiltInRegistries.ITEM.getKey( stack.getItem() ).toString();
        final String baseName = clean( stack.getHoverName().getString(), 512 );
        final List<ItemTextLine> lore = new ArrayList<>();
        final ItemLore itemLore = stack.get( DataComponents.LORE );
        // At most 64 lore lines are kept.
        if ( itemLore != null ) itemLore.styledLines().stream().limit( 64 ).map( ItemDefinitionFactory::line ).forEach( lore::add );
        final List<ItemTextLine> tooltip = new ArrayList<>();
        try
        {
            // Uses the advanced tooltip flag and an empty context, keeping at most 96 lines.
            stack.getTooltipLines( Item.TooltipContext.EMPTY, player, TooltipFlag.ADVANCED )
                    .stream().limit( 96 ).map( ItemDefinitionFactory::line ).forEach( tooltip::add );
        }
        catch ( final RuntimeException ignored )
        {
            // If tooltip building throws, the tooltip falls back to one plain line with the
            // cleaned name.
            tooltip.add( ItemTextLine.plain( baseName ) );
        }
        // A TreeMap keeps component keys sorted, so the output does not depend on the stack's
        // component iteration order.
        final Map<String, String> components = new TreeMap<>();
        final List<ItemEnchantment> enchantments = new ArrayList<>();
        final List<ItemAttribute> attributes = new ArrayList<>();
        // Stays empty when no key contains "custom_model_data". If several keys do, the last one
        // seen wins.
        String customModelData = "";
        for ( final TypedDataComponent<?> entry : stack.getComponents() )
        {
            final String key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey( entry.type() ).toString();
            if ( key.equals( "minecraft:damage" ) ) continue;
            final String value = clean( String.valueOf( entry.value() ), 2048 );
            components.put( key, value );
            // Keys are matched by substring, so one component can land in more than one of these
            // lists. Enchantment entries get level 0 and carry the raw cleaned value.
            if ( key.contains( "custom_model_data" ) ) customModelData = value;
            if ( key.contains( "enchant" ) ) enchantments.add( new ItemEnchantment( key, 0, value ) );
            if ( key.contains( "attribute" ) ) attributes.add( new ItemAttribute( key, value, "", "", value ) );
        }
        final Set<String> tags = new TreeSet<>();
        if ( stack.hasFoil() ) tags.add( "foil" );
        if ( stack.isEnchanted() ) tags.add( "enchanted" );
        if ( stack.isDamageableItem() ) tags.add( "damageable" );
        final String rarity = InventoryCapture.resolveRarity( player, stack );
        final String legacyName = itemId + ":" + InventoryCapture.stableName( stack );
        // Built with schema version 1, data quality "FULL", and several fields left empty for the
        // canonicalizer.
        final ItemDefinition partial = new ItemDefinition( 1, "", "", legacyName, itemId, baseName, line( stack.getHoverName() ),
                rarity, lore, tooltip, enchantments, attributes, customModelData, stack.getMaxStackSize(), stack.getMaxDamage(),
                tags, components, "", "", "", "FULL" );
        return ItemCanonicalizer.complete( partial );
    }

    /**
     * A null component yields empty text, no color and all Style.EMPTY flags.
     */
    private static ItemTextLine line( final Component component )
    {
        final Style style = component == null ? Style.EMPTY : component.getStyle();
        final String color = style.getColor() == null ? "" : style.getColor().serialize();
        final List<ItemTextSpan> sections = styledSpans( component );
        return new ItemTextLine( clean( component == null ? "" : component.getString(), 512 ), color,
                style.isBold(), style.isItalic(), style.isUnderlined(), style.isStrikethrough(),
                style.isObfuscated(), clean( String.valueOf( component ), 2048 ), sections );
    }

    /**
     * visit calls the lambda once per text piece, with that piece's style merged from its parents
     * and starting at Style.EMPTY. Returning Optional.empty() keeps the walk going over the whole
     * tree. Unlike clean, spans are not stripped, so spaces between spans survive. Spans that are
     * empty before or after cleaning are dropped.
     */
    private static List<ItemTextSpan> styledSpans( final Component component )
    {
        if ( component == null ) return List.of();
        final List<ItemTextSpan> result = new ArrayList<>();
        component.visit( ( style, text ) ->
        {
            if ( text == null || text.isEmpty() ) return Optional.empty();
            final String color = style.getColor() == null ? "" : style.getColor().serialize();
            final String safe = HOST_WITH_PORT.matcher( IPV4.matcher( text )
                    .replaceAll( "[vertrauliche Serveradresse]" ) ).replaceAll( "[vertrauliche Serveradresse]" )
                    .replace( '\r', ' ' );
            final ItemTextSpan span = new ItemTextSpan( safe.substring( 0, Math.min( 512, safe.length() ) ), color,
                    style.isBold(), style.isItalic(), style.isUnderlined(), style.isStrikethrough(), style.isObfuscated() );
            if ( !span.text().isEmpty() ) result.add( span );
            return Optional.empty();
        }, Style.EMPTY );
        return List.copyOf( result );
    }

    /**
     * Null gives an empty string. Stripping happens after replacement, so the cap counts the final
     * characters; a 600 character name is cut to 512.
     */
    private static String clean( final String value, final int max )
    {
        if ( value == null ) return "";
        String safe = IPV4.matcher( value ).replaceAll( "[vertrauliche Serveradresse]" );
        safe = HOST_WITH_PORT.matcher( safe ).replaceAll( "[vertrauliche Serveradresse]" );
        safe = safe.replace( '\r', ' ' ).strip();
        return safe.substring( 0, Math.min( max, safe.length() ) );
    }
}

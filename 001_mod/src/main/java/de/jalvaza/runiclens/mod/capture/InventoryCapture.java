/*
 * Builds inventory snapshots keyed by a fingerprint made of the registry id and a slug of the
 * sanitized name, summing stacks that share a fingerprint. capture resolves each distinct stack
 * through ItemDefinitionFactory and caches the result in an access-ordered map keyed also by the
 * component hash, so repeated samples skip definition work. captureLightweight and fingerprint use
 * only hover names. capture keys items by the definition's display name, so its keys equal
 * fingerprint(stack) only when that name matches the hover name. When definition creation fails,
 * capture falls back to the hover name and a rarity guessed from the tooltip.
 */
package de.jalvaza.runiclens.mod.capture;

import de.jalvaza.runiclens.protocol.dto.InventoryItem;
import de.jalvaza.runiclens.protocol.dto.InventorySnapshot;
import de.jalvaza.runiclens.protocol.dto.ItemDefinition;
import de.jalvaza.runiclens.protocol.item.ItemPrivacyNormalizer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class InventoryCapture {
    private static final int IDENTITY_CACHE_LIMIT = 2_048;

    private final ItemDefinitionFactory itemDefinitions = new ItemDefinitionFactory();
    /**
     * Access order plus removeEldestEntry makes this a least-recently-used cache: adding entry
     * 2,049 evicts the entry read or written longest ago.
     */
    private final Map<String, CapturedIdentity> identities = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CapturedIdentity> eldest) {
            return size() > IDENTITY_CACHE_LIMIT;
        }
    };

    public String fingerprint(ItemStack stack) {
        // Empty stacks have no fingerprint.
        if (stack == null || stack.isEmpty()) {
            return null;
        }

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return itemId + ":" + stableName(ItemPrivacyNormalizer.sanitizeIdentityText(stack.getHoverName().getString()));
    }

    public InventorySnapshot capture(LocalPlayer player, long timestampMillis) {
        Map<String, InventoryItem> items = new HashMap<>();
        Inventory inventory = player.getInventory();

        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String basicDisplayName = ItemPrivacyNormalizer.sanitizeIdentityText(stack.getHoverName().getString());
            // The component hash gives stacks with the same name but different data their own
            // definition lookup. The fingerprint leaves it out, so those stacks still merge in the
            // snapshot.
            String cacheKey = itemId + ":" + stableName(basicDisplayName) + ":" + stack.getComponents().hashCode();
            CapturedIdentity identity = identities.get(cacheKey);
            if (identity == null) {
                String displayName = basicDisplayName;
                String fingerprint = itemId + ":" + stableName(displayName);
                String libraryKey = "";
                String rarity = stack.getRarity().name();
                try {
                    // On success, the definition's name, rarity and library key replace the
                    // defaults derived from the hover name.
                    ItemDefinition definition = itemDefinitions.create(player, stack);
                    libraryKey = definition.libraryKey();
                    displayName = definition.displayName();
                    fingerprint = itemId + ":" + stableName(displayName);
                    rarity = definition.rarity();
                } catch (RuntimeException ignored) {
                    // After a failure, the fingerprint stays based on the hover name and the
                    // library key stays empty.
                    rarity = resolveRarity(player, stack);
                }
                identity = new CapturedIdentity(fingerprint, itemId, displayName, rarity, libraryKey);
                // Failed lookups are cached too, so a stack is not retried until it is evicted.
                identities.put(cacheKey, identity);
            }
            InventoryItem capturedItem = new InventoryItem(
                    identity.fingerprint(),
                    identity.itemId(),
                    identity.displayName(),
                    stack.getCount(),
                    identity.rarity(),
                    identity.libraryKey()
            );
            // Stacks with one fingerprint are summed, for example 64 and 10 arrows give 74. Name,
            // rarity and library key come from the first slot seen.
            items.merge(identity.fingerprint(), capturedItem, (left, right) -> new InventoryItem(
                    left.fingerprint(),
                    left.itemId(),
                    left.displayName(),
                    left.quantity() + right.quantity(),
                    left.rarity(),
                    left.libraryKey()
            ));
        }

        return new InventorySnapshot(items, timestampMillis);
    }

    /** Captures item identities from hover names only, without item definitions or tooltips. */
    public InventorySnapshot captureLightweight(LocalPlayer player, long timestampMillis) {
        Map<String, InventoryItem> items = new HashMap<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String displayName = ItemPrivacyNormalizer.sanitizeIdentityText(stack.getHoverName().getString());
            String fingerprint = itemId + ":" + stableName(displayName);
            // Rarity is the stack's own rarity name, and the library key is always empty.
            InventoryItem captured = new InventoryItem(
                    fingerprint, itemId, displayName, stack.getCount(), stack.getRarity().name(), "");
            items.merge(fingerprint, captured, (left, right) -> new InventoryItem(
                    left.fingerprint(), left.itemId(), left.displayName(),
                    left.quantity() + right.quantity(), left.rarity(), ""));
        }
        return new InventorySnapshot(items, timestampMillis);
    }

    static String stableName(ItemStack stack) {
        return stableName(stack.getHoverName().getString());
    }

    static String stableName(String displayName) {
        return CaptureTextNormalizer.slug(displayName);
    }

    /**
     * Searches the hover name plus tooltip lines for rarity words. "uncommon" is tested before
     * "common" because the latter is a substring of it. Any runtime failure, or no match, falls
     * back to the stack's own rarity.
     */
    static String resolveRarity(Player player, ItemStack stack) {
        try {
            StringBuilder metadata = new StringBuilder(stack.getHoverName().getString());
            for (Component line : stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL)) {
                metadata.append(' ').append(line.getString());
            }
            String normalized = metadata.toString().toLowerCase(Locale.ROOT);
            if (normalized.contains("unique")) {
                return "UNIQUE";
            }
            if (normalized.contains("legendary")) {
                return "LEGENDARY";
            }
            if (normalized.contains("epic")) {
                return "EPIC";
            }
            if (normalized.contains("rare")) {
                return "RARE";
            }
            if (normalized.contains("uncommon")) {
                return "UNCOMMON";
            }
            if (normalized.contains("common")) {
                return "COMMON";
            }
        } catch (RuntimeException ignored) {
            // Falls back to the stack's own rarity below.
        }
        return stack.getRarity().name();
    }

    private record CapturedIdentity(
            String fingerprint,
            String itemId,
            String displayName,
            String rarity,
            String libraryKey
    ) {
    }
}

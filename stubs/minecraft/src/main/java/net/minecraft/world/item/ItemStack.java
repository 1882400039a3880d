// Stand-in for the game's ItemStack: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemLore;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final DataComponentMap components;

    public ItemStack(Item item, int count) {
        this(item, count, new DataComponentMap());
    }

    private ItemStack(Item item, int count, DataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public boolean is(Item other) {
        return item == other;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        count = value;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public DataComponentMap getComponents() {
        return components;
    }

    public <T> T get(DataComponentType<T> type) {
        return components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.set(type, value);
    }

    /**
     * Only the custom name is checked here, whereas the game falls back to the item-name component
     * before the item's own name.
     */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : item.getName();
    }

    public Rarity getRarity() {
        return item.getRarity();
    }

    /** Name, lore, and with ADVANCED the item id and the component count, as the game lists them. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.styledLines());
        if (flag.isAdvanced()) {
            lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(item).toString()).withStyle(style -> style.withColor(0x555555)));
            int size = 0;
            for (var ignored : components) size++;
            if (size > 0) lines.add(Component.literal(size + " component(s)").withStyle(style -> style.withColor(0x555555)));
        }
        return lines;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int value) {
        return isEmpty() ? EMPTY : new ItemStack(item, value, components.copy());
    }

    public boolean isDamageableItem() {
        return item != null && item.getMaxDamage() > 0;
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, damage);
    }

    public int getMaxDamage() {
        return item == null ? 0 : item.getMaxDamage();
    }

    public int getMaxStackSize() {
        return item == null ? 0 : item.getDefaultMaxStackSize();
    }

    /**
     * Always false here, whereas the game shows the glint for enchanted stacks or a glint
     * override.
     */
    public boolean hasFoil() {
        return false;
    }

    /**
     * Always false here, whereas the game reports true when the stack carries enchantments.
     */
    public boolean isEnchanted() {
        return false;
    }
}

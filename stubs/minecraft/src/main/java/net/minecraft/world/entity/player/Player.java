// Stand-in for the game's Player: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class Player extends LivingEntity {
    public int experienceLevel;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    public Player(EntityType<?> type, GameProfile profile) {
        super(type, 20F);
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    @Override
    public Component getName() {
        return Component.literal(profile.name());
    }

    public boolean isSpectator() {
        return false;
    }
}

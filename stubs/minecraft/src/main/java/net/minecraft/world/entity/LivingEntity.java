// Stand-in for the game's LivingEntity: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public int deathTime;
    private float health;
    private final float maxHealth;

    public LivingEntity(EntityType<?> type, float maxHealth) {
        super(type);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    /** Health 0 starts the death animation counter as the game does. */
    public void setHealth(float value) {
        health = Math.max(0F, Math.min(maxHealth, value));
        if (health <= 0F && deathTime == 0) deathTime = 1;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    @Override
    public boolean isAlive() {
        return health > 0F;
    }
}

// Stand-in for Minecraft's net.minecraft.world.food.FoodData (plain, written for this project).
package net.minecraft.world.food;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;
    private float exhaustionLevel;
    private int timer;
    private boolean wasOnGround = true;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = Math.max(0, Math.min(20, level)); }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float s) { saturationLevel = Math.max(0f, Math.min(foodLevel, s)); }
    public boolean needsFood() { return foodLevel < 20; }

    public void eat(int nutrition, float saturation) {
        setFoodLevel(foodLevel + nutrition);
        setSaturation(saturationLevel + saturation);
    }
    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }

    // Every 4 points of exhaustion take one point of saturation, or of food once saturation is gone.
    public void addExhaustion(float amount) {
        exhaustionLevel += amount;
        while (exhaustionLevel >= 4f) {
            exhaustionLevel -= 4f;
            if (saturationLevel > 0f) saturationLevel = Math.max(0f, saturationLevel - 1f);
            else setFoodLevel(foodLevel - 1);
        }
    }

    /** Once a tick for a survival player: exhaustion from moving (sprinting 0.1, swimming 0.01 a block; a jump 0.05,
     *  0.2 sprinting); every 80 ticks food 18+ heals 1 (6 exhaustion) and food 0 hurts 1 (down to 1 health). */
    public void tick(Player p, ServerLevel level) {
        double dx = p.getX() - p.xo, dz = p.getZ() - p.zo, moved = Math.sqrt(dx * dx + dz * dz);
        if (p.isInWater()) addExhaustion((float) (0.01 * moved));
        else if (p.isSprinting()) addExhaustion((float) (0.1 * moved));
        if (wasOnGround && !p.onGround() && p.getY() > p.yo && p.isJumping()) addExhaustion(p.isSprinting() ? 0.2f : 0.05f);
        wasOnGround = p.onGround();
        if (++timer < 80) return;
        timer = 0;
        if (foodLevel >= 18 && p.getHealth() < p.getMaxHealth()) { p.setHealth(p.getHealth() + 1); addExhaustion(6f); }
        else if (foodLevel == 0 && p.getHealth() > 1) p.hurtServer(level, level.damageSources().generic(), 1f);
    }
}

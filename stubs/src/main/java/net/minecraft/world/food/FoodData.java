// Stand-in for Minecraft's net.minecraft.world.food.FoodData (plain, written for this project).
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;
    private float exhaustionLevel;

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
}

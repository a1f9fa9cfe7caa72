// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties (plain, written for this project).
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {}

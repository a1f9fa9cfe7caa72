// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy (plain, written for this project).
package net.minecraft.world.entity.monster;

public interface Enemy {}

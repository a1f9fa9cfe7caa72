// Stand-in for Minecraft's net.minecraft.world.level.GameType (plain, written for this project).
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

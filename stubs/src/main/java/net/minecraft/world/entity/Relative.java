// Stand-in for Minecraft's net.minecraft.world.entity.Relative (plain, written for this project).
package net.minecraft.world.entity;

public enum Relative { X, Y, Z, Y_ROT, X_ROT }

// Stand-in for Minecraft's net.minecraft.world.entity.ContainerUser (plain, written for this project).
package net.minecraft.world.entity;

public interface ContainerUser {}

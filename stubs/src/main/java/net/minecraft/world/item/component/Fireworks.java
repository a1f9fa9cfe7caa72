// Stand-in for Minecraft's net.minecraft.world.item.component.Fireworks (plain, written for this project).
package net.minecraft.world.item.component;

public record Fireworks(int flightDuration) {}

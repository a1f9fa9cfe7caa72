// Stand-in for Minecraft's net.minecraft.core.Position (plain, written for this project).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}

// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (plain, written for this project).
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    int getMinY();
    int getHeight();
}

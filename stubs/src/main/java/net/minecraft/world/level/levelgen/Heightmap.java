// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (plain, written for this project).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /** All types read the same map here: one above the highest non-air block. */
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}

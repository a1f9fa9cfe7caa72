// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (plain, written for this project).
package net.minecraft.world.level;

public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    /**
     * Plain 31*x+z hash; Minecraft's ChunkPos mixes the coordinates with larger constants.
     */
    @Override public int hashCode() { return 31 * x + z; }
}

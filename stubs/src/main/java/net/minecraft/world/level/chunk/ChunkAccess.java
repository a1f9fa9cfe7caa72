// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (plain, written for this project).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess {
    protected final ChunkPos pos;
    protected final int minY;
    protected final LevelChunkSection[] sections;

    protected ChunkAccess(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }

    private LevelChunkSection section(int y) {
        int i = (y - minY) >> 4;
        return i < 0 || i >= sections.length ? null : sections[i];
    }

    /** x and z in world or local coordinates (only the low 4 bits count), y in world coordinates. */
    public BlockState getBlockState(int x, int y, int z) {
        LevelChunkSection s = section(y);
        return s == null ? Blocks.AIR.defaultBlockState() : s.getBlockState(x, y - minY, z);
    }

    /** Returns the previous state, or null when y is outside the chunk. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        LevelChunkSection s = section(y);
        return s == null ? null : s.setBlockState(x, y - minY, z, state);
    }

    /** Fills the whole 16x16 layer at world height y (used by the world generators). */
    public void fillLayer(int y, BlockState state) {
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) setBlockState(x, y, z, state);
    }

    /** One above the highest non-air block of the column, or the bottom when it is empty. */
    public int topY(int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--)
                if (!sections[i].getBlockState(x, y, z).isAir()) return minY + (i << 4) + y + 1;
        }
        return minY;
    }
}

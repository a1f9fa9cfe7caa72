// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (plain, written for this project).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos) { super(pos, level.getMinY(), level.getHeight()); }
}

// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (plain, written for this project).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** The chunk only if it was already made; never makes one. */
    public LevelChunk getChunkNow(int cx, int cz) { return level.getChunkIfMade(cx, cz); }
}

// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (plain, written for this project).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override protected void onChunkMade(LevelChunk chunk) {
        if (server.chunkLoadListener != null) server.chunkLoadListener.accept(this, chunk);
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Advances the clock, ticks every entity (players too) and drops the removed ones. */
    public void tick() {
        // Only the game time and the entities advance here, unlike Minecraft's ServerLevel, whose
        // tick also runs weather, block and fluid ticks and chunk work.
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved() && e.level() == this) e.tick();
        entities.removeIf(Entity::isRemoved);
    }
}

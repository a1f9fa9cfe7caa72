// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (plain, written for this project).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

/** The integrated server: three levels, a player list, a task queue and the tick the host drives. */
public class MinecraftServer {
    private final Path worldPath, serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    public volatile boolean running = true;
    /** Called with each newly made chunk (the host fires CHUNK_LOAD from it). */
    public BiConsumer<ServerLevel, LevelChunk> chunkLoadListener;

    public MinecraftServer(Path worldPath, Path serverDirectory) {
        this.worldPath = worldPath;
        this.serverDirectory = serverDirectory;
        for (ResourceKey<Level> k : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(k, new ServerLevel(this, k));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }
    public Path getServerDirectory() { return serverDirectory; }
    public boolean isDedicatedServer() { return false; }
    public int getTickCount() { return tickCount; }

    /** Queues the task; it runs on the server thread at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One tick: the tasks queued before it, every level (and its entities), then END_SERVER_TICK. */
    public void tickServer() {
        tickCount++;
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            if (r == null) break;
            r.run();
        }
        for (ServerLevel l : levels.values()) l.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}

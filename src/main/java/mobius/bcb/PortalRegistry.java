/*
 * Keeps one in-memory list of Nether portal positions and one of End portal positions, mirrored to
 * portals.nbt under the world's data/bcb folder. init binds the server, empties both lists and
 * reloads the file. A registration adds a position only if no portal of the same kind is already
 * stored within the dedup box, and then rewrites the file. Lookups return the closest stored
 * position by squared distance, and two helpers convert coordinates between overworld and Nether
 * scale. None of the methods are synchronized.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persists known Nether portal and End portal positions.
 *
 * Storage: saves/&lt;world&gt;/data/bcb/portals.nbt
 */
public class PortalRegistry {
    // Positions within this many blocks (checked on all 3 axes) are treated as the same portal.
    private static final int DEDUP_RADIUS = 8;

    /**
     * The lists keep registration order, which decides ties in nearest.
     */
    private static final List<BlockPos> netherPortals = new ArrayList<>();
    private static final List<BlockPos> endPortals = new ArrayList<>();
    /**
     * Stays null until init. While it is null, dataPath returns null, so save and load do nothing.
     */
    private static MinecraftServer server = null;

    // ---------- Init / save / load ----------

    public static void init(MinecraftServer s) {
        server = s;
        netherPortals.clear();
        endPortals.clear();
        load();
    }

    // ---------- Registration ----------

    /** Register a nether portal at this position unless one is already known nearby. */
    public static void registerNetherPortal(BlockPos pos) {
        // Only portals of the same kind are compared. Each accepted position rewrites both lists
        // to disk.
        if (!isDuplicate(netherPortals, pos)) {
            netherPortals.add(pos);
            save();
        }
    }

    /** Register an end portal at this position unless one is already known nearby. */
    public static void registerEndPortal(BlockPos pos) {
        if (!isDuplicate(endPortals, pos)) {
            endPortals.add(pos);
            save();
        }
    }

    // ---------- Lookup ----------

    /** Returns the nearest known nether portal to {@code from}, or null if none registered. */
    public static BlockPos nearestNetherPortal(BlockPos from) {
        // Returns null while the list is empty.
        return nearest(netherPortals, from);
    }

    /** Returns the nearest known end portal to {@code from}, or null if none registered. */
    public static BlockPos nearestEndPortal(BlockPos from) {
        return nearest(endPortals, from);
    }

    /**
     * These return the registry's own lists, so edits made through them change lookups at once but
     * are only written by the next save.
     */
    public static List<BlockPos> getNetherPortals() { return netherPortals; }
    public static List<BlockPos> getEndPortals() { return endPortals; }

    // ---------- Coordinate conversion ----------

    /** Convert overworld XZ to nether XZ (÷8). Y is preserved. */
    public static BlockPos overworldToNether(BlockPos pos) {
        // floorDiv rounds toward negative infinity, so x = -9 maps to -2, not the -1 that plain
        // division gives, while 17 maps to 2.
        return new BlockPos(Math.floorDiv(pos.getX(), 8), pos.getY(), Math.floorDiv(pos.getZ(), 8));
    }

    /** Convert nether XZ to overworld XZ (×8). */
    public static BlockPos netherToOverworld(BlockPos pos) {
        // Multiplying returns the low corner of the 8x8 overworld area, so -2 maps to -16.
        return new BlockPos(pos.getX() * 8, pos.getY(), pos.getZ() * 8);
    }

    // ---------- Helpers ----------

    private static boolean isDuplicate(List<BlockPos> list, BlockPos pos) {
        for (BlockPos p : list) {
            // Each axis is tested on its own, so a known portal at x = 100 absorbs anything from x
            // = 92 to 108 when y and z are also within 8, a cube 17 blocks wide.
            if (Math.abs(p.getX() - pos.getX()) <= DEDUP_RADIUS &&
                    Math.abs(p.getY() - pos.getY()) <= DEDUP_RADIUS &&
                    Math.abs(p.getZ() - pos.getZ()) <= DEDUP_RADIUS) return true;
        }
        return false;
    }

    private static BlockPos nearest(List<BlockPos> list, BlockPos from) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : list) {
            // Squared distance keeps the ordering without a square root. The strict less-than
            // keeps the earliest entry on a tie.
            double d = from.distSqr(p);
            if (d < bestDist) { bestDist = d; best = p; }
        }
        return best;
    }

    // ---------- Persistence ----------

    private static Path dataPath() {
        if (server == null) return null;
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("bcb").resolve("portals.nbt");
    }

    public static void save() {
        Path path = dataPath();
        if (path == null) return;
        try {
            // Creates data/bcb on the first save.
            Files.createDirectories(path.getParent());
            CompoundTag root = new CompoundTag();
            // posList writes each list as {x, y, z} compounds under the keys "nether" and "end".
            root.put("nether", posList(netherPortals));
            root.put("end", posList(endPortals));
            NbtIo.write(root, path);
        } catch (IOException e) {
            BaritoneCarpetBotMod.LOGGER.warn("[Möbius Automata] Failed to save portals: " + e.getMessage());
        }
    }

    private static void load() {
        Path path = dataPath();
        if (path == null || !Files.exists(path)) return;
        try {
            CompoundTag root = NbtIo.read(path);
            if (root == null) return;
            // Clearing again makes the file's contents replace whatever is in memory.
            netherPortals.clear();
            endPortals.clear();
            // A missing key leaves that list empty.
            root.getList("nether").ifPresent(l -> readPosList(l, netherPortals));
            root.getList("end").ifPresent(l -> readPosList(l, endPortals));
            BaritoneCarpetBotMod.LOGGER.info("[Möbius Automata] Loaded " + netherPortals.size()
                    + " nether / " + endPortals.size() + " end portals");
        } catch (IOException e) {
            // Only IOException is caught here.
            BaritoneCarpetBotMod.LOGGER.warn("[Möbius Automata] Failed to load portals: " + e.getMessage());
        }
    }

    private static ListTag posList(List<BlockPos> list) {
        ListTag nbt = new ListTag();
        for (BlockPos p : list) {
            CompoundTag c = new CompoundTag();
            c.putInt("x", p.getX()); c.putInt("y", p.getY()); c.putInt("z", p.getZ());
            nbt.add(c);
        }
        return nbt;
    }

    private static void readPosList(ListTag nbt, List<BlockPos> out) {
        if (nbt == null) return;
        for (int i = 0; i < nbt.size(); i++) {
            var cOpt = nbt.getCompound(i);
            // Entries that are not compounds, or that lack any of x, y or z, are skipped without
            // ending the load.
            if (cOpt.isEmpty()) continue;
            CompoundTag c = cOpt.get();
            var ox = c.getInt("x"); var oy = c.getInt("y"); var oz = c.getInt("z");
            if (ox.isPresent() && oy.isPresent() && oz.isPresent())
                out.add(new BlockPos(ox.get(), oy.get(), oz.get()));
        }
    }
}

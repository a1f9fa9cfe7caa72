// Stand-in helper (no counterpart class in Minecraft): the plain portal rules of the stand-in game, written for this project.
package net.minecraft.world.level.portal;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Standing in a nether portal for 80 ticks moves an entity between the overworld and the nether (x and z scaled by
 *  8) into the nearest nether portal within 16 blocks there, built first when there is none; an end portal moves it at
 *  once to the end's obsidian platform (x 100, z 0), the end's own portal to the overworld spawn. No portal takes
 *  an entity in the 20 ticks after a trip. */
public final class PortalTravel {
    private static final int NETHER_TICKS = 80, COOLDOWN = 20, SEARCH = 16;
    private static final Map<Entity, int[]> STATE = new WeakHashMap<>(); // {ticks in a nether portal, cooldown}

    private PortalTravel() {}

    /** Once a tick for each entity of a server level. */
    public static void tick(Entity e, ServerLevel level) {
        Block in = portalIn(e, level);
        int[] s = STATE.get(e);
        if (s == null) {
            if (in == null) return;
            STATE.put(e, s = new int[2]);
        }
        if (s[1] > 0) s[1]--;
        if (in == null) { s[0] = 0; return; }
        if (s[1] > 0) return;
        if (in == Blocks.END_PORTAL) toEndOrBack(e, level);
        else if (++s[0] >= NETHER_TICKS) throughNetherPortal(e, level);
        else return;
        s[0] = 0;
        s[1] = COOLDOWN;
    }

    private static Block portalIn(Entity e, Level level) {
        AABB b = e.getBoundingBox().inflate(-1e-3);
        for (int x = Mth.floor(b.minX); x <= Mth.floor(b.maxX); x++)
            for (int y = Mth.floor(b.minY); y <= Mth.floor(b.maxY); y++)
                for (int z = Mth.floor(b.minZ); z <= Mth.floor(b.maxZ); z++) {
                    Block k = level.getBlockState(new BlockPos(x, y, z)).getBlock();
                    if (k == Blocks.NETHER_PORTAL || k == Blocks.END_PORTAL) return k;
                }
        return null;
    }

    private static void throughNetherPortal(Entity e, ServerLevel from) {
        boolean toNether = from.dimension() != Level.NETHER;
        ServerLevel to = from.getServer().getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        double scale = toNether ? 1 / 8.0 : 8;
        int x = Mth.floor(e.getX() * scale), z = Mth.floor(e.getZ() * scale);
        BlockPos p = findPortal(to, x, z);
        if (p == null) p = buildPortal(to, x, z, Mth.floor(e.getY()));
        move(e, to, p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }

    private static void toEndOrBack(Entity e, ServerLevel from) {
        if (from.dimension() == Level.END) {
            ServerLevel ow = from.getServer().overworld();
            move(e, ow, 0.5, standY(ow, 0, 0, ow.getMinY() + 1), 0.5);
            return;
        }
        ServerLevel end = from.getServer().getLevel(Level.END);
        int y = Math.max(49, end.getHeight(Heightmap.Types.MOTION_BLOCKING, 100, 0));
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                end.setBlock(new BlockPos(100 + dx, y - 1, dz), obsidian, 3);
                for (int dy = 0; dy < 3; dy++) end.setBlock(new BlockPos(100 + dx, y + dy, dz), air, 3);
            }
        move(e, end, 100.5, y, 0.5);
    }

    /** The lowest block of the nether portal nearest to (x, z) within SEARCH blocks, or null. */
    private static BlockPos findPortal(ServerLevel level, int x, int z) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -SEARCH; dx <= SEARCH; dx++)
            for (int dz = -SEARCH; dz <= SEARCH; dz++)
                for (int y = level.getMinY(); y < level.getMinY() + level.getHeight(); y++) {
                    BlockPos p = new BlockPos(x + dx, y, z + dz);
                    if (!level.getBlockState(p).is(Blocks.NETHER_PORTAL) || level.getBlockState(p.below()).is(Blocks.NETHER_PORTAL)) continue;
                    double d = dx * dx + dz * dz;
                    if (d < bestD) { bestD = d; best = p; }
                }
        return best;
    }

    /** A 4x5 obsidian frame along x with a 2x3 portal inside, standing on the floor nearest to y (with an obsidian
     *  step on both sides); returns its lower-west portal block. */
    private static BlockPos buildPortal(ServerLevel level, int x, int z, int y) {
        int fy = standY(level, x, z, y);
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState(), air = Blocks.AIR.defaultBlockState(),
                portal = Blocks.NETHER_PORTAL.defaultBlockState();
        for (int dx = -1; dx <= 2; dx++)
            for (int dy = -1; dy <= 3; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = new BlockPos(x + dx, fy + dy, z + dz);
                    boolean frame = dx == -1 || dx == 2 || dy == -1 || dy == 3;
                    if (dz == 0) level.setBlock(p, frame ? obsidian : portal, 3);
                    else if (dy == -1) { if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()) level.setBlock(p, obsidian, 3); }
                    else if (dy < 3) level.setBlock(p, air, 3);
                }
        return new BlockPos(x, fy, z);
    }

    /** The feet height nearest to y (below the nether's roof) with a block to stand on and two free cells; y if none. */
    private static int standY(ServerLevel level, int x, int z, int y) {
        int lo = level.getMinY() + 1, hi = level.dimension() == Level.NETHER ? 123 : level.getMinY() + level.getHeight() - 3;
        y = Math.max(lo, Math.min(hi, y));
        for (int d = 0; d <= hi - lo; d++)
            for (int cy : new int[] {y - d, y + d})
                if (cy >= lo && cy <= hi && free(level, x, cy, z) && free(level, x, cy + 1, z)
                        && !level.getBlockState(new BlockPos(x, cy - 1, z)).getCollisionShape(level, new BlockPos(x, cy - 1, z)).isEmpty())
                    return cy;
        return y;
    }

    private static boolean free(ServerLevel level, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        BlockState s = level.getBlockState(p);
        return s.getCollisionShape(level, p).isEmpty() && s.getFluidState().isEmpty();
    }

    private static void move(Entity e, ServerLevel to, double x, double y, double z) {
        e.fallDistance = 0;
        e.setDeltaMovement(0, 0, 0);
        if (e instanceof ServerPlayer p) p.teleportTo(to, x, y, z, Set.of(), e.getYRot(), e.getXRot(), false);
        else {
            if (e.level() != to) { e.level().removeEntity(e); e.setLevel(to); to.addFreshEntity(e); }
            e.setPos(x, y, z);
        }
    }
}

/*
 * Gives Carpet fake players a way to breathe underwater. lowOnAir and airRecovered decide when to
 * surface and when to stop, and nearestAirGoal picks a water block that touches open air. It first
 * scans straight up and then searches surface water in nearby loaded chunks.
 */
package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class SwimHelper {

    private SwimHelper() {}

    /**
     * Compared with getAirSupply, so a player below 60 counts as low on air.
     */
    public static final int LOW_AIR = 60;

    public static boolean lowOnAir(EntityPlayerMPFake player) {
        return player.isInWater() && player.getAirSupply() < LOW_AIR;
    }

    public static boolean airRecovered(EntityPlayerMPFake player) {
        return player.getAirSupply() >= player.getMaxAirSupply();
    }

    /**
     * Scans up to 40 blocks above the feet. If the first non-water block is passable, it returns
     * the water block just below it; otherwise it searches surface water within 6 chunks and falls
     * back to 4 blocks above the feet.
     */
    public static BlockPos nearestAirGoal(EntityPlayerMPFake player) {
        ServerLevel world = player.level();
        BlockPos foot = player.blockPosition();

        // Climb straight up through the water column looking for open air above it
        for (int dy = 1; dy <= 40; dy++) {
            BlockPos p = foot.above(dy);
            if (isWater(world, p)) continue;

            // Example: feet at y=60, water through y=64 and air at y=65 gives y=64. A solid block
            // at y=65 ends the scan at once.
            if (MovementHelper.isPassable(world, p) && isWater(world, p.below())) {
                return p.below();
            }
            break;
        }

        BlockPos surf = nearestWaterSurface(world, foot, 6);
        return surf != null ? surf : foot.above(4);
    }

    public static BlockPos nearestWaterSurface(ServerLevel world, BlockPos from, int chunkRadius) {
        // Shifting right by 4 turns block coordinates into chunk coordinates; x=-1 gives chunk -1.
        int pcx = from.getX() >> 4, pcz = from.getZ() >> 4;
        // Search loaded chunks in square rings of growing radius; the first ring with any surface water wins
        for (int r = 0; r <= chunkRadius; r++) {
            BlockPos best = null; double bestD = Double.MAX_VALUE;
            for (int cx = pcx - r; cx <= pcx + r; cx++) {
                for (int cz = pcz - r; cz <= pcz + r; cz++) {
                    // Keeps only the border of each ring; inner chunks were already checked at
                    // smaller r.
                    if (Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz)) != r) continue;
                    // getChunkNow returns null for unloaded chunks, so the search never loads new
                    // chunks.
                    if (world.getChunkSource().getChunkNow(cx, cz) == null) continue;
                    for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                        // Chunk origins have their low four bits at zero, so OR-ing lx gives the
                        // block x, negative values included.
                        int x = (cx << 4) | lx, z = (cz << 4) | lz;
                        int topY = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        // The heightmap gives the first free y above the top motion-blocking
                        // block, so topY - 1 is that top block.
                        BlockPos w = new BlockPos(x, topY - 1, z);
                        if (isWater(world, w)) {
                            double d = from.distSqr(w);
                            // Picks the nearest water only within this ring; a closer block in a
                            // later ring is never reached.
                            if (d < bestD) { bestD = d; best = w; }
                        }
                    }
                }
            }
            if (best != null) return best;
        }
        // Returns null when no loaded chunk within the radius has water on top.
        return null;
    }

    public static boolean isWater(ServerLevel world, BlockPos pos) {
        FluidState fs = world.getFluidState(pos);
        return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
    }
}

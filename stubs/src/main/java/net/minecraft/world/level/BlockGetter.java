// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter (plain, written for this project).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);

    /** Marches the ray cell by cell (3D DDA) and stops at the first cell the context counts as solid. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 a = ctx.getFrom(), b = ctx.getTo();
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        int x = (int) Math.floor(a.x), y = (int) Math.floor(a.y), z = (int) Math.floor(a.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 - a.x : a.x - x) * tdx);
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 - a.y : a.y - y) * tdy);
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 - a.z : a.z - z) * tdz);
        // The face a ray entering the start cell would come through: against the largest component.
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        Direction face = ax >= ay && ax >= az ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : ay >= az ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        double t = 0;
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            // The hit point is where the ray enters the cell, so any stopping cell counts as a
            // full cube; Minecraft clips against the block's and fluid's real shapes, so a slab is
            // hit at its surface.
            if (stopsRay(ctx, pos)) return new BlockHitResult(new Vec3(a.x + dx * t, a.y + dy * t, a.z + dz * t), face, pos, false);
            if (tx <= ty && tx <= tz) { t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
            if (t > 1) return BlockHitResult.miss(b, face.getOpposite(), new BlockPos((int) Math.floor(b.x), (int) Math.floor(b.y), (int) Math.floor(b.z)));
        }
    }

    private boolean stopsRay(ClipContext ctx, BlockPos pos) {
        BlockState s = getBlockState(pos);
        // OUTLINE counts any non-air block here, not its outline shape as in Minecraft.
        boolean block = ctx.block() == ClipContext.Block.COLLIDER ? !s.getCollisionShape(this, pos).isEmpty() : !s.isAir();
        if (block) return true;
        if (ctx.fluid() == ClipContext.Fluid.NONE) return false;
        FluidState f = s.getFluidState();
        return f.is(Fluids.WATER) || f.is(Fluids.FLOWING_WATER) || f.is(Fluids.LAVA) || f.is(Fluids.FLOWING_LAVA);
    }
}

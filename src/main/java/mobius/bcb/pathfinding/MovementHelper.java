/*
 * Provides block-level predicates and cost constants for the pathfinder. They decide whether a
 * cell can be walked through, stood on, broken or built with, detect fire and lava hazards, and
 * price a break from the hotbar tools. canStandAt combines isSolid below with isPassable at the
 * feet and head cells. feetCell lifts a raw position out of a floor block, and heuristic gives the
 * straight-line distance used as the A* estimate. Every check reads live block and fluid state
 * from the given ServerLevel and keeps no state of its own.
 */
package mobius.bcb.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MovementHelper {

    /**
     * Costs share the heuristic's unit of one per block walked; the diagonal cost is close to the
     * square root of 2.
     */
    public static final double COST_WALK = 1.0;
    public static final double COST_JUMP = 2.0;
    public static final double COST_FALL_PER = 0.5;
    public static final double COST_BREAK_BASE = 4.0;
    public static final double COST_PLACE = 1.5;
    public static final double COST_DIAGONAL = 1.41;

    private MovementHelper() {}

    public static boolean canStandAt(ServerLevel world, BlockPos pos) {
        return isSolid(world, pos.below()) && isPassable(world, pos) && isPassable(world, pos.above());
    }

    public static BlockPos feetCell(ServerLevel world, BlockPos raw) {
        // The position moves up only if raw is a solid, non-passable block no taller than a full
        // block with free space above. A position inside a stone floor returns the cell above,
        // while a fence (collision above 1.0) stays put.
        if (isSolid(world, raw) && !isPassable(world, raw) && !isTallObstacle(world, raw)
                && isPassable(world, raw.above())) {
            return raw.above();
        }
        return raw;
    }

    public static boolean isPassable(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) return true;
        Block block = state.getBlock();
        // Explicit denials come before the climbable, door and plant rules, so powder snow,
        // pointed dripstone and fire are never passable.
        if (block == Blocks.POWDER_SNOW) return false;
        if (block == Blocks.POINTED_DRIPSTONE) return false;
        if (block == Blocks.FIRE || block == Blocks.SOUL_FIRE) return false;
        if (state.is(BlockTags.CLIMBABLE)) return true;
        if (block instanceof DoorBlock) return true;
        if (block instanceof DoublePlantBlock) return true;
        if (block instanceof FlowerBlock) return true;
        if (block instanceof CarpetBlock) return true;
        if (block instanceof LiquidBlock) {
            FluidState fs = world.getFluidState(pos);
            // Water counts as passable, lava and other fluids do not.
            return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
        }
        VoxelShape shape = state.getCollisionShape(world, pos);
        if (shape.isEmpty()) return true;
        double maxY = shape.max(Direction.Axis.Y);
        // Any other block passes when its collision top is at most 0.7. A 0.5-high shape passes
        // and a full 1.0 block does not, and heights from 0.5 to 0.7 also satisfy isSolid's shape
        // test.
        return maxY <= 0.7;
    }

    public static boolean isFireHazard(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        Block block = state.getBlock();
        if (block == Blocks.FIRE || block == Blocks.SOUL_FIRE) return true;
        if (block == Blocks.MAGMA_BLOCK) return true;
        FluidState fs = world.getFluidState(pos);
        return fs.is(Fluids.LAVA) || fs.is(Fluids.FLOWING_LAVA);
    }

    public static boolean hasFireResistance(Player player) {
        MobEffectInstance eff = player.getEffect(MobEffects.FIRE_RESISTANCE);
        // The effect only counts with at least 1200 ticks left, one minute at 20 ticks per second;
        // a shorter effect is treated as absent.
        return eff != null && eff.getDuration() >= 1200;
    }

    public static boolean isSolid(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        Block block = state.getBlock();
        // Powder snow, air and liquids are never a floor, while ice, end portal frames and both
        // obsidians always are, before the conductor and shape tests.
        if (block == Blocks.POWDER_SNOW) return false;
        if (state.isAir()) return false;
        if (block instanceof LiquidBlock) return false;
        if (isIce(world, pos)) return true;
        if (block == Blocks.END_PORTAL_FRAME) return true;
        if (block == Blocks.OBSIDIAN) return true;
        if (block == Blocks.CRYING_OBSIDIAN) return true;
        if (state.isRedstoneConductor(world, pos)) return true;
        VoxelShape shape = state.getCollisionShape(world, pos);
        // Otherwise a collision top of at least 0.5 makes a floor, so half-height blocks can be
        // stood on.
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.5;
    }

    public static boolean isTallObstacle(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) return false;
        VoxelShape shape = state.getCollisionShape(world, pos);
        // Tall means collision rising above a full block, as with fences and walls whose shape
        // reaches 1.5.
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) > 1.0;
    }

    public static boolean isPointedDripstone(ServerLevel world, BlockPos pos) {
        return world.getBlockState(pos).getBlock() == Blocks.POINTED_DRIPSTONE;
    }

    public static boolean isLavaAdjacent(ServerLevel world, BlockPos pos) {
        // All six face neighbours are checked, not diagonals.
        for (Direction d : Direction.values()) {
            FluidState fs = world.getFluidState(pos.relative(d));
            if (fs.is(Fluids.LAVA) || fs.is(Fluids.FLOWING_LAVA)) return true;
        }
        return false;
    }

    public static boolean canBreak(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) return false;
        float hardness = state.getDestroySpeed(world, pos);
        // Negative hardness marks unbreakable blocks such as bedrock.
        if (hardness < 0) return false;
        if (state.getBlock() instanceof LiquidBlock) return false;
        FluidState fluid = world.getFluidState(pos);
        if (fluid.is(Fluids.LAVA) || fluid.is(Fluids.FLOWING_LAVA)) return false;
        // A block touching lava on any face is refused as well.
        if (isLavaAdjacent(world, pos)) return false;
        return true;
    }

    public static double breakCost(ServerLevel world, BlockPos pos, Inventory inv) {
        BlockState state = world.getBlockState(pos);
        float hardness = state.getDestroySpeed(world, pos);
        // An unbreakable block gets the largest double, so any path through it loses.
        if (hardness < 0) return Double.MAX_VALUE;
        // Instant-break blocks cost a flat 0.5 whatever the tools.
        if (hardness == 0) return 0.5;
        float bestSpeed = 1.0f;
        if (inv != null) {
            // Only hotbar slots 0 to 8 are checked; the best destroy speed wins, and the bare hand
            // counts as 1.0.
            for (int i = 0; i < 9; i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.isEmpty()) continue;
                float s = stack.getDestroySpeed(state);
                if (s > bestSpeed) bestSpeed = s;
            }
        }
        // Hardness 1.5 with a bare hand costs 4 + 45 = 49; with a tool of speed 6 it costs 4 + 7.5
        // = 11.5.
        return COST_BREAK_BASE + (hardness * 30.0 / bestSpeed);
    }


    public static boolean hasPlaceableBlock(Inventory inv) {
        return findPlaceableSlot(inv) >= 0;
    }

    public static int findPlaceableSlot(Inventory inv) {
        if (inv == null) return -1;
        // The first qualifying hotbar slot wins; null inventories and empty hotbars give -1.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = inv.getItem(i);
            if (isPlaceableStack(stack)) return i;
        }
        return -1;
    }

    public static boolean isPlaceableStack(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Only block items qualify whose block is solid by default and is not a plant, crop,
        // sapling, liquid or falling block.
        if (!(stack.getItem() instanceof BlockItem)) return false;
        Block block = Block.byItem(stack.getItem());
        if (block == Blocks.AIR) return false;
        if (block instanceof LiquidBlock) return false;
        if (block instanceof DoublePlantBlock) return false;
        if (block instanceof FlowerBlock) return false;
        if (block instanceof VegetationBlock) return false;
        if (block instanceof CropBlock) return false;
        if (block instanceof SaplingBlock) return false;
        if (block instanceof FallingBlock) return false;
        if (!block.defaultBlockState().isSolid()) return false;
        return true;
    }


    public static boolean isClimbable(ServerLevel world, BlockPos pos) {
        return world.getBlockState(pos).is(BlockTags.CLIMBABLE);
    }

    public static boolean isWaterAt(ServerLevel world, BlockPos pos) {
        FluidState fs = world.getFluidState(pos);
        return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
    }

    public static boolean isIce(ServerLevel world, BlockPos pos) {
        Block b = world.getBlockState(pos).getBlock();
        return b == Blocks.ICE
            || b == Blocks.PACKED_ICE
            || b == Blocks.BLUE_ICE
            || b == Blocks.FROSTED_ICE;
    }

    /**
     * Euclidean distance; from (0,0,0) to (3,4,0) it gives 5.
     */
    public static double heuristic(BlockPos from, BlockPos to) {
        double dx = from.getX() - to.getX();
        double dy = from.getY() - to.getY();
        double dz = from.getZ() - to.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}

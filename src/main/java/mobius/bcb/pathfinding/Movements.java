/*
 * Expands one standing position into neighbour candidates for a pathfinder, each holding a target
 * block, a cost and a move kind. generateMoves runs a fixed series of independent checks against
 * the world through MovementHelper: walking, breaking through, jumping, falling, climbing,
 * pillaring, bridging, swimming, leaving water and mining down. Each check appends its own
 * candidates, so the same target can appear more than once with different costs. Every break-based
 * move skips blocks listed in forbiddenBreak, and the inventory decides whether placing and long
 * falls are offered.
 */
package mobius.bcb.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class Movements {

    private Movements() {}

    /**
     * breakTarget is set only by the mining move that drops to a floor below the broken block; the
     * three-argument constructor leaves it null.
     */
    public record Candidate(BlockPos pos, double cost, PathNode.MoveType type, BlockPos breakTarget) {
        public Candidate(BlockPos pos, double cost, PathNode.MoveType type) {
            this(pos, cost, type, null);
        }
    }

    /**
     * Horizontal {dx, dz} offsets, four straight then four diagonal; walking, jumping, falling and
     * swimming each iterate all eight.
     */
    private static final int[][] DIRS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    /**
     * Sums soft penalties instead of forbidding a cell. Pointed dripstone at or under the feet
     * costs 5000 each, even with fire resistance. Fire resistance returns before the fire and lava
     * terms. Example: without it, fire at the head plus lava beside the feet gives 5000 + 2000 =
     * 7000.
     */
    private static double firePenalty(ServerLevel world, BlockPos foot, BlockPos head, Inventory inv) {
        double p = 0;
        if (MovementHelper.isPointedDripstone(world, foot)) p += 5000;
        if (MovementHelper.isPointedDripstone(world, foot.below())) p += 5000;
        // inv itself is dereferenced here, so callers must pass a non-null inventory; a null
        // player only means no fire-resistance exemption.
        if (inv.player != null && MovementHelper.hasFireResistance(inv.player)) return p;
        if (MovementHelper.isFireHazard(world, foot)) p += 5000;
        if (MovementHelper.isFireHazard(world, head)) p += 5000;
        if (MovementHelper.isFireHazard(world, foot.below())) p += 5000;
        if (MovementHelper.isLavaAdjacent(world, foot)) p += 2000;
        return p;
    }

    public static List<Candidate> generateMoves(ServerLevel world, BlockPos pos, Inventory inv, BlockPos goal) {
        // An empty set means no block is excluded from breaking.
        return generateMoves(world, pos, inv, goal, Collections.emptySet());
    }

    public static List<Candidate> generateMoves(ServerLevel world, BlockPos pos, Inventory inv, BlockPos goal, Set<BlockPos> forbiddenBreak) {
        List<Candidate> result = new ArrayList<>();

        for (int[] dir : DIRS) {
            int dx = dir[0], dz = dir[1];
            boolean diagonal = (dx != 0 && dz != 0);
            double base = diagonal ? MovementHelper.COST_DIAGONAL : MovementHelper.COST_WALK;

            BlockPos ahead = pos.offset(dx, 0, dz);
            BlockPos aheadUp = ahead.above();
            BlockPos jumpLand = pos.offset(dx, 1, dz);
            BlockPos above = pos.above();
            BlockPos aboveAbove = pos.above(2);

            // A diagonal step needs both orthogonal side cells and the cells above them passable,
            // so it never cuts a corner. Straight steps pass automatically.
            boolean diagonalClear = !diagonal ||
                    (MovementHelper.isPassable(world, pos.offset(dx, 0, 0)) && MovementHelper.isPassable(world, pos.offset(dx, 0, 0).above()) &&
                     MovementHelper.isPassable(world, pos.offset(0, 0, dz)) && MovementHelper.isPassable(world, pos.offset(0, 0, dz).above()));

            // The floor ahead must be solid, or the bot's own floor must be water, and powder snow
            // never counts as floor. The destination also needs two passable cells.
            if (diagonalClear && (MovementHelper.isSolid(world, ahead.below()) || isWater(world, pos.below())) && !isPowderSnow(world, ahead.below()) &&
                MovementHelper.isPassable(world, ahead) &&
                MovementHelper.isPassable(world, aheadUp)) {
                result.add(new Candidate(ahead, base + firePenalty(world, ahead, aheadUp, inv), PathNode.MoveType.WALK));
            }
            else if (!diagonal && MovementHelper.isSolid(world, ahead.below()) && ahead.below().getY() == pos.getY() - 1) {
                // A cell counts as blocked only if it is breakable and not forbidden. If either
                // cell is solid but unbreakable, none of the three branches below adds anything.
                boolean footBlocked = !MovementHelper.isPassable(world, ahead) && MovementHelper.canBreak(world, ahead) && !forbiddenBreak.contains(ahead);
                boolean headBlocked = !MovementHelper.isPassable(world, aheadUp) && MovementHelper.canBreak(world, aheadUp) && !forbiddenBreak.contains(aheadUp);
                boolean footClear = MovementHelper.isPassable(world, ahead);
                boolean headClear = MovementHelper.isPassable(world, aheadUp);
                double fp = firePenalty(world, ahead, aheadUp, inv);
                if (footBlocked && headClear) {
                    result.add(new Candidate(ahead, base + MovementHelper.breakCost(world, ahead, inv) + fp, PathNode.MoveType.BREAK_WALK));
                } else if (footClear && headBlocked) {
                    result.add(new Candidate(ahead, base + MovementHelper.breakCost(world, aheadUp, inv) + fp, PathNode.MoveType.BREAK_WALK));
                } else if (footBlocked && headBlocked) {
                    result.add(new Candidate(ahead, base + MovementHelper.breakCost(world, ahead, inv) + MovementHelper.breakCost(world, aheadUp, inv) + fp, PathNode.MoveType.BREAK_WALK));
                }
            }

            // The two cells above the bot must be free for it to rise a block.
            boolean hasHeadroom = MovementHelper.isPassable(world, above) && MovementHelper.isPassable(world, aboveAbove);

            // A diagonal jump also needs both side cells at the raised level passable.
            boolean jumpDiagClear = !diagonal ||
                    (MovementHelper.isPassable(world, pos.offset(dx, 1, 0)) && MovementHelper.isPassable(world, pos.offset(0, 1, dz)));
            // No jumping while in water or standing on it. The landing floor is the block directly
            // ahead at the bot's level; it must be solid, not tall and not powder snow.
            if (hasHeadroom && jumpDiagClear && !isWater(world, pos) && !isWater(world, pos.below()) &&
                MovementHelper.isSolid(world, jumpLand.below()) &&
                !MovementHelper.isTallObstacle(world, jumpLand.below()) && !isPowderSnow(world, jumpLand.below())) {
                // Either both landing cells are free, or exactly one of them is breaking-eligible
                // while the other is free. Clearing both is never offered, and the break variants
                // carry no fire penalty.
                if (MovementHelper.isPassable(world, jumpLand) && MovementHelper.isPassable(world, jumpLand.above())) {
                    result.add(new Candidate(jumpLand, base + MovementHelper.COST_JUMP + firePenalty(world, jumpLand, jumpLand.above(), inv), PathNode.MoveType.JUMP));
                } else if (MovementHelper.canBreak(world, jumpLand) && !forbiddenBreak.contains(jumpLand) && MovementHelper.isPassable(world, jumpLand.above())) {
                    result.add(new Candidate(jumpLand, base + MovementHelper.COST_JUMP + MovementHelper.breakCost(world, jumpLand, inv), PathNode.MoveType.BREAK_JUMP));
                } else if (MovementHelper.isPassable(world, jumpLand) && MovementHelper.canBreak(world, jumpLand.above()) && !forbiddenBreak.contains(jumpLand.above())) {
                    result.add(new Candidate(jumpLand, base + MovementHelper.COST_JUMP + MovementHelper.breakCost(world, jumpLand.above(), inv), PathNode.MoveType.BREAK_JUMP));
                }
            }

            // Falls start from the cell ahead, which must be air-like and not water or powder
            // snow.
            if (MovementHelper.isPassable(world, ahead) && MovementHelper.isPassable(world, aheadUp) &&
                    !isWater(world, ahead) && !isPowderSnow(world, ahead)) {
                boolean hasClutch = hasClutchItem(inv);
                // Without a clutch item the scan stops at three blocks; with one it may reach 256.
                int maxDrop = hasClutch ? 256 : 3;
                // Scan downward for the first solid floor with room to land on it
                for (int drop = 1; drop <= maxDrop; drop++) {
                    // Example: if the cell ahead has solid ground under it, drop 1 finds that
                    // floor and the landing cell equals the bot's own level. The Y test then
                    // fails, no fall is added, and the walk branch covers that step.
                    BlockPos floor = ahead.below(drop);
                    BlockPos land = floor.above();
                    if (MovementHelper.isPassable(world, floor)) {
                        continue;
                    }
                    // The landing cell must be lower than the bot and have two passable cells.
                    // Example: drop 2 puts the floor two below ahead, so the bot lands one block
                    // lower.
                    if (land.getY() < pos.getY() && MovementHelper.isPassable(world, land) && MovementHelper.isPassable(world, land.above())) {
                        // Drops up to three are plain falls. Longer ones add a flat 25, so drop 5
                        // costs base + 25 + 5 × COST_FALL_PER.
                        if (drop <= 3) {
                            result.add(new Candidate(land, base + drop * MovementHelper.COST_FALL_PER, PathNode.MoveType.FALL));
                        } else {
                            result.add(new Candidate(land, base + 25.0 + drop * MovementHelper.COST_FALL_PER, PathNode.MoveType.FALL_FAR));
                        }
                        break;
                    }
                    // The first floor that is not passable ends the scan, so it never reaches
                    // through solid ground into a cave below.
                    break;
                }
            }
        }

        // While inside a climbable block, up costs 2 and down costs 1. Up needs a climbable or
        // standable cell above; down needs a passable cell below.
        if (MovementHelper.isClimbable(world, pos)) {
            if (MovementHelper.isClimbable(world, pos.above()) || MovementHelper.canStandAt(world, pos.above())) {
                result.add(new Candidate(pos.above(), 2.0, PathNode.MoveType.CLIMB));
            }
            if (MovementHelper.isPassable(world, pos.below())) {
                result.add(new Candidate(pos.below(), 1.0, PathNode.MoveType.CLIMB));
            }
            // CLIMB_EXIT steps sideways onto a block still to be placed. The neighbour and its
            // head cell must be free, its floor cell must not be solid, and one of that floor
            // cell's six faces must touch something solid to place against.
            if (MovementHelper.hasPlaceableBlock(inv)) {
                for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    BlockPos n = pos.offset(dir[0], 0, dir[1]);
                    if (MovementHelper.isPassable(world, n) && MovementHelper.isPassable(world, n.above())
                            && !MovementHelper.isSolid(world, n.below())
                            && hasPlaceSupport(world, n.below())) {
                        result.add(new Candidate(n, 3.5, PathNode.MoveType.CLIMB_EXIT));
                    }
                }
            }
        }
        else if (MovementHelper.isClimbable(world, pos.above()) && MovementHelper.isPassable(world, pos.above(2))) {
            // Standing under a climbable block with room two above lets the bot step into it for
            // 2.5.
            result.add(new Candidate(pos.above(), 2.5, PathNode.MoveType.CLIMB));
        }

        // Pillaring places a block under the bot and rises one. It is skipped in water. Either the
        // two cells above are free, or the upper one is broken at its break cost.
        if (MovementHelper.hasPlaceableBlock(inv) && !isWater(world, pos) && !isWater(world, pos.below())) {
            BlockPos up = pos.above();
            BlockPos upUp = pos.above(2);
            if (MovementHelper.isPassable(world, up) && MovementHelper.isPassable(world, upUp)) {
                result.add(new Candidate(up, 3.5, PathNode.MoveType.PILLAR_UP));
            } else if (MovementHelper.isPassable(world, up) && MovementHelper.canBreak(world, upUp) && !forbiddenBreak.contains(upUp)) {
                result.add(new Candidate(up, 3.5 + MovementHelper.breakCost(world, upUp, inv), PathNode.MoveType.PILLAR_UP));
            }
        }

        // Bridging uses only the four straight directions and only steps that strictly shrink the
        // horizontal Manhattan distance to the goal; the goal's Y is ignored.
        if (MovementHelper.hasPlaceableBlock(inv) && !isWater(world, pos) && !isWater(world, pos.below())) {
            for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                BlockPos bridgeAhead = pos.offset(dir[0], 0, dir[1]);
                BlockPos bridgeHead = bridgeAhead.above();
                // Example: bot at x=0, z=0 with the goal at x=5, z=0. +x gives distAfter 4 < 5 and
                // is kept; -x gives 6 and +z gives 5 + 1 = 6, so both are skipped.
                double distBefore = Math.abs(pos.getX() - goal.getX()) + Math.abs(pos.getZ() - goal.getZ());
                double distAfter = Math.abs(bridgeAhead.getX() - goal.getX()) + Math.abs(bridgeAhead.getZ() - goal.getZ());
                if (distAfter >= distBefore) {
                    continue;
                }
                // Only gaps with no solid block in the three cells below the target qualify;
                // shallower gaps get no bridge here.
                boolean deepGap = !MovementHelper.isSolid(world, bridgeAhead.below())
                        && !MovementHelper.isSolid(world, bridgeAhead.below(2))
                        && !MovementHelper.isSolid(world, bridgeAhead.below(3));
                if (deepGap && MovementHelper.isPassable(world, bridgeAhead)
                        && MovementHelper.isPassable(world, bridgeHead)) {
                    result.add(new Candidate(bridgeAhead, 2.5, PathNode.MoveType.BRIDGE));
                }
            }
        }

        // Swimming applies when the bot or its floor is water. A step costs 1.5, or COST_DIAGONAL
        // × 1.5 diagonally, and the target must be water with a passable cell above.
        boolean botInWater = isWater(world, pos) || isWater(world, pos.below());
        if (botInWater) {
            double swimCost = 1.5;
            for (int[] dir : DIRS) {
                BlockPos target = pos.offset(dir[0], 0, dir[1]);
                boolean swimDiag = (dir[0] != 0 && dir[1] != 0);
                double stepCost = swimDiag ? MovementHelper.COST_DIAGONAL * swimCost : swimCost;
                // Diagonal swims check only the two side cells at this level, not above them.
                boolean cornersClear = !swimDiag ||
                        (MovementHelper.isPassable(world, pos.offset(dir[0], 0, 0))
                        && MovementHelper.isPassable(world, pos.offset(0, 0, dir[1])));
                if (cornersClear && isWater(world, target)
                        && MovementHelper.isPassable(world, target.above())) {
                    result.add(new Candidate(target, stepCost, PathNode.MoveType.SWIM));
                }
            }
            BlockPos swUp = pos.above();
            if (isWater(world, swUp) && MovementHelper.isPassable(world, swUp.above())) {
                result.add(new Candidate(swUp, swimCost, PathNode.MoveType.SWIM));
            }
            BlockPos swDn = pos.below();
            // Swimming down needs only water below, with no headroom test.
            if (isWater(world, swDn)) {
                result.add(new Candidate(swDn, swimCost, PathNode.MoveType.SWIM));
            }
        }

        // Climbing out of water onto a placed block: the bot is in water with non-water air above
        // it. A neighbouring water cell with two free cells above it must touch a solid block
        // below or on any of its four sides, and the target is the cell above that neighbour.
        if (MovementHelper.hasPlaceableBlock(inv) && isWater(world, pos)
                && MovementHelper.isPassable(world, pos.above())
                && !isWater(world, pos.above())) {
            for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                BlockPos n = pos.offset(dir[0], 0, dir[1]);
                if (isWater(world, n)
                        && MovementHelper.isPassable(world, n.above())
                        && MovementHelper.isPassable(world, n.above(2))) {
                    boolean support = MovementHelper.isSolid(world, n.below())
                            || MovementHelper.isSolid(world, n.offset(1, 0, 0))
                            || MovementHelper.isSolid(world, n.offset(-1, 0, 0))
                            || MovementHelper.isSolid(world, n.offset(0, 0, 1))
                            || MovementHelper.isSolid(world, n.offset(0, 0, -1));
                    if (support) {
                        result.add(new Candidate(n.above(), 3.0, PathNode.MoveType.WATER_LEDGE));
                    }
                }
            }
        }

        // Towering up through water starts only when the bot is in water on a solid floor. It
        // scans up to 12 cells for the first non-water cell, costing 4 + 2k, so k = 3 costs 10. A
        // blocked first non-water cell, or 12 water cells, adds nothing.
        if (MovementHelper.hasPlaceableBlock(inv) && isWater(world, pos) && MovementHelper.isSolid(world, pos.below())) {
            for (int k = 1; k <= 12; k++) {
                BlockPos c = pos.above(k);
                if (isWater(world, c)) {
                    continue;
                }
                if (MovementHelper.isPassable(world, c)) {
                    result.add(new Candidate(c, 4.0 + 2.0 * k, PathNode.MoveType.WATER_TOWER));
                }
                break;
            }
        }

        // Mining down breaks the floor block and is skipped when that block is forbidden.
        BlockPos mineFloor = pos.below();
        if (MovementHelper.canBreak(world, mineFloor) && !forbiddenBreak.contains(mineFloor)) {
            BlockPos landingFloor = pos.below(2);
            // If the cell two below is open air, the bot falls after breaking, so the scan looks
            // for a real floor. A solid or breakable cell there goes to the else branch instead.
            if (!MovementHelper.isSolid(world, landingFloor) && !MovementHelper.canBreak(world, landingFloor)) {
                if (MovementHelper.isPassable(world, landingFloor)) {
                    // Water anywhere in the column ends the scan with no candidate, as does
                    // reaching depth 64 without a floor. Example: the first solid cell at depth 4
                    // gives drop 3, a landing three below the bot, and cost break + 6.
                    for (int depth = 2; depth <= 64; depth++) {
                        BlockPos check = pos.below(depth);
                        if (isWater(world, check)) break;
                        if (MovementHelper.isPassable(world, check)) continue;
                        int drop = depth - 1;
                        if (drop > 3 && !hasClutchItem(inv)) break;
                        // The landing differs from the broken block here, so breakTarget names
                        // mineFloor explicitly.
                        result.add(new Candidate(check.above(), MovementHelper.breakCost(world, mineFloor, inv) + 6.0 + (drop <= 3 ? 0.0 : 25.0), PathNode.MoveType.MINE_DOWN, mineFloor));
                        break;
                    }
                }
            } else {
                // Here the bot simply moves into the broken floor cell, resting on the solid or
                // breakable block beneath it.
                result.add(new Candidate(mineFloor, MovementHelper.breakCost(world, mineFloor, inv) + 6.0, PathNode.MoveType.MINE_DOWN));
            }
        }

        return result;
    }

    /**
     * True when any of the six faces of target touches a solid block, which is what placing a
     * block there needs.
     */
    private static boolean hasPlaceSupport(ServerLevel world, BlockPos target) {
        for (Direction d : Direction.values()) {
            if (MovementHelper.isSolid(world, target.relative(d))) return true;
        }
        return false;
    }

    private static boolean isPowderSnow(ServerLevel world, BlockPos pos) {
        return world.getBlockState(pos).getBlock() == Blocks.POWDER_SNOW;
    }

    /**
     * Both still and flowing water count.
     */
    private static boolean isWater(ServerLevel world, BlockPos pos) {
        FluidState fs = world.getFluidState(pos);
        return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
    }

    /**
     * A null inventory has no clutch item. Only slots 0 to getNonEquipmentItems().size() - 1 are
     * read, through inv.getItem. Any listed item allows falls longer than three blocks.
     */
    private static boolean hasClutchItem(Inventory inv) {
        if (inv == null) return false;
        Set<Item> clutch = Set.of(Items.WATER_BUCKET, Items.POWDER_SNOW_BUCKET, Items.COBWEB,
                Items.HAY_BLOCK, Items.SLIME_BLOCK, Items.HONEY_BLOCK);
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            if (clutch.contains(inv.getItem(i).getItem())) return true;
        }
        return false;
    }
}

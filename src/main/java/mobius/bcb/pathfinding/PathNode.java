/*
 * Search node for one block: g is cost so far, h the estimate to the goal, f their sum, and parent
 * links with moveType trace the route back.
 */
package mobius.bcb.pathfinding;

import net.minecraft.core.BlockPos;

public class PathNode {
    public final BlockPos pos;
    public double g;
    public double h;
    public double f;
    public PathNode parent;
    public MoveType moveType;
    public BlockPos breakTarget;

    public enum MoveType { START, WALK, JUMP, FALL, BREAK_WALK, BREAK_JUMP, PILLAR_UP, MINE_DOWN, FALL_FAR, BRIDGE, SWIM, CLIMB, CLIMB_EXIT, WATER_LEDGE, WATER_TOWER }

    public PathNode(BlockPos pos, double g, double h, PathNode parent, MoveType moveType) {
        this.pos = pos;
        this.g = g;
        this.h = h;
        // f is computed only here; code that later changes g or h must also update f.
        this.f = g + h;
        this.parent = parent;
        this.moveType = moveType;
    }
}

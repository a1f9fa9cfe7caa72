/*
 * Runs an A* search over block cells, spread across server ticks, from the bot's feet cell toward
 * a goal. Candidate moves and their step costs come from Movements.generateMoves, and estimates
 * come from MovementHelper.heuristic. Callers construct it, may set forbidden-break and penalized
 * cells, which take effect from the next tick, then call tick() each server tick until isDone()
 * and read getPath(). When the queue empties or the total budget is spent, it falls back to the
 * explored cell nearest the goal if that cell lies within 16 blocks; otherwise the path is empty.
 */
package mobius.bcb.pathfinding;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;

public class AStarPathfinder {

    /**
     * Caps the polls in a single tick so one server tick's work stays bounded.
     */
    private static final int NODES_PER_TICK = 5000;
    /**
     * Total polls across all ticks; stale duplicate entries count toward it too.
     */
    private static final int NODE_BUDGET = 200_000;

    private final ServerLevel world;
    private final Inventory inv;
    private final BlockPos start;
    private final BlockPos goal;
    private final int tolerance;
    private final boolean xzOnly;
    /**
     * Always equal to goal. It feeds the heuristic and move generation, while isGoal applies the
     * tolerance to goal itself.
     */
    private final BlockPos effectiveGoal;

    private final PriorityQueue<PathNode> open;
    /**
     * Cells already expanded. A cell is recorded on its first poll, and any later queue entries
     * for it are skipped.
     */
    private final Map<BlockPos, PathNode> closed;
    /**
     * Cheapest known cost from the start for each cell. A neighbour is queued only when it beats
     * this value, so the queue can hold stale, costlier entries.
     */
    private final Map<BlockPos, Double> bestG;

    private boolean done = false;
    private List<PathNode> result = null;
    private int explored = 0;
    private Set<BlockPos> forbiddenBreak = Collections.emptySet();

    private Set<BlockPos> penalizedNodes = Collections.emptySet();
    /**
     * Added on top of the step cost for entering a penalized cell; a 1.0 walk into one costs 51.0,
     * so the search prefers detours shorter than that.
     */
    private static final double PENALTY_COST = 50.0;

    public AStarPathfinder(ServerLevel world, Inventory inv, BlockPos start, BlockPos goal, int tolerance) {
        this(world, inv, start, goal, tolerance, false);
    }

    public void setForbiddenBreak(Set<BlockPos> forbidden) {
        this.forbiddenBreak = forbidden;
    }

    public void setPenalizedNodes(Set<BlockPos> penalized) {
        this.penalizedNodes = penalized;
    }

    public AStarPathfinder(ServerLevel world, Inventory inv, BlockPos start, BlockPos goal, int tolerance, boolean xzOnly) {
        this.world = world;
        this.inv = inv;
        // The start is snapped to the feet cell, so a position reported inside a floor block moves
        // up one.
        this.start = MovementHelper.feetCell(world, start);
        this.goal = goal;
        this.tolerance = tolerance;
        this.xzOnly = xzOnly;
        this.effectiveGoal = goal;

        this.open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        this.closed = new HashMap<>();
        this.bestG = new HashMap<>();

        PathNode startNode = new PathNode(this.start, 0.0,
            MovementHelper.heuristic(this.start, effectiveGoal), null, PathNode.MoveType.START);
        open.add(startNode);
        bestG.put(this.start, 0.0);
    }

    public void tick() {
        if (done) return;

        int budget = NODES_PER_TICK;
        while (!open.isEmpty() && explored < NODE_BUDGET && budget-- > 0) {
            PathNode current = open.poll();
            explored++;

            if (closed.containsKey(current.pos)) continue;
            closed.put(current.pos, current);

            // A goal cell reached by a MINE_DOWN move is not accepted; the search keeps expanding
            // instead.
            if (isGoal(current.pos) && current.moveType != PathNode.MoveType.MINE_DOWN) {
                result = reconstruct(current);
                done = true;
                return;
            }

            for (Movements.Candidate candidate : Movements.generateMoves(world, current.pos, inv, effectiveGoal, forbiddenBreak)) {
                if (closed.containsKey(candidate.pos())) continue;

                double penalty = penalizedNodes.contains(candidate.pos()) ? PENALTY_COST : 0.0;
                double newG = current.g + candidate.cost() + penalty;
                Double existing = bestG.get(candidate.pos());
                // Equal costs are rejected too, so a cell is only re-queued on a strict
                // improvement.
                if (existing != null && existing <= newG) continue;

                bestG.put(candidate.pos(), newG);
                PathNode neighbor = new PathNode(candidate.pos(), newG,
                    MovementHelper.heuristic(candidate.pos(), effectiveGoal), current, candidate.type());
                neighbor.breakTarget = candidate.breakTarget();
                open.add(neighbor);
            }
        }

        // Only the per-tick budget ran out; continue the search next tick
        if (!open.isEmpty() && explored < NODE_BUDGET) return;

        // Reached only when the search is exhausted or the total budget is spent: pick the
        // expanded cell closest to the goal in straight-line distance.
        if (!closed.isEmpty()) {
            PathNode best = closed.values().stream()
                .min(Comparator.comparingDouble(n -> MovementHelper.heuristic(n.pos, effectiveGoal)))
                .orElse(null);
            // A nearest cell 10 blocks away yields a partial path, while one 20 blocks away leaves
            // the result empty.
            if (best != null && MovementHelper.heuristic(best.pos, effectiveGoal) < 16) {
                result = reconstruct(best);
            }
        }
        // Once done, the result is never null, so getPath gives an empty list on failure.
        if (result == null) result = Collections.emptyList();
        done = true;
    }

    public boolean isDone() { return done; }

    public List<PathNode> getPath() {
        return result != null ? result : Collections.emptyList();
    }

    private boolean isGoal(BlockPos pos) {
        if (xzOnly) {
            // Y is ignored and the tolerance is raised to at least 4; with tolerance 2, any cell
            // within 4 on both x and z counts.
            return Math.abs(pos.getX() - goal.getX()) <= Math.max(tolerance, 4)
                && Math.abs(pos.getZ() - goal.getZ()) <= Math.max(tolerance, 4);
        }
        // Zero means an exact match. Otherwise any cell inside a cube of side 2*tolerance+1 around
        // the goal counts.
        if (tolerance == 0) return pos.equals(goal);
        return Math.abs(pos.getX() - goal.getX()) <= tolerance
            && Math.abs(pos.getZ() - goal.getZ()) <= tolerance
            && Math.abs(pos.getY() - goal.getY()) <= tolerance;
    }

    /**
     * Follows parent links back from end to the start node, prepending each one, so the list runs
     * start-first and ends at end.
     */
    private List<PathNode> reconstruct(PathNode end) {
        LinkedList<PathNode> path = new LinkedList<>();
        PathNode n = end;
        while (n != null) {
            path.addFirst(n);
            n = n.parent;
        }
        return path;
    }
}

package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.execution.PathExecutor;
import mobius.bcb.pathfinding.AStarPathfinder;
import mobius.bcb.pathfinding.MovementHelper;
import mobius.bcb.pathfinding.PathNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Simple direct-control path navigator. Uses AStarPathfinder + PathExecutor.
 */
public class GotoProcess {

    private static final int STEP = 16;

    private EntityPlayerMPFake player;
    private final BlockPos goal;
    private final int tolerance;
    // When true, broadcast an "Arrived at" message on clean completion.
    public boolean announceArrival = false;
    // When true, long-distance trips (horizontal distance >= ELYTRA_DIST) use ElytraProcess.
    public boolean allowElytra = false;
    // When true, riptide tridents are used as a launch mechanism while in water.
    public boolean allowTrident = false;
    // Blocks the pathfinder must never break.
    public Set<BlockPos> forbiddenBreak = Collections.emptySet();
    // Nodes A* should avoid (stuck segments, hazard zones).
    // Persists across replan attempts so A* can route around them.
    public final Set<BlockPos> penalizedNodes = new HashSet<>();
    private static final int ELYTRA_DIST = 300; // horizontal blocks before considering elytra

    private boolean done = false;
    private boolean failed = false;

    private BlockPos currentTarget = null;
    private AStarPathfinder pathfinder = null;
    private PathExecutor executor = null;
    private final Set<BlockPos> placedBlocks = new HashSet<>();
    private ElytraProcess elytraProcess = null;

    private int replanAttempts = 0;
    private int replanTimer = 0; // ticks to wait before next A* run
    private static final int MAX_REPLANS = 10; // A* runs in a row without a path before giving up
    private boolean hazardsAdded = false; // hazard zones added since the last A* run started
    private boolean firstTick = true;

    public GotoProcess(EntityPlayerMPFake player, BlockPos goal, int tolerance) {
        this.player = player;
        this.goal = goal;
        this.tolerance = tolerance;
    }

    private boolean isCreative() {
        return player.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    // Creative: no pathfinding. Fly straight at the goal (dx/dy/dz) with real inputs.
    private void tickCreativeFly(ServerLevel world, EntityPlayerActionPack ap) {
        var abilities = player.getAbilities();
        abilities.mayfly = true;
        abilities.flying = true;
        player.setJumping(false);
        player.setShiftKeyDown(false);
        ap.setSneaking(false);
        ap.setStrafing(0);

        Vec3 cur = player.position();
        Vec3 goalC = new Vec3(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5);
        Vec3 delta = goalC.subtract(cur);
        double dh = Math.sqrt(delta.x * delta.x + delta.z * delta.z);

        if (delta.length() <= Math.max(1.0, tolerance + 0.5)) {
            ap.setForward(0); ap.setSprinting(false); player.setSprinting(false);
            Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(motion.x * 0.2, 0, motion.z * 0.2);
            done = true;
            return;
        }

        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, dh));
        ap.look(yaw, pitch);

        boolean sprint = dh > 6.0;
        ap.setForward((float) (dh > 0.6 ? 1.0 : 0.0));
        ap.setSprinting(sprint);
        player.setSprinting(sprint);

        // delta.y is (goal feet - bot feet); a ±0.4 dead band keeps the bot from bobbing.
        double wantY = 0;
        if (delta.y > 0.4) wantY = 0.45;
        else if (delta.y < -0.4) wantY = -0.45;
        if (blockedAhead(world, yaw)) wantY = 0.5;
        // Real delta movement (not teleport).
        Vec3 v = player.getDeltaMovement();
        player.setDeltaMovement(v.x, wantY, v.z);
    }

    private boolean blockedAhead(ServerLevel world, float yaw) {
        double rad = Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(rad), 0, Math.cos(rad)).scale(0.8);
        return !world.noCollision(player, player.getBoundingBox().move(fwd));
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        if (isCreative()) { tickCreativeFly(world, ap); return; }
        // In water with the goal clearly below: stop jumping so the bot can sink.
        BlockPos feet = player.blockPosition();
        boolean goalBelow = goal.getY() < feet.getY() - 1;
        if (player.isInWater() && goalBelow) player.setJumping(false);
        // Always clear sneak
        ap.setSneaking(false);

        // Riptide trident: only usable while in water.
        if (allowTrident && player.isInWater()) {
            tickRiptide(world);
        } else {
            riptideTick = 0;
            riptideActive = false;
        }

        if (firstTick) {
            firstTick = false;
            if (alreadyAtGoal()) {
                done = true;
                return;
            }
            // Start elytra if far enough away AND we have the gear
            Vec3 p = player.position();
            double xzD = Math.sqrt(Math.pow(goal.getX() + 0.5 - p.x, 2)
                    + Math.pow(goal.getZ() + 0.5 - p.z, 2));
            if (allowElytra && xzD >= ELYTRA_DIST && ElytraProcess.hasElytraAndFireworks(player)) {
                elytraProcess = new ElytraProcess(player, goal);
            }
            currentTarget = nextWaypoint();
        }

        // Elytra phase
        if (elytraProcess != null) {
            elytraProcess.setGoal(goal);
            elytraProcess.tick();
            if (elytraProcess.isFailed()) {
                // Fall through to walking
                elytraProcess = null;
            } else if (!elytraProcess.isDone()) {
                return;
            } else {
                elytraProcess = null;
                dropExecutor();
                pathfinder = null;
                currentTarget = nextWaypoint();
            }
        }

        if (replanTimer > 0) {
            replanTimer--;
            return;
        }

        // Hazard penalization: AoE clouds, dragon fireballs and potions add a penalty zone
        // around their blocks so A* routes the bot away (and forces a replan when close).
        tickHazardPenalization(world);

        if (executor == null) {
            if (pathfinder == null) {
                pathfinder = new AStarPathfinder(world, player.getInventory(),
                        player.blockPosition(), currentTarget, isActualGoal(currentTarget) ? tolerance : 0, false);
                pathfinder.setForbiddenBreak(forbiddenBreak);
                pathfinder.setPenalizedNodes(penalizedNodes);
                hazardsAdded = false;
            }
            pathfinder.tick();
            if (!pathfinder.isDone()) return;

            List<PathNode> path = pathfinder.getPath();
            pathfinder = null;
            if (!path.isEmpty()) {
                executor = new PathExecutor(player, path);
                replanAttempts = 0;
            } else if (player.isInWater() && goal.getY() >= player.blockPosition().getY() - 1) {
                // A* found nothing and bot is in water — try a hand-built water exit.
                List<PathNode> ledge = buildWaterExit(world);
                if (ledge != null) {
                    executor = new PathExecutor(player, ledge);
                    replanAttempts = 0;
                } else {
                    replanAttempts++;
                    replanTimer = Math.min(5 * replanAttempts, 40);
                }
            } else {
                replanAttempts++;
                replanTimer = Math.min(5 * replanAttempts, 40);
            }
            // No path: aim afresh from where the bot is now, and fail once the replans run out.
            if (executor == null) {
                currentTarget = nextWaypoint();
                if (replanAttempts > MAX_REPLANS) { failed = true; done = true; }
            }
            return;
        }

        executor.tick();

        if (executor.isFinished()) {
            if (isActualGoal(currentTarget)) {
                if (announceArrival)
                    BotUtils.broadcast(player, "§c[Möbius Automata] §7Arrived at " + goal.toShortString());
                dropExecutor();
                done = true;
            } else {
                dropExecutor();
                pathfinder = null;
                replanAttempts = 0;
                // Waypoint reached — send the next waypoint toward the real goal
                currentTarget = nextWaypoint();
            }
        } else if (executor.isFailed()) {
            // Penalize the stuck segment so the next A* run avoids it
            List<BlockPos> stuck = executor.getFailedSegment();
            if (stuck != null) penalizedNodes.addAll(stuck);
            dropExecutor();
            pathfinder = null;
            // Linear backoff: 5, 10, 15, ... capped at 40 ticks (2s)
            replanAttempts++;
            replanTimer = Math.min(5 * replanAttempts, 40);
        }
    }

    // ── Water exit builder ────────────────────────────────────────────────────

    /**
     * Builds a short exit path when A* has no answer from water.
     *
     * Scans rings around the surface water block for a bank cell (water with free
     * space above and a solid neighbor or floor) next to more water; if found, swims
     * to that neighbor and climbs onto the ledge above the bank cell. Otherwise
     * falls back to a single WATER_TOWER node above the surface.
     * Returns null if the bot is no longer in a water column.
     */
    private List<PathNode> buildWaterExit(ServerLevel world) {
        BlockPos feet = player.blockPosition();

        // Find the surface water block of the column
        BlockPos surf = feet;
        int guard = 0;
        while (MovementHelper.isWaterAt(world, surf.above()) && ++guard < 48) surf = surf.above();
        if (!MovementHelper.isWaterAt(world, surf)) return null;  // bot itself emerged meanwhile
        int sy = surf.getY();

        // Ring scan for a bank cell at surface level
        for (int r = 1; r <= 10; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos c = new BlockPos(surf.getX() + dx, sy, surf.getZ() + dz);
                    if (!MovementHelper.isWaterAt(world, c)) continue;
                    if (!MovementHelper.isPassable(world, c.above())
                            || !MovementHelper.isPassable(world, c.above(2))) continue;
                    boolean hasSolid = MovementHelper.isSolid(world, c.below())
                            || MovementHelper.isSolid(world, c.north())
                            || MovementHelper.isSolid(world, c.south())
                            || MovementHelper.isSolid(world, c.east())
                            || MovementHelper.isSolid(world, c.west());
                    if (!hasSolid) continue;
                    // Need a horizontal water neighbor to swim to before climbing
                    for (BlockPos adj : new BlockPos[]{c.north(), c.south(), c.east(), c.west()}) {
                        if (MovementHelper.isWaterAt(world, adj)) {
                            List<PathNode> p = new ArrayList<>();
                            p.add(new PathNode(adj, 0, 0, null, PathNode.MoveType.SWIM));
                            p.add(new PathNode(c.above(), 0, 0, null, PathNode.MoveType.WATER_LEDGE)); // ledge above bank
                            return p;
                        }
                    }
                }
            }
        }

        // No bank found: tower up from the surface
        List<PathNode> p = new ArrayList<>();
        p.add(new PathNode(surf.above(), 0, 0, null, PathNode.MoveType.WATER_TOWER));
        return p;
    }

    // ── Executor helpers ──────────────────────────────────────────────────────

    private void dropExecutor() {
        if (executor != null) {
            placedBlocks.addAll(executor.getPlacedBlocks());
            executor = null;
        }
    }

    public Set<BlockPos> getPlacedBlocks() {
        if (executor != null) placedBlocks.addAll(executor.getPlacedBlocks());
        return placedBlocks;
    }

    // ── Waypoint helpers ──────────────────────────────────────────────────────

    private BlockPos nextWaypoint() {
        Vec3 pos = player.position();
        double dx = goal.getX() + 0.5 - pos.x;
        double dy = goal.getY() - pos.y;
        double dz = goal.getZ() + 0.5 - pos.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist <= STEP) return goal;

        double t = STEP / dist;
        int wx = (int) Math.round(pos.x + dx * t);
        int wy = (int) Math.round(pos.y + dy * t);
        int wz = (int) Math.round(pos.z + dz * t);
        wy = Math.max(world().getMinY(), Math.min(world().getMinY() + world().getHeight() - 1, wy));
        BlockPos wp = new BlockPos(wx, wy, wz);
        // A waypoint this close to the goal is replaced by the goal itself, so finishing it means arriving.
        return isActualGoal(wp) ? goal : wp;
    }

    private boolean isActualGoal(BlockPos pos) {
        if (pos == null) return false;
        return pos.equals(goal) ||
                (Math.abs(pos.getX() - goal.getX()) <= 3
                        && Math.abs(pos.getY() - goal.getY()) <= 3
                        && Math.abs(pos.getZ() - goal.getZ()) <= 3);
    }

    private boolean alreadyAtGoal() {
        BlockPos pos = player.blockPosition();
        if (tolerance == 0) return pos.equals(goal);
        return Math.abs(pos.getX() - goal.getX()) <= tolerance
                && Math.abs(pos.getY() - goal.getY()) <= tolerance
                && Math.abs(pos.getZ() - goal.getZ()) <= tolerance;
    }

    private ServerLevel world() {
        return player.level();
    }

    // ── Riptide trident ───────────────────────────────────────────────────────

    // State: counts ticks the use has been charging (negative during cooldown)
    private int riptideTick = 0;
    private boolean riptideActive = false;
    // Charge ticks before release, and ticks to wait after each launch before the next one.
    private static final int RIPTIDE_CHARGE   = 10;
    private static final int RIPTIDE_COOLDOWN = 25;

    private void tickRiptide(ServerLevel world) {
        int slot = findRiptideTrident();
        if (slot < 0) { riptideTick = 0; return; }

        // Only start a charge when nothing blocks the line from the eyes to just above the goal.
        if (riptideTick == 0) {
            Vec3 from = player.getEyePosition();
            Vec3 to   = Vec3.atCenterOf(goal).add(0, 1, 0);
            BlockHitResult hit = world.clip(new ClipContext(
                from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
            if (hit.getType() != HitResult.Type.MISS) {
                riptideTick = 0; return;  // terrain in the way
            }
        }

        riptideTick++;

        if (riptideTick == 1) {
            // Select the trident, swap to main hand, then start using
            player.getInventory().setSelectedSlot(slot < 9 ? slot : 8);
            if (slot >= 9) {
                // Move trident to main hand via swap with slot 8
                ItemStack trident = player.getInventory().getItem(slot).copy();
                ItemStack old = player.getInventory().getItem(8).copy();
                player.getInventory().setItem(8, trident);
                player.getInventory().setItem(slot, old.isEmpty() ? ItemStack.EMPTY : old);
                player.getInventory().setSelectedSlot(8);
            }
            // Start using the item (use trident), which begins the riptide charge.
            player.gameMode.useItem(player, world, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            riptideActive = true;
        } else if (riptideTick >= RIPTIDE_CHARGE && riptideActive) {
            // Release after charge ticks — triggers the riptide launch if in water.
            ItemStack stack = player.getMainHandItem();
            stack.getItem().releaseUsing(stack, world, player, 71990);
            player.releaseUsingItem();
            riptideActive = false;
            // set riptideTick negative to impose a launch-cooldown before next cast
            riptideTick = -RIPTIDE_COOLDOWN;
        }
    }

    private int findRiptideTrident() {
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            if (!(s.getItem() instanceof TridentItem)) continue;
            ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
            if (enc == null) continue;
            for (var e : enc.entrySet()) {
                // Match by registry path only.
                String path = e.getKey().unwrapKey()
                        .map(k -> k.identifier().getPath()).orElse("");
                if (path.equals("riptide") && e.getIntValue() > 0) return i;
            }
        }
        return -1;
    }

    // ── State accessors ───────────────────────────────────────────────────────

    public void cancel() {
        done = true;
        if (elytraProcess != null) {
            elytraProcess.cancel();
            elytraProcess = null;
        }
        try {
            ServerPlayerInterface spi = (ServerPlayerInterface) player;
            spi.getActionPack().setForward(0);
            spi.getActionPack().setSprinting(false);
            spi.getActionPack().look(player.getYRot(), 0); // level the player
        } catch (Exception ignored) {}
    }

    public boolean isDone() {
        return done;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isPillaring() {
        return executor != null && executor.isPillaring();
    }

    public boolean isBridging() {
        return executor != null && executor.isBridging();
    }

    public boolean isBreaking() {
        return executor != null && executor.isBreaking();
    }

    public BlockPos getGoal() {
        return goal;
    }

    public BlockPos getCurrentTarget() {
        return currentTarget;
    }

    public int getTolerance() {
        return tolerance;
    }

    public boolean isElytraFlying() {
        return elytraProcess != null && !elytraProcess.isDone();
    }

    public List<BlockPos> getFailedSegment() {
        return null; // GotoProcess handles its own penalization internally
    }

    // ── Hazard penalization ──────────────────────────────────────────────────
    private void tickHazardPenalization(ServerLevel world) {
        Vec3 pos = player.position();
        AABB box = new AABB(
                pos.x - 16, pos.y - 2, pos.z - 16, pos.x + 16, pos.y + 4, pos.z + 16);
        List<Entity> hazards = world.getEntities(player, box, e ->
            e instanceof AreaEffectCloud ||
            e instanceof DragonFireball ||
            BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("splash_potion") ||
            BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("potion"));
        if (hazards.isEmpty()) return;
        boolean nearBot = false;
        for (Entity e : hazards) {
            BlockPos hazardPos = e.blockPosition();
            for (int dx = -5; dx <= 5; dx++)
                for (int dz = -5; dz <= 5; dz++)
                    for (int dy = -1; dy <= 3; dy++)
                        if (penalizedNodes.add(hazardPos.offset(dx, dy, dz))) hazardsAdded = true;
            if (e.position().distanceToSqr(pos) <= 36.0) nearBot = true;
        }
        // Only a path planned before a hazard's zone was added is dropped; the replanned one runs.
        if (nearBot && executor != null && hazardsAdded) {
            dropExecutor();
            pathfinder = null;
            replanAttempts = 0;
        }
    }

    // ── Player update ────────────────────────────────────────────────────────
    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (executor != null) executor.updatePlayer(p);
    }

    // ── Elytra toggle ────────────────────────────────────────────────────────
    public void onElytraEnabled() {
        if (elytraProcess != null || done) return;
        // Retroactively start elytra if far enough and bot has the gear
        Vec3 p = player.position();
        double xzD = Math.sqrt(Math.pow(goal.getX() + 0.5 - p.x, 2)
                + Math.pow(goal.getZ() + 0.5 - p.z, 2));
        if (xzD >= ELYTRA_DIST && ElytraProcess.hasElytraAndFireworks(player)) {
            elytraProcess = new ElytraProcess(player, goal);
        }
    }

    // ── Discard current path so the next tick replans ──
    public void cancelCurrentPath() {
        dropExecutor();
        pathfinder = null;
        replanAttempts = 0;
    }
}

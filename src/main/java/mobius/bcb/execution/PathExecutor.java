/*
 * Drives a Carpet fake player along a precomputed list of path nodes, one call to tick per server
 * tick, by setting its move, look, sprint, sneak and jump inputs and sometimes breaking or placing
 * blocks. tick reads the node at the current index. Multi-tick actions (block breaking, pillaring,
 * water towering, bridging, support placement) keep their progress in fields across calls;
 * otherwise the bot steers toward the waypoint and moves to the next node once close enough.
 * finish and fail stop the inputs and set flags that make later ticks do nothing. Positions where
 * the executor tried to place a block are collected in a set that callers can read.
 */
package mobius.bcb.execution;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;
import mobius.bcb.pathfinding.PathNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class PathExecutor {
    /**
     * Horizontal distance in blocks from the waypoint's column center within which a normal node
     * counts as reached; tick widens it to 1.4 in water and 2.0 on ice.
     */
    private static final double WAYPOINT_REACH = 0.65;
    private static final int STUCK_TICKS = 60;  // ticks without movement before failing

    /**
     * Out of water, a tick whose movement since the previous tick is below this many blocks counts
     * toward being stuck; in water the threshold is 0.02.
     */
    private static final double STUCK_MIN_MOVE = 0.03;

    /**
     * Not final so that updatePlayer can point the executor at a new entity while keeping path
     * progress.
     */
    private EntityPlayerMPFake player;
    private final List<PathNode> path;
    /**
     * Index of the node being pursued. It advances on normal arrival in tick, or directly inside
     * tickPillar and tickWaterTower, which bypass the arrival check.
     */
    private int index = 0;
    private boolean finished = false;
    private boolean failed = false;
    private Vec3 lastPos = null;
    private int stuckTicks = 0;

    /**
     * While non-null, tick does nothing but work on this break. breakTarget is the tick count at
     * which STOP_DESTROY_BLOCK is sent, and breakStarted makes START_DESTROY_BLOCK go out once.
     */
    private BlockPos breakPos = null;
    private int breakTick = 0;
    private int breakTarget = 0;
    private boolean breakStarted = false;

    /**
     * Pillar state: pillarStartY is the feet height at the jump, pillarCell is the cell to fill,
     * and pillarPlaced stops a second placement in the same pillar step.
     */
    private boolean pillarActive = false;
    private int pillarTick = 0;
    private double pillarStartY = 0;
    private boolean pillarPlaced = false;
    private BlockPos pillarCell = null;

    /**
     * bridgeTick counts the ticks the current bridge node has waited for a solid floor; more than
     * 10 fails the path.
     */
    private boolean bridgeActive = false;
    private int bridgeTick = 0;
    private boolean towerActive = false;
    private int towerTick = 0;
    private boolean towerPlaced = false;
    private BlockPos towerCell = null;
    /**
     * Ticks spent trying to place support for CLIMB_EXIT or WATER_LEDGE, shared by both; more than
     * 30 fails, and it resets when the current move is neither.
     */
    private int placeStepTick = 0;
    /**
     * A position is recorded when a placement is issued, not when it is confirmed. Bridging adds
     * the floor cell after every use call.
     */
    private final Set<BlockPos> placed = new HashSet<>();

    /**
     * Returns the live set itself, so callers see later additions.
     */
    public Set<BlockPos> getPlacedBlocks() { return placed; }

    public PathExecutor(EntityPlayerMPFake player, List<PathNode> path) {
        this.player = player;
        this.path = path;
    }

    public void tick() {
        if (finished || failed) return;
        // An empty path finishes on its first tick.
        if (index >= path.size()) { finish(); return; }

        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        Vec3 pos = player.position();
        // stuck detection: smaller movement threshold and a longer window in water
        boolean inWaterStuck = player.isInWater();
        double stuckThresh = inWaterStuck ? 0.02 : STUCK_MIN_MOVE;
        // Out of water the limit is 60 ticks and in water 120. Because the test is ++stuckTicks >
        // limit, fail fires on the 61st (or 121st) slow tick in a row.
        int stuckLimit = inWaterStuck ? STUCK_TICKS * 2 : STUCK_TICKS;
        // Stuck counting is skipped during a water tower, because jumping in place there would
        // otherwise look like standing still, and during a break, where the bot stands still.
        if (!towerActive && breakPos == null && lastPos != null && pos.distanceTo(lastPos) < stuckThresh) {
            if (++stuckTicks > stuckLimit) { fail(); return; }
        } else {
            stuckTicks = 0;
        }
        // Stored every tick, even when counting is skipped, so each comparison covers one tick of
        // movement.
        lastPos = pos;

        // Break in progress: stand still, keep aiming at the block, send START once, and clear the
        // state either when the block is air or after breakTarget ticks.
        if (breakPos != null) {
            breakTick++;
            lookAt(breakPos);
            ap.setForward(0);
            ap.setStrafing(0);
            ap.setSprinting(false); player.setSprinting(false);
            if (!breakStarted) {
                player.gameMode.handleBlockBreakAction(breakPos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 384, 0);
                breakStarted = true;
            }
            // If the block is already air, the state is cleared without sending STOP.
            if (world.getBlockState(breakPos).isAir()) { breakPos = null; breakTick = 0; breakStarted = false; return; }
            // Example: with breakTarget 8, STOP goes out on the 8th break tick, and breakTick (8)
            // is passed as the elapsed count.
            if (breakTick >= breakTarget) {
                player.gameMode.handleBlockBreakAction(breakPos, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, Direction.UP, 384, breakTick);
                breakPos = null; breakTick = 0; breakStarted = false;
            }
            // No movement runs on a break tick. The node is checked again next tick, so after the
            // foot block is gone the head block can be queued.
            return;
        }

        PathNode node = path.get(index);
        BlockPos waypoint = node.pos;
        PathNode.MoveType moveType = node.moveType;

        // A pillar or tower step keeps running only while the current node is still of that type.
        // Otherwise its state is dropped and USE is released by passing a null action.
        if (pillarActive) {
            if (moveType == PathNode.MoveType.PILLAR_UP) { tickPillar(world, ap, pos); return; }
            pillarActive = false; pillarTick = 0; pillarPlaced = false;
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
        }
        if (towerActive) {
            if (moveType == PathNode.MoveType.WATER_TOWER) { tickWaterTower(world, ap, pos); return; }
            towerActive = false; towerTick = 0; towerPlaced = false; towerCell = null;
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
        }

        // Foot is checked before head, and only one block is queued per call. Cells that are
        // passable or unbreakable are left alone and the bot walks on.
        if (moveType == PathNode.MoveType.BREAK_WALK || moveType == PathNode.MoveType.BREAK_JUMP) {
            BlockPos foot = waypoint;
            BlockPos head = waypoint.above();
            BlockPos toBreak = null;
            if (!MovementHelper.isPassable(world, foot) && MovementHelper.canBreak(world, foot)) toBreak = foot;
            else if (!MovementHelper.isPassable(world, head) && MovementHelper.canBreak(world, head)) toBreak = head;
            if (toBreak != null) { startBreak(world, toBreak); return; }
        }

        // MINE_DOWN: break the node's break target (or the waypoint itself) before stepping in
        if (moveType == PathNode.MoveType.MINE_DOWN) {
            BlockPos toMine = node.breakTarget != null ? node.breakTarget : waypoint;
            if (!MovementHelper.isPassable(world, toMine) && MovementHelper.canBreak(world, toMine)) {
                startBreak(world, toMine); return;
            }
        }

        // While bridging, being airborne more than 1.5 blocks below the waypoint means the bot has
        // dropped below bridge level, so the path fails.
        if (bridgeActive && !player.onGround() && pos.y < waypoint.getY() - 1.5) {
            bridgeActive = false; bridgeTick = 0; fail(); return;
        }
        // Each tick the floor under the waypoint is not solid, place against the side face of the
        // floor block behind it and back toward the waypoint. Once the floor is solid, bridging
        // ends and normal walking below handles arrival.
        if (moveType == PathNode.MoveType.BRIDGE) {
            if (!bridgeActive) { bridgeActive = true; bridgeTick = 0; }
            bridgeTick++;
            if (!MovementHelper.isSolid(world, waypoint.below())) {
                if (bridgeTick > 10) { bridgeActive = false; bridgeTick = 0; fail(); return; }
                int slot = MovementHelper.findPlaceableSlot(player.getInventory());
                if (slot < 0) { fail(); return; }
                player.getInventory().setSelectedSlot(slot);
                ItemStack item = player.getInventory().getItem(slot);
                Direction faceDir = bridgeDir(waypoint);
                // Example: bridgeDir EAST with waypoint (10,64,5). The floor is (10,63,5) and the
                // block behind is (9,63,5); the hit point is its east face at (10.0,63.5,5.5).
                BlockPos behindWaypoint = waypoint.below().relative(faceDir.getOpposite());
                Vec3 hitVec = Vec3.atCenterOf(behindWaypoint).add(Vec3.atLowerCornerOf(faceDir.getUnitVec3i()).scale(0.5));
                BlockHitResult hit = new BlockHitResult(hitVec, faceDir, behindWaypoint, false);
                player.gameMode.useItemOn(player, world, item, InteractionHand.MAIN_HAND, hit);
                placed.add(waypoint.below());
                // backpedal while facing away from the bridge direction
                Direction bFaceAway = bridgeDir(waypoint).getOpposite();
                // Yaw 0 faces south, 90 west, 180 north and -90 east. Facing away from the bridge
                // and pressing backward moves the bot toward the waypoint.
                float bYaw = switch (bFaceAway) {
                    case NORTH -> 180f; case SOUTH -> 0f; case WEST -> 90f; case EAST -> -90f;
                    default -> player.getYRot();
                };
                player.setYRot(bYaw);
                ap.setForward(-1f);
                ap.setSprinting(true); player.setSprinting(true);
                return;
            }
            bridgeActive = false; bridgeTick = 0;
        }

        // A new pillar step records the start height and runs its first pillar tick at once.
        if (moveType == PathNode.MoveType.PILLAR_UP) {
            pillarActive = true; pillarTick = 0; pillarPlaced = false; pillarStartY = pos.y;
            tickPillar(world, ap, pos); return;
        }
        if (moveType == PathNode.MoveType.WATER_TOWER) {
            towerActive = true; towerTick = 0; towerPlaced = false; towerCell = null;
            tickWaterTower(world, ap, pos); return;
        }

        double dx = pos.x - (waypoint.getX() + 0.5);
        double dz = pos.z - (waypoint.getZ() + 0.5);
        double distXZ = Math.sqrt(dx * dx + dz * dz);
        double distY = Math.abs(pos.y - waypoint.getY());
        boolean isJumpNode = moveType == PathNode.MoveType.JUMP || moveType == PathNode.MoveType.BREAK_JUMP;
        boolean isFallNode = moveType == PathNode.MoveType.FALL || moveType == PathNode.MoveType.FALL_FAR;
        // on ice and in water the XZ match radius is widened
        boolean onIce = MovementHelper.isIce(world, player.blockPosition().below());
        boolean inWaterNow = player.isInWater();
        // narrower Y window when the waypoint is below us
        double yTolerance = inWaterNow ? 1.4 : (waypoint.getY() < pos.y - 0.5 ? 0.6 : 1.1);
        double reach = inWaterNow ? 1.4 : (onIce ? 2.0 : WAYPOINT_REACH);
        boolean arrived = distXZ < reach && distY < yTolerance;
        // Jump nodes also need the feet at least at waypoint Y - 0.1, so entering the column
        // mid-jump below the step does not count. Fall nodes need the feet no more than 0.6 above
        // the waypoint.
        if (isJumpNode) arrived = arrived && pos.y >= waypoint.getY() - 0.1;
        if (isFallNode) arrived = arrived && pos.y <= waypoint.getY() + 0.6;

        // At most one node advances per tick. After an advance, lookTarget and curMove below come
        // from the next node, while waypoint still names the node just reached.
        if (arrived) {
            index++;
            if (index >= path.size()) { finish(); return; }
        }

        BlockPos lookTarget = (index < path.size()) ? path.get(index).pos : waypoint;
        PathNode.MoveType curMove = (index < path.size()) ? path.get(index).moveType : PathNode.MoveType.WALK;

        // during BRIDGE, look at the face of the floor block behind the waypoint
        if (curMove == PathNode.MoveType.BRIDGE) {
            Direction bdir = bridgeDir(waypoint);
            BlockPos floorBehind = waypoint.below().relative(bdir.getOpposite());
            Vec3 faceCenter = Vec3.atCenterOf(floorBehind).add(Vec3.atLowerCornerOf(bdir.getUnitVec3i()).scale(0.5));
            Vec3 eye = player.getEyePosition();
            double ddx = faceCenter.x - eye.x, ddy = faceCenter.y - eye.y, ddz = faceCenter.z - eye.z;
            double ddh = Math.sqrt(ddx*ddx + ddz*ddz);
            // atan2(-dx, dz) gives yaw in the game's convention (0 = south). Pitch is negated
            // because positive pitch looks down.
            float byaw = (float)Math.toDegrees(Math.atan2(-ddx, ddz));
            float bpitch = (float)-Math.toDegrees(Math.atan2(ddy, ddh));
            ((ServerPlayerInterface) player).getActionPack().look(byaw, bpitch);
        } else {
            lookAt(lookTarget);
        }
        // Auto-jump only from the ground, and only when the cell ahead in the facing direction is
        // blocked at foot level, the cell above it is clear, and it is not a tall obstacle.
        player.setJumping(player.onGround() && isBlockedAtFoot(world) && isHeadClearAhead(world) && !isTallObstacleAhead(world) );

        // CLIMB_EXIT / WATER_LEDGE: no solid block below → place one
        if (curMove == PathNode.MoveType.CLIMB_EXIT && !MovementHelper.isSolid(world, waypoint.below())) {
            // Stand still and sneak while placing the missing floor block under the exit waypoint.
            ap.setForward(0); ap.setStrafing(0);
            ap.setSprinting(false); player.setSprinting(false);
            ap.setSneaking(true); player.setShiftKeyDown(true);
            player.setJumping(false);
            // Fails after more than 30 ticks without the floor becoming solid. placeAt returning
            // true only means a use click was sent.
            if (++placeStepTick > 30) { placeStepTick = 0; fail(); return; }
            if (placeAt(world, waypoint.below())) placed.add(waypoint.below());
            return;
        }
        if (curMove == PathNode.MoveType.WATER_LEDGE && !MovementHelper.isSolid(world, waypoint.below())) {
            ap.setForward(0); ap.setStrafing(0);
            ap.setSprinting(false); player.setSprinting(false);
            ap.setSneaking(false); player.setShiftKeyDown(false);
            // Unlike CLIMB_EXIT, jump is held during the water ledge placement and sneak is
            // released.
            player.setJumping(true);
            if (++placeStepTick > 30) { placeStepTick = 0; fail(); return; }
            if (placeAt(world, waypoint.below())) placed.add(waypoint.below());
            return;
        }
        if (curMove != PathNode.MoveType.CLIMB_EXIT && curMove != PathNode.MoveType.WATER_LEDGE) {
            placeStepTick = 0;
        }

        if (curMove == PathNode.MoveType.CLIMB) {
            // This compares the waypoint Y with the floored feet Y. Forward and jump are held
            // only when climbing upward; pushing into the climbable would lift the bot.
            boolean up = waypoint.getY() > Math.floor(pos.y);
            // reset movement flags while climbing
            ap.setSprinting(false); player.setSprinting(false);
            ap.setSneaking(false); player.setShiftKeyDown(false);
            ap.setStrafing(0);
            // Slow forward input, only while the waypoint is above the floored feet height.
            ap.setForward(up ? 0.35f : 0f);
            player.setJumping(up);
            return;
        }
        // This branch runs whenever the bot is in water, whatever the node's move type.
        boolean swimMove = player.isInWater() || curMove == PathNode.MoveType.SWIM;
        if (swimMove) {
            Vec3 from = player.getEyePosition();
            Vec3 to = Vec3.atCenterOf(lookTarget);
            double dx2 = to.x - from.x, dy = to.y - from.y, dz2 = to.z - from.z;
            double dh = Math.sqrt(dx2*dx2 + dz2*dz2);
            float yaw = (float)Math.toDegrees(Math.atan2(-dx2, dz2));
            float pitch = (float)-Math.toDegrees(Math.atan2(dy, dh));
            ServerPlayerInterface spi = (ServerPlayerInterface) player;
            ap.setForward(1.0f);
            ap.setStrafing(0);
            // water navigation: climb out toward a dry waypoint above, swim with a downward
            // pitch floor when submerged, otherwise look down and tap sneak at the surface
            boolean wpInWater = MovementHelper.isWaterAt(world, lookTarget) || MovementHelper.isWaterAt(world, lookTarget.below());
            // Climbing out applies when the target and the block below it are both dry and the
            // target is above the floored feet Y. Pitch is clamped to level or upward.
            boolean climbOut = !wpInWater && lookTarget.getY() > (int)Math.floor(pos.y);
            if (climbOut) {
                spi.getActionPack().look(yaw, Math.min(pitch, 0f));
                ap.setSprinting(true); player.setSprinting(true);
                ap.setSneaking(false); player.setShiftKeyDown(false);
                player.setJumping(true);
            } else if (player.isUnderWater()) {
                float p = pitch;
                // Example: a target at feet level gives a slight upward pitch such as -3; it is
                // raised to 8 so the submerged bot keeps angling down.
                if (lookTarget.getY() <= (int)Math.floor(pos.y) && p < 8f) p = 8f;
                spi.getActionPack().look(yaw, p);
                ap.setSprinting(true); player.setSprinting(true);
                ap.setSneaking(false); player.setShiftKeyDown(false);
                player.setJumping(false);
            } else {
                // At the surface, pitch is at least 30 degrees down.
                spi.getActionPack().look(yaw, Math.max(pitch, 30f));
                ap.setSprinting(false); player.setSprinting(false);
                // anti-bob: no sneak over solid ground; otherwise sneak, releasing briefly every 20 ticks
                boolean solidBelow = MovementHelper.isSolid(world, player.blockPosition().below());
                if (solidBelow) {
                    ap.setSneaking(false); player.setShiftKeyDown(false);
                } else {
                    // Game time % 20 of 0, 1 or 2 releases sneak, so sneak is off 3 of every 20
                    // ticks.
                    boolean unsneak = (world.getGameTime() % 20) < 3; // periodic sneak-tap
                    ap.setSneaking(!unsneak); player.setShiftKeyDown(!unsneak);
                }
                player.setJumping(false);
            }
            return;
        }
        ap.setForward(1.0f);
        ap.setStrafing(0);
        // walk instead of sprinting on ice; the wider reach compensates
        ap.setSprinting(!onIce); player.setSprinting(!onIce);
        ap.setSneaking(false); player.setShiftKeyDown(false);

        if (isJumpNode && waypoint.getY() > (int)pos.y && player.onGround()) player.jumpFromGround();
    }

    /**
     * Pillar step: look straight down and, on the first tick, jump from the recorded feet cell.
     * Use once when the feet pass 1.01 above that cell, then finish on landing higher than the
     * start. A solid block two above the feet is broken first.
     */
    private void tickPillar(ServerLevel world, EntityPlayerActionPack ap, Vec3 pos) {
        pillarTick++;
        boolean inWater = player.isInWater();
        ap.setForward(0);
        ap.setStrafing(0);
        ap.setSprinting(false); player.setSprinting(false);
        ((ServerPlayerInterface) player).getActionPack().look(player.getYRot(), 90);
        if (pillarTick == 1) {
            BlockPos aboveHead = BlockPos.containing(pos).above(2);
            if (!MovementHelper.isPassable(world, aboveHead)) {
                // Resetting pillarTick to 0 makes the first-tick setup run again after tick's
                // break branch has cleared the block.
                if (MovementHelper.canBreak(world, aboveHead)) { startBreak(world, aboveHead); pillarTick = 0; return; }
            }
            // Out of water the jump needs the ground; in water, jump is held each tick instead.
            if (!inWater && !player.onGround()) { fail(); return; }
            pillarStartY = pos.y;
            pillarCell = MovementHelper.feetCell(world, BlockPos.containing(pos));
            if (!inWater) player.jumpFromGround();
        }
        // in water, hold jump to swim upward
        if (inWater) {
            player.setJumping(true);
        }
        // pillarPlaced is set even when no placeable slot exists, so no retry happens and the step
        // can only time out.
        if (!pillarPlaced && pillarTick >= 2 && pillarCell != null && pos.y >= pillarCell.getY() + 1.01) {
            int slot = MovementHelper.findPlaceableSlot(player.getInventory());
            // The use action is aimed by the straight-down look, not by a computed hit result.
            if (slot >= 0) { player.getInventory().setSelectedSlot(slot); ap.start(EntityPlayerActionPack.ActionType.USE, EntityPlayerActionPack.Action.once()); placed.add(pillarCell); }
            pillarPlaced = true;
        }
        // Success: the index advances here because the arrival check in tick never runs for pillar
        // nodes.
        if (pillarPlaced && player.onGround() && pos.y > pillarStartY + 0.5) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
            if (inWater) player.setJumping(false);
            pillarActive = false; pillarTick = 0; pillarPlaced = false; pillarCell = null;
            if (++index >= path.size()) { finish(); return; }
            return;
        }
        // Gives up after 30 ticks out of water or 80 in water.
        if (pillarTick > (inWater ? 80 : 30)) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
            if (inWater) player.setJumping(false);
            pillarActive = false; pillarTick = 0; pillarPlaced = false; pillarCell = null;
            fail(); return;
        }
    }

    // Water tower: sneak until grounded, then jump and place a block in the feet cell at the apex,
    // repeating until standing on dry ground.
    private void tickWaterTower(ServerLevel world, EntityPlayerActionPack ap, Vec3 pos) {
        towerTick++;
        ap.setForward(0); ap.setStrafing(0);
        ap.setSprinting(false); player.setSprinting(false);
        // on ground out of water → done
        if (player.onGround() && !player.isInWater()) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null); ap.setSneaking(false); player.setShiftKeyDown(false);
            player.setJumping(false);
            towerActive = false; towerTick = 0; towerPlaced = false; towerCell = null;
            if (++index >= path.size()) { finish(); return; }
            return;
        }
        // Phase A: sneak and look down until grounded
        if (towerCell == null) {
            player.setJumping(false);
            ap.setSneaking(true); player.setShiftKeyDown(true);
            // look straight down
            ((ServerPlayerInterface) player).getActionPack().look(player.getYRot(), 90);
            // once grounded, record the feet cell to fill
            if (player.onGround()) {
                ap.setSneaking(false); player.setShiftKeyDown(false);
                // This cell is where the next block goes once the jump has lifted the feet more
                // than 1.01 above it.
                towerCell = MovementHelper.feetCell(world, BlockPos.containing(pos));
                towerPlaced = false;
            }
        } else {
            // Phase B: jump to apex then place below
            ap.setSneaking(false); player.setShiftKeyDown(false); // let jump work
            ((ServerPlayerInterface) player).getActionPack().look(player.getYRot(), 90);
            player.setJumping(true);
            if (!towerPlaced && pos.y >= towerCell.getY() + 1.01) {
                int slot = MovementHelper.findPlaceableSlot(player.getInventory());
                if (slot < 0) { fail(); return; }
                player.getInventory().setSelectedSlot(slot);
                ap.start(EntityPlayerActionPack.ActionType.USE, EntityPlayerActionPack.Action.once());
                placed.add(towerCell);
                towerPlaced = true;
            }
            if (towerPlaced && player.onGround()) {
                towerCell = null; // re-arm phase A for next block
            }
        }
        // towerTick is not reset between blocks, so the whole tower has 600 ticks; the check comes
        // after the phase logic, so fail fires on tick 601.
        if (towerTick > 600) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null); ap.setSneaking(false); player.setShiftKeyDown(false);
            player.setJumping(false);
            towerActive = false; towerTick = 0; towerPlaced = false; towerCell = null;
            fail(); return;
        }
    }

    /**
     * Selects a placeable slot, then clicks the first neighbour in Direction.values() order (down,
     * up, north, south, west, east) that has a collision shape and is not replaceable, on the face
     * toward target. Example: target (0,64,0) on a solid (0,63,0) hits the top face at
     * (0.5,64.0,0.5). Returns true once a click is sent, false without a slot or support.
     */
    private boolean placeAt(ServerLevel world, BlockPos target) {
        int slot = MovementHelper.findPlaceableSlot(player.getInventory());
        if (slot < 0) return false;
        player.getInventory().setSelectedSlot(slot);
        for (Direction d : Direction.values()) {
            BlockPos support = target.relative(d);
            BlockState st = world.getBlockState(support);
            if (!st.getCollisionShape(world, support).isEmpty() && !st.canBeReplaced()) {
                Direction face = d.getOpposite();
                Vec3 hit = Vec3.atCenterOf(support).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
                player.gameMode.useItemOn(player, world, player.getInventory().getItem(slot), InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, support, false));
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses a tool, then estimates the ticks needed as ceil(hardness * 30 / speed), at least 1.
     * Example: hardness 1.5 at speed 6 gives ceil(7.5) = 8. Hardness of 0 or below gives 1.
     */
    private void startBreak(ServerLevel world, BlockPos pos) {
        breakPos = pos; breakTick = 0; breakStarted = false;
        BotUtils.selectBestMiningTool(player, world.getBlockState(pos));
        BlockState state = world.getBlockState(pos);
        float hardness = state.getDestroySpeed(world, pos);
        float speed = BotUtils.bestMiningSpeed(player, state);
        breakTarget = hardness <= 0 ? 1 : Math.max(1, (int)Math.ceil(hardness * 30 / speed));
    }

    /**
     * Aims the eyes at the block's center using the same yaw and pitch formulas as the bridge and
     * swim code.
     */
    private void lookAt(BlockPos target) {
        Vec3 from = player.getEyePosition();
        Vec3 to = Vec3.atCenterOf(target);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        ((ServerPlayerInterface) player).getActionPack().look((float)Math.toDegrees(Math.atan2(-dx, dz)), (float)-Math.toDegrees(Math.atan2(dy, dh)));
    }

    /**
     * The facing yaw is rounded to a one-cell offset. Yaw 0 gives (0,+1), south; yaw 45 gives
     * (-1,+1), so diagonal cells can be tested.
     */
    private boolean isBlockedAtFoot(ServerLevel world) {
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(rad));
        int dz = (int) Math.round(Math.cos(rad));
        if (dx == 0 && dz == 0) return false;
        BlockPos foot = MovementHelper.feetCell(world, player.blockPosition()).offset(dx, 0, dz);
        return !MovementHelper.isPassable(world, foot);
    }

    /**
     * Checks the cell one above the foot cell ahead, using the same rounded facing offset.
     */
    private boolean isHeadClearAhead(ServerLevel world) {
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(rad));
        int dz = (int) Math.round(Math.cos(rad));
        if (dx == 0 && dz == 0) return true;
        BlockPos head = MovementHelper.feetCell(world, player.blockPosition()).offset(dx, 1, dz);
        return MovementHelper.isPassable(world, head);
    }

    /**
     * Uses the same foot cell ahead and defers the height test to MovementHelper.isTallObstacle.
     */
    private boolean isTallObstacleAhead(ServerLevel world) {
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(rad));
        int dz = (int) Math.round(Math.cos(rad));
        if (dx == 0 && dz == 0) return false;
        BlockPos foot = MovementHelper.feetCell(world, player.blockPosition()).offset(dx, 0, dz);
        return MovementHelper.isTallObstacle(world, foot);
    }

    /**
     * Releases USE, zeroes forward, strafe and sprint, and marks the run finished so tick returns
     * at once from then on.
     */
    private void finish() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.start(EntityPlayerActionPack.ActionType.USE, null);
        ap.setForward(0);
        ap.setStrafing(0);
        ap.setSprinting(false); player.setSprinting(false);
        finished = true;
    }
    /**
     * Same input release as finish, but sets the failed flag.
     */
    private void fail() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.start(EntityPlayerActionPack.ActionType.USE, null);
        ap.setForward(0);
        ap.setStrafing(0);
        ap.setSprinting(false); player.setSprinting(false);
        failed = true;
    }

    public List<PathNode> getDebugPath() { return path; }
    public boolean isFinished() { return finished; }
    public void updatePlayer(EntityPlayerMPFake p) { this.player = p; }
    public boolean isPillaring() { return pillarActive; }
    public boolean isBreaking() { return breakPos != null; }
    public boolean isFailed() { return failed; }
    public int getPathLength() { return path.size(); }
    /**
     * The goal is the last node's position, or null for an empty path.
     */
    public BlockPos getCurrentGoal() { return path.isEmpty() ? null : path.get(path.size()-1).pos; }

    public boolean isBridging() { return bridgeActive; }
    /**
     * After finish, index equals path.size(), so this returns null.
     */
    public BlockPos getFailedPos() { return index < path.size() ? path.get(index).pos : null; }
    /**
     * A window from one node before the current one to two after, clipped to the path. Example:
     * index 5 on a 20-node path gives nodes 4 through 7.
     */
    public List<BlockPos> getFailedSegment() {
        List<BlockPos> seg = new ArrayList<>();
        for (int i = Math.max(0, index - 1); i < Math.min(path.size(), index + 3); i++) seg.add(path.get(i).pos);
        return seg;
    }
    /**
     * Picks the dominant horizontal axis from the feet block to the waypoint, with ties going to
     * X. Example: dx 2 and dz -2 give EAST, and dx 0 with dz 0 gives WEST.
     */
    private Direction bridgeDir(BlockPos waypoint) {
        BlockPos cur = player.blockPosition();
        int dx = waypoint.getX() - cur.getX();
        int dz = waypoint.getZ() - cur.getZ();
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? Direction.EAST : Direction.WEST;
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}

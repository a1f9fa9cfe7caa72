package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Survival area mining: clears a rectangular cuboid of its blocks for real.
 *
 * Each cycle the bot prefers the highest remaining block, navigates within
 * reach, and breaks it with simulated START/STOP destroy actions.
 *
 * Scaffolding the bot places outside the cuboid to reach blocks is tracked
 * and removed at the end of the job.
 */
public class AreaMineProcess {

    private enum Phase { NEXT, NAVIGATE, BREAK, PICKUP, STORE_ITEMS, CLEANUP, DONE }

    private static final double REACH        = 4.5;
    private static final double REACH_SQ     = REACH * REACH;
    private static final int    TOOL_MIN_DURA = 10;   // hand off when a tool is nearly broken
    private static final int    STUCK_TICKS   = 40;   // ~2s without moving counts as stuck

    private EntityPlayerMPFake player;
    private final List<BlockPos> targets = new ArrayList<>();
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    private final AreaMineCoordinator.Job job;   // null = solo job
    private final String botName;
    private int toolCheck = 0;

    private Phase phase = Phase.NEXT;
    private boolean done = false;
    private BlockPos current = null;
    private GotoProcess gotoProcess = null;
    private int breakTick = 0, breakDuration = 0;
    private boolean breakStartSent = false;
    private Phase afterBreak = Phase.NEXT;
    private int noMove = 0;
    private BlockPos lastPos = null;

    private final Set<BlockPos> scaffolding = new HashSet<>();
    private final Set<BlockPos> unreachable = new HashSet<>(); // targets whose approach went nowhere
    private int cleanupTicks = 0;

    /** Pick up nearby drops after each break. */
    public boolean pickMineItems = false;
    /** Storage position — bot deposits into chests around it when inventory is full. */
    public BlockPos storagePos = null;
    public int storageRadius = 0;

    public AreaMineProcess(EntityPlayerMPFake player, BlockPos corner1, BlockPos corner2) {
        this(player, corner1, corner2, false);
    }

    /**
     * @param coordinated when true, the cuboid enrolls in AreaMineCoordinator:
     *        several bots divide it into territories and hand off their area
     *        when they run out of tools.
     */
    public AreaMineProcess(EntityPlayerMPFake player, BlockPos corner1, BlockPos corner2, boolean coordinated) {
        this.player = player;
        // Coordinated jobs snap to the shared, normalized bounds so every
        // bot's territory math agrees on the cuboid.
        if (coordinated) {
            this.botName = player.getName().getString();
            this.job = AreaMineCoordinator.joinOrCreate(botName, corner1, corner2);
            this.minX = job.minX(); this.minY = job.minY(); this.minZ = job.minZ();
            this.maxX = job.maxX(); this.maxY = job.maxY(); this.maxZ = job.maxZ();
        } else {
            this.botName = null;
            this.job = null;
            this.minX = Math.min(corner1.getX(), corner2.getX());
            this.minY = Math.min(corner1.getY(), corner2.getY());
            this.minZ = Math.min(corner1.getZ(), corner2.getZ());
            this.maxX = Math.max(corner1.getX(), corner2.getX());
            this.maxY = Math.max(corner1.getY(), corner2.getY());
            this.maxZ = Math.max(corner1.getZ(), corner2.getZ());
        }
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    targets.add(new BlockPos(x, y, z));
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        if (job != null) {
            AreaMineCoordinator.update(job, botName, player.blockPosition());
            // Periodically check the tools: without a usable one this bot
            // hands its territory to the other workers instead of stalling here.
            if (++toolCheck >= 20) {
                toolCheck = 0;
                if (!hasUsableTool()) {
                    BotUtils.broadcast(player,
                        "§c[Möbius Automata] §7Out of mining tools — handing off my area.");
                    AreaMineCoordinator.leave(job, botName);
                    done = true;
                    return;
                }
            }
        }

        tickStuck(ap);

        switch (phase) {
            case NEXT     -> tickNext(world, ap);
            case NAVIGATE -> tickNavigate(world, ap);
            case BREAK    -> tickBreak(world, ap);
            case PICKUP   -> tickPickup(world, ap);
            case STORE_ITEMS -> tickStoreItems(world);
            case CLEANUP  -> tickCleanup(world, ap);
            default       -> {}
        }
    }

    private void tickStuck(EntityPlayerActionPack ap) {
        BlockPos cur = player.blockPosition();
        if (lastPos != null && lastPos.equals(cur)) noMove++;
        else { lastPos = cur; noMove = 0; }
        // The stuck check applies only while choosing, walking or cleaning up. Standing still is
        // normal while breaking, picking up or storing, so those phases never count as stuck.
        if (noMove > STUCK_TICKS && (phase == Phase.NEXT || phase == Phase.NAVIGATE || phase == Phase.CLEANUP)) {
            endGoto();
            ap.stopAll();
            // Don't clear targets — just forget the current approach. A target the walk could not
            // move toward is given up, else it would be picked again every cycle.
            if (phase == Phase.NAVIGATE) unreachable.add(current);
            phase = (phase == Phase.CLEANUP) ? Phase.CLEANUP : Phase.NEXT;
            noMove = 0;
        }
    }

    /** Finds and works the next block. */
    private void tickNext(ServerLevel world, EntityPlayerActionPack ap) {
        // Targets that are already air or unbreakable are removed before picking. Blocks cleared
        // by other players or other bots are therefore skipped.
        targets.removeIf(p -> !needsWork(world, p));
        if (targets.isEmpty()) {
            // Rescan the whole cuboid before moving on to cleanup; keep
            // working if any solid block remains.
            if (rescanForWork(world)) return;
            phase = Phase.CLEANUP;
            return;
        }
        BlockPos botPos = player.blockPosition();

        boolean hasBlocks = hasPlaceableBlock();
        // Coordinated bots work their own territory first; once a worker is
        // out of reachable local work it helps anywhere rather than idling.
        BlockPos pick = pickTarget(world, botPos, hasBlocks, job != null);
        // The first pass considers only this bot's territory. If that finds nothing, the second
        // pass ignores territory, so the bot helps finish others' blocks instead of going idle.
        if (pick == null && job != null) pick = pickTarget(world, botPos, hasBlocks, false);
        if (pick == null) {
            // No usable targets for this bot (e.g. all remaining liquid and no blocks).
            // Do a final scan before giving up.
            if (rescanForWork(world)) return;
            // Warn when liquid remains that can't be patched without blocks.
            boolean hasWater = false;
            for (BlockPos p : targets) {
                if (world.getBlockState(p).getBlock() instanceof LiquidBlock) {
                    hasWater = true; break;
                }
            }
            if (hasWater && !hasBlocks) {
                BotUtils.broadcast(player, "§c[Möbius Automata] §7Remaining liquid can't be patched — give the bot blocks.");
            }
            phase = Phase.CLEANUP;
            return;
        }

        current = pick;
        handleCurrent(world);
    }

    /** Rebuilds the target list from the world; returns true if a solid block remains. */
    private boolean rescanForWork(ServerLevel world) {
        targets.clear();
        boolean anySolid = false;
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (needsWork(world, p)) {
                        targets.add(p);
                        // Liquid alone does not keep the job running. Without blocks to patch it,
                        // the bot would otherwise rescan forever.
                        if (!isFluid(world, p)) anySolid = true;
                    }
                }
        return anySolid;
    }

    /** Nearest fluid first when blocks are available, then solids top-down outward. */
    private BlockPos pickTarget(ServerLevel world, BlockPos botPos, boolean hasBlocks,
                                boolean responsibleOnly) {
        Predicate<BlockPos> mine = responsibleOnly && job != null
            ? p -> AreaMineCoordinator.isResponsible(job, botName, p)
            : p -> true;
        // Liquid is patched before anything is mined, and only when the bot holds placeable
        // blocks. Nearest liquid by Manhattan distance goes first.
        if (hasBlocks) {
            BlockPos fluid = targets.stream()
                .filter(p -> isFluid(world, p) && mine.test(p))
                .min(Comparator.comparingInt(p -> manhattan(p, botPos)))
                .orElse(null);
            if (fluid != null) return fluid;
        }
        List<BlockPos> solids = targets.stream()
            .filter(p -> !isFluid(world, p) && mine.test(p)).toList();
        if (solids.isEmpty()) return null;
        int top = Integer.MIN_VALUE;
        for (BlockPos p : solids) if (p.getY() > top) top = p.getY();
        int topY = top;
        return solids.stream()
            .min(Comparator.comparingInt(p -> (topY - p.getY()) * 4
                + Math.abs(p.getX() - botPos.getX()) + Math.abs(p.getZ() - botPos.getZ())))
            .orElse(null);
    }

    private void handleCurrent(ServerLevel world) {
        if (isFluid(world, current)) {
            // Placing a block does not confirm the liquid is gone. The next tick checks the cell
            // again through needsWork.
            if (patchFluid(world, current)) return; // placed a block; re-evaluate next tick
            approach(current);                      // nothing placed: move closer
            return;
        }
        if (inReach(current)) {
            afterBreak = Phase.NEXT;
            startBreak(world);
        } else {
            approach(current);
        }
    }

    private void approach(BlockPos target) {
        endGoto();
        BlockPos stand = findStandPosition(world(), target);
        // The stand spot itself is the goal: only there is the block sure to be in reach.
        gotoProcess = (stand != null) ? new GotoProcess(player, stand, 0) : new GotoProcess(player, target, 1);
        phase = Phase.NAVIGATE;
    }

    private void tickNavigate(ServerLevel world, EntityPlayerActionPack ap) {
        if (current == null || !needsWork(world, current)) {
            endGoto();
            phase = Phase.NEXT;
            return;
        }
        if (isFluid(world, current)) {
            // Patch as soon as a placement comes into reach.
            if (patchFluid(world, current)) { endGoto(); phase = Phase.NEXT; return; }
        } else if (inReach(current)) {
            endGoto();
            afterBreak = Phase.NEXT;
            startBreak(world);
            return;
        }
        if (gotoProcess != null && !gotoProcess.isDone()) {
            gotoProcess.tick();
        } else {
            endGoto();
            // The walker finished or failed without bringing the target into reach. The target
            // stays in the list, and the next pick may choose it again or choose another.
            phase = Phase.NEXT; // approach failed — drop the target, next cycle retries
        }
    }

    private void startBreak(ServerLevel world) {
        BotUtils.selectBestMiningTool(player, world.getBlockState(current));
        BlockState state = world.getBlockState(current);
        float hardness = state.getDestroySpeed(world, current);
        float speed = BotUtils.bestMiningSpeed(player, state);
        // Block hardness is converted to ticks at 20 per second, rounded up and never below 1. For
        // example, hardness 3.0 at mining speed 8.0 gives ceil(0.375 * 20) = 8 ticks. Hardness 0
        // or less breaks in a single tick, so speed is never divided into it.
        breakDuration = hardness <= 0 ? 1 : Math.max(1, (int) Math.ceil((hardness / speed) * 20f));
        breakTick = 0;
        breakStartSent = false;
        phase = Phase.BREAK;
    }

    private void tickBreak(ServerLevel world, EntityPlayerActionPack ap) {
        // The block being air is the signal that the break has finished. The STOP action alone
        // does not move on to pickup or storage. This check does, once the world shows the block
        // gone.
        if (world.getBlockState(current).isAir()) {
            // A block that turns to air can end the job via cleanup. Resetting the counter here
            // keeps the stuck detector from firing right after a long break spent standing still.
            noMove = 0; // a finished break is progress, not being stuck
            // Breaking a scaffold block returns straight to cleanup, skipping pickup and storage.
            if (afterBreak == Phase.CLEANUP) { phase = Phase.CLEANUP; return; }
            // After breaking, store items or pick them up if configured.
            if (storagePos != null && isInventoryFull()) {
                phase = Phase.STORE_ITEMS;
                storeTick = 0;
                storeChests = null;
            } else if (pickMineItems) {
                phase = Phase.PICKUP;
                pickupTicks = 0;
                pickupGoto = null;
            } else {
                phase = Phase.NEXT;
            }
            return;
        }

        Vec3 eyePos = player.getEyePosition();
        Vec3 toBlock = Vec3.atCenterOf(current).subtract(eyePos);
        double dh = Math.sqrt(toBlock.x * toBlock.x + toBlock.z * toBlock.z);
        // The bot turns to face the block center, using yaw from atan2(-dx, dz) and pitch from the
        // vertical angle, so the break happens from where the bot is looking. Forward motion and
        // sprinting are stopped so the bot does not walk away mid-break.
        player.setYRot((float) Math.toDegrees(Math.atan2(-toBlock.x, toBlock.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(toBlock.y, dh)));
        ap.setForward(0f);
        ap.setSprinting(false);

        ServerPlayerGameMode gameMode = player.gameMode;
        // START is sent only once per block. After that, ticks are only counted until the computed
        // duration is reached, and then STOP is sent with the elapsed tick count.
        if (!breakStartSent) {
            gameMode.handleBlockBreakAction(current, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                Direction.UP, 384, 0);
            breakStartSent = true;
        }
        breakTick++;
        if (breakTick >= breakDuration) {
            gameMode.handleBlockBreakAction(current, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                Direction.UP, 384, breakTick);
            if (world.getBlockState(current).isAir()) tickBreak(world, ap); // broken at STOP: the check above
            else phase = (afterBreak == Phase.CLEANUP) ? Phase.CLEANUP : Phase.NEXT;
        }
    }

    private void tickCleanup(ServerLevel world, EntityPlayerActionPack ap) {
        // Entries already broken, or lying inside the cuboid, are dropped first. Cleanup ends once
        // nothing outside the cuboid is left.
        scaffolding.removeIf(b -> world.getBlockState(b).isAir() || !outsideCuboid(b));
        if (scaffolding.isEmpty()) {
            finishJob(job != null ? "§c[Möbius Automata] §7Area mine complete!" : null);
            return;
        }
        BlockPos botPos = player.blockPosition();
        current = scaffolding.stream()
            .min(Comparator.comparingInt(b -> manhattan(b, botPos)))
            .orElse(null);
        if (current == null) { finishJob(job != null ? "§c[Möbius Automata] §7Area mine complete!" : null); return; }
        if (inReach(current)) {
            endGoto();
            cleanupTicks = 0;
            afterBreak = Phase.CLEANUP;
            startBreak(world);
            return;
        }
        if (gotoProcess == null || gotoProcess.isDone()) {
            endGoto();
            gotoProcess = new GotoProcess(player, current, 1);
        }
        // About 20 seconds at 20 ticks per second without reaching one scaffold block abandons it,
        // so cleanup cannot loop forever. The counter resets when a break begins or a block is
        // given up; a new walk keeps it, since the stuck check ends walks every few seconds.
        if (++cleanupTicks > 400) { scaffolding.remove(current); endGoto(); cleanupTicks = 0; return; } // give up on it
        gotoProcess.tick();
    }

    private void finishJob(String msg) {
        if (job != null) AreaMineCoordinator.leave(job, botName);
        if (msg != null) BotUtils.broadcast(player, msg);
        done = true;
    }

    // ── liquid handling ──────────────────────────────────────────────────

    /**
     * Places a solid block into a fluid.
     * Aims at an actual solid neighbor's face that points at the target, so
     * the hit is valid.
     */
    private boolean patchFluid(ServerLevel world, BlockPos p) {
        int slot = findPlaceableSlotAnywhere();
        if (slot < 0) return false; // no blocks
        Vec3 eye = player.getEyePosition();
        // Only solid neighbors are used. The hit goes on the neighbor face that points back at the
        // liquid cell, so the placed block lands inside that cell.
        for (Direction d : Direction.values()) {
            BlockPos n = p.relative(d);
            if (!MovementHelper.isSolid(world, n)) continue;
            Direction face = d.getOpposite();
            // The face center is the neighbor's center moved half a block along the face normal.
            Vec3 hitVec = Vec3.atCenterOf(n).add(face.getUnitVec3().scale(0.5));
            // Neighbors whose face is beyond reach are skipped, and another neighbor is tried.
            if (eye.distanceToSqr(hitVec) > REACH_SQ) continue;

            player.getInventory().setSelectedSlot(slot);
            Vec3 to = hitVec.subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            BlockHitResult hit = new BlockHitResult(hitVec, face, n, false);
            player.gameMode.useItemOn(player, world, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            return true;
        }
        return false;
    }

    private boolean hasUsableTool() {
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.isEmpty() || !s.has(DataComponents.TOOL)) continue;
            // A tool counts as usable if it cannot take damage, or if it has more than
            // TOOL_MIN_DURA uses left. A pickaxe with 10 or fewer remaining uses does not count.
            if (!s.isDamageableItem()
                || (s.getMaxDamage() - s.getDamageValue()) > TOOL_MIN_DURA) return true;
        }
        return false;
    }

    /** Non-moving: does the inventory hold a placeable block? */
    private boolean hasPlaceableBlock() {
        Inventory inv = player.getInventory();
        for (int i = 0; i < 36; i++) if (MovementHelper.isPlaceableStack(inv.getItem(i))) return true;
        return false;
    }

    private int findPlaceableSlotAnywhere() {
        Inventory inv = player.getInventory();
        // Hotbar slots 0-8 are used as they are.
        for (int i = 0; i < 9; i++) if (MovementHelper.isPlaceableStack(inv.getItem(i))) return i;
        // A block stack from the main inventory, slots 9-35, is swapped into hotbar slot 0.
        // Whatever was in slot 0 goes to the freed slot.
        for (int i = 9; i < 36; i++) {
            if (MovementHelper.isPlaceableStack(inv.getItem(i))) {
                ItemStack block = inv.getItem(i).copy();
                ItemStack old = inv.getItem(0).copy();
                inv.setItem(0, block);
                inv.setItem(i, old.isEmpty() ? ItemStack.EMPTY : old);
                return 0;
            }
        }
        return -1;
    }

    // ── helpers ──────────────────────────────────────────────────────────

    /** Air, unbreakable and unreachable blocks are skipped (each would stall the job forever). */
    private boolean needsWork(ServerLevel world, BlockPos p) {
        BlockState st = world.getBlockState(p);
        if (st.isAir() || unreachable.contains(p)) return false;
        // Liquid is not skipped for its destroy speed, because it is patched rather than mined.
        if (st.getBlock() instanceof LiquidBlock) return true; // liquids need patching
        // Negative destroy speed marks an unbreakable block, such as bedrock.
        return st.getDestroySpeed(world, p) >= 0;
    }

    /** Liquid sources/flow — cells that get patched instead of broken. */
    private boolean isFluid(ServerLevel world, BlockPos p) {
        Block b = world.getBlockState(p).getBlock();
        return b instanceof LiquidBlock;
    }

    private boolean inReach(BlockPos p) {
        return player.getEyePosition().distanceToSqr(Vec3.atCenterOf(p)) <= REACH_SQ;
    }

    private boolean outsideCuboid(BlockPos p) {
        return p.getX() < minX || p.getX() > maxX
            || p.getY() < minY || p.getY() > maxY
            || p.getZ() < minZ || p.getZ() > maxZ;
    }

    private static int manhattan(BlockPos a, BlockPos b) {
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY()) + Math.abs(a.getZ() - b.getZ());
    }

    private ServerLevel world() { return player.level(); }

    private void endGoto() {
        if (gotoProcess != null) {
            // Blocks the walker placed outside the cuboid are recorded before it is cancelled.
            // Only these become scaffolding for later removal, because blocks inside the cuboid
            // are mined anyway as targets.
            for (BlockPos b : gotoProcess.getPlacedBlocks()) if (outsideCuboid(b)) scaffolding.add(b);
            gotoProcess.cancel();
            gotoProcess = null;
        }
    }

    private BlockPos findStandPosition(ServerLevel world, BlockPos block) {
        BlockPos botPos = player.blockPosition();
        // This compares squared distances. The eye must be within 3 blocks of the block center,
        // which is tighter than REACH, so standing there leaves some margin.
        double standReach = 9.0; // 3²
        BlockPos best = null, bestNoLos = null;
        double bestS = Double.MAX_VALUE, bestNoLosS = Double.MAX_VALUE;

        // Standing spots are searched within ±3 horizontally and ±2 vertically around the block.
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos s = block.offset(dx, dy, dz);
                    if (!MovementHelper.canStandAt(world, s)) continue;
                    // 1.62 is the standing player's eye height above the feet.
                    Vec3 eye = Vec3.atLowerCornerOf(s).add(0.5, 1.62, 0.5);
                    if (eye.distanceToSqr(Vec3.atCenterOf(block)) > standReach) continue;
                    double d = botPos.distSqr(s);
                    if (hasLineOfSight(world, eye, block)) {
                        if (d < bestS) { bestS = d; best = s; }
                    } else if (d < bestNoLosS) { bestNoLosS = d; bestNoLos = s; }
                }
        // The nearest spot with a clear view is preferred. Otherwise the nearest spot without one
        // is used, and null means no spot was found at all, in which case approach walks to the
        // block itself.
        return (best != null) ? best : bestNoLos;
    }

    private boolean hasLineOfSight(ServerLevel world, Vec3 eye, BlockPos target) {
        BlockHitResult hit = world.clip(new ClipContext(
            eye, Vec3.atCenterOf(target),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A clear ray, or a ray whose first hit is the target itself, counts as line of sight.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
    }

    // ── item pickup after mining ─────────────────────────────────────────

    private GotoProcess pickupGoto = null;
    private int pickupTicks = 0;
    private int pickupTarget = -1;
    private static final int PICKUP_RADIUS = 8;
    private static final int PICKUP_WAIT = 80; // 4 seconds max

    private void tickPickup(ServerLevel world, EntityPlayerActionPack ap) {
        Vec3 pos = player.position();
        AABB box = new AABB(
            pos.x - PICKUP_RADIUS, pos.y - PICKUP_RADIUS, pos.z - PICKUP_RADIUS,
            pos.x + PICKUP_RADIUS, pos.y + PICKUP_RADIUS, pos.z + PICKUP_RADIUS);
        List<ItemEntity> items =
            world.getEntities(EntityTypes.ITEM, box,
                e -> !e.hasPickUpDelay()); // skip items that can't be picked up yet

        pickupTicks++;
        // The phase ends when no collectable item is in range or after PICKUP_WAIT ticks,
        // whichever comes first.
        if (items.isEmpty() || pickupTicks > PICKUP_WAIT) {
            // No items reachable or timeout — move on.
            if (pickupGoto != null) { pickupGoto.cancel(); pickupGoto = null; }
            pickupTicks = 0; pickupTarget = -1;
            // After picking up, check if we should store items.
            phase = (storagePos != null && isInventoryFull()) ? Phase.STORE_ITEMS : Phase.NEXT;
            return;
        }

        // Navigate to the nearest item.
        ItemEntity nearest = items.stream()
            .min(Comparator.comparingDouble(e -> e.position().distanceToSqr(pos)))
            .orElse(null);
        if (nearest == null) { phase = Phase.NEXT; return; }

        double distSq = nearest.position().distanceToSqr(pos);
        if (distSq < 2.0) { // close enough — pickup is automatic, just wait
            if (pickupGoto != null && pickupGoto.isDone()) {
                // Once the bot has reached an item, each waiting tick counts 5 extra toward the
                // timeout. The phase then ends well before PICKUP_WAIT runs out.
                pickupTicks += 5; // let it settle, then finish
            }
            return;
        }

        BlockPos itemPos = nearest.blockPosition();
        // A new walk starts only when the nearest item changes, when there is no walker yet, or
        // when the walk finished with the item still more than 2 blocks away.
        if (nearest.getId() != pickupTarget || pickupGoto == null || (pickupGoto.isDone() && distSq > 4.0)) {
            if (pickupGoto != null) pickupGoto.cancel();
            pickupTarget = nearest.getId();
            pickupGoto = new GotoProcess(player, itemPos, 0);
        }
        if (pickupGoto != null && !pickupGoto.isDone()) pickupGoto.tick();
    }

    // ── chest deposit after filling inventory ────────────────────────────

    private GotoProcess storeGoto = null;
    private int storeTick = 0;
    private List<BlockPos> storeChests = null;
    private int storeChestIdx = 0;

    private void tickStoreItems(ServerLevel world) {
        storeTick++;
        if (storeChests == null) {
            storeChests = new ArrayList<>();
            int r = storageRadius;
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++) {
                        BlockPos p = storagePos.offset(x, y, z);
                        String id = BuiltInRegistries.BLOCK
                            .getKey(world.getBlockState(p).getBlock()).getPath();
                        // Storage is matched by block id path: anything containing "chest" or
                        // "shulker_box", or exactly "barrel".
                        if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box"))
                            storeChests.add(p);
                    }
            if (storeChests.isEmpty()) { phase = Phase.NEXT; return; }
            storeChestIdx = 0;
            // Start navigating to the first chest (adjacent to it).
            storeGoto = new GotoProcess(player, storeChests.get(0).relative(Direction.SOUTH), 1);
            return;
        }

        if (storeGoto != null && !storeGoto.isDone()) {
            storeGoto.tick();
            return;
        }
        // The walk's ticks do not count: the chest is opened on the first tick after arrival.
        if (storeGoto != null) { storeGoto = null; storeTick = 0; }

        if (storeChestIdx >= storeChests.size()) {
            // Done with all chests.
            storeChests = null; storeTick = 0;
            phase = Phase.NEXT;
            return;
        }

        BlockPos chestPos = storeChests.get(storeChestIdx);
        // Try to open the chest.
        if (storeTick == 1) {
            Vec3 eye = player.getEyePosition();
            Vec3 to = Vec3.atCenterOf(chestPos).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(chestPos), Direction.UP, chestPos, false);
            player.gameMode.useItemOn(player, world, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            return;
        }
        if (storeTick < 3) return;

        BlockEntity be = world.getBlockEntity(chestPos);
        if (be instanceof Container inv) {
            BotUtils.depositToChest(player, inv);
        }
        if (player.containerMenu != null) player.closeContainer();
        storeChestIdx++;
        // If inventory still full and more chests, navigate to next chest.
        if (isInventoryFull() && storeChestIdx < storeChests.size()) {
            storeGoto = new GotoProcess(player, storeChests.get(storeChestIdx).relative(Direction.SOUTH), 1);
            storeTick = 0;
        } else {
            storeChests = null; storeTick = 0;
            // After storing, go to pickup if enabled.
            phase = pickMineItems ? Phase.PICKUP : Phase.NEXT;
        }
    }

    private boolean isInventoryFull() {
        // Only main inventory slots 0-35 are checked. Armor and offhand slots are not.
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).isEmpty()) return false;
        }
        return true;
    }

    public void cancel() {
        // Leaving the coordinator first hands this bot's territory back to the other workers.
        if (job != null) AreaMineCoordinator.leave(job, botName);
        endGoto();
        if (pickupGoto != null) { pickupGoto.cancel(); pickupGoto = null; }
        if (storeGoto != null) { storeGoto.cancel(); storeGoto = null; }
        done = true;
    }

    public boolean isDone()   { return done; }
    public void    updatePlayer(EntityPlayerMPFake p) { this.player = p; }
    public boolean isBreaking() { return phase == Phase.BREAK; }
    public int remaining()    { return targets.size(); }
}

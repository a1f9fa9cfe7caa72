/*
 * Drives a Carpet fake player to build a schematic at a world origin as a tick-driven state
 * machine that handles one horizontal layer at a time. tick runs the current phase. NEXT_LAYER
 * scans a layer into blocks to place and foreign blocks to remove. BUILD_LAYER places blocks and
 * CLEAR_LAYER breaks foreign ones, DEFERRED retries blocks that could not survive, and CLEANUP
 * clears foreign blocks in and above the footprint. In survival, a shortage diverts through
 * NEED_MATERIALS, NAVIGATE_STORAGE and LOOT_STORAGE to pull items from containers, then back to
 * NEXT_LAYER to rescan the same layer. Navigation and mining are delegated to GotoProcess and
 * AreaMineProcess jobs held in fields, and the anti-stuck timer together with markProgress decides
 * whether navigation may break schematic blocks.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mobius.bcb.BotUtils;
import mobius.bcb.LitematicReader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Once done or failed is set, tick returns at once and nothing clears either flag, so a new run
 * needs a new instance.
 */
public class BuildProcess {

    /**
     * Per-axis half-size of the box around the player's block position in which findPlacement
     * looks for targets; a block 5 away on any axis is skipped even when it is within reach.
     */
    private static final int   SCAN_RADIUS    = 4;
    /**
     * Distance in blocks from the eye to a block centre; it is always compared squared (20.25), so
     * no square root is taken.
     */
    private static final double REACH          = 4.5;
    /**
     * Ticks skipped after each placement: 2 counts down to 1 and then 0 on the next two ticks, so
     * at most one placement happens every third tick.
     */
    private static final int    PLACE_COOLDOWN = 2;

    private final EntityPlayerMPFake  player;
    private final LitematicReader.Schematic schematic;
    /**
     * Every world position in this class is this origin plus a schematic-relative position.
     */
    private final BlockPos            origin;
    /**
     * Centre of the container search cube; when it is null, a survival layer that lacks materials
     * fails the run.
     */
    private final BlockPos            storageCenter;
    private final int                 storageRadius;
    /**
     * World positions of every schematic entry; used to tell schematic positions from foreign
     * blocks and passed to navigation as positions it must not break.
     */
    private final Set<BlockPos>       schematicSet;
    /**
     * World Ys sorted ascending without duplicates, visited one at a time through layerIndex.
     */
    private final List<Integer>       layerYs;
    private final int schemW, schemH, schemL;

    /**
     * tick runs exactly one handler per call, and each handler sets the phase the next tick will
     * run.
     */
    private enum Phase {
        NEXT_LAYER,
        BUILD_LAYER,   // place only missing blocks in current layer
        CLEAR_LAYER,   // remove all foreign blocks in current layer (down to air)
        DEFERRED,   // blocks without support postponed until all layers are done
        NEED_MATERIALS,
        NAVIGATE_STORAGE,
        LOOT_STORAGE,
        RETURN_TO_BUILD,
        CLEANUP,
        DONE
    }

    /**
     * The build starts by scanning the first layer.
     */
    private Phase   phase       = Phase.NEXT_LAYER;
    private boolean done        = false;
    private boolean failed      = false;
    private int     layerIndex  = 0;
    /**
     * Y of the layer last scanned by tickNextLayer, and MIN_VALUE before the first scan;
     * findPlacement accepts only targets at this Y.
     */
    private int     currentLayerY = Integer.MIN_VALUE;

    // Sublists
    private List<BlockPos> layerRemaining = new ArrayList<>();
    /**
     * layerRemaining holds the current layer's schematic positions still to place; layerToRemove
     * holds non-schematic, non-air positions in the layer's footprint. Both are rebuilt on every
     * NEXT_LAYER pass.
     */
    private List<BlockPos> layerToRemove  = new ArrayList<>();

    private int placeCooldown = 0;

    // Subprocesses
    private AreaMineProcess breakProcess = null;
    /**
     * At most one mining job and one navigation job exist at a time; the phase handlers replace
     * them or set them to null as goals change, and tick them themselves.
     */
    private GotoProcess     gotoProcess  = null;

    // Goal tracking (avoids resetting goto every tick)
    private BlockPos  currentGoal = null;

    // Anti-stuck: if the bot doesn't move for too long while building, the
    // navigation is reset and schematic blocks may be broken to free a path.
    private int       stuckTimer  = 0;
    /**
     * Position that movement is measured from; it moves after more than 2 blocks of horizontal
     * travel, during active mining, or when the stuck trigger fires.
     */
    private BlockPos  stuckAnchor = null;
    /**
     * Set by tickBuildStuck and cleared by markProgress; while it is true, navForbidden returns an
     * empty set.
     */
    private boolean   relaxBreak  = false;   // allow breaking schematic blocks

    // Materials
    private Map<Block, Integer> neededBlocks = new LinkedHashMap<>();
    /**
     * Containers found around storageCenter in scan order (x, then y, then z), visited in turn
     * through chestIndex.
     */
    private List<BlockPos>      storageChests = new ArrayList<>();
    private int                 chestIndex    = 0;
    /**
     * Counts ticks since arriving at the current container: tick 1 opens it and tick 3 transfers
     * items.
     */
    private int                 storageTick   = 0;  // ticks waiting on screen

    /**
     * Only precomputes the world-space schematic set and the list of layer Ys; the world is not
     * read here, so all scanning happens in the tick handlers.
     */
    public BuildProcess(EntityPlayerMPFake player, LitematicReader.Schematic schematic,
                        BlockPos origin, BlockPos storageCenter, int storageRadius) {
        this.player        = player;
        this.schematic     = schematic;
        this.origin        = origin;
        this.storageCenter = storageCenter;
        this.storageRadius = storageRadius;

        this.schematicSet = new HashSet<>();
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            schematicSet.add(origin.offset(b.pos()));

        // Bounding-box sizes, used to scan footprints for foreign blocks.
        this.schemW = schematic.widthX;
        this.schemH = schematic.heightY;
        this.schemL = schematic.lengthZ;

        // Collect schematic Ys plus the full column (H floors) so that
        // wrong blocks outside the exact Y range are also cleared.
        Set<Integer> ys = new TreeSet<>();
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            ys.add(origin.getY() + b.pos().getY());
        // Sorted bottom-up; for example, origin Y 64 and height 3 give 64, 65 and 66 even if only
        // 64 holds schematic blocks, so empty floors are still scanned for foreign blocks.
        for (int y = 0; y < schemH; y++)
            ys.add(origin.getY() + y);

        this.layerYs = new ArrayList<>(ys);
    }

    // ─── Main tick ────────────────────────────────────────────────────────────

    public void tick() {
        // In a terminal state nothing is ticked, including any running sub-job.
        if (done || failed) return;
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        // Anti-stuck: only active while actively building.
        if (phase == Phase.BUILD_LAYER || phase == Phase.CLEAR_LAYER || phase == Phase.CLEANUP) {
            tickBuildStuck();
        }

        // DONE and any unhandled phase fall through to an empty default.
        switch (phase) {
            case NEXT_LAYER        -> tickNextLayer(world);
            case BUILD_LAYER       -> tickBuildLayer(world, ap);
            case CLEAR_LAYER       -> tickClearLayer(world, ap);
            case DEFERRED          -> tickDeferred(world, ap);
            case NEED_MATERIALS    -> tickNeedMaterials(world);
            case NAVIGATE_STORAGE  -> tickNavigateStorage(world, ap);
            case LOOT_STORAGE      -> tickLootStorage(world);
            case RETURN_TO_BUILD   -> tickReturnToBuild(world, ap);
            case CLEANUP           -> tickCleanup(world);
            default                -> { }
        }
    }

    // ─── Layer management ─────────────────────────────────────────────────────

    private void tickNextLayer(ServerLevel world) {
        // After the last layer, go to DEFERRED if anything was postponed, otherwise straight to
        // CLEANUP; navigation is cancelled so the next phase starts with a fresh goal.
        if (layerIndex >= layerYs.size()) {
            phase = deferred.isEmpty() ? Phase.CLEANUP : Phase.DEFERRED;
            currentGoal = null;
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
            return;
        }
        // layerIndex advances only when a layer has nothing left to place or remove, so after a
        // materials trip the same layer is scanned again.
        currentLayerY = layerYs.get(layerIndex);

        // Blocks to place (missing from the world)
        layerRemaining.clear();
        for (LitematicReader.SchematicBlock b : schematic.blocks) {
            int worldY = origin.getY() + b.pos().getY();
            if (worldY != currentLayerY) continue;
            BlockPos wp = origin.offset(b.pos());
            // Already correct → skip (complement mode, never overwrite existing blocks); so is a
            // solid block of another type, which is never placed over nor broken
            BlockState cur = world.getBlockState(wp);
            if (!isCorrectlyPlaced(world, wp) && (cur.isAir() || cur.canBeReplaced())) layerRemaining.add(wp);
        }

        // Blocks to remove: only foreign blocks (not part of schematic).
        // Blocks at schematic positions are never broken here.
        layerToRemove.clear();
        // The scan covers the whole W×L footprint at this Y, not just listed positions; with
        // origin (100,64,200) and layer Y 65 it runs from (100,65,200) to (100+W-1,65,200+L-1).
        for (int x = 0; x < schemW; x++) {
            for (int z = 0; z < schemL; z++) {
                BlockPos wp = origin.offset(x, currentLayerY - origin.getY(), z);
                if (!schematicSet.contains(wp) && !world.getBlockState(wp).isAir())
                    layerToRemove.add(wp);
            }
        }

        // When there is nothing to do the handler stays in NEXT_LAYER, so each empty layer costs
        // one tick.
        if (layerRemaining.isEmpty() && layerToRemove.isEmpty()) {
            layerIndex++;
            return;
        }

        // Compute remaining materials for this layer (only checked in survival mode)
        computeNeededForLayer(world);
        // Creative skips the shortage check even when neededBlocks is non-empty; in survival any
        // shortage diverts to storage, or fails the run when no storage centre was given.
        if (!isCreative() && !neededBlocks.isEmpty()) {
            if (storageCenter == null) {
                BotUtils.broadcast(player,
                    "§c[Möbius Automata] §7Missing materials, no storage.");
                failed = true;
                return;
            }
            // layerIndex is left unchanged, so after looting NEXT_LAYER rescans this layer and
            // recomputes what is still missing.
            phase = Phase.NEED_MATERIALS;
        } else {
            phase = Phase.BUILD_LAYER;
            currentGoal = null;
        }
    }

    /** Builds the current layer, picking ONE block at a time. */
    private void tickBuildLayer(ServerLevel world, EntityPlayerActionPack ap) {
        // Positions filled since the last tick, by the bot or otherwise, are dropped first, so the
        // support check and the choice of nearest target see only open work.
        layerRemaining.removeIf(wp -> isCorrectlyPlaced(world, wp));

        // If no remaining block of this layer can survive in place yet, push
        // the whole layer to the deferred queue; it is retried after all
        // layers are done.
        if (!layerRemaining.isEmpty()
                && layerRemaining.stream().noneMatch(
                        wp -> hasSupport(world, wp, getSchematicBlock(wp)))) {
            // All-or-nothing: while even one remaining block can survive, none are deferred, so
            // unsupported blocks stay in the list and can gain support as their neighbours are
            // placed.
            deferred.addAll(layerRemaining);
            layerRemaining.clear();
        }

        // With nothing left to place, the same layer moves on to removing foreign blocks.
        if (layerRemaining.isEmpty()) {
            phase = Phase.CLEAR_LAYER;
            currentGoal = null;
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
            return;
        }

        // Place if cooldown expired
        if (placeCooldown > 0) {
            placeCooldown--;
        } else {
            // Returns the first eligible position in list order, not the nearest; on null nothing
            // is placeable from here this tick, and the cooldown restarts only after an actual
            // placement.
            Placement p = findPlacement(world);
            if (p != null) {
                doPlace(world, p);
                placeCooldown = PLACE_COOLDOWN;
            }
        }

        // If bot is inside the nearest block footprint, first move to a clear spot.
        BlockPos nearest = findNearestInList(layerRemaining);
        if (nearest != null && intersectsBot(nearest)) {
            BlockPos aside = dodgeSpot(world, nearest);
            if (!aside.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal  = aside;
                // Before each new navigation job, schematic items are moved out of hotbar slots
                // 0-7.
                protectSchematicBlocksInHotbar();
                gotoProcess = new GotoProcess(player, aside, 0);
                gotoProcess.forbiddenBreak = navForbidden();
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
            return;
        }

        // Movement toward nearest missing block
        if (nearest != null) {
            // When the bot is clear of it, the goal is the position directly above the missing
            // block.
            BlockPos standTarget = nearest.above();
            if (!standTarget.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal  = standTarget;
                protectSchematicBlocksInHotbar();
                gotoProcess = new GotoProcess(player, standTarget, 2);
                gotoProcess.forbiddenBreak = navForbidden();
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }
    }

    /** Removes foreign blocks in the current layer, one at a time. */
    private void tickClearLayer(ServerLevel world, EntityPlayerActionPack ap) {
        // Anything that has become air, by breaking or otherwise, leaves the list; once the list
        // is empty the layer is finished and layerIndex advances.
        layerToRemove.removeIf(pos -> world.getBlockState(pos).isAir());
        if (layerToRemove.isEmpty()) {
            layerIndex++;
            phase = Phase.NEXT_LAYER;
            currentGoal = null;
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
            return;
        }

        // Finish the running break first
        if (breakProcess != null) {
            // A running mining job takes the whole tick; when it finishes, the break counts as
            // progress, which resets the stuck timer and relaxBreak.
            if (!breakProcess.isDone()) { breakProcess.tick(); return; }
            breakProcess = null;
            markProgress();
        }

        // In creative, break the first block in reach instantly
        Vec3 eyePos = player.getEyePosition();
        // Takes the first in-reach block in list order (x-major, then z), not the nearest one.
        for (BlockPos wp : layerToRemove) {
            if (world.getBlockState(wp).isAir()) continue;
            if (eyePos.distanceToSqr(Vec3.atCenterOf(wp)) <= REACH * REACH) {
                if (isCreative()) {
                    // Passing false drops nothing; breaking is instant in creative, so no job is
                    // kept.
                    world.destroyBlock(wp, false);
                    markProgress();
                } else {
                    // A one-block mining area from wp to wp, ticked at once so the work starts
                    // this tick.
                    breakProcess = new AreaMineProcess(player, wp, wp);
                    breakProcess.tick();
                }
                return;
            }
        }

        // Navigation to the nearest foreign block
        BlockPos nearest = findNearestInList(layerToRemove);
        // Here the goal is the foreign block's own position, and the hotbar is not rearranged
        // first.
        if (nearest != null) {
            if (!nearest.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = nearest;
                gotoProcess = new GotoProcess(player, nearest, 2);
                gotoProcess.forbiddenBreak = navForbidden();
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }
    }

    // ─── Placement ───────────────────────────────────────────────────────────

    private record Placement(BlockPos targetPos, BlockState state) {}

    /**
     * Walks layerRemaining in order and returns the first position that passes every filter. It
     * must be still wrong, at the current layer Y, within SCAN_RADIUS on each axis, non-air in the
     * schematic, clear of the bot, able to survive, in stock in survival, within reach, and
     * currently air or replaceable.
     */
    private Placement findPlacement(ServerLevel world) {
        Vec3 eyePos = player.getEyePosition();
        BlockPos center = player.blockPosition();

        for (BlockPos wp : layerRemaining) {
            if (isCorrectlyPlaced(world, wp))          continue;
            if (wp.getY() != currentLayerY)             continue;
            if (Math.abs(wp.getX() - center.getX()) > SCAN_RADIUS) continue;
            if (Math.abs(wp.getZ() - center.getZ()) > SCAN_RADIUS) continue;
            if (Math.abs(wp.getY() - center.getY()) > SCAN_RADIUS) continue;

            BlockState desired = getSchematicBlock(wp);
            if (desired.isAir())                        continue;
            if (intersectsBot(wp))                      continue;
            if (!hasSupport(world, wp, desired))   continue;
            // Creative needs no items; in survival a zero count only skips the block, and no
            // storage trip starts from here.
            if (!isCreative() && countItem(desired.getBlock()) <= 0) continue;
            if (eyePos.distanceToSqr(Vec3.atCenterOf(wp)) > REACH * REACH) continue;

            BlockState cur = world.getBlockState(wp);
            if (!cur.isAir() && !cur.canBeReplaced()) continue;

            return new Placement(wp, desired);
        }
        return null;
    }

    /**
     * Faces the target, then sets the block state directly instead of simulating a right-click, so
     * the game consumes no item; consumeOneBlock removes one matching item instead.
     */
    private void doPlace(ServerLevel world, Placement p) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 to = Vec3.atCenterOf(p.targetPos()).subtract(eyePos);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        // Yaw comes from the horizontal offset: a target straight along +Z gives 0 degrees, and
        // one along +X gives -90.
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        // Negated so that a target below makes the bot look down: offset (0,-1,1) gives
        // atan2(-1,1) = -45, stored as 45.
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));

        // Flag 3 notifies neighbours and sends the change to clients.
        world.setBlock(p.targetPos(), p.state(), 3);
        consumeOneBlock(p.state().getBlock());
        player.swing(InteractionHand.MAIN_HAND);
        markProgress();
    }

    private boolean isCreative() {
        return player.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /**
     * canSurvive decides whether the block can stay at wp given its neighbours; any exception
     * counts as supported, so the block is attempted rather than deferred.
     */
    private boolean hasSupport(ServerLevel world, BlockPos wp, BlockState desired) {
        try {
            return desired.canSurvive(world, wp);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Tests the bot's bounding box against the unit cube of wp; a hit blocks placement there and
     * triggers the dodge movement.
     */
    private boolean intersectsBot(BlockPos wp) {
        return player.getBoundingBox().intersects(
            new AABB(wp.getX(), wp.getY(), wp.getZ(), wp.getX() + 1, wp.getY() + 1, wp.getZ() + 1));
    }

    /**
     * Tries rings at distance 2, 3 and 4 in eight directions (diagonals use r on both axes, so r=2
     * tries (±2,±2)). It returns the first spot outside the schematic with air at it and above it;
     * if all 24 fail, it falls back to three blocks above the target.
     */
    private BlockPos dodgeSpot(ServerLevel world, BlockPos from) {
        for (int r = 2; r <= 4; r++) {
            for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,-1},{1,-1},{-1,1}}) {
                BlockPos c = from.offset(d[0]*r, 0, d[1]*r);
                if (!schematicSet.contains(c) && !schematicSet.contains(c.above())
                        && world.getBlockState(c).isAir() && world.getBlockState(c.above()).isAir())
                    return c;
            }
        }
        return from.above(3);
    }

    // ─── Deferred: blocks without support ────────────────────────────────────
    // Blocks that can't survive in place yet get postponed; they are retried
    // once all layers have been processed.

    private final LinkedHashSet<BlockPos> deferred = new LinkedHashSet<>();
    /**
     * The deferred set keeps insertion order without duplicates, so a position deferred twice is
     * tried once, in the order layers added it.
     */
    private int deferredIdle = 0;   // ticks with nothing placeable

    /**
     * deferredIdle resets whenever a deferred block turns out placed or is placed here; otherwise
     * it grows every tick, including ticks spent walking.
     */
    private void tickDeferred(ServerLevel world, EntityPlayerActionPack ap) {
        int before = deferred.size();
        deferred.removeIf(pos -> isCorrectlyPlaced(world, pos));
        if (deferred.size() != before) deferredIdle = 0;
        if (deferred.isEmpty()) {
            phase = Phase.CLEANUP;
            currentGoal = null;
            return;
        }

        // Try to place one deferred block that can survive now
        if (placeCooldown > 0) {
            placeCooldown--;
        } else {
            Vec3 eyePos = player.getEyePosition();
            // Same filters as findPlacement but without the layer Y and the scan box, so any
            // deferred block in reach can be placed whatever its layer.
            for (BlockPos wp : deferred) {
                BlockState desired = getSchematicBlock(wp);
                if (desired.isAir()) continue;
                if (intersectsBot(wp)) continue;
                if (!hasSupport(world, wp, desired)) continue;
                if (!isCreative() && countItem(desired.getBlock()) <= 0) continue;
                if (eyePos.distanceToSqr(Vec3.atCenterOf(wp)) > REACH * REACH) continue;
                BlockState cur = world.getBlockState(wp);
                if (!cur.isAir() && !cur.canBeReplaced()) continue;
                doPlace(world, new Placement(wp, desired));
                placeCooldown = PLACE_COOLDOWN;
                deferredIdle = 0;
                return;
            }
        }

        // Navigate to the nearest deferred block
        BlockPos nearest = findNearestInList(new ArrayList<>(deferred));
        if (nearest != null) {
            // If the bot stands inside the target it steps aside as in BUILD_LAYER; otherwise it
            // heads to the position above the block.
            BlockPos standTarget = intersectsBot(nearest) ? dodgeSpot(world, nearest) : nearest.above();
            if (!standTarget.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = standTarget;
                protectSchematicBlocksInHotbar();
                gotoProcess = new GotoProcess(player, standTarget, 2);
                gotoProcess.forbiddenBreak = navForbidden();
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }

        // 20 * 30 ticks is 30 seconds at the normal 20 ticks per second with no progress; the
        // remaining blocks are dropped with a message and cleanup begins.
        if (++deferredIdle > 20 * 30) {
            BotUtils.broadcast(player, "§e[Moebius Automata] §7" + deferred.size()
                + " block(s) have no support in the schematic - skipped.");
            deferred.clear();
            phase = Phase.CLEANUP;
        }
    }

    /**
     * Shrinks the first stack in slots 0-35 whose item places this block; if none matches, as in
     * creative with no such item, nothing changes.
     */
    private void consumeOneBlock(Block block) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && Block.byItem(s.getItem()) == block) {
                s.shrink(1);
                if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    // ─── Cleanup ──────────────────────────────────────────────────────────────

    private List<BlockPos> cleanupList = null;

    /**
     * The list is built once on first entry, covering the footprint from the origin Y up to 10
     * blocks above the schematic height (for height 5, offsets 0 to 14); later ticks only prune
     * it.
     */
    private void tickCleanup(ServerLevel world) {
        if (cleanupList == null) {
            cleanupList = new ArrayList<>();
            for (int x = 0; x < schemW; x++)
                for (int y = 0; y < schemH + 10; y++)
                    for (int z = 0; z < schemL; z++) {
                        BlockPos wp = origin.offset(x, y, z);
                        if (!schematicSet.contains(wp) && !world.getBlockState(wp).isAir())
                            cleanupList.add(wp);
                    }
            if (cleanupList.isEmpty()) {
                BotUtils.broadcast(player, "§c[Möbius Automata] §7Build complete!");
                stopMovement();
                done = true;
                return;
            }
        }

        cleanupList.removeIf(pos -> world.getBlockState(pos).isAir());
        if (cleanupList.isEmpty()) {
            BotUtils.broadcast(player, "§c[Möbius Automata] §7Build complete!");
            stopMovement();
            done = true;
            return;
        }

        if (breakProcess != null) {
            if (!breakProcess.isDone()) { breakProcess.tick(); return; }
            breakProcess = null;
            markProgress();
        }

        Vec3 eyePos = player.getEyePosition();
        for (BlockPos wp : cleanupList) {
            if (world.getBlockState(wp).isAir()) continue;
            if (eyePos.distanceToSqr(Vec3.atCenterOf(wp)) <= REACH * REACH) {
                // Cleanup always mines through AreaMineProcess, even in creative.
                breakProcess = new AreaMineProcess(player, wp, wp);
                breakProcess.tick();
                return;
            }
        }

        BlockPos nearest = findNearestInList(cleanupList);
        if (nearest != null) {
            if (!nearest.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = nearest;
                gotoProcess = new GotoProcess(player, nearest, 2);
                gotoProcess.forbiddenBreak = navForbidden();
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }
    }

    // ─── Materials / storage ─────────────────────────────────────────────────

    private void computeNeededForLayer(ServerLevel world) {
        // Counts, per block type, the remaining positions of this layer that need it, then
        // subtracts the inventory count and drops covered types. For example, 10 stone needed with
        // 4 held leaves 6, while 12 held removes stone.
        neededBlocks.clear();
        for (BlockPos wp : layerRemaining) {
            Block block = getSchematicBlock(wp).getBlock();
            if (block == Blocks.AIR) continue;
            neededBlocks.merge(block, 1, Integer::sum);
        }
        // Subtract what we already have in inventory
        neededBlocks.replaceAll((b, total) -> Math.max(0, total - countItem(b)));
        neededBlocks.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /**
     * The cube of side 2r+1 around storageCenter is rescanned on every entry, so radius 3 checks
     * 343 positions and containers added since the last trip are found.
     */
    private void tickNeedMaterials(ServerLevel world) {
        // Build chest list: ALL chests in the area (no limit)
        storageChests.clear();
        int r = storageRadius;
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    BlockPos p = storageCenter.offset(x, y, z);
                    if (isContainer(world, p)) storageChests.add(p);
                }

        if (storageChests.isEmpty()) {
            BotUtils.broadcast(player, "§c[Möbius Automata] §7No chests found.");
            failed = true;
            return;
        }

        chestIndex  = 0;
        storageTick = 0;
        // The goal is the block south of the first container; on storage trips navigation never
        // breaks schematic blocks, whatever relaxBreak says.
        gotoProcess = new GotoProcess(player, storageChests.get(0).relative(Direction.SOUTH), 1);
        gotoProcess.forbiddenBreak = schematicSet;
        phase       = Phase.NAVIGATE_STORAGE;
    }

    private void tickNavigateStorage(ServerLevel world, EntityPlayerActionPack ap) {
        // Navigation runs until its job reports done; only then does looting start on the next
        // tick.
        if (gotoProcess != null && !gotoProcess.isDone()) {
            gotoProcess.tick();
            return;
        }
        // Arrived → start looter (will open chest natively on next tick)
        gotoProcess = null;
        storageTick = 0;
        phase = Phase.LOOT_STORAGE;
    }

    private void tickLootStorage(ServerLevel world) {
        storageTick++;

        // Frame 1: open the next chest via native interaction
        // Frame 2+: wait for the screen handler to sync in MC's own tick
        if (neededBlocks.isEmpty()) {
            // When nothing is still needed, including when an earlier container covered
            // everything, the bot leaves for the build.
            phase = Phase.RETURN_TO_BUILD;
            return;
        }

        // Every container has been visited and items are still missing: report, close the screen,
        // stop and fail.
        if (chestIndex >= storageChests.size()) {
            reportMissingMaterials();
            closeChestScreen();
            stopMovement();
            failed = true;   // storage exhausted: stop, don't idle forever
            return;
        }

        BlockPos chestPos = storageChests.get(chestIndex);

        // On the first tick the bot aims at the container centre and uses it with an empty hand on
        // its top face, through the same interaction path as a player's click.
        if (storageTick == 1) {
            // Aim at the chest
            Vec3 eye = player.getEyePosition();
            Vec3 to  = Vec3.atCenterOf(chestPos).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
            // Native interaction (useItemOn can open containers)
            BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(chestPos), Direction.UP, chestPos, false);
            player.gameMode.useItemOn(player, world, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            return;
        }

        // Tick 2 only waits; the transfer happens on tick 3.
        if (storageTick < 3) return;   // wait for MC to open the screen

        // Steal what we need
        BlockEntity be = world.getBlockEntity(chestPos);
        // Items move through the block entity's Container directly, not through the open menu's
        // slots.
        if (be instanceof Container inv) {
            for (int slot = 0; slot < inv.getContainerSize() && !neededBlocks.isEmpty(); slot++) {
                ItemStack stack = inv.getItem(slot);
                if (stack.isEmpty()) continue;
                Block b = Block.byItem(stack.getItem());
                if (b == Blocks.AIR) continue;
                Integer need = neededBlocks.get(b);
                if (need == null) continue;
                int take = Math.min(need, stack.getCount());
                // Items that do not fit in the inventory stay in the chest.
                ItemStack taken = stack.copyWithCount(take);
                // Inventory.add leaves in taken whatever did not fit, so take becomes the count
                // actually moved. For example, with 6 needed, 10 in the slot and room for only 2,
                // taken keeps 4, take is 2, the slot keeps 8 and 4 are still needed.
                player.getInventory().add(taken);
                take -= taken.getCount();
                inv.setItem(slot, stack.copyWithCount(stack.getCount() - take));
                int rem = need - take;
                if (rem <= 0) neededBlocks.remove(b);
                else neededBlocks.put(b, rem);
            }
        }

        // Close screen and go to next chest
        if (player.containerMenu != null) player.closeContainer();
        // chestIndex advances even if nothing was taken. With items and containers left, the bot
        // walks to the next one; otherwise it stays in LOOT_STORAGE, and the next tick either
        // returns to building or reports the shortage.
        chestIndex++;
        if (chestIndex < storageChests.size() && !neededBlocks.isEmpty()) {
            gotoProcess = new GotoProcess(player, storageChests.get(chestIndex).relative(Direction.SOUTH), 1);
            gotoProcess.forbiddenBreak = schematicSet;
            phase = Phase.NAVIGATE_STORAGE;
        }
        // Reset so that the next container, or the next tick here, starts again from tick 1.
        storageTick = 0;
    }

    /**
     * Lets any running navigation finish, then returns to NEXT_LAYER, which rescans the current
     * layer and recomputes materials from the world.
     */
    private void tickReturnToBuild(ServerLevel world, EntityPlayerActionPack ap) {
        if (gotoProcess != null && !gotoProcess.isDone()) {
            gotoProcess.tick();
            return;
        }
        gotoProcess = null;
        phase = Phase.NEXT_LAYER;
    }

    /**
     * Lists each still-missing block as its count and registry path, comma separated, such as "6x
     * stone".
     */
    private void reportMissingMaterials() {
        StringBuilder sb = new StringBuilder("§c[Möbius Automata] §cBuild stopped — storage out of: ");
        boolean first = true;
        for (Map.Entry<Block, Integer> e : neededBlocks.entrySet()) {
            if (!first) sb.append(", ");
            sb.append(e.getValue()).append("x ")
              .append(BuiltInRegistries.BLOCK.getKey(e.getKey()).getPath());
            first = false;
        }
        BotUtils.broadcast(player, sb.toString());
    }

    private void closeChestScreen() {
        if (player.containerMenu != null) player.closeContainer();
    }

    // ─── Utilities ───────────────────────────────────────────────────────────

    private boolean isCorrectlyPlaced(ServerLevel world, BlockPos wp) {
        // Compares only the block type, so a correct block in another state (facing, half and so
        // on) counts as placed; positions outside the schematic expect air.
        return world.getBlockState(wp).is(getSchematicBlock(wp).getBlock());
    }

    /**
     * Each call scans every schematic entry in turn; a position with no entry is treated as air.
     */
    private BlockState getSchematicBlock(BlockPos worldPos) {
        BlockPos rel = worldPos.subtract(origin);
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            if (b.pos().equals(rel)) return b.state();
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * Manhattan distance with the vertical part weighted three times. From (0,64,0), (3,64,0)
     * scores 3 and beats (0,65,1) at 4; an empty list gives null.
     */
    private BlockPos findNearestInList(List<BlockPos> list) {
        BlockPos p = player.blockPosition();
        return list.stream().min(Comparator.comparingInt(wp ->
            Math.abs(wp.getX()-p.getX()) + Math.abs(wp.getZ()-p.getZ())
                + Math.abs(wp.getY()-p.getY()) * 3)).orElse(null);
    }

    /**
     * Sums counts over slots 0-35, the hotbar and main inventory without armour or offhand, for
     * items that place this block.
     */
    private int countItem(Block block) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && Block.byItem(s.getItem()) == block) n += s.getCount();
        }
        return n;
    }

    /**
     * Returns a hotbar slot holding the block. If only the main inventory has it, that stack is
     * swapped into slot 8 and 8 is returned; returns -1 when the block is absent.
     */
    private int findHotbarSlot(Block block) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && Block.byItem(s.getItem()) == block) return i;
        }
        for (int i = 9; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty() && Block.byItem(s.getItem()) == block) {
                ItemStack old = player.getInventory().getItem(8).copy();
                player.getInventory().setItem(8, s.copy());
                player.getInventory().setItem(i, old.isEmpty() ? ItemStack.EMPTY : old);
                return 8;
            }
        }
        return -1;
    }

    /**
     * Matches on the registry path text: any id containing "chest" or "shulker_box", or exactly
     * "barrel", so every chest variant whose id contains "chest" also counts.
     */
    private boolean isContainer(ServerLevel world, BlockPos pos) {
        String id = BuiltInRegistries.BLOCK
            .getKey(world.getBlockState(pos).getBlock()).getPath();
        return id.contains("chest") || id.equals("barrel") || id.contains("shulker_box");
    }

    /**
     * Moves any item in hotbar slots 0-7 that the schematic requires to the
     * first empty main inventory slot (9-35).
     */
    private void protectSchematicBlocksInHotbar() {
        // Slot 8 is left alone, and that is where findHotbarSlot puts a fetched stack; a stack
        // with no free main-inventory slot stays in the hotbar.
        Set<Block> needed = new HashSet<>();
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            needed.add(b.state().getBlock());

        for (int i = 0; i < 8; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.isEmpty() || !needed.contains(Block.byItem(s.getItem()))) continue;
            for (int m = 9; m < 36; m++) {
                if (player.getInventory().getItem(m).isEmpty()) {
                    player.getInventory().setItem(m, s.copy());
                    player.getInventory().setItem(i, ItemStack.EMPTY);
                    break;
                }
            }
        }
    }

    /**
     * Clears the walking and sprint inputs on the action pack and the player, then cancels
     * navigation, so the bot stands still when the run ends or fails.
     */
    private void stopMovement() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0); ap.setStrafing(0);
        ap.setSprinting(false); player.setSprinting(false);
        if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
    }

    // ─── Anti-stuck ──────────────────────────────────────────────────────────
    // Runs only in BUILD_LAYER/CLEAR_LAYER/CLEANUP. Measures horizontal distance
    // moved from an anchor; if it doesn't exceed 2 blocks in ~5s, the navigation
    // is cancelled and `relaxBreak` is enabled, which lets navigation break
    // schematic blocks to clear the path until progress is made again.
    private void tickBuildStuck() {
        // For example, with the anchor at (10,64,10), drifting to (11,64,11) is only about 1.41
        // blocks, so the timer keeps counting; reaching (13,64,10) is 3 blocks and resets it.
        stuckTimer++;
        BlockPos pos = player.blockPosition();
        if (stuckAnchor == null) stuckAnchor = pos;
        double hdx = pos.getX() - stuckAnchor.getX();
        double hdz = pos.getZ() - stuckAnchor.getZ();
        // Only horizontal movement counts. Moving more than 2 blocks from the anchor resets the
        // timer, and so does a mining job breaking its block, which stands still however long it takes.
        if (Math.sqrt(hdx * hdx + hdz * hdz) > 2.0 || (breakProcess != null && breakProcess.isBreaking())) {
            stuckAnchor = pos;
            stuckTimer  = 0;
        }
        // At 20 ticks per second, 100 ticks is about 5 seconds.
        if (stuckTimer > 100) {                // ~5s without real movement
            // The running mining job is dropped as well, and the anchor moves to the current spot
            // so the next 100 ticks are measured afresh.
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
            if (breakProcess != null) breakProcess = null;
            currentGoal   = null;
            relaxBreak    = true;
            stuckTimer    = 0;
            stuckAnchor   = pos;
        }
    }

    // Called when the build makes real progress: reset anti-stuck state.
    private void markProgress() {
        // Only these two are reset; stuckAnchor stays where it is, so movement is still measured
        // from the old anchor.
        stuckTimer  = 0;
        relaxBreak  = false;
    }

    /**
     * While relaxed, navigation gets an empty set and may break schematic blocks; otherwise every
     * schematic position is off limits. Storage trips bypass this and always pass schematicSet.
     */
    private Set<BlockPos> navForbidden() {
        return relaxBreak ? Collections.emptySet() : schematicSet;
    }

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }

    /**
     * The layer number is 1-based and counts every scanned Y, including floors with no schematic
     * blocks.
     */
    public String getProgress() {
        return "Layer " + (layerIndex+1) + "/" + layerYs.size();
    }
}

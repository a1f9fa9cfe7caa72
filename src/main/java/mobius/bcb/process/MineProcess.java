package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds and mines a target block type, then optionally picks up drops,
 * deposits items into nearby storage, and returns to mining.
 *
 * Uses BotUtils.IncrementalScanner for non-blocking scans.
 * Ores are blacklisted after NAV_TIMEOUT ticks to prevent infinite loops.
 */
public class MineProcess {

    private enum Phase {
        /** Actively scanning for target blocks (incremental). */
        SCAN,
        /** Bot is standing at a block, mid-fake-break. */
        BREAK,
        /** Verifying the block was actually broken. */
        CONFIRM,
        /** Collecting nearby item drops. */
        PICKUP,
        /** Depositing inventory into storage chest(s). */
        STORE_ITEMS,
        /** Navigating toward a known target block. */
        NAVIGATE
    }

    private static final float REACH    = 4.5f;
    private static final float REACH_SQ = REACH * REACH;

    private EntityPlayerMPFake player;
    private final Block        targetBlock;
    private final int          targetCount;
    private int                collected = 0;
    private boolean            done      = false;

    private Phase phase = Phase.SCAN;

    // known ore cache
    private final List<BlockPos> known = new ArrayList<>();
    private boolean knownDirty = true;

    // incremental scanner state
    private BotUtils.IncrementalScanner scanner = null;
    private boolean scanFinished = false;

    // current break state
    private BlockPos currentTarget = null;
    private int  breakTick     = 0;
    private int  breakDuration = 0;
    private boolean startSent  = false;

    // --- Navigation ---
    private GotoProcess navGoto  = null;
    private BlockPos    navDest  = null;
    private int         navTick  = 0;
    private static final int NAV_TIMEOUT = 400; // 20 s before blacklisting

    // Blacklisted blocks (too far / unreachable)
    private final Set<BlockPos> blacklist = new HashSet<>();

    // Pickup / storage
    public  boolean  pickMineItems    = false;
    public  BlockPos storagePos       = null;
    public  int      storageRadius    = 0;
    private int      ticksSincePickup = 0;
    private static final int PICKUP_INTERVAL = 200; // 10 s at 20 TPS

    private static final int NEARBY_R = 5;

    // pickup navigation
    private GotoProcess pickupGoto   = null;
    private int         pickupTarget = -1;
    private int         pickupTicks  = 0;

    // storage deposit navigation
    private GotoProcess storeGoto   = null;
    private List<BlockPos> storeChests = null;
    private int storeIdx = 0;

    // stuck-detection for mining
    private int      stuckTicks     = 0;
    private BlockPos stuckLastPos   = null;
    private int      ticksSinceBreak = 0; // ticks since last successful break

    // Full-chest blacklist: chests confirmed full are skipped in future rounds.
    private final Set<BlockPos> fullChests = new HashSet<>();
    // Ticks spent on the current storage chest in STORE_ITEMS.
    private int storeTick = 0;

    public MineProcess(EntityPlayerMPFake player, Block targetBlock, int count) {
        this.player      = player;
        this.targetBlock = targetBlock;
        this.targetCount = count;
    }

    /** Break exactly one specific block. */
    public static MineProcess forPos(EntityPlayerMPFake player, ServerLevel world, BlockPos pos) {
        Block block = world.getBlockState(pos).getBlock();
        MineProcess mp = new MineProcess(player, block, 1);
        mp.startBreak(world, pos);
        mp.phase = Phase.BREAK;
        return mp;
    }

    // -------------------------------------------------------------------------
    // Tick
    // -------------------------------------------------------------------------

    public void tick() {
        if (done) return;
        ServerLevel          world = player.level();
        EntityPlayerActionPack ap  = ((ServerPlayerInterface) player).getActionPack();

        if (collected >= targetCount && phase != Phase.PICKUP) { finish(ap); return; } // the last drops are picked up first
        if (BotUtils.tryEatIfHungry(player, 6)) return; // eating takes priority over mining

        // ── Stuck detector ───────────────────────────────────────────────────
        ticksSinceBreak++;
        {
            BlockPos curPos = player.blockPosition();
            if (stuckLastPos != null && stuckLastPos.equals(curPos)) {
                stuckTicks++;
            } else {
                stuckLastPos = curPos;
                stuckTicks = 0;
            }
            // Trigger if we've been at the SAME position for a long time AND
            // it's been a long time since we last broke a block.
            // Only run this in scanning/breaking/confirming/navigating phases —
            // STORE_ITEMS and PICKUP can legitimately stand still for many ticks
            // while pathfinding or grabbing items/windows. A break stands still for its
            // own duration, so breaking and confirming allow that much longer.
            int stillAllowed = (phase == Phase.BREAK || phase == Phase.CONFIRM) ? 40 + breakDuration : 40;
            if (ticksSinceBreak > 40 && stuckTicks > stillAllowed
                    && (phase == Phase.SCAN || phase == Phase.BREAK
                        || phase == Phase.CONFIRM || phase == Phase.NAVIGATE)) {
                // Blacklist the current target and destination.
                if (currentTarget != null) blacklist.add(currentTarget);
                if (navDest != null)       blacklist.add(navDest);
                currentTarget = null;
                navDest       = null;
                navTick       = 0;
                if (navGoto != null) { navGoto.cancel(); navGoto = null; }
                ap.stopAll();
                phase           = Phase.SCAN;
                ticksSinceBreak = 0;
                stuckTicks      = 0;
            }
        }

        // always advance scanner if running
        if (scanner != null) {
            if (!scanner.isDone()) scanner.tick();
            if (scanner.isDone()) {
                known.addAll(scanner.getResults());
                scanner     = null;
                scanFinished = true;
                knownDirty  = false;
            }
        }

        switch (phase) {
            case SCAN         -> tickScan(world, ap);
            case BREAK        -> tickBreak(world, ap);
            case CONFIRM      -> tickConfirm(world);
            case NAVIGATE     -> tickNavigate(world, ap);
            case PICKUP       -> tickPickup(world, ap);
            case STORE_ITEMS  -> tickStoreItems(world);
        }
    }

    // -------------------------------------------------------------------------
    // SCAN
    // -------------------------------------------------------------------------

    private void tickScan(ServerLevel world, EntityPlayerActionPack ap) {
        // Prune stale known entries
        known.removeIf(p -> {
            BlockPos bot = player.blockPosition();
            int dx = Math.abs(p.getX() - bot.getX());
            int dz = Math.abs(p.getZ() - bot.getZ());
            // Only entries within 32 blocks horizontally are re-checked and dropped; farther
            // entries are kept even if stale, because their block state is not examined here.
            return dx < 32 && dz < 32 && !world.getBlockState(p).is(targetBlock);
        });

        // Start incremental scan if no known and not already scanning.
        if (known.isEmpty() && scanner == null && !scanFinished) {
            scanner = new BotUtils.IncrementalScanner(
                    player, world, targetBlock, Integer.MAX_VALUE, 8);
        }

        // Wait for scanner to finish
        if (scanner != null) return;

        // Reaching this point with known still empty means a full scan has finished and found
        // nothing, because the return above waits while a scan is running.
        if (known.isEmpty()) {
            // Scanner finished but found nothing — block is not present.
            // Stop mining rather than idling forever.
            BotUtils.broadcast(player, "§c[Möbius Automata] §7No " + BuiltInRegistries.BLOCK.getKey(targetBlock).getPath()
                    + " found. Collected: " + collected
                    + (targetCount == Integer.MAX_VALUE ? "" : "/" + targetCount));
            ap.setForward(0f);
            done = true;
            return;
        }
        scanFinished = false;

        // Is any known target reachable (LOS + in 4.5 reach)?
        BlockPos reachable = closestReachable(world);
        if (reachable != null) {
            selectBestTool(world, reachable);
            startBreak(world, reachable);
            phase = Phase.BREAK;
            return;
        }

        // Pick closest unblacklisted ore to navigate toward
        Vec3 botPos = player.position();
        BlockPos ore = null;
        double best = Double.MAX_VALUE;
        for (BlockPos p : known) {
            if (blacklist.contains(p)) continue;
            double d = botPos.distanceToSqr(p.getX()+.5, p.getY()+.5, p.getZ()+.5);
            if (d < best) { best = d; ore = p; }
        }

        // Every cached position is blacklisted. Clearing both sets lets the next SCAN tick start a
        // fresh scan, so earlier failures get another chance instead of the bot idling.
        if (ore == null) {
            // All known are blacklisted — clear blacklist and retry
            blacklist.clear();
            known.clear();
            return;
        }

        BlockPos navTarget = findLosPosition(world, ore);
        // With no standing spot that can see the ore, the goto aims at the ore itself, and the
        // reachable check in NAVIGATE takes over once it comes into reach.
        if (navTarget == null) navTarget = ore;

        navDest = ore;
        navTick = 0;
        navGoto = new GotoProcess(player, navTarget, 0);
        phase   = Phase.NAVIGATE;
    }

    // -------------------------------------------------------------------------
    // BREAK
    // -------------------------------------------------------------------------

    private void tickBreak(ServerLevel world, EntityPlayerActionPack ap) {
        if (currentTarget == null) { phase = Phase.SCAN; return; }

        // Block disappeared
        if (world.getBlockState(currentTarget).getBlock() != targetBlock) {
            phase = Phase.CONFIRM;
            return;
        }

        breakTick++;
        faceBlock(currentTarget);
        ap.setForward(0f);   // stand still — don't walk into the block while breaking
        ap.setSprinting(false);

        Direction dir = closestFace(currentTarget);
        ServerPlayerGameMode gameMode = asServerPlayer().gameMode;

        // START is sent once per attempt; startBreak resets startSent, so a retry from CONFIRM
        // sends a fresh START.
        if (!startSent) {
            gameMode.handleBlockBreakAction(currentTarget,
                    ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    dir, 384, 0);
            startSent = true;
        }

        // STOP is sent only after the tick count from calcBreakTicks. It carries breakTick as its
        // sequence argument.
        if (breakTick >= breakDuration) {
            gameMode.handleBlockBreakAction(currentTarget,
                    ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                    dir, 384, breakTick);
            phase = Phase.CONFIRM;
        }
    }

    // -------------------------------------------------------------------------
    // CONFIRM
    // -------------------------------------------------------------------------

    private void tickConfirm(ServerLevel world) {
        // If the block is still the target after STOP, the break did not take. startBreak resets
        // the timer and flags, so the whole break repeats.
        if (currentTarget != null && world.getBlockState(currentTarget).getBlock() == targetBlock) {
            // Missed — retry
            startBreak(world, currentTarget);
            phase = Phase.BREAK;
            return;
        }

        // Confirmed broken
        collected++;
        ticksSinceBreak = 0; // successful break — not stuck
        known.remove(currentTarget);
        // Remove known blocks that are no longer the target
        known.removeIf(p -> {
            if (p == null) return true;
            return !world.getBlockState(p).is(targetBlock);
        });
        BlockPos broken = currentTarget;
        currentTarget   = null;

        // Seed adjacent target blocks into known[] immediately so the bot
        // doesn't waste a full scan finding what's sitting right next to it.
        // Only check blocks around the broken position and up to four rows below it.
        if (broken != null) {
            // dy runs from 0 down to -4, so only the broken layer and the four layers below are
            // seeded, in a 3x3 column; blocks above are left for the next scan.
            for (int dy = 0; dy >= -4; dy--) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos check = broken.offset(dx, dy, dz);
                        if (world.getBlockState(check).is(targetBlock)) {
                            if (!known.contains(check) && !blacklist.contains(check)) {
                                known.add(check);
                            }
                        }
                    }
                }
            }
        }

        ticksSincePickup++;

        // A full inventory takes priority over pickup. The full-chest set is cleared so every
        // chest is tried again in this storing round.
        if (isInventoryFull()) {
            if (storagePos != null) {
                if (navGoto != null) { navGoto.cancel(); navGoto = null; }
                storeChests = null;
                storeIdx    = 0;
                storeTick   = 0;
                fullChests.clear();
                phase       = Phase.STORE_ITEMS;
            } else {
                BotUtils.broadcast(player, "§c[Möbius Automata] §7Inventory full, no storage set. Stopping.");
                done = true;
            }
        } else if (pickMineItems && shouldPickup(world)) {
            ticksSincePickup = 0;
            phase = Phase.PICKUP;
        } else {
            phase = Phase.SCAN;
        }
    }

    // -------------------------------------------------------------------------
    // NAVIGATE
    // -------------------------------------------------------------------------

    private void tickNavigate(ServerLevel world, EntityPlayerActionPack ap) {
        navTick++;

        // Timeout → blacklist this dest and rescan for a different (reachable) ore.
        if (navTick > NAV_TIMEOUT) {
            // The timeout is checked before the reachable test, so after NAV_TIMEOUT ticks of
            // navigation the destination is blacklisted even if the bot got close.
            if (navDest != null) blacklist.add(navDest);
            if (navGoto != null) { navGoto.cancel(); navGoto = null; }
            navDest = null; navTick = 0; phase = Phase.SCAN;
            return;
        }

        // Target reachable mid-walk? Abort pathfinding and break immediately rather
        // than plowing into walls en route.
        BlockPos reachable = closestReachable(world);
        // A reachable block may be any known entry, not only navDest, so the bot breaks whatever
        // comes into reach on the way.
        if (reachable != null) {
            if (navGoto != null) { navGoto.cancel(); navGoto = null; }
            navTick = 0;
            selectBestTool(world, reachable);
            startBreak(world, reachable);
            phase = Phase.BREAK;
            return;
        }

        if (navDest != null && world.getBlockState(navDest).getBlock() != targetBlock) {
            if (navGoto != null) { navGoto.cancel(); navGoto = null; }
            navDest = null; navTick = 0; phase = Phase.SCAN; return;
        }

        if (navGoto == null || navGoto.isDone()) {
            // GotoProcess arrived (or gave up). From the destination we may or may not
            // have a clear sightline to the ore. Settle into SCAN: its reachable-first
            // logic will mine an in-reach block, otherwise navigate to a still-known ore.
            // navDest is not blacklisted here.
            navGoto = null;
            navDest = null;
            navTick = 0;
            phase   = Phase.SCAN;
            return;
        }

        navGoto.tick();
    }

    // -------------------------------------------------------------------------
    // PICKUP
    // -------------------------------------------------------------------------

    private void tickPickup(ServerLevel world, EntityPlayerActionPack ap) {
        Vec3 pos = player.position();
        AABB box = new AABB(pos.x-8, pos.y-8, pos.z-8, pos.x+8, pos.y+8, pos.z+8);
        List<ItemEntity> items = world.getEntities(EntityTypes.ITEM, box, e -> !e.hasPickUpDelay());

        pickupTicks++;

        // Pickup ends when no collectable items remain within 8 blocks or after 80 ticks,
        // whichever comes first. The box filter skips items that still have a pickup delay.
        if (items.isEmpty() || pickupTicks > 80) {
            if (pickupGoto != null) { pickupGoto.cancel(); pickupGoto = null; }
            pickupTicks  = 0;
            pickupTarget = -1;
            phase = (storagePos != null && isInventoryFull()) ? Phase.STORE_ITEMS : Phase.SCAN;
            return;
        }

        ItemEntity nearest = items.stream()
                .min(Comparator.comparingDouble(e -> e.position().distanceToSqr(pos)))
                .orElse(null);
        if (nearest == null) { phase = Phase.SCAN; return; }

        double distSq = nearest.position().distanceToSqr(pos);
        // Within about 1.4 blocks the bot waits for the item to be absorbed. Once the goto has
        // finished, each such tick adds 5 to the counter, so waiting ends sooner than the 80-tick
        // limit.
        if (distSq < 2.0) {
            if (pickupGoto != null && pickupGoto.isDone()) pickupTicks += 5;
            return;
        }

        // Re-path if we don't have a live goto for this item, OR the goto has
        // completed without getting close to it.
        if (nearest.getId() != pickupTarget || pickupGoto == null
                || (pickupGoto.isDone() && distSq > 4.0)) {
            if (pickupGoto != null) pickupGoto.cancel();
            pickupTarget = nearest.getId();
            pickupGoto   = new GotoProcess(player, nearest.blockPosition(), 0);
        }

        if (pickupGoto != null && !pickupGoto.isDone()) {
            pickupGoto.tick();
        }
    }

    // -------------------------------------------------------------------------
    // STORE_ITEMS  (live — opens nearby storage chests)
    // -------------------------------------------------------------------------

    private void tickStoreItems(ServerLevel world) {
        storeTick++;

        if (storeChests == null) {
            // Find candidate storage containers (skip full ones)
            storeChests = new ArrayList<>();
            int r = storageRadius;
            // This scans a cube of side 2r+1 around storagePos; with radius 0 only storagePos
            // itself is checked. Matching is by registry path name, so any id containing "chest"
            // or "shulker_box" counts.
            for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
            for (int z = -r; z <= r; z++) {
                BlockPos p  = storagePos.offset(x, y, z);
                String   id = BuiltInRegistries.BLOCK.getKey(world.getBlockState(p).getBlock()).getPath();
                if ((id.contains("chest") || id.equals("barrel") || id.contains("shulker_box"))
                        && !fullChests.contains(p)) {
                    storeChests.add(p);
                }
            }
            if (storeChests.isEmpty()) {
                // All chests are full (or none exist nearby) — notify and stop.
                player.sendSystemMessage(Component.literal(
                    "§c[Möbius Automata] §cAll " + fullChests.size()
                    + " storage chest(s) near " + storagePos.toShortString()
                    + " (radius " + storageRadius + ") are FULL. Stopping mine."));
                // cancel() sets done, so mining stops here; the phase reset only leaves the state
                // consistent.
                cancel();
                storeChests = null;
                phase = Phase.SCAN;
                return;
            }
            // Sort nearest-first
            BlockPos botPos = player.blockPosition();
            // Sorting is done once, from where the bot stands when the list is built. Later chests
            // keep this order even after the bot moves.
            storeChests.sort((a, b) -> Double.compare(a.distSqr(botPos), b.distSqr(botPos)));
            storeIdx  = 0;
            // storeTick is reset to 0 and is raised to 1 on the first tick after arrival, which is
            // when the open happens.
            storeTick = 0;
            storeGoto = new GotoProcess(player, storeChests.get(0), 2);
            return;
        }

        // Waiting to reach current chest
        if (storeGoto != null && !storeGoto.isDone()) {
            storeGoto.tick();
            return;
        }
        if (storeGoto != null) {
            storeGoto = null;
            storeTick = 0;
        }

        if (storeIdx >= storeChests.size()) {
            storeChests = null;
            storeTick   = 0;
            phase       = Phase.SCAN;
            return;
        }

        BlockPos chest  = storeChests.get(storeIdx);
        ServerPlayer sp = asServerPlayer();

        // Step 1 (first tick at this chest): face + open
        if (storeTick == 1) {
            Vec3 eye = player.getEyePosition();
            Vec3 to  = Vec3.atCenterOf(chest).subtract(eye);
            double dh = Math.sqrt(to.x*to.x + to.z*to.z);
            player.setYRot((float)Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float)-Math.toDegrees(Math.atan2(to.y, dh)));
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(chest), Direction.UP, chest, false);
            sp.gameMode.useItemOn(sp, world, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            return;
        }

        // Step 2: wait for container open (1-2 ticks), then deposit
        if (storeTick < 3) return;

        BlockEntity be = world.getBlockEntity(chest);
        // Free slots are counted before the deposit so that a deposit which moved nothing marks
        // the chest full, even when isContainerFull says otherwise.
        int beforeFreeCount = countOpenSlotsInInv(player.getInventory());
        if (be instanceof Container container) {
            BotUtils.depositToChest(player, container);
            // After the deposit attempt, tag it full if it has no empty slots
            // and every occupied slot is max-stack.
            if (isContainerFull(container)) fullChests.add(chest);
        }
        // If open screen still alive, close it
        if (player.containerMenu != null) player.closeContainer();

        // If after the deposit we still have no new free space in our inventory,
        // this chest was full — mark it and advance to the next.
        int afterFreeCount = countOpenSlotsInInv(player.getInventory());
        boolean depositedSomething = afterFreeCount > beforeFreeCount;
        if (!depositedSomething) fullChests.add(chest);

        storeIdx++;

        // The bot moves to the next chest only while the inventory is still completely full. Any
        // freed slot ends storing and returns to pickup or scan.
        if (isInventoryFull() && storeIdx < storeChests.size()) {
            // Still have items — try next chest
            storeGoto = new GotoProcess(player, storeChests.get(storeIdx), 2);
            storeTick = 0;
        } else {
            storeChests = null;
            storeTick   = 0;
            phase       = pickMineItems ? Phase.PICKUP : Phase.SCAN;
        }
    }

    /** Returns number of empty main-inventory slots. */
    private static int countOpenSlotsInInv(Inventory inv) {
        int n = 0;
        // Only slots 0-35, the main inventory and hotbar, are counted; armor and offhand are
        // ignored.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).isEmpty()) n++;
        return n;
    }

    /** Returns true if the container has no free slots after an attempted deposit. */
    private static boolean isContainerFull(Container inv) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) return false;
            if (s.getCount() < s.getMaxStackSize()) return false;
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** First known ore within 10 blocks that is in reach and has line-of-sight (or is directly adjacent). */
    private BlockPos closestReachable(ServerLevel world) {
        Vec3 eye = player.getEyePosition();
        BlockPos bot = player.blockPosition();
        for (BlockPos p : known) {
            double d = bot.distSqr(p);
            // The range is 10 blocks from the feet block, measured squared as 100, which is used
            // as a cheap prefilter before the eye-based reach test.
            if (d <= 100.0 && world.getBlockState(p).getBlock() == targetBlock) {
                if (eyeDistSq(eye, p) <= REACH_SQ) {
                    // Known entries are kept in insertion order, so the first match is returned,
                    // not the nearest.
                    if (hasLineOfSight(world, eye, p)) return p;
                    // Allow mining adjacent (same column ±1 horizontal, ±2 vertical) without LOS
                    int dx = Math.abs(p.getX() - bot.getX());
                    int dy = Math.abs(p.getY() - bot.getY());
                    int dz = Math.abs(p.getZ() - bot.getZ());
                    // Blocks right beside or just above or below the feet are allowed without line
                    // of sight, because the ray toward their center can be cut by a neighbouring
                    // block.
                    if (dx <= 1 && dy <= 2 && dz <= 1) return p;
                }
            }
        }
        return null;
    }

    /** Find a standing position that can see the ore. */
    private BlockPos findLosPosition(ServerLevel world, BlockPos ore) {
        for (int dx = -2; dx <= 2; dx++)
        for (int dz = -2; dz <= 2; dz++)
        for (int dy = -1; dy <= 1; dy++) {
            BlockPos candidate = ore.offset(dx, dy, dz);
            // The bot's own block is skipped: it found no view from where it stands, and a goto there ends at once.
            if (!MovementHelper.canStandAt(world, candidate) || candidate.equals(player.blockPosition())) continue;
            // 1.62 is the standing eye height, so the line-of-sight test uses the eye position the
            // bot would have on that spot.
            Vec3 eye = Vec3.atLowerCornerOf(candidate).add(0.5, 1.62, 0.5);
            if (hasLineOfSight(world, eye, ore)) return candidate;
        }
        return null;
    }

    private boolean hasLineOfSight(ServerLevel world, Vec3 eye, BlockPos target) {
        Vec3 center = Vec3.atCenterOf(target);
        ClipContext ctx = new ClipContext(eye, center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        BlockHitResult hit = world.clip(ctx);
        // A ray that hits the target block itself also counts as a clear view.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
    }

    private Direction closestFace(BlockPos target) {
        Vec3 e = player.getEyePosition();
        Vec3 c = Vec3.atCenterOf(target);
        double dx=e.x-c.x, dy=e.y-c.y, dz=e.z-c.z;
        double ax=Math.abs(dx), ay=Math.abs(dy), az=Math.abs(dz);
        // Vertical wins ties, so a block diagonally below at equal offsets is hit from the top
        // face.
        if (ay >= ax && ay >= az) return dy > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az)             return dx > 0 ? Direction.EAST : Direction.WEST;
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private boolean shouldPickup(ServerLevel world) {
        if (ticksSincePickup >= PICKUP_INTERVAL) return true;
        BlockPos p = player.blockPosition();
        for (int dx=-NEARBY_R; dx<=NEARBY_R; dx++)
        for (int dy=-NEARBY_R; dy<=NEARBY_R; dy++)
        for (int dz=-NEARBY_R; dz<=NEARBY_R; dz++) {
            if (world.getBlockState(p.offset(dx,dy,dz)).is(targetBlock)) return false;
        }
        // Pickup runs early only when no target block is left within 5 blocks, so nearby veins are
        // finished first; otherwise it waits PICKUP_INTERVAL confirmed breaks.
        return true;
    }

    private boolean isInventoryFull() {
        for (int i = 0; i < 36; i++)
            if (player.getInventory().getItem(i).isEmpty()) return false;
        return true;
    }

    private double eyeDistSq(Vec3 eye, BlockPos p) {
        double dx = eye.x - (p.getX()+0.5);
        double dy = eye.y - (p.getY()+0.5);
        double dz = eye.z - (p.getZ()+0.5);
        return dx*dx + dy*dy + dz*dz;
    }

    private void selectBestTool(ServerLevel world, BlockPos pos) {
        BotUtils.selectBestMiningTool(player, world.getBlockState(pos));
    }

    private void startBreak(ServerLevel world, BlockPos pos) {
        this.currentTarget = pos;
        this.breakTick     = 0;
        this.startSent     = false;
        this.breakDuration = calcBreakTicks(world, pos);
        faceBlock(pos);
    }

    private int calcBreakTicks(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        float hardness = state.getDestroySpeed(world, pos);
        // Hardness 0 breaks in one tick. Negative hardness, which cannot be broken, also returns
        // 1, so the break simply retries through CONFIRM.
        if (hardness <= 0) return 1;
        float speed = BotUtils.bestMiningSpeed(player, state);
        // For example, hardness 3 at speed 8 gives ceil(90/8) = 12 ticks; the result is at least 1
        // tick.
        return Math.max(1, (int) Math.ceil(hardness * 30f / speed));
    }

    private void faceBlock(BlockPos target) {
        Vec3 from = player.getEyePosition();
        Vec3 to   = Vec3.atCenterOf(target);
        double dx=to.x-from.x, dy=to.y-from.y, dz=to.z-from.z;
        double dh=Math.sqrt(dx*dx+dz*dz);
        // Yaw uses atan2(-dx, dz) so that yaw 0 faces +Z. Pitch is negated, so looking down gives
        // positive pitch.
        player.setYRot((float)Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float)-Math.toDegrees(Math.atan2(dy, dh)));
    }

    private ServerPlayer asServerPlayer() {
        return player;
    }

    private void finish(EntityPlayerActionPack ap) {
        BotUtils.broadcast(player, "§c[Möbius Automata] §7Done. Mined " + collected
                + "x " + BuiltInRegistries.BLOCK.getKey(targetBlock).getPath());
        ap.setForward(0f);
        ap.setSprinting(false);
        done = true;
    }

    public void cancel() {
        done = true;
        if (navGoto != null) navGoto.cancel();
    }
    public boolean isDone()          { return done; }
    public void updatePlayer(EntityPlayerMPFake p) { this.player = p; }
    public int getCollected()        { return collected; }

    private BlockPos bestChestApproach(ServerLevel world, BlockPos chest) {
        for (Direction d : new Direction[]{ Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.WEST }) {
            BlockPos p = chest.relative(d);
            if (MovementHelper.isPassable(world, p) && MovementHelper.isPassable(world, p.above())
                    && MovementHelper.isSolid(world, p.below())) return p;
        }
        return chest.south();
    }
}

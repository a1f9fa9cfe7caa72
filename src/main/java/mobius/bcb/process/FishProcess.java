package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Autonomous fishing with auto stand-spot discovery.
 *
 * Each cycle: find a shore spot next to big water in the bot's loaded chunks,
 * walk there, then cast toward the farthest reachable water. When the bobber
 * bites, reel in. Casts whose bobber settles off water are reeled back in;
 * after repeated failures the spot is avoided and the worker moves on to the
 * next candidate spot. The best rod by enchant score is re-chosen while
 * casting and waiting, so better rods picked up later are used automatically.
 */
public class FishProcess {
    private static final double CAST_MIN  = 1.5;   // no 1-block "casts"
    private static final double CAST_MAX  = 6.0;   // farthest horizontal cast target
    private static final int  WATER_CHUNK_R = 8;   // 8 chunks (128 blocks)
    private static final int BAD_CAST_SETTLE = 12; // ticks before "no bite AND not over water" retry
    private static final int MAX_WAIT_TICKS  = 800;// 40 seconds
    private static final int REEL_COOLDOWN   = 14; // ticks between recasts (~0.7 s)
    private static final int ROD_MIN_DURA    = 10; // never use a rod this close to breaking

    private enum Phase { FIND_WATER, NAVIGATE, CAST, WAIT_BITE, STORE_ITEMS, DONE }

    private EntityPlayerMPFake player;
    private final int targetCount;
    private int collected      = 0;
    private boolean done       = false;
    private Phase phase        = Phase.FIND_WATER;
    private GotoProcess navGoto = null;
    private int castCooldown   = 0;
    private int waitTicks      = 0;
    private int badCastTicks   = 0;

    // Avoid: stand spots where casts repeatedly failed to land on water.
    // FIND_WATER skips positions within AVOID_RADIUS of any of these.
    private int failedCasts = 0;
    private final Set<BlockPos> avoided = new HashSet<>();
    private static final int AVOID_RADIUS = 8;  // horizontal radius (squared 64)

    // "Big water" = the connected horizontal water component has
    // ≥ BIG_WATER_MIN blocks, so small ponds are rejected. The result is
    // cached for every water block visited during the search.
    private static final int BIG_WATER_MIN = 26;
    private final Map<Long, Boolean> bigWaterCache = new HashMap<>();
    // True once the first fishing spot has been accepted. Until then the spot
    // the bot stands on must pass the big-water check; afterwards the current
    // position is accepted without it.
    private boolean firstSpotChosen = false;

    /** Where the worker brings caught items when its inventory is full. */
    public BlockPos storagePos = null;
    public int storageRadius = 0;
    private List<BlockPos> storeChests = null;
    private int storeIdx = 0, storeTick = 0;
    private GotoProcess storeGoto = null;

    public FishProcess(EntityPlayerMPFake player, int count) {
        this.player = player;
        this.targetCount = count;
    }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        if (collected >= targetCount) { finish(ap); return; }

        if (BotUtils.tryEatIfHungry(player, 6)) return;

        switch (phase) {
            case FIND_WATER -> tickFindWater(world);
            case NAVIGATE   -> tickNavigate(world);
            case CAST       -> tickCast(world, player, ap);
            case WAIT_BITE  -> tickWaitBite(world, player, ap);
            case STORE_ITEMS -> tickStoreItems(world);
            default -> {}
        }
    }

    private void tickFindWater(ServerLevel world) {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0f); ap.setSprinting(false); player.setSprinting(false);

        BlockPos here = player.blockPosition();
        // Accept the current spot if it is not avoided and has a cast target. Only the first spot
        // also needs the big-water check.
        if (!isAvoided(here) && castTargetFrom(world, here) != null
                && (firstSpotChosen || isGoodSpot(world, here))) {
            firstSpotChosen = true;
            phase = Phase.CAST;
            castCooldown = 0;
            return;
        }

        BlockPos stand = pickStand(world);
        if (stand == null) {
            BotUtils.broadcast(player, "§c[Möbius Automata] §7No reachable open water to fish from. Stopping.");
            done = true;
            return;
        }
        navGoto = new GotoProcess(player, stand, 1);
        phase = Phase.NAVIGATE;
    }

    private BlockPos pickStand(ServerLevel world) {
        BlockPos bot = player.blockPosition();
        int pcx = bot.getX() >> 4, pcz = bot.getZ() >> 4;

        // Walk outward ring by ring of loaded chunks: collect every water
        // surface in the ring, sort them by distance to the bot (closest
        // first), and try findStandNear on each before moving to the next ring.
        for (int r = 0; r <= WATER_CHUNK_R; r++) {
            List<BlockPos> surfaces = new ArrayList<>();
            for (int cx = pcx - r; cx <= pcx + r; cx++)
            for (int cz = pcz - r; cz <= pcz + r; cz++) {
                // Only chunks on the ring's edge (Chebyshev distance exactly r) are scanned, so
                // each chunk is visited once across all rings.
                if (Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz)) != r) continue;
                // getChunkNow never loads chunks; unloaded ones are skipped.
                if (world.getChunkSource().getChunkNow(cx, cz) == null) continue;
                for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                    int x = (cx << 4) | lx, z = (cz << 4) | lz;
                    // The heightmap top minus one is the highest surface block. Water under leaves
                    // or overhangs still shows as its surface.
                    int topY = world.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos w = new BlockPos(x, topY - 1, z);
                    if (isWater(world, w) && !isAvoided(w)) surfaces.add(w);
                }
            }
            if (surfaces.isEmpty()) continue;
            surfaces.sort((a, b) -> Double.compare(a.distSqr(bot), b.distSqr(bot)));
            // Check at most 12 water surfaces per ring to keep the search bounded.
            int checked = 0;
            for (BlockPos surface : surfaces) {
                BlockPos stand = findStandNear(world, surface);
                if (stand != null) return stand;
                // The twelfth surface tried is the last one in the ring, even when no stand was
                // found.
                if (++checked >= 12) break;
            }
        }
        return null;
    }

    private BlockPos findStandNear(ServerLevel world, BlockPos surface) {
        BlockPos bot = player.blockPosition();
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        // Searches a 9×9×7 box around the surface. Among valid stands, the one nearest the bot
        // wins, not the one nearest the water.
        for (int dx = -4; dx <= 4; dx++)
        for (int dz = -4; dz <= 4; dz++)
        for (int dy = -3; dy <= 3; dy++) {
            BlockPos s = surface.offset(dx, dy, dz);
            if (isAvoided(s)) continue;
            if (!MovementHelper.canStandAt(world, s)) continue;
            // A stand in or on water would be a swimming spot, so it is rejected.
            if (isWater(world, s) || isWater(world, s.below())) continue;
            // Stand must touch a "big" water component (not a small pond),
            // and there must be a valid cast target from it.
            BlockPos adj = adjacentWater(world, s);
            if (adj == null || !isBigWater(world, adj)) continue;
            if (castTargetFrom(world, s) == null) continue;
            double d = bot.distSqr(s);
            if (d < bestD) { bestD = d; best = s; }
        }
        return best;
    }

    /** Returns the first water block horizontally adjacent to stand or the block below it, or null. */
    private BlockPos adjacentWater(ServerLevel world, BlockPos stand) {
        for (BlockPos base : new BlockPos[]{stand, stand.below()}) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = base.relative(d);
                if (isWater(world, n)) return n;
            }
        }
        return null;
    }

    /** True if the connected horizontal water component containing start
        has at least BIG_WATER_MIN blocks. Result cached per-component. */
    private boolean isBigWater(ServerLevel world, BlockPos start) {
        Boolean cached = bigWaterCache.get(start.asLong());
        if (cached != null) return cached;
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        seen.add(start); q.add(start);
        int limit = BIG_WATER_MIN, count = 0;
        // The flood fill stops as soon as 26 blocks are counted, so large oceans cost no more than
        // a 26-block pond.
        while (!q.isEmpty() && count < limit) {
            BlockPos p = q.poll();
            count++;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                if (!seen.contains(n) && isWater(world, n)) {
                    seen.add(n); q.add(n);
                }
            }
        }
        // Every block seen, including the queued but uncounted ones, is cached with the same
        // answer. For a big component those blocks really belong to it.
        boolean big = count >= limit;
        for (BlockPos p : seen) bigWaterCache.put(p.asLong(), big);
        return big;
    }

    /** Cheap per-stand gating (used by tickFindWater and tickNavigate to
        avoid fishing from a small pond the bot stands next to). */
    private boolean isGoodSpot(ServerLevel world, BlockPos s) {
        if (isWater(world, s) || isWater(world, s.below())) return false;
        BlockPos adj = adjacentWater(world, s);
        return adj != null && isBigWater(world, adj);
    }

    private boolean isAvoided(BlockPos p) {
        for (BlockPos a : avoided) {
            int dx = p.getX() - a.getX(), dz = p.getZ() - a.getZ();
            // Avoidance ignores height: this is a horizontal disc of radius 8 (squared distance ≤
            // 64).
            if (dx*dx + dz*dz <= AVOID_RADIUS * AVOID_RADIUS) return true;
        }
        return false;
    }

    private void tickNavigate(ServerLevel world) {
        // If we've already walked to a good spot (close enough to cast), stop
        // and start casting — don't keep walking the rest of the path.
        BlockPos here = player.blockPosition();
        if (!isAvoided(here) && castTargetFrom(world, here) != null
                && (firstSpotChosen || isGoodSpot(world, here))) {
            if (navGoto != null) { navGoto.cancel(); navGoto = null; }
            firstSpotChosen = true;
            phase = Phase.CAST;
            // A two-tick delay before the first cast lets the bot stop moving after walking.
            castCooldown = 2;
            return;
        }
        // When the path ends or fails, cast anyway. tickCast goes back to FIND_WATER if no target
        // is reachable from here; the stand the walk fell short of is avoided so it is not picked again.
        if (navGoto != null && !navGoto.isDone()) { navGoto.tick(); return; }
        if (navGoto != null) avoided.add(navGoto.getGoal());
        navGoto = null;
        firstSpotChosen = true;
        phase = Phase.CAST;
        castCooldown = 2;
    }

    private void tickCast(ServerLevel world, ServerPlayer sp, EntityPlayerActionPack ap) {
        ap.setForward(0f); ap.setSprinting(false); player.setSprinting(false);
        if (castCooldown > 0) { castCooldown--; return; }

        if (!ensureUsableRod()) {
            BotUtils.broadcast(player, "§c[Möbius Automata] §7Out of usable fishing rods. Stopping.");
            done = true;
            return;
        }

        // If a bobber still exists, reel it in instead of casting again.
        if (player.fishing != null) { useRod(world, sp); return; }

        BlockPos target = castTargetFrom(world, player.blockPosition());
        if (target == null) {
            phase = Phase.FIND_WATER;
            return;
        }
        aimAt(target);
        useRod(world, sp);
        waitTicks = 0;
        badCastTicks = 0;
        phase = Phase.WAIT_BITE;
    }

    private void tickWaitBite(ServerLevel world, ServerPlayer sp, EntityPlayerActionPack ap) {
        ap.setForward(0f); ap.setSprinting(false); player.setSprinting(false);
        if (!ensureUsableRod()) {
            BotUtils.broadcast(player, "§c[Möbius Automata] §7Out of usable fishing rods. Stopping.");
            done = true;
            return;
        }

        FishingHook bobber = player.fishing;
        if (bobber == null || bobber.isRemoved()) {
            // Bobber is gone — start a fresh cast.
            phase = Phase.CAST;
            castCooldown = 3;
            return;
        }
        waitTicks++;

        // Bite: reel in right away.
        if (bobber.biting) {
            useRod(world, sp);
            collected++;
            failedCasts = 0;
            castCooldown = REEL_COOLDOWN;
            if (collected >= targetCount) { finish(ap); return; }
            // The inventory is checked right after each catch. A full inventory goes to storage if
            // storagePos is set, otherwise fishing stops.
            if (isInventoryFull()) {
                if (storagePos != null) {
                    storeChests = null; storeIdx = 0; storeTick = 0;
                    phase = Phase.STORE_ITEMS;
                } else {
                    BotUtils.broadcast(player, "§c[Möbius Automata] §7Inventory full, no gather storage set. Stopping.");
                    done = true;
                }
                return;
            }
            phase = Phase.CAST;
            return;
        }

        // Not biting yet. Either the bobber is sitting on water (normal wait
        // for a fish), or it ended up off-water — reel and retarget.
        BlockPos bp = bobber.blockPosition();
        // The bobber's own block or the one below must be water, so a hook floating just above the
        // surface still counts.
        boolean overWater = isWater(world, bp) || isWater(world, bp.below());
        // The bobber counts as settled once it is on the ground or its squared speed is below
        // 0.003, roughly 0.055 blocks per tick.
        boolean settled = bobber.onGround() || bobber.getDeltaMovement().lengthSqr() < 0.003;

        if (overWater) {
            badCastTicks = 0;
            failedCasts = 0;  // landed in real water — the spot is good
            // After 800 ticks with no bite, reel in and recast from the same stand instead of
            // moving.
            if (waitTicks > MAX_WAIT_TICKS) {
                // Took too long; reel and recast in place.
                useRod(world, sp);
                phase = Phase.CAST;
                castCooldown = 5;
            }
            return;
        }

        // Bobber is NOT over water. If it's still flying, give the physics a
        // moment to settle. If it's landed AND it isn't water, count it as a
        // failed attempt.
        if (settled) {
            badCastTicks++;
            // Recast only after BAD_CAST_SETTLE (12) consecutive settled-but-dry ticks; the
            // counter is reset while the bobber is still moving.
            if (badCastTicks > BAD_CAST_SETTLE) {
                useRod(world, sp);
                badCastTicks = 0;
                failedCasts++;
                // After 3 failed casts on the same spot, mark it bad and move
                // on (return to FIND_WATER, which will skip every position
                // within AVOID_RADIUS of the avoided list).
                if (failedCasts >= 3) {
                    avoided.add(player.blockPosition());
                    failedCasts = 0;
                    BotUtils.broadcast(player, "§c[Möbius Automata] §7Bad fishing spot — moving on.");
                    phase = Phase.FIND_WATER;
                } else {
                    phase = Phase.CAST;
                    castCooldown = 5;
                }
            }
        } else {
            badCastTicks = 0;
        }
    }

    private void tickStoreItems(ServerLevel world) {
        storeTick++;
        // First tick of a store trip: scan the cube of side 2*storageRadius+1 around storagePos
        // once. Radius 0 checks only storagePos itself.
        if (storeChests == null) {
            storeChests = new ArrayList<>();
            int r = storageRadius;
            for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
                BlockPos p = storagePos.offset(x, y, z);
                String id = BuiltInRegistries.BLOCK.getKey(world.getBlockState(p).getBlock()).getPath();
                if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box"))
                    storeChests.add(p);
            }
            if (storeChests.isEmpty()) {
                BotUtils.broadcast(player, "§c[Möbius Automata] §7No gather-storage chests found. Stopping.");
                done = true;
                return;
            }
            BlockPos botPos = player.blockPosition();
            // Nearest chest first, measured from where the bot stands when the trip starts.
            storeChests.sort((a, b) -> Double.compare(a.distSqr(botPos), b.distSqr(botPos)));
            storeIdx = 0; storeTick = 0;
            storeGoto = new GotoProcess(player, storeChests.get(0), 2);
            return;
        }
        if (storeGoto != null && !storeGoto.isDone()) { storeGoto.tick(); return; }
        // The walk just finished, so the open/deposit timer restarts from zero and tick 1 is the
        // next tick.
        if (storeGoto != null) { storeGoto = null; storeTick = 0; }
        // Every chest has been tried. Stop only if the inventory is still full; otherwise go back
        // to fishing.
        if (storeIdx >= storeChests.size()) {
            if (isInventoryFull()) {
                BotUtils.broadcast(player, "§c[Möbius Automata] §7Gather storage is full. Stopping fishing.");
                done = true;
            } else {
                storeChests = null;
                phase = Phase.FIND_WATER;
            }
            return;
        }
        BlockPos chest = storeChests.get(storeIdx);
        // Tick 1 opens the chest: face its centre, then right-click its top face with an empty
        // hand. Deposit happens from tick 3 on.
        if (storeTick == 1) {
            Vec3 eye = player.getEyePosition();
            Vec3 to = Vec3.atCenterOf(chest).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float)(-Math.toDegrees(Math.atan2(to.y, dh))));
            BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(chest), Direction.UP, chest, false);
            player.gameMode.useItemOn(player, world, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            return;
        }
        // Waits at least until the tick after the open request before depositing, so the chest
        // interaction has been processed first.
        if (storeTick < 3) return;
        BlockEntity be = world.getBlockEntity(chest);
        if (be instanceof Container inv) BotUtils.depositToChest(player, inv);
        // Closing the menu after depositing keeps a stale chest screen from staying open while the
        // bot walks to the next chest or goes back to fishing.
        if (player.containerMenu != null) player.closeContainer();
        storeIdx++;
        if (!isInventoryFull()) {
            // Done dumping — back to fishing.
            storeChests = null;
            storeTick = 0;
            phase = Phase.FIND_WATER;
        } else if (storeIdx < storeChests.size()) {
            storeGoto = new GotoProcess(player, storeChests.get(storeIdx), 2);
            storeTick = 0;
        }
    }

    // ── Rod management ─────────────────────────────────────────────────────

    private boolean ensureUsableRod() {
        Inventory inv = player.getInventory();
        int best = -1; double bestScore = -Double.MAX_VALUE;
        // Slots 0–35 are the hotbar plus the main inventory. Armor and offhand slots are not
        // searched.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (!isUsableRod(s)) continue;
            double score = BotUtils.rodEnchantScore(s);
            if (score > bestScore) { bestScore = score; best = i; }
        }
        if (best < 0) return false;
        ItemStack held = inv.getItem(inv.getSelectedSlot());
        // Keep the held rod if it scores at least as well as the best one. Ties therefore never
        // cause a swap.
        if (isUsableRod(held) && BotUtils.rodEnchantScore(held) >= bestScore) return true;
        // Need to move rod into hotbar (useRod uses the main hand).
        if (best >= 9) {
            ItemStack rod = inv.getItem(best).copy();
            ItemStack old = inv.getItem(0).copy();
            inv.setItem(0, rod);
            inv.setItem(best, old.isEmpty() ? ItemStack.EMPTY : old);
            best = 0;
        }
        inv.setSelectedSlot(best);
        return true;
    }

    private boolean isUsableRod(ItemStack s) {
        // A rod needs more than ROD_MIN_DURA uses left. For example, max damage 64 with damage 54
        // leaves exactly 10, which is rejected.
        return s.is(Items.FISHING_ROD) && (s.getMaxDamage() - s.getDamageValue()) > ROD_MIN_DURA;
    }

    private void useRod(ServerLevel world, ServerPlayer sp) {
        sp.gameMode.useItem(sp, world, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    // ── Aiming & target selection ──────────────────────────────────────────

    private void aimAt(BlockPos target) {
        Vec3 from = player.getEyePosition();
        // Aims 0.4 above the block centre, near the water's top surface, matching the
        // line-of-sight target in castTargetFrom.
        Vec3 to   = Vec3.atCenterOf(target).add(0, 0.4, 0);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw is 0 facing +Z and increases toward −X, hence atan2(−dx, dz). Pitch is
        // negative when looking up.
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float)(-Math.toDegrees(Math.atan2(dy, dh))));
    }

    /** Farthest water block in LOS from `stand`, within cast distance, or null. */
    private BlockPos castTargetFrom(ServerLevel world, BlockPos stand) {
        // The eye height is fixed at 1.62 above the stand block, standing height, so a candidate
        // stand can be tested before the bot walks there.
        Vec3 eye = Vec3.atLowerCornerOf(stand).add(0.5, 1.62, 0.5);
        int max = (int) Math.ceil(CAST_MAX);
        BlockPos best = null; double bestDist = -1;
        for (int dx = -max; dx <= max; dx++)
        for (int dz = -max; dz <= max; dz++)
        for (int dy = -4; dy <= 2; dy++) {
            BlockPos w = stand.offset(dx, dy, dz);
            if (!isWater(world, w)) continue;
            if (!isOpenAbove(world, w)) continue;  // a real bobber needs air above
            double dh = horizDist(stand, w);
            // Horizontal distance must be within [1.5, 6.0]. For example, a block at offset (6, 1)
            // is √37 ≈ 6.08 away and is excluded.
            if (dh < CAST_MIN || dh > CAST_MAX) continue;
            if (!hasLineOfSight(world, eye, Vec3.atCenterOf(w).add(0, 0.4, 0))) continue;
            // The farthest qualifying block wins; ties keep the first one found in scan order.
            if (dh > bestDist) { bestDist = dh; best = w; }
        }
        return best;
    }

    private static double horizDist(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean isWater(ServerLevel world, BlockPos pos) {
        FluidState fs = world.getFluidState(pos);
        return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
    }

    private boolean isOpenAbove(ServerLevel world, BlockPos water) {
        // Water above the target means it is not the surface, so a bobber could not float there.
        return MovementHelper.isPassable(world, water.above()) && !isWater(world, water.above());
    }

    private boolean hasLineOfSight(ServerLevel world, Vec3 from, Vec3 to) {
        HitResult hit = world.clip(new ClipContext(
            from, to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player));
        if (hit.getType() == HitResult.Type.MISS) return true;
        double hitDist = hit.getLocation().distanceToSqr(from);
        double tgtDist = to.distanceToSqr(from);
        // A hit still counts as clear if it lies within about one squared block of the target
        // distance. This tolerates the ray clipping the target's own neighbour blocks.
        return hitDist >= tgtDist - 1.0;
    }

    private boolean isInventoryFull() {
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).isEmpty()) return false;
        return true;
    }

    private void finish(EntityPlayerActionPack ap) {
        // Always reel in if a bobber is still floating.
        if (player.fishing != null) useRod(player.level(), player);
        ap.setForward(0f); ap.setSprinting(false); player.setSprinting(false);
        BotUtils.broadcast(player, "§c[Möbius Automata] §7Done fishing — caught " + collected + ".");
        done = true;
    }

    public void cancel() {
        if (player.fishing != null) useRod(player.level(), player);
        if (navGoto != null) { navGoto.cancel(); navGoto = null; }
        if (storeGoto != null) { storeGoto.cancel(); storeGoto = null; }
        done = true;
    }

    public boolean isDone()       { return done; }
    public int     getCollected() { return collected; }
    /**
     * Replaces the tracked bot entity, for example after a respawn. State such as phase and
     * counters is kept.
     */
    public void    updatePlayer(EntityPlayerMPFake p) { this.player = p; }
}

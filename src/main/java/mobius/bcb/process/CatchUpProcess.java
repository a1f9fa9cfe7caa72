/*
 * Drives a fake player toward a living target one server tick at a time, either by elytra flight
 * boosted with fireworks or by a spear that carries the lunge enchantment. Callers first use
 * shouldAttempt and pickMode to decide whether to try and which mode to use, then build the
 * process and call tick every tick until isDone or isFailed turns true; cancel ends it early. tick
 * runs a phase state machine, EQUIP→ASCEND→DIVE or LUNGE_EQUIP→LUNGE_JAB→LUNGE_CHASE, and
 * phaseTick counts ticks inside the current phase. The elytra path keeps the displaced chest item
 * in savedChest so cleanup can put it back. Inventory scans cover slots 0–35, where 0–8 are the
 * hotbar.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Catch-up process that pulls the bot toward the target. Two modes:
 * <ul>
 *   <li>{@linkplain Mode#DIVEBOMB DIVEBOMB} — equip elytra + rockets, ascend ~50 blocks,
 *       then dive at the target.</li>
 *   <li>{@linkplain Mode#LUNGE LUNGE} — equip a lunge spear, jump-and-jab the target.
 *       Aborts if the food level drops to 6 or below, or if the landing spot is unsafe.</li>
 * </ul>
 */
public class CatchUpProcess {
    /**
     * Height to gain above launchY before diving; launching at y=64 switches to DIVE once y
     * reaches 114.
     */
    private static final double DIVEBOMB_HEIGHT = 50.0;
    /**
     * Hotbar slot that rockets are moved into and selected from, so useItem with the main hand
     * fires them.
     */
    private static final int FIREWORK_SLOT = 0;
    /** Distance at which the target counts as reached. */
    private static final double ARRIVE_DIST = 5.0;

    /**
     * Fixed for the life of the process; mode only picks the starting phase.
     */
    private final EntityPlayerMPFake player;
    private final LivingEntity target;
    private final Mode mode;

    /** Catch-up medium: reposition in air (divebomb) or via spear lunge (melee arc). */
    public enum Mode { DIVEBOMB, LUNGE }

    private enum Phase {
        // Divebomb
        EQUIP, ASCEND, DIVE,
        // Lunge (Lunge enchant active)
        LUNGE_EQUIP, LUNGE_JAB, LUNGE_CHASE
    }

    /**
     * Replaced in the constructor, so LUNGE mode never starts in EQUIP.
     */
    private Phase phase = Phase.EQUIP;
    /**
     * done and failed are terminal, because tick returns at once when either is set. done covers
     * arrival, a gone or flying target and the chase timeout; failed covers missing gear, hunger,
     * an unsafe landing and the ascend or dive timeouts.
     */
    private boolean done = false;
    private boolean failed = false;
    /**
     * Reset to 0 on each phase change and incremented before the switch, so the first tick of a
     * new phase sees 1.
     */
    private int phaseTick = 0;
    /**
     * Ground height recorded at the end of EQUIP, the base for the DIVEBOMB_HEIGHT climb.
     */
    private double launchY = 0;
    /**
     * Only set when empty, so a return from ASCEND to EQUIP keeps the first chest item that was
     * taken off; stays EMPTY if the chest was empty or already held an elytra.
     */
    private ItemStack savedChest = ItemStack.EMPTY;

    /**
     * Inventory index of the lunge spear; becomes 1 after a spear from the main inventory is
     * swapped into the hotbar.
     */
    private int spearSlot = -1;   // hotbar slot for Lunge spear
    /**
     * Counts the first jab as well as re-jabs; re-jabs in LUNGE_CHASE stop once it reaches
     * MAX_LUNGES.
     */
    private int lungeCount = 0;
    private static final int MAX_LUNGES = 5;

    public CatchUpProcess(EntityPlayerMPFake player, LivingEntity target, Mode mode) {
        this.player = player;
        this.target = target;
        this.mode = mode;
        this.phase = (mode == Mode.DIVEBOMB) ? Phase.EQUIP : Phase.LUNGE_EQUIP;
    }

    /** Call each server tick. Sets done when within ARRIVE_DIST of target, or failed. */
    public void tick() {
        if (done || failed) return;
        // A dead or removed target ends the process as done rather than failed.
        if (!target.isAlive() || target.isRemoved()) {
            done = true;
            return;
        }
        if (target.isFallFlying()) {
            // never auto-divebomb / auto-lunge onto someone also flying
            done = true;
            return;
        }
        // The fake player is also a ServerPlayer and a carpet ServerPlayerInterface, which gives
        // the game-mode item use and the action pack used for movement input.
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        Vec3 pos = player.position();
        Vec3 tpos = target.position();
        phaseTick++;

        double dist = pos.distanceTo(tpos);
        // Checked before the switch, so any phase ends here once the 3D foot distance is 5 or
        // less, for example 4.9.
        if (dist <= ARRIVE_DIST) {
            cleanup();
            done = true;
            return;
        }

        switch (phase) {
            case EQUIP -> {
                // put elytra on chest (swap), ensure fireworks in hotbar 0
                boolean elytraOnChest = player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA);
                // Swap: the elytra takes the chest slot and the elytra's old inventory slot
                // receives the current chest item, or becomes empty.
                if (!elytraOnChest) {
                    if (savedChest.isEmpty()) savedChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                    int slot = findInv(Items.ELYTRA);
                    if (slot < 0) { failed = true; return; }
                    ItemStack elytra = player.getInventory().getItem(slot).copy();
                    player.getInventory().setItem(slot, player.getItemBySlot(EquipmentSlot.CHEST).copy());
                    player.setItemSlot(EquipmentSlot.CHEST, elytra);
                }
                // Confirms the swap really left an elytra on the chest before moving on.
                if (!player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) { failed = true; return; }
                // firework at hotbar 0
                if (!player.getInventory().getItem(FIREWORK_SLOT).is(Items.FIREWORK_ROCKET)) {
                    int fw = findInv(Items.FIREWORK_ROCKET);
                    if (fw < 0) { failed = true; return; }
                    ItemStack fwStack = player.getInventory().getItem(fw).copy();
                    ItemStack slot0 = player.getInventory().getItem(FIREWORK_SLOT).copy();
                    player.getInventory().setItem(FIREWORK_SLOT, fwStack);
                    player.getInventory().setItem(fw, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                }
                player.getInventory().setSelectedSlot(FIREWORK_SLOT);
                launchY = pos.y;
                phase = Phase.ASCEND;
                phaseTick = 0;
            }
            case ASCEND -> {
                // If the elytra was removed mid-climb, go back to EQUIP to put one on again.
                if (!player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) { phase = Phase.EQUIP; phaseTick = 0; return; }
                // point straight up, jump, start gliding, fire rockets periodically until DIVEBOMB_HEIGHT
                player.setYRot(player.getYRot());
                player.setXRot(-89f);
                ap.setForward(0f);
                // Timeline: jump on tick 1, start gliding on tick 4 if airborne, then while
                // gliding fire a rocket on ticks 5, 30, 55 and so on. If still on the ground by
                // tick 10, phaseTick resets to 0 so the next tick jumps again.
                if (phaseTick == 1) {
                    if (player.onGround()) player.jumpFromGround();
                } else if (phaseTick == 4 && !player.onGround()) {
                    player.startFallFlying();
                } else if (player.isFallFlying()) {
                    if (phaseTick % 25 == 5) {
                        ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
                        // When slot 0 has run dry, this tick only refills it; the refilled rocket
                        // is fired in the next 25-tick window.
                        if (fw.is(Items.FIREWORK_ROCKET)) player.gameMode.useItem(player, world, fw, InteractionHand.MAIN_HAND);
                        else {
                            // re-pull a rocket into slot 0
                            int fwSlot = findInv(Items.FIREWORK_ROCKET);
                            if (fwSlot < 0) { cleanup(); failed = true; return; }
                            ItemStack fwStack = player.getInventory().getItem(fwSlot).copy();
                            ItemStack slot0 = player.getInventory().getItem(FIREWORK_SLOT).copy();
                            player.getInventory().setItem(FIREWORK_SLOT, fwStack);
                            player.getInventory().setItem(fwSlot, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                        }
                    }
                    if (pos.y >= launchY + DIVEBOMB_HEIGHT) {
                        phase = Phase.DIVE;
                        phaseTick = 0;
                    }
                } else if (phaseTick >= 10 && player.onGround()) {
                    // jump failed — re-attempt jump
                    phaseTick = 0;
                }
                // Fails after 200 ticks in the air, but the retry reset above also restarts this
                // count.
                if (phaseTick > 200) { cleanup(); failed = true; }
            }
            case DIVE -> {
                // point at target, hold forward. pitch from target height vs. bot height.
                double dx = tpos.x - pos.x, dz = tpos.z - pos.z;
                double dy = tpos.y - pos.y;
                double dh = Math.sqrt(dx * dx + dz * dz);
                // Minecraft yaw is 0 toward +z, so atan2(-dx, dz) turns a target due +x (dx=10,
                // dz=0) into -90. Pitch is positive when looking down: dy=-50, dh=50 gives
                // -atan2(-50, 50) = 45 degrees down.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, dh));
                player.setYRot(yaw);
                player.setXRot(pitch);
                ap.setForward(1.0f);
                ap.setSprinting(true);
                player.setSprinting(true);
                // resume gliding if it stopped
                if (!player.isFallFlying()) player.startFallFlying();
                if (dist <= ARRIVE_DIST) {
                    cleanup();
                    done = true;
                }
                // 400 ticks of diving without arriving counts as failure.
                if (phaseTick > 400) { cleanup(); failed = true; }
            }
            case LUNGE_EQUIP -> {
                // find Lunge spear anywhere in inv, hotbar or main; move to hotbar 1
                spearSlot = findLungeSpear();
                if (spearSlot < 0) { failed = true; return; }
                // ensure it's in hotbar (slot 1) — inv slots 0-8 are hotbar
                if (spearSlot >= 9) {
                    ItemStack spear = player.getInventory().getItem(spearSlot).copy();
                    ItemStack slot1 = player.getInventory().getItem(1).copy();
                    player.getInventory().setItem(spearSlot, slot1);
                    player.getInventory().setItem(1, spear);
                    spearSlot = 1;
                }
                player.getInventory().setSelectedSlot(spearSlot);
                // jump first; move on once airborne
                if (player.onGround()) {
                    player.jumpFromGround();
                } else {
                    phase = Phase.LUNGE_JAB;
                    phaseTick = 0;
                }
            }
            case LUNGE_JAB -> {
                // airborne by now. hunger check.
                if (player.getFoodData().getFoodLevel() <= 6) { failed = true; return; } // <=3 hunger points
                double dx = tpos.x - pos.x, dz = tpos.z - pos.z;
                double dy = tpos.y - pos.y;
                double dh = Math.sqrt(dx * dx + dz * dz);
                // Same yaw and pitch aiming as in DIVE.
                player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
                ap.setForward(1.0f);
                ap.setSprinting(true);
                player.setSprinting(true);
                // land safety check + attack while airborne at close range
                if (phaseTick == 1) {
                    if (!isLungeLandingSafe(world, pos, tpos)) { failed = true; return; }
                    // 3.5 blocks is used as melee reach for the direct hit.
                    if (dist <= 3.5) {
                        // close enough — direct melee during jump
                        player.attack(target);
                        lungeCount++;
                    } else {
                        // out of reach — keep the spear selected
                        player.getInventory().setSelectedSlot(spearSlot);
                        lungeCount++;
                    }
                }
                // after a few ticks, return to CHASE phase for standard melee continuation
                if (phaseTick >= 3) {
                    BotUtils.selectBestWeapon(player);
                    phase = Phase.LUNGE_CHASE;
                    phaseTick = 0;
                }
            }
            case LUNGE_CHASE -> {
                // continue chasing; re-jab if far. end when at arrive distance.
                double dx = tpos.x - pos.x, dz = tpos.z - pos.z;
                double dy = tpos.y - pos.y;
                double dh = Math.sqrt(dx * dx + dz * dz);
                player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
                ap.setForward(1.0f);
                ap.setSprinting(true);
                player.setSprinting(true);
                // jump up one-block steps ahead
                if (player.onGround()) {
                    // Rounds the facing direction to a grid step: yaw -90 gives fx=1, fz=0 (check
                    // +x), while yaw 45 gives fx=-1, fz=1, a diagonal.
                    double rad = Math.toRadians(player.getYRot());
                    int fx = (int) Math.round(-Math.sin(rad));
                    int fz = (int) Math.round(Math.cos(rad));
                    BlockPos foot = player.blockPosition();
                    BlockState ahead = world.getBlockState(foot.offset(fx, 0, fz));
                    BlockState aheadUp = world.getBlockState(foot.offset(fx, 1, fz));
                    // Jumps only when a non-air block is at foot level ahead and the block above
                    // it is air, so one-block steps are climbed.
                    if (!ahead.isAir() && aheadUp.isAir()) player.jumpFromGround();
                }
                // re-jab when far & standing still
                double speed = player.getDeltaMovement().horizontalDistance();
                // A re-jab needs the target more than 12 blocks away, speed under 0.3 blocks per
                // tick, phaseTick a multiple of 10 and fewer than MAX_LUNGES lunges so far.
                if (dist > 12 && speed < 0.3 && phaseTick % 10 == 0 && lungeCount < MAX_LUNGES) {
                    spearSlot = findLungeSpear();
                    if (spearSlot >= 0) {
                        if (spearSlot >= 9) {
                            ItemStack spear = player.getInventory().getItem(spearSlot).copy();
                            ItemStack slot1 = player.getInventory().getItem(1).copy();
                            player.getInventory().setItem(spearSlot, slot1);
                            player.getInventory().setItem(1, spear);
                            spearSlot = 1;
                        }
                        player.getInventory().setSelectedSlot(spearSlot);
                        if (player.onGround()) player.jumpFromGround();
                        if (dist <= 3.5) player.attack(target);
                        lungeCount++;
                        BotUtils.selectBestWeapon(player);
                    }
                }
                // The chase gives up after 200 ticks as done, not failed.
                if (dist <= ARRIVE_DIST || phaseTick > 200) {
                    done = true;
                }
            }
        }
    }

    /**
     * Swaps the saved chest item, which EQUIP left in the elytra's old slot, back onto the chest,
     * so what was there, normally the elytra, takes that slot; done once, then savedChest is EMPTY.
     */
    private void cleanup() {
        if (!savedChest.isEmpty()) {
            int slot = findInv(savedChest.getItem());
            if (slot >= 0) {
                ItemStack cur = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                player.setItemSlot(EquipmentSlot.CHEST, player.getInventory().getItem(slot).copy());
                player.getInventory().setItem(slot, cur);
                savedChest = ItemStack.EMPTY;
            }
        }
        player.stopFallFlying();
        // switch back to a weapon
        BotUtils.selectBestWeapon(player);
    }

    /**
     * Projects the landing point up to 15 blocks toward the target and checks that the drop
     * there is at most 10 blocks and that there is no lava where the bot lands.
     */
    private boolean isLungeLandingSafe(ServerLevel world, Vec3 pos, Vec3 tpos) {
        // Horizontal distance only; height is handled by the downward scan below.
        double dx = tpos.x - pos.x, dz = tpos.z - pos.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // A target less than a block away horizontally counts as safe with no scan.
        if (dist < 1.0) return true;
        // project landing point 15 blocks out (or to target distance) so the ground is where bot would arrive
        double t = Math.min(15.0 / dist, 1.0);
        int lx = (int) Math.floor(pos.x + dx * t);
        int lz = (int) Math.floor(pos.z + dz * t);
        int ly = (int) Math.floor(pos.y);
        // descend up to 30 blocks looking for first non-air, non-fluid block; none found counts as a deep drop
        int groundY = ly - 31;
        // Scans down from the bot's own height; air and liquid blocks such as water don't count as
        // ground.
        for (int y = ly; y >= ly - 30; y--) {
            BlockState bs = world.getBlockState(new BlockPos(lx, y, lz));
            if (!bs.isAir() && !(bs.getBlock() instanceof LiquidBlock)) { groundY = y; break; }
        }
        // unsafe if the fall is more than 10 blocks
        int drop = ly - groundY;
        // With ly=70, ground at 62 is a drop of 8 and safe; ground at 58 is a drop of 12 and
        // unsafe.
        if (drop > 10) return false;
        // lava check in the landing block just above the ground, where a pool's lava lies
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
            BlockPos check = new BlockPos(lx + ox, groundY + 1, lz + oz);
            FluidState fs = world.getFluidState(check);
            if (fs.is(Fluids.LAVA)
                    || fs.is(Fluids.FLOWING_LAVA)) return false;
        }
        return true;
    }

    /**
     * Returns the lowest matching index, so hotbar slots are preferred over the main inventory.
     */
    private int findInv(Item item) {
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    /** Finds a spear with Lunge enchant (level ≥1) in inventory. Returns slot index or -1. */
    private int findLungeSpear() {
        // Matches an enchantment by its key path "lunge" whatever the namespace; an entry without
        // a registry key maps to an empty path and never matches.
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.is(ItemTags.SPEARS)) continue;
            ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
            if (enc == null) continue;
            for (var e : enc.entrySet()) {
                String path = e.getKey().unwrapKey()
                    .map(k -> k.identifier().getPath()).orElse("");
                if (path.equals("lunge") && e.getIntValue() >= 1) return i;
            }
        }
        return -1;
    }

    /**
     * Whether a catch-up is worth trying: a usable mode is available, the target is in line of
     * sight and between 8 and 512 blocks away.
     */
    public static boolean shouldAttempt(EntityPlayerMPFake player, LivingEntity target, boolean allowElytra, boolean allowSpear) {
        // With both modes disallowed nothing else is checked.
        if (!allowSpear && !allowElytra) return false; // master kill — no catch-up at all
        boolean hasLungeSpear = false;
        // Same spear test as hasLungeSpearInInv, inlined.
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.is(ItemTags.SPEARS)) continue;
            ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
            if (enc == null) continue;
            for (var e : enc.entrySet()) {
                String path = e.getKey().unwrapKey()
                    .map(k -> k.identifier().getPath()).orElse("");
                if (path.equals("lunge") && e.getIntValue() >= 1) { hasLungeSpear = true; break; }
            }
            if (hasLungeSpear) break;
        }
        ServerLevel level = player.level();
        // Both the bot and the target need 25 clear blocks overhead, but this gates only DIVEBOMB,
        // not LUNGE.
        boolean hasSkyAbove = hasClearSky(level, player.blockPosition(), 25)
            && hasClearSky(level, target.blockPosition(), 25);
        boolean canDivebomb = allowElytra && hasSkyAbove && ElytraProcess.hasElytraAndFireworks(player);
        boolean canLunge = allowSpear && hasLungeSpear;
        if (!canDivebomb && !canLunge) return false;

        // line of sight between eye positions
        Vec3 botEye = player.getEyePosition();
        Vec3 targetEye = target.getEyePosition();
        // Eye-to-eye ray; see hasLineOfSight for how a hit counts as clear.
        if (!hasLineOfSight(player, botEye, targetEye)) return false;

        Vec3 pos = player.position();
        Vec3 tpos = target.position();
        // 3D foot distance must lie between 8 and 512 inclusive for an attempt.
        double dist = pos.distanceTo(tpos);
        // too close for meaningful catch-up — just melee
        if (dist < 8) return false;
        // too far
        if (dist > 512) return false;
        return true;
    }

    /** Picks DIVEBOMB or LUNGE from what is available.
     *  With both available, LUNGE unless the target is more than 5 blocks higher or over 80 blocks away. */
    public static Mode pickMode(EntityPlayerMPFake player, LivingEntity target, boolean allowElytra, boolean allowSpear) {
        // Like shouldAttempt, DIVEBOMB needs clear sky over both; unlike it, it checks neither line
        // of sight nor distance limits, and returns null when neither mode is usable.
        ServerLevel level = player.level();
        boolean canDivebomb = allowElytra && hasClearSky(level, player.blockPosition(), 25)
            && hasClearSky(level, target.blockPosition(), 25) && ElytraProcess.hasElytraAndFireworks(player);
        boolean canLunge = allowSpear && hasLungeSpearInInv(player);
        if (!canDivebomb && !canLunge) return null;
        if (!canDivebomb) return Mode.LUNGE;
        if (!canLunge) return Mode.DIVEBOMB;
        // both available — divebomb wins if target is high
        double dy = target.position().y - player.position().y;
        // A target 10 blocks higher gets DIVEBOMB; one 3 higher gets LUNGE at 50 blocks but
        // DIVEBOMB at 100.
        if (dy > 5) return Mode.DIVEBOMB;
        // otherwise lunge within 80 blocks
        double dist = player.position().distanceTo(target.position());
        return (dist <= 80 ? Mode.LUNGE : Mode.DIVEBOMB);
    }

    /**
     * True when any slot 0–35 holds a spear with lunge level 1 or more.
     */
    private static boolean hasLungeSpearInInv(EntityPlayerMPFake player) {
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.is(ItemTags.SPEARS)) continue;
            ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
            if (enc == null) continue;
            for (var e : enc.entrySet()) {
                String path = e.getKey().unwrapKey()
                    .map(k -> k.identifier().getPath()).orElse("");
                if (path.equals("lunge") && e.getIntValue() >= 1) return true;
            }
        }
        return false;
    }

    /**
     * Restores the chest gear and stops gliding before marking the process done, for callers that
     * end it early.
     */
    public void cancel() {
        cleanup();
        done = true;
    }

    public boolean isDone() { return done; }
    public boolean isFailed() { return failed; }

    /**
     * Looks at blocks 1 to height above pos; air, blocks that break instantly (destroy speed 0)
     * and liquid blocks don't count as cover.
     */
    private static boolean hasClearSky(ServerLevel world, BlockPos pos, int height) {
        for (int i = 1; i <= height; i++) {
            BlockPos up = pos.above(i);
            BlockState bs = world.getBlockState(up);
            if (!bs.isAir() && bs.getDestroySpeed(world, up) != 0) {
                if (!(bs.getBlock() instanceof LiquidBlock)) return false;
            }
        }
        return true;
    }

    /**
     * Ray cast against block collision shapes with fluids ignored. A hit still counts as clear if
     * its squared distance is at least the target's squared distance minus 0.5: with the target 10
     * away (100), a hit at 9.98 (99.6) passes.
     */
    public static boolean hasLineOfSight(EntityPlayerMPFake player, Vec3 from, Vec3 to) {
        ServerLevel world = player.level();
        HitResult hit = world.clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.MISS) return true;
        double hitDist = hit.getLocation().distanceToSqr(from);
        double tgtDist = to.distanceToSqr(from);
        return hitDist >= tgtDist - 0.5;
    }
}

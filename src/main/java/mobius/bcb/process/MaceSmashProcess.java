/*
 * Drives a fake player through a mace smash attack as a state machine that advances one step per
 * call to tick(), which the caller is expected to invoke every server tick until isDone() or
 * isFailed() turns true. The constructor picks the first phase from the mode. Each phase hands
 * over by setting phase and usually resetting phaseTick, and state such as maceSlot, elytraSlot,
 * savedChest and fallStartY carries across phases. The inventory helpers may move stacks into
 * fixed hotbar slots and patch stored slot indices as they do. The static methods only read the
 * world and inventory, to judge which mode can be used against a target.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Mace smash attack for a fake player — 3 modes.
 *
 * SIMPLE:  Jump → smash on descent.
 * ROCKET:  Elytra + mace + rockets: ascend, dive, then smash.
 * WIND_CHARGE: Launch up via wind charge, then smash.
 */
public class MaceSmashProcess {
    /**
     * Distance in blocks between the player's and target's positions within which HIT strikes.
     */
    private static final double HIT_REACH = 3.5;
    /**
     * DIVE hands over to SWAP once the player is this many blocks or fewer above the target's Y;
     * at 30 blocks above it keeps diving, at 12 it swaps.
     */
    private static final double SWAP_HEIGHT = 12.0;
    /**
     * Floor for the fall distance written in applySmashHit, so a measured drop of 0.5 is reported
     * as 1.5.
     */
    private static final double MIN_FALL_DIST = 1.5;
    /** Max ticks to ascend before pivoting */
    private static final int ASCENT_MAX_TICKS = 60;

    /**
     * The process is bound to one player, one target and one mode for its whole life.
     */
    private final EntityPlayerMPFake player;
    private final LivingEntity target;
    private final Mode mode;

    /**
     * Picks the starting phase in the constructor; ROCKET is also checked again in SWAP.
     */
    public enum Mode { SIMPLE, ROCKET, WIND_CHARGE }
    /**
     * SIMPLE runs JUMP, HIT, CLEANUP; ROCKET runs EQUIP_UP, ASCENT, PIVOT, DIVE, SWAP, HIT;
     * WIND_CHARGE runs WIND_CHARGE_LAUNCH then HIT, and HIT can loop back to WIND_CHARGE_LAUNCH
     * for a wind burst mace.
     */
    private enum Phase { JUMP, HIT, EQUIP_UP, ASCENT, PIVOT, DIVE, SWAP, WIND_CHARGE_LAUNCH, CLEANUP }
    /**
     * Overwritten in the constructor for every mode.
     */
    private Phase phase = Phase.JUMP;

    /**
     * Set to 1 after an axe hit on a shielding target, so the next in-range HIT tick goes straight
     * to the mace even if the shield is still up; reset to 0 after the mace hit.
     */
    private int axeSwapTick = 0;
    /**
     * done is set only by cleanup, failed only when a required item is missing; either one makes
     * tick return at once.
     */
    private boolean done = false, failed = false;
    /**
     * Incremented at the top of every tick before the phase runs, so a phase entered with
     * phaseTick = 0 sees 1 on its first tick. Scripted steps and timeouts are keyed on it.
     */
    private int phaseTick = 0;
    /**
     * Inventory indices, -1 until found. elytraSlot records where the elytra was taken from so
     * chest swaps can put it back; the inventory helpers update it when they move the stack
     * sitting there.
     */
    private int maceSlot = -1, elytraSlot = -1;
    /**
     * Copy of the chest item worn before the elytra went on; PIVOT, SWAP and cleanup put it back.
     */
    private ItemStack savedChest = ItemStack.EMPTY;
    /**
     * Sentinel compared by equality; ASCENT replaces it with the Y at which the rocket is fired.
     */
    private double launchY = Double.MIN_VALUE;
    private double hitStartY = 0;
    /**
     * Makes ASCENT fire exactly one rocket.
     */
    private boolean rocketFired = false;
    /**
     * Highest Y of the current fall; HIT and applySmashHit subtract the current Y from it.
     * Double.MAX_VALUE marks it unset in JUMP, and WIND_CHARGE_LAUNCH uses -Double.MAX_VALUE so
     * the first airborne Y becomes the peak.
     */
    private double fallStartY = Double.MAX_VALUE;

    /**
     * Nothing is validated here; missing items are detected on the first ticks of the chosen
     * phase.
     */
    public MaceSmashProcess(EntityPlayerMPFake player, LivingEntity target, Mode mode) {
        this.player = player;
        this.target = target;
        this.mode = mode;
        this.phase = mode == Mode.SIMPLE ? Phase.JUMP
                     : mode == Mode.WIND_CHARGE ? Phase.WIND_CHARGE_LAUNCH
                     : Phase.EQUIP_UP;
    }

    /**
     * Runs one step of the current phase. A dead or removed target ends the process through
     * cleanup, so it reports done rather than failed.
     */
    public void tick() {
        if (done || failed) return;
        if (!target.isAlive() || target.isRemoved()) { cleanup(); return; }
        
        ServerLevel world = player.level();
        // Carpet's action pack drives look, forward movement and sprinting for the fake player.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        // Positions are sampled once per tick, and every phase works from these snapshots.
        Vec3 pos = player.position(), tpos = target.position();
        phaseTick++;

        switch (phase) {

            // ==========================================
            // SIMPLE: Jump → fall → smash
            // ==========================================
            case JUMP -> {
                // Repeated every JUMP tick; once findMace has pulled a mace from the main
                // inventory into slot 2, later calls find it in the hotbar.
                maceSlot = findMace();
                if (maceSlot < 0) { failed = true; return; }
                player.getInventory().setSelectedSlot(maceSlot);
                faceTarget(tpos, pos);
                
                // Jump when on ground, wait for peak, hit on descent
                if (player.onGround()) {
                    // Fall tracking starts on a later tick, once the player has left the ground.
                    player.jumpFromGround();
                    return;
                }
                
                // Track the highest Y reached
                if (pos.y > fallStartY || fallStartY == Double.MAX_VALUE) {
                    // Keeps the peak of the jump. A plain jump on flat ground never drops 3 blocks
                    // below its peak, so HIT is reached only by falling off a height: a peak of 70
                    // and a current Y of 67 gives exactly 3.0.
                    fallStartY = pos.y;
                }
                
                // On descent: if we've fallen a few blocks, switch to HIT
                if (fallStartY - pos.y >= 3.0) {
                    // phaseTick is not reset, so HIT's 80-tick timeout keeps counting from the
                    // start of JUMP, and the 40-tick check below still runs on this tick.
                    phase = Phase.HIT;
                }
                
                // Timeout
                if (phaseTick > 40) cleanup();
            }

            // ==========================================
            // HIT: falling → check distance → smash
            // ==========================================
            case HIT -> {
                faceTarget(tpos, pos);
                double dist = pos.distanceTo(tpos);
                double fallDist = fallStartY - pos.y;
                // A smash needs the player airborne and at least 3 blocks below fallStartY.
                boolean canSmash = !player.onGround() && fallDist >= 3.0;
                
                if (dist <= HIT_REACH && canSmash) {
                    // Check if target is blocking with shield
                    boolean blocking = target.isUsingItem() &&
                        target.getUseItem().is(Items.SHIELD);
                    
                    // On the first in-range tick against a raised shield, an axe hit is used
                    // instead, which in vanilla can disable the shield. With no axe anywhere, the
                    // code falls through to the mace hit.
                    if (blocking && axeSwapTick == 0) {
                        int axeSlot = findBestAxeSlot();
                        if (axeSlot >= 0) {
                            player.getInventory().setSelectedSlot(axeSlot);
                            player.attack(target);
                            player.swing(InteractionHand.MAIN_HAND);
                            // Forces the next in-range tick to use the mace.
                            axeSwapTick = 1;
                            return;
                        }
                    }
                    
                    axeSwapTick = 0;
                    player.getInventory().setSelectedSlot(maceSlot);
                    // Called only when canSmash holds, so the fall passed to applySmashHit is at
                    // least 3 blocks.
                    applySmashHit(world, pos);
                    
                    // Wind burst mace: launch up after smash
                    if (hasMaceWindburst(player) && target.isAlive() && target.getHealth() > 0) {
                        // Switch to wind charge launch for bonus height
                        fallStartY = pos.y;
                        phase = Phase.WIND_CHARGE_LAUNCH;
                        phaseTick = 2;
                    } else {
                        // cleanup runs on the next tick through the CLEANUP case.
                        phase = Phase.CLEANUP;
                        phaseTick = 0;
                    }
                }
                
                // Abandons the attack once the player has dropped more than 3 blocks below the
                // target's feet.
                if (pos.y < tpos.y - 3) { cleanup(); return; }
                
                if (player.onGround()) { cleanup(); return; }
                
                if (phaseTick > 80) cleanup();
            }

            // ==========================================
            // EQUIP_UP: equip elytra + rocket + mace, then ROCKET up
            // ==========================================
            case EQUIP_UP -> {
                // 1. Swap elytra to chest
                savedChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                // Searches all 36 inventory slots; failing needs both no elytra there and none
                // worn.
                elytraSlot = findInInventory(Items.ELYTRA);
                if (elytraSlot < 0 && !player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
                    failed = true; return;
                }
                // Swaps the elytra onto the chest and puts the previous chest item into the slot
                // the elytra left.
                if (!player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
                    ItemStack elytra = player.getInventory().getItem(elytraSlot).copy();
                    player.getInventory().setItem(elytraSlot,
                        savedChest.isEmpty() ? ItemStack.EMPTY : savedChest.copy());
                    player.setItemSlot(EquipmentSlot.CHEST, elytra);
                }
                // 2. Move rockets to slot 0
                int fw = findInInventory(Items.FIREWORK_ROCKET);
                // Without rockets the ascent cannot start, so the process fails.
                if (fw < 0) { failed = true; return; }
                // Rockets are swapped into slot 0 because ASCENT and DIVE fire from that slot.
                if (fw != 0) {
                    ItemStack fwStack = player.getInventory().getItem(fw).copy();
                    ItemStack slot0 = player.getInventory().getItem(0).copy();
                    player.getInventory().setItem(0, fwStack);
                    player.getInventory().setItem(fw, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                    // If the elytra came from slot 0, the old chest item that replaced it has just
                    // moved to fw, so the index follows it.
                    if (elytraSlot == 0) elytraSlot = fw;
                }
                // 3. Move mace to hotbar
                maceSlot = findMace();
                // findMace may move a mace into slot 2 and patch elytraSlot on the way.
                if (maceSlot < 0) { failed = true; return; }
                
                // Holds the rockets in the main hand for the launch in ASCENT.
                player.getInventory().setSelectedSlot(0);
                phase = Phase.ASCENT;
                phaseTick = 0;
            }

            // ==========================================
            // ASCENT: jump → fly → rocket up until Y+20 or timeout
            // ==========================================
            case ASCENT -> {
                // A glide that never starts, or keeps ending on the ground, stops at the same limit.
                if (phaseTick > ASCENT_MAX_TICKS && !player.isFallFlying()) {
                    cleanup(); return;
                }
                if (player.onGround()) {
                    // Jump and glide start take one tick each, with the rocket on a later tick.
                    player.jumpFromGround();
                    return;
                }
                if (!player.isFallFlying()) {
                    player.startFallFlying();
                    return;
                }
                // Pitch -80 looks almost straight up so the rocket drives the glide upward.
                ap.look(player.getYRot(), -80);
                if (!rocketFired) {
                    // The launch height is recorded only once, at the first rocket tick.
                    if (launchY == Double.MIN_VALUE) launchY = pos.y;
                    ItemStack fw = player.getInventory().getItem(0);
                    player.gameMode.useItem(player, world, fw, InteractionHand.MAIN_HAND);
                    rocketFired = true;
                    return;
                }
                // Done ascent: reached Y+20 OR timeout
                if (pos.y - launchY >= 20.0 || phaseTick > ASCENT_MAX_TICKS) {
                    phase = Phase.PIVOT;
                    phaseTick = 0;
                }
            }

            // ==========================================
            // PIVOT: equip saved chest → pitch down → equip elytra
            // ==========================================
            case PIVOT -> {
                // Tick 1 takes the elytra off (ending the glide), wears the saved chest item
                // again, and returns the elytra to its slot.
                if (phaseTick == 1) {
                    // Swap saved chest item back
                    ItemStack elytraOld = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                    player.setItemSlot(EquipmentSlot.CHEST,
                        savedChest.isEmpty() ? ItemStack.EMPTY : savedChest.copy());
                    if (elytraSlot >= 0)
                        player.getInventory().setItem(elytraSlot,
                            elytraOld.isEmpty() ? ItemStack.EMPTY : elytraOld);
                    faceTargetDown(tpos, pos);
                }
                
                // For non-windburst modes: re-equip elytra and activate
                if (phaseTick == 2 && elytraSlot >= 0 && !hasMaceWindburst(player)) {
                    ItemStack elytra = player.getInventory().getItem(elytraSlot).copy();
                    player.getInventory().setItem(elytraSlot,
                        savedChest.isEmpty() ? ItemStack.EMPTY : savedChest.copy());
                    player.setItemSlot(EquipmentSlot.CHEST, elytra);
                    player.startFallFlying();
                }
                
                // Prepare rockets and mace for the dive
                if (phaseTick == 3) {
                    // Move rockets to slot 0
                    int fw = findInInventory(Items.FIREWORK_ROCKET);
                    if (fw > 0) {
                        ItemStack fwStack = player.getInventory().getItem(fw).copy();
                        ItemStack slot0 = player.getInventory().getItem(0).copy();
                        player.getInventory().setItem(0, fwStack);
                        player.getInventory().setItem(fw, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                        if (elytraSlot == 0) elytraSlot = fw;
                    }
                    // Move mace to hotbar
                    maceSlot = findMace();
                    if (maceSlot < 0) { cleanup(); return; }
                    
                    // Slot 0 stays selected so DIVE can fire the rocket before switching to the
                    // mace.
                    player.getInventory().setSelectedSlot(0);
                    phase = Phase.DIVE;
                    phaseTick = 0;
                }
            }

            // ==========================================
            // DIVE: dive toward target → SWAP when close
            // ==========================================
            case DIVE -> {
                // With a wind burst mace the player holds still and falls with the mace ready;
                // otherwise it glides toward the target and fires one rocket.
                boolean windburstMode = hasMaceWindburst(player);
                
                if (windburstMode) {
                    // Windburst modes: face the target and stop moving forward
                    faceTargetDown(tpos, pos);
                    ap.setForward(0);
                    ap.setSprinting(false);
                    player.setSprinting(false);
                    // Ensure mace is selected
                    player.getInventory().setSelectedSlot(maceSlot);
                    // Wait for close range, then SWAP to smash
                } else {
                    // Normal elytra dive mode
                    player.startFallFlying();
                    faceTargetDown(tpos, pos);
                    ap.setForward(1);
                    ap.setSprinting(true);
                    player.setSprinting(true);
                    
                    // Rocket for speed boost
                    if (phaseTick == 3) {
                        // Fired on the third DIVE tick, after which the main hand goes to the
                        // mace.
                        ItemStack fw = player.getInventory().getItem(0);
                        player.gameMode.useItem(player, world, fw, InteractionHand.MAIN_HAND);
                        player.getInventory().setSelectedSlot(maceSlot);
                    }
                }
                
                double heightAbove = pos.y - tpos.y;
                // Either reaching 12 blocks above the target or 100 ticks of diving moves on to
                // SWAP.
                if (heightAbove <= SWAP_HEIGHT || phaseTick > 100) {
                    phase = Phase.SWAP;
                    phaseTick = 0;
                }
            }

            // ==========================================
            // SWAP: stop flying → switch to mace
            // ==========================================
            case SWAP -> {
                // Tick 1 of SWAP; only a ROCKET glide without wind burst takes the elytra off here
                // and restores the chest item.
                if (phaseTick == 1) {
                    // Stop flying (skip for windburst modes — already stopped in DIVE)
                    if (mode == Mode.ROCKET && !hasMaceWindburst(player)) {
                        player.stopFallFlying();
                        ItemStack oldChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                        player.setItemSlot(EquipmentSlot.CHEST,
                            savedChest.isEmpty() ? ItemStack.EMPTY : savedChest.copy());
                        if (elytraSlot >= 0)
                            player.getInventory().setItem(elytraSlot,
                                oldChest.isEmpty() ? ItemStack.EMPTY : oldChest);
                    }
                    player.getInventory().setSelectedSlot(maceSlot);
                    // The fall is measured from the swap point: swapping at Y 80 means HIT can
                    // smash from Y 77 down.
                    fallStartY = pos.y;
                }
                
                // One tick of delay lets the swap settle before HIT starts.
                if (phaseTick >= 2) {
                    faceTarget(tpos, pos);
                    phase = Phase.HIT;
                    phaseTick = 0;
                    hitStartY = pos.y;
                }
            }

            // ==========================================
            // WIND_CHARGE_LAUNCH: use a wind charge to launch up, then smash.
            // Wind charges are moved to hotbar slot 8 for the launch blast.
            // ==========================================
            case WIND_CHARGE_LAUNCH -> {
                if (phaseTick == 1) {
                    // Any airborne Y exceeds this, so the first one becomes the peak.
                    fallStartY = -Double.MAX_VALUE;
                    // Find wind charges in inventory, move to hotbar
                    int wcSlot = -1;
                    // Slots 0 to 8 are the hotbar and 9 to 35 the main inventory.
                    for (int i = 0; i < 36; i++) {
                        if (player.getInventory().getItem(i).is(Items.WIND_CHARGE)) {
                            wcSlot = i; break;
                        }
                    }
                    if (wcSlot < 0) { failed = true; return; }
                    // Find mace (keep current hotbar position for smash, unless the wind charges take slot 8)
                    maceSlot = findMace();
                    if (maceSlot < 0) { failed = true; return; }
                    // Move wind charges to slot 8 for the launch blast
                    int hotSlot = (wcSlot < 9) ? wcSlot : 8;
                    if (wcSlot >= 9) {
                        ItemStack windCharges = player.getInventory().getItem(wcSlot).copy();
                        ItemStack slot8 = player.getInventory().getItem(8).copy();
                        player.getInventory().setItem(8, windCharges);
                        player.getInventory().setItem(wcSlot, slot8.isEmpty() ? ItemStack.EMPTY : slot8);
                        // If the mace sat in slot 8 it has just moved to wcSlot, so findMace is
                        // run again to pull it back into slot 2.
                        if (maceSlot == 8) maceSlot = findMace();
                    }
                    // Use wind charge to launch up
                    player.getInventory().setSelectedSlot(hotSlot < 9 ? hotSlot : 8);
                    // Pitch 90 looks straight down, so the wind charge is thrown at the player's
                    // feet and its blast lifts them.
                    ap.look(player.getYRot(), 90);
                    player.gameMode.useItem(player, world, player.getMainHandItem(), InteractionHand.MAIN_HAND);
                }
                // From tick 2 the mace is held and the peak tracked; a drop of 3 blocks below it
                // starts HIT.
                if (phaseTick > 1) {
                    // Switch to mace in hotbar for the smash
                    player.getInventory().setSelectedSlot(maceSlot);
                    // Track peak for smash
                    if (!player.onGround()) {
                        if (pos.y > fallStartY) fallStartY = pos.y;
                        if (fallStartY - pos.y >= 3.0) {
                            phase = Phase.HIT;
                            phaseTick = 0;
                        }
                    } else if (phaseTick > 5) {
                        // Still on the ground after tick 5 means the launch did not lift the
                        // player.
                        cleanup();
                        return;
                    }
                }
                if (phaseTick > 60) cleanup();
            }

            // ==========================================
            // CLEANUP
            // ==========================================
            case CLEANUP -> cleanup();
        }
    }

    /**
     * Vanilla mace smash damage scales with fallDistance at the moment of the attack, so the
     * measured drop is written in first. Peak 80 and Y 74 gives 6.0; peak 80 and Y 79.5 gives 0.5,
     * raised to 1.5. Resetting to 0 afterwards clears the fall accumulated so far.
     */
    private void applySmashHit(ServerLevel world, Vec3 pos) {
        // Ensure fallDistance >= MIN_FALL_DIST for smash AOC
        double fallHeight = Math.max(MIN_FALL_DIST, fallStartY - pos.y);
        player.fallDistance = (float) fallHeight;
        // The actual damage comes from vanilla attack + smash AOC multiplier
        player.attack(target);
        player.fallDistance = 0f;
    }

    /**
     * Ends every run that is not a failure, including timeouts and a lost target: movement and
     * gliding stop, an elytra on the chest is swapped for savedChest only when something was
     * saved, pitch is levelled, the best weapon is selected, and done is set.
     */
    private void cleanup() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0);
        ap.setSprinting(false);
        player.setSprinting(false);
        player.stopFallFlying();
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.is(Items.ELYTRA) && !savedChest.isEmpty()) {
            player.setItemSlot(EquipmentSlot.CHEST, savedChest);
            if (elytraSlot >= 0)
                player.getInventory().setItem(elytraSlot, chest.isEmpty() ? ItemStack.EMPTY : chest.copy());
        }
        player.setXRot(0);
        BotUtils.selectBestWeapon(player);
        done = true;
    }

    /**
     * Yaw follows Minecraft's convention, 0 facing +Z. Pitch is the negated elevation angle: a
     * target 4 blocks down and 4 blocks away gives atan2(-4, 4) = -45°, so pitch 45 looks down.
     */
    private void faceTarget(Vec3 tpos, Vec3 pos) {
        double dx = tpos.x - pos.x, dz = tpos.z - pos.z, dy = tpos.y - pos.y;
        double dh = Math.sqrt(dx * dx + dz * dz);
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    /**
     * Aims one block above the target's feet. Directly above from 12 blocks up, dy = -11 and dh =
     * 0 give pitch 90.
     */
    private void faceTargetDown(Vec3 tpos, Vec3 pos) {
        double dx = tpos.x - pos.x, dz = tpos.z - pos.z;
        double dy = (tpos.y + 1) - pos.y;
        double dh = Math.sqrt(dx * dx + dz * dz);
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    /**
     * Returns the first hotbar axe; otherwise swaps the first main-inventory axe into slot 7,
     * re-finding the mace if it was there. Returns -1 when there is no axe.
     */
    private int findBestAxeSlot() {
        for (int i = 0; i < 9; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.getItem() instanceof AxeItem) return i;
        }
        for (int i = 9; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.getItem() instanceof AxeItem) {
                ItemStack cur = player.getInventory().getItem(7).copy();
                player.getInventory().setItem(7, s.copy());
                player.getInventory().setItem(i, cur);
                if (maceSlot == 7) maceSlot = findMace();
                return 7;
            }
        }
        return -1;
    }

    /**
     * Returns the first hotbar mace; otherwise swaps the first main-inventory mace into slot 2 and
     * makes elytraSlot follow the displaced stack. Returns -1 when there is none.
     */
    private int findMace() {
        for (int i = 0; i < 9; i++)
            if (player.getInventory().getItem(i).is(Items.MACE)) return i;
        for (int i = 9; i < 36; i++) {
            if (player.getInventory().getItem(i).is(Items.MACE)) {
                ItemStack mace = player.getInventory().getItem(i).copy();
                ItemStack slot2 = player.getInventory().getItem(2).copy();
                player.getInventory().setItem(i, slot2.isEmpty() ? ItemStack.EMPTY : slot2);
                player.getInventory().setItem(2, mace);
                if (elytraSlot == 2) elytraSlot = i;
                return 2;
            }
        }
        return -1;
    }

    /**
     * First of the 36 inventory slots holding the item, or -1; armor and offhand are not searched.
     */
    private int findInInventory(Item item) {
        for (int i = 0; i < 36; i++)
            if (player.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    // ==================== Static decision helpers ====================

    public static boolean targetIsResilient(LivingEntity target) {
        // True above 15 health, or with at least two armor pieces whose registry path starts with
        // diamond_ or netherite_. At 12 health, a diamond helmet plus netherite boots gives true,
        // one piece gives false.
        if (target.getHealth() > 15) return true;
        int goodArmor = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack s = target.getItemBySlot(slot);
            if (!s.isEmpty()) {
                String id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
                if (id.startsWith("diamond_") || id.startsWith("netherite_")) goodArmor++;
            }
        }
        return goodArmor >= 2;
    }

    public static boolean canSimpleSmash(EntityPlayerMPFake player, LivingEntity target) {
        double dy = player.getY() - target.getY();
        // The player must already stand at least 5 blocks above the target.
        if (dy < 5) return false; // need real height
        ServerLevel world = player.level();
        // Both player and target need 30 blocks of open space overhead.
        if (hasSolidAbove(world, player.blockPosition(), 30)) return false;
        if (hasSolidAbove(world, target.blockPosition(), 30)) return false;
        for (int i = 0; i < 36; i++)
            if (player.getInventory().getItem(i).is(Items.MACE)) return true;
        return false;
    }

    /**
     * Check if there's a solid block (not air, liquid or instantly breakable) within maxDist blocks above.
     */
    private static boolean hasSolidAbove(ServerLevel world, BlockPos pos, int maxDist) {
        // Checks the 30 blocks from pos.above(1) upward; air, liquids and blocks with destroy
        // speed 0 do not count.
        for (int i = 1; i <= maxDist; i++) {
            BlockState s = world.getBlockState(pos.above(i));
            if (!s.isAir() && s.getDestroySpeed(world, pos.above(i)) != 0
                    && !(s.getBlock() instanceof LiquidBlock))
                return true;
        }
        return false;
    }

    /**
     * Check if there's a solid wall blocking the horizontal path between bot and target.
     * Samples intermediate points along the XZ line, checking three blocks up from the target's Y.
     */
    private static boolean hasWallBetween(ServerLevel world, BlockPos bot, BlockPos target) {
        // Walks the straight XZ line in about one-block steps and checks three blocks from the
        // target's Y upward at each column.
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 1.0) return false;
        int steps = (int) dist + 1;
        for (int s = 1; s < steps; s++) {
            // For bot x 0 and target x 5 on the same Z, dist is 5 and steps 6, so s = 1..5 samples
            // x = 1..5, skipping the bot's own column.
            double t = (double) s / dist;
            int cx = (int) Math.floor(bot.getX() + dx * t);
            int cz = (int) Math.floor(bot.getZ() + dz * t);
            for (int h = 0; h <= 2; h++) {
                BlockPos check = new BlockPos(cx, target.getY() + h, cz);
                BlockState bs = world.getBlockState(check);
                if (!bs.isAir() && bs.getDestroySpeed(world, check) != 0
                        && !(bs.getBlock() instanceof LiquidBlock))
                    return true;
            }
        }
        return false;
    }

    public static boolean canRocketSmash(EntityPlayerMPFake player, LivingEntity target, boolean allowElytra) {
        // Elytra use must be allowed by the caller before any world check runs.
        if (!allowElytra) return false;
        ServerLevel world = player.level();
        if (hasSolidAbove(world, player.blockPosition(), 30)) return false;
        if (hasSolidAbove(world, target.blockPosition(), 30)) return false;
        // Wall check: a wall between bot and target blocks the dive
        if (hasWallBetween(world, player.blockPosition(), target.blockPosition())) return false;
        double dist = player.position().distanceTo(target.position());
        // More than 8 blocks apart rules the rocket approach out.
        if (dist > 8) return false; // too far
        boolean hasMace = false, hasElytra = false, hasRocket = false;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // A worn elytra counts as well as one in the 36 inventory slots.
        if (chest.is(Items.ELYTRA)) hasElytra = true;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(Items.MACE)) hasMace = true;
            if (s.is(Items.ELYTRA)) hasElytra = true;
            if (s.is(Items.FIREWORK_ROCKET)) hasRocket = true;
        }
        return hasMace && hasElytra && hasRocket;
    }

    /**
     * Polled by the caller; once either is true, tick does nothing.
     */
    public boolean isDone() { return done; }
    public boolean isFailed() { return failed; }

    /**
     * Checked afresh on every call over all 36 slots, so an inventory change can switch DIVE and
     * PIVOT behaviour mid-run. Only the path of the enchantment key is compared, not its
     * namespace.
     */
    private static boolean hasMaceWindburst(EntityPlayerMPFake player) {
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(Items.MACE)) {
                var enc = s.get(DataComponents.ENCHANTMENTS);
                if (enc != null) {
                    for (var e : enc.entrySet()) {
                        if (e.getKey().unwrapKey().map(k -> k.identifier().getPath()).orElse("")
                            .equals("wind_burst")) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Needs open sky over both entities and both a mace and wind charges somewhere in the 36
     * slots.
     */
    public static boolean canWindChargeLaunch(EntityPlayerMPFake player, LivingEntity target) {
        ServerLevel w = player.level();
        if (hasSolidAbove(w, player.blockPosition(), 30)) return false;
        if (hasSolidAbove(w, target.blockPosition(), 30)) return false;
        boolean hasMace = false, hasWindCharge = false;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(Items.MACE)) hasMace = true;
            if (s.is(Items.WIND_CHARGE)) hasWindCharge = true;
        }
        return hasMace && hasWindCharge;
    }
}

package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Elytra + spear charge macro: take off with a rocket, then glide at the target
 * while charging a spear.
 *
 * Equip sequence:
 *   - Save current chestplate
 *   - Swap a usable Elytra into chest (from anywhere in inventory)
 *   - Move a spear from the main inventory or slot 0 to hotbar slot 1
 *   - Move a Firework Rocket to slot 0, select it
 *
 * Flight:
 *   - Jump + deploy Elytra + fire one rocket, then select the spear
 *   - Keep the spear in use while gliding toward the target
 *   - On the first close pass, apply a speed-based hit and hold yaw
 *   - Stop once past the target, on landing, on lost sight or after 10 s
 */
public class SpearChargeProcess {

    private enum Phase { EQUIP, TAKEOFF, CHARGE, CLEANUP }

    private final EntityPlayerMPFake player;
    private final Player             target;

    private Phase   phase    = Phase.EQUIP;
    private boolean done     = false;
    private boolean failed   = false;
    private int     phaseTick  = 0;
    /**
     * Reset only by constructing a new process, since CHARGE is entered once per instance.
     */
    private boolean chargeStarted  = false; // spear charging started this CHARGE phase
    private boolean closedIn       = false; // hit registered this charge; now flying past target
    private float   lockedYaw      = Float.NaN;
    /**
     * Requires the bot to have been outside HIT_RANGE first, so a charge that starts already close
     * cannot register a hit at once.
     */
    private boolean prevFar        = false; // true once dist > HIT_RANGE this attack run
    /**
     * After EQUIP a value of 0 or of 9 or more is rewritten to 1, so by the time of flight it always
     * points into the hotbar and can be selected directly.
     */
    private int     spearSlot      = -1;    // inventory slot of spear (0–8 = hotbar, 9–35 = main)
    /**
     * -2 means the Elytra was already worn, -1 means none was found, and 0 or more is the
     * inventory slot that received the old chestplate.
     */
    private int     elytraSlot     = -1;    // where we stored the chestplate
    private ItemStack savedChest   = ItemStack.EMPTY;

    private static final double MIN_RANGE    = 25.0;  // minimum horizontal distance to attempt (m)
    private static final double MAX_RANGE    = 40.0;  // maximum horizontal distance to attempt (m)
    private static final double HIT_RANGE    = 4.5;   // distance to register a hit (m)
    private static final double PASS_RANGE   = 6.0;   // cancel charge if we have passed through by this dist after closing
    private static final int    CHARGE_DELAY = 12;    // minimum ticks into the charge before a hit can register


    private static final float  FLAT_THRESH      = 4.0f;
    private static final int    FIREWORK_SLOT    = 0;

    public SpearChargeProcess(EntityPlayerMPFake player, Player target) {
        this.player = player;
        this.target = target;
    }

    // -------------------------------------------------------------------------
    // Main tick
    // -------------------------------------------------------------------------

    public void tick() {
        if (done || failed) return;

        // Unlike PursuitProcess, a lost target triggers cleanup at once, which restores gear and
        // marks the process done.
        if (target.isRemoved() || !target.isAlive()) {
            cleanup();
            return;
        }

        ServerLevel           world   = player.level();
        EntityPlayerActionPack ap     = ((ServerPlayerInterface) player).getActionPack();
        Vec3 pos  = player.position();
        Vec3 tpos = target.position();

        phaseTick++;

        switch (phase) {

            // ----------------------------------------------------------------
            case EQUIP -> {
                // Save current chest
                if (savedChest.isEmpty())
                    savedChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();

                // Find a usable Elytra (worn or in inventory, not too damaged)
                elytraSlot = findUsableElytra();
                if (elytraSlot == -1) { failed = true; return; }
                if (elytraSlot >= 0) {
                    ItemStack elytra = player.getInventory().getItem(elytraSlot).copy();
                    player.getInventory().setItem(elytraSlot,
                        savedChest.isEmpty() ? ItemStack.EMPTY : savedChest.copy());
                    player.setItemSlot(EquipmentSlot.CHEST, elytra);
                }
                // slot == -2 means an Elytra is already worn and usable — leave it
                if (elytraSlot == -2) savedChest = ItemStack.EMPTY; // nothing to restore

                // Find spear
                spearSlot = findSpear();
                if (spearSlot < 0) { failed = true; return; }

                // Move spear to hotbar[1] if stored in main inventory or in the rockets' slot 0
                if (spearSlot >= 9 || spearSlot == FIREWORK_SLOT) {
                    ItemStack spear = player.getInventory().getItem(spearSlot).copy();
                    ItemStack inSlot1 = player.getInventory().getItem(1).copy();
                    player.getInventory().setItem(spearSlot, inSlot1);
                    player.getInventory().setItem(1, spear);
                    if (elytraSlot == 1) elytraSlot = spearSlot;
                    spearSlot = 1;
                }

                // Move a Firework Rocket to hotbar[0]
                if (!player.getInventory().getItem(FIREWORK_SLOT).is(Items.FIREWORK_ROCKET)) {
                    int fw = findInInventory(Items.FIREWORK_ROCKET);
                    if (fw < 0) { failed = true; return; }
                    // Both stacks are copied before either write so that the second setItem does
                    // not read the stack just moved.
                    ItemStack fwStack  = player.getInventory().getItem(fw).copy();
                    ItemStack slot0    = player.getInventory().getItem(FIREWORK_SLOT).copy();
                    player.getInventory().setItem(FIREWORK_SLOT, fwStack);
                    player.getInventory().setItem(fw, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                    if (elytraSlot == FIREWORK_SLOT) elytraSlot = fw;
                }

                player.getInventory().setSelectedSlot(FIREWORK_SLOT);
                phase = Phase.TAKEOFF;
                phaseTick = 0;
            }

            // ----------------------------------------------------------------
            case TAKEOFF -> {
                faceTarget(tpos, pos, 0.0f);
                ap.setForward(0.0f);
                ap.setSprinting(false);

                // Tick 1: jump
                if (phaseTick == 1) {
                    player.jumpFromGround();

                // Tick 4: try to deploy Elytra if still airborne
                } else if (phaseTick == 4 && !player.onGround()) {
                    player.startFallFlying();

                // First tick we're confirmed flying: fire rocket, select spear, start the charge
                } else if (phaseTick >= 5 && player.isFallFlying()) {
                    ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
                    player.gameMode.useItem(player, world, fw, InteractionHand.MAIN_HAND);
                    player.releaseUsingItem();
                    player.getInventory().setSelectedSlot(spearSlot);
                    phase     = Phase.CHARGE;
                    phaseTick = 0;

                // Haven't managed to fly after 10 ticks — try jumping again
                } else if (phaseTick >= 10 && player.onGround()) {
                    // Resetting to 0 makes the next tick 1 again, which repeats the jump. The loop
                    // has no limit and ends only when flight succeeds.
                    phaseTick = 0;
                }
            }

            // ----------------------------------------------------------------
            case CHARGE -> {
                // Hit ground → wrap up
                if (player.onGround()) {
                    player.stopFallFlying();
                    cleanup();
                    return;
                }

                // Keep gliding
                if (!player.isFallFlying()) {
                    player.startFallFlying();
                }

                // Start spear charging if not yet done
                if (!chargeStarted) {
                    ItemStack spear = player.getInventory().getItem(spearSlot);
                    player.gameMode.useItem(player, world, spear, InteractionHand.MAIN_HAND);
                    chargeStarted = true;
                }

                // Keep spear charged every tick
                if (!player.isUsingItem()) {
                    ItemStack spear = player.getInventory().getItem(spearSlot);
                    player.gameMode.useItem(player, world, spear, InteractionHand.MAIN_HAND);
                }

                double dist = pos.distanceTo(tpos);

                // If vision lost, abort
                if (phaseTick % 5 == 0 && phaseTick > 0) {
                    boolean los = hasLineOfSight(world, player.getEyePosition(), target.getEyePosition());
                    if (!los) {
                        ap.start(EntityPlayerActionPack.ActionType.USE, null);
                        cleanup();
                        return;
                    }
                }

                // Track whether we've been far enough to register a first hit
                if (dist > HIT_RANGE) prevFar = true;

                // Register the spear hit on the first approach only
                if (prevFar && dist <= HIT_RANGE && !closedIn && phaseTick >= CHARGE_DELAY) {
                    closedIn = true;
                    lockedYaw = player.getYRot(); // freeze yaw after the hit
                    applyChargeHit(world, tpos);
                }

                // Keep yaw locked once hit — no re-targeting
                if (!Float.isNaN(lockedYaw)) {
                    player.setYRot(lockedYaw);
                } else {
                    faceTarget(tpos, pos, Float.NaN);
                }

                // Cancel once we've flown clearly past the target after the hit
                if (closedIn && dist > PASS_RANGE) {
                    ap.start(EntityPlayerActionPack.ActionType.USE, null);
                    player.stopFallFlying();
                    cleanup();
                    return;
                }

                // Safety timeout: 10 s from charge start
                if (phaseTick > 200) cleanup();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Cleanup — restore chestplate, stop inputs
    // -------------------------------------------------------------------------

    private void cleanup() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        // Passing null stops the held USE action, ending the spear charge.
        ap.start(EntityPlayerActionPack.ActionType.USE, null);
        ap.setForward(0.0f);
        ap.setSprinting(false);
        player.setSprinting(false);
        player.stopFallFlying();

        // Restore chestplate
        if (elytraSlot >= 0) {
            // Return the worn Elytra to inventory, restore original chest
            ItemStack curChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();
            player.getInventory().setItem(elytraSlot, curChest);
            player.setItemSlot(EquipmentSlot.CHEST, savedChest.isEmpty() ? ItemStack.EMPTY : savedChest);
        } else if (!savedChest.isEmpty()) {
            player.setItemSlot(EquipmentSlot.CHEST, savedChest);
        }

        player.setXRot(0.0f);
        // Re-selects a weapon because the hotbar selection was left on the spear or rocket slot.
        BotUtils.selectBestWeapon(player);
        done = true;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void faceTarget(Vec3 tpos, Vec3 pos, float forcePitch) {
        double dx = tpos.x - pos.x;
        double dz = tpos.z - pos.z;

        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));

        if (Float.isNaN(forcePitch)) {
            // Aims 0.5 below the target's eyes, at roughly upper-body height.
            double aimY = tpos.y + target.getEyeHeight(target.getPose()) - 0.5;
            double dy   = aimY - player.getEyeY();
            double dh   = Math.sqrt(dx * dx + dz * dz);
            player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
        } else {
            player.setXRot(forcePitch);
        }
    }

    // -------------------------------------------------------------------------
    // Inventory helpers
    // -------------------------------------------------------------------------

    /**
     * Returns the slot of a usable Elytra, searching worn chest first then the full hotbar+bag.
     * Returns -2 if one is already worn and usable, -1 if none available.
     */
    private int findUsableElytra() {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Returning -2 tells EQUIP to skip the swap, and cleanup() to skip the inventory restore.
        if (chest.is(Items.ELYTRA) && isElytraUsable(chest)) return -2; // already equipped
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(Items.ELYTRA) && isElytraUsable(s)) return i;
        }
        return -1;
    }

    /** An Elytra is unusable if it has fewer than 10 durability points remaining. */
    private boolean isElytraUsable(ItemStack s) {
        // Items that cannot be damaged always count as usable. For example, max damage 432 with
        // damage 425 leaves 7 points, so the item is rejected.
        return !s.isDamageableItem() || (s.getMaxDamage() - s.getDamageValue()) >= 10;
    }

    private int findSpear() {
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).is(ItemTags.SPEARS)) return i;
        }
        return -1;
    }

    private int findInInventory(Item item) {
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).is(item)) return i;
        }
        return -1;
    }

    // -------------------------------------------------------------------------
    // Static pre-flight check — called before SpearChargeProcess is activated
    // -------------------------------------------------------------------------

    /**
     * Returns true only when all Elytra-spear requirements are met.
     * Requirements:
     *   - Both configs enabled
     *   - Target is alive and 25–40 m horizontally away
     *   - Rocket + Elytra + Spear all available (worn Elytra counts)
     *   - Target is roughly level (Y difference of at most 2 blocks)
     *   - The 5 blocks above the bot are passable
     */
    public static boolean shouldAttempt(EntityPlayerMPFake player, Player target,
                                        boolean allowElytra, boolean allowSpear) {
        if (!allowElytra || !allowSpear)  return false;
        if (target == null || !target.isAlive()) return false;

        Vec3   pos     = player.position();
        Vec3   tpos    = target.position();
        double xzDist  = Math.sqrt(Math.pow(pos.x - tpos.x, 2) + Math.pow(pos.z - tpos.z, 2));
        boolean hasSpear = false, hasElytra = false, hasRocket = false;

        // Check worn chest for elytra too
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Uses the same 10-point durability rule as isElytraUsable, written inline because this
        // method is static.
        if (chest.is(Items.ELYTRA) && (!chest.isDamageableItem() || (chest.getMaxDamage() - chest.getDamageValue()) >= 10))
            hasElytra = true;

        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(ItemTags.SPEARS)) hasSpear = true;
            if (s.is(Items.ELYTRA) && (!s.isDamageableItem() || (s.getMaxDamage() - s.getDamageValue()) >= 10))
                hasElytra = true;
            if (s.is(Items.FIREWORK_ROCKET)) hasRocket = true;
        }

        ServerLevel world = player.level();
        float yDiff      = (float) Math.abs(pos.y - tpos.y);
        // Find the first non-passable block within 5 blocks above the bot
        int    blockedAt = 0;
        // Headroom check: any solid block 1–5 above the bot's block position rejects the attempt.
        for (int dy = 1; dy <= 5; dy++) {
            if (!MovementHelper.isPassable(world, player.blockPosition().above(dy))) {
                blockedAt = dy;
                break;
            }
        }

        if (xzDist < MIN_RANGE || xzDist > MAX_RANGE) return false;
        if (!hasSpear || !hasElytra || !hasRocket) return false;
        if (yDiff > 2.0f)  return false;
        if (blockedAt > 0) return false; // no headroom for takeoff

        return true;
    }

    // -------------------------------------------------------------------------
    // Charge hit application — called the instant we register the hit
    // -------------------------------------------------------------------------

    private void applyChargeHit(ServerLevel world, Vec3 tpos) {
        // Closing velocity relative to the target and the direction the bot is looking
        Vec3 look = player.getViewVector(1.0F);
        Vec3 relVel = player.getDeltaMovement().subtract(target.getDeltaMovement());
        
        // Closing speed along the look direction, converted from blocks per tick to blocks per
        // second. For example, 0.5 b/t is 10 b/s.
        double bps = relVel.dot(look) * 20.0;

        // Require a closing speed of at least 5.1 blocks per second
        if (bps < 5.1) return;

        // Damage: floor(BPS * modifier), at least 1
        float damage = (float) Math.floor(bps * getSpearMultiplier());
        if (damage < 1.0f) damage = 1.0f;

        // Apply the damage as a player attack
        DamageSource src = world.damageSources().playerAttack(player);
        target.hurtServer(world, src, damage);
    }
    /**
     * Returns the multiplier based on the specific spear currently in use.
     */
    private double getSpearMultiplier() {
        // Reads whatever is in spearSlot at the moment of the hit. Unlisted spear ids fall back to
        // 0.50.
        String id = BuiltInRegistries.ITEM.getKey(player.getInventory().getItem(spearSlot).getItem()).getPath();
        return switch (id) {
            case "netherite_spear" -> 1.20;
            case "diamond_spear"   -> 1.00;
            case "iron_spear"      -> 0.80;
            case "golden_spear"    -> 0.80;
            case "copper_spear"    -> 0.70;
            case "stone_spear"     -> 0.60;
            default                -> 0.50;
        };
    }

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }

    private boolean hasLineOfSight(ServerLevel world, Vec3 from, Vec3 to) {
        BlockHitResult hit = world.clip(new ClipContext(
            from, to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player));
        if (hit.getType() == HitResult.Type.MISS) return true;
        double hitDist = hit.getLocation().distanceToSqr(from);
        double tgtDist = to.distanceToSqr(from);
        // Allows a hit point up to 0.5 squared-distance short of the target, so blocks right at
        // the target's eyes still count as visible.
        return hitDist >= tgtDist - 0.5;
    }
}

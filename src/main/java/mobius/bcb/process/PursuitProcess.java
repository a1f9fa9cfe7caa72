package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Pursuit flight process — fly toward a target with an Elytra using sprint +
 * Firework Rockets, striking them on the way through.
 *
 * Sequence:
 *   1. EQUIP  — swap Elytra into chest, Fireworks into slot 0, select slot 0
 *   2. JUMP   — jump from ground; deploy Elytra in air; fire first rocket
 *   3. GLIDE  — face target, sprint forward, fire rockets every ROCKET_COOLDOWN
 *      ticks, attack target when within hit range
 *
 * Call cancel() to abort and restore the original chestplate.
 */
public class PursuitProcess {

    private enum Phase { EQUIP, JUMP, GLIDE }

    private static final int    FIREWORK_SLOT   = 0;
    /**
     * Counts down one step per GLIDE tick, so a new rocket fires about every 26 ticks: 25
     * decrementing ticks plus the tick that fires.
     */
    private static final int    ROCKET_COOLDOWN = 25;   // ticks between rocket bursts
    private static final double HIT_REACH       = 3.5;  // blocks to start melee attacking

    private final EntityPlayerMPFake player;
    private final LivingEntity       target;

    private Phase   phase    = Phase.EQUIP;
    private boolean done     = false;
    private boolean failed   = false;
    private int     phaseTick    = 0;
    private int     rocketCooldown = 0;

    private ItemStack savedChest  = ItemStack.EMPTY;
    /**
     * Stays -1 when the Elytra was already worn; cancel() then leaves the inventory alone and only
     * swaps the chest back.
     */
    private int       elytraInvSlot = -1; // where we stored the chestplate in inventory

    public PursuitProcess(EntityPlayerMPFake player, LivingEntity target) {
        this.player = player;
        this.target = target;
    }

    public void tick() {
        // Once done or failed the process is inert; the owner must create a new instance to retry.
        if (done || failed) return;

        // A dead or removed target counts as done, not failed, and nothing is restored here; the
        // owner must call cancel() to get the chestplate back.
        if (!target.isAlive() || target.isRemoved()) {
            done = true;
            return;
        }

        ServerLevel          world = player.level();
        EntityPlayerActionPack ap  = ((ServerPlayerInterface) player).getActionPack();
        Vec3 pos  = player.position();
        Vec3 tpos = target.position();

        phaseTick++;

        switch (phase) {

            // ----------------------------------------------------------------
            case EQUIP -> {
                // Save current chestplate
                ItemStack curChest = player.getItemBySlot(EquipmentSlot.CHEST);
                // Only the first EQUIP pass records the chestplate. When GLIDE lands and re-enters
                // EQUIP, the worn Elytra is not mistaken for the original and the first save is
                // not overwritten.
                if (savedChest.isEmpty() && !curChest.is(Items.ELYTRA)) {
                    savedChest = curChest.copy();
                }

                // Swap Elytra into chest
                if (!player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
                    // Scans slots 0–35 only, so armour and offhand slots are never used as a
                    // source.
                    elytraInvSlot = findInInventory(Items.ELYTRA);
                    if (elytraInvSlot < 0) { failed = true; return; }
                    // The copy is taken before the slot is overwritten, because the next setItem
                    // replaces this stack.
                    ItemStack elytra = player.getInventory().getItem(elytraInvSlot).copy();
                    // Put the (possibly empty) saved chest back in the vacated slot
                    player.getInventory().setItem(elytraInvSlot,
                        savedChest.isEmpty() ? ItemStack.EMPTY : savedChest.copy());
                    player.setItemSlot(EquipmentSlot.CHEST, elytra);
                }

                // Move Fireworks to slot 0
                if (!player.getInventory().getItem(FIREWORK_SLOT).is(Items.FIREWORK_ROCKET)) {
                    int fw = findInInventory(Items.FIREWORK_ROCKET);
                    if (fw < 0) { failed = true; return; }
                    // Both stacks are copied before either setItem call; otherwise the second
                    // write would read the stack already moved into slot 0.
                    ItemStack fwStack  = player.getInventory().getItem(fw).copy();
                    ItemStack slot0    = player.getInventory().getItem(FIREWORK_SLOT).copy();
                    player.getInventory().setItem(FIREWORK_SLOT, fwStack);
                    player.getInventory().setItem(fw, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                    if (elytraInvSlot == FIREWORK_SLOT) elytraInvSlot = fw;
                }

                // Selecting the rocket slot here lets the first rocket in JUMP be used from the
                // main hand.
                player.getInventory().setSelectedSlot(FIREWORK_SLOT);
                phase    = Phase.JUMP;
                phaseTick = 0;
            }

            // ----------------------------------------------------------------
            case JUMP -> {
                // Face target while on ground
                faceTarget(tpos, pos);

                // A jump only lifts off on the tick after it is issued, so deployment is tried on
                // a later tick once onGround() is false.
                if (player.onGround()) {
                    // Jump off the ground
                    player.jumpFromGround();
                } else {
                    // In the air — try to start fall-flying (requires elytra in chest)
                    player.startFallFlying();

                    // If it worked, fire the first rocket
                    if (player.isFallFlying()) {
                        // Uses the live stack rather than a copy so the used rocket is taken from
                        // the inventory.
                        ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
                        player.gameMode.useItem(player, world, fw, InteractionHand.MAIN_HAND);
                        rocketCooldown = ROCKET_COOLDOWN;
                        phase     = Phase.GLIDE;
                        phaseTick = 0;
                    }
                }

                // Safety: fail if jump takes too long (> 1 s)
                if (phaseTick > 20) failed = true;
            }

            // ----------------------------------------------------------------
            case GLIDE -> {
                // If we landed, go back to equipping and retry
                if (player.onGround()) {
                    player.stopFallFlying();
                    // Landing restarts the whole sequence. EQUIP re-checks the Elytra and rockets
                    // and resets phaseTick so JUMP gets a fresh 20-tick window.
                    phase     = Phase.EQUIP;
                    phaseTick = 0;
                    return;
                }

                // Make sure we're still gliding
                if (!player.isFallFlying()) {
                    // Deployment is retried every tick while airborne; no failure limit applies in
                    // this phase.
                    player.startFallFlying();
                }

                // Aim toward target and apply forward + sprint movement
                faceTarget(tpos, pos);
                ap.setForward(1.0f);
                ap.setSprinting(true);
                // Sprint is set on both the action pack and the entity, so it holds whichever one
                // applies movement on this tick.
                player.setSprinting(true);

                // Attack when close enough and attack is off cooldown
                if (pos.distanceTo(tpos) <= HIT_REACH
                        && player.getAttackStrengthScale(0.0f) >= 1.0f) {
                    // The held item changes from rockets to a weapon before the hit. The next
                    // rocket burst reselects slot 0.
                    BotUtils.selectBestWeapon(player);
                    player.attack(target);
                }

                // Continue firing rockets periodically while gliding
                if (rocketCooldown > 0) {
                    rocketCooldown--;
                } else {
                    // Grab a fresh stack from wherever it is and use it
                    int fw = findInInventory(Items.FIREWORK_ROCKET);
                    // If rockets run out, gliding goes on unpowered and the cooldown stays at 0,
                    // so every later tick searches again.
                    if (fw >= 0) {
                        // Pull it into slot 0 and use
                        if (fw != FIREWORK_SLOT) {
                            ItemStack fwStack  = player.getInventory().getItem(fw).copy();
                            ItemStack slot0    = player.getInventory().getItem(FIREWORK_SLOT).copy();
                            player.getInventory().setItem(FIREWORK_SLOT, fwStack);
                            player.getInventory().setItem(fw, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                        }
                        player.getInventory().setSelectedSlot(FIREWORK_SLOT);
                        ItemStack fwStack = player.getInventory().getItem(FIREWORK_SLOT);
                        player.gameMode.useItem(player, world, fwStack, InteractionHand.MAIN_HAND);
                        rocketCooldown = ROCKET_COOLDOWN;
                    }
                }
            }
        }
    }

    /** Abort and restore the original chestplate. */
    public void cancel() {
        // Movement inputs are cleared even when no swap happened, so the bot stops pressing
        // forward.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0.0f);
        ap.setSprinting(false);
        player.setSprinting(false);
        player.stopFallFlying();

        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Restores only while the Elytra is still worn and a chestplate was saved. With an empty
        // chest at start, the Elytra stays on.
        if (chest.is(Items.ELYTRA) && !savedChest.isEmpty()) {
            player.setItemSlot(EquipmentSlot.CHEST, savedChest);
            if (elytraInvSlot >= 0) {
                player.getInventory().setItem(elytraInvSlot,
                    chest.isEmpty() ? ItemStack.EMPTY : chest.copy());
            }
        }
        // Marks the process done, so later tick() calls do nothing.
        done = true;
    }

    private void faceTarget(Vec3 tpos, Vec3 pos) {
        double dx = tpos.x - pos.x;
        double dz = tpos.z - pos.z;
        double dy = tpos.y - pos.y;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Yaw uses the game convention where 0° faces +Z. atan2(-dx, dz) gives 0 for a target due
        // south and 90 for one due west (dx < 0).
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Negative pitch looks up. A target 3 blocks higher and 3 blocks away horizontally gives
        // -45°.
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    private int findInInventory(Item item) {
        // Slots 0–8 are the hotbar and 9–35 the main inventory. The lowest matching index wins.
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).is(item)) return i;
        }
        return -1;
    }

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }
}

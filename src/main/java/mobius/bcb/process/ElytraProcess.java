/*
 * Drives a Carpet fake player through elytra flight one tick at a time, as a state machine that
 * runs PREP, TAKEOFF, ASCENT, CRUISE and LAND and ends with done or failed set. Hotbar slot 0 is
 * the firework slot that all the firing code shares: PREP fills and selects it, and each rocket is
 * used from it and then refilled from the rest of the inventory. fireworkCooldown carries over
 * between ASCENT and CRUISE, so a rocket fired just before the switch still delays the next one.
 * Callers tick it once per server tick and poll isDone or isFailed. setGoal can retarget
 * mid-flight, because steering reads goal on every tick.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Manages elytra flight toward a goal.
 * Handles: prep (equip elytra + firework), takeoff jump, firework ascent to Y=315,
 * cruise with 5° glide and firework re-fires between Y=260 and Y=320,
 * spiral landing once within 50 blocks XZ of the goal.
 */
public class ElytraProcess {

    /**
     * Compared against the XZ distance from the player to the goal block's corner, without the
     * +0.5 centring that the steering code uses.
     */
    private static final float LAND_DIST   = 50f;  // XZ distance at which landing starts
    private static final float TARGET_Y    = 315f;
    private static final float CRUISE_Y    = 320f;  // glide ceiling — stop re-firing at this
    private static final float REFIRE_Y    = 260f;  // fire again when descending to this
    private static final float GLIDE_PITCH = 5f;    // slight nose-down — sustainable glide
    /**
     * Negative pitch looks up in Minecraft, so this aims 45 degrees upward, while GLIDE_PITCH's
     * positive 5 tilts the nose slightly down.
     */
    private static final float ASCENT_PITCH = -45f;

    // Firework slots in player inventory (0=hotbar first)
    private static final int FIREWORK_SLOT = 0; // use hotbar slot 0 for instant access

    private final EntityPlayerMPFake player;
    private       BlockPos goal;

    private enum Phase { PREP, TAKEOFF, ASCENT, CRUISE, LAND }
    private Phase  phase   = Phase.PREP;
    private boolean done   = false;
    private boolean failed = false;

    /**
     * Ticks since the current phase began; every transition resets it. It is incremented before
     * the switch, so a phase's first tick sees 1. TAKEOFF uses it for its 10-tick limit, and LAND
     * uses it for the spiral yaw and the 200-tick failsafe.
     */
    private int phaseTick  = 0;
    /**
     * Counts down only on ticks that want to fire (ASCENT, or CRUISE while refiring), so it stays
     * paused during a glide.
     */
    private int fireworkCooldown = 0;

    /**
     * Hysteresis flag for CRUISE: true means climbing on rockets, false means gliding down.
     */
    private boolean refiring = false;

    public ElytraProcess(EntityPlayerMPFake player, BlockPos goal) {
        this.player = player;
        this.goal   = goal;
    }

    public void setGoal(BlockPos goal) {
        this.goal = goal;
    }

    public void tick() {
        if (done || failed) return;

        ServerLevel world = player.level();
        // Checked every tick before any phase logic, LAND included. In the Nether, being at or
        // below Y 127 ends the flight as a failure at once.
        if (world.dimension() == Level.NETHER && player.position().y <= 127) {
            if (player.isFallFlying()) player.stopFallFlying();
            failed = true; return;
        }
        Vec3 pos = player.position();

        phaseTick++;

        switch (phase) {
            case PREP -> {
                // Equip elytra
                if (!hasElytraEquipped()) {
                    int elytraSlot = findInInventory(Items.ELYTRA);
                    if (elytraSlot < 0) { failed = true; return; }
                    // Both stacks are copied before the swap so that the inventory slot and the
                    // chest slot never hold the same stack object; an empty chest just clears the
                    // inventory slot.
                    ItemStack elytra = player.getInventory().getItem(elytraSlot).copy();
                    ItemStack current = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                    player.setItemSlot(EquipmentSlot.CHEST, elytra);
                    player.getInventory().setItem(elytraSlot, current.isEmpty() ? ItemStack.EMPTY : current);
                }
                // Move firework to hotbar slot 0
                if (!hasFireworkInSlot()) {
                    int fwSlot = findInInventory(Items.FIREWORK_ROCKET);
                    if (fwSlot < 0) { failed = true; return; }
                    ItemStack fw = player.getInventory().getItem(fwSlot).copy();
                    ItemStack slot0 = player.getInventory().getItem(FIREWORK_SLOT).copy();
                    player.getInventory().setItem(FIREWORK_SLOT, fw);
                    player.getInventory().setItem(fwSlot, slot0.isEmpty() ? ItemStack.EMPTY : slot0);
                }
                // Selecting slot 0 puts the rockets in the main hand, which is the hand passed to
                // useItem when firing.
                player.getInventory().setSelectedSlot(FIREWORK_SLOT);

                // PREP repeats while grounded, jumping each time; only the first tick seen
                // airborne moves on to TAKEOFF.
                if (player.onGround()) {
                    player.jumpFromGround();
                    // start on next tick after leaving ground
                } else {
                    phase = Phase.TAKEOFF;
                    phaseTick = 0;
                }
            }

            case TAKEOFF -> {
                // Wait a few ticks for the jump to register, then start flying
                player.startFallFlying();
                // Flight is requested every tick; the phase moves on once it takes hold or after
                // 10 ticks, whichever comes first.
                if (player.isFallFlying() || phaseTick >= 10) {
                    phase = Phase.ASCENT;
                    phaseTick = 0;
                }
            }

            case ASCENT -> {
                // Ensure a usable elytra stays equipped during ascent
                if (!hasElytraEquipped()) { trySwapElytra(); return; }

                // Keep gliding
                if (!player.isFallFlying()) player.startFallFlying();
                // Point toward goal at steep up-pitch; fire first rockets immediately
                setYawTowardGoal();
                player.setXRot(ASCENT_PITCH);

                // Fire rockets for ascent
                if (fireworkCooldown > 0) {
                    fireworkCooldown--;
                } else if (hasFireworkInSlot()) {
                    ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
                    // The boost length is read before useItem because using the rocket can shrink
                    // the stack to empty, and an empty stack would give the 25-tick default.
                    int cooldown = getFireworkBoostTicks(fw);
                    player.gameMode.useItem(player, world, fw, InteractionHand.MAIN_HAND);
                    fireworkCooldown = cooldown;
                    // Only acts if slot 0 ran out, so the next rocket is ready once the cooldown
                    // ends.
                    refillFireworkSlot();
                }

                if (pos.y >= TARGET_Y) {
                    phase = Phase.CRUISE;
                    phaseTick = 0;
                    refiring = false;
                }
                // Firework exhaustion safety
                if (!hasFireworkInSlot() && findInInventory(Items.FIREWORK_ROCKET) < 0) {
                    // With no rockets left anywhere, 150 blocks or more counts as enough height to
                    // glide the rest of the way; below that the flight fails.
                    if (pos.y >= 150) {
                        // high enough to continue by gliding
                        phase = Phase.CRUISE;
                        phaseTick = 0;
                        refiring = false;
                    } else {
                        failed = true;
                    }
                }
            }

            case CRUISE -> {
                if (!hasElytraEquipped()) { trySwapElytra(); return; }
                if (!player.isFallFlying()) player.startFallFlying();

                setYawTowardGoal();

                double y = pos.y;
                // refiring=true → firing up to CRUISE_Y
                // refiring=false → gliding down to REFIRE_Y
                if (!refiring && y <= REFIRE_Y) refiring = true;       // glide phase over: start firing
                // Example: entering CRUISE at Y 318 with refiring false, the player glides at 5
                // degrees until Y 260, then fires at -45 degrees until Y 320, then glides again.
                if (refiring  && y >= CRUISE_Y) refiring = false;      // fire phase: stop at CRUISE_Y
                if (refiring) {
                    player.setXRot(ASCENT_PITCH);
                    if (fireworkCooldown > 0) { fireworkCooldown--; }
                    else if (hasFireworkInSlot()) {
                        ItemStack fw = player.getInventory().getItem(FIREWORK_SLOT);
                        // Read before useItem, as in ASCENT.
                        int cooldown = getFireworkBoostTicks(fw);
                        player.gameMode.useItem(player, world, fw, InteractionHand.MAIN_HAND);
                        fireworkCooldown = cooldown;
                        refillFireworkSlot();
                    }
                } else {
                    player.setXRot(GLIDE_PITCH);
                }

                // Example: at x=130, z=0 with the goal at (100, y, 40), dx=30 and dz=-40, giving
                // 50, which is just within LAND_DIST.
                double dx = pos.x - goal.getX(), dz = pos.z - goal.getZ();
                double xzDist = Math.sqrt(dx*dx + dz*dz);
                if (xzDist <= LAND_DIST) { phase = Phase.LAND; phaseTick = 0; }
                // Dropping below Y 64 forces a landing wherever the player is.
                if (y < 64) { phase = Phase.LAND; phaseTick = 0; }
                // Touching down while still in CRUISE finishes the flight there, skipping LAND.
                if (player.onGround()) { if (player.isFallFlying()) player.stopFallFlying(); if (needChestplateOnLand) equipBestChestplate(); done = true; }
            }

            case LAND -> {
                Vec3 lpos = player.position();
                double ldx = goal.getX() + 0.5 - lpos.x, ldz = goal.getZ() + 0.5 - lpos.z;
                // atan2(-dx, dz) turns the offset into Minecraft yaw. A goal due +Z gives 0
                // degrees; a goal due -X has dx negative, giving atan2(positive, 0) = 90 degrees,
                // which faces -X.
                float baseYaw = (float) Math.toDegrees(Math.atan2(-ldx, ldz));
                // Height is measured against the top motion-blocking block, ignoring leaves, in
                // the column under the player.
                int surfaceY = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)Math.floor(lpos.x), (int)Math.floor(lpos.z));
                double aboveGround = lpos.y - surfaceY;
                if (!player.isFallFlying()) player.startFallFlying();

                // At 10 blocks or less above the surface, the player faces the goal and pitches up
                // 40 degrees. Higher up, the yaw turns 6 degrees per tick, one full circle every
                // 60 ticks, with a 60-degree nose-down dive.
                if (aboveGround <= 10) {
                    // Low: pitch up to decelerate
                    player.setYRot(baseYaw);
                    player.setXRot(-40f);  // steep pitch-up — rapid deceleration
                } else {
                    // High: spiral + pitch down
                    player.setYRot(baseYaw + phaseTick * 6f);
                    player.setXRot(60f);
                }

                // Land when on ground
                if (player.onGround()) {
                    player.stopFallFlying();
                    ((ServerPlayerInterface) player).getActionPack().setForward(0);
                    ((ServerPlayerInterface) player).getActionPack().setSprinting(false);
                    if (needChestplateOnLand) equipBestChestplate();
                    done = true;
                    return;
                }

                // Safety failsafe
                if (phaseTick >= 200) failed = true;
            }
        }
    }

    // ---- Helpers ----

    private void setYawTowardGoal() {
        Vec3 pos = player.position();
        double dx = goal.getX() + 0.5 - pos.x;
        double dz = goal.getZ() + 0.5 - pos.z;
        // Uses the same yaw formula as LAND, aimed at the goal block's centre.
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    private boolean hasElytraEquipped() {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // An elytra that isBroken counts as not equipped, which makes ASCENT and CRUISE call
        // trySwapElytra.
        return chest.is(Items.ELYTRA) && !isBroken(chest);
    }

    private void trySwapElytra() {
        // Find elytra in inventory and equip it
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            // Only non-equipment slots are searched, and the first usable elytra found is taken.
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(Items.ELYTRA) && !isBroken(s)) {
                ItemStack old = player.getItemBySlot(EquipmentSlot.CHEST).copy();
                player.setItemSlot(EquipmentSlot.CHEST, s.copy());
                player.getInventory().setItem(i, old.isEmpty() ? ItemStack.EMPTY : old);
                return;
            }
        }
        // No usable elytra — start landing and equip a chestplate once on the ground.
        needChestplateOnLand = true;
        // Landing without a usable elytra is still attempted in LAND, and the chestplate swap
        // waits until ground contact.
        phase = Phase.LAND;
        phaseTick = 0;
    }

    /**
     * Set only by trySwapElytra, and read by both ground-contact exits.
     */
    private boolean needChestplateOnLand = false;

    private void equipBestChestplate() {
        ItemStack best = ItemStack.EMPTY;
        int bestSlot = -1;
        // Starting at 0 lets any chest item, tier 1 or above, win over nothing; on equal tiers the
        // earliest slot is kept.
        int bestTier = 0;

        // Scan inventory for a chest-slot item other than elytra
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            Equippable eq = s.get(DataComponents.EQUIPPABLE);
            if (eq == null || eq.slot() != EquipmentSlot.CHEST) continue;
            if (s.is(Items.ELYTRA)) continue; // save elytra in inventory

            // Rank by material: netherite > diamond > iron > other
            String id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
            // Ranks by the registry path prefix. For example, "diamond_chestplate" ranks 4, while
            // any item without a matching prefix ranks 1.
            int tier = id.startsWith("netherite_") ? 5 : id.startsWith("diamond_") ? 4 :
                       id.startsWith("iron_") ? 3 : 1;
            if (tier > bestTier) { bestTier = tier; bestSlot = i; best = s; }
        }

        ItemStack old = player.getItemBySlot(EquipmentSlot.CHEST).copy();
        // With no candidate found, the worn item goes to the inventory only if add accepts it;
        // otherwise it stays on the chest.
        if (bestSlot >= 0) {
            // Move chestplate from inventory to chest slot
            player.getInventory().setItem(bestSlot, old.isEmpty() ? ItemStack.EMPTY : old);
            player.setItemSlot(EquipmentSlot.CHEST, best.copy());
        } else if (player.getInventory().add(old)) {
            // No chestplate: move the worn elytra into the inventory and clear the chest slot
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }
    }

    private static boolean isBroken(ItemStack stack) {
        if (!stack.isDamageableItem()) return false;
        // Example: an elytra with max damage 432 and damage 425 has 7 uses left, which is under
        // 10, so it counts as broken.
        return stack.getMaxDamage() - stack.getDamageValue() < 10;
    }

    private boolean hasFireworkInSlot() {
        return player.getInventory().getItem(FIREWORK_SLOT).is(Items.FIREWORK_ROCKET);
    }

    private void refillFireworkSlot() {
        // Moves the whole stack into slot 0 and clears the source, so the count is kept.
        if (hasFireworkInSlot()) return;
        int slot = findInInventory(Items.FIREWORK_ROCKET);
        if (slot < 0) return;
        ItemStack fw = player.getInventory().getItem(slot).copy();
        player.getInventory().setItem(FIREWORK_SLOT, fw);
        player.getInventory().setItem(slot, ItemStack.EMPTY);
    }

    private int findInInventory(Item item) {
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            // Returns the lowest matching slot index, or -1 when none is found; slot 0 is included
            // in the scan.
            if (player.getInventory().getItem(i).is(item)) return i;
        }
        return -1;
    }

    // Cooldown in ticks before the next rocket, by flight duration
    private int getFireworkBoostTicks(ItemStack fw) {
        Fireworks comp = fw.get(DataComponents.FIREWORKS);
        // No fireworks component, like an unknown flight duration, falls back to the 1-duration
        // cooldown of 25 ticks.
        if (comp == null) return 25;
        return switch (comp.flightDuration()) {
            case 1 -> 25;
            case 2 -> 35;
            case 3 -> 45;
            default -> 25;
        };
    }

    /** Check if player has elytra (equipped or in inventory) + at least one firework. */
    public static boolean hasElytraAndFireworks(EntityPlayerMPFake player) {
        // A usable elytra counts whether it is worn or carried, but rockets count only in the
        // non-equipment slots.
        boolean hasElytra = false, hasRocket = false;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.is(Items.ELYTRA) && !isBroken(chest)) hasElytra = true;
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(Items.ELYTRA) && !isBroken(s)) hasElytra = true;
            if (s.is(Items.FIREWORK_ROCKET)) hasRocket = true;
        }
        return hasElytra && hasRocket;
    }

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }
    public void cancel() {
        // Cancelling marks the process done, not failed, then stops forward movement, ends flight
        // and levels the pitch through the action pack.
        done = true;
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0);
        ap.setSprinting(false);
        player.stopFallFlying();
        ap.look(player.getYRot(), 0f);
    }
}

/*
 * Drives one Carpet fake player on every server tick, once the entity is confirmed alive. Each
 * tick first does upkeep: it handles a worn-out elytra, the portal cooldown, survival flight, the
 * offhand totem or shield, armor and weapon choice. Then come breathing, mob defense, eating and
 * fall survival, and any of these may end the tick early. Only after those does the single task
 * process picked by the state field advance. Command methods build a process from the stored
 * capability flags and BotSettings and switch state, and tick drops the process and returns to
 * IDLE once it reports done. Counters for falls, clutch water, air-hole mining and cooldowns only
 * count ticks if tick runs once per server tick.
 */
package mobius.bcb;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mobius.bcb.pathfinding.MovementHelper;
import mobius.bcb.process.AreaMineProcess;
import mobius.bcb.process.BodyguardProcess;
import mobius.bcb.process.BuildProcess;
import mobius.bcb.process.DimensionalGotoProcess;
import mobius.bcb.process.FishProcess;
import mobius.bcb.process.GotoProcess;
import mobius.bcb.process.HuntProcess;
import mobius.bcb.process.MineProcess;
import mobius.bcb.process.MobDefenseProcess;
import mobius.bcb.process.WorkflowProcess;
import mobius.bcb.workflow.Workflow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BedItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Starters for goto, dimensional goto, mine, area mine, workflow, fish, bodyguard and hunt call
 * cancelCurrent before creating their process; startBuild sets up its process without calling it.
 */
public class BotController {
    /**
     * Not final because updatePlayer swaps in a new entity and passes it to every live process.
     */
    private EntityPlayerMPFake player;

    /**
     * Picks which process field the tick switch advances. IDLE runs none, and a non-IDLE state
     * whose process field is null falls back to IDLE on its next tick.
     */
    public enum State {
        IDLE, GOTO, MINE, BUILD, HUNT, AREAMINE, BODYGUARD, FISH, WORKFLOW
    }

    private State state = State.IDLE;
    private GotoProcess gotoProcess = null;

    /**
     * While true, breathing and mob defense are skipped entirely; eating, survival and the task
     * still run.
     */
    public boolean isControlled = false;

    private DimensionalGotoProcess dimGotoProcess = null;
    private MineProcess mineProcess = null;
    private BuildProcess buildProcess = null;
    private AreaMineProcess areaMineProcess = null;
    private FishProcess fishProcess = null;
    private WorkflowProcess workflowProcess = null;
    private HuntProcess huntProcess = null;
    private BodyguardProcess bodyguardProcess = null;
    /**
     * Holds schematic, origin and storage between initBuild, setStorage and startBuild; cleared
     * when the build finishes, fails or is stopped.
     */
    private BuildState buildState = null;

    // Capability flags
    private boolean allowElytra = false;
    private boolean allowSpear = false;
    private boolean allowMace = false;
    private boolean allowBow = false;
    private boolean allowTrident = false;

    /**
     * Ticks left during which tickSurvival and tickFallDamage are skipped; set to 40 when a spear
     * charge ends or notifySpearLanded is called.
     */
    private int postSpearTicks = 0;
    /**
     * Recreated in updatePlayer, so any engagement it tracked is dropped when the entity is
     * replaced.
     */
    private MobDefenseProcess mobDefense;
    private boolean wasEngaged = false;
    /**
     * Set once a clutch is triggered in mid-air and cleared on the ground or in lava, so at most
     * one clutch fires per fall.
     */
    private boolean clutchFired = false;
    /**
     * Latched when air runs low and cleared only when air has recovered, so surfacing continues
     * across the ticks in between.
     */
    private boolean airSurfacing = false;
    /**
     * Target of a multi-tick block break above the head; null when no break is in progress.
     */
    private BlockPos airBreakPos = null;
    /**
     * Ticks spent breaking airBreakPos so far, compared against airBreakDur.
     */
    private int airBreakTick = 0;
    /**
     * Ticks the current air-hole break is expected to take, computed from hardness and mining
     * speed.
     */
    private int airBreakDur = 0;
    /**
     * Whether START_DESTROY_BLOCK has already been sent for airBreakPos, so it goes out once per
     * block.
     */
    private boolean airBreakSent = false;
    /**
     * Ground state from the previous tick; a change from false to true marks a landing.
     */
    private boolean wasOnGround = true;
    /**
     * Highest Y reached since leaving the ground, or the current Y while grounded or in a
     * fall-resetting state; the drop is this minus the landing Y.
     */
    private double fallPeakY = 0;
    /**
     * Ticks the bot stays still after a liquid clutch before trying to pick the water back up.
     */
    private int clutchHoldTicks = 0;
    /**
     * Water state from the previous tick, used because water contact may not yet register on the
     * landing tick.
     */
    private boolean wasInWater = false;
    /**
     * Dimension tracking for fall height only; lastDimension tracks the same thing for the portal
     * cooldown.
     */
    private ResourceKey<Level> lastWorldKey = null;
    /**
     * Ticks left before elytra use is allowed again in GOTO; 200 ticks is ten seconds at twenty
     * ticks per second.
     */
    private int portalCooldown = 0;
    private ResourceKey<Level> lastDimension = null;
    /**
     * Block where clutch water was placed; non-null means a pickup is pending, and it also
     * suppresses fall damage on landing.
     */
    private BlockPos clutchWaterPos = null;
    /**
     * Failed pickup attempts since landing; reset on success or when the pickup is abandoned.
     */
    private int clutchCollectTimer = 0;

    /**
     * Shared with WorkflowProcess and written through by every setter, so it is the lasting copy
     * of the bot's options.
     */
    private final BotSettings settings;

    /**
     * Capability flags are copied once here; later changes must go through the setters, which
     * update both the field and settings.
     */
    public BotController(EntityPlayerMPFake player, BotSettings settings) {
        this.player = player;
        this.settings = settings;
        this.allowElytra = settings.allowElytra;
        this.allowSpear = settings.allowSpear;
        this.allowMace = settings.allowMace;
        this.allowBow = settings.allowBow;
        this.allowTrident = settings.allowTrident;
        this.mobDefense = new MobDefenseProcess(player);
    }

    // ── Main tick ─────────────────────────────────────────────────────────────

    public void tick(MinecraftServer server) {
        // Once the entity has a removal reason, the whole tick does nothing.
        if (!isAlive())
            return;
        // Runs before tickArmor under the same skip conditions that tickArmor uses for the chest
        // slot, so a chest slot emptied here can be refilled by a chestplate in the same tick.
        tickBrokenElytra();
        // Detect dimension change (portal passage) and apply cooldown
        ResourceKey<Level> currentDimension = player.level().dimension();
        // Any change of dimension between ticks restarts the 200-tick countdown, and GOTO allows
        // elytra only once it reaches zero.
        if (lastDimension != null && lastDimension != currentDimension)
            portalCooldown = 200; // 10s cooldown after dimension change
        if (portalCooldown > 0)
            portalCooldown--;
        lastDimension = currentDimension;
        // Never leave bots in flying mode in survival
        if (player.gameMode.getGameModeForPlayer() != GameType.CREATIVE
                && player.getAbilities().flying) {
            // Clearing mayfly as well as flying keeps the bot from starting to fly again outside
            // creative mode.
            player.getAbilities().flying = false;
            player.getAbilities().mayfly = false;
        }
        // Offhand, armor and weapon upkeep run before any early return, so they still happen on
        // ticks that breathing, combat or eating consume.
        tickTotem();
        tickArmor();
        tickWeapon();

        // Clear stale air surfacing state if breathing disabled
        if (!settings.breathing) {
            // Without this reset, turning breathing off mid-break would leave a stale target that
            // surfaceForAir would resume later.
            airSurfacing = false;
            airBreakPos = null;
        }

        // Breathing: break air-hole above head when oxygen low (not in controlled mode)
        if (settings.breathing && !isControlled && !isElytraFlying() && !isSpearCharging() && !isMaceSmashing()) {

            if (SwimHelper.lowOnAir(player))
                airSurfacing = true;

            if (airSurfacing) {
                if (SwimHelper.airRecovered(player)) {
                    airSurfacing = false;
                    airBreakPos = null;
                } else if (!player.isUnderWater()) {
                    // Head is out of the water — stay put, look slightly up and keep jumping
                    EntityPlayerActionPack actionPack = ((ServerPlayerInterface) player).getActionPack();
                    // A negative pitch looks upward; the bot stops moving and holds jump so its
                    // head stays above the surface until air recovers.
                    actionPack.look(player.getYRot(), -30f);
                    actionPack.setForward(0);
                    actionPack.setSprinting(false);
                    player.setSprinting(false);
                    actionPack.setSneaking(false);
                    player.setShiftKeyDown(false);
                    player.setJumping(true);
                    airBreakPos = null;
                    // Returning here pauses mob defense, eating, survival and the task until air
                    // is back.
                    return;
                } else {
                    // Still fully submerged, so the bot mines a hole upward instead, and again the
                    // rest of the tick is skipped.
                    surfaceForAir(player.level());
                    return;
                }
            }
        }

        // Mob defense — takes priority when not controlled (skipped in bodyguard mode unless the bodyguard is offline)
        boolean bodyguardOffline = state == State.BODYGUARD && bodyguardProcess != null && bodyguardProcess.isOfflineMode();
        // For example, in MINE state mob defense ticks every time; in IDLE it ticks only when it
        // already reports being engaged; in BODYGUARD it ticks only when bodyguardOffline is true.
        if (settings.mobDefense && !isControlled && (state != State.BODYGUARD || bodyguardOffline)
                && (state == State.IDLE ? mobDefense.isEngaged() : true)) {
            // Copied every tick so a setAllowBow call reaches mob defense without touching it
            // directly.
            mobDefense.allowBow = allowBow;
            // The exempt set is rebuilt each tick, so once the hunt process is gone its target is
            // no longer exempt.
            mobDefense.clearExempt();
            // Hunt target is already handled by HuntProcess — keep MobDefense out of the way
            if (huntProcess != null) {
                UUID huntedUuid = huntProcess.getHuntedUuid();
                if (huntedUuid != null)
                    mobDefense.addExempt(huntedUuid);
            }
            // A true result means combat used this tick, so eating, survival and the task wait.
            if (mobDefense.tick())
                return; // engaged — skip the rest of this tick
        }

        // Eating (suppressed during combat to avoid interrupting attacks/bow draw)
        if (settings.eating) {
            // When idle, eating goes through the eat lock, which pauses and later restores the
            // operator's actions; during tasks the bot eats directly unless mob defense asks to
            // hold off.
            if (state == State.IDLE) {
                if (tickIdleEatLock())
                    return;
            } else if (!mobDefense.shouldSuppressEating()) {
                // Food level 17 is the hunger threshold here, the same value the idle eat lock
                // uses.
                if (BotUtils.tryEatIfHungry(player, 17))
                    return;
            }
        }

        // Post-spear cooldown — suppress all survival for 2s after spear lands
        if (postSpearTicks > 0)
            postSpearTicks--;

        // Survival: water clutch and fall damage mitigation
        boolean currentlyOnGround = player.onGround();
        // When tickSurvival consumes the tick, tickFallDamage is skipped but wasOnGround is still
        // updated. A landing handled here, for example during the clutch hold, is therefore never
        // measured as a fall.
        if (postSpearTicks <= 0 && !isMaceSmashing() && tickSurvival()) {
            wasOnGround = currentlyOnGround;
            return; // survival consumed the tick
        }
        if (postSpearTicks <= 0 && !isMaceSmashing()) {
            tickFallDamage(currentlyOnGround);
        }

        // Sampled before the task runs so a spear charge that ends during this tick can be
        // detected afterwards.
        boolean spearNow = isSpearCharging();
        switch (state) {
            case GOTO -> {
                // Elytra use needs both the capability flag and an expired portal cooldown, and it
                // is passed to the process every tick.
                boolean elytraAllowed = allowElytra && portalCooldown == 0;
                // A dimensional goto takes precedence over a plain goto; it ends on either done or
                // failed, while the plain goto ends only on done.
                if (dimGotoProcess != null) {
                    dimGotoProcess.setAllowElytra(elytraAllowed);
                    dimGotoProcess.tick();
                    if (dimGotoProcess.isDone() || dimGotoProcess.isFailed()) {
                        dimGotoProcess = null;
                        state = State.IDLE;
                    }
                } else if (gotoProcess != null) {
                    gotoProcess.allowElytra = elytraAllowed;
                    gotoProcess.tick();
                    if (gotoProcess.isDone()) {
                        gotoProcess = null;
                        state = State.IDLE;
                    }
                } else {
                    state = State.IDLE;
                }
            }
            case MINE -> {
                if (mineProcess != null) {
                    mineProcess.tick();
                    if (mineProcess.isDone()) {
                        mineProcess = null;
                        state = State.IDLE;
                    }
                } else {
                    state = State.IDLE;
                }
            }
            case BUILD -> {
                if (buildProcess != null) {
                    buildProcess.tick();
                    // Clearing buildState here means a new build needs initBuild again before
                    // startBuild.
                    if (buildProcess.isDone() || buildProcess.isFailed()) {
                        buildProcess = null;
                        buildState = null;
                        state = State.IDLE;
                    }
                } else {
                    state = State.IDLE;
                }
            }
            case HUNT -> {
                if (huntProcess != null) {
                    huntProcess.tick();
                    if (huntProcess.isDone()) {
                        huntProcess = null;
                        state = State.IDLE;
                    }
                } else {
                    state = State.IDLE;
                }
            }
            case AREAMINE -> {
                if (areaMineProcess != null) {
                    areaMineProcess.tick();
                    if (areaMineProcess.isDone()) {
                        areaMineProcess = null;
                        state = State.IDLE;
                    }
                } else {
                    state = State.IDLE;
                }
            }
            case BODYGUARD -> {
                if (bodyguardProcess != null) {
                    // The bodyguard gets the bow and elytra flags every tick, so setter changes
                    // reach it without the setters touching it.
                    bodyguardProcess.allowBow = allowBow;
                    bodyguardProcess.allowElytra = allowElytra;
                    bodyguardProcess.tick();
                    if (bodyguardProcess.isDone()) {
                        bodyguardProcess = null;
                        state = State.IDLE;
                    }
                } else {
                    state = State.IDLE;
                }
            }
            case FISH -> {
                if (fishProcess != null) {
                    fishProcess.tick();
                    if (fishProcess.isDone()) {
                        fishProcess = null;
                        state = State.IDLE;
                    }
                } else {
                    state = State.IDLE;
                }
            }
            case WORKFLOW -> {
                if (workflowProcess != null) {
                    workflowProcess.tick();
                    if (workflowProcess.isDone()) {
                        workflowProcess = null;
                        state = State.IDLE;
                    }
                } else {
                    state = State.IDLE;
                }
            }
            case IDLE -> {
            }
        }
        // A charge that was active before the task ran and has now stopped counts as the spear
        // landing.
        if (spearNow && !isSpearCharging()) {
            postSpearTicks = 40; // 2s = 40 ticks cooldown after spear lands
        }
    }

    // ── Survival: water clutch ───────────────────────────────

    // Try to pick the clutch water back up with an empty bucket
    private boolean collectClutchWater(ServerLevel world,
            ServerPlayer sp) {
        // A false result leaves clutchWaterPos set, so tickSurvival retries on later ticks until
        // its timer gives up.
        if (clutchWaterPos == null)
            return false;
        BlockPos waterPos = null;
        // Checks the recorded block first, then its six neighbours, and takes the first that holds
        // water, because the placed water may sit one block off the recorded spot.
        for (BlockPos candidate : new BlockPos[] {
                clutchWaterPos, clutchWaterPos.north(), clutchWaterPos.south(),
                clutchWaterPos.east(), clutchWaterPos.west(), clutchWaterPos.below(), clutchWaterPos.above()
        }) {
            BlockState st = world.getBlockState(candidate);
            if (st.getBlock() == Blocks.WATER
                    || st.getFluidState().is(Fluids.WATER)) {
                waterPos = candidate;
                break;
            }
        }
        if (waterPos == null)
            return false; // water gone
        // Later attempts start from the confirmed block rather than the original guess.
        clutchWaterPos = waterPos; // update to confirmed spot
        // Check within interaction distance (4.5 blocks)
        Vec3 eye = player.getEyePosition();
        // 4.5 blocks from the eyes to the block centre is the reach used here; beyond it the
        // attempt fails and is retried next tick.
        if (eye.distanceTo(Vec3.atCenterOf(waterPos)) > 4.5)
            return false;
        world.getBlockState(waterPos);
        // Find empty bucket
        int bucketSlot = -1;
        // The first empty bucket in slots 0 to 35 is used.
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            if (player.getInventory().getItem(i).getItem() == Items.BUCKET) {
                bucketSlot = i;
                break;
            }
        }
        if (bucketSlot < 0)
            return false; // no bucket left
        // Slots 9 and up are outside the hotbar, so the bucket is swapped into slot 8 before it is
        // selected.
        if (bucketSlot >= 9) {
            ItemStack bucket = player.getInventory().getItem(bucketSlot).copy();
            ItemStack slotItem = player.getInventory().getItem(8).copy();
            player.getInventory().setItem(bucketSlot, slotItem);
            player.getInventory().setItem(8, bucket);
            bucketSlot = 8;
        }
        player.getInventory().setSelectedSlot(bucketSlot);
        ServerPlayerInterface spi = (ServerPlayerInterface) player;
        Vec3 from = player.getEyePosition();
        Vec3 to = Vec3.atCenterOf(clutchWaterPos);
        // The yaw from atan2(-dx, dz) and the pitch from -atan2(dy, dh) aim the eyes at the block
        // centre. For example, water straight below gives dx = dz = 0 and negative dy, which works
        // out to a pitch of 90, looking straight down.
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        spi.getActionPack().look((float) Math.toDegrees(Math.atan2(-dx, dz)), (float) -Math.toDegrees(Math.atan2(dy, dh)));
        // Returns true once the bucket use has been sent, whether or not the water was actually
        // picked up.
        sp.gameMode.useItem(sp, world, player.getInventory().getItem(bucketSlot), InteractionHand.MAIN_HAND);
        return true;
    }

    // Height of the bot's feet above the first collidable block within 4.5 blocks below its eyes, or -1 if none
    private double distanceToFloorBelow(ServerLevel world) {
        Vec3 eye = player.getEyePosition();
        // Fluids are ignored, so water does not count as floor. With standing eyes about 1.62
        // above the feet, the ray reaches roughly 2.88 blocks below the feet.
        Vec3 down = eye.add(0, -4.5, 0);
        ClipContext ctx = new ClipContext(
                eye, down, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player);
        BlockHitResult hit = world.clip(ctx);
        if (hit.getType() == HitResult.Type.MISS)
            return -1;
        // Height drop from player to the floor block surface
        double floorY = hit.getLocation().y();
        // For example, with feet at 70.0 and a hit surface at 68.0 this returns 2.0; a value of 0
        // means the bot is standing on the floor.
        return player.position().y - floorY;
    }

    // Find best clutch item in inventory. Returns preferred slot index or -1 if none.
    private int findBestClutchItem() {
        // Priority order: water > powder snow > cobweb > hay > slime > honey > bed
        Item[] priority = {
            Items.WATER_BUCKET,
            Items.POWDER_SNOW_BUCKET,
            Items.COBWEB,
            Items.HAY_BLOCK,
            Items.SLIME_BLOCK,
            Items.HONEY_BLOCK,
            null // bed match (any BedItem)
        };
        // Item types are tried in priority order, and for each one the first matching slot from 0
        // to 35 wins. The null entry matches any bed item.
        for (Item item : priority) {
            int slot = -1;
            for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
                Item stackItem = player.getInventory().getItem(i).getItem();
                boolean matches = item == null
                    ? stackItem instanceof BedItem
                    : stackItem == item;
                if (matches) { slot = i; break; }
            }
            if (slot >= 0) {
                // Moving the item into hotbar slot 8 is a side effect of calling this, so each
                // call may rearrange the inventory.
                if (slot >= 9) {
                    // Swap to hotbar slot 8
                    ItemStack best = player.getInventory().getItem(slot).copy();
                    ItemStack inSlot = player.getInventory().getItem(8).copy();
                    player.getInventory().setItem(slot, inSlot);
                    player.getInventory().setItem(8, best);
                    slot = 8;
                }
                return slot;
            }
        }
        return -1;
    }

    // ── Fall damage prevention ────────────────────────────────────────────────────
    // Use moving peak height as fall origin — the reference resets when the bot leaves
    // the ground and whenever it rises above the previous peak.

    private void tickFallDamage(boolean onGround) {
        // Track world (dimension) changes — portal used, or teleport to new dimension
        ResourceKey<Level> curKey = player.level().dimension();
        // Starting a fresh peak in a new dimension keeps the height from the old dimension out of
        // the drop.
        if (lastWorldKey != null && lastWorldKey != curKey) {
            // Reset the initial fall from the portal so we don't take spurious fall damage
            fallPeakY = player.position().y;
        }
        lastWorldKey = curKey;

        double y = player.position().y;
        // Fall-damage-nullifying states reset the fall reference every tick
        boolean resetsFall = player.isInWater() || player.isInLava() || player.onClimbable() || player.isFallFlying();
        if (resetsFall) {
            fallPeakY = y;
        } else if (onGround) {
            // Damage is only assessed on the tick the bot goes from airborne to grounded.
            if (!wasOnGround) {
                double drop = fallPeakY - y;
                if (drop > 3.0) {
                    // For example, a peak of 80.0 and a landing at 72.6 give a drop of 7.4, so
                    // floor(7.4) - 3 = 4 damage. A drop of 3.9 gives 0 and deals nothing.
                    int dmg = (int) (Math.floor(drop) - 3.0);
                    // Suppress if fell into water this tick (player.isInWater() may not update before first onGround check,
                    // so check wasInWater OR a clutch water bucket is placed below)
                    boolean cancelledByWater = wasInWater || player.isInWater() || clutchWaterPos != null;
                    if (dmg > 0 && !cancelledByWater) {
                        // Check full fall-damage-nullifying criteria (blocks, blocks tag, hay, etc.)
                        if (!isFallDamageCancelled(drop)) {
                            ServerLevel world = player.level();
                            // The damage is applied here directly through hurtServer with the fall
                            // damage source.
                            player.hurtServer(world, world.damageSources().fall(), dmg);
                        }
                    }
                }
            }
            // Resetting the peak every grounded tick means the next fall is measured from where
            // the bot steps off.
            fallPeakY = y;
        } else {
            // Airborne: take the reference on leaving the ground, then raise it only
            // while the bot climbs above the old peak.
            if (wasOnGround || y > fallPeakY)
                fallPeakY = y;
        }
        // Stored for the next tick's landing check.
        wasInWater = player.isInWater();
        wasOnGround = onGround;
    }

    /**
     * Damage is cancelled by fluid contact, or by a fall-damage-resetting, bed or hay block at the
     * feet or one block below.
     */
    private boolean isFallDamageCancelled(double drop) {
        if (player.isInWater() || player.isInLava()) return true;
        ServerLevel world = player.level();
        BlockPos feetPos = player.blockPosition();
        BlockState feet = world.getBlockState(feetPos);
        BlockState below = world.getBlockState(feetPos.below());
        if (feet.is(BlockTags.FALL_DAMAGE_RESETTING)) return true;
        if (below.is(BlockTags.FALL_DAMAGE_RESETTING)) return true;
        if (feet.is(BlockTags.BEDS)) return true;
        if (below.is(BlockTags.BEDS)) return true;
        if (feet.getBlock() == Blocks.HAY_BLOCK) return true;
        if (below.getBlock() == Blocks.HAY_BLOCK) return true;
        return false;
    }

    // ── Survival: water clutch ─────────────────────────────────────────────────────

    // Returns true if it consumed this tick (cancels normal tick)
    private boolean tickSurvival() {
        ServerLevel world = player.level();
        ServerPlayerInterface spi = (ServerPlayerInterface) player;
        EntityPlayerActionPack ap = spi.getActionPack();

        // Lava fix
        if (player.isInLava()) {
            int slot = findHotbarItem(Items.WATER_BUCKET);
            if (slot >= 0) {
                player.getInventory().setSelectedSlot(slot);
                ap.look(player.getYRot(), 90f);
                player.gameMode.useItem(player, world, player.getInventory().getItem(slot),
                        InteractionHand.MAIN_HAND);
                return true;
            }
        }

        // Both ground and lava end a fall, so the one-clutch-per-fall flag is cleared here.
        if (player.onGround() || player.isInLava()) {
            clutchFired = false;
            // Hold position briefly after clutch so water flow into collect range
            if (clutchHoldTicks > 0) {
                clutchHoldTicks--;
                return true; // stay still, water still spreading toward us
            }
            // Still holding a bucket with no clutch water tracked — switch back to a weapon
            if (clutchWaterPos == null) {
                ItemStack held = player.getInventory().getItem(player.getInventory().getSelectedSlot());
                if (held.getItem() == Items.WATER_BUCKET
                        || held.getItem() == Items.BUCKET)
                    BotUtils.selectBestWeapon(player);
            }
            // Try to collect the clutch water once the hold is over
            if (clutchWaterPos != null) {
                // The counter rises before each attempt, so the 16th failed attempt is the one
                // that clears clutchWaterPos.
                clutchCollectTimer++;
                if (collectClutchWater(world, player)) {
                    clutchWaterPos = null;
                    clutchCollectTimer = 0;
                    BotUtils.selectBestWeapon(player);
                    return true;
                }
                // Give up after ~15 ticks — water probably spread or was collected
                if (clutchCollectTimer > 15) {
                    clutchWaterPos = null;
                    clutchCollectTimer = 0;
                }
            }
            return false;
        }

        // Not on ground, not in lava
        if (clutchFired)
            return false; // USE button already pressed
        // fallPeakY was last updated by tickFallDamage on an earlier tick, because this method
        // runs before it within a tick.
        double drop = fallPeakY - player.position().y;
        if (drop <= 3.0)
            return false;
        double floorDist = distanceToFloorBelow(world);
        // Determine clutch item and item type
        Item bestItem = null;
        {
            // This first call only finds out whether the best item is a liquid, though it may
            // already move that item into slot 8.
            int tempSlot = findBestClutchItem(); // returns hotbar slot after swap, or -1
            if (tempSlot >= 0)
                bestItem = player.getInventory().getItem(tempSlot).getItem();
        }
        boolean isLiquid = (bestItem == Items.WATER_BUCKET
                || bestItem == Items.POWDER_SNOW_BUCKET);
        // Clutching fires only when the floor is found and the feet are within 2.5 blocks of it.
        // For example, 2.0 blocks above the floor fires, while 3.0 waits for a later tick and no
        // floor in reach never fires.
        double threshold = 2.5;
        if (floorDist < 0 || floorDist > threshold)
            return false;
        // The second call returns a hotbar slot holding the chosen item, which the first call may
        // already have moved there.
        int clutchSlot = findBestClutchItem();
        if (clutchSlot < 0)
            return false;
        ap.start(EntityPlayerActionPack.ActionType.USE, null);
        player.getInventory().setSelectedSlot(clutchSlot);
        ap.look(player.getYRot(), 90f); // aim straight down
        // Buckets are used directly and the block under the feet is recorded for pickup. Blocks,
        // cobweb and beds go through a single USE press from the action pack and leave nothing to
        // collect.
        if (isLiquid) {
            player.gameMode.useItem(player, world, player.getInventory().getItem(clutchSlot),
                    InteractionHand.MAIN_HAND);
            clutchWaterPos = player.blockPosition().below(); // track where water lands
        } else {
            ap.start(EntityPlayerActionPack.ActionType.USE,
                    EntityPlayerActionPack.Action.once());
        }
        clutchFired = true;
        // The hold is counted down on the grounded branch above, before any pickup is tried.
        clutchHoldTicks = 3; // hold still for 3 ticks so water spreads before we move
        return true;
    }

    // ── Swimming ──────────────────────────────────────────────────────

    // Surface for air by breaking the block above the player's head.
    private void surfaceForAir(ServerLevel world) {
        ServerPlayerInterface spi = (ServerPlayerInterface) player;
        EntityPlayerActionPack ap = spi.getActionPack();

        // Keep breaking the current block
        if (airBreakPos != null) {
            ap.look(player.getYRot(), -90f);
            // If the target block has become air, the break is finished or no longer needed, so
            // the target is cleared and a new one is chosen.
            if (!world.getBlockState(airBreakPos).isAir()) {
                if (!airBreakSent) {
                    player.gameMode.handleBlockBreakAction(airBreakPos,
                            ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                            Direction.UP, 384, 0);
                    airBreakSent = true;
                }
                airBreakTick++;
                // STOP is sent after airBreakDur ticks and carries the elapsed tick count; the
                // target is then cleared so the next tick checks the head block again.
                if (airBreakTick >= airBreakDur) {
                    player.gameMode.handleBlockBreakAction(airBreakPos,
                            ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                            Direction.UP, 384, airBreakTick);
                    airBreakPos = null;
                }
                ap.setForward(0f);
                ap.setSprinting(false);
                player.setSprinting(false);
                player.setJumping(true);
                return;
            }
            airBreakPos = null;
        }

        // Walk to center of current block
        double cx = player.blockPosition().getX() + 0.5;
        double cz = player.blockPosition().getZ() + 0.5;
        double dx = cx - player.getX(), dz = cz - player.getZ();
        // 0.09 is 0.3 squared, so the bot walks until it is within 0.3 blocks of the centre
        // horizontally.
        if (dx * dx + dz * dz > 0.09) {
            ap.look((float) Math.toDegrees(Math.atan2(-dx, dz)), 0f);
            ap.setForward(1f);
            ap.setStrafing(0);
            ap.setSprinting(false);
            player.setSprinting(false);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            player.setJumping(true);
            return;
        }

        // At block center — break the head block
        ap.look(player.getYRot(), -90f);
        // Two above the feet block is the block just over the head of a two-block-tall player.
        BlockPos aboveHead = player.blockPosition().above(2);
        if (!MovementHelper.isPassable(world, aboveHead) && MovementHelper.canBreak(world, aboveHead)) {
            BotUtils.selectBestMiningTool(player, world.getBlockState(aboveHead));
            BlockState headState = world.getBlockState(aboveHead);
            float hardness = headState.getDestroySpeed(world, aboveHead);
            float speed = BotUtils.bestMiningSpeed(player, headState);
            // The break time is hardness divided by speed, times 20 ticks, rounded up. For
            // example, hardness 1.5 at speed 6 gives ceil(5.0) = 5 ticks, and hardness 0 or below
            // gives 1 tick.
            airBreakDur = hardness <= 0 ? 1 : Math.max(1, (int) Math.ceil(hardness / speed * 20));
            airBreakPos = aboveHead;
            airBreakTick = 0;
            airBreakSent = false;
            ap.setForward(0f);
            ap.setSprinting(false);
            player.setSprinting(false);
            player.setJumping(true);
            return;
        }

        // Head already clear or unbreakable — just hold jump
        ap.setForward(0f);
        ap.setStrafing(0);
        ap.setSneaking(false);
        player.setShiftKeyDown(false);
        ap.setSprinting(false);
        player.setSprinting(false);
        player.setJumping(true);
    }

    // ── Auto-weapon ───────────────────────────────────────────────────────────

    // Never switch weapons while eating — would interrupt the eat mid-use
    private void tickWeapon() {
        // The selected hotbar slot decides what counts as the held item.
        var inv = player.getInventory();
        ItemStack held = inv.getItem(inv.getSelectedSlot());
        if (eatLockActive) return;
        if (player.isUsingItem()) {
            // An item in use with a food component means the bot is eating.
            if (player.getUseItem().get(DataComponents.FOOD) != null)
                return; // still eating — dont switch weapon
        }
        // Never swap weapons while mace smashing, spear charging, fishing or running a workflow
        boolean swapBlocked = isMaceSmashing() || isSpearCharging()
                || state == State.FISH || state == State.WORKFLOW;
        if (swapBlocked) return;
        boolean broken   = held.isEmpty();
        // For example, a tool with max damage 250 and damage 241 has 9 uses left, which is at most
        // 10, so the weapon is re-selected.
        boolean lowDura  = !held.isEmpty() && held.getMaxDamage() > 0
                           && (held.getMaxDamage() - held.getDamageValue()) <= 10;
        // When idle, a held item ranked 1 or lower by weaponPriority also triggers re-selection.
        boolean idleNoWeapon = state == State.IDLE && BotUtils.weaponPriority(held) <= 1;
        if (broken || lowDura || idleNoWeapon) BotUtils.selectBestWeapon(player);
    }

    // ── Auto-armor ────────────────────────────────────────────────────────────

    private void tickArmor() {
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                                 EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (EquipmentSlot slot : slots) {
            // The chest slot is left alone during flight, spear, mace, pursuit or catch-up so a
            // worn elytra is not swapped for a chestplate.
            if (slot == EquipmentSlot.CHEST && (isElytraFlying() || isSpearCharging() || isMaceSmashing()
                    || isPursuing() || isCatchingUp())) continue;
            ItemStack current = player.getItemBySlot(slot);
            int tier = armorTier(current);
            // All 36 main and hotbar slots are scanned for pieces whose equippable slot matches.
            for (int i = 0; i < 36; i++) {
                ItemStack candidate = player.getInventory().getItem(i);
                if (candidate.isEmpty()) continue;
                Equippable eq =
                        candidate.get(DataComponents.EQUIPPABLE);
                if (eq == null || eq.slot() != slot) continue;
                int candidateTier = armorTier(candidate);
                // The tier counts 100 per step, so a higher material wins unless the enchant
                // scores differ by more than that. For example, iron scores 300 plus its enchants
                // and diamond scores 400 plus its enchants.
                double candidateScore = candidateTier * 100 + BotUtils.armorEnchantScore(candidate, slot);
                double currentScore   = tier * 100 + BotUtils.armorEnchantScore(current, slot);
                if (candidateScore <= currentScore) continue;
                ItemStack oldEquipped = current.copy();
                // The piece that was worn goes into the candidate's inventory slot, so nothing is
                // dropped.
                player.getInventory().setItem(i, oldEquipped.isEmpty() ? ItemStack.EMPTY : oldEquipped);
                player.setItemSlot(slot, candidate.copy());
                // Later candidates in the same scan are compared against the newly worn piece, so
                // the scan ends with the best piece worn.
                current = candidate.copy();
                tier = candidateTier;
            }
        }
    }

    // Material tier of an armor piece (higher is better), 0 for an empty stack
    private int armorTier(ItemStack stack) {
        // The tier comes from the registry path prefix; for example, iron_helmet gives 3, and any
        // other armor such as a turtle shell falls through to 1.
        if (stack.isEmpty()) return 0;
        String id = BuiltInRegistries.ITEM
                .getKey(stack.getItem()).getPath();
        if (id.startsWith("netherite_"))   return 5;
        if (id.startsWith("diamond_"))     return 4;
        if (id.startsWith("iron_"))        return 3;
        if (id.startsWith("chainmail_") || id.startsWith("golden_")) return 2;
        if (id.startsWith("leather_"))     return 1;
        return 1;
    }

    // ── Build management ──────────────────────────────────────────────────────

    public void initBuild(LitematicReader.Schematic schem, BlockPos origin) {
        // Only the schematic, origin and phase are set, so a storage set earlier with setStorage
        // is kept.
        if (buildState == null) buildState = new BuildState();
        buildState.schematic = schem;
        buildState.origin = origin;
        buildState.phase = BuildState.Phase.READY;
    }

    public void setStorage(BlockPos pos, int radius) {
        // Can be called before or after initBuild, since either call creates the shared
        // BuildState.
        if (buildState == null) buildState = new BuildState();
        buildState.storagePos = pos;
        buildState.storageRadius = radius;
    }

    // returns null on success, error string on failure
    public String startBuild() {
        // Both messages go back to the caller; a null return means the build started.
        if (buildState == null || buildState.schematic == null)
            return "No schematic loaded. Use /bot <name> build < file> <x> <y> <z> first.";
        if (buildState.origin == null)
            return "No origin set.";
        buildState.phase = BuildState.Phase.BUILDING;
        // Ends an active eat lock so the operator's remembered actions restart before the build
        // begins.
        if (eatLockActive) endEatLock();
        // The storage position may still be null if setStorage was never called.
        buildProcess = new BuildProcess(player, buildState.schematic, buildState.origin,
                buildState.storagePos, buildState.storageRadius);
        state = State.BUILD;
        return null;
    }

    public void startAreaMine(BlockPos c1, BlockPos c2) {
        // Area mining takes its pickup and storage options from settings at start;
        // setPickMineItems and setGatherStorage update them later.
        cancelCurrent();
        areaMineProcess = new AreaMineProcess(player, c1, c2, true);
        areaMineProcess.pickMineItems = settings.pickMineItems;
        areaMineProcess.storagePos = settings.gatherStoragePos;
        areaMineProcess.storageRadius = settings.gatherStorageRadius;
        state = State.AREAMINE;
    }

    /**
     * Clears the build and returns to IDLE without touching any other process field.
     */
    public void stopBuild() {
        buildState = null;
        buildProcess = null;
        state = State.IDLE;
    }

    public BuildState getBuildState() {
        return buildState;
    }

    // ── Elytra durability ─────────────────────────────────────────────────────

    private void tickBrokenElytra() {
        // Keep wearing it while flying, charging, smashing, pursuing or catching up
        if (isElytraFlying() || isSpearCharging() || isMaceSmashing() || isPursuing() || isCatchingUp())
            return;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA))
            return;
        // For example, an elytra with max damage 432 and damage 425 has 7 left, which is under 10,
        // so it is taken off.
        int remaining = chest.getMaxDamage() - chest.getDamageValue();
        if (remaining < 10) {
            // Move the nearly broken elytra into the first free inventory slot;
            // with no free slot it is simply taken off
            for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
                if (player.getInventory().getItem(i).isEmpty()) {
                    player.getInventory().setItem(i, chest.copy());
                    player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                    return;
                }
            }
            // With no empty slot, the chest slot is cleared without the elytra being stored
            // anywhere.
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }
    }

    // ── Totem of Undying in offhand ───────────────────────────────────────────

    private void tickTotem() {
        // Slot 40 is the offhand slot in the player inventory. A totem there is kept and takes
        // precedence over a shield.
        if (player.getInventory().getItem(40).getItem() == Items.TOTEM_OF_UNDYING)
            return;
        // The search includes slot 40, but the check above has already returned if the totem is
        // there.
        int totemSlot = findInventoryItem(Items.TOTEM_OF_UNDYING);
        if (totemSlot >= 0) {
            ItemStack totem = player.getInventory().getItem(totemSlot).copy();
            ItemStack current = player.getInventory().getItem(40).copy();
            player.getInventory().setItem(40, totem);
            // The offhand's previous item goes into the slot the totem came from, so the two items
            // trade places.
            player.getInventory().setItem(totemSlot, current.isEmpty()
                    ? ItemStack.EMPTY : current);
            return;
        }
        // No totem — ensure shield is in offhand
        if (player.getInventory().getItem(40).getItem() == Items.SHIELD) return;
        // The shield is only considered when no totem exists anywhere in the inventory.
        int shieldSlot = findInventoryItem(Items.SHIELD);
        if (shieldSlot < 0) return;
        ItemStack shield = player.getInventory().getItem(shieldSlot).copy();
        ItemStack current = player.getInventory().getItem(40).copy();
        player.getInventory().setItem(40, shield);
        player.getInventory().setItem(shieldSlot, current.isEmpty()
                ? ItemStack.EMPTY : current);
    }

    /**
     * Only hotbar slots 0 to 8 are searched, and the first match wins.
     */
    private int findHotbarItem(Item item) {
        for (int i = 0; i < 9; i++)
            if (player.getInventory().getItem(i).getItem() == item) return i;
        return -1;
    }

    /**
     * Searches slots 0 to 35 first, then the offhand slot 40.
     */
    private int findInventoryItem(Item item) {
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++)
            if (player.getInventory().getItem(i).getItem() == item) return i;
        if (player.getInventory().getItem(40).getItem() == item) return 40;
        return -1;
    }

    // ── Command API ───────────────────────────────────────────────────────────

    public void startDimGoto(BlockPos goal,
            DimensionalGotoProcess.TargetDimension dim) {
        // Both elytra and trident use are copied from the current flags, and the GOTO branch
        // refreshes elytra every tick.
        cancelCurrent();
        dimGotoProcess = new DimensionalGotoProcess(player, goal, dim, 1);
        dimGotoProcess.allowElytra   = allowElytra;
        dimGotoProcess.allowTrident  = allowTrident;
        dimGotoProcess.announceArrival = true;
        state = State.GOTO;
    }

    public void goto_(BlockPos goal, int tolerance) {
        // Any running task is cancelled and a GotoProcess is built with the current elytra and
        // trident flags and arrival announcement on.
        cancelCurrent();
        gotoProcess = new GotoProcess(player, goal, 1);
        gotoProcess.announceArrival = true;
        gotoProcess.allowElytra = allowElytra;
        gotoProcess.allowTrident = allowTrident;
        state = State.GOTO;
    }

    public void mine(Block block, int count) {
        cancelCurrent();
        mineProcess = new MineProcess(player, block, count);
        mineProcess.pickMineItems = settings.pickMineItems;
        mineProcess.storagePos = settings.gatherStoragePos;
        mineProcess.storageRadius = settings.gatherStorageRadius;
        state = State.MINE;
    }

    public void startWorkflow(Workflow wf) {
        cancelCurrent();
        ((ServerPlayerInterface) player).getActionPack().stopAll();
        workflowProcess = new WorkflowProcess(player, wf, settings);
        state = State.WORKFLOW;
    }

    // Toggles workflow looping in the bot's settings
    public void setWorkflowLoop(boolean enabled) {
        // Only settings is changed; a running WorkflowProcess got the same settings object when it
        // was created.
        settings.setWorkflowLoop(enabled);
    }

    // ── Operator action tracking ──────────────────────────
    private final Map<EntityPlayerActionPack.ActionType, Integer> operatorActions = new HashMap<>();
    /**
     * True while idle eating has paused the operator's actions; endEatLock clears it and restarts
     * them.
     */
    private boolean eatLockActive = false;

    public void rememberOperatorAction(EntityPlayerActionPack.ActionType type, int interval) {
        // Starting the same action type again replaces its remembered interval.
        operatorActions.put(type, interval);
    }

    public void forgetOperatorAction(EntityPlayerActionPack.ActionType type) {
        operatorActions.remove(type);
    }

    public void clearOperatorActions() { operatorActions.clear(); }

    // Returns true if eating is active / holding off actions
    private boolean tickIdleEatLock() {
        // For example, food 15 with bread in the inventory starts the lock and pauses the
        // operator's actions. Eating continues each tick until food reaches 18 or no food is left,
        // and then the lock ends.
        int food = BotUtils.getFoodLevel(player);
        if (!eatLockActive) {
            // Activate lock whenever hungry (<=17) and food exists
            if (food > 17 || !hasFood()) return false;
            // stopAll runs only on the tick the lock starts, so ticks spent eating do not keep
            // resetting actions.
            eatLockActive = true;
            ((ServerPlayerInterface) player).getActionPack().stopAll();
        }
        // Keep eating while still hungry and food remains
        if (food <= 17 && hasFood()) {
            BotUtils.tryEatIfHungry(player, 17);
            return true;
        }
        // Food satisfied or no food — exit lock, restore operator state
        endEatLock();
        return false;
    }

    /**
     * Every remembered action is restarted, as continuous when its interval is negative and as
     * repeating at that interval otherwise.
     */
    private void endEatLock() {
        eatLockActive = false;
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        for (var e : operatorActions.entrySet())
            ap.start(e.getKey(), e.getValue() < 0
                    ? EntityPlayerActionPack.Action.continuous()
                    : EntityPlayerActionPack.Action.interval(e.getValue()));
    }

    /**
     * Any stack with a food component in slots 0 to 35 counts; the offhand is not checked.
     */
    private boolean hasFood() {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty()
                    && st.get(DataComponents.FOOD) != null)
                return true;
        }
        return false;
    }

    public void fish(int count) {
        // stopAll clears held actions before fishing takes control of the player.
        cancelCurrent();
        ((ServerPlayerInterface) player).getActionPack().stopAll();
        // The storage settings are copied at start, and setGatherStorage updates the live process.
        fishProcess = new FishProcess(player, count);
        fishProcess.storagePos = settings.gatherStoragePos;
        fishProcess.storageRadius = settings.gatherStorageRadius;
        state = State.FISH;
    }

    public void startBodyguard(String protecteeName) {
        cancelCurrent();
        // Bow and elytra are set here and copied again on every BODYGUARD tick.
        bodyguardProcess = new BodyguardProcess(player, protecteeName);
        bodyguardProcess.allowBow = allowBow;
        bodyguardProcess.allowElytra = allowElytra;
        state = State.BODYGUARD;
    }

    // Returns the name of the protectee, or null if not in bodyguard mode
    public String getBodyguardProtectee() {
        return bodyguardProcess != null ? bodyguardProcess.getProtecteeName() : null;
    }

    public void hunt(String targetName, boolean isPlayer) {
        cancelCurrent();
        // All five capability flags are copied, and each setter updates this process directly
        // while it exists.
        huntProcess = new HuntProcess(player, targetName, isPlayer);
        huntProcess.allowElytra = allowElytra;
        huntProcess.allowSpear = allowSpear;
        huntProcess.allowMace = allowMace;
        huntProcess.allowBow = allowBow;
        huntProcess.allowTrident = allowTrident;
        state = State.HUNT;
    }

    /**
     * Any of the goto, dimensional goto, hunt or bodyguard processes can report gliding; finished
     * processes are nulled, so only live ones count.
     */
    private boolean isElytraFlying() {
        if (gotoProcess != null && gotoProcess.isElytraFlying())
            return true;
        if (dimGotoProcess != null && dimGotoProcess.isElytraFlying())
            return true;
        if (huntProcess != null && huntProcess.isElytraFlying())
            return true;
        if (bodyguardProcess != null && bodyguardProcess.isElytraFlying())
            return true;
        return false;
    }

    private boolean isSpearCharging() {
        return huntProcess != null && huntProcess.isSpearCharging();
    }

    private boolean isPursuing() {
        return (huntProcess != null && huntProcess.isPursuing())
                || (bodyguardProcess != null && bodyguardProcess.isPursuing());
    }

    private boolean isMaceSmashing() {
        return huntProcess != null && huntProcess.isMaceSmashing();
    }

    private boolean isCatchingUp() {
        return (huntProcess != null && huntProcess.isCatchingUp())
                || (bodyguardProcess != null && bodyguardProcess.isCatchingUp());
    }

    public void notifySpearLanded() {
        // Shares the 40-tick cooldown with the spear-end check at the end of tick.
        postSpearTicks = 40;
    }

    public void setAllowElytra(boolean enabled) {
        allowElytra = enabled;
        settings.setAllowElytra(enabled);
        // Turning elytra on also turns bow use off through setAllowBow, so the field and settings
        // stay in step; spear and mace follow the same rule.
        if (enabled && allowBow) {
            setAllowBow(false);
            BotUtils.broadcast(player, "§c[Möbius Automata] §7allowbow disabled (allowelytra enabled)");
        }
        // The dimensional goto and bodyguard processes pick up the new value on their next tick
        // instead.
        if (gotoProcess != null) gotoProcess.allowElytra = enabled;
        if (huntProcess != null) huntProcess.allowElytra = enabled;
    }

    public void setAllowSpear(boolean enabled) {
        allowSpear = enabled;
        settings.setAllowSpear(enabled);
        if (enabled && allowBow) {
            setAllowBow(false);
            BotUtils.broadcast(player, "§c[Möbius Automata] §7allowbow disabled (allowspear enabled)");
        }
        if (huntProcess != null) huntProcess.allowSpear = enabled;
    }

    public void setAllowMace(boolean enabled) {
        allowMace = enabled;
        settings.setAllowMace(enabled);
        if (enabled && allowBow) {
            setAllowBow(false);
            BotUtils.broadcast(player, "§c[Möbius Automata] §7allowbow disabled (allowmace enabled)");
        }
        if (huntProcess != null) huntProcess.allowMace = enabled;
    }

    public void setPickMineItems(boolean enabled) {
        settings.setPickMineItems(enabled);
        // Both mining processes get the new value at once; it is also stored for processes started
        // later.
        if (mineProcess != null) mineProcess.pickMineItems = enabled;
        if (areaMineProcess != null) areaMineProcess.pickMineItems = enabled;
    }

    public void setMobDefense(boolean enabled) {
        // Read from settings on every tick, so it takes effect on the next tick.
        settings.setMobDefense(enabled);
    }

    public void setBreathing(boolean enabled) {
        // Read every tick; turning it off also clears any air-hole target on the next tick.
        settings.setBreathing(enabled);
    }

    public void setEating(boolean enabled) {
        settings.setEating(enabled);
        // Turning eating off during an eat lock restarts the operator's actions right away.
        if (!enabled && eatLockActive) endEatLock();
    }

    public void setGatherStorage(BlockPos pos, int radius) {
        // Mine, area-mine and fish processes get the new storage at once; it is also stored in
        // settings for later starts.
        settings.setGatherStorage(pos, radius);
        if (mineProcess != null) {
            mineProcess.storagePos = pos;
            mineProcess.storageRadius = radius;
        }
        if (areaMineProcess != null) {
            areaMineProcess.storagePos = pos;
            areaMineProcess.storageRadius = radius;
        }
        if (fishProcess != null) {
            fishProcess.storagePos = pos;
            fishProcess.storageRadius = radius;
        }
    }

    public void setAllowTrident(boolean enabled) {
        allowTrident = enabled;
        settings.setAllowTrident(enabled);
        // Goto and hunt processes are updated; the value is also stored in settings.
        if (gotoProcess != null) gotoProcess.allowTrident = enabled;
        if (huntProcess != null) huntProcess.allowTrident = enabled;
    }

    public void setAllowBow(boolean enabled) {
        // Mob defense and the bodyguard process read this field every tick, so they follow the
        // change without being updated here.
        allowBow = enabled;
        settings.setAllowBow(enabled);
        if (huntProcess != null) huntProcess.allowBow = enabled;
    }

    public BotSettings getSettings() {
        return settings;
    }

    public void cancel() {
        // cancelCurrent leaves state unchanged, so it is set to IDLE here.
        cancelCurrent();
        state = State.IDLE;
    }

    private void cancelCurrent() {
        if (dimGotoProcess != null) { dimGotoProcess.cancel(); dimGotoProcess = null; }
        if (gotoProcess != null)  { gotoProcess.cancel();  gotoProcess = null; }
        if (mineProcess != null)  { mineProcess.cancel();  mineProcess = null; }
        if (areaMineProcess != null) { areaMineProcess.cancel(); areaMineProcess = null; }
        // The build process is dropped without a cancel call, and buildState is kept, so
        // startBuild can start it again from the same schematic.
        if (buildProcess != null) { buildProcess = null; }
        if (huntProcess != null)  { huntProcess.cancel();     huntProcess = null; }
        if (bodyguardProcess != null) { bodyguardProcess.cancel(); bodyguardProcess = null; }
        if (fishProcess != null)  { fishProcess.cancel(); fishProcess = null; }
        if (workflowProcess != null) { workflowProcess.cancel(); workflowProcess = null; }
        // A task taking over ends the idle eat lock and gives back the operator's actions.
        if (eatLockActive) endEatLock();
    }

    public boolean isAlive() {
        // A null removal reason means the entity is still in the world.
        return player.getRemovalReason() == null;
    }

    // ── Getters / setters ─────────────────────────────────────────────────────

    public State getState() {
        return state;
    }

    public EntityPlayerMPFake getPlayer() {
        return player;
    }

    public void updatePlayer(EntityPlayerMPFake newPlayer) {
        // Each live process is pointed at the new entity so its next tick acts on it.
        player = newPlayer;
        if (gotoProcess != null)
            gotoProcess.updatePlayer(newPlayer);
        if (dimGotoProcess != null)
            dimGotoProcess.updatePlayer(newPlayer);
        if (huntProcess != null)
            huntProcess.updatePlayer(newPlayer);
        if (mineProcess != null)
            mineProcess.updatePlayer(newPlayer);
        if (bodyguardProcess != null)
            bodyguardProcess.updatePlayer(newPlayer);
        if (fishProcess != null)
            fishProcess.updatePlayer(newPlayer);
        if (workflowProcess != null)
            workflowProcess.updatePlayer(newPlayer);
        if (areaMineProcess != null)
            areaMineProcess.updatePlayer(newPlayer);
        // A fresh mob-defense process starts with no engagement, and the portal cooldown keeps
        // elytra use off for the next 200 ticks.
        mobDefense = new MobDefenseProcess(newPlayer);
        // Apply the 10s portal cooldown after the player entity is replaced
        portalCooldown = 200;
    }
}

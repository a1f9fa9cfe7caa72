/*
 * Runs a per-tick hunt in which a fake player finds and fights either a named online player or the
 * nearest living entity whose registry path matches a name. Each tick does the following in a
 * fixed order: check or re-resolve the target, hand off to a cross-dimension route if the target
 * is in another dimension, mark hazards, and face the target. Then any running sub-process
 * (catch-up, elytra pursuit, mace smash, spear charge) owns the tick until it finishes. Otherwise
 * the bot either melees within 3 blocks or, farther out, shoots a bow or paths with a GotoProcess
 * watched by a stuck timer. The owner must call tick() every server tick, cancel() to end the
 * hunt, and updatePlayer() after a respawn.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Combat hunting AI tick state machine for Möbius Automata bots.
 *
 * Handles combat range (≤3 blocks): face target, sprint-attack, strafe, crit, shield.
 * Pursuit: uses {@link GotoProcess} for terrain-aware pathfinding.
 * Detects player death and auto-stops.
 * {@code allowTrident} (default false) gates trident ability usage.
 */
public class HuntProcess {

    /**
     * Compared against the squared distance between feet positions, so no square root is taken
     * each tick. At 2.5 blocks, distSq is 6.25 and the bot takes the melee branch. At 3.1 blocks,
     * 9.61 sends it to the approach branch.
     */
    private static final double ATTACK_RANGE_SQ = 9.0;     // 3 blocks squared (standard Minecraft attack range)
    /**
     * Counts consecutive ticks in which findTarget returned null. Any successful lookup resets it
     * to 0, so only an unbroken 100-tick miss ends the hunt.
     */
    private static final int    SEARCH_TIMEOUT  = 100;     // ticks before giving up finding target
    /**
     * Half the side of the cube that findTarget searches, so the box is 128 blocks wide and its
     * corners reach beyond 64 blocks. It is used only for non-player targets.
     */
    private static final double SEARCH_RADIUS   = 64.0;    // block radius for neutral mob search

    /**
     * Not final because updatePlayer replaces it after a respawn. Every tick re-reads the level
     * and action pack from this field.
     */
    private       EntityPlayerMPFake player;
    /**
     * Either a player name, or an entity type path such as "zombie" that is compared with the
     * registry key's path only, so the namespace is ignored.
     */
    private final String    targetName;
    /**
     * Chooses lookup by player name versus nearest entity by type. Only when true does a dead
     * target end the hunt with a kill message.
     */
    private final boolean   targetPlayer;

    /**
     * These flags are public and read live each tick. allowElytra and allowTrident are copied into
     * a GotoProcess or DimensionalGotoProcess only when one is created, so a change reaches an
     * existing route only after the next repath.
     */
    public boolean allowElytra = false;
    public boolean allowSpear = false;
    public boolean allowMace   = false;
    public boolean allowTrident = false;
    /**
     * Latched to true by a kill, a search timeout or cancel(). Nothing resets it, so a finished
     * instance ignores every later tick.
     */
    private boolean done        = false;

    // Bow ability
    public boolean allowBow    = false;
    /**
     * The value 1 starts the draw through useItem, and 20 releases the arrow. It is reset to 0
     * after a release or when no firing angle exists.
     */
    private int    bowDrawTicks = 0;  // ticks drawn so far
    /**
     * Found by the bow search and reused while that slot still holds a bow.
     */
    private int    bowSlot      = -1; // hotbar slot of the bow when active
    /**
     * While true, the bow branch returns early every out-of-range tick, so no pathing runs until
     * the shot is released or abandoned.
     */
    private boolean bowActive   = false;

    /**
     * Resolved lazily by findTarget. It is looked up again whenever it is null, removed or no
     * longer alive.
     */
    private Entity          target     = null;
    /**
     * Only meaningful outside melee range. The melee branch cancels and nulls it every tick, and
     * the next approach tick builds a fresh one.
     */
    private GotoProcess     gotoProcess = null;
    private SpearChargeProcess spearProcess = null;
    private PursuitProcess    pursuitProcess = null;
    private CatchUpProcess    catchUpProcess = null;
    /**
     * Grows with every block position near a hazard seen during the hunt and is never cleared.
     * Each new GotoProcess receives the whole set.
     */
    private final Set<BlockPos> penalizedNodes = new HashSet<>();

    // Cross-dimension hunting
    private DimensionalGotoProcess dimGotoProcess   = null;
    /**
     * Horizontal reference point for the stuck timer. Moving more than 2 blocks from it counts as
     * progress.
     */
    private Vec3   gateAnchor     = null;  // reset whenever the stuck timer sees progress
    private int    gateStuckTicks = 0;
    /**
     * Placed-block count from the previous tick. An increase counts as progress for the stuck
     * timer.
     */
    private int    gatePrevPlaced  = 0;
    /**
     * Consumed by the stuck timer, which clears it on each approach tick. A hit landed while in
     * range therefore counts as progress only on the first tick after leaving range.
     */
    private boolean gateHitFlag   = false;  // set true on a player.attack() hit
    /**
     * When this differs from the target's current dimension, the DimensionalGotoProcess is rebuilt
     * toward the new dimension.
     */
    private ResourceKey<Level> lastTargetDim = null;
    // After CatchUpProcess completes/fails, pause before trying it again on the same target
    private int    catchUpCooldown  = 0;
    // Mace smash
    private MaceSmashProcess maceProcess = null;
    /**
     * Set to 100 when a spear charge ends and decremented once per tick. Above 80 the bot holds
     * still, and until it reaches 0 no new charge starts.
     */
    private int    spearCooldown = 0;
    private int    searchTicks   = 0;

    // Re-path timer: last position used for path target (re-path if player moves far)
    private BlockPos lastTargetPos = null;

    // State for crit attacks
    private boolean critPending    = false;
    /**
     * The jump branch sets both values to the Y at take-off. They return to -1 after the crit
     * swing, a plain grounded swing, or stop().
     */
    private double  critJumpStartY = -1.0; // Y when jump started; -1 = not tracking
    private double  critJumpPeakY  = -1.0; // highest Y reached during the crit jump; -1 = not tracking

    // Crit cadence counter
    private int attackCount = 0;

    // Strafe state — randomised direction held for a few ticks
    private float  strafeDir       = 1.0f;
    /**
     * Decremented once per melee tick. When it reaches 0 or below, a new direction and duration
     * are drawn from rng.
     */
    private int    strafeTicksLeft  = 0;

    /**
     * Does no lookup; the first tick() resolves the target.
     */
    public HuntProcess(EntityPlayerMPFake player, String targetName, boolean targetPlayer) {
        this.player     = player;
        this.targetName = targetName;
        this.targetPlayer = targetPlayer;
    }

    /**
     * Called every server tick while this process is active.
     */
    public void tick() {
        // A finished hunt does nothing at all, not even eating.
        if (done) return;
        // Eat when low — skip the rest of this tick
        if (BotUtils.tryEatIfHungry(player, 6)) return;
        // Read from the current player on every tick, so a dimension change or a swapped entity is
        // picked up at once.
        ServerLevel world   = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface)player).getActionPack();

        // ── Target validity ───────────────────────────────────────────────────
        if (target == null || target.isRemoved() || ((target instanceof LivingEntity le && !le.isAlive()))) {
            // Hunted player died: announce and stop
            if (targetPlayer && target != null
                    && target instanceof LivingEntity deadLiving && deadLiving.isDeadOrDying()) {
                // Reached only for player targets. For a mob hunt, a dead target is replaced below
                // by the nearest other entity of the same type.
                BotUtils.broadcast(player, "§c[Möbius Automata] §7Player '" + targetName + "' killed");
                done = true;
                stop(ap);
                return;
            }
            // For a mob hunt this keeps the hunt going across kills until no matching entity lies
            // within the search box for 100 ticks in a row.
            target = findTarget(world);
            if (target == null) {
                // For example, a player who logs out makes getPlayerByName return null. The bot
                // then waits 100 ticks before announcing "not found" and stopping.
                searchTicks++;
                if (searchTicks >= SEARCH_TIMEOUT) {
                    BotUtils.broadcast(player, "§c[Möbius Automata] §7Target '" + targetName + "' not found");
                    done = true;
                    stop(ap);
                }
                return;
            }
            // Dropping the old route makes the approach branch build a new one toward the new
            // target, because a null gotoProcess forces a repath.
            searchTicks = 0;
            // Cancel pursuit if it was running for the old (dead) target
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
        }

        // ── Cross-dimension targeting ────────────────────────────────────────
        if (target instanceof ServerPlayer spe) {
        ServerLevel tWorld = spe.level();
        ServerLevel bWorld = player.level();
            // When the dimensions differ, the whole tick is given to tickCrossDimHunt. Hazard
            // checks, facing and combat are skipped until both are in the same dimension.
            if (tWorld.dimension() != bWorld.dimension()) {
                tickCrossDimHunt(tWorld);
                return;
            }
        }
        // Cancel cross-dim process once we're back in the same dimension
        if (dimGotoProcess != null) { dimGotoProcess.cancel(); dimGotoProcess = null; }

        Vec3   botPos    = player.position();
        Vec3   targetPos = target.position();
        double distSq    = botPos.distanceToSqr(targetPos);

        // ── Detect & penalize avoidable hazards (Lingering Clouds, Dragon Fireballs, potions) ──
        AABB hazardBox = new AABB(botPos.x - 16, botPos.y - 2, botPos.z - 16,
                                  botPos.x + 16, botPos.y + 4, botPos.z + 16);
        // The box spans 32 by 6 by 32 blocks around the bot. Potions are matched by the registry
        // path of their entity type, and the bot itself is excluded.
        List<Entity> hazards = world.getEntities(player, hazardBox, candidate ->
            candidate instanceof AreaEffectCloud ||
            candidate instanceof DragonFireball ||
            BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).getPath().equals("splash_potion") ||
            BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).getPath().equals("potion")
        );
        boolean hazardNearBot = false;
        for (Entity e : hazards) {
            BlockPos hazardPos = e.blockPosition();
            // Each hazard marks an 11 by 5 by 11 block around its own block position, which is 605
            // positions. Overlapping marks collapse in the Set.
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    for (int dy = -1; dy <= 3; dy++) {
                        penalizedNodes.add(hazardPos.offset(dx, dy, dz));
                    }
                }
            }
            // 36.0 is 6 blocks squared. Only a hazard this close disturbs the current route;
            // farther ones just wait in the set for the next path.
            if (e.position().distanceToSqr(botPos) <= 36.0) hazardNearBot = true;
        }
        // The existing GotoProcess is kept and given the penalties before its current path is
        // dropped, instead of being replaced.
        if (hazardNearBot && gotoProcess != null) {
            gotoProcess.penalizedNodes.addAll(penalizedNodes);
            gotoProcess.cancelCurrentPath();
        }

        // Face target — skip if pillaring upward or bridging
        boolean pillaring = gotoProcess != null && gotoProcess.isPillaring();
        // Facing is skipped while the route is pillaring or bridging, so this code does not
        // override the look direction those steps set.
        boolean bridging  = gotoProcess != null && gotoProcess.isBridging();
        if (!pillaring && !bridging) faceEntity(target);

        // ── Catch-up phase (vertical/forward lunge toward airborne target) ──────
        if (catchUpCooldown > 0) catchUpCooldown--;
        if (catchUpProcess != null) {
            // A finished or failed catch-up is discarded, and 100 ticks must pass before the
            // approach branch may start another.
            if (catchUpProcess.isDone() || catchUpProcess.isFailed()) {
                // Don't retry immediately — wait before next attempt
                catchUpProcess = null;
                catchUpCooldown = 100;
            } else {
                catchUpProcess.tick();
                return;
            }
        }
        // Elytra pursuit starts only if the target is gliding, elytra use is allowed, and the bot
        // carries both an elytra and fireworks.
        boolean targetGliding = target instanceof LivingEntity gliderLiving && gliderLiving.isFallFlying();
        // ── Elytra pursuit: target is gliding ────────────────────────────────
        // With a usable elytra and fireworks, chase the gliding target via PursuitProcess.
        if (targetGliding && allowElytra && ElytraProcess.hasElytraAndFireworks(player)) {
            // A finished or failed pursuit is replaced at once while the target keeps gliding, so
            // the chase restarts without a gap.
            if (pursuitProcess == null || pursuitProcess.isDone() || pursuitProcess.isFailed()) {
                pursuitProcess = new PursuitProcess(player, (LivingEntity) target);
            }
            pursuitProcess.tick();
            return;
        }
        // Cancel any leftover pursuit if the target is no longer gliding
        if (pursuitProcess != null) { pursuitProcess.cancel(); pursuitProcess = null; }

        // ── Mace smash phase ──────────────────────────────────────────────────
        if (maceProcess != null) {
            // Clearing both the route and lastTargetPos means the next approach tick builds a new
            // path from wherever the smash left the bot.
            if (maceProcess.isDone() || maceProcess.isFailed()) {
                maceProcess = null;
                if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
                lastTargetPos = null;
            } else {
                maceProcess.tick();
                return;
            }
        }
        // ── Spear charge phase ────────────────────────────────────────────────
        if (spearCooldown > 0) {
            // Decremented before the spear check, so the grace period counts down in range and out
            // of range alike.
            spearCooldown--;
        }
        if (spearProcess != null) {
            if (spearProcess.isDone() || spearProcess.isFailed()) {
                spearProcess = null;
                spearCooldown = 100; // 5 s grace period before re-evaluating
                // Force re-path so gotoProcess doesn't keep us standing at the stored target
                if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
                lastTargetPos = null;
            } else {
                spearProcess.tick(); // spear owns movement while charging
                return;
            }
        }

        // ── Shield check: target blocking → axe phase ─────────────────────────
        boolean targetBlocking = target instanceof LivingEntity blockingLiving && blockingLiving.isUsingItem()
                && blockingLiving.getUseItem().is(Items.SHIELD);

        // Everything below splits on distance measured at the start of this tick.
        if (distSq <= ATTACK_RANGE_SQ) {
            // Dropped every tick in range so that only the melee code sets movement. Stepping back
            // out of range rebuilds the route.
            if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }

            // ── Simple mace smash ──────────────────────────────────────────────
            if (maceProcess == null && allowMace
                    && target instanceof LivingEntity maceSimpleLiving
                    && (targetPlayer || maceSimpleLiving.getMaxHealth() >= 30.0f)
                    && MaceSmashProcess.canSimpleSmash(player, maceSimpleLiving)) {
                maceProcess = new MaceSmashProcess(player, maceSimpleLiving,
                        MaceSmashProcess.Mode.SIMPLE);
                maceProcess.tick();
                return;
            }

            // ── Elytra rocket-smash ────────────────────────────────────────────
            // Against a resilient target, launch via firework to gain fall height for the mace.
            if (maceProcess == null && allowMace
                    && target instanceof LivingEntity maceRocketLiving
                    && botPos.y <= targetPos.y + 2.0  // only if same level or below
                    && (targetPlayer || maceRocketLiving.getMaxHealth() >= 30.0f)
                    && MaceSmashProcess.targetIsResilient(maceRocketLiving)
                    && MaceSmashProcess.canRocketSmash(player, maceRocketLiving, allowElytra)) {
                maceProcess = new MaceSmashProcess(player, maceRocketLiving,
                        MaceSmashProcess.Mode.ROCKET);
                maceProcess.tick();
                return;
            }

            // ── Wind-charge mace smash: no-elytra launch ───────────────────────
            // Only when elytra is not allowed: wind-charge upward, then fall-smash.
            if (maceProcess == null && allowMace && !allowElytra
                    && target instanceof LivingEntity maceWindLiving
                    && botPos.y <= targetPos.y + 2.0
                    && (targetPlayer || maceWindLiving.getMaxHealth() >= 30.0f)
                    && MaceSmashProcess.canWindChargeLaunch(player, maceWindLiving)) {
                maceProcess = new MaceSmashProcess(player, maceWindLiving,
                        MaceSmashProcess.Mode.WIND_CHARGE);
                maceProcess.tick();
                return;
            }

            ap.start(EntityPlayerActionPack.ActionType.ATTACK, null);
            // nextInt(15) yields 0 to 14, so each strafe direction lasts 6 to 20 melee ticks.
            if (--strafeTicksLeft <= 0) {
                strafeDir      = rng.nextBoolean() ? 1.0f : -1.0f;
                strafeTicksLeft = 6 + rng.nextInt(15); // 6-20 ticks before swap
            }

            // Against a raised shield the bot switches to its best axe and stands still, strafing
            // only if floor allows it.
            if (targetBlocking) {
                // ── Axe phase ────────────────────────────────────────────────
                lowerShield(ap);
                selectBestAxe();
                // Stop and face directly — no sprint during axe phase
                ap.setForward(0.0f);
                ap.setSprinting(false);
                player.setSprinting(false);
                ap.setStrafing(safeToStrafe() ? strafeDir : 0.0f);
                // Attack: raw call so it fires even during cooldown
                if (hasAttackLOS()) {
                    player.attack(target);
                    gateHitFlag = true;
                    player.swing(InteractionHand.MAIN_HAND);
                    attackCount++;
                }
            } else {
                // ── Normal combat ─────────────────────────────────────────────
                if (!pillaring) BotUtils.selectBestWeapon(player);
                // Raise the offhand shield between swings; not while bridging.
                if (hasShieldInOffhand() && !bridging) {
                    // The shield is lowered only when a full-strength swing is ready, the bot is
                    // grounded or flying, and no crit jump is pending. Otherwise it is raised and
                    // held with a continuous USE if nothing is in use yet.
                    boolean swinging = player.getAttackStrengthScale(0.0f) >= 1.0f
                        && (player.onGround() || player.getAbilities().flying)
                        && !critPending;
                    if (swinging) {
                        lowerShield(ap); // drop shield before swinging
                    } else if (!player.isUsingItem()) {
                        ap.start(EntityPlayerActionPack.ActionType.USE,
                                 EntityPlayerActionPack.Action.continuous());
                    }
                } else if (bridging && player.isUsingItem()) {
                    // Drop the shield while bridging if it got raised
                    lowerShield(ap);
                }

                // In water / flying: skip crit mechanic — swing directly
                if (player.isInWater() || player.getAbilities().flying) {
                    // In water or in flight the crit jump is skipped. The bot stops and swings
                    // whenever the cooldown is full.
                    if (player.getAttackStrengthScale(0.0f) >= 1.0f) {
                        lowerShield(ap); // drop shield before attacking while underwater/flying
                        ap.setForward(0.0f);
                        ap.setSprinting(false);
                        player.setSprinting(false);
                        player.attack(target);
                        gateHitFlag = true;
                        player.swing(InteractionHand.MAIN_HAND);
                        attackCount++;
                    }
                } else if (player.getAttackStrengthScale(0.0f) >= 1.0f) {
                    // Cadence: crit every 3rd attack; otherwise stop and swing
                    double currentY = player.position().y;

                    // Only attempt crit if 3 blocks of clearance above feet
                    BlockPos feet = player.blockPosition();
                    // Crit jumps need the three blocks above the feet to be passable.
                    boolean hasCritRoom = MovementHelper.isPassable(world, feet.above())
                                       && MovementHelper.isPassable(world, feet.above(2))
                                       && MovementHelper.isPassable(world, feet.above(3));
                    // attackCount starts at 0, so the first swing and every third after it (counts
                    // 0, 3, 6) try a crit when there is headroom.
                    boolean wantCrit = hasCritRoom && (attackCount % 3 == 0);

                    // The peak is tracked only while airborne during a pending crit, using this
                    // tick's Y.
                    if (critPending && !player.onGround())
                        critJumpPeakY = Math.max(critJumpPeakY, currentY);
                    // The fall test needs a rise of more than 0.5 and a drop of more than 0.3 from
                    // the peak. Example: start 64.0, peak 65.2 and current 64.8 is below 64.9, so
                    // the bot is falling and the crit swing fires.
                    boolean falling = critPending && !player.onGround()
                        && critJumpPeakY > critJumpStartY + 0.5
                        && currentY < critJumpPeakY - 0.3;

                    if (falling) {
                        lowerShield(ap);
                        ap.setForward(0.0f);
                        ap.setSprinting(false);
                        player.setSprinting(false);
                        ap.setStrafing(safeToStrafe() ? strafeDir : 0.0f);
                        // fallDistance is set to 1.0 only around the attack call, so the hit is
                        // scored as a falling hit. It is then set back to 0.0.
                        player.fallDistance = 1.0;
                        player.attack(target);
                        gateHitFlag = true;
                        player.fallDistance = 0.0;
                        player.swing(InteractionHand.MAIN_HAND);
                        critPending    = false;
                        critJumpStartY = -1.0;
                        critJumpPeakY  = -1.0;
                        attackCount++;
                    } else if (player.onGround() && wantCrit && !critPending && safeToAdvance()) {
                        // Grounded + crit due: jump in place
                        ap.setForward(0.0f);
                        ap.setSprinting(false);
                        player.setSprinting(false);
                        ap.setStrafing(safeToStrafe() ? strafeDir : 0.0f);
                        critJumpStartY = currentY;
                        critJumpPeakY  = currentY;
                        // The jump happens in place, because forward input was zeroed above, and
                        // the swing waits for a later tick to detect the fall.
                        player.jumpFromGround();
                        critPending = true;
                    } else if (player.onGround()) {
                        // Grounded: stop and swing
                        lowerShield(ap);
                        ap.setForward(0.0f);
                        ap.setSprinting(false);
                        player.setSprinting(false);
                        ap.setStrafing(safeToStrafe() ? strafeDir : 0.0f);
                        player.attack(target);
                        gateHitFlag = true;
                        player.swing(InteractionHand.MAIN_HAND);
                        critPending    = false;
                        critJumpStartY = -1.0;
                        critJumpPeakY  = -1.0;
                        attackCount++;
                    } else if (critPending) {
                        // Airborne, waiting for fall to trigger crit — stand still
                        ap.setForward(0.0f);
                        ap.setSprinting(false);
                        player.setSprinting(false);
                        ap.setStrafing(safeToStrafe() ? strafeDir : 0.0f);
                    }
                } else {
                    // Cooldown: sprint toward target if safe, while strafing
                    if (safeToAdvance()) {
                        ap.setForward(1.0f);
                        ap.setSprinting(true);
                        player.setSprinting(true);
                    } else {
                        ap.setForward(0.0f);
                        ap.setSprinting(false);
                        player.setSprinting(false);
                    }
                    ap.setStrafing(safeToStrafe() ? strafeDir : 0.0f);
                }
            }
        } else {
            // Lower our own shield while closing the gap
            lowerShield(ap);

            // The block position of the target is used as the path goal, and its change drives
            // repathing.
            BlockPos targetBlockPos = target.blockPosition();

            // ── Spear lunge ───────────────────────────────────────────────
            if (spearProcess == null && spearCooldown <= 0
                    && target instanceof Player tp
                    && SpearChargeProcess.shouldAttempt(player, tp, allowElytra, allowSpear)) {
                spearProcess = new SpearChargeProcess(player, tp);
                spearProcess.tick();
                return;
            }
            // Hold position for the first ticks after a spear charge
            // instead of walking back and immediately re-charging.
            if (spearCooldown > 80 && gotoProcess == null) {
                ap.setForward(0.0f);
                ap.setSprinting(false);
                player.setSprinting(false);
                return;
            }
            // Bow: only shoot at targets that are fleeing.
            // If target is approaching, fall through to gotoProcess instead.
            if (allowBow) {
                // fleeing is the target's horizontal speed along the bot-to-target direction.
                // Above 0.05 means it is moving away. A target standing on the bot's exact column
                // normalizes a zero vector.
                Vec3 targetVel   = target.getDeltaMovement();
                Vec3 toTarget2d  = new Vec3(targetPos.x - botPos.x, 0, targetPos.z - botPos.z).normalize();
                Vec3 targetVel2d = new Vec3(targetVel.x, 0, targetVel.z);
                boolean fleeing  = targetVel2d.dot(toTarget2d) > 0.05;
                double  dist3d   = Math.sqrt(distSq);
                // The bow fires only at distances from 8 to 45 blocks. Closer targets are handled
                // by pathing.
                boolean inRange  = dist3d > 8.0 && dist3d < 45.0;

                // Find the best bow in inventory; move it to hotbar slot 7 if it is not in the hotbar
                if (bowSlot >= 0 && !player.getInventory().getItem(bowSlot).is(Items.BOW)) { bowSlot = -1; bowActive = false; bowDrawTicks = 0; }
                if (bowSlot < 0) {
                    // Searches slots 0 to 35, the hotbar plus the main inventory, for the highest
                    // bowEnchantScore. On a tie the first slot found wins.
                    int bestBowIdx = -1; double bestBowScore = -1;
                    for (int i = 0; i < 36; i++) {
                        ItemStack s = player.getInventory().getItem(i);
                        if (s.is(Items.BOW)) {
                            double score = BotUtils.bowEnchantScore(s);
                            if (score > bestBowScore) { bestBowScore = score; bestBowIdx = i; }
                        }
                    }
                    if (bestBowIdx >= 0 && bestBowIdx < 9) {
                        bowSlot = bestBowIdx;
                    } else if (bestBowIdx >= 9) {
                        ItemStack bow = player.getInventory().getItem(bestBowIdx).copy();
                        ItemStack old = player.getInventory().getItem(7).copy();
                        player.getInventory().setItem(7, bow);
                        player.getInventory().setItem(bestBowIdx, old.isEmpty() ? ItemStack.EMPTY : old);
                        bowSlot = 7;
                    }
                }

                // Only activate bow when we have arrows
                boolean hasArrows = false;
                // Any item tagged as an arrow in slots 0 to 35 counts.
                for (int i = 0; i < 36; i++) {
                    if (player.getInventory().getItem(i).is(ItemTags.ARROWS)) {
                        hasArrows = true; break;
                    }
                }
                // A shot is committed only when the target is fleeing, within range, a bow is
                // known, and arrows exist. Once active, the shot continues even if the target
                // turns around.
                if (!bowActive && fleeing && inRange && bowSlot >= 0 && hasArrows) {
                    bowActive = true;
                    bowDrawTicks = 0;
                }
                if (bowActive) {
                    // The bow slot is reselected on every draw tick in case something else changed
                    // the selection.
                    player.getInventory().setSelectedSlot(bowSlot);
                    // Ballistic aim with gravity g and launch speed v
                    double dx  = targetPos.x - botPos.x, dz = targetPos.z - botPos.z;
                    double dh  = Math.sqrt(dx*dx + dz*dz);
                    double dy  = targetPos.y + 1.0 - botPos.y;
                    // Project target forward by estimated flight time
                    double flightTicks = dh / 2.5; // estimated arrow speed in blocks/tick
                    Vec3 tvel = target.getDeltaMovement();
                    double predX = targetPos.x + tvel.x * flightTicks;
                    double predZ = targetPos.z + tvel.z * flightTicks;
                    double predY = targetPos.y + tvel.y * flightTicks;
                    dx = predX - botPos.x; dz = predZ - botPos.z;
                    dh = Math.sqrt(dx*dx + dz*dz);
                    // The aim point is 1 block above the predicted feet, measured from the bot's
                    // eye height.
                    dy = predY + 1.0 - (botPos.y + player.getEyeHeight(player.getPose()));
                    float g = 0.006f, v = 1.0f;
                    float vsq = v*v, vPow4 = vsq*vsq, dhSq = (float)(dh*dh);
                    // This is the low-angle projectile solution, tan θ = (v² − √(v⁴ − g(g·dh² +
                    // 2·dy·v²))) / (g·dh). A negative discriminant means the point cannot be
                    // reached at this speed. Example: dh 20, dy 0 gives disc 0.9856 and a pitch of
                    // about −3.45 degrees.
                    float disc = vPow4 - g*(g*dhSq + 2f*(float)dy*vsq);
                    if (disc >= 0) {
                        // A negative pitch tilts upward, the same sign convention faceEntity uses.
                        float pitch = (float) -Math.toDegrees(Math.atan((vsq - Math.sqrt(disc)) / (g*dh)));
                        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                        player.setXRot(pitch);
                        bowDrawTicks++;
                        ItemStack bowStack = player.getInventory().getItem(bowSlot);
                        // The draw starts once, on the first tick. Middle ticks only re-aim.
                        if (bowDrawTicks == 1) {
                            // Start drawing
                            player.gameMode.useItem(player, player.level(), bowStack, InteractionHand.MAIN_HAND);
                        } else if (bowDrawTicks >= 20) {
                            // Release after 20 ticks of drawing
                            bowStack.getItem().releaseUsing(bowStack,
                                player.level(),
                                player, 71980);
                            player.releaseUsingItem();
                            bowDrawTicks = 0;
                            bowActive    = false;
                            BotUtils.selectBestWeapon(player);
                        }
                        return;
                    } else {
                        // Can't hit — give up the shot for this tick
                        bowActive = false; bowDrawTicks = 0; BotUtils.selectBestWeapon(player);
                        return;
                    }
                }
            }

            // ── Gate timer ────────────────────────────────────────────────────
            // Progress is horizontal movement of more than 2 blocks from the anchor,
            // an attack hit, newly placed blocks, or GotoProcess pillaring/bridging/breaking.
            // gateForceRepath fires only after 100 ticks without any progress.
            if (gateAnchor == null) gateAnchor = botPos;
            // Without a route, the previous count is reused, so a missing route never looks like
            // new placements.
            int gatePlacedNow = gotoProcess != null ? gotoProcess.getPlacedBlocks().size() : gatePrevPlaced;
            boolean gateProgress = Math.hypot(botPos.x - gateAnchor.x, botPos.z - gateAnchor.z) > 2.0
                               || gateHitFlag
                               || gatePlacedNow > gatePrevPlaced
                               // GotoProcess is actively in a working phase — keep the timer alive
                               || (gotoProcess != null && (gotoProcess.isPillaring() || gotoProcess.isBridging()
                                   || gotoProcess.isBreaking()));
            // The hit flag is cleared on each approach tick whether or not it was set.
            gateHitFlag     = false;
            gatePrevPlaced  = gatePlacedNow;
            boolean gateForceRepath = false;
            if (gateProgress) {
                gateAnchor     = botPos;
                gateStuckTicks = 0;
            } else if (++gateStuckTicks >= 100) {
                // 100 ticks of total inactivity → force repath
                gateForceRepath = true;
                gateStuckTicks  = 0;
                gateAnchor      = botPos;
            }

            // ── Pathfinding toward the target ─────────────────────────────────
            double targetMoved = lastTargetPos != null
                    ? lastTargetPos.distSqr(targetBlockPos) : Double.MAX_VALUE;
            // Don't repath on target movement while pillaring/bridging.
            boolean needRepath = gateForceRepath
                             || gotoProcess == null
                             || gotoProcess.isDone()
                             || (!gotoProcess.isPillaring() && !gotoProcess.isBridging()
                                 && (targetMoved > 9.0 || targetMoved > 900.0));

            double distToTarget = botPos.distanceTo(targetPos);

            // Catch-up: skipped while a spear charge is available (within 42 blocks).
            boolean spearChargeAvailable = distSq <= 42.0 * 42.0
                && target instanceof Player spearPlayer
                && SpearChargeProcess.shouldAttempt(player, spearPlayer, allowElytra, allowSpear);
            // Catch-up is skipped while a spear charge is available within 42 blocks, and while
            // the bot is in water or swimming. It also needs elytra or spear use allowed and the
            // 100-tick cooldown expired.
            if (catchUpProcess == null && catchUpCooldown == 0
                    && !spearChargeAvailable
                    && !player.isInWater() && !player.isSwimming()
                    && (allowElytra || allowSpear)
                    && CatchUpProcess.shouldAttempt(player, (LivingEntity) target, allowElytra, allowSpear)) {
                CatchUpProcess.Mode catchMode = CatchUpProcess.pickMode(
                        player, (LivingEntity) target, allowElytra, allowSpear);
                // pickMode may return null. The tick then falls through to normal pathing.
                if (catchMode != null) {
                    catchUpProcess = new CatchUpProcess(player, (LivingEntity) target, catchMode);
                    catchUpProcess.tick();
                    return;
                }
            }

            // ── Re-path to last known position ────────────────────────────────
            if (needRepath) {
                // A repath happens when the stuck timer fired, no route exists, the route is done,
                // or the target's block position moved more than 3 blocks (squared distance over
                // 9) since the last path. That last case is ignored while pillaring or bridging. A
                // null lastTargetPos counts as infinitely far.
                if (gotoProcess != null) gotoProcess.cancel();
                gotoProcess = new GotoProcess(player, targetBlockPos, 1);
                gotoProcess.allowElytra = allowElytra;
                gotoProcess.allowTrident = allowTrident;
                // The new route inherits every hazard position gathered so far in this hunt.
                gotoProcess.penalizedNodes.addAll(penalizedNodes);
                lastTargetPos = targetBlockPos;
            }

            // gotoProcess is never null here. It either survived the repath check or was just
            // created.
            if (!gotoProcess.isDone()) {
                gotoProcess.tick();
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void lowerShield(EntityPlayerActionPack ap) {
        // Releases any item in use, including a drawing bow or food, not only a shield. It does
        // nothing when no item is in use.
        if (player.isUsingItem()) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
            player.releaseUsingItem();
        }
    }

    private void selectBestAxe() {
        Inventory inv      = player.getInventory();
        int       bestSlot = -1;
        double    bestDmg  = -1.0;
        // Scans the non-equipment slots for the axe tag and keeps the highest BotUtils attack
        // damage. On a tie the first slot wins.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(ItemTags.AXES)) {
                double dmg = BotUtils.getAttackDamage(stack);
                if (dmg > bestDmg) { bestDmg = dmg; bestSlot = i; }
            }
        }
        // With no axe the normal weapon choice is used instead.
        if (bestSlot < 0) { BotUtils.selectBestWeapon(player); return; }
        // An axe outside the hotbar is swapped into hotbar slot 6, and the item there moves to the
        // axe's old slot.
        if (bestSlot >= 9) {
            ItemStack axe      = inv.getItem(bestSlot).copy();
            ItemStack inSlot = inv.getItem(6).copy();
            inv.setItem(bestSlot, inSlot);
            inv.setItem(6, axe);
            bestSlot = 6;
        }
        inv.setSelectedSlot(bestSlot);
    }

    /** True when the forward step and at least one forward diagonal have solid floor (hole-check). */
    private boolean safeToAdvance() {
        ServerLevel world = player.level();
        BlockPos feet = player.blockPosition();
        // Direction is taken from yaw alone, so the check looks at the block the bot faces
        // horizontally.
        Direction facing = Direction.fromYRot(player.getYRot());
        Direction left  = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        // Forward one block: must be solid. Either forward-diag must also be solid.
        boolean fwdSafe  = MovementHelper.isSolid(world, feet.relative(facing).below());
        boolean diagLSafe = MovementHelper.isSolid(world, feet.relative(facing).relative(left).below());
        boolean diagRSafe = MovementHelper.isSolid(world, feet.relative(facing).relative(right).below());
        // Example: floor ahead and to the front-left but a hole at the front-right still passes. A
        // hole directly ahead fails.
        return fwdSafe && (diagLSafe || diagRSafe);
    }

    /** True only when most horizontal neighbors have solid floor — prevents strafing into void/gaps. */
    private boolean safeToStrafe() {
        ServerLevel world = player.level();
        BlockPos feet = player.blockPosition();
        int solidAdjacent = 0;
        // Checks the floor under each of the four horizontal neighbors.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (MovementHelper.isSolid(world, feet.relative(d).below())) solidAdjacent++;
        }
        // Example: floor on three sides passes, floor on two fails.
        return solidAdjacent >= 3; // 3-of-4 adjacent ground; blocks void on ≥2 sides
    }

    private boolean hasShieldInOffhand() {
        return player.getOffhandItem().is(Items.SHIELD);
    }

    private Entity findTarget(ServerLevel world) {
        if (targetPlayer) {
            // Looks up the target by exact online player name. It does not filter by dimension,
            // which tick() handles separately.
            ServerPlayer p = BotUtils.getServer(player).getPlayerList().getPlayerByName(targetName);
            // Never target ourselves
            if (p != null && p != player && !p.isRemoved() && p.isAlive()) return p;
            return null;
        }
        Vec3 pos = player.position();
        // AABB.ofSize centers a box of the given full widths on the bot, so 128 on each axis.
        AABB box = AABB.ofSize(pos, SEARCH_RADIUS * 2, SEARCH_RADIUS * 2, SEARCH_RADIUS * 2);
        // Among matching living entities the closest by squared distance to the bot wins, or null
        // if none match.
        return world.getEntitiesOfClass(LivingEntity.class, box, e ->
                e != player && !e.isRemoved() && e.isAlive() &&
                BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals(targetName)
        ).stream()
         .min(Comparator.comparingDouble(e -> e.position().distanceToSqr(pos)))
         .orElse(null);
    }

    /**
     * Sets yaw and pitch directly on the entity each call, with no smoothing.
     */
    private void faceEntity(Entity target) {
        // Use eye-to-eye so pitch aims at the actual body, not feet level
        Vec3   from = player.getEyePosition();
        Vec3   to   = target.getEyePosition();
        double dx   = to.x - from.x;
        double dy   = to.y - from.y;
        double dz   = to.z - from.z;
        double dh   = Math.sqrt(dx * dx + dz * dz);
        // Example: a target due +x gives atan2(-1, 0), which is −90 degrees of yaw. A target above
        // gives a negative pitch, meaning the bot looks up.
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    /**
     * Clears movement, crit state and every sub-process, and zeroes the spear grace. It does not
     * touch done, bow state or the stuck timer; cancel() sets done separately.
     */
    private void stop(EntityPlayerActionPack ap) {
        ap.setForward(0f); ap.setStrafing(0f);
        ap.setSprinting(false); player.setSprinting(false);
        lowerShield(ap);
        critPending    = false;
        critJumpStartY = -1.0;
        critJumpPeakY  = -1.0;
        if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
        if (spearProcess != null) { spearProcess = null; }
        if (maceProcess  != null) { maceProcess  = null; }
        if (pursuitProcess != null) { pursuitProcess.cancel(); pursuitProcess = null; }
        if (catchUpProcess != null) { catchUpProcess.cancel(); catchUpProcess = null; }
        if (dimGotoProcess != null) { dimGotoProcess.cancel(); dimGotoProcess = null; }
        spearCooldown = 0;
    }

    /** Chase a target that is in a different dimension. */
    private void tickCrossDimHunt(ServerLevel targetWorld) {
        // Any dimension other than the Nether or the End is treated as the Overworld.
        ResourceKey<Level> tDimKey = targetWorld.dimension();
        DimensionalGotoProcess.TargetDimension tDim =
                tDimKey == Level.NETHER ? DimensionalGotoProcess.TargetDimension.NETHER
                : tDimKey == Level.END  ? DimensionalGotoProcess.TargetDimension.END
                : DimensionalGotoProcess.TargetDimension.OVERWORLD;
        // The goal is captured only when the process is built, from the target's block position in
        // its own dimension. It is refreshed only after a failure or a dimension change, not when
        // the target moves.
        if (dimGotoProcess == null || dimGotoProcess.isFailed()
                || lastTargetDim != tDimKey) {
            if (dimGotoProcess != null) dimGotoProcess.cancel();
            dimGotoProcess = new DimensionalGotoProcess(player,
                    target.blockPosition(), tDim, 1);
            dimGotoProcess.allowElytra    = allowElytra;
            dimGotoProcess.allowTrident   = allowTrident;
            // Arrival is not announced here; hunt messages are the only announcements.
            dimGotoProcess.announceArrival = false; // hunt announces its own messages
        }
        lastTargetDim = tDimKey;
        dimGotoProcess.tick();
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public void cancel() {
        // Unlike a finished hunt, cancel() always runs stop(), even if tick() never resolved a
        // target.
        EntityPlayerActionPack ap = ((ServerPlayerInterface)player).getActionPack();
        done = true;
        stop(ap);
    }

    public boolean isDone()              { return done; }
    /**
     * The current entity's block position, or null before the first target is found.
     */
    public BlockPos getCurrentTarget()   { return target != null ? target.blockPosition() : null; }

    /** Called externally when the target path becomes stale. */
    public void resetPath() {
        // Dropping the route and the stored goal makes the next approach tick rebuild from
        // scratch, since a null gotoProcess forces a repath.
        if (gotoProcess != null) { gotoProcess.cancel(); gotoProcess = null; }
        lastTargetPos = null;
    }

    /** True when an active elytra leg is in progress. */
    public boolean isElytraFlying() {
        return gotoProcess != null && gotoProcess.isElytraFlying();
    }

    /** True while the bot is running a spear-charge lunge (movement-only phase). */
    public boolean isSpearCharging() {
        return spearProcess != null && !spearProcess.isDone();
    }

    /** True while the bot is chasing a gliding target via elytra. */
    public boolean isPursuing() {
        return pursuitProcess != null && !pursuitProcess.isDone();
    }

    /** True while the bot is doing a vertical/forward catch-up lunge toward an airborne target. */
    public boolean isCatchingUp() {
        return catchUpProcess != null && !catchUpProcess.isDone();
    }

    /** Swap the player entity (called after a fake-player respawn). */
    public void updatePlayer(EntityPlayerMPFake p) {
        // Only this field changes. Sub-processes created earlier were given the previous entity
        // when they were built.
        this.player = p;
    }

    /** True while the bot is executing a mace smash. */
    public boolean isMaceSmashing() {
        return maceProcess != null && !maceProcess.isDone();
    }

    public boolean isPillaring() {
        return gotoProcess != null && gotoProcess.isPillaring();
    }

    // ── Attack line-of-sight ──────────────────────────────────────────────────

    /**
     * Returns true if the straight ray from the bot's eyes to the target's eyes
     * is unobstructed (no solid block in the way).
     */
    private boolean hasAttackLOS() {
        ServerLevel world = player.level();
        Vec3 from = player.getEyePosition();
        Vec3 to   = target.getEyePosition();
        // Blocks are tested with their collision shapes, fluids are ignored, and no entity can
        // block the ray.
        HitResult hit = world.clip(new ClipContext(
                from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        if (hit.getType() == HitResult.Type.MISS) return true;
        // Treat a block hit right at the target's distance as clear
        double hitDist = hit.getLocation().distanceToSqr(from);
        double tgtDist = to.distanceToSqr(from);
        return hitDist >= tgtDist - 1.0;
    }

    /** Returns the UUID of the entity currently being hunted (may be null if none). */
    public UUID getHuntedUuid() {
        // Follows whichever entity is the current target, so the value changes when a mob hunt
        // moves on to a new entity.
        return target != null ? target.getUUID() : null;
    }

    /**
     * Shared by all strafe choices in this instance.
     */
    private final Random rng = new Random();
}

package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Protects the command's player. Maintains BOTH a crossdim target back to the
 * protectee AND a melee target engaging anything threatening the protectee.
 */
public class BodyguardProcess {

    private final EntityPlayerMPFake bot;
    private final String protecteeName;
    private ServerPlayer protectee = null;

    private enum Mode { OFFLINE, CROSSDIM, COMBAT, FOLLOW }
    private Mode mode = Mode.FOLLOW;

    private LivingEntity combatTarget = null;
    private GotoProcess followGoto = null;
    private PursuitProcess pursuitProcess = null;
    private CatchUpProcess catchUpProcess = null;
    private DimensionalGotoProcess dimGoto = null;

    private int bowDrawTicks = 0;
    private int bowSlot = -1;
    private boolean bowActive = false;

    /** Allow the bot to shoot bows at ranged hostiles. OFF by default. */
    public boolean allowBow = false;

    /** Allow the bot to glide with the chestplate Elytra. OFF by default. */
    public boolean allowElytra = false;

    private boolean done = false;

    // Tuning
    private static final double FOLLOW_RADIUS = 5.0;
    private static final double FOLLOW_ELYTRA_DIST = 50.0;   // elytra catch-up is attempted beyond this distance (when allowed)
    private static final double FOLLOW_FORCE_DIST = 12.0;
    private static final double BOT_THREAT_RANGE = 12.0;
    /** Threat search radius around the PROTECTEE. */
    private static final double THREAT_MAX_DIST = 30.0;
    private static final double ATTACK_RANGE = 3.0;        // melee range
    private static final double BOW_MIN_DIST = 6.0;
    private static final double BOW_MAX_DIST = 40.0;
    /** When combat target is within this distance of the BOT, attack directly instead of routing through GotoProcess. */
    private static final double COMBAT_DIRECT_DIST = 20.0;

    public BodyguardProcess(EntityPlayerMPFake bot, String protecteeName) {
        this.bot = bot;
        this.protecteeName = protecteeName;
        this.lastHp = bot.getHealth();
    }

    public String getProtecteeName() { return protecteeName; }
    public boolean isDone() { return done; }

    /** True while a pursuit is running. */
    public boolean isPursuing() {
        return pursuitProcess != null && !pursuitProcess.isDone() && !pursuitProcess.isFailed();
    }
    /** True while a catch-up is running. */
    public boolean isCatchingUp() {
        return catchUpProcess != null && !catchUpProcess.isDone();
    }
    /** True if we're currently flying (glide) toward target. */
    public boolean isElytraFlying() {
        // Reports the goto's own glide as well as any active pursuit or catch-up.
        return (followGoto != null && followGoto.isElytraFlying()) || isPursuing() || isCatchingUp();
    }

    public boolean isOfflineMode() { return mode == Mode.OFFLINE; }

    public void cancel() {
        done = true;
        cancelFollow();
        cancelCombat();
        if (dimGoto != null) { dimGoto.cancel(); dimGoto = null; }
        EntityPlayerActionPack ap = ((ServerPlayerInterface) bot).getActionPack();
        ap.setForward(0); ap.setStrafing(0); ap.setSprinting(false);
        bot.setSprinting(false);
    }

    public void updatePlayer(EntityPlayerMPFake p) {
        if (followGoto != null) followGoto.updatePlayer(p);
        if (dimGoto != null) dimGoto.updatePlayer(p);
        // Pursuit and catch-up are dropped when the bot entity is replaced. Goto processes are
        // kept and re-pointed instead.
        if (pursuitProcess != null) { pursuitProcess.cancel(); pursuitProcess = null; }
        if (catchUpProcess != null) { catchUpProcess.cancel(); catchUpProcess = null; }
    }

    public void tick() {
        if (done) return;
        ServerLevel world = bot.level();

        // Remember entities that hurt the BOT (on a health drop) for 200 ticks.
        float hp = bot.getHealth();
        // A drop in health since the last tick is the only trigger for recording an attacker.
        // Healing or unchanged health records nothing. lastHp starts from the constructor's
        // reading.
        if (hp < lastHp) {
            LivingEntity atk = bot.getLastHurtByMob();
            if (atk != null && atk != bot && atk.isAlive() && !atk.isRemoved()) {
                // Re-hurting refreshes the entry to a full 200 ticks. decay runs in the same tick,
                // so the effective window is 199 more ticks.
                selfAttackers.put(atk.getUUID(), 200);
            }
        }
        lastHp = hp;
        decay(selfAttackers);
        decay(unreachable);
        // The protectee is looked up by name every tick, so a relog or respawn is picked up. A
        // null result means offline, and all activity stops.
        protectee = world.getServer().getPlayerList().getPlayerByName(protecteeName);
        if (protectee == null) {
            mode = Mode.OFFLINE;
            cancelFollow(); cancelCombat(); stopMovement();
            return;
        }

        // ===== DIMENSION CHECK =====
        ResourceKey<Level> botDim = world.dimension();
        ResourceKey<Level> protecteeDim = protectee.level().dimension();
        if (!botDim.equals(protecteeDim)) {
            mode = Mode.CROSSDIM;
            cancelFollow(); cancelCombat();
            tickCrossDim();
            return;
        }
        // Same dim — if we were crossdim before, cancel that
        if (dimGoto != null) { dimGoto.cancel(); dimGoto = null; }

        // ===== GLIDE GUARD =====
        // If the bot is currently flying via elytra (its own glide) OR pursuing OR catching up,
        // NEVER overwrite — let the current flight finish. Re-evaluate only after it ends.
        boolean botGliding = bot.isFallFlying();
        boolean pursuitActive = pursuitProcess != null && !pursuitProcess.isDone() && !pursuitProcess.isFailed();
        boolean catchUpActive = catchUpProcess != null && !catchUpProcess.isDone();
        if (botGliding || pursuitActive || catchUpActive) {
            mode = Mode.FOLLOW;
            cancelCombat();
            tickFollow(world);
            return;
        }

        // ===== DISTANCE-FROM-PROTECTEE PRIORITY =====
        double distToProtectee = bot.position().distanceTo(protectee.position());
        // Beyond 12 blocks from the protectee, returning to it outranks combat, and any current
        // target is dropped.
        if (distToProtectee > BOT_THREAT_RANGE) {
            mode = Mode.FOLLOW;
            cancelCombat();
            tickFollow(world);
            return;
        }

        // ===== PROTECT-PROTECTEE PRIORITY =====
        // Find any combat target within { delta between PROTECTEE and the combat target <= 30, distance between the BOT and the combat target <= BOT_THREAT_RANGE }
        Vec3 ppos = protectee.position();
        if (combatTarget != null) {
            boolean valid = combatTarget.isAlive() && !combatTarget.isRemoved()
                && Math.sqrt(ppos.distanceToSqr(combatTarget.position())) <= THREAT_MAX_DIST;
            // A target is dropped once it is dead, removed or more than 30 blocks from the
            // protectee. The bot's own distance is not rechecked here.
            if (!valid) combatTarget = null;
        }
        LivingEntity newThreat = findThreat(world);
        if (newThreat != null) {
            if (combatTarget == null) {
                combatTarget = newThreat;   // first acquisition — fresh start
            } else if (newThreat != combatTarget) {
                // Switch only if strictly closer to PROTECTEE than current
                double curDist = Math.sqrt(ppos.distanceToSqr(combatTarget.position()));
                double newDist = Math.sqrt(ppos.distanceToSqr(newThreat.position()));
                // Switching targets requires being strictly closer to the protectee, which
                // prevents flip-flopping between two threats at equal distance.
                if (newDist < curDist) {
                    combatTarget = newThreat;
                }
            }
        }
        // A new target starts its reach check afresh.
        if (combatTarget != null && !combatTarget.getUUID().equals(currentCombatUuid)) {
            currentCombatUuid = combatTarget.getUUID(); combatProgressTicks = 0; reachedAttackRange = false;
        }
        if (combatTarget != null) {
            mode = Mode.COMBAT;
            cancelFollow();
            tickCombat(world);
            return;
        }

        // No combat → follow the protectee
        mode = Mode.FOLLOW;
        cancelCombat();
        tickFollow(world);
    }

    /** Find a threat near the protectee: the protectee's last attacker, a mob targeting or hurt by the protectee, or an entity that recently hurt the BOT. Threats to the protectee are preferred, then the one closest to the protectee. */
    private LivingEntity findThreat(ServerLevel world) {
        Vec3 ppos = protectee.position();
        Vec3 bpos = bot.position();
        // The box is 60 wide but only 30 tall, so it reaches 15 blocks up and down. Entities are
        // then filtered again by exact distance to both the protectee and the bot.
        AABB scan = AABB.ofSize(ppos, THREAT_MAX_DIST * 2, THREAT_MAX_DIST, THREAT_MAX_DIST * 2);
        UUID botUuid = bot.getUUID();
        UUID protecteeUuid = protectee.getUUID();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        // ---- Direct attacker on PROTECTEE (last mob that hurt protectee) — strong immediate priority
        LivingEntity directAttacker = protectee.getLastHurtByMob();
        if (directAttacker != null && isCandidate(directAttacker, botUuid, protecteeUuid)) {
            double dp = Math.sqrt(ppos.distanceToSqr(directAttacker.position()));
            double db = Math.sqrt(bpos.distanceToSqr(directAttacker.position()));
            // A direct attacker is kept only if it is inside both radii. It then starts with score
            // dp, so a loop entity that targets the protectee replaces it only when strictly
            // closer.
            if (dp <= THREAT_MAX_DIST && db <= BOT_THREAT_RANGE) {
                best = directAttacker; bestScore = dp;
            }
        }
        for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, scan, c -> isCandidate(c, botUuid, protecteeUuid))) {
            // Check: targeting protectee (Mob's getTarget) OR recent hostile (last hurt by mob = protectee)
            boolean targetsProtectee = false;
            if (e instanceof Mob mob) {
                LivingEntity t = mob.getTarget();
                if (t != null && t.getUUID().equals(protecteeUuid)) targetsProtectee = true;
            }
            if (!targetsProtectee) {
                LivingEntity a = e.getLastHurtByMob();
                if (a != null && a.getUUID().equals(protecteeUuid)) targetsProtectee = true;
            }
            boolean attackedBot = selfAttackers.containsKey(e.getUUID());
            if (!targetsProtectee && !attackedBot) continue;

            double dp = Math.sqrt(ppos.distanceToSqr(e.position()));
            double db = Math.sqrt(bpos.distanceToSqr(e.position()));
            if (dp > THREAT_MAX_DIST || db > BOT_THREAT_RANGE) continue;

            // Score = distance to PROTECTEE (lower = more urgent); entities that only attacked the bot rank after threats to the protectee
            double score = (targetsProtectee ? 0 : 100_000) + dp;
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Returns true if c is a valid melee candidate (not bot, not protectee, alive, not on unreachable blacklist). */
    private boolean isCandidate(LivingEntity c, UUID botUuid, UUID protecteeUuid) {
        UUID u = c.getUUID();
        if (u.equals(botUuid)) return false;
        if (u.equals(protecteeUuid)) return false;
        if (!c.isAlive() || c.isRemoved()) return false;
        if (unreachable.containsKey(u)) return false;
        return true;
    }

    // ===== STATE: CROSSDIM =====
    private void tickCrossDim() {
        if (dimGoto == null) {
            BlockPos goal = protectee.blockPosition();
            DimensionalGotoProcess.TargetDimension tdim = toTargetDim(protectee.level().dimension());
            // An unknown dimension key ends the whole bodyguard process, not just cross-dimension
            // travel.
            if (tdim == null) { done = true; return; }
            dimGoto = new DimensionalGotoProcess(bot, goal, tdim, 5);
        }
        dimGoto.tick();
        // A finished dimension goto is dropped. If the dimensions still differ on the next tick, a
        // new one is built toward the protectee's current position.
        if (dimGoto.isDone()) dimGoto = null;
    }

    private DimensionalGotoProcess.TargetDimension toTargetDim(ResourceKey<Level> key) {
        if (key.equals(Level.OVERWORLD)) return DimensionalGotoProcess.TargetDimension.OVERWORLD;
        if (key.equals(Level.NETHER)) return DimensionalGotoProcess.TargetDimension.NETHER;
        if (key.equals(Level.END)) return DimensionalGotoProcess.TargetDimension.END;
        return null;
    }

    // ===== STATE: FOLLOW =====
    private void tickFollow(ServerLevel world) {
        double dist = bot.position().distanceTo(protectee.position());
        if (dist <= FOLLOW_RADIUS) {
            cancelFollow();
            stopMovement();
            lookAt(protectee);
            return;
        }
        // ELYTRA FOLLOW (only when protectee is currently gliding and elytra is allowed) >> use PursuitProcess.
        boolean protecteeGliding = protectee.isFallFlying();
        if ((pursuitProcess != null && !pursuitProcess.isDone() && !pursuitProcess.isFailed())) {
            // already flying toward protectee — let it run
            if (followGoto != null) { followGoto.cancel(); followGoto = null; }
            if (catchUpProcess != null) { catchUpProcess.cancel(); catchUpProcess = null; }
            pursuitProcess.tick();
            return;
        }
        // A finished or failed pursuit is discarded here, so the checks below can start a new one
        // or fall back to walking.
        if (pursuitProcess != null) pursuitProcess = null;  // done or failed → fall through
        if (protecteeGliding && allowElytra && ElytraProcess.hasElytraAndFireworks(bot)) {
            if (followGoto != null) { followGoto.cancel(); followGoto = null; }
            if (catchUpProcess != null) { catchUpProcess.cancel(); catchUpProcess = null; }
            pursuitProcess = new PursuitProcess(bot, protectee);
            pursuitProcess.tick();
            return;
        }
        // ELYTRA CATCH-UP when very far and not in water.
        if (dist > FOLLOW_ELYTRA_DIST && !bot.isInWater() && !bot.isSwimming() && allowElytra
                && CatchUpProcess.shouldAttempt(bot, protectee, allowElytra, false)) {
            CatchUpProcess.Mode m = CatchUpProcess.pickMode(bot, protectee, allowElytra, false);
            if (m != null) {
                if (followGoto != null) { followGoto.cancel(); followGoto = null; }
                if (catchUpProcess == null || catchUpProcess.isDone()) {
                    catchUpProcess = new CatchUpProcess(bot, protectee, m);
                }
                catchUpProcess.tick();
                return;
            }
        }
        // Otherwise walk via GotoProcess
        if (catchUpProcess != null) { catchUpProcess.cancel(); catchUpProcess = null; }
        // The goal is rebuilt only when the protectee has moved more than 4 blocks from the
        // current goal (squared distance over 16). Small moves keep the same path.
        ensureGoto(protectee.blockPosition(), 3);
        followGoto.tick();
    }

    // ===== STATE: COMBAT =====
    /** Time budget (ticks) for combat target to come within attack range. Beyond this, blacklist it. */
    private static final int COMBAT_TIMEOUT = 80;
    /** Time a combat target stays blacklisted (unreachable). */
    private static final int BLACKLIST_TICKS = 600;  // ~30s

    private UUID currentCombatUuid = null;
    private int combatProgressTicks = 0;   // ticks spent approaching without reaching attack range
    private boolean reachedAttackRange = false;
    private float lastHp = -1;
    private final Map<UUID, Integer> selfAttackers = new HashMap<>();
    private final Map<UUID, Integer> unreachable = new HashMap<>();

    private void tickCombat(ServerLevel world) {
        if (combatTarget == null || !combatTarget.isAlive() || combatTarget.isRemoved()) {
            combatTarget = null; return;
        }
        EntityPlayerActionPack ap = ((ServerPlayerInterface) bot).getActionPack();
        Vec3 botPos = bot.position();
        Vec3 tgtPos = combatTarget.position();
        double dist = botPos.distanceTo(tgtPos);

        // === Reach check ===
        // We track whether we've EVER been within 3.5 of this target. If we haven't got that close within COMBAT_TIMEOUT ticks, blacklist it (probably unreachable).
        if (dist <= 3.5) {
            reachedAttackRange = true;
            combatProgressTicks = 0;
        } else if (!reachedAttackRange) {
            // still approaching
            combatProgressTicks++;
            // After COMBAT_TIMEOUT (80) ticks without ever being within 3.5 blocks, the target is
            // blacklisted. isCandidate then skips it for BLACKLIST_TICKS (600) ticks.
            if (combatProgressTicks > COMBAT_TIMEOUT) {
                unreachable.put(combatTarget.getUUID(), BLACKLIST_TICKS);
                combatTarget = null;
                currentCombatUuid = null;
                combatProgressTicks = 0;
                reachedAttackRange = false;
                return;
            }
        }

        // If target is far, fly to it (when allowed) or path to it with GotoProcess.
        if (dist > COMBAT_DIRECT_DIST) {
            boolean targetGliding = combatTarget.isFallFlying();
            if (targetGliding && allowElytra && ElytraProcess.hasElytraAndFireworks(bot)) {
                if (followGoto != null) { followGoto.cancel(); followGoto = null; }
                if (catchUpProcess != null) { catchUpProcess.cancel(); catchUpProcess = null; }
                // An existing pursuit is reused while it is active, so an ongoing flight is not
                // restarted every tick.
                if (pursuitProcess == null || pursuitProcess.isDone() || pursuitProcess.isFailed()) {
                    pursuitProcess = new PursuitProcess(bot, combatTarget);
                }
                pursuitProcess.tick();
                return;
            }
            if (pursuitProcess != null) { pursuitProcess.cancel(); pursuitProcess = null; }
            // ELYTRA CATCH-UP for combatTarget (only when explicitly enabled).
            if (dist > FOLLOW_ELYTRA_DIST && !bot.isInWater() && !bot.isSwimming() && allowElytra
                    && CatchUpProcess.shouldAttempt(bot, combatTarget, allowElytra, false)) {
                CatchUpProcess.Mode m = CatchUpProcess.pickMode(bot, combatTarget, allowElytra, false);
                if (m != null) {
                    if (followGoto != null) { followGoto.cancel(); followGoto = null; }
                    if (catchUpProcess == null || catchUpProcess.isDone()) {
                        catchUpProcess = new CatchUpProcess(bot, combatTarget, m);
                    }
                    catchUpProcess.tick();
                    return;
                }
            }
            if (catchUpProcess != null) { catchUpProcess.cancel(); catchUpProcess = null; }
            ensureGoto(combatTarget.blockPosition(), 3);
            followGoto.tick();
            return;
        }

        // Close enough — engaging combatTarget: cancel any GotoProcess immediately so we don't drift
        cancelFollow();
        // Once a draw has begun, bowActive keeps the bot in tickBow even if distance or line of
        // sight changes. tickBow itself cancels the draw when the shot becomes impossible.
        if (bowActive || (allowBow && isRangedTarget(combatTarget) && dist > BOW_MIN_DIST && dist < BOW_MAX_DIST && hasBowAndArrows() && hasLineOfSight(world, combatTarget))) {
            tickBow(world, ap, botPos, tgtPos, dist);
            return;
        }
        lookAt(combatTarget);
        ensureMeleeWeaponSelected();
        if (dist > ATTACK_RANGE) {
            ap.setForward(1); ap.setStrafing(0); ap.setSprinting(true); bot.setSprinting(true);
            ap.setSneaking(false); bot.setShiftKeyDown(false);
            // The bot jumps only from the ground, and only when the block ahead at foot level is
            // not passable.
            bot.setJumping(bot.onGround() && isBlockedAtFoot(world));
        } else {
            ap.setForward(0); ap.setStrafing(0); ap.setSprinting(false); bot.setSprinting(false);
            ap.setSneaking(false); bot.setShiftKeyDown(false);
            // Attacks only at full cooldown, so every hit lands at full strength.
            if (bot.getAttackStrengthScale(0.5f) >= 1.0f) {
                bot.attack(combatTarget);
                bot.swing(InteractionHand.MAIN_HAND);
            }
        }
    }

    /** Ranged hostile types we'll bow at. */
    private boolean isRangedTarget(LivingEntity e) {
        return e instanceof AbstractSkeleton
            || e instanceof Pillager
            || e instanceof Blaze
            || e instanceof Ghast
            || e instanceof Witch;
    }

    private boolean hasBowAndArrows() {
        boolean bow = false, arrow = false;
        for (int i = 0; i < 36; ++i) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            if (s.is(Items.BOW)) bow = true;
            if (s.is(ItemTags.ARROWS)) arrow = true;
            if (bow && arrow) return true;
        }
        return false;
    }

    /** Find the best-enchanted bow in the inventory and make sure it is in the hotbar. Returns hotbar slot index, or -1. */
    private int findOrMoveBow() {
        int best = -1; double bestScore = -1;
        for (int i = 0; i < 36; ++i) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.is(Items.BOW)) {
                double sc = BotUtils.bowEnchantScore(s);
                if (sc > bestScore) { bestScore = sc; best = i; }
            }
        }
        if (best < 0) return -1;
        // Slots 0 to 8 are the hotbar, so a bow found there is used in place.
        if (best < 9) return best;     // already in hotbar
        // Move to hotbar slot 7
        ItemStack bowStack = bot.getInventory().getItem(best).copy();
        ItemStack old = bot.getInventory().getItem(7).copy();
        bot.getInventory().setItem(7, bowStack);
        // Swaps the bow with whatever is in hotbar slot 7, so no item is lost. The bow is selected
        // from then on.
        bot.getInventory().setItem(best, old.isEmpty() ? ItemStack.EMPTY : old);
        return 7;
    }

    private void tickBow(ServerLevel world, EntityPlayerActionPack ap, Vec3 botPos, Vec3 tgtPos, double dist) {
        ap.setForward(0); ap.setStrafing(0); ap.setSprinting(false); bot.setSprinting(false);
        ap.setSneaking(false); bot.setShiftKeyDown(false);

        if (!bowActive) {
            bowSlot = findOrMoveBow();
            if (bowSlot < 0) return;
            bot.getInventory().setSelectedSlot(bowSlot);
            bowDrawTicks = 0;
            bowActive = true;
        }

        Vec3 tvel = combatTarget.getDeltaMovement();
        // Lead the target by its velocity over the estimated arrow flight time
        double dxRaw = tgtPos.x - botPos.x, dzRaw = tgtPos.z - botPos.z;
        double dhRaw = Math.sqrt(dxRaw * dxRaw + dzRaw * dzRaw);
        // Rough arrow flight time, used only to lead the target. For example, 25 blocks of
        // horizontal distance gives 10 ticks, so a target moving 0.2 blocks per tick on x is aimed
        // 2 blocks further along x.
        double flightTicks = dhRaw / 2.5;  // arrow ~2.5 blocks/tick avg
        double predX = tgtPos.x + tvel.x * flightTicks;
        double predY = tgtPos.y + tvel.y * flightTicks;
        double predZ = tgtPos.z + tvel.z * flightTicks;

        double dx = predX - botPos.x;
        double dz = predZ - botPos.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Aims one block above the predicted feet position. The height is measured from the bot's
        // eye, since that is where the shot leaves from.
        double aimDy = predY + 1.0 - (botPos.y + bot.getEyeHeight(bot.getPose()));
        float g = 0.006f;
        float v = 1.0f;
        float vsq = v * v;
        float vPow4 = vsq * vsq;
        float dhSq = (float) (dh * dh);
        // Discriminant of the fixed-speed projectile equation, with g and v in blocks per tick. If
        // it is negative, no launch angle reaches the predicted point at this speed, so the draw
        // is abandoned rather than fired at a guessed angle.
        float disc = vPow4 - g * (g * dhSq + 2f * (float) aimDy * vsq);
        if (disc < 0 || !hasLineOfSight(world, combatTarget)) {
            try { bot.stopUsingItem(); } catch (Exception e) {}
            bowActive = false; bowDrawTicks = 0;
            selectBestMeleeWeapon();
            return;
        }
        // Picks the lower of the two solutions, (v² − √disc) / (g·dh), which gives the flatter,
        // faster arc. The result is negated because a negative X rotation looks upward.
        float pitch = (float) -Math.toDegrees(Math.atan((vsq - Math.sqrt(disc)) / (g * dh)));
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot(pitch);

        bowDrawTicks++;
        ItemStack bowStack = bot.getInventory().getItem(bowSlot);
        // Use starts on the first tick of a draw. Release happens once the counter reaches 20, so
        // a full draw lasts 20 ticks counted from the useItem call.
        if (bowDrawTicks == 1) {
            // Use the BOT's hotbar slot bow stack via the player's gameMode
            bot.gameMode.useItem(bot, world, bowStack, InteractionHand.MAIN_HAND);
        } else if (bowDrawTicks >= 20) {
            // The bow's own release is called with a fixed remaining-use value before the bot
            // stops using the item. stopUsingItem then clears the use state, so the release is
            // not applied a second time.
            bowStack.getItem().releaseUsing(bowStack, bot.level(), bot, 71980);
            bot.stopUsingItem();
            bowDrawTicks = 0;
            bowActive = false;
            selectBestMeleeWeapon();
        }
    }

    // ===== HELPERS =====
    private void ensureGoto(BlockPos goal, int tolerance) {
        boolean needNew = followGoto == null || followGoto.isDone();
        if (!needNew) {
            BlockPos cur = followGoto.getCurrentTarget();
            // distSqr above 16 means more than 4 blocks. A goto with no current target is always
            // replaced.
            if (cur == null || cur.distSqr(goal) > 16) needNew = true;
        }
        if (needNew) {
            followGoto = new GotoProcess(bot, goal, tolerance);
            followGoto.allowElytra = allowElytra;  // forward BODYGUARD's permission to the internal GotoProcess
        }
    }

    /** Decrement TTLs in a map; remove entries that hit 0. */
    private static void decay(Map<UUID, Integer> m) {
        // TTLs are decremented once per call, and entries reaching 0 or below are removed. For
        // example, 600 means the entry is gone on the 600th call.
        m.entrySet().removeIf(e -> { int t = e.getValue() - 1; if (t <= 0) return true; e.setValue(t); return false; });
    }

    private void cancelFollow() {
        if (followGoto != null) { followGoto.cancel(); followGoto = null; }
        if (pursuitProcess != null) { pursuitProcess.cancel(); pursuitProcess = null; }
        if (catchUpProcess != null) { catchUpProcess.cancel(); catchUpProcess = null; }
    }
    private void cancelCombat() {
        combatTarget = null;
        currentCombatUuid = null;
        combatProgressTicks = 0;
        reachedAttackRange = false;
        bowActive = false;
        bowDrawTicks = 0;
        try { bot.releaseUsingItem(); } catch (Exception e) {}
        // savedHotbarSlot is only restored when it holds a hotbar index. Nothing shown sets it
        // above −1, so this branch does not run.
        if (savedHotbarSlot >= 0 && savedHotbarSlot < 9) bot.getInventory().setSelectedSlot(savedHotbarSlot);
        savedHotbarSlot = -1;
    }
    private int savedHotbarSlot = -1;

    private void stopMovement() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) bot).getActionPack();
        ap.setForward(0); ap.setStrafing(0); ap.setSprinting(false); bot.setSprinting(false);
        ap.setSneaking(false); bot.setShiftKeyDown(false);
    }

    private void lookAt(Entity target) {
        Vec3 from = bot.getEyePosition();
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        ((ServerPlayerInterface) bot).getActionPack().look((float) Math.toDegrees(Math.atan2(-dx, dz)), (float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    private boolean isBlockedAtFoot(ServerLevel world) {
        float yaw = bot.getYRot();
        double rad = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(rad));
        int dz = (int) Math.round(Math.cos(rad));
        // Yaw is rounded to one of eight neighbouring columns. For example, a yaw of 45° gives dx
        // = −1, dz = 1. Both being zero cannot happen after rounding; that check is only a guard.
        if (dx == 0 && dz == 0) return false;
        BlockPos foot = bot.blockPosition().offset(dx, 0, dz);
        return !MovementHelper.isPassable(world, foot);
    }

    private boolean hasLineOfSight(ServerLevel world, LivingEntity tgt) {
        Vec3 from = bot.getEyePosition();
        Vec3 to = tgt.position().add(0, tgt.getBbHeight() * 0.5, 0);
        // Only block colliders count; fluids and entities do not block the line.
        ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot);
        HitResult hit = world.clip(ctx);
        return hit.getType() == HitResult.Type.MISS;
    }

    private void ensureMeleeWeaponSelected() {
        ItemStack cur = bot.getInventory().getItem(bot.getInventory().getSelectedSlot());
        if (cur.is(Items.BOW)) selectBestMeleeWeapon();
    }

    private void selectBestMeleeWeapon() {
        Inventory inv = bot.getInventory();
        int bestSlot = -1, bestPriority = -1;
        // Only the hotbar is searched. If every hotbar slot is empty, the selection is left
        // unchanged.
        for (int i = 0; i < 9; ++i) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            int p = BotUtils.weaponPriority(s);
            if (p > bestPriority) { bestPriority = p; bestSlot = i; }
        }
        if (bestSlot >= 0) inv.setSelectedSlot(bestSlot);
    }

    private boolean hasElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        return chest.is(Items.ELYTRA);
    }
}

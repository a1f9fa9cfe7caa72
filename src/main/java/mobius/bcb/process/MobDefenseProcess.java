/*
 * Runs a per-tick combat state machine for a Carpet fake player. Each tick call first detects new
 * damage and ages the forced-aggro timers. It then keeps fleeing, starts fleeing, continues or
 * retargets an engagement, or acquires a new threat. findThreat scores hostiles by tier, distance
 * and recent hits; melee, creeper retreat or an optional bow draw then drive the action pack.
 * endEngagement undoes all of this and restores the hotbar slot saved at the start. State, target
 * and timers persist between calls, so tick must run once per server tick for the timers to count
 * ticks.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Defends the bot against hostile mobs.
 *
 * Behaviour tiers (by hostile type), as [engage radius, disengage radius]:
 *   Tier 1 (5/10, default)
 *   Tier 2 (8/13, ranged and illagers)
 *   Tier 3 (10/15, dangerous)
 *   Tier 4 (16/21, warden)
 * Without being hit, a hostile is only engaged if it is within its engage
 * radius AND already targeting this bot (or is a swelling creeper).
 *
 * When the bot takes damage from a hostile attacker:
 *   - the attacker becomes a forced threat for 200 ticks (10 s)
 *   - the bot engages it from up to 50 blocks away; if it goes beyond 50 the bot
 *     forgets it and re-acquires another eligible threat
 *
 * Flee: HP ≤ 30% AND a threat is in the 16-block bubble → flee (eating if possible).
 * Exit flee: HP ≥ 70% AND no threat within 16 blocks.
 */
public class MobDefenseProcess {

    // Tier radii: [engage/react trigger, disengage distance]
    private static final double[] T1 = {5.0, 10.0};
    /**
     * In every tier the disengage radius is 5 more than the engage radius, so a mob hovering at
     * the edge does not flip the bot in and out of combat. findThreat tells tiers apart by array
     * identity, so tierRadii must return these exact arrays and not copies.
     */
    private static final double[] T2 = {8.0, 13.0};
    private static final double[] T3 = {10.0, 15.0};
    private static final double[] T4 = {16.0, 21.0};

    // Forced aggro (post-hit)
    private static final double FORCED_MAX_DIST = 50.0;
    /**
     * Another hit by the same attacker overwrites its entry, so the window restarts at 200 instead
     * of stacking.
     */
    private static final int FORCED_DURATION = 200;  // 10 s

    // Combat
    private static final double ATTACK_RANGE = 3.0;
    /**
     * Used only to switch RETREAT_CR back to APPROACH, and only on ticks when the creeper is not
     * swelling.
     */
    private static final double CREEPER_SAFE_DIST = 7.0;

    // Flee
    private static final float FLEE_HP_ENTER = 6.0f;   // 30 % of 20 HP
    /**
     * These are absolute health points, not fractions, so the percentages hold only for a 20 HP
     * maximum. The gap between 6 and 14 keeps the bot from leaving flee as soon as it regains one
     * point.
     */
    private static final float FLEE_HP_EXIT = 14.0f;   // 70 %
    /**
     * Also sets the flee check box in noThreatsWithin, which comes out 32 blocks wide and 16 tall
     * around the bot.
     */
    private static final double FLEE_SAFE_DIST = 16.0;

    // Bow
    private static final double BOW_MIN_DIST = 6.0;
    /**
     * The bow is chosen only strictly between 6 and 40 blocks; anything closer gets melee.
     */
    private static final double BOW_MAX_DIST = 40.0;

    private final EntityPlayerMPFake player;

    /**
     * APPROACH covers both closing in and standing still to swing. BOW_DRAW holds a draw across
     * ticks. FLEE overrides every other state until both health and the surroundings allow it to
     * end.
     */
    private enum State {IDLE, APPROACH, RETREAT_CR, FLEE, BOW_DRAW}

    private State state = State.IDLE;
    private LivingEntity target = null;
    /**
     * Holds -1 when nothing is saved. saveHotbarSlot writes it only while it is -1, so the
     * pre-combat slot survives weapon and bow switches until endEngagement restores it.
     */
    private int savedHotbarSlot = -1;
    private int engageTicks = 0;
    /**
     * Counts ticks since the current draw began: at 1 the bow starts being used, at 20 it is
     * released.
     */
    private int bowDrawTicks = 0;
    /**
     * Set by findOrMoveBow when a draw starts, and reset to -1 only by endEngagement.
     */
    private int bowSlot = -1;

    /**
     * A hit is detected by comparing health with this value, not by listening for a damage event.
     * The constructor seeds it so the first tick does not count as a hit.
     */
    private float lastHp = -1f;

    // Hostile attackers mapped to their remaining forced-aggro ticks
    private final Map<UUID, Integer> forcedThreats = new HashMap<>();
    // Entities never treated as threats; managed via addExempt/removeExempt/clearExempt
    private final Set<UUID> exempt = new HashSet<>();
    /**
     * Read on every tick, so it can be toggled mid-fight. Turning it off does not cancel a draw
     * already in BOW_DRAW.
     */
    public boolean allowBow = false;

    public MobDefenseProcess(EntityPlayerMPFake player) {
        this.player = player;
        this.lastHp = player.getHealth();
    }

    /**
     * Also true while fleeing.
     */
    public boolean isEngaged() {
        return state != State.IDLE;
    }

    /**
     * Exempt entities are skipped by threat scans, hit recording and shouldSuppressEating.
     * targetStillThreatening does not consult this set, so a current target made exempt is fought
     * until it dies or leaves range.
     */
    public void addExempt(UUID uuid) {
        exempt.add(uuid);
    }

    public void removeExempt(UUID uuid) {
        exempt.remove(uuid);
    }

    public void clearExempt() {
        exempt.clear();
    }

    /**
     * Called every tick. Returns true if this process owns movement (caller should
     * skip other movement processes this tick).
     */
    public boolean tick() {
        ServerLevel world = player.level();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        float hp = player.getHealth();

        // Record any hit as a forced threat if attacker is valid
        if (hp < lastHp) {
            // Health fell, so the game's last mob attacker is taken as the cause. Exempt or
            // non-hostile attackers are ignored, so their hits never start a forced chase.
            LivingEntity atk = player.getLastHurtByMob();
            if (atk != null && atk != player
                    && !exempt.contains(atk.getUUID())
                    && isHostile(atk)) {
                // The map is decremented later in this same call, so a new entry stays for 199
                // calls including this one.
                forcedThreats.put(atk.getUUID(), FORCED_DURATION);
            }
        }
        // Updated before any early return, so the next tick always compares against this tick's
        // health.
        lastHp = hp;

        // Decrement forced timers
        forcedThreats.entrySet().removeIf(e -> {
            // An entry that would reach 0 is removed instead, so a value of 1 lasts exactly one
            // more call and no stored value is ever 0 or below.
            int t = e.getValue() - 1;
            if (t <= 0) return true;
            e.setValue(t);
            return false;
        });

        // ── FLEE ─────────────────────────────────────────────────────────────
        if (state == State.FLEE) {
            // Flee ends only once health is back to 14 and the 32x16x32 box holds no valid hostile
            // at all, whether or not any of them is aggroed on the bot.
            if (hp >= FLEE_HP_EXIT && noThreatsWithin(world, FLEE_SAFE_DIST)) {
                endEngagement();
                return false;
            }
            // Returns true even when tickFlee has just ended the engagement because findThreat
            // found nothing, so other movement waits until the next tick.
            tickFlee(world, ap);
            return true;
        }

        // Flee can start from any state, including mid-fight. The hotbar slot is saved only from
        // IDLE, because an engagement has already saved it.
        if (hp <= FLEE_HP_ENTER && !noThreatsWithin(world, FLEE_SAFE_DIST)) {
            if (state == State.IDLE) saveHotbarSlot();
            if (state == State.BOW_DRAW) player.releaseUsingItem();
            state = State.FLEE;
            tickFlee(world, ap);
            return true;
        }

        // ── DISENGAGE CHECK ──────────────────────────────────────────────────
        if (state != State.IDLE) {
            // A lost target (dead, removed or past its range) triggers a fresh scan instead of
            // ending combat, so the bot switches straight to the next threat. The saved hotbar
            // slot is kept across the switch.
            if (!targetStillThreatening(world)) {
                LivingEntity next = findThreat(world);
                if (next == null) {
                    endEngagement();
                    return false;
                }
                target = next;
                if (state == State.BOW_DRAW) { player.releaseUsingItem(); selectBestMeleeWeapon(); }
                state = State.APPROACH;
                // Resetting the counter means any bow use on the new target starts a fresh draw.
                bowDrawTicks = 0;
            }
            tickEngagement(world, ap);
            return true;
        }

        // ── TARGET ACQUISITION ───────────────────────────────────────────────
        LivingEntity threat = findThreat(world);
        // Nothing eligible, so false lets the caller run its own movement this tick.
        if (threat == null) return false;

        // A new target is acquired and acted on in the same tick.
        beginEngagement(threat);
        tickEngagement(world, ap);
        return true;
    }

    // ── Threat finding ────────────────────────────────────────────────────────

    private LivingEntity findThreat(ServerLevel world) {
        Vec3 pos = player.position();
        // AABB.ofSize takes full widths, so the box reaches 50 blocks horizontally to match
        // FORCED_MAX_DIST but only 25 vertically. A forced attacker more than 25 blocks above or
        // below is therefore not found.
        AABB scan = AABB.ofSize(pos, 100, 50, 100);

        LivingEntity best = null;
        // Every candidate that passes the gates scores positive: an unforced one is at least 100 -
        // 16 = 84, a forced one at least 1000 + 100 - 50 = 1050. So -1 is always beaten.
        double bestScore = -1;

        for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, scan,
                this::isValidThreatCandidate)) {
            // Distance is 3D between feet positions.
            double dist = Math.sqrt(pos.distanceToSqr(e.position()));
            boolean forced = forcedThreats.containsKey(e.getUUID());
            double[] tier = tierRadii(e);

            // Apply range gates
            if (forced) {
                // A recent attacker skips both the tier radius and the aggro check, capped only at
                // 50 blocks.
                if (dist > FORCED_MAX_DIST) continue;
            } else {
                if (dist > tier[0]) continue;
                // Unprovoked engage: mob must already be aggroed on the bot
                if (!isAggroOnBot(e)) continue;
            }

            // Score: tier weight (dangerous first) + proximity (closer first)
            double tierWeight = tier == T4 ? 400 : tier == T3 ? 300 : tier == T2 ? 200 : 100;
            // Example: a forced zombie at 30 blocks scores 1000 + 100 - 30 = 1070, beating an
            // aggroed warden at 10 blocks (400 - 10 = 390). Without forcing, tier decides, because
            // unforced distances stay under the 100 between tier weights.
            double score = tierWeight - dist + (forced ? 1000 : 0);
            // Strict comparison, so on equal scores the entity returned first by the scan is kept.
            if (score > bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /**
     * Only Mob subclasses report a target, so other hostiles are never engaged unprovoked. A
     * creeper with a positive swell direction counts even when it targets someone else.
     */
    private boolean isAggroOnBot(LivingEntity e) {
        if (e instanceof Mob mob) {
            LivingEntity t = mob.getTarget();
            if (t != null && t.getUUID().equals(player.getUUID())) return true;
            if (mob instanceof Creeper creeper && creeper.getSwellDir() > 0) return true;
            return false;
        }
        return false;
    }

    /**
     * Uses the wider disengage radius, so a target that drifts just past where it was picked up is
     * still chased. Once a forced timer runs out, the tier radius applies again, and a target at,
     * say, 30 blocks is dropped at once.
     */
    private boolean targetStillThreatening(ServerLevel world) {
        if (target == null || target.isRemoved() || !target.isAlive()) return false;
        double dist = Math.sqrt(player.position().distanceToSqr(target.position()));
        // Forced threats persist out to FORCED_MAX_DIST regardless of tier
        boolean forced = forcedThreats.containsKey(target.getUUID());
        if (forced) return dist <= FORCED_MAX_DIST;
        double[] tier = tierRadii(target);
        return dist <= tier[1];
    }

    /**
     * Applies the candidate filter with no tier or aggro gate, so any living hostile in the box
     * counts. The height argument is the full radius, so the box reaches radius/2 above and below.
     */
    private boolean noThreatsWithin(ServerLevel world, double radius) {
        Vec3 pos = player.position();
        AABB scan = AABB.ofSize(pos, radius * 2, radius, radius * 2);
        return world.getEntitiesOfClass(LivingEntity.class, scan,
                this::isValidThreatCandidate).isEmpty();
    }

    /**
     * Shared filter for every threat scan; it ignores distance, aggro and forced status.
     */
    private boolean isValidThreatCandidate(LivingEntity e) {
        if (e == player) return false;
        if (!e.isAlive() || e.isRemoved()) return false;
        if (exempt.contains(e.getUUID())) return false;
        return isHostile(e);
    }

    /**
     * Anything implementing Enemy returns true here, so the conditions below (adult, creepy, size
     * above 1) filter only entities that fail this first test.
     */
    private boolean isHostile(LivingEntity e) {
        if (e instanceof Enemy) return true;
        // Mobs that are majority-aggro by nature even non-Enemy-tagged
        if (e instanceof Hoglin h)
            return !h.isBaby();
        if (e instanceof Zoglin) return true;
        if (e instanceof EnderMan en)
            return en.isCreepy();
        if (e instanceof Slime s)
            return s.getSize() > 1;
        if (e instanceof Piglin p)
            return !p.isBaby();
        if (e instanceof Blaze) return true;
        if (e instanceof Ghast) return true;
        if (e instanceof Phantom) return true;
        return false;
    }

    /**
     * The first matching instanceof wins, so the T3 types are tested before the broad
     * AbstractSkeleton check, and a wither skeleton gets T3 rather than T2. Anything unlisted,
     * such as a zombie or spider, falls to T1.
     */
    private double[] tierRadii(LivingEntity e) {
        if (e instanceof Warden) return T4;
        if (e instanceof Creeper) return T3;
        if (e instanceof Ravager) return T3;
        if (e instanceof Evoker) return T3;
        if (e instanceof WitherSkeleton) return T3;
        if (e instanceof Hoglin) return T3;
        if (e instanceof Zoglin) return T3;
        if (e instanceof Blaze) return T3;
        if (e instanceof Ghast) return T3;
        if (e instanceof PiglinBrute) return T3;
        if (e instanceof AbstractSkeleton) return T2;
        if (e instanceof Pillager) return T2;
        if (e instanceof Witch) return T2;
        if (e instanceof Vindicator) return T2;
        if (e instanceof Illusioner) return T2;
        return T1;
    }

    /**
     * Only these types can open the bow branch. The set differs from T2: blazes and ghasts are T3
     * yet still bow targets, while vindicators are T2 but always get melee.
     */
    private boolean isRangedTarget(LivingEntity e) {
        return e instanceof AbstractSkeleton
                || e instanceof Pillager
                || e instanceof Blaze
                || e instanceof Ghast
                || e instanceof Witch;
    }

    /**
     * Saves the slot before switching to the best hotbar weapon, so endEngagement can put the
     * original back.
     */
    private void beginEngagement(LivingEntity threat) {
        target = threat;
        state = State.APPROACH;
        engageTicks = 0;
        bowDrawTicks = 0;
        saveHotbarSlot();
        selectBestMeleeWeapon();
    }

    /**
     * The slot is written once until endEngagement clears it, so beginEngagement and the flee
     * entry both keep the original.
     */
    private void saveHotbarSlot() {
        if (savedHotbarSlot < 0) savedHotbarSlot = player.getInventory().getSelectedSlot();
    }

    /**
     * Clears every field an engagement touches and stops all inputs, on both the action pack and
     * the player itself, so no sprint or sneak persists after combat.
     */
    private void endEngagement() {
        if (state == State.BOW_DRAW) {
            // Stops a draw in progress; any exception is swallowed so the rest of the cleanup
            // still runs.
            try { player.releaseUsingItem(); } catch (Exception ignored) {}
        }
        // The range check keeps a non-hotbar index from being restored; -1 means nothing was
        // saved.
        if (savedHotbarSlot >= 0 && savedHotbarSlot < 9)
            player.getInventory().setSelectedSlot(savedHotbarSlot);
        savedHotbarSlot = -1;
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0);
        ap.setStrafing(0);
        ap.setSprinting(false);
        player.setSprinting(false);
        ap.setSneaking(false);
        player.setShiftKeyDown(false);
        state = State.IDLE;
        target = null;
        engageTicks = 0;
        bowDrawTicks = 0;
        bowSlot = -1;
    }

    // ── Per-tick engagement ───────────────────────────────────────────────────

    private void tickEngagement(ServerLevel world, EntityPlayerActionPack ap) {
        engageTicks++;
        Vec3 botPos = player.position();
        Vec3 tgtPos = target.position();
        // The same feet-to-feet 3D distance drives the melee, creeper and bow thresholds.
        double dist = Math.sqrt(botPos.distanceToSqr(tgtPos));

        // Bow path (opt-in via allowBow toggle); an active draw always continues here
        if (state == State.BOW_DRAW
                || (allowBow && isRangedTarget(target)
                && dist > BOW_MIN_DIST && dist < BOW_MAX_DIST
                && state != State.RETREAT_CR
                && hasBowAndArrows()
                && hasLineOfSight(world, target))) {
            // Once in BOW_DRAW, this branch runs every tick with no range check. tickBow does its
            // own sight and solution checks and falls back to APPROACH when the shot becomes
            // impossible.
            tickBow(world, ap, botPos, tgtPos, dist);
            return;
        }

        // Melee / default
        lookAt(target);

        // A swelling creeper comes first: the bot keeps facing it but sprints backwards, returning
        // before any range logic so it never closes in.
        if (target instanceof Creeper creeper && creeper.getSwellDir() > 0) {
            ap.setForward(-1);
            ap.setStrafing(0);
            ap.setSprinting(true);
            player.setSprinting(true);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            state = State.RETREAT_CR;
            return;
        }

        if (state == State.RETREAT_CR && dist >= CREEPER_SAFE_DIST)
            state = State.APPROACH;

        // Beyond 3 blocks the bot sprints straight at the target. It jumps only when on the ground
        // with a non-passable block directly ahead, which lets it climb single steps without
        // pathfinding.
        if (dist > ATTACK_RANGE) {
            ap.setForward(1);
            ap.setStrafing(0);
            ap.setSprinting(true);
            player.setSprinting(true);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            player.setJumping(player.onGround() && isBlockedAtFoot(world));
            state = State.APPROACH;
        } else {
            ap.setForward(0);
            ap.setStrafing(0);
            ap.setSprinting(false);
            player.setSprinting(false);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            // Waits for a full attack cooldown before swinging, standing still and facing the
            // target until then.
            if (player.getAttackStrengthScale(0.5f) < 1.0f) return;
            player.attack(target);
            player.swing(InteractionHand.MAIN_HAND);
            // After hitting a creeper, the bot starts backing off in the same tick instead of
            // staying in reach.
            if (target instanceof Creeper) {
                ap.setForward(-1);
                ap.setSprinting(true);
                player.setSprinting(true);
            }
        }
    }

    // ── Bow ───────────────────────────────────────────────────────────────────

    private boolean hasBowAndArrows() {
        // Scans the 36 main inventory slots only and returns as soon as both items have been seen.
        boolean bow = false, arrow = false;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            if (s.is(Items.BOW)) bow = true;
            if (s.is(ItemTags.ARROWS)) arrow = true;
            if (bow && arrow) return true;
        }
        return false;
    }

    /**
     * Picks the highest BotUtils.bowEnchantScore across all 36 slots, with ties keeping the lower
     * index. A hotbar bow is used where it is; otherwise it is swapped into hotbar slot 7.
     */
    private int findOrMoveBow() {
        int bestIdx = -1;
        double bestScore = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.is(Items.BOW)) continue;
            double score = BotUtils.bowEnchantScore(s);
            if (score > bestScore) {
                bestScore = score;
                bestIdx = i;
            }
        }
        if (bestIdx < 0) return -1;
        if (bestIdx < 9) return bestIdx;
        // Move to hotbar slot 7
        ItemStack bow = player.getInventory().getItem(bestIdx).copy();
        ItemStack old = player.getInventory().getItem(7).copy();
        player.getInventory().setItem(7, bow);
        player.getInventory().setItem(bestIdx, old.isEmpty() ? ItemStack.EMPTY : old);
        return 7;
    }

    private void tickBow(ServerLevel world, EntityPlayerActionPack ap,
                         Vec3 botPos, Vec3 tgtPos, double dist) {
        // The bot stands still for the whole draw, with every movement input cleared on each tick.
        ap.setForward(0);
        ap.setStrafing(0);
        ap.setSprinting(false);
        player.setSprinting(false);
        ap.setSneaking(false);
        player.setShiftKeyDown(false);

        // The bow is equipped once on entering the draw, and later ticks reuse bowSlot. With no
        // bow, the state drops to APPROACH and melee resumes next tick.
        if (state != State.BOW_DRAW) {
            bowSlot = findOrMoveBow();
            if (bowSlot < 0) {
                state = State.APPROACH;
                return;
            }
            player.getInventory().setSelectedSlot(bowSlot);
            bowDrawTicks = 0;
            state = State.BOW_DRAW;
        }

        // Lead the target
        Vec3 tvel = target.getDeltaMovement();
        double dxRaw = tgtPos.x - botPos.x;
        double dzRaw = tgtPos.z - botPos.z;
        double dhRaw = Math.sqrt(dxRaw * dxRaw + dzRaw * dzRaw);
        double flightTicks = dhRaw / 2.5;
        double predX = tgtPos.x + tvel.x * flightTicks;
        double predY = tgtPos.y + tvel.y * flightTicks;
        double predZ = tgtPos.z + tvel.z * flightTicks;

        double dx = predX - botPos.x;
        double dz = predZ - botPos.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Vertical offset from the bot's eyes to one block above the predicted feet position.
        double aimDy = predY + 1.0 - (botPos.y + player.getEyeHeight(player.getPose()));

        // Ballistic pitch solution (gravity gf, launch speed vf)
        float gf = 0.006f;
        float vf = 1.0f;
        float disc = vf * vf * vf * vf
                - gf * (gf * (float) (dh * dh) + 2 * (float) aimDy * vf * vf);
        if (disc < 0 || !hasLineOfSight(world, target)) {
            try { player.releaseUsingItem(); } catch (Exception e) {}
            bowDrawTicks = 0;
            state = State.APPROACH;
            selectBestMeleeWeapon();
            return;
        }

        float pitch = (float) (-Math.toDegrees(
                Math.atan((vf * vf - Math.sqrt(disc)) / (gf * dh))));
        // Rotation is set directly on the player here rather than through the action pack look
        // used for melee.
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot(pitch);

        // Tick 1 starts using the bow and ticks 2 to 19 only re-aim. Tick 20 calls releaseUsing
        // directly with a fixed count, clears the use state and re-equips the best melee weapon.
        bowDrawTicks++;
        ItemStack bowStack = player.getInventory().getItem(bowSlot);
        if (bowDrawTicks == 1) {
            player.gameMode.useItem(player, world, bowStack, InteractionHand.MAIN_HAND);
        } else if (bowDrawTicks >= 20) {
            bowStack.getItem().releaseUsing(bowStack, player.level(), player, 71980);
            player.stopUsingItem();
            bowDrawTicks = 0;
            state = State.APPROACH;
            selectBestMeleeWeapon();
        }
    }

    // ── Flee ──────────────────────────────────────────────────────────────────

    private void tickFlee(ServerLevel world, EntityPlayerActionPack ap) {
        // Flees from the top-scored threat, not strictly the nearest. findThreat keeps its tier
        // and aggro gates, so this can end the flee while non-aggroed hostiles are still inside
        // the 16-block box.
        LivingEntity threat = findThreat(world);
        if (threat == null) { endEngagement(); return; }

        // Try to eat while fleeing
        BotUtils.tryEatIfHungry(player, 18);

        Vec3 botPos = player.position();
        Vec3 tgtPos = threat.position();
        // The vector runs from the threat to the bot, so the yaw points straight away from it;
        // pitch is levelled.
        double dx = botPos.x - tgtPos.x;
        double dz = botPos.z - tgtPos.z;
        float fleeYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

        player.setYRot(fleeYaw);
        player.setXRot(0);
        // Uses the same sprint and step-jump as the approach, only facing away.
        ap.setForward(1);
        ap.setStrafing(0);
        ap.setSprinting(true);
        player.setSprinting(true);
        ap.setSneaking(false);
        player.setShiftKeyDown(false);
        player.setJumping(player.onGround() && isBlockedAtFoot(world));
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private boolean hasLineOfSight(ServerLevel world, LivingEntity tgt) {
        // Traces from the bot's eyes to the middle of the target's box against block collision
        // shapes only, so fluids and entities never block the line.
        Vec3 from = player.getEyePosition();
        Vec3 to = tgt.position().add(0, tgt.getBbHeight() * 0.5, 0);
        ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player);
        HitResult hit = world.clip(ctx);
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Turns through the action pack, so the rotation goes through Carpet's input handling instead
     * of being written to the player directly.
     */
    private void lookAt(Entity tgt) {
        Vec3 from = player.getEyePosition();
        Vec3 to = tgt.position().add(0, tgt.getBbHeight() * 0.5, 0);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        ((ServerPlayerInterface) player).getActionPack().look(
                (float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    /**
     * Rounds the facing yaw to one neighbouring block at foot level. For example, yaw 0 gives (0,
     * +1), yaw 90 gives (-1, 0), and yaw 45 gives (-1, +1), since both components round from about
     * 0.71.
     */
    private boolean isBlockedAtFoot(ServerLevel world) {
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(rad));
        int dz = (int) Math.round(Math.cos(rad));
        if (dx == 0 && dz == 0) return false;
        BlockPos foot = player.blockPosition().offset(dx, 0, dz);
        return !MovementHelper.isPassable(world, foot);
    }

    /**
     * Searches only the hotbar, because it changes the selected slot rather than moving items.
     * Ties keep the lower slot, and an empty hotbar leaves the selection unchanged.
     */
    private void selectBestMeleeWeapon() {
        Inventory inv = player.getInventory();
        int bestSlot = -1;
        int bestPriority = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            int p = BotUtils.weaponPriority(s);
            if (p > bestPriority) {
                bestPriority = p;
                bestSlot = i;
            }
        }
        if (bestSlot >= 0) inv.setSelectedSlot(bestSlot);
    }

    /**
     * Returns true when a non-exempt hostile is inside a 16x8x16 box around the bot,
     * so eating can be suppressed during combat. Always false while fleeing.
     */
    public boolean shouldSuppressEating() {
        if (state == State.FLEE) return false;  // flee path has its own eating logic
        ServerLevel world = player.level();
        Vec3 pos = player.position();
        // The box reaches 8 blocks horizontally and 4 vertically, and no aggro check is applied;
        // the inline filter matches isValidThreatCandidate.
        AABB box = AABB.ofSize(pos, 16, 8, 16);
        return !world.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !e.isRemoved()
                        && !exempt.contains(e.getUUID())
                        && isHostile(e)).isEmpty();
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.Mob (plain, written for this project).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** Plain AI, each tick before moving: a hostile mob (Enemy) keeps its target while it is a living survival player (or
 *  its last attacker) within 32 blocks, else takes the nearest survival player within 16; it turns to it and walks at
 *  it (jumping at a wall) through the move inputs LivingEntity.travel reads, and hits it when close, once every 20
 *  ticks, for its type's damage. Other mobs stand. */
public abstract class Mob extends LivingEntity {
    // type -> {attack damage, walk input (x 0.2 blocks/tick)}
    private static final Map<String, float[]> STATS = new HashMap<>();
    static {
        String t = "zombie 3 .6,skeleton 2 .6,creeper 0 .5,spider 2 .75,blaze 6 .6,enderman 7 .75,ghast 6 .4,phantom 2 .9,"
                + "ravager 12 .6,witch 2 .6,zoglin 6 .6,slime 1 .5,hoglin 6 .6,evoker 6 .6,illusioner 4 .6,pillager 4 .7,"
                + "vindicator 13 .7,piglin 5 .7,piglin_brute 7 .75,wither_skeleton 8 .6,warden 30 .6";
        for (String e : t.split(",")) {
            String[] f = e.split(" ");
            STATS.put(f[0], new float[] {Float.parseFloat(f[1]), Float.parseFloat(f[2])});
        }
    }

    private LivingEntity target;
    private int attackCooldown;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }

    @Override public void tick() {
        if (isAlive() && level() instanceof ServerLevel sl) aiStep(sl);
        super.tick();
    }

    private float[] stats() {
        float[] s = STATS.get(BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath());
        return s != null ? s : new float[] {2, .6f};
    }

    protected float attackDamage() { return stats()[0]; }

    protected void aiStep(ServerLevel level) {
        xxa = 0;
        zza = 0;
        setJumping(false);
        if (attackCooldown > 0) attackCooldown--;
        if (!(this instanceof Enemy)) return;
        if (target != null && (!targetable(target) || distanceTo(target) > 32)) target = null;
        if (target == null) {
            double best = 16;
            for (ServerPlayer p : level.players()) if (targetable(p) && distanceTo(p) <= best) { best = distanceTo(p); target = p; }
        }
        if (target == null) return;
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        if (closeTo(target, 0.8)) { if (attackCooldown == 0 && hitTarget(level, target)) attackCooldown = 20; }
        else if (!holdsStill(level, target)) {
            zza = stats()[1];
            setJumping(horizontalCollision && onGround());
        }
    }

    /** Whether the horizontal gap between the boxes is at most reach and they overlap in height. */
    protected boolean closeTo(Entity e, double reach) {
        double h = Math.hypot(e.getX() - getX(), e.getZ() - getZ());
        return h <= (getBbWidth() + e.getBbWidth()) / 2 + reach && e.getY() < getY() + getBbHeight() && e.getY() + e.getBbHeight() > getY();
    }

    /** A mob may stop walking at its target without being in reach (a creeper swelling). */
    protected boolean holdsStill(ServerLevel level, LivingEntity target) { return false; }

    /** The melee hit: the type's damage with a small knockback; false when the mob does not hit. */
    protected boolean hitTarget(ServerLevel level, LivingEntity target) {
        swing(InteractionHand.MAIN_HAND);
        if (target.hurtServer(level, level.damageSources().mobAttack(this), attackDamage())) target.knockback(0.4, getX(), getZ());
        return true;
    }

    private boolean targetable(LivingEntity e) {
        if (e == this || !e.isAlive() || e.isRemoved() || e.level() != level()) return false;
        if (e instanceof ServerPlayer p) return !p.isCreative() && !p.isSpectator();
        return e == getLastHurtByMob();
    }

    protected double distanceTo(Entity e) { return position().distanceTo(e.position()); }

    /** A hostile mob turns on whoever hurt it. */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && this instanceof Enemy && source.getEntity() instanceof LivingEntity a && a != this && targetable(a)) target = a;
        return hurt;
    }
}

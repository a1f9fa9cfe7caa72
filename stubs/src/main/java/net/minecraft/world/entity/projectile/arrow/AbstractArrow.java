// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow (plain, written for this project).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Flies with gravity 0.05 and drag 0.99; sticks in the first block it hits; hurts the first living entity it meets
 *  (damage from its speed) and is gone, or bounces off when the hit is refused (a shield). */
public abstract class AbstractArrow extends Projectile {
    private boolean inGround;
    private int groundTicks;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Vec3 dir, float speed) {
        this(type, shooter.level());
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setDeltaMovement(dir.normalize().scale(speed));
    }

    public boolean isInGround() { return inGround; }

    /** Damage dealt to what it hits. */
    protected float hitDamage() { return (float) Math.ceil(2 * getDeltaMovement().length()); }

    @Override public void tick() {
        super.tick();
        if (inGround) { if (++groundTicks >= 1200) discard(); return; }
        HitResult hit = ProjectileUtil.moveAndHit(this, hitsEntities());
        if (hit instanceof EntityHitResult eh) onHitEntity(eh.getEntity());
        else if (hit != null) { inGround = true; setDeltaMovement(0, 0, 0); }
        else {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 0.99, v.y * 0.99 - 0.05, v.z * 0.99);
            if (getY() < level().getMinY() - 64) discard();
        }
    }

    protected void onHitEntity(Entity e) {
        if (level() instanceof ServerLevel sl && e.hurtServer(sl, new DamageSource("arrow", this, getOwner(), false), hitDamage())) afterHit();
        else setDeltaMovement(getDeltaMovement().scale(-0.1));
    }

    protected void afterHit() { discard(); }

    protected boolean hitsEntities() { return true; }
}

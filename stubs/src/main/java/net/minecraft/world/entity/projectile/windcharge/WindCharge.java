// Stand-in for Minecraft's net.minecraft.world.entity.projectile.windcharge.WindCharge (plain, written for this project).
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Flies straight at 1.5 blocks/tick; bursts on the first block or entity it meets (1 damage to a hit entity), or after
 *  100 ticks. The burst pushes every living entity within 3.5 blocks away from it (harder the closer, up to 1.4
 *  blocks/tick) and clears their fall distance, the thrower included: thrown at the feet it launches the thrower. */
public class WindCharge extends AbstractHurtingProjectile {
    private static final double RADIUS = 3.5, PUSH = 1.4;

    public WindCharge(EntityType<? extends WindCharge> type, Level level) { super(type, level); }

    public WindCharge(LivingEntity thrower, Vec3 dir) {
        this(EntityTypes.WIND_CHARGE, thrower.level());
        setOwner(thrower);
        setPos(thrower.getX(), thrower.getEyeY() - 0.1, thrower.getZ());
        setDeltaMovement(dir.normalize().scale(1.5));
    }

    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        HitResult hit = ProjectileUtil.moveAndHit(this, true);
        if (hit instanceof EntityHitResult eh) eh.getEntity().hurtServer(sl, new DamageSource("wind_charge", this, getOwner(), false), 1);
        if (hit != null || tickCount >= 100) burst(sl, position());
    }

    private void burst(ServerLevel level, Vec3 at) {
        for (Entity e : level.getEntities(this, AABB.ofSize(at, 2 * RADIUS, 2 * RADIUS, 2 * RADIUS), e -> e instanceof LivingEntity && e.isAlive())) {
            Vec3 d = e.getBoundingBox().getCenter().subtract(at);
            double dist = d.length();
            if (dist > RADIUS) continue;
            Vec3 dir = dist < 1e-3 ? new Vec3(0, 1, 0) : d.scale(1 / dist);
            e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(PUSH * (1 - dist / RADIUS))));
            e.setOnGround(false);
            e.fallDistance = 0;
        }
        discard();
    }
}

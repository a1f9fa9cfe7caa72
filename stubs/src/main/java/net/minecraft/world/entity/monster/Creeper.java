// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper (plain, written for this project).
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Walks at its target; within 3 blocks it swells (and keeps swelling while the target stays within 7), standing
 *  still; after 30 ticks of swelling it explodes: living entities within 6 blocks take up to 22 damage (less with
 *  distance) and are pushed away, and the creeper is gone. Out of range it calms down again. */
public class Creeper extends Monster {
    private static final double RADIUS = 6;
    private int swellDir = -1; // +1 swelling towards an explosion, -1 calming down
    private int swell;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int dir) { swellDir = dir; }

    @Override protected void aiStep(ServerLevel level) {
        super.aiStep(level);
        LivingEntity t = getTarget();
        if (t == null || distanceTo(t) > 7) swellDir = -1;
        swell = Math.max(0, swell + swellDir);
        if (swell >= 30) explode(level);
    }

    @Override protected boolean holdsStill(ServerLevel level, LivingEntity target) {
        if (distanceTo(target) <= 3) swellDir = 1;
        return swellDir > 0;
    }

    @Override protected boolean hitTarget(ServerLevel level, LivingEntity target) {
        swellDir = 1;
        return false;
    }

    private void explode(ServerLevel level) {
        Vec3 at = getBoundingBox().getCenter();
        DamageSource src = new DamageSource("explosion", this, this, false);
        for (Entity e : level.getEntities(this, AABB.ofSize(at, 2 * RADIUS, 2 * RADIUS, 2 * RADIUS), e -> e instanceof LivingEntity && e.isAlive())) {
            double f = 1 - e.getBoundingBox().getCenter().distanceTo(at) / RADIUS;
            if (f <= 0) continue;
            e.hurtServer(level, src, (float) (1 + 21 * f));
            ((LivingEntity) e).knockback(f, at.x, at.z);
        }
        discard();
    }
}

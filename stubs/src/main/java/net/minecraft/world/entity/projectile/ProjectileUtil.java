// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil (plain, written for this project).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** Moves p by its delta movement and returns what it met first on the way: a living entity other than its owner
     *  (box grown by 0.3, not one it is already inside) when entities is true, or a block with collision (then p stops
     *  at the hit point), else null. */
    public static HitResult moveAndHit(Projectile p, boolean entities) {
        Vec3 from = p.position(), d = p.getDeltaMovement(), to = from.add(d);
        BlockHitResult bh = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        HitResult hit = bh.getType() == HitResult.Type.MISS ? null : bh;
        double len = d.length(), best = hit != null ? hit.getLocation().distanceTo(from) : len;
        if (entities && len > 1e-9) {
            Vec3 dir = d.scale(1 / len);
            for (Entity e : p.level().getEntities(p, new AABB(from.x, from.y, from.z, to.x, to.y, to.z).inflate(2),
                    e -> e instanceof LivingEntity && e.isAlive() && e != p.getOwner())) {
                AABB box = e.getBoundingBox().inflate(0.3);
                if (box.contains(from)) continue;
                double t = rayHit(box, from, dir);
                if (t >= 0 && t <= best) { best = t; hit = new EntityHitResult(e, from.add(dir.scale(t))); }
            }
        }
        p.setPos(hit != null ? hit.getLocation() : to);
        return hit;
    }

    /** Distance along the unit ray to the box (0 when starting inside), or -1 when it misses. */
    public static double rayHit(AABB b, Vec3 o, Vec3 d) {
        double lo = 0, hi = Double.MAX_VALUE;
        double[] os = {o.x, o.y, o.z}, ds = {d.x, d.y, d.z}, mins = {b.minX, b.minY, b.minZ}, maxs = {b.maxX, b.maxY, b.maxZ};
        for (int a = 0; a < 3; a++) {
            if (Math.abs(ds[a]) < 1e-9) { if (os[a] < mins[a] || os[a] > maxs[a]) return -1; continue; }
            double t1 = (mins[a] - os[a]) / ds[a], t2 = (maxs[a] - os[a]) / ds[a];
            lo = Math.max(lo, Math.min(t1, t2));
            hi = Math.min(hi, Math.max(t1, t2));
        }
        return lo <= hi ? lo : -1;
    }
}

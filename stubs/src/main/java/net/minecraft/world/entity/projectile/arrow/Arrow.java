// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.Arrow (plain, written for this project).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }

    /** Shot by shooter from its eyes along dir at speed blocks/tick. */
    public Arrow(LivingEntity shooter, Vec3 dir, float speed) { super(EntityTypes.ARROW, shooter, dir, speed); }
}

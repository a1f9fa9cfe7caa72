// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FireworkRocketEntity (plain, written for this project).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A rocket fired by a gliding entity: it burns 10 x (flight duration + 1) + 5 ticks, and each tick while its user
 *  glides it pulls the user's velocity toward 1.8 blocks/tick along the look; then it is gone. */
public class FireworkRocketEntity extends Projectile {
    private LivingEntity attached;
    private int lifetime;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }

    public FireworkRocketEntity(Level level, ItemStack stack, LivingEntity user) {
        this(EntityTypes.FIREWORK_ROCKET, level);
        setOwner(user);
        attached = user;
        Fireworks f = stack.get(DataComponents.FIREWORKS);
        lifetime = 10 * ((f == null ? 1 : f.flightDuration()) + 1) + 5;
        setPos(user.position());
    }

    @Override public void tick() {
        super.tick();
        if (attached == null || attached.isRemoved() || tickCount > lifetime) { discard(); return; }
        if (attached.isFallFlying()) {
            Vec3 look = attached.getViewVector(1f);
            attached.setDeltaMovement(attached.getDeltaMovement().scale(0.75).add(look.scale(0.45)));
        }
        setPos(attached.position());
    }
}

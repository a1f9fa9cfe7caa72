// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.Slime (plain, written for this project).
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    private int size;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        setSize(1);
    }

    public int getSize() { return size; }
    /**
     * Only lifts sizes below 1; the game also caps size at 127.
     */
    public void setSize(int size) {
        this.size = Math.max(1, size);
        setMaxHealth(this.size * this.size);
        setHealth(getMaxHealth());
    }

    @Override public float getBbWidth() { return super.getBbWidth() * size; }
    @Override protected float getBbHeight(Pose pose) { return super.getBbHeight(pose) * size; }
    @Override public float getEyeHeight(Pose pose) { return super.getEyeHeight(pose) * size; }
}

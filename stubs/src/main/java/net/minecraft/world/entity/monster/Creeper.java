// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper (plain, written for this project).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1; // +1 swelling towards an explosion, -1 calming down

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int dir) { swellDir = dir; }
}

// Stand-in for Minecraft's net.minecraft.world.entity.animal.pig.Pig (plain, written for this project).
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends PathfinderMob {
    public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }
}

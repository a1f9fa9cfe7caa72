// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.AbstractIllager (plain, written for this project).
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractIllager extends Monster {
    public AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) { super(type, level); }
}

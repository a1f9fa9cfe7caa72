// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Vindicator (plain, written for this project).
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vindicator extends AbstractIllager {
    public Vindicator(EntityType<? extends Vindicator> type, Level level) { super(type, level); }
}

// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Illusioner (plain, written for this project).
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Illusioner extends AbstractIllager {
    public Illusioner(EntityType<? extends Illusioner> type, Level level) { super(type, level); }
}

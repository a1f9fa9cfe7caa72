// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud (plain, written for this project).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }
}

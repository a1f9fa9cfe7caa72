// Stand-in for Minecraft's net.minecraft.world.entity.monster.EnderMan (plain, written for this project).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    private boolean creepy; // true while provoked (stared at or hit)

    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }

    public boolean isCreepy() { return creepy; }
    public void setCreepy(boolean creepy) { this.creepy = creepy; }
}

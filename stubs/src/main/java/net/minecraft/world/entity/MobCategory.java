// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory (plain, written for this project).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER(false), CREATURE(true), MISC(true);

    private final boolean friendly;
    MobCategory(boolean friendly) { this.friendly = friendly; }
    public boolean isFriendly() { return friendly; }
}

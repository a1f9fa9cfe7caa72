// Stand-in for Minecraft's net.minecraft.world.item.AxeItem (plain, written for this project).
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) { super(properties); }
}

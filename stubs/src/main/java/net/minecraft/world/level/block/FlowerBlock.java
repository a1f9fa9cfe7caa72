// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock (plain, written for this project).
package net.minecraft.world.level.block;

public class FlowerBlock extends VegetationBlock {
    public FlowerBlock(Properties properties) { super(properties); }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.DoublePlantBlock (plain, written for this project).
package net.minecraft.world.level.block;

public class DoublePlantBlock extends VegetationBlock {
    public DoublePlantBlock(Properties properties) { super(properties); }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.VegetationBlock (plain, written for this project).
package net.minecraft.world.level.block;

public class VegetationBlock extends Block {
    public VegetationBlock(Properties properties) { super(properties); }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock (plain, written for this project).
package net.minecraft.world.level.block;

public class CropBlock extends VegetationBlock {
    public CropBlock(Properties properties) { super(properties); }
}

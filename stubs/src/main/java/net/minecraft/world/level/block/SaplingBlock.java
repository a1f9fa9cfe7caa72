// Stand-in for Minecraft's net.minecraft.world.level.block.SaplingBlock (plain, written for this project).
package net.minecraft.world.level.block;

public class SaplingBlock extends VegetationBlock {
    public SaplingBlock(Properties properties) { super(properties); }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock (plain, written for this project).
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) { super(properties); }
}

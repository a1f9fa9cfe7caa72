// Stand-in for Minecraft's net.minecraft.world.level.block.CarpetBlock (plain, written for this project).
package net.minecraft.world.level.block;

public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) { super(properties); }
}

// Stand-in for Minecraft's net.minecraft.world.item.BedItem (plain, written for this project).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BedItem extends BlockItem {
    public BedItem(Block block, Properties properties) { super(block, properties.stacksTo(1)); }
}

// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (plain, written for this project).
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() { return block; }

    /** The item that places {@code block}, or null. */
    public static Item byBlock(Block block) { return BY_BLOCK.get(block); }
}

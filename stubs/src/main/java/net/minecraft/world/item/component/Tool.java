// Stand-in for Minecraft's net.minecraft.world.item.component.Tool (plain, written for this project).
package net.minecraft.world.item.component;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A tool mines blocks of one category ("pickaxe", "axe", "shovel", "hoe", "sword") at {@code speed};
 * it is correct for a block's drops when the category matches and {@code level} (0 wood/gold, 1 stone,
 * 2 iron, 3 diamond, 4 netherite) reaches the block's required tool level.
 */
public record Tool(float speed, String mineable, int level, int damagePerBlock) {
    public float getMiningSpeed(BlockState state) {
        return mineable.equals(state.getBlock().getMineable()) ? speed : 1.0F;
    }

    public boolean isCorrectForDrops(BlockState state) {
        return mineable.equals(state.getBlock().getMineable()) && level >= state.getBlock().getRequiredToolLevel();
    }
}

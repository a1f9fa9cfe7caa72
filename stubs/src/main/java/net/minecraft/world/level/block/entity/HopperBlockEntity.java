// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity (plain, written for this project).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends ChestBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 5); }

    /** The container of the block entity at pos (chest, barrel, hopper), or null. */
    public static Container getContainerAt(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof Container c ? c : null;
    }
}

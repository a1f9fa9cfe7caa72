// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock (plain, written for this project).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A water or lava block: level 0 is a source, 1-7 flowing (amount 8 - level), 8+ falling (amount 8). */
public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties.states(BlockStateProperties.LEVEL));
        this.fluid = fluid;
    }

    public Fluid getFluid() { return fluid; }

    @Override public FluidState getFluidState(BlockState state) {
        int level = state.getValue(BlockStateProperties.LEVEL);
        if (level == 0) return fluid.defaultFluidState();
        return new FluidState(fluid == Fluids.LAVA ? Fluids.FLOWING_LAVA : Fluids.FLOWING_WATER, level >= 8 ? 8 : 8 - level);
    }
}

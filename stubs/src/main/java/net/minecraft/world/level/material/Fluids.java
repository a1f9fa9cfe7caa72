// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (plain, written for this project).
package net.minecraft.world.level.material;

public final class Fluids {
    /**
     * Plain Fluid objects here; Minecraft uses subclasses such as WaterFluid.Source.
     */
    public static final Fluid EMPTY = new Fluid("empty", "empty", false);
    public static final Fluid WATER = new Fluid("water", "water", true);
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water", "water", false);
    public static final Fluid LAVA = new Fluid("lava", "lava", true);
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava", "lava", false);

    private Fluids() {}
}

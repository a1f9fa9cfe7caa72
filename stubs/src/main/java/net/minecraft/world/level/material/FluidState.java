// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (plain, written for this project).
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() { return type; }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return type.isSource(); }
    /** 1 to 8; 8 for sources and falling fluid, 0 when empty. */
    public int getAmount() { return amount; }
    /**
     * Equal by type and amount, while Minecraft interns fluid states and compares them by
     * identity.
     */
    @Override public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount; }
    @Override public int hashCode() { return type.hashCode() * 31 + amount; }
    @Override public String toString() { return type + "[" + amount + "]"; }
}

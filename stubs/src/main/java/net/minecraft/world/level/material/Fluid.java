// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (plain, written for this project).
package net.minecraft.world.level.material;

/** A fluid kind ("water", "lava", "empty"); a source fluid and its flowing form share the kind. */
public class Fluid {
    private final String name;
    private final String kind;
    private final boolean source;
    private final FluidState defaultState;

    Fluid(String name, String kind, boolean source) {
        this.name = name;
        this.kind = kind;
        this.source = source;
        this.defaultState = new FluidState(this, kind.equals("empty") ? 0 : 8);
    }

    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSource() { return source; }
    public boolean isSame(Fluid other) { return other != null && kind.equals(other.kind); }
    public String kind() { return kind; }
    @Override public String toString() { return "minecraft:" + name; }
}

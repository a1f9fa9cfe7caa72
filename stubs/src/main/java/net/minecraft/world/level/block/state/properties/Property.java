// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property (plain, written for this project).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of values, each written as a string in NBT. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return valueClass; }
    public abstract List<T> getPossibleValues();
    /** The value a block's default state has. */
    public T getDefault() { return getPossibleValues().get(0); }
    /** The value's string form, as in a state's "Properties" tag. */
    public abstract String getName(T value);

    /** Parses a string form; empty when it names no possible value. */
    public Optional<T> getValue(String value) {
        for (T v : getPossibleValues()) if (getName(v).equals(value)) return Optional.of(v);
        return Optional.empty();
    }

    @Override public String toString() { return name + getPossibleValues(); }
}

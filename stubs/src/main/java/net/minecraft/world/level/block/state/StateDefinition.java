// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition (plain, written for this project).
package net.minecraft.world.level.block.state;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block's properties (looked up by name) and its interned states. */
public final class StateDefinition {
    private final Block owner;
    private final List<Property<?>> properties;
    private final Map<List<Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();

    public StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    public Block getOwner() { return owner; }
    public List<Property<?>> getProperties() { return properties; }

    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }

    int indexOf(Property<?> property) { return properties.indexOf(property); }

    /** The state with every property at its default value. */
    public BlockState any() {
        Comparable<?>[] v = new Comparable<?>[properties.size()];
        for (int i = 0; i < v.length; i++) v[i] = properties.get(i).getDefault();
        return state(v);
    }

    BlockState state(Comparable<?>[] values) {
        // States are made on first request and cached here, whereas Minecraft builds every
        // combination of values when the definition is created.
        return states.computeIfAbsent(Arrays.asList(values.clone()), k -> new BlockState(owner, k.toArray(new Comparable<?>[0])));
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (plain, written for this project).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with one value for each of its properties; states are interned, so equal states are ==. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    BlockState(Block owner, Comparable<?>[] values) { super(owner, values); }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        StateDefinition def = getBlock().getStateDefinition();
        int i = def.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + getBlock());
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Value " + value + " is not allowed for " + property);
        Comparable<?>[] v = values.clone();
        v[i] = value;
        return def.state(v);
    }

    public <T extends Comparable<T>> BlockState trySetValue(Property<T> property, T value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }
}

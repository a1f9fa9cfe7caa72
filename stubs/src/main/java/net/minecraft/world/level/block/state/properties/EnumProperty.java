// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty (plain, written for this project).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** Values are the enum's constants (optionally filtered), named by their lower-case constant name. */
public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values = new ArrayList<>();
    private final E defaultValue;

    private EnumProperty(String name, Class<E> type, Predicate<E> filter, E defaultValue) {
        super(name, type);
        for (E e : type.getEnumConstants()) if (filter.test(e)) values.add(e);
        this.defaultValue = defaultValue != null ? defaultValue : values.get(0);
    }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) { return new EnumProperty<>(name, type, e -> true, null); }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, Predicate<E> filter, E defaultValue) {
        return new EnumProperty<>(name, type, filter, defaultValue);
    }

    @Override public E getDefault() { return defaultValue; }

    @Override public List<E> getPossibleValues() { return values; }
    /**
     * Names are the lower-cased constant names, while Minecraft uses each value's serialized name.
     */
    @Override public String getName(E value) { return value.name().toLowerCase(Locale.ROOT); }
}

// Stand-in for Minecraft's registry implementation (plain, written for this project).
package net.minecraft.core.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A map-backed registry in registration order. An unknown id gives the default value (AIR for blocks and
 * items, as the game's defaulted registries do) or null; getOptional holds only registered ids. Lookups first run the bootstrap, so the classes
 * holding the registered constants are loaded; registering does not.
 */
public final class SimpleRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Supplier<T> defaultValue;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public SimpleRegistry(String name, Supplier<T> defaultValue) {
        this.key = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name));
        this.defaultValue = defaultValue;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized <V extends T> V registerValue(Identifier id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override public Identifier getKey(T value) {
        BuiltInRegistries.bootstrap();
        return byValue.get(value);
    }

    @Override public T getValue(Identifier id) {
        BuiltInRegistries.bootstrap();
        T v = id == null ? null : byId.get(id);
        return v != null || defaultValue == null ? v : defaultValue.get();
    }

    @Override public Optional<T> getOptional(Identifier id) {
        BuiltInRegistries.bootstrap();
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override public Set<Identifier> keySet() {
        BuiltInRegistries.bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override public Iterator<T> iterator() {
        BuiltInRegistries.bootstrap();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}

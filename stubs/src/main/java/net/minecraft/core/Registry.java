// Stand-in for Minecraft's net.minecraft.core.Registry (plain, written for this project).
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A map-backed implementation needs getKey, getValue, keySet and registerValue; the rest has defaults. */
public interface Registry<T> extends Iterable<T> {
    Identifier getKey(T value);
    T getValue(Identifier id);
    Set<Identifier> keySet();
    <V extends T> V registerValue(Identifier id, V value);

    /**
     * Every registry that keeps this default shares one fixed key, unlike Minecraft, where each
     * registry has its own key.
     */
    default ResourceKey<? extends Registry<T>> key() { return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("registry")); }
    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    default boolean containsKey(Identifier id) { return keySet().contains(id); }
    @Override default Iterator<T> iterator() { return keySet().stream().map(this::getValue).iterator(); }
    default Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> out = new LinkedHashSet<>();
        for (Identifier id : keySet()) out.add(ResourceKey.create(key(), id));
        return out;
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) { return registry.registerValue(id, value); }
    static <V, T extends V> T register(Registry<V> registry, String id, T value) { return register(registry, Identifier.parse(id), value); }
}

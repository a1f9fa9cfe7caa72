// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (plain, written for this project).
package net.minecraft.resources;

import java.util.Objects;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registry, identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /**
     * Makes a new key per call, unlike Minecraft, which interns keys so equal ones are one object.
     */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return new ResourceKey<>(ROOT, id); }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registry; }
    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && registry.equals(k.registry) && identifier.equals(k.identifier);
    }
    @Override public int hashCode() { return Objects.hash(registry, identifier); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}

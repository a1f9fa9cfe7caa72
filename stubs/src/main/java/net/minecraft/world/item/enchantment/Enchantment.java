// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment (plain, written for this project).
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** An enchantment, known by id only; its holders carry the registry key the mod matches on. */
public final class Enchantment {
    private static final ResourceKey<Registry<Enchantment>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("enchantment"));
    private static final Map<Identifier, Holder<Enchantment>> HOLDERS = new ConcurrentHashMap<>();

    private final Identifier id;

    private Enchantment(Identifier id) { this.id = id; }

    /** The one holder of the enchantment with this id (e.g. "minecraft:sharpness"). */
    public static Holder<Enchantment> holder(Identifier id) {
        return HOLDERS.computeIfAbsent(id, k -> new Holder.Reference<>(ResourceKey.create(REGISTRY, k), new Enchantment(k)));
    }

    @Override public String toString() { return "Enchantment " + id; }
}

// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments (plain, written for this project).
package net.minecraft.world.item.enchantment;

import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import net.minecraft.core.Holder;

/** Enchantments and their levels; immutable, {@link #with} makes a changed copy. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntMap<Holder<Enchantment>> levels) { this.levels = Object2IntMaps.unmodifiable(levels); }

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }
    public int size() { return levels.size(); }
    public boolean isEmpty() { return levels.isEmpty(); }
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return levels.object2IntEntrySet(); }

    /** A copy with {@code enchantment} at {@code level} (removed when level <= 0). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> m = new Object2IntLinkedOpenHashMap<>(levels);
        if (level > 0) m.put(enchantment, level); else m.removeInt(enchantment);
        return new ItemEnchantments(m);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
    @Override public String toString() { return "ItemEnchantments" + levels; }
}

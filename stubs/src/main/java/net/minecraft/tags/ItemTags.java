// Stand-in for Minecraft's net.minecraft.tags.ItemTags (plain, written for this project).
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Tags here carry fixed member sets built in code, unlike Minecraft, whose tag contents come from
 * data packs.
 */
public final class ItemTags {
    private static final String[] TIERS = {"wooden_", "stone_", "copper_", "iron_", "golden_", "diamond_", "netherite_"};

    public static final TagKey<Item> ARROWS = create("arrows", BlockTags.ids(new String[]{"arrow", "spectral_arrow", "tipped_arrow"}, ""));
    public static final TagKey<Item> AXES = create("axes", suffixed("axe"));
    public static final TagKey<Item> SWORDS = create("swords", suffixed("sword"));
    public static final TagKey<Item> SPEARS = create("spears", suffixed("spear"));
    public static final TagKey<Item> PICKAXES = create("pickaxes", suffixed("pickaxe"));
    public static final TagKey<Item> SHOVELS = create("shovels", suffixed("shovel"));
    public static final TagKey<Item> BEDS = create("beds", BlockTags.ids(BlockTags.COLOURS, "_bed"));

    private static Set<Identifier> suffixed(String tool) { return BlockTags.ids(TIERS, tool); }

    private static TagKey<Item> create(String path, Set<Identifier> members) { return new TagKey<>(path, members); }

    private ItemTags() {}
}

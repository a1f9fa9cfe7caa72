// Stand-in for Minecraft's net.minecraft.tags.BlockTags (plain, written for this project).
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    public static final TagKey<Block> BEDS = create("beds", ids(COLOURS, "_bed"));
    /**
     * Membership is fixed in code. This set also lacks weeping_vines_plant, twisting_vines_plant
     * and cave_vines_plant, which the game's climbable tag lists.
     */
    public static final TagKey<Block> CLIMBABLE = create("climbable",
            ids(new String[]{"ladder", "vine", "scaffolding", "weeping_vines", "twisting_vines", "cave_vines"}, ""));
    public static final TagKey<Block> FALL_DAMAGE_RESETTING = create("fall_damage_resetting",
            union(CLIMBABLE.members(), ids(new String[]{"sweet_berry_bush", "cobweb"}, "")));

    static Set<Identifier> ids(String[] stems, String suffix) {
        Set<Identifier> s = new HashSet<>();
        for (String stem : stems) s.add(Identifier.withDefaultNamespace(stem + suffix));
        return s;
    }

    static Set<Identifier> union(Set<Identifier> a, Set<Identifier> b) {
        Set<Identifier> s = new HashSet<>(a);
        s.addAll(b);
        return s;
    }

    private static TagKey<Block> create(String path, Set<Identifier> members) { return new TagKey<>(path, members); }

    private BlockTags() {}
}

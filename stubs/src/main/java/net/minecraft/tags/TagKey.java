// Stand-in for Minecraft's net.minecraft.tags.TagKey (plain, written for this project).
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** A named tag with a plain membership set of registry ids (the stand-in has no data packs). */
public final class TagKey<T> {
    private final Identifier location;
    private final Set<Identifier> members;

    TagKey(String path, Set<Identifier> members) {
        this.location = Identifier.withDefaultNamespace(path);
        this.members = Set.copyOf(members);
    }

    public Identifier location() { return location; }
    public boolean contains(Identifier id) { return id != null && members.contains(id); }
    public Set<Identifier> members() { return members; }
    @Override public String toString() { return "TagKey[" + location + "]"; }
}

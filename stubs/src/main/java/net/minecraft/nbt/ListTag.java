// Stand-in for Minecraft's net.minecraft.nbt.ListTag (plain, written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Written as element type byte, int count, payloads; all elements share one type (END when empty). */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }

    public byte getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    private Tag check(Tag t) {
        if (t == null || t.getId() == TAG_END) throw new UnsupportedOperationException("Invalid list element " + t);
        if (!list.isEmpty() && t.getId() != getElementType())
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + getElementType());
        return t;
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) {
        if (list.size() == 1 && i == 0 && t != null && t.getId() != TAG_END) return list.set(0, t);
        return list.set(i, check(t));
    }
    @Override public void add(int i, Tag t) { list.add(i, check(t)); }
    @Override public Tag remove(int i) { return list.remove(i); }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }
}

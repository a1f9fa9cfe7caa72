// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag (plain, written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record ByteArrayTag(byte[] value) implements Tag {
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(value, t.value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    /**
     * Prints the Java array form, such as [1, 2], unlike Minecraft, whose tags print as SNBT.
     */
    @Override public String toString() { return Arrays.toString(value); }
}

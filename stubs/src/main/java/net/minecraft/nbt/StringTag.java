// Stand-in for Minecraft's net.minecraft.nbt.StringTag (plain, written for this project).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Written as modified UTF-8 with a 2-byte length (DataOutput.writeUTF). */
public record StringTag(String value) implements Tag {
    @Override public byte getId() { return TAG_STRING; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
}

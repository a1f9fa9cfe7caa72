// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (plain, written for this project).
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}

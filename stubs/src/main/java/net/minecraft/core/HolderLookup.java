// Stand-in for Minecraft's net.minecraft.core.HolderLookup (plain, written for this project).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}

// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (plain, written for this project).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}

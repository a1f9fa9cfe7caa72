// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType (plain, written for this project).
package net.minecraft.core.component;

public interface DataComponentType<T> {
    String name();
}

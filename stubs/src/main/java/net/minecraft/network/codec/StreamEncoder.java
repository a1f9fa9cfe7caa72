// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder (plain, written for this project).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buf, V value);
}

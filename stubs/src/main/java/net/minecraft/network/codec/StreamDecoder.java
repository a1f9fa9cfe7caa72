// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder (plain, written for this project).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buf);
}

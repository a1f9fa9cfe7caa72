// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder (plain, written for this project).
package net.minecraft.network.codec;

/** Encoder written as a member of the value: (value, buf). */
@FunctionalInterface
public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buf);
}

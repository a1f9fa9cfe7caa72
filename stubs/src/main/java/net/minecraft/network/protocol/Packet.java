// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (plain, written for this project).
package net.minecraft.network.protocol;

/** A message for a listener of type T; the stand-in delivers packets in memory, so no codec here. */
public interface Packet<T> {}

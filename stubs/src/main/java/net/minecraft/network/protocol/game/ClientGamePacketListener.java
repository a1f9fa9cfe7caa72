// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (plain, written for this project).
package net.minecraft.network.protocol.game;

/** Marker for the client side of the game connection. */
public interface ClientGamePacketListener {}

// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener (plain, written for this project).
package net.minecraft.network.protocol.game;

/** Marker for the server side of the game connection. */
public interface ServerGamePacketListener {}

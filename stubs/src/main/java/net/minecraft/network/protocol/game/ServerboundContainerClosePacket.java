// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClosePacket (plain, written for this project).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<ServerGamePacketListener> {}

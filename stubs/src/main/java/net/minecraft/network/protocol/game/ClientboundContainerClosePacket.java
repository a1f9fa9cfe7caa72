// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerClosePacket (plain, written for this project).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {}

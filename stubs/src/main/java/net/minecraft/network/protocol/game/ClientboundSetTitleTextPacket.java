// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (plain, written for this project).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {}

// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClickPacket (plain, written for this project).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;

/** A slot click in the open menu, applied by the server. */
public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ClickType clickType)
        implements Packet<ServerGamePacketListener> {}

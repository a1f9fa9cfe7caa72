// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender (plain, written for this project).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}

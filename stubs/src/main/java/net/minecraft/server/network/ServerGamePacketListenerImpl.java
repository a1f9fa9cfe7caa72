// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (plain, written for this project).
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: packets go to a sink the host sets (null for fake players, which have no client). */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public Consumer<Packet<?>> sink;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) { if (sink != null) sink.accept(packet); }

    /** A packet from the player's client (the host's loopback delivers it on the server thread). */
    public void handle(Packet<?> packet) {
        if (packet instanceof ServerboundContainerClickPacket p) {
            if (p.containerId() == player.containerMenu.containerId) player.containerMenu.clicked(p.slotNum(), p.buttonNum(), p.clickType(), player);
        } else if (packet instanceof ServerboundContainerClosePacket) player.doCloseContainer();
    }

    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.setPos(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
    }
}

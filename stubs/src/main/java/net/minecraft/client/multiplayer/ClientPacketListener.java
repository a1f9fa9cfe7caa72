// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (plain, written for this project).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientPacketListener {
    private final Minecraft minecraft;
    /** Where serverbound game packets go (the host's loopback sets it). */
    public Consumer<Packet<?>> toServer;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
        minecraft.setConnection(this);
    }

    public void send(Packet<?> packet) { if (toServer != null) toServer.accept(packet); }

    // The server closed the menu: the screen closes without answering.
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null) minecraft.player.clientSideCloseContainer();
    }

    // Makes the client menu from the packet's menu type and opens its registered screen.
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        AbstractContainerMenu menu = packet.getType().create(packet.getContainerId(), player.getInventory());
        player.containerMenu = menu;
        minecraft.gui.setScreen(MenuScreens.create(menu, player.getInventory(), packet.getTitle()));
    }
}

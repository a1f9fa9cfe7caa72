// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (plain, written for this project).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) { this.minecraft = minecraft; }

    // Makes the client menu from the packet's menu type and opens its registered screen.
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        AbstractContainerMenu menu = packet.getType().create(packet.getContainerId(), player.getInventory());
        player.containerMenu = menu;
        minecraft.gui.setScreen(MenuScreens.create(menu, player.getInventory(), packet.getTitle()));
    }
}

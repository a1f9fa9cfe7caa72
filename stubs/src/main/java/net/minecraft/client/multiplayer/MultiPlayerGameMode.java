// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode (plain, written for this project).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    // The server applies the click to its menu (client menus show no contents of their own here).
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (minecraft.getConnection() != null) minecraft.getConnection().send(new ServerboundContainerClickPacket(containerId, slotId, button, type));
    }
}

/*
 * Runs on the client and catches the server's open-screen packet that answers a pending bot
 * inventory request, opening a bot inventory screen in place of the vanilla chest screen. The
 * pending entity id and sync id live in ScreenPackets.ClientState and are set elsewhere. This
 * handler consumes them by resetting both to -1, so only the first matching packet is taken and
 * later ones go to vanilla.
 */
package mobius.bcb.mixin;

import mobius.bcb.ScreenPackets;
import mobius.bcb.screen.BotInventoryScreen;
import mobius.bcb.screen.BotInventoryScreenHandler;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(ClientPacketListener.class)
public abstract class OpenScreenMixin {

    @Inject(method = "handleOpenScreen", at = @At("HEAD"), cancellable = true)
    private void bcb_interceptBotInv(ClientboundOpenScreenPacket packet, CallbackInfo ci) {
        int pendingId = ScreenPackets.ClientState.pendingBotEntityId;
        int pendingSync = ScreenPackets.ClientState.pendingSyncId;
        // A negative entity id means no request is pending, so the packet is left to vanilla
        // handling.
        if (pendingId < 0) return;

        // A pending sync id of -2 accepts any container id
        if (pendingSync != -2 && packet.getContainerId() != pendingSync) return;
        // Only a six-row generic container counts as a bot inventory reply; every other menu type
        // passes through untouched.
        if (packet.getType() != MenuType.GENERIC_9x6) return;

        ScreenPackets.ClientState.pendingSyncId = -1;
        ScreenPackets.ClientState.pendingBotEntityId = -1;

        final int syncId = packet.getContainerId();
        final Minecraft mc = Minecraft.getInstance();
        final int entityId = pendingId;

        // Screen creation is deferred to the client main thread. If the world, the player or the
        // bot entity is gone by then, nothing opens, even though the packet has already been
        // cancelled.
        mc.execute(() -> {
            if (mc.level == null || mc.player == null) return;
            Entity e = mc.level.getEntity(entityId);
            if (!(e instanceof Player bot)) return;
            BotInventoryScreenHandler handler = new BotInventoryScreenHandler(
                syncId, mc.player.getInventory(), bot.getInventory(), entityId
            );
            // The new handler carries the packet's container id, so later slot packets for that id
            // update this menu.
            mc.player.containerMenu = handler;
            mc.gui.setScreen(new BotInventoryScreen(
                handler, mc.player.getInventory(), Component.literal("Bot Inventory")
            ));
        });

        ci.cancel();
    }
}

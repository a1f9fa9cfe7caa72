// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (plain, written for this project).
package net.minecraft.server.level;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements ServerPlayerInterface {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final EntityPlayerActionPack actionPack = new EntityPlayerActionPack(this);
    /** Every system message this player was told, oldest first. */
    public final List<Component> messages = new ArrayList<>();
    /** Where system messages also go (the host prints Player's); null for none. */
    public Consumer<Component> messageSink;
    public Component lastOverlay;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    @Override public EntityPlayerActionPack getActionPack() { return actionPack; }

    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** The action pack acts first, as Carpet does, then the player ticks. */
    @Override public void tick() {
        actionPack.onUpdate();
        super.tick();
        gameMode.tick();
    }

    /** Fabric's ALLOW_DEATH decides whether the player dies at 0 health. */
    @Override protected boolean allowDeath(DamageSource source, float amount) {
        return ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
        if (messageSink != null) messageSink.accept(message);
    }

    /** The action bar line; the host's sink shows it when its text changes. */
    public void sendOverlayMessage(Component message) {
        boolean changed = lastOverlay == null || !lastOverlay.getString().equals(message.getString());
        lastOverlay = message;
        if (changed && messageSink != null) messageSink.accept(Component.literal("[overlay] " + message.getString()));
    }

    /** Opens the provider's menu with the next container id and tells the client. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        return OptionalInt.of(menu.containerId);
    }

    /** Closes the open menu and tells the client to close its screen. */
    @Override public void closeContainer() {
        if (containerMenu != inventoryMenu) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    public void doCloseContainer() { super.closeContainer(); }

    /** Moves the player (to another level first when it differs). */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yaw, float pitch, boolean setCamera) {
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        connection.teleport(x, y, z, yaw, pitch);
        return true;
    }
}

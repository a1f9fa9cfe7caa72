// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (plain, written for this project).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, and where its feedback goes (the output consumer, set by the host). */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerPlayer player;
    private final Consumer<Component> output;

    /** rotation: x = pitch, y = yaw; player is null for the console. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
                              ServerPlayer player, Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.player = player;
        this.output = output;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Vec2 getRotation() { return rotation; }
    public ServerPlayer getPlayer() { return player; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { output.accept(message.get()); }

    /** Failures are shown red (legacy colour code, as the mod's own messages use). */
    public void sendFailure(Component message) { output.accept(Component.literal("§c" + message.getString())); }
}

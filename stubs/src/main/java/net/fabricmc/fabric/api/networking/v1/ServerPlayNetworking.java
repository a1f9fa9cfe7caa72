// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking (plain, written for this project).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Receivers are real; the transport is the host's Link (default: drops everything, canSend false).
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Link link = new Link() {
        @Override public void toClient(ServerPlayer player, CustomPacketPayload payload) {}
        @Override public void toServer(CustomPacketPayload payload) {}
        @Override public boolean clientCanReceive(ServerPlayer player, Identifier id) { return false; }
    };

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * Unlike Fabric, which writes to the player's network connection, this hands the payload to
     * the current link.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) { link.toClient(player, payload); }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Fabric answers from the channels the client announced, but here the link alone decides.
        return link.clientCanReceive(player, type.id());
    }

    // Host: the transport between the server and the client.
    public static void setLink(Link newLink) { link = newLink; }

    public static Link link() { return link; }

    public static boolean hasReceiver(Identifier id) { return RECEIVERS.containsKey(id); }

    // Host: hands a decoded client payload to its receiver; false when none is registered.
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (h == null) return false;
        MinecraftServer server = player.level().getServer();
        // The handler runs at once on the calling thread, whereas Fabric runs play receivers on
        // the server thread.
        h.receive(payload, new Context() {
            @Override public ServerPlayer player() { return player; }
            @Override public MinecraftServer server() { return server; }
            @Override public PacketSender responseSender() { return p -> send(player, p); }
        });
        return true;
    }

    public interface Link {
        void toClient(ServerPlayer player, CustomPacketPayload payload);
        void toServer(CustomPacketPayload payload);
        boolean clientCanReceive(ServerPlayer player, Identifier id);
    }

    public interface Context {
        ServerPlayer player();
        MinecraftServer server();
        PacketSender responseSender();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}

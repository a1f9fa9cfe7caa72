/*
 * Defines the packets that open and close a bot inventory screen on the client. The server sends
 * OpenBotInvPayload, which names the bot entity, the container sync id and the base slot count,
 * and the client answers with CloseBotInvPayload. ClientState keeps the ids of the screen being
 * opened.
 */
package mobius.bcb;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ScreenPackets {

    private ScreenPackets() {}

    public record OpenBotInvPayload(int botEntityId, int syncId, int baseSlotCount) implements CustomPacketPayload {
        public static final Type<OpenBotInvPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("bcb", "open_bot_inv"));
        /**
         * Three fixed-width ints written and read in the same order: entity id, sync id, base slot
         * count.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenBotInvPayload> CODEC =
                StreamCodec.ofMember(
                        (p, buf) -> { buf.writeInt(p.botEntityId()); buf.writeInt(p.syncId()); buf.writeInt(p.baseSlotCount()); },
                        buf -> new OpenBotInvPayload(buf.readInt(), buf.readInt(), buf.readInt()));
        @Override public Type<OpenBotInvPayload> type() { return ID; }
    }

    public record CloseBotInvPayload(int baseSlotCount) implements CustomPacketPayload {
        public static final Type<CloseBotInvPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("bcb", "close_bot_inv"));
        public static final StreamCodec<FriendlyByteBuf, CloseBotInvPayload> CODEC =
                StreamCodec.ofMember(
                        (p, buf) -> buf.writeInt(p.baseSlotCount()),
                        buf -> new CloseBotInvPayload(buf.readInt()));
        @Override public Type<CloseBotInvPayload> type() { return ID; }
    }

    public static void registerTypes() {
        PayloadTypeRegistry.clientboundPlay().register(OpenBotInvPayload.ID, OpenBotInvPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CloseBotInvPayload.ID, CloseBotInvPayload.CODEC);
    }

    /**
     * Sends without a canSend check, so the viewer's client has to have this channel registered.
     */
    public static void send(ServerPlayer viewer, int botEntityId, int syncId, int baseSlotCount) {
        ServerPlayNetworking.send(viewer, new OpenBotInvPayload(botEntityId, syncId, baseSlotCount));
    }

    /**
     * Static fields shared by client code; -1 means no bot screen is pending.
     */
    public static final class ClientState {
        public static int pendingBotEntityId = -1;
        public static int pendingSyncId = -1;
        private ClientState() {}
    }
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry (plain, written for this project).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// One registry per direction; the host's loopback looks codecs up by payload id with codecFor.
public interface PayloadTypeRegistry<B extends FriendlyByteBuf> {
    <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    // The codec registered for that payload id, or null.
    StreamCodec<? super B, ? extends CustomPacketPayload> codecFor(Identifier id);

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return Impl.CLIENTBOUND; }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return Impl.SERVERBOUND; }

    final class Impl<B extends FriendlyByteBuf> implements PayloadTypeRegistry<B> {
        static final Impl<RegistryFriendlyByteBuf> CLIENTBOUND = new Impl<>();
        static final Impl<RegistryFriendlyByteBuf> SERVERBOUND = new Impl<>();
        private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

        private Impl() {}

        @Override
        public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
                CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
            if (codecs.putIfAbsent(type.id(), codec) != null)
                throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
            return new CustomPacketPayload.TypeAndCodec<>(type, codec);
        }

        @Override
        public StreamCodec<? super B, ? extends CustomPacketPayload> codecFor(Identifier id) { return codecs.get(id); }
    }
}

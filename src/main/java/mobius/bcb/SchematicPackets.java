/*
 * Lets the server fetch schematic files and file-name lists from a player's client over custom
 * play payloads. requestFromClient stores one callback per player and sends a file request. The
 * client's matching upload reaches the global receiver, which removes that callback and runs it on
 * the server. File lists arrive either as an upload named "__LIST__" or as a list response, and go
 * into a per-player cache that getCachedFiles reads. registerTypes has to register the payload
 * types before any of them are sent or received.
 */
package mobius.bcb;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class SchematicPackets {

    /**
     * Holds one waiting callback per player UUID. A second request for the same player replaces
     * the first callback, and an upload removes the callback so it runs at most once.
     */
    private static final Map<UUID, BiConsumer<String, byte[]>> pending = new ConcurrentHashMap<>();
    /**
     * Cached file names per player, filled by both list paths in the receiver.
     */
    private static final Map<UUID, List<String>> fileCache = new ConcurrentHashMap<>();

    private SchematicPackets() {}

    /**
     * After this call, getCachedFiles returns the empty list until a new list arrives.
     */
    public static void clearCache(UUID uuid) { fileCache.remove(uuid); }
    /**
     * Returns the cached list itself, not a copy, or an immutable empty list when nothing is
     * cached.
     */
    public static List<String> getCachedFiles(ServerPlayer player) {
        return fileCache.getOrDefault(player.getUUID(), Collections.emptyList());
    }

    public record RequestPayload(String filename) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestPayload> ID =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bcb", "schematic_request"));
        /**
         * The wire form is only the filename as a UTF string, read back with the default length
         * limit.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> buf.writeUtf(p.filename()),
                        buf -> new RequestPayload(buf.readUtf()));
        @Override public CustomPacketPayload.Type<RequestPayload> type() { return ID; }
    }

    public record UploadPayload(String filename, byte[] bytes) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UploadPayload> ID =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bcb", "schematic_upload"));
        /**
         * Writes the filename first and then a length-prefixed byte array; the decoder reads them
         * in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, UploadPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> { buf.writeUtf(p.filename()); buf.writeByteArray(p.bytes()); },
                        buf -> new UploadPayload(buf.readUtf(), buf.readByteArray()));
        @Override public CustomPacketPayload.Type<UploadPayload> type() { return ID; }
    }

    public record ListRequestPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ListRequestPayload> ID =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bcb", "schematic_list_req"));
        /**
         * The payload has no fields, so the encoder writes nothing and the decoder reads nothing.
         */
        public static final StreamCodec<FriendlyByteBuf, ListRequestPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {}, buf -> new ListRequestPayload());
        @Override public CustomPacketPayload.Type<ListRequestPayload> type() { return ID; }
    }

    public record ListResponsePayload(List<String> filenames) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ListResponsePayload> ID =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bcb", "schematic_list_resp"));
        /**
         * Writes the count as a VarInt, then each name capped at 512 characters; the decoder
         * applies the same cap.
         */
        public static final StreamCodec<FriendlyByteBuf, ListResponsePayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {
                    buf.writeVarInt(p.filenames().size());
                    for (String f : p.filenames()) buf.writeUtf(f, 512);
                }, buf -> {
                    int n = buf.readVarInt();
                    // Each name takes at least one byte (its length), so no true count exceeds the bytes left.
                    if (n < 0 || n > buf.readableBytes()) throw new IllegalStateException("List with size " + n + " is bigger than the readable bytes " + buf.readableBytes());
                    // Presizing is bounded by the check above, so a forged count can't force a
                    // huge allocation.
                    List<String> names = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) names.add(buf.readUtf(512));
                    return new ListResponsePayload(names);
                });
        @Override public CustomPacketPayload.Type<ListResponsePayload> type() { return ID; }
    }

    public static void requestFromClient(ServerPlayer player, String filename, BiConsumer<String, byte[]> callback) {
        // If the client has not registered this channel, nothing is stored and the callback never
        // runs.
        if (!ServerPlayNetworking.canSend(player, RequestPayload.ID)) return;
        // The callback is stored before the send, so it is already in place when the reply comes
        // back.
        pending.put(player.getUUID(), callback);
        ServerPlayNetworking.send(player, new RequestPayload(filename));
    }

    public static void requestFileList(ServerPlayer player) {
        // Reuses the file request with the reserved name "__LIST__"; the client's answer comes
        // back as an upload with that same name.
        if (ServerPlayNetworking.canSend(player, RequestPayload.ID))
            ServerPlayNetworking.send(player, new RequestPayload("__LIST__"));
    }

    /**
     * Requests go clientbound, and uploads and list responses go serverbound; each side can decode
     * only the direction registered for it.
     */
    public static void registerTypes() {
        PayloadTypeRegistry.clientboundPlay().register(RequestPayload.ID, RequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ListRequestPayload.ID, ListRequestPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UploadPayload.ID, UploadPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ListResponsePayload.ID, ListResponsePayload.CODEC);
    }

    public static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(UploadPayload.ID, (payload, context) -> {
            // An upload named "__LIST__" carries a newline-separated file list instead of a schematic
            if ("__LIST__".equals(payload.filename())) {
                // The list text is split on "\n", so "a.nbt\nb.nbt" gives two names, and
                // String.split drops trailing empty entries.
                String text = new String(payload.bytes(), StandardCharsets.UTF_8);
                UUID uuid = context.player().getUUID();
                // Creates the list on the first listing only. Later "__LIST__" uploads append to
                // it, so two uploads of "a" give ["a", "a"] until clearCache runs.
                if (!fileCache.containsKey(uuid)) fileCache.put(uuid, new CopyOnWriteArrayList<>());
                fileCache.get(uuid).addAll(Arrays.asList(text.split("\n")));
                return;
            }
            // An upload with no waiting callback for its player is dropped.
            BiConsumer<String, byte[]> cb = pending.remove(context.player().getUUID());
            // The callback is queued on the server's executor rather than run inside the packet
            // handler.
            if (cb != null) context.server().execute(() -> cb.accept(payload.filename(), payload.bytes()));
        });
        ServerPlayNetworking.registerGlobalReceiver(ListResponsePayload.ID, (payload, context) -> {
            // Unlike the "__LIST__" upload path, this replaces the player's whole cached list with
            // the decoded one.
            fileCache.put(context.player().getUUID(), payload.filenames());
        });
    }
}

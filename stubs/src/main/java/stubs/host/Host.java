// Stand-in host: the part of Minecraft's client/integrated server and Fabric Loader that starts the mod (written for this project).
package stubs.host;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Loads the mod once per JVM, starts an integrated server with one joined player `Player` and its client. */
public final class Host {
    private static boolean mainLoaded, clientLoaded;
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Minecraft client;
    private final ClientPacketListener listener;
    private final boolean clientMod;
    private final Queue<Object> toClient = new ArrayDeque<>();
    private final List<String> consoleOut = new ArrayList<>();
    private final PrintStream out;
    private int sprint;
    private boolean ticking;
    private Screen shown; // the client's screen last printed

    public static Host start(Path dir) { return start(dir, true); }

    /** clientMod false: the client runs without the mod (its entrypoint and receivers are absent). */
    public static Host start(Path dir, boolean clientMod) { return new Host(dir, clientMod, null); }

    Host(Path dir, boolean clientMod, PrintStream out) {
        this.clientMod = clientMod;
        this.out = out;
        client = new Minecraft(dir.toFile());
        loadMods(clientMod);
        server = new MinecraftServer(dir.resolve("world"), dir);
        var dispatcher = server.getCommands().getDispatcher();
        GameCommands.register(dispatcher, this);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {}, Commands.CommandSelection.INTEGRATED);
        server.chunkLoadListener = (level, chunk) -> ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, true);
        ServerPlayNetworking.setLink(new Loopback());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        ServerLevel overworld = server.overworld();
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, overworld, new GameProfile(id, "Player"));
        player.setPos(0, -60, 0);
        player.messageSink = c -> print(c.getString());
        player.connection.sink = toClient::add;
        server.getPlayerList().add(player);
        client.level = new ClientLevel(overworld);
        client.player = new LocalPlayer(client.level, player.getGameProfile());
        listener = new ClientPacketListener(client);
        listener.toServer = player.connection::handle; // the client's game packets (menu clicks/close) reach the server at once
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, p -> ServerPlayNetworking.send(player, p), server);
    }

    /** Fabric Loader's part: the entrypoints named by every fabric.mod.json, main ones first, each once per JVM. */
    private static synchronized void loadMods(boolean withClient) {
        try {
            if (!mainLoaded) {
                mainLoaded = true;
                for (String c : entrypoints("main")) ((ModInitializer) instance(c)).onInitialize();
            }
            if (withClient && !clientLoaded) {
                clientLoaded = true;
                for (String c : entrypoints("client")) ((ClientModInitializer) instance(c)).onInitializeClient();
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
    }

    private static Object instance(String cls) throws ReflectiveOperationException {
        return Class.forName(cls).getDeclaredConstructor().newInstance();
    }

    private static List<String> entrypoints(String kind) throws IOException {
        List<String> outList = new ArrayList<>();
        // Unlike Fabric Loader, which parses fabric.mod.json as JSON and also accepts entrypoint
        // objects with an adapter and a value, this scans the text with a regex. Every quoted
        // string inside the first "main" or "client" array after the "entrypoints" key is taken as
        // a class name, and each class is then built through its no-argument constructor.
        Pattern list = Pattern.compile("\"" + kind + "\"\\s*:\\s*\\[([^\\]]*)\\]"), name = Pattern.compile("\"([^\"]+)\"");
        Enumeration<URL> urls = Host.class.getClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            String json;
            try (InputStream in = urls.nextElement().openStream()) { json = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            int at = json.indexOf("\"entrypoints\"");
            if (at < 0) continue;
            Matcher m = list.matcher(json);
            if (!m.find(at)) continue;
            for (Matcher n = name.matcher(m.group(1)); n.find(); ) outList.add(n.group(1));
        }
        return outList;
    }

    // ── the test and console API ──
    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }
    public ServerLevel overworld() { return server.overworld(); }
    public Minecraft client() { return client; }

    /** A line typed into chat by Player (leading '/' optional); runs at once on the calling (server) thread. */
    public void chat(String line) {
        CommandSourceStack src = new CommandSourceStack(server, player.level(), player.position(),
                new Vec2(player.getXRot(), player.getYRot()), player, player::sendSystemMessage);
        run(src, line);
    }

    /** A line typed at the server console. */
    public void console(String line) {
        CommandSourceStack src = new CommandSourceStack(server, server.overworld(), new Vec3(0, -60, 0), Vec2.ZERO, null, c -> {
            consoleOut.add(c.getString());
            print(c.getString());
        });
        run(src, line);
    }

    private void run(CommandSourceStack src, String line) {
        line = line.strip();
        if (line.isEmpty()) return;
        server.getCommands().performPrefixedCommand(src, line);
        if (!ticking) tick(0);
    }

    /** Steps n server ticks, each followed by the client's turn (and any ticks a /tick sprint asked for). */
    public void tick(int n) {
        sprint += n;
        if (ticking) return;
        ticking = true;
        try {
            while (sprint > 0) {
                sprint--;
                server.tickServer();
                clientTurn();
            }
        } finally { ticking = false; }
    }

    void sprint(int n) { sprint += n; }

    int sprintLeft() { return sprint; }

    public List<String> told() {
        List<String> l = new ArrayList<>();
        for (Component c : player.messages) l.add(c.getString());
        return l;
    }

    public List<String> consoleOut() { return consoleOut; }

    /** Player leaves (DISCONNECT), everyone else is logged out, the server stops. */
    public void stop() {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) server.getPlayerList().remove(p);
        server.running = false;
    }

    /** The client's turn: packets in arrival order, then the tasks the client queued. */
    private void clientTurn() {
        if (client.level.dimension() != player.level().dimension()) {
            client.level = new ClientLevel(player.level());
            client.player = new LocalPlayer(client.level, player.getGameProfile());
        }
        for (Object o; (o = toClient.poll()) != null; ) {
            // Only these five packet types get handled here, and any other clientbound packet is
            // polled and dropped. The game's client listener, by contrast, handles every
            // clientbound packet.
            if (o instanceof CustomPacketPayload p) ClientPlayNetworking.receive(p);
            else if (o instanceof ClientboundOpenScreenPacket p) listener.handleOpenScreen(p);
            else if (o instanceof ClientboundSetTitleTextPacket p) print("[title] " + p.text().getString());
            else if (o instanceof ClientboundSetSubtitleTextPacket p) print("[subtitle] " + p.text().getString());
            else if (o instanceof ClientboundContainerClosePacket p) listener.handleContainerClose(p);
        }
        client.runTasks();
        var screen = client.gui.getScreen();
        if (screen != shown) print("[screen] " + ((shown = screen) == null ? "closed" : screen.getClass().getSimpleName() + " '" + screen.getTitle().getString() + "'"));
    }

    private void print(String s) {
        if (out != null) out.println(s.replaceAll("§.", ""));
    }

    /** Encodes with the payload's registered codec into a real buffer and decodes it on the other side. */
    @SuppressWarnings("unchecked")
    private static CustomPacketPayload wire(PayloadTypeRegistry<RegistryFriendlyByteBuf> reg, CustomPacketPayload payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) reg.codecFor(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        // Both buffers carry RegistryAccess.EMPTY. In the game, a connection's
        // RegistryFriendlyByteBuf carries the server's registries, so a payload codec that looks
        // up registry entries sees none here.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        codec.encode(buf, payload);
        return codec.decode(new RegistryFriendlyByteBuf(buf.toByteArray(), RegistryAccess.EMPTY));
    }

    /** Player's connection; fake players have no client, so nothing reaches them. */
    private final class Loopback implements ServerPlayNetworking.Link {
        @Override public void toClient(ServerPlayer p, CustomPacketPayload payload) {
            if (p == player && clientMod) toClient.add(wire(PayloadTypeRegistry.clientboundPlay(), payload));
        }

        @Override public void toServer(CustomPacketPayload payload) {
            ServerPlayNetworking.receive(player, wire(PayloadTypeRegistry.serverboundPlay(), payload));
        }

        @Override public boolean clientCanReceive(ServerPlayer p, Identifier id) {
            return p == player && clientMod && ClientPlayNetworking.hasReceiver(id);
        }
    }
}

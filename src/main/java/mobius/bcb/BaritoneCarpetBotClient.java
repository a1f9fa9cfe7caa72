/*
 * Registers the bot inventory menu and its screen on the client, then answers two server packets.
 * The open-inventory signal only parks the bot entity id and sync id in ScreenPackets.ClientState.
 * A schematic request either names a .litematic file under the game directory's schematics folder,
 * which is read and returned whole, or carries the "__LIST__" marker, which returns the sorted
 * schematic file names in batches. Requests are handled on the client thread through execute
 * rather than on the network thread.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mobius.bcb.screen.BotInventoryScreen;
import mobius.bcb.screen.BotInventoryScreenHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;

@Environment(EnvType.CLIENT)
public class BaritoneCarpetBotClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        BotInventoryScreenHandler.register();
        // Binds the registered menu type to BotInventoryScreen, so a menu of that type opens with
        // this screen.
        MenuScreens.register(BotInventoryScreenHandler.TYPE, BotInventoryScreen::new);

        // Receive open-inventory signal from server, store on ClientState
        ClientPlayNetworking.registerGlobalReceiver(ScreenPackets.OpenBotInvPayload.ID, (payload, ctx) -> {
            ScreenPackets.ClientState.pendingBotEntityId = payload.botEntityId();
            ScreenPackets.ClientState.pendingSyncId      = payload.syncId();
        });

        // Handle server schematic requests
        ClientPlayNetworking.registerGlobalReceiver(SchematicPackets.RequestPayload.ID, (payload, context) -> {
            String filename = payload.filename();
            // The file read and the reply run inside client.execute, so they happen on the client
            // thread rather than the networking thread.
            context.client().execute(() -> sendFile(context.client(), filename));
        });
    }

    private static void sendFile(Minecraft client, String filename) {
        if ("__LIST__".equals(filename)) {
            sendFileList(client);
            return;
        }
        // Names are normalised to carry the suffix: "house" becomes "house.litematic", while
        // "house.litematic" is left as is. The reply always uses fname, so the server sees the
        // suffixed name.
        String fname  = filename.endsWith(".litematic") ? filename : filename + ".litematic";
        Path   dir    = client.gameDirectory.toPath().resolve("schematics").normalize();
        // normalize collapses ".." segments before the startsWith check, so a name such as "../x"
        // resolves outside dir and is answered with empty bytes.
        Path   path   = dir.resolve(fname).normalize();
        byte[] bytes;
        try {
            // Only serve files inside the schematics folder
            bytes = path.startsWith(dir) ? Files.readAllBytes(path) : new byte[0];
        } catch (IOException e) {
            // A missing or unreadable file is still answered, with an empty byte array under the
            // requested name.
            bytes = new byte[0];
        }
        ClientPlayNetworking.send(new SchematicPackets.UploadPayload(fname, bytes));
    }

    private static void sendFileList(Minecraft client) {
        // If the folder is missing or empty, names stays empty, the loop below never runs and no
        // packet is sent at all.
        Path dir = client.gameDirectory.toPath().resolve("schematics");
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(p -> p.toString().endsWith(".litematic"))
                 .map(p -> p.getFileName().toString())
                 .sorted()
                 .forEach(names::add);
            } catch (IOException ignored) {}
        }
        // Names go out in batches of 50, each joined by newlines and tagged "__LIST__": 120 names
        // give three packets holding 50, 50 and 20 names.
        for (int i = 0; i < names.size(); i += 50) {
            List<String> chunk = names.subList(i, Math.min(i + 50, names.size()));
            String joined = String.join("\n", chunk);
            byte[] bytes = joined.getBytes(StandardCharsets.UTF_8);
            ClientPlayNetworking.send(new SchematicPackets.UploadPayload("__LIST__", bytes));
        }
    }
}

/*
 * Sets up the server side: it registers the bot registry, commands, workflow recorder and packet
 * types and receivers, then hooks server events. Control sessions are ticked every server tick and
 * decide whether a controlling player may die; a disconnect clears that player's tick counter and
 * schematic cache and silently stops their session. A per-player tick counter drives a single
 * file-list request to the client once its schematic channel is seen, or one warning message if it
 * is not. On server start the portal and group registries are initialised, and each loaded chunk
 * is scanned for nether and end portal blocks, which are recorded in PortalRegistry.
 */
package mobius.bcb;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mobius.bcb.control.TakeControlSession;
import mobius.bcb.screen.BotInventoryScreenHandler;
import mobius.bcb.workflow.WorkflowRecorder;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaritoneCarpetBotMod implements ModInitializer {

    public static final String MOD_ID = "baritone-carpet-bot-mod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        BotRegistry.register();
        BotCommand.register();
        WorkflowRecorder.register();
        SchematicPackets.registerTypes();

        ServerTickEvents.END_SERVER_TICK.register(TakeControlSession::tickAll);

        // Let the control session decide whether a player controlling a bot may die.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer sp
                    && TakeControlSession.isControlling(sp.getUUID())) {
                // The session's answer becomes the event's answer, and false cancels the death.
                // Every other entity, and any player not controlling a bot, always returns true.
                return TakeControlSession.onOperatorWouldDie(sp);
            }
            return true;
        });

        BotInventoryScreenHandler.initServer();
        SchematicPackets.registerServerReceiver();
        ScreenPackets.registerTypes();

        // Close-inventory packet: truncate the player's inventory menu back to the base slot count.
        ServerPlayNetworking.registerGlobalReceiver(ScreenPackets.CloseBotInvPayload.ID, (payload, ctx) -> {
            // The slot list is changed inside server().execute, so the change happens on the
            // server thread rather than the network thread.
            ctx.server().execute(() -> {
                ServerPlayer    sp   = ctx.player();
                InventoryMenu   menu = sp.inventoryMenu;
                int base = payload.baseSlotCount();
                // The client-sent count is used only if it keeps at least SHIELD_SLOT + 1 slots
                // and does not exceed the current size, so only slots appended past it are
                // removed. For example, 82 slots and a base of 46 remove the last 36.
                if (base >= InventoryMenu.SHIELD_SLOT + 1 && base <= menu.slots.size())
                    while (menu.slots.size() > base)
                        menu.slots.remove(menu.slots.size() - 1);
            });
        });

        // Track how many server ticks each player has been connected.
        Map<UUID, Integer> joinTicks = new ConcurrentHashMap<>();
        // The value counts ticks from 0 after join and is capped at 200. The value 999 marks that
        // the file list has already been requested.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                joinTicks.put(handler.player.getUUID(), 0));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.player.getUUID();
            joinTicks.remove(uuid);
            SchematicPackets.clearCache(uuid);
            // Stop any active control session silently (player is gone).
            if (TakeControlSession.isControlling(uuid))
                TakeControlSession.stop(handler.player, "silent");
        });

        // Once a player's client can receive schematic requests, ask it for its file list;
        // otherwise tell the player the client mod is missing.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // computeIfPresent touches only players with an entry, so players who left, or who
                // joined before this handler was registered, are skipped.
                joinTicks.computeIfPresent(p.getUUID(), (uuid, t) -> {
                    // Already requested the file list for this player.
                    if (t >= 999) return t;
                    // Wait at least 20 ticks (~1 s) after joining.
                    boolean can = ServerPlayNetworking.canSend(p, SchematicPackets.RequestPayload.ID);
                    // If the channel is available at join, the request fires on the tick where t
                    // reaches 20. If the channel appears later, for example at t = 150 or after
                    // the cap, the request fires on that tick, because the cap stays above 20.
                    if (t >= 20 && can) {
                        SchematicPackets.clearCache(uuid);
                        SchematicPackets.requestFileList(p);
                        return 999;
                    }
                    // After 3 seconds with no sign of the channel, inform the player.
                    if (t == 60 && !can) {
                        p.sendSystemMessage(Component.literal(
                                "§c[Möbius Automata] §7This server has The Möbius Automata installed. Install the mod to your client to use /bot build with your schematics and use the openInv command properly."));
                    }
                    // The cap of 200 stops the counter from growing while a player waits forever
                    // without the channel. 999 lies above the cap, so counting can never reach it.
                    return t < 200 ? t + 1 : 200; // count up, capped at 200
                });
            }
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            PortalRegistry.init(server);
            GroupRegistry.init(server);
        });

        // This runs on every chunk load, including reloads of the same chunk, so the same
        // positions can be passed to PortalRegistry more than once.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk, generated) -> scanChunkForPortals(world, chunk));

        LOGGER.info("BCB initialised");
    }

    /**
     * Each section is scanned in two passes. The first pass only checks whether either portal
     * block is present and stops early once both are found. Only sections with at least one portal
     * block get the second, full pass, which registers every portal block at its world position.
     */
    private static void scanChunkForPortals(ServerLevel world, LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        int minY  = world.getMinY();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int si = 0; si < sections.length; si++) {
            LevelChunkSection sec = sections[si];
            // Null sections and all-air sections are skipped without reading any block states.
            if (sec == null || sec.hasOnlyAir()) continue;
            boolean hasNether = false, hasEnd = false;
            scan:
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        Block b = sec.getBlockState(x, y, z).getBlock();
                        if      (b == Blocks.NETHER_PORTAL) hasNether = true;
                        else if (b == Blocks.END_PORTAL)    hasEnd    = true;
                        // The labelled break leaves all three loops at once, because nothing more
                        // is needed once both kinds are known to be present.
                        if (hasNether && hasEnd) break scan;
                    }
            if (!hasNether && !hasEnd) continue;
            // A section index maps to world Y as minY + index × 16. With minY = -64, section 5
            // starts at Y 16. X and Z are offset by the chunk's minimum block coordinates.
            int baseY = minY + si * 16;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        Block b = sec.getBlockState(x, y, z).getBlock();
                        if      (b == Blocks.NETHER_PORTAL)
                            PortalRegistry.registerNetherPortal(new BlockPos(baseX + x, baseY + y, baseZ + z));
                        else if (b == Blocks.END_PORTAL)
                            PortalRegistry.registerEndPortal(   new BlockPos(baseX + x, baseY + y, baseZ + z));
                    }
        }
    }

}

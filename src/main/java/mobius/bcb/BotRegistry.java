/*
 * Keeps a name-keyed map of live bot controllers, plus spawns still waiting for their fake player
 * to appear. spawn creates the fake player and records a pending entry. Each end-of-tick pass then
 * does four things in order: it promotes pending entries whose player is now in the player list,
 * drops dead bots and tells TakeControlSession, re-binds controllers to replacement entities, and
 * ticks bots that are not being controlled. kill removes a name from both maps before killing the
 * entity.
 */
package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mobius.bcb.control.TakeControlSession;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BotRegistry {

    /**
     * A name lives in either pending or bots, never both. spawn refuses names present in either
     * map, and promotion removes the pending entry as it adds the controller.
     */
    private static final Map<String, BotController> bots    = new HashMap<>();
    private static final Map<String, PendingSpawn>  pending = new HashMap<>();

    /** A spawned fake player awaiting registration; retriesLeft counts the remaining ticks to wait. */
    private record PendingSpawn(String name, int retriesLeft, UUID ownerUuid) {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BotRegistry::onServerTick);
    }

    private static void onServerTick(MinecraftServer server) {
        // Promote pending spawns once the fake player appears in the player list.
        pending.entrySet().removeIf(entry -> {
            String name    = entry.getKey();
            PendingSpawn ps = entry.getValue();
            ServerPlayer sp = server.getPlayerList().getPlayerByName(name);
            if (sp instanceof EntityPlayerMPFake fake) {
                // BotSettings loads any stored file for this name. The owner is overwritten only
                // when the spawn supplied one, so a null owner keeps the stored owner.
                var settings = new BotSettings(name, server);
                if (ps.ownerUuid() != null) settings.setOwner(ps.ownerUuid());
                bots.put(name, new BotController(fake, settings));
                server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(Component.literal("§c[Möbius Automata] §7Bot '" + name + "' ready")));
                return true;
            }
            // Starting from 40, each tick without the player decrements the count. The entry fails
            // on the check where it reads 0, after 41 checks in all.
            if (ps.retriesLeft() <= 0) {
                server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(Component.literal("§c[Möbius Automata] §7Failed to register bot '" + name + "'")));
                return true;
            }
            entry.setValue(new PendingSpawn(name, ps.retriesLeft() - 1, ps.ownerUuid()));
            return false;
        });

        // Remove dead bots and let the control session know.
        bots.entrySet().removeIf(e -> {
            // Dead bots are removed before the tick loop below, so a dead bot is never ticked.
            if (!e.getValue().isAlive()) {
                TakeControlSession.onBotRemoved(e.getKey(), server);
                return true;
            }
            return false;
        });

        // Refresh the player reference if the entity was replaced, then tick.
        for (var entry : bots.entrySet()) {
            var bot = entry.getValue();
            ServerPlayer sp = server.getPlayerList().getPlayerByName(entry.getKey());
            // When the name now maps to a different fake player entity, the controller is pointed
            // at the new one before it ticks.
            if (sp instanceof EntityPlayerMPFake fake && fake != bot.getPlayer())
                bot.updatePlayer(fake);
            // Skip all automation while a controller owns this bot.
            if (!bot.isControlled)
                bot.tick(server);
        }
    }

    public static void spawn(String name, ServerLevel world, Vec3 pos, double yaw, double pitch, UUID ownerUuid) {
        // A name that is already ready or pending is ignored without any message.
        if (bots.containsKey(name) || pending.containsKey(name)) return;
        ResourceKey<Level> dimension = world.dimension();
        EntityPlayerMPFake.createFake(name, world.getServer(), pos, yaw, pitch, dimension, GameType.SURVIVAL, false);
        pending.put(name, new PendingSpawn(name, 40, ownerUuid)); // 2 s max at 20 TPS
    }

    /**
     * Removing the name from pending stops a not-yet-ready bot from being promoted later. A ready
     * bot is cancelled before its entity is killed.
     */
    public static void kill(String name) {
        pending.remove(name);
        var bot = bots.remove(name);
        if (bot != null) {
            bot.cancel();
            EntityPlayerMPFake fake = bot.getPlayer();
            fake.kill(fake.level());
        }
    }

    /**
     * The returned map is a read-only view, so it reflects later additions and removals but cannot
     * be changed through it.
     */
    public static Map<String, BotController> getAll() {
        return Collections.unmodifiableMap(bots);
    }

    public static BotController get(String name) { return bots.get(name); }
    /**
     * has also counts pending spawns, while isReady is true only once a controller exists.
     */
    public static boolean has(String name) { return bots.containsKey(name) || pending.containsKey(name); }
    public static boolean isReady(String name) { return bots.containsKey(name); }
}

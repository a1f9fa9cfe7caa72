/*
 * Keeps each player's named bot groups in memory and mirrors them to an NBT file in the world
 * folder. init must run first: it binds the server, drops any earlier world's groups and loads the
 * file, and until then save does nothing. Each mutator that changes something rewrites the whole
 * file, and the readers return copies, so callers cannot alter the stored sets. The mutators and
 * readers are synchronized on the class, but init and membersFor are not.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Named groups of bots, kept per owning player. Persisted per world as nbt.
 */
public final class GroupRegistry {
    private GroupRegistry() {}

    /** owner → group name → member list */
    private static final Map<UUID, Map<String, LinkedHashSet<String>>> GROUPS = new HashMap<>();
    private static MinecraftServer server;

    public static void init(MinecraftServer s) {
        server = s;
        // Clearing before load keeps groups from a previously opened world out of the new one.
        GROUPS.clear();
        load();
    }

    public static synchronized boolean makeGroup(UUID owner, String group, String firstBot) {
        // Returns false without saving when the owner already has a group by this name. A null
        // firstBot creates an empty group.
        var g = GROUPS.computeIfAbsent(owner, k -> new HashMap<>());
        if (g.containsKey(group)) return false;
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (firstBot != null) set.add(firstBot);
        g.put(group, set);
        save();
        return true;
    }

    public static synchronized boolean add(UUID owner, String group, String bot) {
        var g = GROUPS.get(owner);
        if (g == null || !g.containsKey(group)) return false;
        // Set.add returns false for a bot already in the group, so a duplicate neither changes nor
        // saves anything.
        boolean r = g.get(group).add(bot);
        if (r) save();
        return r;
    }

    public static synchronized boolean kick(UUID owner, String group, String bot) {
        var g = GROUPS.get(owner);
        if (g == null || !g.containsKey(group)) return false;
        // Returns false and leaves the file untouched when the bot is not a member.
        boolean r = g.get(group).remove(bot);
        if (r) save();
        return r;
    }

    public static synchronized boolean disband(UUID owner, String group) {
        var g = GROUPS.get(owner);
        if (g == null) return false;
        // Removing an owner's last group leaves an empty map behind, and save leaves that owner
        // out of the file.
        boolean r = g.remove(group) != null;
        if (r) save();
        return r;
    }

    public static synchronized boolean isGroup(UUID owner, String name) {
        var g = GROUPS.get(owner);
        return g != null && g.containsKey(name);
    }

    public static synchronized boolean isGroupAnywhere(String name) {
        // Searches every owner's groups, unlike isGroup, which looks only at one owner's.
        for (var g : GROUPS.values()) if (g.containsKey(name)) return true;
        return false;
    }

    /** Members of name for this player's groups, null if not a group they own. */
    public static synchronized List<String> members(UUID owner, String group) {
        var g = GROUPS.get(owner);
        if (g == null || !g.containsKey(group)) return null;
        // A copy, so changes the caller makes do not reach the stored set.
        return new ArrayList<>(g.get(group));
    }

    public static synchronized List<String> groupNames(UUID owner) {
        var g = GROUPS.get(owner);
        // List.of() is immutable, while the copy returned for a known owner can be modified;
        // neither one is linked to the registry.
        return g == null ? List.of() : new ArrayList<>(g.keySet());
    }

    /** Members for the command giver (player only); null if the name is a bot. */
    public static List<String> membersFor(CommandSourceStack src, String name) {
        ServerPlayer p = src.getPlayer();
        // Returns null for non-player sources and whenever BotRegistry.has reports the name, so a
        // bot's name is never read as a group name.
        if (p == null || BotRegistry.has(name)) return null;
        return members(p.getUUID(), name);
    }

    // ---------- persistence ----------

    private static Path path() {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bcb");
        // A failure to create the directory is ignored here and shows up as the IOException from
        // NbtIo.write in save.
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir.resolve("groups.nbt");
    }

    private static void save() {
        if (server == null) return;
        CompoundTag root = new CompoundTag();
        for (var oe : GROUPS.entrySet()) {
            // Owners with no groups left are not written.
            if (oe.getValue().isEmpty()) continue;
            CompoundTag oc = new CompoundTag();
            for (var ge : oe.getValue().entrySet())
                oc.putString(ge.getKey(), String.join(",", ge.getValue()));
            root.put(oe.getKey().toString(), oc);
        }
        try { NbtIo.write(root, path()); }
        catch (IOException e) { BaritoneCarpetBotMod.LOGGER.warn("groups save failed: " + e.getMessage()); }
    }

    private static void load() {
        try {
            Path p = path();
            if (!Files.exists(p)) return;
            CompoundTag root = NbtIo.read(p);
            if (root == null) return;
            for (String ownerKey : root.keySet()) {
                CompoundTag oc = root.getCompoundOrEmpty(ownerKey);
                Map<String, LinkedHashSet<String>> gm = new HashMap<>();
                for (String gname : oc.keySet()) {
                    LinkedHashSet<String> set = new LinkedHashSet<>();
                    // Splitting "" yields one empty piece, which the check below drops, so empty
                    // groups load back empty.
                    for (String b : oc.getString(gname).orElse("").split(","))
                        if (!b.isEmpty()) set.add(b);
                    gm.put(gname, set);
                }
                // Owner keys must parse as UUIDs. A bad key throws into the catch below, which
                // ends the load with only the owners read before it.
                GROUPS.put(UUID.fromString(ownerKey), gm);
            }
        } catch (Exception e) {
            BaritoneCarpetBotMod.LOGGER.warn("groups load failed: " + e.getMessage());
        }
    }
}

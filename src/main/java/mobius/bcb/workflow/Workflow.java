/*
 * Holds one recorded workflow, made of a stream of positions, look angles and movement flags plus
 * a list of timed block actions with optional item transfers. Each workflow is stored as one NBT
 * file per owner and name under the world's data/bcb/workflows folder. save packs the frames into
 * parallel fixed-point int arrays and a flag byte array. load reverses that packing, fills absent
 * keys with defaults and turns any failure into null, and list reports the file names saved for
 * one owner.
 */
package mobius.bcb.workflow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import mobius.bcb.BaritoneCarpetBotMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.storage.LevelResource;

public class Workflow {
    public record Frame(double x, double y, double z, float yaw, float pitch, boolean sneak, boolean sprint) {}
    public record Transfer(String item, int count) {}
    public record Action(int tick, int kind, int bx, int by, int bz, int face, String item, List<Transfer> transfers) {
        public Action(int tick, int kind, int bx, int by, int bz, int face, String item) {
            this(tick, kind, bx, by, bz, face, item, List.of());
        }
    }

    public String name;
    public UUID owner;
    /**
     * Dimension id string; load falls back to minecraft:overworld when it is absent.
     */
    public String dim;
    public final List<Frame> frames = new ArrayList<>();
    public final List<Action> actions = new ArrayList<>();

    private static Path dir(MinecraftServer server, UUID owner) {
        Path d = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bcb").resolve("workflows").resolve(owner.toString());
        // A creation failure is ignored here; it then shows up as a logged IOException in save, a
        // null from load or an empty list from list.
        try { Files.createDirectories(d); } catch (IOException ignored) {}
        return d;
    }

    /**
     * Every character other than a letter, digit, underscore or hyphen becomes an underscore, so
     * "my flow!" is stored as my_flow_.nbt, and names that differ only in such characters share
     * one file.
     */
    private static String sanitize(String n) { return n.replaceAll("[^A-Za-z0-9_-]", "_"); }

    public void save(MinecraftServer server) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("name", name);
        nbt.putString("owner", owner.toString());
        nbt.putString("dim", dim);

        int n = frames.size();
        int[] px = new int[n], py = new int[n], pz = new int[n], look = new int[n];
        byte[] flags = new byte[n];
        for (int i = 0; i < n; i++) {
            Frame f = frames.get(i);
            // Coordinates are stored in rounded thousandths of a block: x = 12.3456 becomes 12346
            // and loads back as 12.346.
            px[i] = (int) Math.round(f.x() * 1000.0);
            py[i] = (int) Math.round(f.y() * 1000.0);
            pz[i] = (int) Math.round(f.z() * 1000.0);
            // Yaw is wrapped into the -180..180 range and stored in hundredths in the top 16 bits
            // of look; -90.5 becomes -9050, which is masked to 56486, and load's short cast turns
            // it back into -9050.
            int yaw100 = ((int) (Mth.wrapDegrees(f.yaw()) * 100.0f)) & 0xFFFF;
            // Pitch is not wrapped, so its hundredths survive the 16-bit round trip only while
            // they fit in a signed short, a range that covers -90..90.
            int pitch100 = ((int) (f.pitch() * 100.0f)) & 0xFFFF;
            look[i] = (yaw100 << 16) | pitch100;
            // Bit 0 holds sneak and bit 1 holds sprint.
            flags[i] = (byte) ((f.sneak() ? 1 : 0) | (f.sprint() ? 2 : 0));
        }
        nbt.putIntArray("px", px);
        nbt.putIntArray("py", py);
        nbt.putIntArray("pz", pz);
        nbt.putIntArray("look", look);
        nbt.putByteArray("flags", flags);

        ListTag acts = new ListTag();
        for (Action a : actions) {
            CompoundTag c = new CompoundTag();
            c.putInt("t", a.tick());
            c.putInt("k", a.kind());
            c.putInt("x", a.bx());
            c.putInt("y", a.by());
            c.putInt("z", a.bz());
            c.putInt("f", a.face());
            c.putString("i", a.item());
            // The tr list is written only when there are transfers, and load reads a missing tr as
            // an empty list, so both cases round-trip the same.
            if (!a.transfers().isEmpty()) {
                ListTag tr = new ListTag();
                for (Transfer t : a.transfers()) {
                    CompoundTag tc = new CompoundTag();
                    tc.putString("i", t.item());
                    tc.putInt("c", t.count());
                    tr.add(tc);
                }
                c.put("tr", tr);
            }
            acts.add(c);
        }
        nbt.put("actions", acts);

        try {
            NbtIo.write(nbt, dir(server, owner).resolve(sanitize(name) + ".nbt"));
        } catch (IOException e) {
            // A write failure is only logged, and the caller is not told.
            BaritoneCarpetBotMod.LOGGER.warn("workflow save failed: " + e.getMessage());
        }
    }

    public static Workflow load(MinecraftServer server, UUID owner, String name) {
        Path p = dir(server, owner).resolve(sanitize(name) + ".nbt");
        // Returns null for a missing file, a null tag or any exception thrown while decoding.
        if (!Files.exists(p)) return null;
        try {
            CompoundTag nbt = NbtIo.read(p);
            if (nbt == null) return null;
            Workflow w = new Workflow();
            w.name = nbt.getString("name").orElse(name);
            w.owner = owner;
            w.dim = nbt.getString("dim").orElse("minecraft:overworld");

            int[] px = nbt.getIntArray("px").orElse(new int[0]);
            int[] py = nbt.getIntArray("py").orElse(new int[0]);
            int[] pz = nbt.getIntArray("pz").orElse(new int[0]);
            int[] look = nbt.getIntArray("look").orElse(new int[0]);
            byte[] flags = nbt.getByteArray("flags").orElse(new byte[0]);

            // The frame count comes from px; if py, pz, look or flags is shorter, indexing throws
            // and the whole load returns null.
            for (int i = 0; i < px.length; i++) {
                float yaw = (short) ((look[i] >> 16) & 0xFFFF) / 100.0f;
                float pitch = (short) (look[i] & 0xFFFF) / 100.0f;
                w.frames.add(new Frame(px[i] / 1000.0, py[i] / 1000.0, pz[i] / 1000.0, yaw, pitch, (flags[i] & 1) != 0, (flags[i] & 2) != 0));
            }

            ListTag acts = nbt.getListOrEmpty("actions");
            for (int i = 0; i < acts.size(); i++) {
                CompoundTag c = acts.getCompoundOrEmpty(i);
                List<Transfer> transfers = new ArrayList<>();
                ListTag tr = c.getListOrEmpty("tr");
                for (int j = 0; j < tr.size(); j++) {
                    CompoundTag tc = tr.getCompoundOrEmpty(j);
                    transfers.add(new Transfer(tc.getString("i").orElse("minecraft:air"), tc.getInt("c").orElse(0)));
                }
                // Missing action fields default to 0, except face, which defaults to 1, and item,
                // which defaults to minecraft:air.
                w.actions.add(new Action(c.getInt("t").orElse(0), c.getInt("k").orElse(0), c.getInt("x").orElse(0), c.getInt("y").orElse(0), c.getInt("z").orElse(0), c.getInt("f").orElse(1), c.getString("i").orElse("minecraft:air"), transfers));
            }
            return w;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<String> list(MinecraftServer server, UUID owner) {
        List<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir(server, owner))) {
            s.filter(f -> f.getFileName().toString().endsWith(".nbt"))
             .forEach(f -> out.add(f.getFileName().toString().replaceAll("\\.nbt$", "")));
        } catch (IOException ignored) {}
        return out;
    }
}

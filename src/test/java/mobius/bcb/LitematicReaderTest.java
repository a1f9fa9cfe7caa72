/*
 * Writes a litematic file by hand as gzip-compressed NBT through DataOutputStream, then checks
 * LitematicReader.load against positions computed separately in the test. The region has a
 * negative z size, and its palette indices are packed three bits each into two longs, so one entry
 * straddles the boundary between the longs. The helpers compound and xyz write NBT compound
 * headers and int triples, and StorageBuildJobsTest reuses them.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LitematicReaderTest {
    @TempDir Path dir;

    // Five palette entries take 3 bits each, so entry 21 (bits 63..65) spans two longs.
    static final String[] PALETTE = {"minecraft:air", "minecraft:obsidian", "minecraft:ice", "minecraft:hay_block", "minecraft:magma_block"};
    /**
     * A size of 3 x 2 x -4 gives 3*2*4 = 24 entries (N). The non-zero position makes the shift
     * back to the origin visible in the results.
     */
    static final int SX = 3, SY = 2, SZ = -4, PX = 1, PY = 0, PZ = 5, N = 24;

    /**
     * For i = 0, 1, 2, 3, 4 this yields palette indices 1, 4, 2, 0, 3, and the cycle then repeats.
     * Air (0) falls at i = 3, 8, 13, 18 and 23, so 5 of the 24 entries are air and 19 are blocks.
     */
    static int entry(int i) { return (3 * i + 1) % 5; }

    @Test
    void readsRegionWithNegativeSizeAndSpanningEntries() throws Exception {
        long[] packed = new long[2];
        for (int i = 0; i < N; i++) {
            // Entry i starts at bit 3i: at selects the long and off is the bit within it. For i =
            // 21 the start is bit 63, so the value's low bit lands at the top of packed[0]. The
            // shift v >>> 1 then puts its other two bits at the bottom of packed[1].
            long v = entry(i), bit = 3L * i;
            int at = (int) (bit >> 6), off = (int) (bit & 63);
            packed[at] |= v << off;
            if (off + 3 > 64) packed[at + 1] |= v >>> (64 - off);
        }
        Path file = dir.resolve("house.litematic");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            // These are the NBT tag ids: 10 compound, 9 list, 8 string, 3 int, 12 long array and 0
            // end. The root compound has an empty name.
            out.writeByte(10); out.writeUTF("");
            compound(out, "Regions"); compound(out, "Main");
            xyz(out, "Position", PX, PY, PZ);
            xyz(out, "Size", SX, SY, SZ);
            // The palette is a list of five compounds, each holding only a Name string and its own
            // end tag.
            out.writeByte(9); out.writeUTF("BlockStatePalette"); out.writeByte(10); out.writeInt(PALETTE.length);
            for (String name : PALETTE) { out.writeByte(8); out.writeUTF("Name"); out.writeUTF(name); out.writeByte(0); }
            out.writeByte(12); out.writeUTF("BlockStates"); out.writeInt(packed.length);
            for (long l : packed) out.writeLong(l);
            out.writeByte(0); out.writeByte(0); out.writeByte(0); // Main, Regions, root
        }

        LitematicReader.Schematic s = LitematicReader.load(file, "house");

        // x runs fastest, then z, then y, from the region's minimum corner (z = PZ + SZ + 1 for the negative size); shifted to 0,0,0.
        Block[] blocks = {null, Blocks.OBSIDIAN, Blocks.ICE, Blocks.HAY_BLOCK, Blocks.MAGMA_BLOCK};
        Map<BlockPos, Block> expected = new HashMap<>();
        for (int i = 0; i < N; i++) {
            if (entry(i) == 0) continue;
            // Index i splits into x = i % 3, z = (i / 3) % 4 and y = i / 12. With SZ = -4 the
            // minimum z is PZ + SZ + 1 = 5 - 4 + 1 = 2.
            int x = PX + i % 3, y = PY + i / 12, z = PZ + SZ + 1 + (i / 3) % 4;
            expected.put(new BlockPos(x - PX, y - PY, z - (PZ + SZ + 1)), blocks[entry(i)]);
        }
        Map<BlockPos, Block> actual = new HashMap<>();
        for (LitematicReader.SchematicBlock b : s.blocks) actual.put(b.pos(), b.state().getBlock());
        assertEquals(19, s.blocks.size());
        assertEquals(expected, actual);
        // Entry 23 is air, so the last block is i = 22: x 1, z 7 % 4 = 3, y 1, which is ice at
        // 1,1,3.
        assertEquals(new BlockPos(1, 1, 3), s.blocks.get(s.blocks.size() - 1).pos(), "bottom-up order ends at the top layer");
        // For i = 21, x is 0, z is 7 % 4 = 3 and y is 1. Magma appears there only if the bits
        // split across the two longs were joined back together.
        assertEquals(Blocks.MAGMA_BLOCK, actual.get(new BlockPos(0, 1, 3)), "entry 21 spans two longs");
        // The materials map counts states, and obsidian (index 1) occurs at i = 0, 5, 10, 15 and
        // 20.
        assertEquals(5, s.materials.get(Blocks.OBSIDIAN.defaultBlockState()));
    }

    static void compound(DataOutputStream out, String name) throws Exception { out.writeByte(10); out.writeUTF(name); }

    static void xyz(DataOutputStream out, String name, int x, int y, int z) throws Exception {
        compound(out, name);
        for (String k : new String[] {"x", "y", "z"}) { out.writeByte(3); out.writeUTF(k); out.writeInt(k.equals("x") ? x : k.equals("y") ? y : z); }
        out.writeByte(0);
    }
}

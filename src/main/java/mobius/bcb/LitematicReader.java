/*
 * Reads a Litematica schematic (gzip-compressed NBT) into one list of non-air blocks plus a count
 * for each block state. load hands each region to parseRegion, which decodes that region's palette
 * and packed index array into positions in schematic coordinates. load then shifts all blocks so
 * the smallest x, y and z become 0, works out the bounding size and sorts the blocks layer by
 * layer. loadBytes is the in-memory entry point and passes through a temporary file.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Parses a .litematic file into a flat list of placed blocks, in
 * bottom-up build order.
 */
public class LitematicReader {

    public record SchematicBlock(BlockPos pos, BlockState state) {}

    public static class Schematic {
        public final String name;
        /** Blocks sorted bottom-up: by y asc, then z, then x. */
        public final List<SchematicBlock> blocks;
        /** Material cost — how many of each blockstate we need to place. */
        public final Map<BlockState, Integer> materials;
        /**
         * Sizes in blocks along each axis, never smaller than the largest region's size on that
         * axis.
         */
        public final int widthX, heightY, lengthZ;

        Schematic(String name, List<SchematicBlock> blocks, int w, int h, int l) {
            this.name = name;
            this.blocks = Collections.unmodifiableList(blocks);
            Map<BlockState, Integer> mat = new LinkedHashMap<>();
            // The list arrives already sorted, so the LinkedHashMap lists states in the order they
            // first appear going up from the bottom layer.
            for (var b : blocks) mat.merge(b.state(), 1, Integer::sum);
            this.materials = Collections.unmodifiableMap(mat);
            this.widthX = w; this.heightY = h; this.lengthZ = l;
        }
    }

    /**
     * Parse a .litematic byte payload (already loaded into memory) by writing
     * it to a temp file and reading that.
     */
    public static Schematic loadBytes(byte[] bytes, String name) throws IOException {
        Path tmp = Files.createTempFile("bcb_schem_", ".litematic");
        try {
            Files.write(tmp, bytes);
            return load(tmp, name);
        } finally {
            // The temporary file is deleted in finally even when parsing throws, and the exception
            // still propagates.
            Files.deleteIfExists(tmp);
        }
    }

    public static Schematic load(Path path, String name) throws IOException {
        // A missing Regions tag falls back to an empty compound and yields an empty schematic.
        CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        CompoundTag regions = root.getCompound("Regions").orElse(new CompoundTag());
        // Collect blocks at their raw coords from every region, then re-anchor below.
        List<SchematicBlock> all = new ArrayList<>();
        // Holds the largest absolute region size per axis, filled in by parseRegion.
        int[] dims = new int[]{0, 0, 0};
        for (String key : regions.keySet()) {
            CompoundTag region = regions.getCompound(key).orElse(new CompoundTag());
            parseRegion(region, all, dims);
        }
        // Re-anchor: shift so minimum coords are 0,0,0.
        if (!all.isEmpty()) {
            // For example, blocks spanning x -3..2 are shifted by +3 to 0..5, which gives a width
            // of 6 below.
            int minX = all.stream().mapToInt(b -> b.pos().getX()).min().getAsInt();
            int minY = all.stream().mapToInt(b -> b.pos().getY()).min().getAsInt();
            int minZ = all.stream().mapToInt(b -> b.pos().getZ()).min().getAsInt();
            if (minX != 0 || minY != 0 || minZ != 0) {
                List<SchematicBlock> shifted = new ArrayList<>();
                for (SchematicBlock b : all) {
                    shifted.add(new SchematicBlock(
                            b.pos().offset(-minX, -minY, -minZ), b.state()));
                }
                all = shifted;
            }
        }
        // Dimensions from the actual block bounds after re-anchoring.
        int w = all.isEmpty() ? dims[0] : all.stream().mapToInt(b -> b.pos().getX()).max().getAsInt() + 1;
        int h = all.isEmpty() ? dims[1] : all.stream().mapToInt(b -> b.pos().getY()).max().getAsInt() + 1;
        int l = all.isEmpty() ? dims[2] : all.stream().mapToInt(b -> b.pos().getZ()).max().getAsInt() + 1;
        // Never smaller than the region metadata dims.
        w = Math.max(w, dims[0]);
        h = Math.max(h, dims[1]);
        l = Math.max(l, dims[2]);
        // Sorting by y, then z, then x puts every block of a lower layer ahead of any block above
        // it.
        all.sort(Comparator.comparingInt((SchematicBlock b) -> b.pos().getY())
                .thenComparingInt(b -> b.pos().getZ())
                .thenComparingInt(b -> b.pos().getX()));
        return new Schematic(name, all, w, h, l);
    }

    private static void parseRegion(CompoundTag r, List<SchematicBlock> out, int[] dims) {
        // Region placement offset and signed size — a negative size axis runs the other way.
        CompoundTag posNbt = r.getCompound("Position").orElse(new CompoundTag());
        CompoundTag sizeNbt = r.getCompound("Size").orElse(new CompoundTag());
        int offX = posNbt.getInt("x").orElse(0);
        int offY = posNbt.getInt("y").orElse(0);
        int offZ = posNbt.getInt("z").orElse(0);
        int sizeX = sizeNbt.getInt("x").orElse(0);
        int sizeY = sizeNbt.getInt("y").orElse(0);
        int sizeZ = sizeNbt.getInt("z").orElse(0);
        // A region with a zero size on any axis is skipped completely and adds nothing to dims.
        if (sizeX == 0 || sizeY == 0 || sizeZ == 0) return;
        dims[0] = Math.max(dims[0], Math.abs(sizeX));
        dims[1] = Math.max(dims[1], Math.abs(sizeY));
        dims[2] = Math.max(dims[2], Math.abs(sizeZ));

        // Sizes are widened to long so abs(Integer.MIN_VALUE) and the product cannot overflow int.
        // If the product overflows long, the volume becomes Long.MAX_VALUE and the loop is bounded
        // only by the packed array.
        long absX = Math.abs((long) sizeX), absY = Math.abs((long) sizeY), absZ = Math.abs((long) sizeZ);
        long volume;
        try {
            volume = Math.multiplyExact(Math.multiplyExact(absX, absY), absZ);
        } catch (ArithmeticException e) {
            volume = Long.MAX_VALUE;
        }

        // Palette first — index → BlockState.
        ListTag paletteNbt = r.getList("BlockStatePalette").orElse(new ListTag());
        BlockState[] palette = new BlockState[paletteNbt.size()];
        for (int i = 0; i < palette.length; i++) {
            // A non-compound entry becomes an empty tag, which parses to air, so the palette
            // indices stay aligned.
            CompoundTag entry = (paletteNbt.get(i) instanceof CompoundTag nc) ? nc : new CompoundTag();
            palette[i] = parseBlockState(entry);
        }
        // BlockStates packed long array — variable bits per block.
        long[] packed = r.getLongArray("BlockStates").orElse(new long[0]);
        // With no packed data the region contributes only its size to dims.
        if (packed.length == 0) return;
        // A palette of 5 states needs ceilLog2(5) = 3 bits, giving mask 0b111. Palettes of 1 or 2
        // states still use 2 bits.
        int bitsPerEntry = Math.max(2, ceilLog2(paletteNbt.size()));
        long mask = (1L << bitsPerEntry) - 1;

        for (long i = 0; i < volume; i++) {
            long bitPos = i * bitsPerEntry;
            long longPos = bitPos >> 6;
            // Stops once an entry would begin past the last long.
            if (longPos >= packed.length) break;
            int longIdx = (int) longPos;
            int bitOff = (int) (bitPos & 63);
            int paletteIdx;
            // Entries are packed end to end across longs. With 3 bits, entry 21 starts at bit 63,
            // so it takes 1 bit from packed[0] and 2 bits from packed[1], shifted up by 1.
            if (bitOff + bitsPerEntry <= 64) {
                paletteIdx = (int) ((packed[longIdx] >>> bitOff) & mask);
            } else {
                // Entry spans two longs.
                int bitsInFirst = 64 - bitOff;
                long lo = packed[longIdx] >>> bitOff;
                // A missing following long reads as zeros.
                long hi = (longIdx + 1 < packed.length) ? packed[longIdx + 1] : 0L;
                paletteIdx = (int) ((lo | (hi << bitsInFirst)) & mask);
            }
            // Indices past the end of the palette are skipped rather than throwing.
            if (paletteIdx < 0 || paletteIdx >= palette.length) continue;
            BlockState state = palette[paletteIdx];
            // Air never enters the list, so materials counts only blocks that have to be placed.
            if (state == null || state.isAir()) continue;
            // Index order: x fastest, then z, then y, counted from the region's minimum corner.
            int lx = (int) (i % absX);
            int lz = (int) ((i / absX) % absZ);
            // With absX = 4 and absZ = 3, i = 17 gives lx = 1, lz = 4 % 3 = 1 and ly = 17 / 12 =
            // 1.
            int ly = (int) (i / (absX * absZ));
            // A negative size makes the region extend toward lower coordinates from its position:
            // with sizeX = -4, lx 0..3 maps to offX-3..offX.
            int wx = offX + (sizeX >= 0 ? lx : sizeX + 1 + lx);
            int wy = offY + (sizeY >= 0 ? ly : sizeY + 1 + ly);
            int wz = offZ + (sizeZ >= 0 ? lz : sizeZ + 1 + lz);
            out.add(new SchematicBlock(new BlockPos(wx, wy, wz), state));
        }
    }

    private static BlockState parseBlockState(CompoundTag nbt) {
        // An entry without a Name resolves to air.
        String blockName = nbt.getString("Name").orElse("minecraft:air");
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(blockName));
        // A null block becomes air, which parseRegion then skips.
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        if (nbt.contains("Properties")) {
            CompoundTag props = nbt.getCompound("Properties").orElse(new CompoundTag());
            for (String key : props.keySet()) {
                // Property keys the block does not define are ignored, and values the property
                // cannot parse leave its default in place.
                Property<?> prop = block.getStateDefinition().getProperty(key);
                if (prop != null) {
                    state = applyProperty(state, prop, props.getString(key).orElse(""));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state, Property<T> prop, String val) {
        // The type parameter ties the parsed value to its property so setValue type-checks. An
        // empty Optional returns the state unchanged.
        return prop.getValue(val).map(v -> state.setValue(prop, v)).orElse(state);
    }

    private static int ceilLog2(int n) {
        if (n <= 1) return 0;
        // Number of bits needed to hold indices 0..n-1. For n = 5 this is 32 -
        // numberOfLeadingZeros(4) = 32 - 29 = 3, and for n = 4 it is 2.
        return 32 - Integer.numberOfLeadingZeros(n - 1);
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (plain, written for this project).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Root = a named compound: type byte 10, name (empty), payload. Files are plain or gzip. */
public final class NbtIo {
    private NbtIo() {}

    /**
     * A missing file throws here (NoSuchFileException from Files.newInputStream), unlike
     * Minecraft, which returns null for it.
     */
    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(out));
        DataOutputStream data = new DataOutputStream(gz);
        write(tag, data);
        data.flush();
        gz.finish();
        gz.flush();
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in, accounter);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    private static int length(DataInput in, NbtAccounter acc, int elementBytes) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        acc.accountBytes((long) n * elementBytes);
        return n;
    }

    /**
     * Charges the accounter only raw payload sizes (1 per byte tag, 2 per string char, 4 per list
     * slot), while Minecraft also charges fixed per-tag overhead, so one quota admits more data
     * here.
     */
    private static Tag readPayload(byte type, DataInput in, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(1); return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(2); return new ShortTag(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(4); return new IntTag(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(8); return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(4); return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(8); return new DoubleTag(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[length(in, acc, 1)];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return new StringTag(s);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[length(in, acc, 4)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[length(in, acc, 8)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                byte elem = in.readByte();
                int n = length(in, acc, 4);
                if (elem == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, acc));
                acc.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    acc.accountBytes(2L * key.length());
                    c.put(key, readPayload(t, in, acc));
                }
                acc.popDepth();
                return c;
            }
            default: throw new IOException("Invalid NBT tag type " + type);
        }
    }
}

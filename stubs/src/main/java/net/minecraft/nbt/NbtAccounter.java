// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter (plain, written for this project).
package net.minecraft.nbt;

/** Limits what a read may take: bytes of payload and nesting depth. */
public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long used;
    private int depth;

    private NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }

    public void accountBytes(long bytes) {
        if (bytes < 0 || (used += bytes) > quota)
            throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    public void pushDepth() {
        if (++depth > maxDepth) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    /**
     * Never checks for underflow, unlike Minecraft, which throws when popping at depth zero.
     */
    public void popDepth() { depth--; }

    public static final class NbtException extends RuntimeException {
        NbtException(String message) { super(message); }
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput (plain, written for this project).
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) { this.tag = tag; }

    /**
     * The reporter and lookup are ignored, while Minecraft uses them to decode values and report
     * problems.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override public String getStringOr(String key, String fallback) { return tag.getString(key).orElse(fallback); }
    @Override public int getIntOr(String key, int fallback) { return tag.getInt(key).orElse(fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloat(key).orElse(fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDouble(key).orElse(fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBoolean(key).orElse(fallback); }
}

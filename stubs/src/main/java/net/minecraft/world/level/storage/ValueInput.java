// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput (plain, written for this project).
package net.minecraft.world.level.storage;

public interface ValueInput {
    String getStringOr(String key, String fallback);
    int getIntOr(String key, int fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    boolean getBooleanOr(String key, boolean fallback);
}

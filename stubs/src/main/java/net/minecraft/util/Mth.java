// Stand-in for Minecraft's net.minecraft.util.Mth (plain, written for this project).
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** Wraps an angle in degrees to [-180, 180). */
    public static float wrapDegrees(float deg) {
        float f = deg % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    /**
     * Exact Math.sin and Math.cos here, whereas Minecraft's Mth.sin and Mth.cos read a precomputed
     * lookup table, so the game's values can differ slightly.
     */
    public static float sin(double rad) { return (float) Math.sin(rad); }
    public static float cos(double rad) { return (float) Math.cos(rad); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
}

/* Stand-in for Minecraft's Mth: small math helpers. */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** floor(double). */
    public static int m_14107_(double v) {
        return (int) Math.floor(v);
    }

    /** floor(float). */
    public static int m_14143_(float v) {
        return (int) Math.floor(v);
    }

    /** ceil(double). */
    public static int m_14165_(double v) {
        return (int) Math.ceil(v);
    }

    /** ceil(float). */
    public static int m_14167_(float v) {
        return (int) Math.ceil(v);
    }

    /** clamp(int). */
    public static int m_14045_(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    /** clamp(float). */
    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** clamp(double). */
    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /** lerp(float). */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerp(double). */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** abs(int). */
    public static int m_14040_(int v) {
        return Math.abs(v);
    }

    /** abs(float). */
    public static float m_14154_(float v) {
        return Math.abs(v);
    }

    /** sqrt(float). */
    public static float m_14116_(float v) {
        return (float) Math.sqrt(v);
    }

    /** sin. */
    public static float m_14031_(float v) {
        // Minecraft's Mth reads sin from a 65536-entry lookup table, so the game's values differ
        // slightly from this exact Math.sin.
        return (float) Math.sin(v);
    }

    /** cos. */
    public static float m_14089_(float v) {
        // Minecraft takes cos from the same lookup table as sin, not from Math.cos.
        return (float) Math.cos(v);
    }

    /** positiveModulo(int). */
    public static int m_14100_(int a, int b) {
        return Math.floorMod(a, b);
    }
}

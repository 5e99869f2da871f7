/*
 * Holds shared size and threshold values as static floats: lowMemoryThreshold starts at 10,
 * valueF, valueG and valueH at -1, and the four size fields at 0.
 */
package my.alvinex.common.ui;

public final class Limits {
    public static float soLibSize;
    public static float necessaryResSize;
    public static float patchAssetsSize;
    public static float dexSize;
    public static float valueF;
    public static float lowMemoryThreshold;
    public static float valueG;
    public static float valueH;

    static {
        Limits.lowMemoryThreshold = 10.f;
        Limits.valueF = -1.f;
        Limits.valueG = -1.f;
        Limits.valueH = -1.f;
    }
}

package com.solbevo.vdi.commonutils;

/**
 * Rounds video memory sizes (in KB) up to the granularity the hypervisor takes.
 */
public final class GraphicsMemoryUtil {

    private GraphicsMemoryUtil() {
    }

    /**
     * @param value       size in KB, not negative
     * @param granularity a power of two
     * @return value rounded up to a multiple of granularity
     */
    public static long roundToBoundary(long value, long granularity) {
        if (granularity <= 0 || Long.bitCount(granularity) != 1) {
            throw new IllegalArgumentException("granularity must be a power of two: " + granularity);
        }
        return (value + granularity - 1) & -granularity;
    }

    public static long roundTo64KBoundary(long valueKB) {
        return roundToBoundary(valueKB, 64);
    }

    public static long roundTo4096KBoundary(long valueKB) {
        return roundToBoundary(valueKB, 4096);
    }
}

package com.taltalia.eyehd.utils;

/**
 * One app-wide filter for taps that come too quickly after the last accepted one.
 */
public class ClickUtils {
    private static long lastClickTime;

    /** Same as {@link #isFastDoubleClick(long)} with 1000 ms. */
    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(1000L);
    }

    /**
     * True when the last accepted tap was less than interval ms ago (the tap is to be ignored);
     * otherwise the tap is accepted and its time kept.
     */
    public static synchronized boolean isFastDoubleClick(long interval) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < interval) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}

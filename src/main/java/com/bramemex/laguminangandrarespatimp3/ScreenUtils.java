package com.bramemex.laguminangandrarespatimp3;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for laying out lists.
 */
public final class ScreenUtils {
    /**
     * The width, in dp, of the normal phone screen that a requested span count is meant for.
     */
    private static final int REFERENCE_WIDTH_DP = 360;

    private ScreenUtils() {
    }

    /**
     * True on a large or xlarge screen.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The reference width in pixels at the display's density.
     */
    public static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}

/*
 * Reads screen size figures from the context's resources: the pixel sides with the longer one
 * first, the Android size class, and the width in the current orientation.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Sizes of the device screen, in pixels, for laying out the preview. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The screen's longer side first, then its shorter side, whatever the orientation. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result does not depend on orientation. A 1080x2340 portrait screen and the same
        // screen in landscape both give {2340, 1080}.
        return new int[]{Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels)};
    }

    /** Whether the screen is in Android's small size class. */
    public static boolean isSmallScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, so other layout bits do not change
        // the result.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** The width the screen offers in its current orientation. */
    public static int getAvailableSize(Context context) {
        // This follows rotation: the same device reports its shorter side in portrait and its
        // longer side in landscape.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

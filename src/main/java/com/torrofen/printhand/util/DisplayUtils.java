package com.torrofen.printhand.util;

import android.content.res.Resources;

/** Sizes on the screen. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Density-independent pixels in screen pixels, rounded. */
    public static int dpToPx(double dp) {
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

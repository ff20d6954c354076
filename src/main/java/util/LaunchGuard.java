/*
 * Answers two layout questions from the current resource configuration.
 */
package util;

import android.app.Activity;
import android.content.Context;

import com.torrofen.printhand.R;

/** Whether a screen runs on a tablet, and whether a details screen should give way to a two-pane layout. */
public final class LaunchGuard {
    private LaunchGuard() {
    }

    public static boolean isTablet(Context context) {
        // A smallest width of 600dp counts as a tablet; 599dp does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A details screen closes where its list shows the details beside it (a two-pane layout). */
    public static boolean shouldFinish(Activity activity) {
        // two_pane is a boolean resource, so its value comes from whichever resource qualifiers
        // match the current configuration.
        return activity.getResources().getBoolean(R.bool.two_pane);
    }
}

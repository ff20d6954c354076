/*
 * Shares two volatile fields across threads: the tracking flag, which begin clears and init sets,
 * and the listener that updateProgress forwards to.
 */
package app.core;

import java.util.function.IntConsumer;

/**
 * Relays the progress of the page being sent. A job starts with begin(); a driver that reports
 * upload progress itself calls init(), and from then on isTracking() tells the printer to leave
 * the per-band progress to it. updateProgress hands a percentage to the listener of the current
 * page, if one is set.
 */
public final class Bootstrap {
    private static volatile IntConsumer listener;
    private static volatile boolean tracking;

    private Bootstrap() {
    }

    public static void begin() {
        tracking = false;
    }

    public static void init() {
        tracking = true;
    }

    public static boolean isTracking() {
        return tracking;
    }

    public static void setListener(IntConsumer progressListener) {
        listener = progressListener;
    }

    public static void updateProgress(int progress) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is never invoked as null.
        IntConsumer current = listener;
        if (current != null) {
            current.accept(progress);
        }
    }
}

/*
 * Sends one options-refresh event to all registered screens by posting it to the main looper.
 */
package app.printing;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the option screens in front that the options changed. Listeners are added while their
 * screen is in front and removed when it goes; events are delivered on the main thread.
 */
public class EventDispatcher {
    /**
     * The copy-on-write list lets a listener add or remove itself during delivery without
     * disturbing the loop already running.
     */
    private final CopyOnWriteArrayList<OptionsRefreshListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A listener added twice is kept once. */
    public void addListener(OptionsRefreshListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(OptionsRefreshListener listener) {
        listeners.remove(listener);
    }

    /** Posts an options refresh to every listener registered when it is delivered. */
    public void notifyOptionsRefresh() {
        // Because the event is posted rather than called, delivery is deferred even on the main
        // thread, and a listener removed before the post runs gets nothing.
        mainHandler.post(() -> {
            for (OptionsRefreshListener listener : listeners) {
                listener.onOptionsRefresh();
            }
        });
    }
}

package app.printing;

/**
 * A screen that shows print or printer options and must show them afresh when they change (for
 * example when another printer becomes the current one). Registered with an EventDispatcher.
 */
public interface OptionsRefreshListener {
    /** The options changed: called on the main thread. */
    void onOptionsRefresh();

    /** Shows the current options again. */
    void applyOptions();
}

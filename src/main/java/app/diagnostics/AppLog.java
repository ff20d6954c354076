/*
 * Every level method writes to logcat through android.util.Log and appends the same text to a
 * shared StringBuilder. The buffer is capped at MAX_CHARS by dropping its oldest characters, and
 * readLog returns it as a string. The many aliases (info, log, e, report and others) all end in i,
 * warn, t, error or exception. Events, results and driver searches are written as info lines under
 * fixed tags. The nested types carry the values those lines are built from.
 */
package app.diagnostics;

import android.content.Context;
import android.util.Log;

/** The app's log: each line goes to logcat and to an in-memory log that the diagnostics report reads. */
public final class AppLog {
    private static final String TAG = "App";
    private static final int MAX_CHARS = 256 * 1024;
    /**
     * Shared by all threads; append and readLog are synchronized on the class, so lines never
     * interleave.
     */
    private static final StringBuilder log = new StringBuilder();
    private static boolean enabled = true;

    private AppLog() {
    }

    public static void initialize(Context context) {
        enabled = true;
        // Logged after enabled is set, so this first line also reaches the in-memory log.
        i("App", "started " + context.getPackageName());
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static synchronized String readLog() {
        return log.toString();
    }

    private static synchronized void append(String level, String tag, String message) {
        // When disabled, lines still reach logcat but not the in-memory log.
        if (!enabled) return;
        log.append(level).append('/').append(tag).append(": ").append(message).append('\n');
        // Keeps the newest MAX_CHARS characters: a buffer of 262,200 characters loses its first
        // 56, so the kept text can start mid-line.
        if (log.length() > MAX_CHARS) log.delete(0, log.length() - MAX_CHARS);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
        append("I", tag, message);
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void info(String message) {
        i(TAG, message);
    }

    public static void log(String message) {
        i(TAG, message);
    }

    public static void log(String tag, String message) {
        i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
        append("W", tag, message);
    }

    /**
     * Logcat gets the full stack trace; the in-memory log gets only the message and the error's
     * toString.
     */
    public static void t(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
        append("W", tag, message + ": " + error);
    }

    public static void error(Throwable error) {
        // Logcat shows the error's toString under the tag App; the in-memory log gets the whole
        // stack trace.
        Log.e(TAG, String.valueOf(error), error);
        append("E", TAG, Log.getStackTraceString(error));
    }

    public static void e(Throwable error) {
        error(error);
    }

    public static void logError(Throwable error) {
        error(error);
    }

    public static void logException(Throwable error) {
        error(error);
    }

    public static void report(Throwable error) {
        error(error);
    }

    public static void exception(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
        append("E", tag, message + ": " + Log.getStackTraceString(error));
    }

    public static void logEvent(String name, String value) {
        // Written as an info line under the tag Event, e.g. name scan and value ok give "I/Event:
        // scan: ok" in the in-memory log.
        i("Event", name + ": " + value);
    }

    public static void logEvent(Context context, String name) {
        // Only the name is written; the context does not enter the line.
        i("Event", name);
    }

    /** Logs how a job such as a scan ended (ok, cancelled, fail). */
    public static void logResult(Context context, String result) {
        i("Result", result);
    }

    /** A product and its price as the store gave them, for the purchase events in the log. */
    public static final class ProductPrice {
        public final String source;
        public final String productId;
        public final String type;
        public final double amount;
        public final String currency;

        public ProductPrice(String source, String productId, String type, double amount, String currency) {
            this.source = source;
            this.productId = productId;
            this.type = type;
            this.amount = amount;
            this.currency = currency;
        }
    }

    /** What the log records about a print: which renderer drew the pages. */
    public static final class Trace {
        private Trace() {
        }

        /** The renderer a print task draws with, logged by its name. */
        public interface Snapshot {
            String name();
        }
    }

    /** What the log records about the options of a print. */
    public static final class Options {
        private Options() {
        }

        /** The content a print task holds, as the print task hands it on. */
        public interface Content {
        }
    }

    /** Logs the outcome of a driver search (ok, ok_soft, only_generic, not_found) for a printer model. */
    public static void logDriverSearch(Context context, String result, String model, SearchInfo search) {
        // E.g. result ok, model X1, search model X1 and command ESC/POS with every other field
        // empty give: ok for "X1": model "X1" , title "" , language "", command "ESC/POS".
        i("DriverSearch", result + " for \"" + model + "\": model \"" + search.model + "\" " + search.modelDetail
                + ", title \"" + search.title + "\" " + search.titleDetail + ", language \"" + search.language
                + "\", command \"" + search.command + "\"");
    }

    /** What a driver search was asked, each field given as text (empty when not known). */
    public static final class SearchInfo {
        public final String model;
        public final String modelDetail;
        public final String title;
        public final String titleDetail;
        public final String language;
        public final String command;

        public SearchInfo(String model, String modelDetail, String title, String titleDetail, String language,
                          String command) {
            this.model = model;
            this.modelDetail = modelDetail;
            this.title = title;
            this.titleDetail = titleDetail;
            this.language = language;
            this.command = command;
        }
    }
}

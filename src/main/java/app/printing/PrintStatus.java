/*
 * Immutable outcome of a connect or setup step. It is made only through the three factories, so
 * exactly one of succeeded, isCancelled and isFailed is true. Code and message carry meaning only
 * for failures; success and cancel use 0 and an empty message.
 */
package app.printing;

public class PrintStatus {

    public final boolean succeeded;
    public final boolean isCancelled;
    public final boolean isFailed;
    public final int code;
    public final String message;

    private PrintStatus(boolean succeeded, boolean isCancelled, boolean isFailed, int code, String message) {
        this.succeeded = succeeded;
        this.isCancelled = isCancelled;
        this.isFailed = isFailed;
        this.code = code;
        this.message = message;
    }

    public static PrintStatus cancelled() {
        return new PrintStatus(false, true, false, 0, "");
    }

    public static PrintStatus failure(int code, String message) {
        return new PrintStatus(false, false, true, code, message);
    }

    public static PrintStatus success() {
        return new PrintStatus(true, false, false, 0, "");
    }

    /**
     * Any failure reads "fail" whatever its code.
     */
    public String describe() {
        return succeeded ? "ok" : (isCancelled ? "cancelled" : "fail");
    }
}

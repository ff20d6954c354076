/*
 * A single-method callback, so callers can pass a lambda that takes the PrintStatus.
 */
package app.printing;

/**
 * Receives the result of connecting a printer: success, or a failure with its code (see
 * PrinterManager.connectPrinter).
 */
public interface CompletionCallback {
    void onComplete(PrintStatus status);
}

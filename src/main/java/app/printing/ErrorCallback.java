/*
 * Receives the name of the code that failed and the native library link error it raised.
 */
package app.printing;

public interface ErrorCallback {
    void onError(String source, UnsatisfiedLinkError error);
}

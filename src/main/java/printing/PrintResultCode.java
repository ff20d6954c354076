/*
 * A plain pair of a numeric result code and its message, both fixed at construction.
 */
package printing;

/** The outcome of a driver setup as the older screens show it: its code and message. */
public class PrintResultCode {
    public final int code;
    public final String message;

    public PrintResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

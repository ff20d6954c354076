/*
 * An immutable outcome value, built through ok() or error(); hasError is always the opposite of
 * success.
 */
package init;

/**
 * The outcome of a start-up or setup step (the app initializer that ActivitySplash runs, a driver
 * setup): success, or an error with its type, code and message.
 */
public class InitResult {
    public final boolean success;
    public final boolean hasError;
    public final int errorType;
    public final int errorCode;
    public final String errorMessage;

    public InitResult(boolean success, int errorType, int errorCode, String errorMessage) {
        this.success = success;
        // hasError is derived here rather than passed in, so the two flags cannot disagree.
        this.hasError = !success;
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static InitResult ok() {
        // A success has errorType and errorCode 0 and a null errorMessage.
        return new InitResult(true, 0, 0, null);
    }

    public static InitResult error(int errorType, int errorCode, String errorMessage) {
        return new InitResult(false, errorType, errorCode, errorMessage);
    }
}
